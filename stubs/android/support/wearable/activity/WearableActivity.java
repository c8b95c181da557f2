// Stand-in for WearableActivity of the Wear OS support library, which no registry here serves:
// an Activity with only the member that the app calls. The always-on display is a watch feature
// that no machine here has, so ambient mode is never entered.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity
{
    public final void setAmbientEnabled()
    {
    }
}
