package com.rensatro.tklive.common;

import androidx.fragment.app.DialogFragment;

/** which: 1 go on with the PK, 0 leave it. */
public interface OnPkChoiceListener {
    void onBtnClick(int which, DialogFragment dialog);
}
