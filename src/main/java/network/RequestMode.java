package network;

/** NETWORK answers what the server says; HYBRID falls back to the last good body of the same URL. */
public enum RequestMode {
    NETWORK, HYBRID
}
