/*
 * Checks how the data-layer listener turns Wear data events into default shared preferences. Each
 * delivery builds a fresh service and hands it a mocked event buffer whose items carry a real
 * serialised DataMap, so the service parses the same bytes Play services would supply. One change
 * at the app's path is delivered first, then a change at another path together with a deletion at
 * the app's path, and the stored value must survive the second delivery.
 */
package org.telbenor.wearbtmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataLayerListenerServiceTest
{
    @Test
    public void settingsWrittenUnderTheAppPathAreStoredAndTheOmittedOnesReset()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // These values are absent from the incoming map; the expectations show two of them put
        // back to defaults (9 becomes 3 and 0) while monitorBTStatus keeps its local true.
        preferences.edit().putInt("vibrationRepeatsDisconnect", 9).putInt("durationToTimeout", 9).putBoolean("monitorBTStatus", true).commit();

        PutDataMapRequest request = PutDataMapRequest.create("/wearbtmonitor");
        request.getDataMap().putInt("vibrationDurationDisconnect", 4);
        request.getDataMap().putInt("delayToActivateInMillis", 3000);
        request.getDataMap().putBoolean("playSoundOnWatchReconnect", true);
        deliver(event(DataEvent.TYPE_CHANGED, request.asPutDataRequest()));

        assertEquals(4, preferences.getInt("vibrationDurationDisconnect", 0));
        assertEquals(3000, preferences.getInt("delayToActivateInMillis", 0));
        assertTrue(preferences.getBoolean("playSoundOnWatchReconnect", false));
        assertEquals(3, preferences.getInt("vibrationRepeatsDisconnect", 0));
        assertEquals(0, preferences.getInt("durationToTimeout", -1));
        assertTrue(preferences.getBoolean("monitorBTStatus", false));

        PutDataMapRequest other = PutDataMapRequest.create("/other");
        other.getDataMap().putInt("vibrationDurationDisconnect", 7);
        // Changing the request after its first delivery makes the deleted event carry 8, so the
        // value staying 4 shows the deletion is not applied as a write.
        request.getDataMap().putInt("vibrationDurationDisconnect", 8);
        deliver(event(DataEvent.TYPE_CHANGED, other.asPutDataRequest()), event(DataEvent.TYPE_DELETED, request.asPutDataRequest()));
        assertEquals(4, preferences.getInt("vibrationDurationDisconnect", 0));
    }

    /** What Play services hands in when the phone's side writes a data item. */
    private static DataEvent event(int type, PutDataRequest request)
    {
        DataItem item = mock(DataItem.class);
        // Only the path comes from the request and the host is fixed, so the service's path check
        // sees exactly "/wearbtmonitor" or "/other".
        when(item.getUri()).thenReturn(Uri.parse("wear://phone" + request.getUri().getPath()));
        when(item.getData()).thenReturn(request.getData());
        // freeze returns the mock itself, so a service that freezes items before use reads the
        // same stubbed URI and data.
        when(item.freeze()).thenReturn(item);
        DataEvent event = mock(DataEvent.class);
        when(event.getType()).thenReturn(type);
        when(event.getDataItem()).thenReturn(item);
        return event;
    }

    private static void deliver(DataEvent... events)
    {
        DataEventBuffer buffer = mock(DataEventBuffer.class);
        // The stub returns the same iterator on every call, so the buffer can be walked only once;
        // a second pass would see no events.
        when(buffer.iterator()).thenReturn(Arrays.asList(events).iterator());
        // A new service per delivery means nothing carries over between deliveries except the
        // shared preferences.
        Robolectric.buildService(DataLayerListenerService.class).create().get().onDataChanged(buffer);
    }
}
