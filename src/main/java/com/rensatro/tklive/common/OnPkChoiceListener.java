package com.rensatro.tklive.common;

import com.rensatro.tklive.dialog.PkGoOnDialog;

/** which: 1 go on with the PK, 0 leave it. */
public interface OnPkChoiceListener {
    void onBtnClick(int which, PkGoOnDialog dialog);
}
