/*
 * Wear screen that waits for the Bluetooth-connect and notification permissions and then lets the
 * user switch monitoring on or off. Each resume runs askForPermissions, which on Android 13 and
 * later shows the disclaimer layout until both permissions are granted and otherwise calls start
 * to show the main layout. The on/off state lives in the monitorBTStatus preference, which
 * MyBroadcastReceiver checks before reacting to any Bluetooth event.
 */
package org.telbenor.wearbtmonitor;

import android.Manifest;
import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.splashscreen.SplashScreen;

public class MainActivity extends WearableActivity
{
    TextView activityTextView;
    Button button;
    /**
     * In-memory copy of the stored flag; start reloads it and every toggle writes it back.
     */
    boolean monitorBTStatus = false;
    AlarmManager alarmManager;
    Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The splash screen has to be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Enables ambient mode support for this activity.
        setAmbientEnabled();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Checking on every resume picks up permissions that were granted or revoked in system
        // settings while the activity was in the background.
        askForPermissions();
    }

    void askForPermissions()
    {
        // Below API 33 the permission check is skipped entirely and start runs directly.
        if
                (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        &&
                        (
                                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                                        ||
                                        ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

                        )
        )
        {
            setContentView(R.layout.permissions_disclaimer);
            okButton = findViewById(R.id.okButton);
            okButton.setOnClickListener
                    (
                            new View.OnClickListener()
                            {
                                public void onClick(View view)
                                {
                                    // Both permissions go into one request with code 0, which is
                                    // the code onRequestPermissionsResult matches, in this order.
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS}, 0);
                                }
                            }
                    );
        }
        else
        {
            start();
        }
    }

    void start()
    {
        setContentView(R.layout.activity_main);

        activityTextView = findViewById(R.id.activityTextView);
        button = findViewById(R.id.button);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Reading the stored value keeps the label and the button in step with the flag after the
        // activity is recreated.
        monitorBTStatus = sharedPreferences.getBoolean("monitorBTStatus", false);

        if (monitorBTStatus)
        {
            activityTextView.setText("BT monitor is active");
            button.setText("Turn off");
        }
        else
        {
            activityTextView.setText("BT monitor is inactive");
            button.setText("Turn on");
        }

        button.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            public void onClick(View view)
                            {
                                // Flips the in-memory flag first, so the label, the button and the
                                // stored value all show the new state.
                                monitorBTStatus = !monitorBTStatus;

                                if (monitorBTStatus)
                                {
                                    activityTextView.setText("BT monitor is active");
                                    button.setText("Turn Off");
                                }
                                else
                                {
                                    activityTextView.setText("BT monitor is inactive");
                                    button.setText("Turn On");
                                }

                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("monitorBTStatus", monitorBTStatus);
                                // commit writes synchronously, so a Bluetooth broadcast arriving
                                // right after the tap already sees the new flag.
                                editor.commit();
                            }
                        }
                );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // 0 = BLUETOOTH_CONNECT and POST_NOTIFICATIONS request

        if (requestCode == 0)
        {
            // Both results must be granted; a denial, or an empty result array when the dialog is
            // dismissed, goes back to the disclaimer so the user can try again.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            {
                start();
            }
            else
            {
                askForPermissions();
            }
        }
    }
}
