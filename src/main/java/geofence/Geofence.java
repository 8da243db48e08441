package geofence;

/**
 * A geofence from the server: an id, a name, a centre and radius, whether it is enabled, its type,
 * and when an event of it was last received.
 */
public class Geofence {
    /**
     * id is text, like the TEXT _id of the geocerca table. Fields stay null or 0 until set, and
     * nothing here checks the coordinate or radius ranges.
     */
    private String id;
    private String nombre;
    private double latitud;
    private double longitud;
    private int radio;
    private int enabled;
    private String geoType;
    /**
     * Kept as the text received and not parsed here.
     */
    private String ultimoRecibido;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public double getLatitud() { return latitud; }
    public void setLatitud(double latitud) { this.latitud = latitud; }
    public double getLongitud() { return longitud; }
    public void setLongitud(double longitud) { this.longitud = longitud; }
    public int getRadio() { return radio; }
    public void setRadio(int radio) { this.radio = radio; }
    public int getEnabled() { return enabled; }
    public void setEnabled(int enabled) { this.enabled = enabled; }
    public String getGeoType() { return geoType; }
    public void setGeoType(String geoType) { this.geoType = geoType; }
    public String getUltimoRecibido() { return ultimoRecibido; }
    public void setUltimoRecibido(String ultimoRecibido) { this.ultimoRecibido = ultimoRecibido; }
}
