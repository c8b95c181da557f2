/*
 * Plays the optional sound and the vibration pattern for a Bluetooth disconnect or reconnect when
 * the delayed job that MyBroadcastReceiver schedules with id 0 runs. The job extras carry only the
 * isDisconnected flag; every other setting is read from default SharedPreferences, using the same
 * defaults the receiver uses. The logic is the same as the receiver's immediate alert path, so the
 * two behave alike only while they are edited together.
 */
package org.telbenor.wearbtmonitor;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public class JobScheduleServiceVibrate extends JobService
{
    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        PersistableBundle b = jobParameters.getExtras();

        // A missing flag is treated as a disconnect.
        boolean isDisconnected = b.getBoolean("isDisconnected", true);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int vibrationDurationDisconnect = sharedPreferences.getInt("vibrationDurationDisconnect", 2);
        int vibrationRepeatsDisconnect = sharedPreferences.getInt("vibrationRepeatsDisconnect", 3);
        int vibrationDurationReconnect = sharedPreferences.getInt("vibrationDurationReconnect", 1);
        int vibrationRepeatsReconnect = sharedPreferences.getInt("vibrationRepeatsReconnect", 2);
        boolean playSoundOnWatchDisconnect = sharedPreferences.getBoolean("playSoundOnWatchDisconnect", false);
        boolean playSoundOnWatchReconnect = sharedPreferences.getBoolean("playSoundOnWatchReconnect", false);

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Sound needs the matching setting and the ringer in normal mode; in vibrate or silent
        // mode playback is skipped, while vibration below may still run.
        if (isDisconnected && playSoundOnWatchDisconnect && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
        {
            // The player is prepared asynchronously; the listener starts playback once it reaches
            // STATE_READY and releases the player at STATE_ENDED, so nothing else holds or frees
            // it after onStartJob returns.
            ExoPlayer exoPlayer = new ExoPlayer.Builder(this).build();

            MediaItem mediaItem = MediaItem.fromUri(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.wearbtmonitor_disconnect));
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

        // Same as the disconnect branch but with the reconnect sound; at most one of the two
        // branches runs because they test opposite values of isDisconnected.
        if (!isDisconnected && playSoundOnWatchReconnect && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
        {
            ExoPlayer exoPlayer = new ExoPlayer.Builder(this).build();

            MediaItem mediaItem = MediaItem.fromUri(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.wearbtmonitor_reconnect));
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

        // Picks the length and repeat count for the event type; the check below tests the per-type
        // duration directly, which is the same value as vibrationDuration.
        int vibrationDuration = vibrationDurationDisconnect;
        int vibrationRepeats = vibrationRepeatsDisconnect;

        if (!isDisconnected)
        {
            vibrationDuration = vibrationDurationReconnect;
            vibrationRepeats = vibrationRepeatsReconnect;
        }


        // Vibration runs in normal and vibrate ringer modes, and a duration of 0 turns it off for
        // that event type.
        if
                (
                audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                        &&
                        (
                                (isDisconnected && vibrationDurationDisconnect > 0)
                                        ||
                                        (!isDisconnected && vibrationDurationReconnect > 0)
                        )
        )
        {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            int sleepDuration = 1000;       // pause after each vibration
            // Duration is stored in half-second units: 2 gives 1000 ms and 1 gives 500 ms.
            int millis = vibrationDuration * 500;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The waveform alternates off and on times starting with an off slot, so it needs
                // two entries per repeat plus the leading 0; with 3 repeats of 1000 ms it is [0,
                // 1000, 1000, 1000, 1000, 1000, 1000], about 6 seconds. A negative repeat count
                // gives a negative array size and throws.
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
                // Repeat index -1 plays the waveform once; the alarm usage attributes are passed
                // along with it.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1), audioAttributes);
            }
            else
            {
                // Before Oreo a single vibration of millis is made and the repeat count is not
                // used.
                vibrator.vibrate(millis);
            }
        }

        // Returning false marks the job finished at once; the sound continues through its
        // listener.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        return false;
    }
}
