/*
 * Walks the user through real-name verification as a four-state screen held in certStatus: 0 shows
 * the steps, 1 the name and ID input, 2 success and 3 failure. onClick moves between states, and
 * refreshViewState redraws the views for the current one. Each branch sets the visibility of every
 * control it manages, so no state depends on the one before. Submitting sends the name and ID
 * number to the authenticate API. Its result picks state 2 or 3 and, on success, stores an
 * is_certificated preference.
 */
package com.rensatro.tklive.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rensatro.tklive.databinding.ActivityCertificationBinding;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastErrorCallback;
import com.rensatro.tklive.model.CommonResult;
import com.rensatro.tklive.model.LiveRoom;
import com.rensatro.tklive.util.PrefStore;
import com.blankj.utilcode.util.ToastUtils;
import com.landalin.xlib.http.HttpManager;
import com.landalin.xlib.toolbar.ToolbarConfig;
import com.wxbocai.live.R;

public class CertificationActivity extends BaseActivity implements View.OnClickListener {

   /**
    * Created in initBinding and read by onCreate, onClick and refreshViewState, so it must be set
    * before onCreate touches the buttons.
    */
   private ActivityCertificationBinding binding;

   /**
    * Only 0 to 3 have a screen; any other value leaves the views as they were, since
    * refreshViewState has no branch for it.
    */
   private int certStatus = 0;

   private void submitCertification(String name, String idNumber) {
      HttpManager.getInstance().create(Api.class)
              .authenticate(name, idNumber)
              .compose(HttpManager.applySchedulers())
              .compose(getLifecycleProvider().bindToLifecycle())
              .subscribe(new ToastErrorCallback<CommonResult>() {
                 // certStatus changes only here, so a failed request leaves the input screen
                 // showing.
                 @Override
                 protected void onSuccess(@NonNull CommonResult result) {
                    // The result string is parsed as a boolean. "true" in any letter case gives 2,
                    // and anything else, including null, gives 3; for example "false" and "1" both
                    // lead to the failure screen.
                    certStatus = Boolean.parseBoolean(result.getResult()) ? 2 : 3;
                    refreshViewState();
                    if (Boolean.parseBoolean(result.getResult())) {
                       PrefStore.putPref("is_certificated", Boolean.TRUE);
                    }
                 }
              });
   }

   private void refreshViewState() {
      if (certStatus == 0) {
         binding.tvStepTitle.setText("认证步骤");
         binding.tvStepTitle.setVisibility(View.VISIBLE);

         binding.layoutSteps.setVisibility(View.VISIBLE);
         binding.layoutIdentityInput.setVisibility(View.GONE);
         binding.btnSubmit.setText("立即认证");
         binding.btnSubmit.setVisibility(View.VISIBLE);

         binding.tvResult.setVisibility(View.GONE);
         binding.ivResult.setVisibility(View.GONE);
         binding.tvFailedTip.setVisibility(View.GONE);

         binding.btnStartLive.setVisibility(View.GONE);
         binding.llFailedActions.setVisibility(View.GONE);
      } else if (certStatus == 1) {
         binding.tvStepTitle.setText("个人身份信息");
         binding.tvStepTitle.setVisibility(View.VISIBLE);

         binding.layoutSteps.setVisibility(View.GONE);
         binding.layoutIdentityInput.setVisibility(View.VISIBLE);
         binding.btnSubmit.setText("提交");
         binding.btnSubmit.setVisibility(View.VISIBLE);

         binding.tvResult.setVisibility(View.GONE);
         binding.ivResult.setVisibility(View.GONE);
         binding.tvFailedTip.setVisibility(View.GONE);

         binding.btnStartLive.setVisibility(View.GONE);
         binding.llFailedActions.setVisibility(View.GONE);
      } else if (certStatus == 2) {
         binding.tvStepTitle.setVisibility(View.GONE);

         binding.layoutSteps.setVisibility(View.GONE);
         binding.layoutIdentityInput.setVisibility(View.GONE);
         binding.btnSubmit.setVisibility(View.GONE);

         binding.tvResult.setText("恭喜您，认证成功！");
         binding.tvResult.setVisibility(View.VISIBLE);
         binding.ivResult.setImageResource(R.mipmap.icon_auth_success);
         binding.ivResult.setVisibility(View.VISIBLE);
         // INVISIBLE keeps the failure tip's space in the layout while hiding it, unlike the GONE
         // used in states 0 and 1.
         binding.tvFailedTip.setVisibility(View.INVISIBLE);

         binding.btnStartLive.setVisibility(View.VISIBLE);
         binding.llFailedActions.setVisibility(View.GONE);
      } else if (certStatus == 3) {
         binding.tvStepTitle.setVisibility(View.GONE);

         binding.layoutSteps.setVisibility(View.GONE);
         binding.layoutIdentityInput.setVisibility(View.GONE);
         binding.btnSubmit.setVisibility(View.GONE);

         binding.tvResult.setText("认证失败");
         binding.tvResult.setVisibility(View.VISIBLE);
         binding.ivResult.setImageResource(R.mipmap.icon_auth_failed);
         binding.ivResult.setVisibility(View.VISIBLE);
         binding.tvFailedTip.setVisibility(View.VISIBLE);

         binding.btnStartLive.setVisibility(View.GONE);
         binding.llFailedActions.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public void onClick(View v) {
      if (v == binding.btnSubmit) {
         // The same submit button first moves from the steps screen to the input screen, and in
         // any later state submits the form. A field that is empty after trimming stops with a
         // toast before any request is sent.
         if (certStatus == 0) {
            certStatus = 1;
            refreshViewState();
         } else {
            String name = binding.etName.getText().toString().trim();
            String idCard = binding.etIdNumber.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
               ToastUtils.showLong("请输入姓名");
               return;
            }
            if (TextUtils.isEmpty(idCard)) {
               ToastUtils.showLong("请输入身份证号");
               return;
            }
            submitCertification(name, idCard);
         }
      } else if (v == binding.btnStartLive) {
         // The LiveInfo extra is passed on as is; it is null when the caller did not supply it.
         LiveRoom liveInfo = getIntent().getParcelableExtra("LiveInfo");
         CreateLiveRoomActivity.Companion.open(this, true, liveInfo);
         finish();
      } else if (v == binding.btnCancel) {
         finish();
      } else if (v == binding.btnRetry) {
         // Retry returns to the steps screen; the name and ID fields are not cleared.
         certStatus = 0;
         refreshViewState();
      }
   }

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      binding.btnSubmit.setOnClickListener(this);
      binding.btnStartLive.setOnClickListener(this);
      binding.btnCancel.setOnClickListener(this);
      binding.btnRetry.setOnClickListener(this);
      // The first draw shows state 0.
      refreshViewState();
   }

   @Override
   protected View getContentView() {
      return binding.getRoot();
   }

   @Override
   protected void initBinding() {
      binding = ActivityCertificationBinding.inflate(getLayoutInflater());
   }

   @Override
   public void configToolbar(ToolbarConfig config) {
      super.configToolbar(config);
      config.showBack = true;
      config.title = "实名认证";
   }

}
