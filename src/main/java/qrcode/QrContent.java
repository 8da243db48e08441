/*
 * Reads a QR code's text as a JSON object and exposes each field as a trimmed string, empty when
 * missing. Text that is null, blank or not a JSON object yields an empty object instead of an
 * error, so parse always returns a usable instance; isValid applies the address and port check on
 * top of it.
 */
package qrcode;

import org.json.JSONException;
import org.json.JSONObject;

/** A QR code's connection data: JSON {protocol (default http), ip, port, name, phone, accountId, grupoId, typeId, typeName}; fields never null. */
public class QrContent {
    private final JSONObject json;

    private QrContent(JSONObject json) {
        this.json = json;
    }

    public static QrContent parse(String code) {
        try {
            // Null becomes "", which fails to parse and so also falls to the empty object.
            return new QrContent(new JSONObject(code == null ? "" : code.trim()));
        } catch (JSONException e) {
            return new QrContent(new JSONObject());
        }
    }

    /** A server address and a port number between 1 and 65535. */
    public static boolean isValid(String code) {
        QrContent content = parse(code);
        try {
            // For example "8080" passes; "0" and "65536" fail the range, and "abc" fails through
            // NumberFormatException.
            int port = Integer.parseInt(content.getPort());
            return !content.getIp().isEmpty() && port > 0 && port < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String field(String key) {
        return json.optString(key, "").trim();
    }

    public String getProtocol() {
        String protocol = field("protocol");
        // Only an empty or missing protocol is replaced; any other value is returned as given.
        return protocol.isEmpty() ? "http" : protocol;
    }

    public String getIp() {
        return field("ip");
    }

    public String getPort() {
        return field("port");
    }

    public String getName() {
        return field("name");
    }

    public String getPhone() {
        return field("phone");
    }

    public String getAccountId() {
        return field("accountId");
    }

    public String getGroupId() {
        // The JSON key is "grupoId", although the getter is named getGroupId.
        return field("grupoId");
    }

    public String getTypeId() {
        return field("typeId");
    }

    public String getTypeName() {
        return field("typeName");
    }
}
