/*
 * Stateless dialog button listener, shared through INSTANCE, whose click only dismisses the dialog
 * it belongs to.
 */
package com.rensatro.tklive.fragment;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
    }
}
