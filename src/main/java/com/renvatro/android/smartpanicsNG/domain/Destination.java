/*
 * An immutable saved destination: id, name, coordinates and description are set once by the
 * constructor and only read afterwards.
 */
package com.renvatro.android.smartpanicsNG.domain;

/**
 * A saved destination address with its position.
 */
public class Destination {
    private final int id;
    private final String name;
    private final double latitude;
    private final double longitude;
    private final String description;

    /** Longitude comes before latitude, as getDestinations reads the columns. */
    public Destination(int id, String name, double longitude, double latitude, String description) {
        this.id = id;
        this.name = name;
        // The fourth argument is stored as latitude and the third as longitude, so callers must
        // pass longitude first.
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getDescription() { return description; }
}
