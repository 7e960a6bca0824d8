/*
 * Lets the user edit the title and description that a live room is shared with, and shows a live
 * preview built from a ShareInfo argument and the stored avatar. Each edit box has a text watcher
 * that copies its text into the preview views, and confirm reads the text back from those views.
 * If the preview text differs from ShareInfo, it is sent to the server; otherwise the dialog
 * simply closes.
 */
package com.rensatro.tklive.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rensatro.tklive.DimenUtils;
import com.rensatro.tklive.databinding.DialogShareSettingBinding;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastErrorCallback;
import com.rensatro.tklive.util.AppUtils;
import com.rensatro.tklive.util.PrefStore;
import com.rensatro.tklive.model.BaseResult;
import com.rensatro.tklive.model.ShareInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.landalin.xlib.http.HttpManager;
import com.wxbocai.live.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class ShareSettingDialog extends BaseBottomSheetDialogFragment implements View.OnClickListener {
   private DialogShareSettingBinding binding;
   private ShareInfo shareInfo;
   private String liveId;
   /**
    * Copies each edit of the title box into the preview title. onClick later reads the title from
    * that preview, not from the edit box.
    */
   private final TextWatcher titleWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         TextView titleView = ShareSettingDialog.this.binding.tvTitle;
         titleView.setText(s);
      }
   };
   private final TextWatcher contentWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         CharSequence content;
         // For example, "ab\ncd" becomes "abcd" and the counter reads "4/36". Empty input is
         // passed through as is, so the counter reads "0/36".
         if (!TextUtils.isEmpty(s)) {
            // the preview shows the content without line breaks
            content = s.toString().replace("\n", "");
         } else {
            content = s;
         }

         TextView countView = ShareSettingDialog.this.binding.tvContentCount;
         // The counter counts characters after line breaks are removed, not the raw characters in
         // the edit box.
         countView.setText(content.length() + "/36");
         TextView contentView = ShareSettingDialog.this.binding.tvContent;
         contentView.setText(content);
      }
   };

   /**
    * The live_id is "" when no LiveId argument was given. The request is bound to the dialog's
    * lifecycle, and ShareInfo takes the text and the dialog closes only on success.
    */
   private final void submitShareInfo(String title, String desc) {
      Map<String, String> map = new HashMap<>();
      // Only the title, description and live id vary between calls; "type" is always "1".
      map.put("type", "1");
      map.put("live_id", this.liveId);
      map.put("title", title);
      map.put("desc", desc);
      HttpManager.getInstance().create(Api.class).shareLive(map).compose(this.getLifecycleProvider().bindToLifecycle()).compose(HttpManager.applySchedulers()).subscribe(new ToastErrorCallback<BaseResult>() {
         @Override
         protected void onSuccess(BaseResult result) {
            // Only this success path changes ShareInfo, so a later confirm compares against the
            // text that was last saved.
            ShareSettingDialog.this.shareInfo.setTitle(title);
            ShareSettingDialog.this.shareInfo.setDesc(desc);
            ShareSettingDialog.this.dismiss();
         }
      });
   }

   @Override
   protected float getDefaultDimAmount() {
      return 0.6F;
   }

   @Override
   protected View createContentView(LayoutInflater inflater, ViewGroup container) {
      DialogShareSettingBinding inflated = DialogShareSettingBinding.inflate(this.getLayoutInflater(), container, false);
      this.binding = inflated;
      LinearLayout root = this.binding.getRoot();
      return root;
   }

   @Override
   public void onClick(View v) {
      TextView titleView = this.binding.tvTitle;
      // Reading from the preview views means the description is compared without line breaks. A
      // stored description of "a\nb" therefore differs from the preview "ab", and a request is
      // sent.
      String title = titleView.getText().toString();
      TextView contentView = this.binding.tvContent;
      String desc = contentView.getText().toString();
      boolean changed = true;
      // TextUtils.equals accepts nulls, so a null title or description in ShareInfo simply counts
      // as different from non-empty text.
      if (TextUtils.equals(title, this.shareInfo.getTitle())) {
         if (TextUtils.equals(desc, this.shareInfo.getDesc())) {
            changed = false;
         }
      }

      // ShareInfo is updated once the request succeeds, so a failed one can be sent again.
      if (changed) {
         this.submitShareInfo(title, desc);
      } else {
         this.dismiss();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Parcelable parcelable = this.requireArguments().getParcelable("ShareInfo");
      // A missing "ShareInfo" argument throws here, when the dialog is created.
      this.shareInfo = (ShareInfo) Objects.requireNonNull(parcelable);
      String id = this.requireArguments().getString("LiveId");
      if (id == null) {
         id = "";
      }

      this.liveId = id;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      TextView dialogTitle = this.binding.viewTitle.tvDialogTitle;
      dialogTitle.setText("直播间分享设置");
      // The watchers are added before the boxes are filled below, so the initial setText calls
      // also fill the preview and the counter.
      this.binding.etTitle.addTextChangedListener(this.titleWatcher);
      this.binding.etContent.addTextChangedListener(this.contentWatcher);
      int color = ContextCompat.getColor(this.requireContext(), R.color.split_line);
      EditText titleEdit = this.binding.etTitle;
      // The title box gets 4dp corners and the content area 8dp corners, both in the split-line
      // colour.
      titleEdit.setBackground(AppUtils.createRoundRectDrawable(color, DimenUtils.dp2px(4)));
      LinearLayout contentLayout = this.binding.viewContent;
      contentLayout.setBackground(AppUtils.createRoundRectDrawable(color, DimenUtils.dp2px(8)));
      titleEdit.setText(this.shareInfo.getTitle());
      EditText contentEdit = this.binding.etContent;
      contentEdit.setText(this.shareInfo.getDesc());
      // The share image is centre-cropped, and the default image shows while it loads.
      RequestBuilder<Drawable> imageRequest = Glide.with(this.requireContext()).load(this.shareInfo.getImgUrl()).centerCrop().placeholder(R.drawable.default_image);
      imageRequest.into(this.binding.ivImage);
      String avatar = PrefStore.getPref("avatar", "");
      // The avatar URL comes from preferences. The default avatar shows both while loading and
      // when loading fails, with the same 4dp rounding as the title box.
      RequestBuilder<Drawable> avatarRequest = Glide.with(this.requireContext()).load(avatar).placeholder(R.mipmap.default_avatar).error(R.mipmap.default_avatar).transform(new RoundedCorners(DimenUtils.dp2px(4)));
      avatarRequest.into(this.binding.ivAvatar);
      // The dialog is its own click listener, and onClick does not check which view was clicked.
      this.binding.btnConfirm.setOnClickListener(this);
   }
}
