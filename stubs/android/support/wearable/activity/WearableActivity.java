/* Stand-in for the wearable support library's WearableActivity (served by no registry here): ambient
   mode comes from the watch, a device, which would call these callbacks. */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {

    /**
     * Does nothing in this stub; the wearable library turns on ambient mode.
     */
    public void setAmbientEnabled() {
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }
}
