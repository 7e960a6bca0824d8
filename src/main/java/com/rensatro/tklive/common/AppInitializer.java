package com.rensatro.tklive.common;

import com.rensatro.tklive.TKApplication;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** Set-up run once the user is logged in. */
public final class AppInitializer {

    /** Registers the app id with WeChat; WeChat accepts the share requests of WeChatShare only after this. */
    public void init() {
        WXAPIFactory.createWXAPI(TKApplication.Companion.getContext(), "YOUR_WECHAT_APP_ID", true)
                .registerApp("YOUR_WECHAT_APP_ID");
    }
}
