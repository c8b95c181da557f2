// Stand-in for TileProviderService of the Wear OS tile library, which no registry here serves.
// The watch's tile host is not rebuilt: whoever plays it calls the callbacks and reads what the
// tile sent with getSentData.
package com.google.android.clockwork.tiles;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.SparseArray;

public abstract class TileProviderService extends Service
{
    private final SparseArray<TileData> sentData = new SparseArray<>();

    public abstract void onTileUpdate(int id);

    public void onTileFocus(int id)
    {
    }

    public void onTileBlur(int id)
    {
    }

    // This host stand-in never asks for preview (dummy) data.
    public boolean isIdForDummyData(int id)
    {
        return false;
    }

    public final void sendData(int id, TileData data)
    {
        sentData.put(id, data);
    }

    public TileData getSentData(int id)
    {
        return sentData.get(id);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
