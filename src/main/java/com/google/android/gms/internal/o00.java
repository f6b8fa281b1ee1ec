/*
 * Supplies the binder-to-interface step for a RemoteCreator looked up by the
 * MobileAdsSettingManagerCreatorImpl class name: a binder from this process is returned as its zz
 * implementation directly, and any other binder is wrapped in a new a00.
 */
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.RemoteCreator;

@zd0
public final class o00 extends RemoteCreator<Object> {
    public o00() {
        super("com.google.android.gms.ads.MobileAdsSettingManagerCreatorImpl");
    }

    @Override
    protected final Object getRemoteCreator(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // queryLocalInterface yields an object only when the binder was created in this process
        // under this exact descriptor; for a binder from another process it returns null and
        // control falls through to the a00 wrapper.
        IInterface localIInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IMobileAdsSettingManagerCreator");
        if ((localIInterface instanceof zz)) {
            return (zz) localIInterface;
        }
        return new a00(binder);
    }
}
