/*
 * Carries settings as JSON fields whose keys are set by the SerializedName annotations: batch
 * duration, minimum duration and displacement, accuracy level, driver ID and two live flags. The
 * boxed Integer and Boolean types let each field hold null, which is different from zero or false.
 */
package io.dranetec.lib.transmitter.service;

import com.google.gson.annotations.SerializedName;

/**
 * Class for SDK controls.
 *
 */

class SDKControls extends Controls {

    @SerializedName("batch_duration")
    private Integer batchDuration;

    @SerializedName("minimum_duration")
    private Integer minimumDuration;

    @SerializedName("minimum_displacement")
    private Integer minimumDisplacement;

    @SerializedName("accuracy_level")
    private String accuracyLevel;

    @SerializedName("driver_id")
    private String driverID;

    @SerializedName("is_live")
    private Boolean isLive;

    @SerializedName("is_shift_live")
    private Boolean isShiftLive;


    /**
     * Copies only the driver ID, batch duration, minimum duration and minimum displacement; in the
     * copy, the accuracy level and both live flags are left null rather than taken from
     * sdkControls.
     */
    public SDKControls(SDKControls sdkControls) {
        this(sdkControls.getDriverID(), sdkControls.getBatchDuration(),
                sdkControls.getMinimumDuration(), sdkControls.getMinimumDisplacement());
    }

    public SDKControls(String driverID, Integer batchDuration, Integer minimumDuration, Integer minimumDisplacement) {
        this.driverID = driverID;
        this.batchDuration = batchDuration;
        this.minimumDuration = minimumDuration;
        this.minimumDisplacement = minimumDisplacement;
    }

    public Integer getBatchDuration() {
        return batchDuration;
    }

    public void setBatchDuration(Integer batchDuration) {
        this.batchDuration = batchDuration;
    }

    public Integer getMinimumDuration() {
        return minimumDuration;
    }

    public void setMinimumDuration(Integer minimumDuration) {
        this.minimumDuration = minimumDuration;
    }

    public Integer getMinimumDisplacement() {
        return minimumDisplacement;
    }

    public void setMinimumDisplacement(Integer minimumDisplacement) {
        this.minimumDisplacement = minimumDisplacement;
    }

    public String getAccuracyLevel() {
        return accuracyLevel;
    }

    public void setAccuracyLevel(String accuracyLevel) {
        this.accuracyLevel = accuracyLevel;
    }

    public String getDriverID() {
        return driverID;
    }

    public void setDriverID(String driverID) {
        this.driverID = driverID;
    }

    /**
     * Returns the boxed value, which may be null; unboxing it directly in a condition throws
     * NullPointerException when no value was set.
     */
    public Boolean getLive() {
        return isLive;
    }

    public void setLive(Boolean live) {
        isLive = live;
    }

    public Boolean getShiftLive() {
        return isShiftLive;
    }

    public void setShiftLive(Boolean shiftLive) {
        isShiftLive = shiftLive;
    }
}
