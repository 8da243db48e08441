/*
 * Gson-mapped model of one nearby alarm event, plus like and distance data the app fills in after
 * parsing. Server fields map through @SerializedName and have only getters. Gson skips the
 * transient fields, so parsing neither reads nor writes them, and they keep their initial values
 * until their setters run. Coordinates and the timestamp stay as the server's strings.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import com.google.gson.annotations.SerializedName;

/**
 * One alarm event around the device, as the server's getEventosMiEntorno rows carry it. The like
 * fields are the app's own: idLike "0" means this user has no like record yet.
 */
public class EventRecord {
    @SerializedName("rec_iid") private String recIid;
    @SerializedName("cue_iid") private String cueIId;
    @SerializedName("cod_cdescripcion") private String codDescripcion;
    @SerializedName("usu_cnombre") private String usuNombre;
    @SerializedName("rec_tfechahora") private String recFechaHora;
    @SerializedName("rec_calarma") private String recAlarma;
    /**
     * Starts as an empty string, so a row without observations yields "" rather than null; the
     * other server fields stay null when absent.
     */
    @SerializedName("rec_cobservaciones") private String recObservaciones = "";
    @SerializedName("gps_rLatitud") private String gpsLatitud;
    @SerializedName("gps_rLongitud") private String gpsLongitud;
    /**
     * Like count as text, "0" until the app sets it from the like records.
     */
    private transient String countLike = "0";
    private transient String idLike = "0";
    private transient boolean statusLike;
    /**
     * Starts at 0 and is set only through a primitive double, so getDistance returns 0, never
     * null, until a distance is stored.
     */
    private transient Double distance = 0d;

    public String getRecIid() { return recIid; }
    public String getCueIId() { return cueIId; }
    public String getCodDescripcion() { return codDescripcion; }
    public String getUsuNombre() { return usuNombre; }
    public String getRecFechaHora() { return recFechaHora; }
    public String getRecAlarma() { return recAlarma; }
    public String getRecObservaciones() { return recObservaciones; }
    public String getGpsLatitud() { return gpsLatitud; }
    public String getGpsLongitud() { return gpsLongitud; }
    public String getCountLike() { return countLike; }
    public void setCountLike(String countLike) { this.countLike = countLike; }
    public String getIdLike() { return idLike; }
    public void setIdLike(String idLike) { this.idLike = idLike; }
    public boolean isStatusLike() { return statusLike; }
    public void setStatusLike(boolean statusLike) { this.statusLike = statusLike; }
    public Double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }
}
