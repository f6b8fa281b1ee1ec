/*
 * Base for lists whose rows show values while callers look up the key at the same position;
 * subclasses fill both arrays.
 */
package com.quaralio.base;

import android.content.Context;

public abstract class StringListAdapter extends AsyncAdapter {

    protected String[] keys;
    protected String[] values;

    public StringListAdapter(Context context, int textViewResource,
            AsyncAdapter.LoadListener listener) {
        super(context, textViewResource, listener);
    }

    /**
     * Fills the list with the loaded values.
     */
    @Override
    protected synchronized void onLoadSuccess() {
        clear();
        // Null values, as before any load finishes, leave the list empty.
        if (values != null) {
            for (int i = 0, length = values.length; i < length; i++)
                add(values[i]);
        }
    }

    public String getKey(int position) {
        // Indexes directly, so a position outside keys throws.
        return keys[position];
    }

    public String getValue(int position) {
        return values[position];
    }

}
