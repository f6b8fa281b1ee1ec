/*
 * Stand-in for an ad SDK internal that l1.java and o00.java need to compile.
 */
package com.google.android.gms.internal;

import android.os.IBinder;

class a00 implements zz {
    private final IBinder remote;

    a00(IBinder remote) {
        this.remote = remote;
    }

    public IBinder asBinder() {
        return remote;
    }
}
