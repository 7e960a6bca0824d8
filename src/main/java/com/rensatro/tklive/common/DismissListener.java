/*
 * Callback that receives the DialogFragment that was dismissed.
 */
package com.rensatro.tklive.common;

import androidx.fragment.app.DialogFragment;

public interface DismissListener {
    void onDismiss(DialogFragment dialog);
}
