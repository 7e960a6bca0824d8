/*
 * Offers a WeChat chat, Moments, copy-link or cancel choice for the ShareInfo passed in the
 * arguments, and dismisses itself after every choice. The caller builds it with newInstance and
 * then sets flags, which are written into that same arguments bundle. Of these flags only
 * fromPusher is read here, to show the share-setting button, and the whole bundle is handed on to
 * ShareSettingDialog. Dimming is kept in a field instead and applied through getDefaultDimAmount.
 */
package com.rensatro.tklive.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ToastUtils;
import com.rensatro.tklive.databinding.DialogShareBinding;
import com.rensatro.tklive.model.ShareInfo;
import com.rensatro.tklive.util.WeChatShare;
import com.wxbocai.live.R;

/**
 * Shares a ShareInfo as a web page to a WeChat chat (share type 0) or to Moments (1), or copies
 * its link. The result listener hears each WeChat share and whether it was handed to WeChat.
 * Arguments: "ShareInfo", "LiveId" and the caller's flags.
 */
public class ShareDialog extends BaseBottomSheetDialogFragment {
    public interface OnShareInvokeResultListener {
        void onResult(int shareType, boolean shareSuccess);
    }

    private boolean dimEnable = true;
    private OnShareInvokeResultListener resultListener;

    public static ShareDialog newInstance(ShareInfo shareInfo, String liveId) {
        Bundle args = new Bundle();
        args.putParcelable("ShareInfo", shareInfo);
        args.putString("LiveId", liveId);
        ShareDialog dialog = new ShareDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Like the other flag setters, this writes into the arguments, so it must follow newInstance:
     * requireArguments throws while no arguments are set.
     */
    public void setFromPusher(boolean fromPusher) {
        requireArguments().putBoolean("fromPusher", fromPusher);
    }

    public void setFromRoomList(boolean fromRoomList) {
        requireArguments().putBoolean("fromRoomList", fromRoomList);
    }

    public void setLiveShare(boolean liveShare) {
        requireArguments().putBoolean("liveShare", liveShare);
    }

    public void setPlaybackShare(boolean playbackShare) {
        requireArguments().putBoolean("playbackShare", playbackShare);
    }

    public void setFromWeb(boolean fromWeb) {
        requireArguments().putBoolean("fromWeb", fromWeb);
    }

    /** Whether the screen behind the sheet is dimmed. */
    public void setDimEnable(boolean dimEnable) {
        this.dimEnable = dimEnable;
    }

    public void setOnShareInvokeResultListener(OnShareInvokeResultListener listener) {
        resultListener = listener;
    }

    @Override
    protected float getDefaultDimAmount() {
        // Zero turns the dim off entirely; otherwise the base class's default amount applies.
        return dimEnable ? super.getDefaultDimAmount() : 0f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container) {
        DialogShareBinding binding = DialogShareBinding.inflate(inflater, container, false);
        binding.btnWeChat.setOnClickListener(v -> share(0));
        binding.btnMoments.setOnClickListener(v -> share(1));
        binding.btnCopyLink.setOnClickListener(v -> copyLink());
        binding.btnCancel.setOnClickListener(v -> dismiss());
        // From the pusher, the room's share title and description can be edited.
        binding.btnShareSetting.setVisibility(requireArguments().getBoolean("fromPusher") ? View.VISIBLE : View.GONE);
        binding.btnShareSetting.setOnClickListener(v -> {
            ShareSettingDialog setting = new ShareSettingDialog();
            // The arguments are copied into a new Bundle, so the setting sheet gets ShareInfo,
            // LiveId and the flags without sharing this sheet's bundle.
            setting.setArguments(new Bundle(requireArguments()));
            // Shown on the parent's manager because this sheet dismisses right after, and its
            // child manager would not outlive it.
            setting.show(getParentFragmentManager(), "ShareSettingDialog");
            dismiss();
        });
        return binding.getRoot();
    }

    private ShareInfo shareInfo() {
        return requireArguments().getParcelable("ShareInfo");
    }

    private void share(int scene) {
        // scene is both the WeChat target and the reported shareType, so a Moments tap reports
        // onResult(1, success).
        boolean success = WeChatShare.shareWebpageToWeChat(requireContext(), scene, shareInfo());
        if (resultListener != null) {
            resultListener.onResult(scene, success);
        }
        dismiss();
    }

    private void copyLink() {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the link is copied, under the clip label "link"; the title and description are not.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", shareInfo().getLink()));
        ToastUtils.showShort(R.string.link_copied);
        dismiss();
    }
}
