/*
 * Bottom-anchored dialog that holds the chat input. The constructor inflates the layout, looks up
 * its views and sets the window to full width at the bottom. Callers attach the send action and
 * read the text; the dialog itself neither sends nor clears anything.
 */
package com.rensatro.tklive.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialog;

import com.wxbocai.live.R;

/**
 * The chat input bar at the bottom of the screen, with the keyboard up.
 */
public class InputDialog extends AppCompatDialog {
    private final View container;
    private final EditText etInput;

    public InputDialog(Context context) {
        super(context, R.style.DialogStyle);
        setContentView(R.layout.pusher_dialog_input);
        container = findViewById(R.id.llInput);
        etInput = findViewById(R.id.etInput);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        // STATE_VISIBLE raises the keyboard when the dialog takes focus, and ADJUST_RESIZE shrinks
        // the window so the bar stays above the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void setOnSendClickListener(View.OnClickListener listener) {
        findViewById(R.id.btnSend).setOnClickListener(listener);
    }

    public CharSequence getInputText() {
        // Returns the EditText's own text object, which keeps changing as the user types; call
        // toString to keep a snapshot.
        return etInput.getText();
    }

    public View getContainer() {
        return container;
    }
}
