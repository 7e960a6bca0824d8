/*
 * Shows and edits the settings of a running live room. onCreate takes the room and its traffic
 * info from required intent extras, wires every row and fills the labels from stored preferences.
 * Each row either opens a bottom sheet or starts another screen, passing ids from the shared
 * LiveDataHolder. Picture quality and message size choices are posted on the live-setting event as
 * a (setting type, value) pair. The visitor-speak switch is debounced through a handler whose
 * callback posts on the visitor-speak event, which this screen registers in onCreate.
 */
package com.rensatro.tklive.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.rensatro.tklive.AppConstants;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.databinding.ActivityLiveSettingBinding;
import com.rensatro.tklive.dialog.BottomActionSheet;
import com.rensatro.tklive.model.BaseResult;
import com.rensatro.tklive.model.Flux;
import com.rensatro.tklive.model.FluxInfo;
import com.rensatro.tklive.model.LiveRoom;
import com.rensatro.tklive.util.PrefStore;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.landalin.xlib.eventbus.EventBus;
import com.landalin.xlib.eventbus.EventPoster;
import com.landalin.xlib.eventbus.EventRegistration;
import com.landalin.xlib.http.request.RequestConfig;
import com.landalin.xlib.toolbar.ToolbarConfig;

import java.util.List;
import java.util.Objects;

import kotlin.Unit;

public final class LiveSettingActivity extends BaseActivity {
   private ActivityLiveSettingBinding binding;
   private LiveRoom liveRoom;
   private FluxInfo fluxInfo;
   /**
    * Used only by the visitor-speak switch; it never sends anything itself and instead schedules a
    * handler message whose what is 1 for on and 0 for off.
    */
   private final CompoundButton.OnCheckedChangeListener switchListener;
   private final Handler handler;

   public LiveSettingActivity() {
      // Only the last toggle within one second is sent.
      this.switchListener = new CompoundButton.OnCheckedChangeListener() {
         @Override
         public final void onCheckedChanged(CompoundButton button, boolean isOpen) {
            // Removing both pending codes before scheduling leaves only the latest state queued,
            // e.g. toggles at 0 ms and 400 ms produce a single send at 1400 ms carrying the second
            // state.
            LiveSettingActivity.this.handler.removeMessages(0);
            LiveSettingActivity.this.handler.removeMessages(1);
            LiveSettingActivity.this.handler.sendEmptyMessageDelayed(isOpen ? 1 : 0, 1000L);
         }
      };
      // Built after the listener, which is fine because the listener reads this field only when a
      // toggle happens; each message goes to LiveSettingEventCallback.
      this.handler = new Handler(LiveSettingEventCallback.INSTANCE);
   }

   /**
    * For live_definition a stored 0 means 高清 and anything else 标清, defaulting to 1; for
    * live_msg_size 1 means 放大 and anything else 标准, defaulting to 0. These match the values the
    * two bottom sheets post.
    */
   private final void updateSettingLabels() {
      int qualityIndex = ((Number) PrefStore.getPref("live_definition", 1)).intValue();
      TextView definitionView = this.binding.tvDefinition;
      definitionView.setText(qualityIndex == 0 ? "高清" : "标清");
      int msgSizeIndex = ((Number) PrefStore.getPref("live_msg_size", 0)).intValue();
      TextView msgSizeView = this.binding.tvMsgListSize;
      msgSizeView.setText(msgSizeIndex == 1 ? "放大" : "标准");
   }

   /**
    * Every clickable row goes through onClick, which tells rows apart by view identity; binding
    * and fluxInfo must already be set.
    */
   private final void initClickListeners() {
      this.binding.viewDefinition.setOnClickListener(new FunctionClickListener((View view) -> {
         this.onClick(view);
         return Unit.INSTANCE;
      }));
      this.binding.viewMsgListSize.setOnClickListener(new FunctionClickListener((View view) -> {
         this.onClick(view);
         return Unit.INSTANCE;
      }));
      this.binding.viewAdmin.setOnClickListener(new FunctionClickListener((View view) -> {
         this.onClick(view);
         return Unit.INSTANCE;
      }));
      this.binding.viewBroadcast.setOnClickListener(new FunctionClickListener((View view) -> {
         this.onClick(view);
         return Unit.INSTANCE;
      }));
      this.binding.viewObs.setOnClickListener(new FunctionClickListener((View view) -> {
         this.onClick(view);
         return Unit.INSTANCE;
      }));
      SwitchCompat visitorSwitch = this.binding.switchVisitorMsg;
      // The checked state is applied before the listener is attached, so the initial value from
      // the VisitorSpeak extra (default 1, on) schedules no request.
      visitorSwitch.setChecked(this.getIntent().getIntExtra("VisitorSpeak", 1) == 1);
      this.binding.switchVisitorMsg.setOnCheckedChangeListener(this.switchListener);
      // The broadcast row is hidden if any one of the three flags is set.
      if (LiveDataHolder.BROADCAST_LOCKED || LiveDataHolder.BROADCAST_HIDDEN || LiveDataHolder.BROADCAST_DISABLED) {
         this.binding.viewBroadcast.setVisibility(View.GONE);
      }

      // The remaining-traffic row and its recharge tip appear only when the room does not use
      // merchant traffic; the text puts the flux number before its unit.
      if (!this.fluxInfo.isUseMerchantFlux()) {
         this.binding.viewLeftFlux.setVisibility(View.VISIBLE);
         TextView leftFluxView = this.binding.tvLeftFlux;
         Flux flux = this.fluxInfo.getFlux();
         Flux unitFlux = this.fluxInfo.getFlux();
         String leftFlux = String.format("直播流量，剩余%s%s",
               flux != null ? flux.getNumber() : null,
               unitFlux != null ? unitFlux.getUnit() : null);
         leftFluxView.setText(leftFlux);
         TextView leftFluxTipView = this.binding.tvLeftFluxTip;
         leftFluxTipView.setText("可在微信直播间功能菜单-充流量入口进行流量充值");
      }
   }

   /**
    * Position 0 (标清) posts (0, 1) and position 1 (高清) posts (0, 0); type 0 marks picture quality
    * and the value follows the same 0 = 高清 rule as updateSettingLabels. Only the label and the
    * event change here.
    */
   private final void showDefinitionSheet() {
      BottomActionSheet.Builder builder = new BottomActionSheet.Builder();
      builder.setItems("标清", "高清");
      builder.setOnItemClickListener(new BottomActionSheet.ItemClickListener() {
         @Override
         public final void onItemClick(BottomActionSheet sheet, int position) {
            Integer settingType = 0;
            if (position == 0) {
               LiveSettingActivity.this.binding.tvDefinition.setText("标清");
               EventPoster poster = EventBus.poster(AppConstants.EVENT_LIVE_SETTING);
               poster.setValues(settingType, 1);
               poster.post();
            } else if (position == 1) {
               LiveSettingActivity.this.binding.tvDefinition.setText("高清");
               EventPoster poster = EventBus.poster(AppConstants.EVENT_LIVE_SETTING);
               poster.setValues(settingType, settingType);
               poster.post();
            }

            sheet.dismiss();
         }
      });
      builder.build().show(this.getSupportFragmentManager());
   }

   /**
    * Type 1 marks message size, and the posted value equals the chosen position: 0 for 标准, 1 for
    * 放大.
    */
   private final void showMsgSizeSheet() {
      BottomActionSheet.Builder builder = new BottomActionSheet.Builder();
      builder.setItems("标准", "放大");
      builder.setOnItemClickListener(new BottomActionSheet.ItemClickListener() {
         @Override
         public final void onItemClick(BottomActionSheet sheet, int position) {
            Integer settingType = 1;
            if (position == 0) {
               LiveSettingActivity.this.binding.tvMsgListSize.setText("标准");
               EventPoster poster = EventBus.poster(AppConstants.EVENT_LIVE_SETTING);
               poster.setValues(settingType, 0);
               poster.post();
            } else if (position == 1) {
               LiveSettingActivity.this.binding.tvMsgListSize.setText("放大");
               EventPoster poster = EventBus.poster(AppConstants.EVENT_LIVE_SETTING);
               poster.setValues(settingType, settingType);
               poster.post();
            }

            sheet.dismiss();
         }
      });
      builder.build().show(this.getSupportFragmentManager());
   }

   public final void onClick(View v) {
      if (v == this.binding.viewDefinition) {
         // While LiveDataHolder reports a PK in progress, a toast is shown instead of the quality
         // sheet.
         if (LiveDataHolder.IN_PK) {
            ToastUtils.showShort("PK中禁止切换分辨率");
         } else {
            this.showDefinitionSheet();
         }
      } else if (v == this.binding.viewMsgListSize) {
         this.showMsgSizeSheet();
      } else if (v == this.binding.viewAdmin) {
         Bundle adminExtras = new Bundle();
         adminExtras.putString("liveId", LiveDataHolder.liveId);
         adminExtras.putString("wid", LiveDataHolder.wid);
         ActivityUtils.startActivity(adminExtras, this, SetAdminActivity.class);
      } else if (v == this.binding.viewBroadcast) {
         Bundle broadcastExtras = new Bundle();
         broadcastExtras.putString("liveId", LiveDataHolder.liveId);
         broadcastExtras.putString("wid", LiveDataHolder.wid);
         broadcastExtras.putString("groupId", LiveDataHolder.groupId);
         ActivityUtils.startActivity(broadcastExtras, this, SetBroadcastActivity.class);
      } else if (v == this.binding.viewObs) {
         Bundle obsExtras = new Bundle();
         // The first entry of pc_play_obs is passed as the server and the second as the key; a
         // null list passes null for both.
         List<String> playObs = this.liveRoom.getPc_play_obs();
         obsExtras.putString("Server", playObs != null ? playObs.get(0) : null);
         playObs = this.liveRoom.getPc_play_obs();
         obsExtras.putString("Key", playObs != null ? playObs.get(1) : null);
         obsExtras.putString("Doc", this.liveRoom.getPc_live_docs());
         ActivityUtils.startActivity(obsExtras, this, OBSInfoActivity.class);
      }
   }

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      LiveDataHolder.restoreState(savedInstanceState);
      // Registers the event that LiveSettingEventCallback posts to, with the
      // live/live-visitorSpeak request config as its processor, bound to this activity. Holder
      // state is restored just before, since the rest of onCreate and later clicks read it.
      EventRegistration registration = EventBus.register(AppConstants.EVENT_VISITOR_SPEAK);
      registration.addProcessor(new RequestConfig("live/live-visitorSpeak", BaseResult.class));
      registration.bind(this);
      Parcelable liveInfoExtra = this.getIntent().getParcelableExtra("LiveInfo");
      // Both extras are required and a missing one throws here; they are set before
      // initClickListeners, which reads fluxInfo.
      Objects.requireNonNull(liveInfoExtra);
      this.liveRoom = (LiveRoom) liveInfoExtra;
      Parcelable fluxExtra = this.getIntent().getParcelableExtra("Flux");
      Objects.requireNonNull(fluxExtra);
      this.fluxInfo = (FluxInfo) fluxExtra;
      this.initClickListeners();
      this.updateSettingLabels();
   }

   @Override
   protected void onResume() {
      super.onResume();
      TextView broadcastNameView = this.binding.tvBroadcastName;
      // Read in onResume so the name is refreshed whenever this screen returns to the foreground,
      // such as after the broadcast screen closes.
      if (LiveDataHolder.HAS_BROADCAST) {
         broadcastNameView.setText(LiveDataHolder.BROADCAST_NAME);
      } else {
         broadcastNameView.setText("未设置");
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Pairs with restoreState in onCreate so holder values survive activity recreation.
      LiveDataHolder.saveState(outState);
   }

   @Override
   protected View getContentView() {
      return this.binding.getRoot();
   }

   @Override
   protected void inflateBinding() {
      this.binding = ActivityLiveSettingBinding.inflate(this.getLayoutInflater());
   }

   @Override
   public void configure(ToolbarConfig config) {
      super.configure(config);
      config.showToolbar = true;
      config.showBackButton = true;
      config.title = "设置";
   }
}
