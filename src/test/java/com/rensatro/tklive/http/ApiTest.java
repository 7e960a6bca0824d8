/*
 * Exercises the HTTP layer against the test server: signed login requests, parsing replies into
 * LoginInfo, and the error screen for refused replies. A refusal starts
 * RequestDataExceptionActivity from the application context, with a "message" extra that depends
 * on the code. errorScreenCodes sends three refusals in a row and reads the next started activity
 * after each one. A screen left queued by one step would therefore be picked up by the next.
 */
package com.rensatro.tklive.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.rensatro.tklive.AppTestBase;
import com.rensatro.tklive.activity.RequestDataExceptionActivity;
import com.rensatro.tklive.model.LoginInfo;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class ApiTest extends AppTestBase {

    @Test
    public void loginRequestIsSignedAndParsedIntoLoginInfo() {
        LoginInfo info = login("13800000001");
        // getApi() returns the base URL without its trailing slash, so one is added before
        // comparing.
        assertEquals(server.baseUrl(), info.getApi() + "/");
        assertTrue(info.getAccess_token().startsWith("token-"));
        assertEquals("13800000001", info.getPhone());
        // The "sign" field of the first login request must be exactly 32 lowercase hexadecimal
        // characters.
        assertTrue(server.received("app/user/login-common").get(0).get("sign").matches("[0-9a-f]{32}"));
    }

    @Test
    public void refusedReplyOpensErrorScreenWithServerMessage() {
        server.failNext("app/user/login-list", 11111, "Session expired");
        call(api().getLoginPlatforms(0));

        // The refusal shows up as an activity started from the application, not from an activity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RequestDataExceptionActivity.class.getName(), started.getComponent().getClassName());
        RequestDataExceptionActivity screen = Robolectric.buildActivity(RequestDataExceptionActivity.class, started).setup().get();
        assertEquals("Session expired", ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void errorScreenCodes() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        server.failNext("app/user/getCode-common", 10002, "Account disabled");
        call(api().sendVerifyCode("13800000002"));
        // For code 10002, the server's own text is passed on as the message.
        assertEquals("Account disabled", app.getNextStartedActivity().getStringExtra("message"));

        server.failNext("app/user/getCode-common", 50000012, "ignored");
        call(api().sendVerifyCode("13800000002"));
        // For code 50000012, the server text "ignored" is replaced by a fixed message.
        assertEquals("您已经在其他设备登录", app.getNextStartedActivity().getStringExtra("message"));

        server.failNext("app/user/getCode-common", 400, "Bad request");
        call(api().sendVerifyCode("13800000002"));
        // After a 400 refusal, the next call still parses normally with a total of 2. No error
        // screen was queued by either call, so the shadow returns null.
        assertEquals(2, call(api().getLoginPlatforms(0)).getTotal());
        assertNull(app.getNextStartedActivity());
    }
}
