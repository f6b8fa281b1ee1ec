package com.quaralio.base;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host: Robolectric's own showDialog calls onPrepareDialog before the dialog's onCreate
 * and only once per id, where Android creates the dialog first and prepares it at every show. This
 * shadow (robolectric.properties) lets Android's own Activity.showDialog run.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(AndroidActivity.class, activity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface AndroidActivity {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
