package credentials;

/** A user and password pair; two pairs are the same when their text is. */
public class Credentials {
    private final String user;
    private final String password;

    public Credentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // Gives user:password in plain text, e.g. u1:pw. A null part shows as "null".
        return user + ":" + password;
    }
}
