package in.priberex.rider.utils;

/**
 * App-wide settings. Every request posts its JSON to BASE_URL; the "method" field names the
 * operation.
 */
public class Constants {

	public static final String BASE_URL = "http://rider.priberex.example:8080/api/";

	/**
	 * Minutes between two history rows (HisotryInsertReceiver) and between two history uploads
	 * (HisotryUploadReceiver); CabSchedulerTask turns them into milliseconds.
	 */
	public static final int CONFIG_HISTORY_INSERT_INTERVAL = 1;
	public static final int CONFIG_HISTORY_UPDATE_INTERVAL = 5;

	/**
	 * The name (toString) is what is sent to the server and stored in preferences.
	 */
	public enum CAB_STATUS {
		IDLE, DISPATCHED, WAITING, BOOKED, OFFLINE
	}

	public enum TRIP_STATUS {
		ACCEPT, REJECT, WAITING, START, COMPLETED, ABORT
	}
}
