/*
 * Stand-in for an ad SDK internal that l1.java and o00.java need to compile.
 */
package com.google.android.gms.internal;

class n1 {
    n1(l1 owner) {
    }
}
