package io.dranetec.lib.common.model;

import com.google.gson.annotations.SerializedName;

/**
 * The driver of a lite trip. A null ID lets the server pick one; the lite trip reply names it.
 */
public class HTDriver {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    public HTDriver(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "HTDriver{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
