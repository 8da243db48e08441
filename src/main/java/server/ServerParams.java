package server;

/** The server account (user, password) a login is made with. */
public class ServerParams {
    private final String user;
    private final String password;

    /**
     * Either value may be null, because nothing is checked here.
     */
    public ServerParams(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
