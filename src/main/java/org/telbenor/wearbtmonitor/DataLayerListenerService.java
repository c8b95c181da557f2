/*
 * Receives settings pushed over the Wearable Data Layer and copies them into the app's default
 * SharedPreferences, where MyBroadcastReceiver and the two job services read them when a Bluetooth
 * link drops or comes back. Only changed data items on the /wearbtmonitor path are used, and each
 * of the ten values is stored under the same key it has in the DataMap.
 */
package org.telbenor.wearbtmonitor;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Iterator;

public class DataLayerListenerService extends WearableListenerService
{
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer)
    {
        // Walks every event in the batch; events on other paths and deletion events fall through
        // without touching preferences.
        Iterator<DataEvent> iterator = dataEventBuffer.iterator();

        while (iterator.hasNext())
        {
            DataEvent dataEvent = iterator.next();

            if (dataEvent.getDataItem().getUri().getPath().equals("/wearbtmonitor"))
            {
                if (dataEvent.getType() == DataEvent.TYPE_CHANGED)
                {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                    DataMap dataMap = dataMapItem.getDataMap();

                    // A key missing from the DataMap yields the default given here, and that
                    // default is then written, replacing any value stored earlier; these defaults
                    // match the ones the readers use, e.g. 2 and 3 for disconnect vibration length
                    // and repeats, 1 and 2 for reconnect.
                    int vibrationDurationDisconnect = dataMap.getInt("vibrationDurationDisconnect", 2);
                    int vibrationRepeatsDisconnect = dataMap.getInt("vibrationRepeatsDisconnect", 3);
                    boolean showNotificationOnWatchDisconnect = dataMap.getBoolean("showNotificationOnWatchDisconnect", false);
                    boolean showNotificationOnWatchReconnect = dataMap.getBoolean("showNotificationOnWatchReconnect", false);
                    int vibrationDurationReconnect = dataMap.getInt("vibrationDurationReconnect", 1);
                    int vibrationRepeatsReconnect = dataMap.getInt("vibrationRepeatsReconnect", 2);
                    int durationToTimeout = dataMap.getInt("durationToTimeout", 0);
                    int delayToActivateInMillis = dataMap.getInt("delayToActivateInMillis", 0);
                    boolean playSoundOnWatchDisconnect = dataMap.getBoolean("playSoundOnWatchDisconnect", false);
                    boolean playSoundOnWatchReconnect = dataMap.getBoolean("playSoundOnWatchReconnect", false);

                    // Default preferences are the same store that the receiver, the job services
                    // and MainActivity open, so these keys are visible to all of them.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putInt("vibrationDurationDisconnect", vibrationDurationDisconnect);
                    editor.putInt("vibrationRepeatsDisconnect", vibrationRepeatsDisconnect);
                    editor.putBoolean("showNotificationOnWatchDisconnect", showNotificationOnWatchDisconnect);
                    editor.putBoolean("showNotificationOnWatchReconnect", showNotificationOnWatchReconnect);
                    editor.putInt("vibrationDurationReconnect", vibrationDurationReconnect);
                    editor.putInt("vibrationRepeatsReconnect", vibrationRepeatsReconnect);
                    editor.putInt("durationToTimeout", durationToTimeout);
                    editor.putInt("delayToActivateInMillis", delayToActivateInMillis);
                    editor.putBoolean("playSoundOnWatchDisconnect", playSoundOnWatchDisconnect);
                    editor.putBoolean("playSoundOnWatchReconnect", playSoundOnWatchReconnect);

                    // commit writes synchronously, so the settings are on disk before the next
                    // event in the buffer or a later Bluetooth broadcast reads them.
                    editor.commit();
                }
            }
        }
    }
}
