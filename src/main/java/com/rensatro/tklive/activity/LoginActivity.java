/*
 * sendCode and login each read trimmed input and stop with a hint toast when it is empty.
 * Otherwise they call Api through HttpManager with its schedulers and the activity's lifecycle
 * binding, so the subscription is disposed with the activity. Request errors surface through
 * ToastResultCallback, and only a successful login leaves this screen.
 */
package com.rensatro.tklive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ToastUtils;
import com.landalin.xlib.http.HttpManager;
import com.landalin.xlib.toolbar.ToolbarConfig;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastResultCallback;
import com.rensatro.tklive.model.BaseResult;
import com.rensatro.tklive.model.LoginInfo;
import com.rensatro.tklive.util.PrefStore;
import com.wxbocai.live.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Phone and verification-code login. The reply is stored, its api becomes the base URL, and Home
 * opens with the tabs the reply allows.
 */
public final class LoginActivity extends BaseActivity {

    private EditText etPhone;
    private EditText etCode;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void configToolbar(@NonNull ToolbarConfig config) {
        super.configToolbar(config);
        config.title = getString(R.string.login);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        etPhone = findViewById(R.id.etPhone);
        etCode = findViewById(R.id.etCode);
        // Prefills the phone from the "phone" preference, or leaves the field empty when none is
        // stored.
        etPhone.setText(PrefStore.getPref("phone", ""));
        findViewById(R.id.btnSendCode).setOnClickListener(v -> sendCode());
        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
    }

    private void sendCode() {
        // Trimmed, so a phone of only spaces counts as empty and shows the hint instead of sending
        // a request.
        String phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showShort(R.string.login_phone_hint);
            return;
        }
        HttpManager.getInstance().create(Api.class).sendVerifyCode(phone)
                .compose(HttpManager.applySchedulers())
                .compose(getLifecycleProvider().bindToLifecycle())
                .subscribe(new ToastResultCallback<BaseResult>() {
                    @Override
                    protected void onSuccess(@NonNull BaseResult data) {
                        ToastUtils.showShort(R.string.login_code_sent);
                    }
                });
    }

    private void login() {
        String phone = etPhone.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        // Both fields are required; if either is empty, the code hint shows and nothing is sent.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            ToastUtils.showShort(R.string.login_code_hint);
            return;
        }
        // Form fields for loginCommon; "phone" and "code" are the keys this request sends.
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("code", code);
        HttpManager.getInstance().create(Api.class).loginCommon(map)
                .compose(HttpManager.applySchedulers())
                .compose(getLifecycleProvider().bindToLifecycle())
                .subscribe(new ToastResultCallback<LoginInfo>() {
                    @Override
                    protected void onSuccess(@NonNull LoginInfo info) {
                        // Saved before the base URL changes and Home starts, so the stored login
                        // info is in place when the next screen runs.
                        PrefStore.userStore.saveLoginInfo(info);
                        // A trailing slash is added to the reply's api, matching what
                        // TKApplication builds from the stored api on the next launch; e.g.
                        // "x/api" becomes "x/api/".
                        HttpManager.getInstance().setBaseUrl(info.getApi() + "/");
                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                        intent.putExtra("tabInfo", info.getTab());
                        startActivity(intent);
                        // Finishing takes login off the back stack, so Back from Home does not
                        // return here.
                        finish();
                    }
                });
    }
}
