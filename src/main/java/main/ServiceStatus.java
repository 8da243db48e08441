package main;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import loaders.ModulesLoader;

/**
 * The technical-service and commands modules as last loaded (0 hidden, 1 on, 2 shown but off).
 * needsRestart() tells that they changed since this screen was built.
 */
public class ServiceStatus {
    static final String TECHNICAL_SERVICE = "SERVICIO_TECNICO";
    static final String COMMANDS = "COMANDOS";
    private final int technicalService;
    private final int commands;

    /**
     * A snapshot at construction; later loads do not change these fields.
     */
    public ServiceStatus() {
        technicalService = read(TECHNICAL_SERVICE);
        commands = read(COMMANDS);
    }

    private static int read(String module) {
        SharedPreferences prefs = RenvaTroApplication.getInstance().getSharedPreferences(ModulesLoader.PREFS, Context.MODE_PRIVATE);
        // A module that was never stored reads 0, hidden.
        return prefs.getInt(module, 0);
    }

    public int getTechnicalServiceState() {
        return technicalService;
    }

    public int getCommandsState() {
        return commands;
    }

    public boolean needsRestart() {
        // Rereads the preferences: true once a later ModulesLoader run has changed either state.
        return technicalService != read(TECHNICAL_SERVICE) || commands != read(COMMANDS);
    }
}
