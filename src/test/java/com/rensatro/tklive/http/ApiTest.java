package com.rensatro.tklive.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.landalin.xlib.http.HttpManager;
import com.rensatro.tklive.AppTestBase;
import com.rensatro.tklive.activity.RequestDataExceptionActivity;
import com.rensatro.tklive.model.ListModel;
import com.rensatro.tklive.model.LoginInfo;
import com.rensatro.tklive.model.Platform;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class ApiTest extends AppTestBase {


    private static <T> T call(io.reactivex.Observable<T> request) {
        Object[] out = new Object[1];
        request.compose(HttpManager.applySchedulers()).subscribe(new ToastResultCallback<T>() {
            @Override
            protected void onSuccess(@NonNull T data) {
                out[0] = data;
            }

        });
        return (T) out[0];
    }

    @Test
    public void loginRequestIsSignedAndParsedIntoLoginInfo() {
        Api api = HttpManager.getInstance().create(Api.class);
        call(api.sendVerifyCode("13800000001"));
        Map<String, String> form = new HashMap<>();
        form.put("phone", "13800000001");
        form.put("code", server.lastCode("13800000001"));
        LoginInfo info = call(api.loginCommon(form));

        assertEquals(server.baseUrl(), info.getApi() + "/");
        assertTrue(info.getAccess_token().startsWith("token-"));
        assertEquals("13800000001", info.getPhone());
        assertTrue(server.received("app/user/login-common").get(0).get("sign").matches("[0-9a-f]{32}"));
    }

    @Test
    public void refusedReplyOpensErrorScreenWithServerMessage() {
        Api api = HttpManager.getInstance().create(Api.class);
        server.failNext("app/user/login-list", 11111, "Session expired");
        call(api.getLoginPlatforms(0));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RequestDataExceptionActivity.class.getName(), started.getComponent().getClassName());
        RequestDataExceptionActivity screen = Robolectric.buildActivity(RequestDataExceptionActivity.class, started).setup().get();
        assertEquals("Session expired", ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void errorScreenCodes() {
        Api api = HttpManager.getInstance().create(Api.class);
        Application app = RuntimeEnvironment.getApplication();
        server.failNext("app/user/getCode-common", 10002, "Account disabled");
        call(api.sendVerifyCode("13800000002"));
        assertEquals("Account disabled", shadowOf(app).getNextStartedActivity().getStringExtra("message"));

        server.failNext("app/user/getCode-common", 50000012, "ignored");
        call(api.sendVerifyCode("13800000002"));
        assertEquals("您已经在其他设备登录", shadowOf(app).getNextStartedActivity().getStringExtra("message"));

        server.failNext("app/user/getCode-common", 400, "Bad request");
        call(api.sendVerifyCode("13800000002"));
        ListModel<Platform> ok = call(api.getLoginPlatforms(0));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, ok.getTotal());
    }
}
