/*
 * Runnable that acts only when n9.c returns true for the stored context. It registers
 * SDKStandard.l for the "tusdk_45" action with i7.b as the handler, sets SDKStandard.k once
 * registration succeeds, and then calls SDKStandard.d with the stored strings and flag.
 */
package com.raltatia.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.raltatia.i7;
import com.raltatia.n9;

public final class cTUc implements Runnable {

    public final Context a;
    public final String b;
    public final String c;
    public final boolean d;

    public cTUc(Context context, String b, String c, boolean d) {
        this.a = context;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public void run() {
        if (n9.c(this.a)) {
            try {
                IntentFilter filter = new IntentFilter("tusdk_45");
                BroadcastReceiver receiver = SDKStandard.l;
                i7.b();
                this.a.registerReceiver(receiver, filter, null, i7.b);
                SDKStandard.k = true;
            } catch (Exception e) {
                System.out.println("Unexpected exception during BroadcastReceiver registration.");
            }
            // This call is reached even when registration threw, and SDKStandard.k then keeps its
            // earlier value.
            SDKStandard.d(this.a, b, this.c, d);
        }
    }
}
