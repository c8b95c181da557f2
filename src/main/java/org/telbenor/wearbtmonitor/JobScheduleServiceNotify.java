/*
 * Posts the disconnect or reconnect notification when the job that MyBroadcastReceiver schedules
 * with id 1 runs. The job extras carry only the isDisconnected flag; the device name and the
 * auto-dismiss timeout come from default SharedPreferences, where the receiver and the data layer
 * service store them. The channel is created before the builder is used, so the notification has a
 * channel on Android 8 and later, and all the work finishes inside onStartJob.
 */
package org.telbenor.wearbtmonitor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.text.HtmlCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JobScheduleServiceNotify extends JobService
{
    MediaPlayer mediaPlayer;
    TextToSpeech tts;

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        PersistableBundle b = jobParameters.getExtras();

        // A job scheduled without the flag is treated as a disconnect.
        boolean isDisconnected = b.getBoolean("isDisconnected", true);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int durationToTimeout = sharedPreferences.getInt("durationToTimeout", 0);
        // An empty name selects the wording without a device in both branches below.
        String deviceName = sharedPreferences.getString("deviceName", "");

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String currentTime = simpleDateFormat.format(new Date());

        createNotificationChannel(getApplicationContext());

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "111")
                .setSmallIcon(R.drawable.wearbtmonitor_48x48_new)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        // Zero or a negative value leaves the notification without a timeout; a positive value
        // such as 30000 is passed as milliseconds, so the notification is removed 30 seconds after
        // it is posted.
        if (durationToTimeout > 0)
        {
            builder.setTimeoutAfter(durationToTimeout);
        }

        if (isDisconnected)
        {
            // The int from getColor is inserted unchanged into the font tag of the title; red
            // marks a disconnect here and green marks a reconnect in the other branch.
            builder.setContentTitle(HtmlCompat.fromHtml("<font color=\"" + getColor(R.color.light_red) + "\">Disconnected</font>", HtmlCompat.FROM_HTML_MODE_LEGACY));

            if (deviceName.equals(""))
            {
                builder.setContentText("Bluetooth connection lost at " + currentTime);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText("Bluetooth connection lost at " + currentTime));
            }
            else
            {
                builder.setContentText("Bluetooth connection to " + deviceName + " lost at " + currentTime);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText("Bluetooth connection to " + deviceName + " lost at " + currentTime));
            }
        }
        else
        {
            builder.setContentTitle(HtmlCompat.fromHtml("<font color=\"" + getColor(R.color.light_green) + "\">Reconnected</font>", HtmlCompat.FROM_HTML_MODE_LEGACY));

            if (deviceName.equals(""))
            {
                builder.setContentText("Bluetooth connection regained at " + currentTime);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText("Bluetooth connection regained at " + currentTime));
            }
            else
            {
                builder.setContentText("Bluetooth connection to " + deviceName + " regained at " + currentTime);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText("Bluetooth connection to " + deviceName + " regained at " + currentTime));
            }
        }

        // The fixed id means each new notification replaces the previous one instead of stacking.
        notificationManager.notify(31415927, builder.build());

        // Returning false tells JobScheduler that the work is already finished.
        return false;
    }

    /**
     * Registers channel 111, the id the builder above uses; before Oreo nothing is created because
     * notification channels do not exist there.
     */
    private void createNotificationChannel(Context context)
    {
        //Channel creation only for Oreo or higher
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("111", "Wear BT Monitor", importance);
            notificationChannel.setDescription("Wear BT Monitor notification");
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Returning false asks JobScheduler not to reschedule the job if it is stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        return false;
    }
}
