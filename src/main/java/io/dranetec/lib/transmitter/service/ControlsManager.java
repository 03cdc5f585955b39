/*
 * Loads a subclass's controls object from JSON stored in the shared preferences file under a key
 * the subclass supplies, and can remove that entry. getContext and getControlsPreferenceKey must
 * be implemented before either operation works.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

abstract class ControlsManager<T extends Controls> {

    //************************************************************************
    // interface
    //************************************************************************

    protected abstract Context getContext();

    protected abstract String getControlsPreferenceKey();

    /**
     * Returns null when nothing is stored under the key; it does not fall back to
     * getDefaultControls(). A malformed JSON string makes Gson throw.
     */
    public T getSavedControls(Class<T> type) {
        T controls = null;
        SharedPreferences prefs = getContext().getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        String jsonString = prefs.getString(getControlsPreferenceKey(), null);
        if (jsonString != null) {
            Gson gson = new Gson();
            controls = gson.fromJson(jsonString, type);
        }
        return controls;
    }

    protected abstract T getDefaultControls();

    public void clearControls() {
        SharedPreferences.Editor editor = getEditor();
        // apply() writes asynchronously, so the removal is visible in memory at once but reaches
        // disk later.
        editor.remove(getControlsPreferenceKey()).apply();
    }

    protected SharedPreferences.Editor getEditor() {
        SharedPreferences prefs = getContext().getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        return prefs.edit();
    }
}
