package requests;

/** A server path with extra query parameters, registered with ServiceClient like any ServiceRequest. */
public class UrlRequest extends ServiceRequest {
    public UrlRequest(String service, String params) {
        // For example, ("alarm", "a=1") gives "alarm?a=1", and ("alarm?x=2", "a=1") gives
        // "alarm?x=2&a=1".
        super(service + (params == null || params.isEmpty() ? ""
                : (params.startsWith("&") || params.startsWith("?") ? "" : (service.contains("?") ? "&" : "?")) + params));
    }
}
