/*
 * Stand-in for the ad SDK's remote creator base class: builds the interface for a binder.
 */
package remote;

import android.os.IBinder;

public abstract class BinderCreator {
    public BinderCreator(String className) {
    }

    protected abstract Object b(IBinder binder);
}
