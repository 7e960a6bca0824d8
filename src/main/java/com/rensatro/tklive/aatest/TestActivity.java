/*
 * Runs a manual streaming check screen. onCreate inflates the layout, then initPusher wires four
 * buttons, configures a TXLivePusher and starts the camera preview into txVideoView. Button clicks
 * drive the pusher through start, pause, resume and stop. The started flag keeps pause and resume
 * from acting until startPusher has returned 0. releasePusher is the one teardown path, shared by
 * the stop button and onDestroy.
 */
package com.rensatro.tklive.aatest;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.rensatro.tklive.activity.BaseActivity;
import com.rensatro.tklive.common.PlaceholderDrawable;
import com.rensatro.tklive.util.AppSettingsLauncher;
import com.blankj.utilcode.util.ToastUtils;
import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.wxbocai.live.R;

public class TestActivity extends BaseActivity implements View.OnClickListener {

   /**
    * Created in initPusher and set to null by releasePusher.
    */
   TXLivePusher pusher;

   /**
    * Becomes true only when startPusher returns 0; nothing here sets it back to false.
    */
   boolean started;

   /**
    * Detaches the listener before stopping the push and the preview. The null check and the final
    * assignment make a second call do nothing, as when stop is pressed and onDestroy follows.
    */
   private void releasePusher() {
      if (pusher != null) {
         pusher.setPushListener(null);
         pusher.stopPusher();
         pusher.stopCameraPreview(true);
      }
      pusher = null;
   }

   private void initPusher() {
      findViewById(R.id.btnStart).setOnClickListener(this);
      findViewById(R.id.btnPause).setOnClickListener(this);
      findViewById(R.id.btnResume).setOnClickListener(this);
      findViewById(R.id.btnStop).setOnClickListener(this);

      // Every setting is made on the config object before it is handed to the pusher in setConfig.
      TXLivePushConfig config = new TXLivePushConfig();
      config.setPauseImg(AppSettingsLauncher.decodeBitmap(getResources(), R.drawable.pause_publish));
      config.setPauseImg(60, 10);
      config.setPauseFlag(3);
      config.enableAEC(true);
      config.setVideoEncodeGop(2);
      config.setVideoFPS(15);
      config.setHomeOrientation(1);
      config.setVideoResolution(1);
      config.setAutoAdjustBitrate(true);
      config.setMaxVideoBitrate(890);
      config.setMinVideoBitrate(600);

      pusher = new TXLivePusher(this);
      pusher.setConfig(config);
      // Event codes are used only to choose log text. 1002 also shows a toast, 1007 logs the
      // EVT_MSG string from the bundle, and any other code is logged at error level.
      pusher.setPushListener(new ITXLivePushListener() {
         @Override
         public void onPushEvent(int event, Bundle bundle) {
            if (event == 1001) {
               Log.i("TXLivePushEvent", "已经成功连接到腾讯云推流服务器, bundle: " + bundle);
            } else if (event == 1002) {
               Log.i("TXLivePushEvent", "与服务器握手完毕,一切正常，准备开始推流, bundle: " + bundle);
               ToastUtils.showShort("已开始推流");
            } else if (event == 1003) {
               Log.i("TXLivePushEvent", "推流器已成功打开摄像头（Android部分手机这个过程需要1-2秒）, bundle: " + bundle);

            } else if (event == 1007) {
               Log.i("TXLivePushEvent", bundle.getString("EVT_MSG"));
            } else {
               Log.e("TXLivePushEvent", "Event=" + event + ",  bundle: " + bundle);
            }
         }

         // Left empty, so network status updates are ignored.
         @Override
         public void onNetStatus(Bundle bundle) {

         }
      });
      // The preview starts as soon as the activity is created; pushing waits for the start button.
      pusher.startCameraPreview(findViewById(R.id.txVideoView));

   }

   @Override
   public void onClick(View v) {
      if (v.getId() == R.id.btnStart) {
         // A return value of 0 counts as success. Any other value is shown in a toast and leaves
         // started false, so pause and resume stay ignored.
         int ret = pusher.startPusher("rtmp://livepush.example/live/test_stream" +
                 "?txSecret=YOUR_TX_SECRET&txTime=YOUR_TX_TIME");
         if (ret == 0) {
            started = true;
         } else {
            ToastUtils.showShort("开启直播失败, ret=" + ret);
         }
      } else if (v.getId() == R.id.btnPause) {
         if (!started) {
            return;
         }
         pusher.pausePusher();
      } else if (v.getId() == R.id.btnResume) {
         if (!started) {
            return;
         }
         pusher.resumePusher();
      } else if (v.getId() == R.id.btnStop) {
         // Releases before finish so the push stops at once rather than at onDestroy, which then
         // finds pusher null.
         releasePusher();
         finish();
      }
   }

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.aa_activity_test);
      ImageView iv = findViewById(R.id.iv);
      iv.setImageDrawable(new PlaceholderDrawable());
      iv.setVisibility(View.GONE);
      // Fullscreen and keep-screen-on are set on the window before initPusher starts the preview.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      initPusher();
   }

   @Override
   protected void onDestroy() {
      releasePusher();
      super.onDestroy();
   }

   @Override
   protected boolean isImmersionEnabled() {
      return false;
   }

}
