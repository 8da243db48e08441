package geofence;

/**
 * The dealer's geofence from the account configuration: its name, its dispersion, and its
 * coordinates as the server writes them.
 */
public class GeofenceConfig {
    private final String name;
    private final int dispersion;
    private final String coords;

    public GeofenceConfig(String name, int dispersion, String coords) {
        this.name = name;
        this.dispersion = dispersion;
        this.coords = coords;
    }

    public String getName() { return name; }
    /**
     * The coordinates string as received. Nothing here parses or checks it.
     */
    public String getCoords() { return coords; }
}
