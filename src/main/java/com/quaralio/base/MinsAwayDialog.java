/*
 * Dialog for entering a number of minutes, 5 by default, reported to a listener on save or cancel.
 * The field is only found in onCreate, so setMinsAway must not be called before the dialog has
 * been created. The last accepted value, not the raw text, survives instance-state save and
 * restore under "whenMinsAway".
 */
package com.quaralio.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quaralio.R;

public class MinsAwayDialog extends Dialog implements View.OnClickListener {
    
    public interface MinsAwayListener {

        void onSave(int minsAway);

        void onCancel();
    }
    
    private EditText minsField;
    private Button saveButton;
    private int minsAway;
    private MinsAwayListener listener;

    public MinsAwayDialog(Context context, MinsAwayListener listener) {
        super(context);
        minsAway = 5;
        this.listener = listener;
    }

    public void setMinsAway(int minsAway) {
        // Updates both the stored value and the visible text; minsField is null until onCreate has
        // run.
        this.minsAway = minsAway;
        minsField.setText(String.valueOf(minsAway));
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.save) {
            // Empty or non-numeric text keeps the dialog open; minsAway is updated before the
            // listener is told.
            try {
                // Any text Integer.parseInt accepts is taken, including negative values such as
                // "-3".
                minsAway = Integer.parseInt(minsField.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            listener.onSave(minsAway);
            // Analytics records the same value the listener received.
            MuniAlertsApplication.analytics.trackEvent("alerts", "setAlert", "whenMinsAway", minsAway);
            dismiss();
        } else if (id == R.id.cancel) {
            // The listener hears of the cancel before the dialog closes.
            listener.onCancel();
            cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mins_away_dialog);
        MuniAlertsApplication.analytics.trackPageView("/setAlert");
        if (savedInstanceState != null
                && savedInstanceState.containsKey("whenMinsAway")) {
            minsAway = savedInstanceState.getInt("whenMinsAway");
        } // restore the saved dialog state
        this.minsField = (EditText) findViewById(R.id.mins_away);
        minsField.setText(String.valueOf(minsAway));
        this.saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // minsAway changes only on a successful save or setMinsAway, so text typed but not saved
        // is not kept.
        state.putInt("whenMinsAway", minsAway);
        return state;
    }

}
