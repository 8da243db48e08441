package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.Date;

/**
 * A recorded call of an account's alarm: its length, date, alarm and description, the alarm's
 * colour as 24-bit RGB, and the address of the recording.
 */
public class RecordedCall {

    private final String duracion;
    private final Date fecha;
    private final String alarma;
    private final String descripcion;
    /**
     * This is 24-bit RGB with no alpha byte. Android colours are ARGB, so add 0xFF000000 before
     * drawing it, or it comes out transparent. For example, 0xFF0000 becomes 0xFFFF0000.
     */
    private final int backgroundColor;
    private final String archivoURL;

    /**
     * No argument is checked; every value is kept as given.
     */
    public RecordedCall(String duracion, Date fecha, String alarma, String descripcion,
                        int backgroundColor, String archivoURL) {
        this.duracion = duracion;
        this.fecha = fecha;
        this.alarma = alarma;
        this.descripcion = descripcion;
        this.backgroundColor = backgroundColor;
        this.archivoURL = archivoURL;
    }

    public String getDuracion() {
        return duracion;
    }

    public Date getFecha() {
        return fecha;
    }

    public String getAlarma() {
        return alarma;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getArchivoURL() {
        return archivoURL;
    }
}
