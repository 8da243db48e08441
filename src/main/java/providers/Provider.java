package providers;

/** A monitoring provider of the catalogue: its server address and port, and its dealer. */
public class Provider {
    /**
     * With no constructor or setters here, a new Provider has zero numbers and null strings.
     */
    private int id;
    private String ip;
    private int puerto;
    private String dealer;

    public int getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public int getPuerto() {
        return puerto;
    }

    public String getDealer() {
        return dealer;
    }
}
