/*
 * Drives the launch activity through its permission disclaimer and its monitoring switch. The app
 * is started through its manifest launch intent, so the first screen is whatever the launcher
 * would open. The disclaimer's OK button requests both permissions, and only when both are held
 * does the switch screen, with its status text and button, replace it. The switch state lands in
 * default shared preferences, which a second launch in the same test reads back.
 */
package org.telbenor.wearbtmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The requested array is compared element by element, and the result arrays passed to the
     * callback follow the same order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS};

    @Test
    public void disclaimerAsksForBothPermissionsAndGivesWayToTheSwitchOnlyWhenBothAreGranted() throws Exception
    {
        Activity activity = StartApp.launch().get();
        // Before consent the switch screen's status view does not exist, so its absence marks the
        // disclaimer screen.
        assertNull(activity.findViewById(R.id.activityTextView));

        activity.findViewById(R.id.okButton).performClick();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // Grants go both to the application's shadow and into the result array, so the activity
        // gets the same answer whether it rechecks permissions or reads the callback's results.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS[0]);
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // One permission of two leaves the disclaimer and its OK button in place.
        assertNotNull(activity.findViewById(R.id.okButton));
        assertNull(activity.findViewById(R.id.activityTextView));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("BT monitor is inactive", text(activity, R.id.activityTextView));
    }

    @Test
    public void buttonTurnsMonitoringOnAndOffAndANewStartReadsItBack() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Activity activity = StartApp.launch().get();
        // With both permissions already held the disclaimer is skipped, and monitoring starts off
        // because nothing is stored yet.
        assertSwitch(activity, "BT monitor is inactive", "Turn on");

        activity.findViewById(R.id.button).performClick();
        // The expected labels differ in case between the text set on launch and the text set by a
        // click, and each assertion pins its text exactly.
        assertSwitch(activity, "BT monitor is active", "Turn Off");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("monitorBTStatus", false));

        Activity restarted = StartApp.launch().get();
        assertSwitch(restarted, "BT monitor is active", "Turn off");

        restarted.findViewById(R.id.button).performClick();
        assertSwitch(restarted, "BT monitor is inactive", "Turn On");
        // The first activity's context reaches the same default preferences file that the
        // restarted activity wrote.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("monitorBTStatus", true));
    }

    private static void assertSwitch(Activity activity, String status, String button)
    {
        assertEquals(status, text(activity, R.id.activityTextView));
        assertEquals(button, text(activity, R.id.button));
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
