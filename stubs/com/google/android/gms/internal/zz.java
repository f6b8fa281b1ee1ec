/*
 * Stand-in for an ad SDK internal that l1.java and o00.java need to compile.
 */
package com.google.android.gms.internal;

import android.os.IInterface;

interface zz extends IInterface {
}
