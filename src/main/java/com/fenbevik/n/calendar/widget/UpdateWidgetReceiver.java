/*
 * Reacts to any broadcast by passing a new UpdateWidgetTask, bound to the received context, to
 * g_2.c. The intent is not read.
 */
package com.fenbevik.n.calendar.widget;

import Ma.K_2;
import Ma.b0_2;
import Ma.g_2;

import Ta.c_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.jetbrains.annotations.Nullable;

public final class UpdateWidgetReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(@Nullable Context context, @Nullable Intent intent) {
        // A null context means nothing can be refreshed, so the broadcast is ignored.
        if (context != null) {
            c_2 unused = b0_2.a;
            g_2.c(K_2.a(Ta.b_2.c), null, null, new UpdateWidgetTask(context, null), 3);
        }
    }
}
