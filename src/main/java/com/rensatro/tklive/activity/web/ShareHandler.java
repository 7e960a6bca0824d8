/*
 * Takes share data a web page sends over the JS bridge, parses the JSON into a ShareInfo and shows
 * the share dialog on the activity this plugin is attached to, flagged as coming from the web.
 * Empty or unparsable data, or JSON that parses to null, is ignored, and the page's callback is
 * not called.
 */
package com.rensatro.tklive.activity.web;

import android.text.TextUtils;

import com.rensatro.tklive.dialog.ShareDialog;
import com.rensatro.tklive.model.ShareInfo;
import com.blankj.utilcode.util.GsonUtils;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.landalin.xlib.plugin.BaseActivityPlugin;

public class ShareHandler extends BaseActivityPlugin implements BridgeHandler {

    private ShareInfo shareInfo;

    @Override
    public void handler(String data, CallBackFunction function) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            ShareInfo shareInfo = GsonUtils.fromJson(data, ShareInfo.class);
            this.shareInfo = shareInfo;
            if (shareInfo == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        ShareDialog dialog = ShareDialog.newInstance(shareInfo, "");
        dialog.setFromWeb(true);
        dialog.show(mActivity.getSupportFragmentManager(), "ShareDialog1");
    }

}
