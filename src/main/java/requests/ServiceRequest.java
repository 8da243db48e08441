package requests;

/**
 * A server path (with its query) that requests are sent to, registered with ServiceClient.
 */
public class ServiceRequest {

    private final String path;

    /**
     * getUrl appends the path to ApiClient's base URL without adding a separator.
     */
    public ServiceRequest(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
