package login;

/**
 * The device's login: the name and phone it is registered with on the server.
 */
public class LoginCredentials {
    private final String name;
    private final String phone;

    /**
     * Values are kept as given, including null.
     */
    public LoginCredentials(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() { return name; }
    public String getPhone() { return phone; }
}
