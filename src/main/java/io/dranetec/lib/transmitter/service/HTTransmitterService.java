package io.dranetec.lib.transmitter.service;

import android.content.Context;

import io.dranetec.lib.transmitter.model.HTLiteParams;
import io.dranetec.lib.transmitter.model.HTShiftParams;
import io.dranetec.lib.transmitter.model.HTTaskParams;
import io.dranetec.lib.transmitter.model.HTTripParams;
import io.dranetec.lib.transmitter.model.callback.HTCompleteTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTLiteStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTShiftStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTripStatusCallback;

/**
 * Service interface for starting and managing DraneTec tasks, trips and shifts.
 *
 * A task is started with {@link #startTask(HTTaskParams, HTTaskStatusCallback)} and completed
 * with {@link #completeTask(String, HTCompleteTaskStatusCallback)}. A trip is started with
 * {@link #startTrip(HTTripParams, HTTripStatusCallback)} and ended with
 * {@link #endTrip(HTTripStatusCallback)}. A shift is started with
 * {@link #startShift(HTShiftParams, HTShiftStatusCallback)} and ended with
 * {@link #endShift(HTShiftStatusCallback)}.
 *
 * You can return an instance of this class using the {@link #getInstance(Context)} method.
 */
public abstract class HTTransmitterService {

    /**
     * Once set, the cached instance is never cleared, so every later call returns it.
     */
    private static HTTransmitterService sInstance;

    /**
     * Static method used to get an instance of the {@link HTTransmitterService} class. Returns the singleton
     * instance of the {@link HTTransmitterService} class.
     *
     * @param context for implementing the {@link HTTransmitterService}
     * @return instance of {@link HTTransmitterService} singleton class
     */
    public static HTTransmitterService getInstance(Context context) {
        // The check-then-set has no synchronization, so concurrent first calls may each call
        // HTTransmitterServiceImpl.getInstance.
        if (sInstance == null) {
            // Only the first caller's context reaches the implementation. Contexts passed on later
            // calls are ignored.
            sInstance = HTTransmitterServiceImpl.getInstance(context);
        }
        return sInstance;
    }

    /**
     * Start a task with the given task parameters.
     *
     * @param taskParams: task parameters
     * @param callback : callback that can be used by customers to handle response
     */
    public abstract void startTask(HTTaskParams taskParams, HTTaskStatusCallback callback);

    /**
     * Completes an active task for the driver.
     *
     * @param taskID   : Task ID for the task you want to complete
     * @param callback : Callback that can be used by customers to handle response
     */
    public abstract void completeTask(String taskID, HTCompleteTaskStatusCallback callback);

    /**
     * Complete all tasks that are currently active for the driver.
     */
    @Deprecated
    public abstract void clearAllCurrentTasks();

    /**
     * Start a DraneTec Trip.
     *
     * @param params         : DraneTec trip parameters to create new trip
     * @param requestHandler : DraneTec response handler which is called once trip is created
     */
    public abstract void startTrip(HTTripParams params, HTTripStatusCallback requestHandler);

    /**
     * Stop a currently active DraneTec Trip.
     *
     * @param callback: callback that can be used by customers to handle response
     */
    public abstract void endTrip(HTTripStatusCallback callback);

    /**
     * Retrieves the status of the DraneTec Trip.
     *
     * @param callback  : callback that can be used by customers to handle response
     */
    public abstract void refreshTrip(HTTripStatusCallback callback);

    /**
     * Retrieves the status of a DraneTec Task.
     *
     * @param taskID   : Task ID for the task to look up
     * @param callback : callback that can be used by customers to handle response
     */
    public abstract void refreshTask(String taskID, HTTaskStatusCallback callback);

    /**
     * Returns the most current trip ID. If no trip is active, this method
     * returns null.
     *
     * @return tripID of the currently active trip
     */
    public abstract String getActiveTripID();

    /**
     * Returns the driver ID of the currently active shift. If shift is not active,
     * this method returns null.
     *
     * @return driverID the driver ID for which the active shift is created.
     */
    public abstract String getDriverIDForActiveShift();

    /**
     * Returns true if a trip is currently active.
     *
     * @return whether a Trip is active
     */
    public abstract boolean isTripActive();

    /**
     * Returns true if a shift is currently active.
     *
     * @return whether a shift is active
     */
    public abstract boolean isShiftActive();

    /**
     * Sets the notification intent for showing in background service notification
     *
     * @param context             context from which the notification intent is to be set
     * @param notificationIntentClass: the {@link Class} of the activity to be launched when
     *                            the notification is clicked
     * @return true if set successfully, otherwise false
     */
    public abstract boolean setServiceNotificationIntentClass(Context context, Class notificationIntentClass);

    /**
     * Clears the notification intent for showing in background service notification
     *
     * @param context context from which the notification intent is to be removed
     */
    public abstract void clearServiceNotificationIntentClass(Context context);

    /**
     * Wipes the most current shift for a driver from the local store.
     */
    public abstract void clearCurrentShift();

    /**
     * Start a Shift with the given shift parameters.
     *
     * @param params         DraneTec shift parameters to start a new shift
     * @param requestHandler : DraneTec response handler which is called once shift is started
     */
    public abstract void startShift(HTShiftParams params, HTShiftStatusCallback requestHandler);

    /**
     * Stop a currently active DraneTec Shift.
     *
     * @param callback: callback that can be used by customers to handle response
     */
    public abstract void endShift(HTShiftStatusCallback callback);

    /**
     * Wipes the most current trip for a driver from the local store.
     */
    public abstract void clearCurrentTrip();

    /**
     * Start a lite DraneTec Trip for the specified driver and destination.
     *
     * {@code HTLiteParams liteParams = new HTLiteParams(driver, destination);}
     *
     * @param liteParams DraneTec lite trip parameters to start a lite trip
     * @param liteStatusCallback: callback that receives the lite trip
     */
    public abstract void startLiteTrip(HTLiteParams liteParams, HTLiteStatusCallback liteStatusCallback);

    /**
     * Stops the currently active lite trip.
     *
     * @param callback callback that can be used by customers to handle response
     */
    public abstract void endLiteTrip(HTTripStatusCallback callback);
}
