/*
 * Checks what PrefStore.userStore.saveLoginInfo stores for a login from the test server, and that
 * only a different user clears the merchant selection. The first test also reruns
 * Application.onCreate after pointing HttpManager elsewhere, and expects the base URL to be the
 * test server's again.
 */
package com.rensatro.tklive.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.landalin.xlib.http.HttpManager;
import com.rensatro.tklive.http.ApiRequestSigner;
import com.rensatro.tklive.AppTestBase;
import com.rensatro.tklive.model.LoginInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PrefStoreTest extends AppTestBase {

    @Test
    public void savedLoginIsReadBackAndItsApiBecomesTheBaseUrl() {
        LoginInfo info = login("13800000003");
        PrefStore.userStore.saveLoginInfo(info);

        // The token goes both to prefs and to ApiRequestSigner.accessToken.
        assertEquals(info.getAccess_token(), PrefStore.getPref("token", ""));
        assertEquals(info.getAccess_token(), ApiRequestSigner.accessToken);
        assertEquals(info.getUser_id(), PrefStore.getPref("user_id", ""));
        assertEquals(info.getTcp_url(), PrefStore.getPref("mqtt_server_uri", ""));
        // The defaults 0 and true differ from the expected 2 and false, so both values must come
        // from the saved login.
        assertEquals(2, (int) PrefStore.getPref("platform_count", 0));
        assertFalse(PrefStore.getPref("is_certificated", true));

        // Pointing HttpManager at another URL and rerunning onCreate shows the base URL is
        // restored from the saved login.
        HttpManager.getInstance().setBaseUrl("https://api.example/platform/api/");
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(server.baseUrl(), HttpManager.getInstance().getBaseUrl(null));
    }

    @Test
    public void onlyAnotherUserClearsTheMerchantSelections() {
        PrefStore.userStore.saveLoginInfo(login("13800000004"));
        PrefStore.putPref("community_curr_merchant", "101");
        // Saving a login for the same phone keeps the selection "101".
        PrefStore.userStore.saveLoginInfo(login("13800000004"));
        assertEquals("101", PrefStore.getPref("community_curr_merchant", ""));

        // A different user's login resets it, so the default "" comes back.
        PrefStore.userStore.saveLoginInfo(login("13800000005"));
        assertEquals("", PrefStore.getPref("community_curr_merchant", ""));
    }
}
