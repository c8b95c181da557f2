package org.telbenor.wearbtmonitor;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.google.android.clockwork.tiles.TileData;
import com.google.android.clockwork.tiles.TileProviderService;

public class MyTileProviderService extends TileProviderService {

    boolean monitorBTStatus=false;
    int id=-1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Each tap on the tile starts this service, so every start flips the saved state.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        monitorBTStatus=!prefs.getBoolean("monitorBTStatus", false);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("monitorBTStatus", monitorBTStatus);
        editor.commit();

        sendRemoteViews();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTileUpdate(int id) {
        // If this is a fetch request for the 'official' handle, route to update method.  If not,
        // it is referring to 'dummy' data instead.
        if (!isIdForDummyData(id)) {
            this.id = id;
            sendRemoteViews();
        }
    }

    @Override
    public void onTileFocus(int id) {

        super.onTileFocus(id);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        monitorBTStatus = prefs.getBoolean("monitorBTStatus", false);
        // Kept so later redraws reach the focused tile. It stays -1 until the first focus or update.
        this.id = id;
        sendRemoteViews();
    }


    @Override
    public void onTileBlur(int id) {
        super.onTileBlur(id);

    }

    private void sendRemoteViews() {
        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.tile);
        // The tap intent has no extras and request code 0, so onStartCommand cannot tell starts
        // apart and treats every one as a toggle.
        views.setOnClickPendingIntent(R.id.remoteTextView, PendingIntent.getService(MyTileProviderService.this,
          0, new Intent(this.getApplicationContext(), MyTileProviderService.class), PendingIntent.FLAG_IMMUTABLE));
        if (monitorBTStatus) {
            views.setTextViewText(R.id.remoteTextView, "BT Monitor is active\n\ntap to turn off");
        } else {
            views.setTextViewText(R.id.remoteTextView, "BT Monitor is inactive\n\ntap to turn on");
        }
        TileData data = new TileData.Builder()
          .setRemoteViews(views)
          .build();
        sendData(id, data);
    }



}
