/*
 * Holds a context, two strings and a lock object, and builds m1, n1 and o1 with a reference to
 * itself before assigning those fields.
 */
package com.google.android.gms.internal;

import android.content.Context;

@zd0
public final class l1 {
    final Object b = new Object();
    qa<r1> e = new qa<>();

    String d;

    final Context a;
    String c;

    public l1(Context context, String packageName, String appId) {
        new m1(this);
        new n1(this);
        new o1(this);
        this.a = context;
        this.c = packageName;
        this.d = appId;
    }
}
