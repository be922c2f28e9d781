/*
 * Declares a broadcast receiver whose onReceive ignores every intent it receives.
 */
package com.torbelio.taso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
