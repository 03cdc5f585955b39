/*
 * Keeps pending task starts in a private shared-preferences file as one JSON array under a single
 * key. Each change reads the whole list, edits it in memory and writes it all back. When the list
 * becomes empty the key is removed instead, so a missing key and an empty list mean the same thing
 * to hasPendingStartTasks. Membership and removal go through PendingStartTask.equals, which
 * matches task IDs ignoring case. The same file also holds PendingTripManager's pending end trip
 * under a different key.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for storing list of saved start tasks in Shared Preference.
 *
 */

public class PendingStartTaskList {

    private static final String PENDING_START_TASKS_PREFERENCE_KEY = "io.dranetec.lib:SharedPreferencePendingStartTaskList";
    private Context mContext;

    public PendingStartTaskList(Context context) {
        mContext = context;
    }

    public boolean hasPendingStartTasks() {
        ArrayList<PendingStartTask> pendingStartTaskList = getPendingStartTasks();

        return !(pendingStartTaskList == null || pendingStartTaskList.isEmpty());
    }

    public void addPendingStartTask(PendingStartTask startTask) {
        if (startTask != null) {
            ArrayList<PendingStartTask> pendingStartTasks = getPendingStartTasks();
            if (pendingStartTasks == null) {
                pendingStartTasks = new ArrayList<>();
            }
            // A task whose ID is already stored, in any letter case, is not added again, and the
            // preferences are not rewritten.
            if (!pendingStartTasks.contains(startTask)) {
                pendingStartTasks.add(startTask);
                savePendingStartTasks(pendingStartTasks);
            }
        }
    }

    public void removePendingStartTask(PendingStartTask startTask) {
        if (startTask != null) {
            ArrayList<PendingStartTask> pendingStartTasks = getPendingStartTasks();
            if (pendingStartTasks != null) {
                // Removes the first stored entry whose task ID matches ignoring case, which need
                // not be the same instance as startTask.
                pendingStartTasks.remove(startTask);
                // An empty list is never saved; the key is removed instead, which is also why
                // savePendingStartTasks ignores empty input.
                if (pendingStartTasks.isEmpty()) {
                    clearPendingStartTasks();
                } else {
                    savePendingStartTasks(pendingStartTasks);
                }
            }
        }
    }

    private void savePendingStartTasks(List<PendingStartTask> pendingStartTasks) {
        if (pendingStartTasks != null && !pendingStartTasks.isEmpty()) {
            SharedPreferences sharedPreferences = getSharedPreferences();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Gson gson = new Gson();
            String pendingStartTasksJson = gson.toJson(pendingStartTasks);
            editor.putString(PENDING_START_TASKS_PREFERENCE_KEY, pendingStartTasksJson);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later getPendingStartTasks already sees the new list.
            editor.apply();
        }
    }

    /**
     * Each call deserializes a new list, or returns null when nothing is stored; changing the
     * returned list has no effect until it is saved.
     */
    public ArrayList<PendingStartTask> getPendingStartTasks() {
        ArrayList<PendingStartTask> pendingStartTasks = null;

        SharedPreferences sharedPreferences = getSharedPreferences();
        String pendingStartTasksJson = sharedPreferences.getString(PENDING_START_TASKS_PREFERENCE_KEY, null);
        if (pendingStartTasksJson != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<PendingStartTask>>(){}.getType();
            pendingStartTasks = gson.fromJson(pendingStartTasksJson, type);
        }

        return pendingStartTasks;
    }

    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
    }

    public void clearPendingStartTasks() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(PENDING_START_TASKS_PREFERENCE_KEY);
        editor.apply();
    }

    /**
     * Returns true only when every task in the given list has started, and true for an empty list;
     * the list must not be null because the loop reads it directly.
     */
    public static boolean haveAllTasksStartedSuccessfully(List<PendingStartTask> pendingStartTasks) {
        boolean allTasksStartedSuccessfully = true;
        for (PendingStartTask task : pendingStartTasks) {
            if (!task.isStarted()) {
                allTasksStartedSuccessfully = false;
                break;
            }
        }
        return allTasksStartedSuccessfully;
    }

    public void clearPendingStartTask(String taskID) {
        if (taskID != null) {
            ArrayList<PendingStartTask> pendingStartTasks = getPendingStartTasks();
            if (pendingStartTasks != null && !pendingStartTasks.isEmpty()) {
                PendingStartTask startTaskToRemove = new PendingStartTask(taskID);
                if (pendingStartTasks.contains(startTaskToRemove)) {
                    pendingStartTasks.remove(startTaskToRemove);
                    if (pendingStartTasks.isEmpty()) {
                        clearPendingStartTasks();
                    } else {
                        savePendingStartTasks(pendingStartTasks);
                    }
                }
            }
        }
    }

    /**
     * Keeps only tasks whose driver ID equals driverID ignoring case and drops all the others. A
     * null or empty driverID leaves the list untouched. Every stored task is expected to have a
     * driver ID, because getDriverID() is called on each one.
     */
    public void clearPendingStartTasksOtherThanID(String driverID) {
        if (!TextUtils.isEmpty(driverID)) {
            List<PendingStartTask> startTasks = getPendingStartTasks();
            if (startTasks != null && !startTasks.isEmpty()) {
                ArrayList<PendingStartTask> filteredPendingStartTasks = new ArrayList<>();
                for (PendingStartTask pendingTask : startTasks) {
                    if (pendingTask.getDriverID().equalsIgnoreCase(driverID)) {
                        filteredPendingStartTasks.add(pendingTask);
                    }
                }
                if (filteredPendingStartTasks.isEmpty()) {
                    clearPendingStartTasks();
                } else {
                    savePendingStartTasks(filteredPendingStartTasks);
                }
            }
        }
    }
}
