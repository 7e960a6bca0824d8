/*
 * Plain dialog with a bound layout and fluent setters that each return the dialog, so calls can be
 * chained before show(). Every alias forwards to one of four base methods (title, message,
 * positiveButton, negativeButton), so behavior changes belong in those four. Only the title and
 * the negative button are made visible here; the other views keep the visibility they have in the
 * layout. A button that is set twice keeps only its last text and listener.
 */
package com.rensatro.tklive.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.rensatro.tklive.databinding.DialogConfirmBinding;
import com.wxbocai.live.R;

/**
 * Title, message and up to two buttons. The positive button only calls its listener (which
 * dismisses when it wants to); the negative button calls its listener and then dismisses. A
 * button without a listener just dismisses. Each setter has the short name and the set* name.
 */
public class ConfirmDialog extends android.app.Dialog {
    /**
     * Inflated once in the constructor. Each setter writes straight into these views, so setters
     * work before or after show().
     */
    private final DialogConfirmBinding binding;

    public ConfirmDialog(Context context) {
        super(context, R.style.DialogStyle);
        binding = DialogConfirmBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
    }

    /**
     * The title view is made visible only here, so it keeps its layout visibility until a title is
     * given.
     */
    public ConfirmDialog title(String title) {
        binding.tvTitle.setText(title);
        binding.tvTitle.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * A String argument picks this overload. A CharSequence argument goes to Dialog.setTitle
     * instead, which sets the window title and not tvTitle.
     */
    public ConfirmDialog setTitle(String title) {
        return title(title);
    }

    public ConfirmDialog setTitleText(String title) {
        return title(title);
    }

    public ConfirmDialog message(CharSequence message) {
        binding.tvContent.setText(message);
        return this;
    }

    public ConfirmDialog setMessage(CharSequence message) {
        return message(message);
    }

    public ConfirmDialog setContent(CharSequence message) {
        return message(message);
    }

    public TextView getContentTextView() {
        return binding.tvContent;
    }

    public ConfirmDialog positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        binding.btnPositive.setText(text);
        // The listener receives this dialog and BUTTON_POSITIVE, and nothing else happens on the
        // click.
        binding.btnPositive.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, BUTTON_POSITIVE);
            } else {
                dismiss();
            }
        });
        return this;
    }

    public ConfirmDialog positiveButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        // getText keeps any styling spans in the string resource, unlike getString.
        return positiveButton(getContext().getText(text), listener);
    }

    public ConfirmDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return positiveButton(text, listener);
    }

    public ConfirmDialog setPositiveButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        return positiveButton(text, listener);
    }

    public ConfirmDialog confirmButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        return positiveButton(text, listener);
    }

    public ConfirmDialog setConfirmButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        return positiveButton(text, listener);
    }

    public ConfirmDialog negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        binding.btnNegative.setText(text);
        // The negative button is made visible only once it is configured.
        binding.btnNegative.setVisibility(View.VISIBLE);
        binding.btnNegative.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, BUTTON_NEGATIVE);
            }
            // Dismiss runs after the listener even if the listener already closed the dialog, so
            // the listener never needs to close it.
            dismiss();
        });
        return this;
    }

    public ConfirmDialog negativeButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        return negativeButton(getContext().getText(text), listener);
    }

    public ConfirmDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return negativeButton(text, listener);
    }

    public ConfirmDialog setNegativeButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        return negativeButton(text, listener);
    }

    /**
     * The cancel names are aliases for the negative button and accept only a string resource.
     */
    public ConfirmDialog cancelButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        return negativeButton(text, listener);
    }

    public ConfirmDialog setCancelButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        return negativeButton(text, listener);
    }
}
