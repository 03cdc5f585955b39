/*
 * Subclasses LocationChangedIntentService with the shift-specific action; ShiftService returns
 * both this class and this constant.
 */
package io.dranetec.lib.transmitter.service;

public class ShiftLocationChangedIntentService extends LocationChangedIntentService {

    public static final String SHIFT_LOCATION_CHANGED_INTENT = "io.dranetec.lib:ShiftLocationChanged";

    @Override
    protected String getLocationChangedIntentAction() {
        return SHIFT_LOCATION_CHANGED_INTENT;
    }

}
