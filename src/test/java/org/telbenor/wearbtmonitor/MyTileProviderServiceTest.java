package org.telbenor.wearbtmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyTileProviderServiceTest
{
    @Test
    public void focusedTileShowsTheStoredStateAndATapTurnsItOver()
    {
        Application application = RuntimeEnvironment.getApplication();
        ServiceController<MyTileProviderService> controller = Robolectric.buildService(MyTileProviderService.class).create();
        MyTileProviderService service = controller.get();

        service.onTileFocus(7);
        // apply inflates the RemoteViews into a real view, so its text and click behave as they
        // would on the host.
        TextView tile = (TextView) service.getSentData(7).getRemoteViews().apply(application, null);
        assertEquals("BT Monitor is inactive\n\ntap to turn on", tile.getText().toString());

        tile.performClick();
        // The click's pending intent only gets recorded here, so nothing has changed yet when it
        // is read back.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(MyTileProviderService.class.getName(), started.getComponent().getClassName());

        // Delivering the recorded intent to the same controller runs onStartCommand on the service
        // that sent the tile, which flips the stored switch and resends tile 7.
        controller.withIntent(started).startCommand(0, 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(application).getBoolean("monitorBTStatus", false));
        tile = (TextView) service.getSentData(7).getRemoteViews().apply(application, null);
        assertEquals("BT Monitor is active\n\ntap to turn off", tile.getText().toString());
    }
}
