/*
 * Checks the two scheduled location-history jobs. HisotryInsertReceiver stores a row per alarm
 * once a fix is saved. HisotryUploadReceiver sends the stored rows to the stub as one history
 * entry and deletes them only when the stub accepts it. The set-up schedules both alarms through
 * CabSchedulerTask; alarm() fires the matching ones and then drains the main looper.
 */
package in.priberex.rider.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.os.AsyncTask;
import android.os.Looper;

import in.priberex.rider.TestSupport;
import in.priberex.rider.api.CabSchedulerTask;
import in.priberex.rider.db.CabLocationDAO;
import in.priberex.rider.utils.SharedPrefUtil;

import java.sql.SQLException;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static in.priberex.rider.TestSupport.rider;
import static in.priberex.rider.api.APICallTaskForPostTest.fix;
import static in.priberex.rider.api.APICallTaskForPostTest.logIn;
import static in.priberex.rider.api.APICallTaskForPostTest.state;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationHistoryTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() throws Exception {
		rider("STUB_RESET", new JSONObject());
		CabSchedulerTask.setHistoryInsertTask(app);
		CabSchedulerTask.setHistoryUpdateTask(app);
	}

	/** Fires the scheduled alarm of the receiver as AlarmManager would. */
	private void alarm(Class<?> receiver) throws Exception {
		// Every scheduled alarm whose saved intent targets the given receiver is sent, not just
		// the first one found.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			PendingIntent operation = alarm.operation;
			if (shadowOf(operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				operation.send();
			}
		}
		// Broadcasts sent through the PendingIntents are delivered when the main looper runs, so
		// it is idled before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int rows() {
		// Opens a new DAO on every call and counts all rows. An SQLException becomes an
		// AssertionError, so rows() declares no checked exception and can be used inside the
		// waitFor lambda.
		CabLocationDAO dao = new CabLocationDAO(app);
		try {
			dao.open();
		} catch (SQLException e) {
			throw new AssertionError(e);
		}
		return dao.getAllCabLocation().size();
	}

	@Test
	public void rowPerAlarmWithAFixUploadedAsOneHistoryThenDeleted() throws Exception {
		logIn(app, "KA01AB1234");
		alarm(HisotryInsertReceiver.class);
		// With no location saved yet, the alarm stores no row.
		assertEquals(0, rows());
		SharedPrefUtil.setLocation(app, fix(12.9, 77.5));
		alarm(HisotryInsertReceiver.class);
		SharedPrefUtil.setLocation(app, fix(12.8, 77.6));
		alarm(HisotryInsertReceiver.class);
		assertEquals(2, rows());
		alarm(HisotryUploadReceiver.class);
		// The upload finishes later than the alarm, so the test polls until the rows are gone
		// before reading the stub's history.
		TestSupport.waitFor("rows deleted", () -> rows() == 0);
		JSONArray history = state().getJSONArray("history");
		assertEquals(1, history.length());
		JSONObject sent = history.getJSONObject(0);
		// Both rows go into one entry, in insertion order, as [lat,lng] pairs, together with the
		// session's cab and its IDLE status.
		assertEquals("[[12.9,77.5],[12.8,77.6]]", sent.getString("path"));
		assertEquals("KA01AB1234", sent.getString("cab_id"));
		assertEquals("IDLE", sent.getString("status"));
	}

	@Test
	public void rejectedUploadKeepsTheRows() throws Exception {
		logIn(app, "KA02CD9012");
		SharedPrefUtil.setLocation(app, fix(12.9, 77.5));
		alarm(HisotryInsertReceiver.class);
		// A rejected upload changes nothing the test could poll for. Instead it waits until
		// AsyncTask's pool has completed more tasks than before, then idles the looper so the
		// result handling runs.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long done = pool.getCompletedTaskCount();
		alarm(HisotryUploadReceiver.class);
		TestSupport.waitFor("the upload", () -> pool.getCompletedTaskCount() > done);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, state().getJSONArray("history").length());
		assertEquals(1, rows());
	}
}
