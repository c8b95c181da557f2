/*
 * Exercises the Bluetooth connect/disconnect receiver and the two job services it schedules.
 * broadcast sends an ACL intent through the application so the registered receiver runs; it then
 * either alerts at once or schedules job 0 (vibrate) after the configured delay, plus job 1
 * (notify). runJob plays the JobScheduler by starting the scheduled service with that job's
 * extras. Receiver, jobs and tests share state only through default shared preferences, the job
 * scheduler and the system services' shadows. setUp leaves every gate that can block an alert
 * open, and each test changes only the ones it needs.
 */
package org.telbenor.wearbtmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MyBroadcastReceiverTest
{
    private Application application;
    private SharedPreferences preferences;

    @Before
    public void setUp()
    {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
        preferences.edit().putBoolean("monitorBTStatus", true).commit();
        // Zen mode 0, a discharging battery and the normal ringer are the states in which alerts
        // go out, as the gating test shows by changing each one.
        Settings.Global.putInt(application.getContentResolver(), "zen_mode", 0);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        application.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    @Test
    public void disconnectAlertsAtOnceAndSchedulesTheNotification() throws Exception
    {
        // After a 0 ms start, each of the 2 repeats vibrates 1 × 500 ms and then pauses 1000 ms,
        // giving the expected {0, 500, 1000, 500, 1000}.
        preferences.edit().putInt("vibrationDurationDisconnect", 1).putInt("vibrationRepeatsDisconnect", 2)
                .putBoolean("playSoundOnWatchDisconnect", true).putBoolean("showNotificationOnWatchDisconnect", true).commit();
        AtomicInteger audioBytes = new AtomicInteger();
        // The shadow audio track hands written samples to this listener, so a nonzero byte count
        // shows that a sound was played.
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> audioBytes.addAndGet(audioData.length));

        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Phone");

        assertArrayEquals(new long[]{0, 500, 1000, 500, 1000}, shadowOf(application.getSystemService(Vibrator.class)).getPattern());
        assertEquals("Phone", preferences.getString("deviceName", ""));
        assertTrue(preferences.getBoolean("isPreviousConnectionTypeDisconnect", false));
        assertTrue(preferences.getLong("previousConnectOrDisconnectTime", 0) > 0);
        // With no delay no vibrate job is queued, because the vibration already happened during
        // the broadcast; the notification still goes through job 1.
        assertNull(pendingJob(0));
        // 3000 is the expected notification latency with no delay; with a 5000 ms delay the next
        // test expects 11000.
        assertEquals(3000, pendingJob(1).getMinLatencyMillis());
        // Sound may arrive after the broadcast returns, so the test waits for bytes before
        // asserting.
        waitForAudio(audioBytes);
        assertTrue(audioBytes.get() > 0);
    }

    @Test
    public void withADelayTheVibrateJobIsScheduledARepeatIsIgnoredAndTheOppositeEventCancelsIt()
    {
        preferences.edit().putInt("delayToActivateInMillis", 5000).putBoolean("showNotificationOnWatchDisconnect", true).commit();

        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Phone");
        // A 5000 ms delay moves the vibration into job 0, so nothing vibrates during the
        // broadcast.
        assertNull(shadowOf(application.getSystemService(Vibrator.class)).getPattern());
        assertEquals(5000, pendingJob(0).getMinLatencyMillis());
        // The event type travels in the job's extras, so the job, which runs later, can tell a
        // disconnect from a reconnect.
        assertTrue(pendingJob(0).getExtras().getBoolean("isDisconnected"));
        assertEquals(5000 + 6000, pendingJob(1).getMinLatencyMillis());

        // The opposite event arriving within the delay cancels both pending jobs and schedules no
        // vibrate job of its own.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "Phone");
        assertNull(pendingJob(0));
        assertNull(pendingJob(1));

        // A repeat of the last event type also queues no job.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "Phone");
        assertNull(pendingJob(0));
    }

    @Test
    public void nothingHappensWithMonitoringOffWhileChargingOrInDoNotDisturb()
    {
        // Each gate is closed alone and reopened before the next one, so each of the three
        // broadcasts is blocked by exactly one condition.
        preferences.edit().putBoolean("monitorBTStatus", false).commit();
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Phone");
        preferences.edit().putBoolean("monitorBTStatus", true).commit();

        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Phone");
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);

        Settings.Global.putInt(application.getContentResolver(), "zen_mode", 1);
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Phone");

        // No stored event time and no vibration show that all three broadcasts stopped before
        // recording or alerting.
        assertFalse(preferences.contains("previousConnectOrDisconnectTime"));
        assertNull(shadowOf(application.getSystemService(Vibrator.class)).getPattern());
    }

    @Test
    public void vibrateJobAlertsByTheStoredSettingsAndRingerMode() throws Exception
    {
        // Duration 3 at 500 ms per unit with one repeat gives the expected {0, 1500, 1000}.
        preferences.edit().putInt("delayToActivateInMillis", 5000).putInt("vibrationDurationReconnect", 3)
                .putInt("vibrationRepeatsReconnect", 1).putBoolean("playSoundOnWatchReconnect", true).commit();
        AtomicInteger audioBytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> audioBytes.addAndGet(audioData.length));
        // With the delay set, this connect only schedules job 0; the job stays pending, so the
        // test can run it three times under different ringer modes.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "Phone");
        AudioManager audioManager = application.getSystemService(AudioManager.class);
        Vibrator vibrator = application.getSystemService(Vibrator.class);

        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        runJob(JobScheduleServiceVibrate.class, 0);
        // In silent mode the job gives no vibration.
        assertNull(shadowOf(vibrator).getPattern());

        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        runJob(JobScheduleServiceVibrate.class, 0);
        // In vibrate mode the job vibrates but plays nothing, even though reconnect sound is on;
        // waitForAudio runs all 200 rounds here before zero is checked.
        assertArrayEquals(new long[]{0, 1500, 1000}, shadowOf(vibrator).getPattern());
        waitForAudio(audioBytes);
        assertEquals(0, audioBytes.get());

        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        runJob(JobScheduleServiceVibrate.class, 0);
        waitForAudio(audioBytes);
        // Only the normal ringer lets the sound through.
        assertTrue(audioBytes.get() > 0);
    }

    @Test
    public void notifyJobPostsTheEventNamingTheStoredDevice() throws Exception
    {
        preferences.edit().putBoolean("showNotificationOnWatchDisconnect", true).putBoolean("showNotificationOnWatchReconnect", true).commit();
        NotificationManager notificationManager = application.getSystemService(NotificationManager.class);

        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Phone");
        runJob(JobScheduleServiceNotify.class, 1);
        // Both events are expected under this one notification id, so the reconnect notice
        // replaces the disconnect one; the text after the device name holds a time that the
        // assertion leaves open.
        Notification notification = shadowOf(notificationManager).getNotification(31415927);
        assertEquals("Disconnected", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Bluetooth connection to Phone lost at "));

        // With no stored name and a connect intent that carries no device, the reconnect text is
        // expected to name no device.
        preferences.edit().remove("deviceName").commit();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, null);
        runJob(JobScheduleServiceNotify.class, 1);
        notification = shadowOf(notificationManager).getNotification(31415927);
        assertEquals("Reconnected", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Bluetooth connection regained at "));
    }

    /** Runs the pending job as the JobScheduler would, handing it its JobParameters. */
    private void runJob(Class<? extends JobService> serviceClass, int id)
    {
        // The job must be pending; if it is not, job is null and the next line throws.
        JobInfo job = pendingJob(id);
        assertEquals(serviceClass.getName(), job.getService().getClassName());
        // Only getExtras is stubbed, so a job service that reads any other parameter gets
        // Mockito's default of null or zero.
        JobParameters parameters = mock(JobParameters.class);
        when(parameters.getExtras()).thenReturn(job.getExtras());
        // onStartJob is called directly on a fresh service, so its return value and any
        // jobFinished call go unchecked.
        Robolectric.buildService(serviceClass).create().get().onStartJob(parameters);
    }

    private static void waitForAudio(AtomicInteger audioBytes) throws InterruptedException
    {
        // Up to 200 rounds, each advancing the main looper 50 ms and sleeping 10 ms of real time,
        // ending as soon as any bytes arrive; when no sound is expected, 10 s of looper time and
        // about 2 s of real time pass.
        for (int i = 0; i < 200 && audioBytes.get() == 0; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private void broadcast(String action, String deviceName)
    {
        Intent intent = new Intent(action);
        if (deviceName != null)
        {
            // getRemoteDevice needs a well-formed address; no assertion depends on this particular
            // one.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
            shadowOf(device).setName(deviceName);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        // Moves the emulated clock on a second before each send, so events in one test do not
        // share a time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        application.sendBroadcast(intent);
        // Runs queued main-thread work so the receiver has finished before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void battery(int status)
    {
        // Sent as sticky, so the last status stays readable through ACTION_BATTERY_CHANGED after
        // the send, as on a device.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private JobInfo pendingJob(int id)
    {
        // getPendingJob returns null when no job with that id is pending, which the tests use to
        // check absence and cancellation.
        return application.getSystemService(JobScheduler.class).getPendingJob(id);
    }
}
