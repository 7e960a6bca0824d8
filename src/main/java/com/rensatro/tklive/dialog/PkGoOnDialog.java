/*
 * Shows a non-cancelable dialog whose two buttons report a choice to an OnPkChoiceListener, 1 for
 * go on and 0 for exit. show() starts a 10-second countdown that writes the remaining seconds onto
 * the exit button and dismisses the dialog when it ends, and onDismiss cancels that timer. The
 * buttons only report the choice and never close the dialog themselves.
 */
package com.rensatro.tklive.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.rensatro.tklive.common.OnPkChoiceListener;
import com.wxbocai.live.R;

import java.util.Locale;

public class PkGoOnDialog extends DialogFragment {
    private TextView goOnButton;
    private TextView exitButton;
    private OnPkChoiceListener btnClickListener;

    private CountDownTimer countDownTimer;

    /**
     * Without a listener set through setOnBtnClickListener, clicks do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == goOnButton) {
                if (btnClickListener != null) {
                    btnClickListener.onBtnClick(1, PkGoOnDialog.this);
                }
            } else if (v == exitButton) {
                if (btnClickListener != null) {
                    btnClickListener.onBtnClick(0, PkGoOnDialog.this);
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_pk_go_on, container, false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The timer only exists when the dialog was opened through show()
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back presses and outside touches cannot close the dialog, so it closes only through code
        // the listener runs or through the timer.
        getDialog().setCancelable(false);
        Window window = getDialog().getWindow();
        if (window != null) {
            // Transparent window background. The width is three quarters of the value returned by
            // ScreenUtils.getScreenWidth(), and the height wraps the content.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout((int) (com.blankj.utilcode.util.ScreenUtils.getScreenWidth() * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        goOnButton = view.findViewById(R.id.btnGoOn);
        exitButton = view.findViewById(R.id.btnExit);

        goOnButton.setOnClickListener(clickListener);
        exitButton.setOnClickListener(clickListener);
    }

    public void setOnBtnClickListener(OnPkChoiceListener listener) {
        this.btnClickListener = listener;
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        super.show(manager, tag);
        // Started right after super.show(), ticking once a second. Integer division drops the
        // remainder, so 9400 ms left shows as 9s.
        countDownTimer = new CountDownTimer(10 * 1000, 1000) {
            @Override
            public void onFinish() {
                // Allows state loss so the timeout can still dismiss after the host has saved its
                // state.
                dismissAllowingStateLoss();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                exitButton.setText(String.format(Locale.getDefault(), "退出 %ds", millisUntilFinished / 1000));
            }
        }.start();
    }
}
