package io.dranetec.lib.common.model;

import com.google.gson.annotations.SerializedName;

/**
 * How the driver travels on a task; sent as "vehicle_type".
 */
public enum HTDriverVehicleType {
    @SerializedName("walking")
    WALKING,
    @SerializedName("bicycle")
    BICYCLE,
    @SerializedName("motorcycle")
    MOTORCYCLE,
    @SerializedName("car")
    CAR,
    @SerializedName("van")
    VAN
}
