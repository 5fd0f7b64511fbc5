package com.norrovio.www.weatherclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen on/off receiver that Main keeps in a field; nothing registers it.
 */
public class ScreenStatus extends BroadcastReceiver {

    /**
     * Empty: a broadcast delivered here changes nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
