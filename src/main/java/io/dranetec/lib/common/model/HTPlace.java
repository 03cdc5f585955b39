/*
 * Holds a place's name, address and coordinates in fields set once by the constructor, with no
 * setters; the SerializedName keys fix the JSON names Gson reads and writes.
 */
package io.dranetec.lib.common.model;

import com.google.gson.annotations.SerializedName;

/**
 * A named place, such as the destination of a lite trip.
 */
public class HTPlace {

    @SerializedName("name")
    private String name;

    @SerializedName("address")
    private String address;

    /**
     * Primitive doubles, so a reply without coordinates leaves 0,0 here instead of null.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    public HTPlace(String name, String address, double latitude, double longitude) {
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Meant for logs; the name and address are quoted, so a null one shows as 'null'.
        return "HTPlace{" +
                "name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
