// Stand-in for XPopup (com.lxj.xpopup): the builder that attaches a custom popup to an anchor view.
package com.lxj.xpopup;

import android.content.Context;
import android.view.View;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.enums.PopupPosition;
import com.lxj.xpopup.interfaces.SimpleCallback;

public class XPopup {
    public static class Builder {
        private View atView;
        private PopupPosition position;
        private SimpleCallback callback;

        /**
         * The context is ignored in this stub, while XPopup's builder keeps it.
         */
        public Builder(Context context) {
        }

        public Builder atView(View view) {
            atView = view;
            return this;
        }

        public Builder popupPosition(PopupPosition position) {
            this.position = position;
            return this;
        }

        public Builder setPopupCallback(SimpleCallback callback) {
            this.callback = callback;
            return this;
        }

        public BasePopupView asCustom(BasePopupView popup) {
            popup.atView = atView;
            popup.position = position;
            popup.callback = callback;
            return popup;
        }
    }
}
