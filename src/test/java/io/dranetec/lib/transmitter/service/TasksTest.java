package io.dranetec.lib.transmitter.service;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import io.dranetec.lib.transmitter.model.HTTaskParamsBuilder;
import io.dranetec.lib.transmitter.model.TransmitterConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tasks started and completed, through TaskService or directly, kept and retried when offline. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest extends LibTestBase {

	private TaskResult start(String taskID) {
		TaskResult r = new TaskResult();
		lib.startTask(new HTTaskParamsBuilder().setTaskID(taskID).setDriverID("drv-t").createHTTaskParams(), r);
		return r;
	}

	private static JSONObject task(String id) throws Exception {
		return tracking().getJSONObject("tasks").optJSONObject(id);
	}

	@Test
	public void tasksStartCompleteAndRetry() throws Exception {
		TaskResult first = start("task-1");
		assertEquals("drv-t", ok("task start", first.r).getDriverID());
		assertFalse(first.offline);
		assertEquals("started", task("task-1").getString("status"));
		TaskService service = startedService(TaskService.class);
		running(TaskService.class);

		// Offline: the running service keeps the start and reports it started offline.
		failNext("/api/v1/tasks/task-2/start/", 1);
		TaskResult second = start("task-2");
		assertNull(ok("offline task start", second.r));
		assertTrue(second.offline);
		assertNull(task("task-2"));

		// Offline completion through the service: kept as pending, reported done.
		failNext("/api/v1/tasks/task-1/completed/", 1);
		CompleteResult done = new CompleteResult();
		lib.completeTask("task-1", done);
		assertEquals("task-1", ok("task completion", done.r));
		assertEquals("started", task("task-1").getString("status"));

		// The periodic run sends the pending start, then the pending completion.
		fireAlarm(TaskAlarmReceiver.class);
		until("pending start and completion", () -> task("task-2") != null
				&& "completed".equals(task("task-1").getString("status")));
		assertEquals("started", task("task-2").getString("status"));

		// A pending start the server refuses ends its batch: the next run posts the fixes again.
		failNext("/api/v1/tasks/task-4/start/", 1);
		assertNull(ok("offline task start", start("task-4").r));
		refuseNext("/api/v1/tasks/task-4/start/", 1, 400);
		List<Intent> refused = heard(TransmitterConstants.HT_ON_TASK_START_FAILED_INTENT);
		fireAlarm(TaskAlarmReceiver.class);
		until("start refused", () -> !refused.isEmpty());
		shadowOf(app).clearStartedServices();
		moveTo(fix(12.98, 77.60), TaskLocationChangedIntentService.class);
		fireAlarm(TaskAlarmReceiver.class);
		until("GPS batch", () -> tracking().getJSONArray("gps").length() == 1);

		// With no service running the task is completed directly.
		running();
		lib.completeTask("task-2", done = new CompleteResult());
		ok("direct completion", done.r);
		TaskResult refresh = new TaskResult();
		lib.refreshTask("task-2", refresh);
		assertEquals("completed", ok("task refresh", refresh.r).getStatus());

		shadowOf(app).clearStartedServices();
		lib.clearAllCurrentTasks();
		assertEquals(TaskService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.onDestroy();
		TaskResult other = new TaskResult();
		lib.startTask(new HTTaskParamsBuilder().setTaskID("task-3").setDriverID("drv-u").createHTTaskParams(), other);
		assertEquals("drv-u", ok("another driver's task", other.r).getDriverID());
	}
}
