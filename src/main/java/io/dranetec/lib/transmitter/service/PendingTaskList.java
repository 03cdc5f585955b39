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
 * Class for storing list of task completions still to be sent in Shared Preference.
 */
public class PendingTaskList {

    /**
     * All tasks are kept as one JSON array under this key.
     */
    private static final String PENDING_TASKS_PREFERENCE_KEY = "io.dranetec.lib:SharedPreferencePendingTaskList";
    private Context mContext;

    public PendingTaskList(Context context) {
        mContext = context;
    }

    public boolean hasPendingTasks() {
        return !getTasks().isEmpty();
    }

    /**
     * A task whose ID is already stored, in any case, is ignored.
     */
    public void addPendingTask(PendingTask task) {
        if (task != null) {
            ArrayList<PendingTask> tasks = getTasks();
            if (!tasks.contains(task)) {
                tasks.add(task);
                savePendingTasks(tasks);
            }
        }
    }

    public void removePendingTask(PendingTask task) {
        if (task != null) {
            ArrayList<PendingTask> tasks = getTasks();
            if (tasks.remove(task)) {
                savePendingTasks(tasks);
            }
        }
    }

    public void clearPendingTask(String taskID) {
        if (taskID != null) {
            removePendingTask(new PendingTask(taskID));
        }
    }

    /**
     * Keeps only the tasks of the trip or driver with this ID, ignoring case; a null or empty ID
     * changes nothing.
     */
    public void clearPendingTasksOtherThanID(String ID) {
        if (!TextUtils.isEmpty(ID)) {
            ArrayList<PendingTask> filteredTasks = new ArrayList<>();
            for (PendingTask task : getTasks()) {
                if (ID.equalsIgnoreCase(task.getTripID()) || ID.equalsIgnoreCase(task.getDriverID())) {
                    filteredTasks.add(task);
                }
            }
            savePendingTasks(filteredTasks);
        }
    }

    /**
     * Empty when nothing is stored.
     */
    public ArrayList<PendingTask> getTasks() {
        ArrayList<PendingTask> tasks = null;
        String json = getSharedPreferences().getString(PENDING_TASKS_PREFERENCE_KEY, null);
        if (json != null) {
            Type type = new TypeToken<ArrayList<PendingTask>>(){}.getType();
            tasks = new Gson().fromJson(json, type);
        }
        return tasks != null ? tasks : new ArrayList<PendingTask>();
    }

    /**
     * An empty list removes the key.
     */
    private void savePendingTasks(List<PendingTask> tasks) {
        if (tasks.isEmpty()) {
            clearPendingTasks();
        } else {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(PENDING_TASKS_PREFERENCE_KEY, new Gson().toJson(tasks));
            editor.apply();
        }
    }

    /**
     * Same preference file as PendingStartTaskList; only the keys differ.
     */
    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
    }

    public void clearPendingTasks() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(PENDING_TASKS_PREFERENCE_KEY);
        editor.apply();
    }

    /**
     * True once every task has a result, successful or not.
     */
    public static boolean haveAllTasksCompleted(List<PendingTask> tasks) {
        for (PendingTask task : tasks) {
            if (task.isCompleted() == null) {
                return false;
            }
        }
        return true;
    }

    public static boolean haveAllTasksCompletedSuccessfully(List<PendingTask> tasks) {
        for (PendingTask task : tasks) {
            if (!Boolean.TRUE.equals(task.isCompleted())) {
                return false;
            }
        }
        return true;
    }
}
