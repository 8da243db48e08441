package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.Date;

/** A call made for an account: its destination, when it was made, and the phone and operator. */
public class CallRecord {

    private final String destino;
    private final Date fecha;
    private final String telefono;
    private final String operador;

    /**
     * Nothing is checked or copied here: nulls are kept, and the Date object is shared with the
     * caller.
     */
    public CallRecord(String destino, Date fecha, String telefono, String operador) {
        this.destino = destino;
        this.fecha = fecha;
        this.telefono = telefono;
        this.operador = operador;
    }

    public String getDestino() {
        return destino;
    }

    public Date getFecha() {
        return fecha;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getOperador() {
        return operador;
    }
}
