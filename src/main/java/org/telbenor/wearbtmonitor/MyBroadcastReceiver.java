/*
 * Reacts to Bluetooth ACL connect and disconnect broadcasts by vibrating, optionally playing a
 * sound and scheduling a notification. It first returns early when Do Not Disturb is on, the watch
 * is charging or monitoring is off. Then it records the event in default SharedPreferences and
 * uses the previously stored event to debounce within delayToActivateInMillis. With no delay,
 * sound and vibration run here; with a delay they go to JobScheduleServiceVibrate as job 0, and a
 * notification, when enabled for the event type, goes through JobScheduleServiceNotify as job 1,
 * timed to follow the vibration.
 */
package org.telbenor.wearbtmonitor;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public class MyBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Any zen_mode value above 0 counts as Do Not Disturb and suppresses every alert; if
            // the setting does not exist, the stack trace is printed and processing continues as
            // if it were off.
            if (Settings.Global.getInt(context.getContentResolver(), "zen_mode") > 0)
            {
                // DND on - bail out silently
                return;
            }
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }

        // Registering a null receiver for the sticky battery broadcast returns its last intent,
        // which carries the current charge status.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Full counts as charging, so a watch on the charger stays quiet even at 100 percent.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        if (isCharging)
        {
            // Device is charging - bail out silently
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Off by default until the user turns monitoring on in MainActivity.
        boolean monitorBTStatus = sharedPreferences.getBoolean("monitorBTStatus", false);

        if (!monitorBTStatus)
        {
            return;
        }

        boolean showNotificationOnWatchDisconnect  = sharedPreferences.getBoolean("showNotificationOnWatchDisconnect", false);
        boolean showNotificationOnWatchReconnect  = sharedPreferences.getBoolean("showNotificationOnWatchReconnect", false);
        int durationToTimeout = sharedPreferences.getInt("durationToTimeout", 0);
        int vibrationDurationDisconnect = sharedPreferences.getInt("vibrationDurationDisconnect", 2);
        int vibrationRepeatsDisconnect = sharedPreferences.getInt("vibrationRepeatsDisconnect", 3);
        int vibrationDurationReconnect = sharedPreferences.getInt("vibrationDurationReconnect", 1);
        int vibrationRepeatsReconnect = sharedPreferences.getInt("vibrationRepeatsReconnect", 2);
        int delayToActivateInMillis = sharedPreferences.getInt("delayToActivateInMillis", 0);
        // These two values describe the event before this one and must be read before they are
        // overwritten below.
        long previousConnectOrDisconnectTime = sharedPreferences.getLong("previousConnectOrDisconnectTime", 0);
        boolean isPreviousConnectionTypeDisconnect = sharedPreferences.getBoolean("isPreviousConnectionTypeDisconnect", true);
        boolean playSoundOnWatchDisconnect = sharedPreferences.getBoolean("playSoundOnWatchDisconnect", false);
        boolean playSoundOnWatchReconnect = sharedPreferences.getBoolean("playSoundOnWatchReconnect", false);
        String deviceName = sharedPreferences.getString("deviceName", "");

        String action = intent.getAction();

        // Only actions containing ACL_ are handled; other broadcasts end here without side
        // effects.
        if (action.contains("ACL_"))
        {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (bluetoothDevice != null)
            {
                // The device name from the broadcast replaces the stored one, so the notification
                // job, which reads deviceName from preferences, names the device of this event.
                deviceName = bluetoothDevice.getName();
            }

            // An ACL_ action that matches neither test below keeps false and is handled as a
            // reconnect.
            boolean isDisconnect = false;

            if (action.contains("ACL_DISCONNECTED"))
            {
                isDisconnect = true;
            }

            if (action.contains("ACL_CONNECTED"))
            {
                isDisconnect = false;
            }

            int vibrationDuration = vibrationDurationDisconnect;
            int vibrationRepeats = vibrationRepeatsDisconnect;

            if (!isDisconnect)
            {
                vibrationDuration = vibrationDurationReconnect;
                vibrationRepeats = vibrationRepeatsReconnect;
            }

            // Store the last disconnect or reconnect time

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The current event is stored before the window check, so even an event that is then
            // ignored restarts the window for the next one.
            editor.putLong("previousConnectOrDisconnectTime", System.currentTimeMillis());
            editor.putBoolean("isPreviousConnectionTypeDisconnect", isDisconnect);
            editor.putString("deviceName", deviceName);
            editor.commit();

            // Within the delay, ignore a repeat of the same event type; an opposite event cancels the pending jobs
            if ((System.currentTimeMillis() - previousConnectOrDisconnectTime) <= delayToActivateInMillis)
            {
                // Worked case with a 5000 ms delay: a disconnect at 0 schedules its job for 5000;
                // a second disconnect at 2000 returns here and leaves that job pending, while a
                // reconnect at 3000 takes the else branch and cancels it, so neither alert fires.
                // With a delay of 0 the window only covers events in the same millisecond.
                if (isPreviousConnectionTypeDisconnect == isDisconnect)
                {
                    return;
                }
                else
                {
                    // Cancel all current jobs
                    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                    // cancelAll removes every pending job of the app, both vibration job 0 and
                    // notification job 1, and the opposite event itself raises no alert.
                    jobScheduler.cancelAll();
                    return;
                }
            }


            // No delay: alert immediately; otherwise schedule a job after the delay

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The wake lock turns the screen on and is released automatically after 10 seconds by
            // the timeout passed to acquire.
            PowerManager.WakeLock mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "org.telbenor.wearnotificationhelper:awake");
            mWakeLock.acquire(10 * 1000);

            if (delayToActivateInMillis == 0)
            {
                // Vibrate now
                if (isDisconnect && playSoundOnWatchDisconnect && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                {
                    // Playback starts in the listener at STATE_READY, and the player releases
                    // itself at STATE_ENDED; nothing else in the receiver keeps a reference to it.
                    ExoPlayer exoPlayer = new ExoPlayer.Builder(context).build();

                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.wearbtmonitor_disconnect));
                    exoPlayer.setMediaItem(mediaItem);
                    exoPlayer.prepare();

                    exoPlayer.addListener(new Player.Listener()
                    {
                        @Override
                        public void onPlaybackStateChanged(int state)
                        {
                            Player.Listener.super.onPlaybackStateChanged(state);

                            if (state == Player.STATE_ENDED)
                            {
                                exoPlayer.release();
                            }

                            if (state == Player.STATE_READY)
                            {
                                exoPlayer.play();
                            }
                        }
                    });
                }

                // Reconnect sound branch; like the one above, it only plays in normal ringer mode.
                if (!isDisconnect && playSoundOnWatchReconnect && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                {
                    ExoPlayer exoPlayer = new ExoPlayer.Builder(context).build();

                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.wearbtmonitor_reconnect));
                    exoPlayer.setMediaItem(mediaItem);
                    exoPlayer.prepare();

                    exoPlayer.addListener(new Player.Listener()
                    {
                        @Override
                        public void onPlaybackStateChanged(int state)
                        {
                            Player.Listener.super.onPlaybackStateChanged(state);

                            if (state == Player.STATE_ENDED)
                            {
                                exoPlayer.release();
                            }

                            if (state == Player.STATE_READY)
                            {
                                exoPlayer.play();
                            }
                        }
                    });
                }

                // Vibration runs in normal and vibrate ringer modes unless the duration for this
                // event type is 0.
                if
                (
                        audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                                &&
                                (
                                        (isDisconnect && vibrationDurationDisconnect > 0)
                                                ||
                                                (!isDisconnect && vibrationDurationReconnect > 0)
                                )
                )
                {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    int sleepDuration = 1000;       // pause after each vibration
                    // Half-second units: the reconnect default of 1 gives 500 ms and the
                    // disconnect default of 2 gives 1000 ms.
                    int millis = vibrationDuration * 500;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        // With the reconnect defaults of 500 ms and 2 repeats, the pattern is [0,
                        // 500, 1000, 500, 1000]: one off slot followed by a vibrate and pause pair
                        // per repeat.
                        long[] pattern = new long[vibrationRepeats * 2 + 1];

                        pattern[0] = 0;     // start vibrating without initial delay

                        for (int i = 0; i < vibrationRepeats; i++)   // vibration pairs (with pause between each pair)
                        {
                            pattern[i * 2 + 1] = millis;    // vibration sequence
                            pattern[i * 2 + 2] = sleepDuration; // pause sequence
                        }

                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_ALARM).build();
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1), audioAttributes);
                    }
                    else
                    {
                        // Before Oreo a single vibration of millis is made and the repeat count is
                        // ignored.
                        vibrator.vibrate(millis);
                    }
                }
            }
            else
            {
                // Vibrate after the delay

                ComponentName mServiceComponent = new ComponentName(context, JobScheduleServiceVibrate.class);
                // Job id 0 is shared by every delayed vibration, so scheduling a new one replaces
                // a pending one.
                JobInfo.Builder builder = new JobInfo.Builder(0, mServiceComponent);

                PersistableBundle b = new PersistableBundle();
                b.putBoolean("isDisconnected", isDisconnect);

                // Setting the minimum latency and the deadline to the same delay asks for the job
                // to run once that time, e.g. 5000 ms, has passed and no later than the same
                // deadline.
                builder.setExtras(b).setMinimumLatency(delayToActivateInMillis).setOverrideDeadline(delayToActivateInMillis);

                JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                jobScheduler.schedule(builder.build());
            }


            // The notification goes through a job on both paths, including a zero delay, and only
            // for event types whose notification setting is on.
            if
            (
                    (isDisconnect && showNotificationOnWatchDisconnect)
                    ||
                    (!isDisconnect && showNotificationOnWatchReconnect)
            )
            {
                // Notify after vibrating

                int notifyCounter = (vibrationDuration * 500 + 1000) * vibrationRepeats;

                // notifyCounter estimates the vibration length as one buzz plus a 1000 ms pause
                // per repeat: with the disconnect defaults (2 * 500 + 1000) * 3 = 6000 ms, so with
                // a 5000 ms delay the notification is due 11000 ms after the event.
                ComponentName mServiceComponent = new ComponentName(context, JobScheduleServiceNotify.class);
                // Job id 1 is reused, so a newer notification job replaces a pending one.
                JobInfo.Builder builder = new JobInfo.Builder(1, mServiceComponent);

                PersistableBundle b = new PersistableBundle();
                b.putBoolean("isDisconnected", isDisconnect);

                builder.setExtras(b).setMinimumLatency(delayToActivateInMillis + notifyCounter).setOverrideDeadline(delayToActivateInMillis + notifyCounter);

                JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                jobScheduler.schedule(builder.build());
            }
        }
    }
}
