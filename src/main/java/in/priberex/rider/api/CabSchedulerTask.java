/*
 * Schedules the repeating alarms that fire the history insert and upload receivers, and starts the
 * LocationUpdate service. Both alarm methods start firing from the current time and repeat
 * inexactly. They wake the device because they use RTC_WAKEUP. Their intervals are minute settings
 * in Constants, converted here to milliseconds.
 */
package in.priberex.rider.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.priberex.rider.receiver.HisotryInsertReceiver;
import in.priberex.rider.receiver.HisotryUploadReceiver;
import in.priberex.rider.utils.Constants;
import in.intellifox.gps.LocationUpdate;

import java.util.Calendar;

public class CabSchedulerTask {
	

	public static void setHistoryInsertTask(Context context) {
		// setting receiver for cab gpx insert
		long when = Calendar.getInstance().getTimeInMillis();
		Intent alarmIntent = new Intent(context.getApplicationContext(),HisotryInsertReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				11115, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Removing any alarm already set for this PendingIntent means that calling this again
		// replaces the schedule rather than adding a second one.
		alarmManager.cancel(pendingIntent);
		// Minutes become milliseconds, so a setting of 5 gives 5 × 1000 × 60 = 300000; int
		// arithmetic overflows only above about 35791 minutes.
		int intervalMillis = Constants.CONFIG_HISTORY_INSERT_INTERVAL * 1000 * 60;
		Log.d("test", "interval insert"+intervalMillis);
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, when,intervalMillis, pendingIntent);

	}

	public static void setHistoryUpdateTask(Context context) {
		// setting receiver for cab sync
		long when = Calendar.getInstance().getTimeInMillis();
		Intent alarmIntent = new Intent(context.getApplicationContext(),HisotryUploadReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				12345, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Same cancel-then-set step as the insert alarm, applied to the upload receiver's
		// PendingIntent.
		alarmManager.cancel(pendingIntent);
		int intervalMillis = Constants.CONFIG_HISTORY_UPDATE_INTERVAL * 1000 * 60;
		Log.d("test", "interval update"+intervalMillis);
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, when,intervalMillis, pendingIntent); 

	}
	
	public static void setCABLocationInBG(Context context){
		Intent serviceIntent = new Intent(context,LocationUpdate.class);
		context.startService(serviceIntent);
	}

}
