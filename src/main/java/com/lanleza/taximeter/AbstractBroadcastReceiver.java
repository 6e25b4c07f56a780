/*
 * Registers this receiver with a Context for the one action string given at construction, and
 * unregisters it from the same Context; subclasses supply onReceive.
 */
package com.lanleza.taximeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public abstract class AbstractBroadcastReceiver extends BroadcastReceiver
{
    private final String mAction;

    /**
     * Конструктор принимает на вход Action, который обрабатывается в данном классе
     */
    public AbstractBroadcastReceiver(String action) {
        this.mAction = action;
    }

    public void register(Context ctx)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(mAction);
        // From API 33 the export flag is available, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(this, intentFilter);
        }
    }

    public void unregister(Context ctx)
    {
        ctx.unregisterReceiver(this);
    }
}
