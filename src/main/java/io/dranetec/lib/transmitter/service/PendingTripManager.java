/*
 * Stores at most one pending trip end as JSON under a single key, in the same shared-preferences
 * file that PendingStartTaskList uses. Saving replaces any earlier pending end trip, and reading
 * returns null when none is stored. clearPendingTripOtherThanID removes the stored entry only when
 * it belongs to a different trip.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

class PendingTripManager {
    private static final String PENDING_END_TRIP_PREFERENCE_KEY = "io.dranetec.lib:SharedPreferencePendingEndTrip";

    private Context mContext;

    public PendingTripManager(Context context) {
        mContext = context;
    }

    public void setPendingEndTrip(PendingEndTrip pendingEndTrip) {
        if (pendingEndTrip != null) {
            SharedPreferences.Editor editor = getEditor();

            Gson gson = new Gson();
            // Gson writes the end location in its stored HTLocation form, which getPendingEndTrip
            // reads back through PendingEndTrip.class.
            String pendingEndTripJson = gson.toJson(pendingEndTrip);
            editor.putString(PENDING_END_TRIP_PREFERENCE_KEY, pendingEndTripJson);
            editor.apply();
        }
    }

    public PendingEndTrip getPendingEndTrip() {
        PendingEndTrip pendingEndTrip = null;

        SharedPreferences sharedPreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        String pendingEndTripJson = sharedPreferences.getString(PENDING_END_TRIP_PREFERENCE_KEY, null);
        if (pendingEndTripJson != null) {
            Gson gson = new Gson();
            pendingEndTrip = gson.fromJson(pendingEndTripJson, PendingEndTrip.class);
        }

        return pendingEndTrip;
    }

    public void clearPendingEndTrip() {
        SharedPreferences.Editor editor = getEditor();
        editor.remove(PENDING_END_TRIP_PREFERENCE_KEY);
        editor.apply();
    }

    private SharedPreferences.Editor getEditor() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        return sharedPreferences.edit();
    }

    public void clearPendingTripOtherThanID(String tripID) {
        if (tripID != null) {
            PendingEndTrip pendingEndTrip = getPendingEndTrip();
            if (pendingEndTrip != null && pendingEndTrip.getTripID() != null) {
                // IDs are compared ignoring case, so "T1" and "t1" count as the same trip and the
                // entry is kept; a stored entry with no trip ID is never cleared here.
                if (!pendingEndTrip.getTripID().equalsIgnoreCase(tripID)) {
                    clearPendingEndTrip();
                }
            }
        }
    }
}
