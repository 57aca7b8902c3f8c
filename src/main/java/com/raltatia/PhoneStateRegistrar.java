/*
 * Runnable that, given a non-null TelephonyManager, replaces the owner's listener with a fresh
 * StateListener and registers it; with a null manager it does nothing and owner.listener is
 * unchanged.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.telephony.TelephonyManager;

public final class PhoneStateRegistrar implements Runnable {

    public final TelephonyManager telephonyManager;
    public final ServiceStateDetector owner;

    public PhoneStateRegistrar(ServiceStateDetector owner, TelephonyManager telephonyManager) {
        this.owner = owner;
        this.telephonyManager = telephonyManager;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void run() {
        if (telephonyManager != null) {
            owner.listener = new ServiceStateDetector.StateListener(owner);

            // 1 listens to service state; 1048577 also listens to display info changes
            int flags = owner.config.isSignalEnabled() && owner.state.hasCellService
                    || owner.config.isCellEnabled() && ServiceStateDetector.isRestricted(owner) ? 1048577 : 1;
            // flags is the wider set when signal is enabled with cell service, or cell is enabled
            // and isRestricted holds, because && binds tighter than ||.
            telephonyManager.listen(owner.listener, flags);
        }
    }
}
