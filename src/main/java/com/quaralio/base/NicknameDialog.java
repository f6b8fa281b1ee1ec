/*
 * Dialog for naming a bookmark, with a save button enabled only while the field holds text, a
 * clear button, and a cancel button that asks the listener to remove the bookmark. The enabled
 * state follows both key events on the field and a ButtonEnabler timer that checks the field once
 * a second while shown. show creates the timer and hide and onStop cancel it; load needs onCreate
 * to have run so the field and button exist.
 */
package com.quaralio.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quaralio.R;

public class NicknameDialog extends Dialog implements View.OnClickListener,
        View.OnKeyListener {
    
    public interface NicknameListener {
        
        boolean hasNickname();

        void saveNickname(long bookmarkId, String nickname);

        void removeBookmark();
    }

    /**
     * Repeating one-second poll built from CountDownTimer: each tick sets the button from the
     * field, and onFinish restarts the 60 s countdown, so it runs until cancelled.
     */
    private static final class ButtonEnabler extends CountDownTimer {

        private EditText field;
        private Button button;

        public ButtonEnabler(EditText field, Button button) {
            super(60000, 1000);
            this.field = field;
            this.button = button;
        }

        @Override
        public void onFinish() {
            start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            button.setEnabled(field.getText().length() != 0);
        }
    }

    /**
     * -1 until load or a restored state sets it; saveNickname receives whatever value is here.
     */
    private long bookmarkId = -1L;
    private EditText nicknameField;
    private Button saveButton;
    private NicknameListener listener;
    private ButtonEnabler timer;

    public NicknameDialog(Context context, NicknameListener listener) {
        super(context);
        this.listener = listener;
    }

    public void load(long bookmarkId, String nickname) {
        this.bookmarkId = bookmarkId;
        this.nicknameField.setText(nickname);
        // The button starts enabled for any nickname except the empty string.
        saveButton.setEnabled(!"".equals(nickname));
    }

    @Override
    public void hide() {
        this.timer.cancel();
        super.hide();
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.save) {
            listener.saveNickname(bookmarkId, nicknameField.getText()
                    .toString());
            dismiss();
        } else if (id == R.id.clear) {
            // Clears only when the listener reports no existing nickname; otherwise the button
            // does nothing.
            if (!listener.hasNickname()) {
                saveButton.setEnabled(false);
                nicknameField.setText("");
            }
        } else if (id == R.id.cancel) {
            // Cancel means dropping the bookmark, not just closing the dialog.
            listener.removeBookmark();
            cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nickname_dialog);
        MuniAlertsApplication.analytics.trackPageView("/nicknameBookmark");
        this.nicknameField = (EditText) findViewById(R.id.nickname);
        nicknameField.setOnKeyListener(this);
        this.saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        // Restores id and text only when the saved state carries "id"; the button state is left
        // for the timer or a key event to set.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("id")) {
            this.bookmarkId = savedInstanceState.getLong("id");
            this.nicknameField.setText(savedInstanceState
                    .getString("nickname"));
        }
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        saveButton.setEnabled(nicknameField.getText().length() != 0);
        // Returning false leaves the key for the field to handle normally.
        return false;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putLong("id", bookmarkId);
        state.putString("nickname", nicknameField.getText().toString());
        return state;
    }

    @Override
    protected void onStop() {
        this.timer.cancel();
        super.onStop();
    }

    @Override
    public void show() {
        super.show();
        // Made after super.show so onCreate has already found the field and button; each show
        // starts a fresh timer.
        timer = new ButtonEnabler(nicknameField, saveButton);
        timer.start();
    }

}
