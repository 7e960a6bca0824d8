/*
 * Shows one playback record, read from the "Playback" parcelable extra, in a video player above
 * editable fields for title, visibility, pay type with price or password, revenue split and
 * product explanations. onCreate sets the shared player config before the base setup, reads the
 * record, wires the listeners and fills the views, and only then sets ready. Type options and
 * share data are fetched from the record-info endpoint the first time they are needed, then cached
 * on the record. Saving compares the form with the record and sends an update only when something
 * differs. Deleting and saving end by returning the updated record to the caller as the activity
 * result.
 */
package com.rensatro.tklive.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.rensatro.tklive.common.DismissListener;
import com.rensatro.tklive.common.ItemClickListener;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.databinding.ActivityPlaybackDetailBinding;
import com.rensatro.tklive.dialog.BottomActionSheet;
import com.rensatro.tklive.dialog.CommodityExplainListDialog;
import com.rensatro.tklive.dialog.ConfirmDialog;
import com.rensatro.tklive.dialog.ShareDialog;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastErrorCallback;
import com.rensatro.tklive.model.BaseResult;
import com.rensatro.tklive.model.CommodityExplain;
import com.rensatro.tklive.model.CommonResult;
import com.rensatro.tklive.model.Label;
import com.rensatro.tklive.model.Playback;
import com.rensatro.tklive.util.AppUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.landalin.xlib.http.HttpManager;
import com.tencent.liteav.demo.superplayer.SuperPlayerDef;
import com.tencent.liteav.demo.superplayer.SuperPlayerGlobalConfig;
import com.tencent.liteav.demo.superplayer.SuperPlayerModel;
import com.tencent.liteav.demo.superplayer.SuperPlayerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.text.StringsKt;

public final class PlaybackDetailActivity extends BaseActivity {
    /**
     * Shows or hides the profit-split field group. It also fires when populateViews checks the
     * switch for a stored benefit, because bindClickListeners runs first in onCreate.
     */
    private final CompoundButton.OnCheckedChangeListener profitSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (isChecked) {
                binding.groupEditProfitView.setVisibility(View.VISIBLE);
                // only scroll for user changes, not while the screen is being filled in
                if (ready) {
                    scrollToBottom();
                }
            } else {
                binding.groupEditProfitView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * The small return button goes through onBackPressed, so a changed explanation count is still
     * returned. Full screen hides the delete and save buttons and restores them on exit.
     * Float-window events are only logged.
     */
    private final SuperPlayerView.OnSuperPlayerViewCallback playerCallback = new SuperPlayerView.OnSuperPlayerViewCallback() {
        @Override
        public void onClickFloatCloseBtn() {
            Log.e("lumo", "onClickFloatCloseBtn");
        }

        @Override
        public void onClickSmallReturnBtn() {
            PlaybackDetailActivity.this.onBackPressed();
        }

        @Override
        public void onStartFloatWindowPlay() {
            Log.e("lumo", "onStartFloatWindowPlay");
        }

        @Override
        public void onStartFullScreenPlay() {
            binding.btnDel.setVisibility(View.GONE);
            binding.btnSave.setVisibility(View.GONE);
        }

        @Override
        public void onStopFullScreenPlay() {
            binding.btnDel.setVisibility(View.VISIBLE);
            binding.btnSave.setVisibility(View.VISIBLE);
        }
    };
    private ActivityPlaybackDetailBinding binding;
    private Playback playback;
    /**
     * False until onCreate has filled the views; it stops the profit switch from scrolling during
     * that setup.
     */
    private boolean ready;
    /**
     * Pay type being edited on screen, copied from the record in populateViews: 0 is free, 1 is
     * paid with a price and optional split, any other value uses a password. save compares it with
     * the record's pay type.
     */
    private int payType;
    /**
     * Set when the explanation dialog reports a different count, so leaving with back still
     * returns the record with that count.
     */
    private boolean explainChanged;

    /**
     * Static accessors let PayTypeSelectionListener reach the private pay type and view update.
     */
    public static final void setPayType(PlaybackDetailActivity activity, int payType) {
        activity.payType = payType;
    }

    /**
     * The sheet listener passes false, so switching to paid scrolls the newly shown price field
     * into view.
     */
    public static final void refreshPayTypeViews(PlaybackDetailActivity activity, boolean scrolled) {
        activity.updatePayTypeViews(scrolled);
    }

    /**
     * The player model carries only the record's play URL.
     */
    private SuperPlayerModel createPlayerModel() {
        SuperPlayerModel model = new SuperPlayerModel();
        model.url = this.playback.getPlay_url();
        return model;
    }

    /**
     * Sends the record id with the live id and wid from LiveDataHolder. The request is bound to
     * the activity lifecycle, and only success is handled here: it closes the screen with a
     * deletion result.
     */
    private void deletePlayback() {
        HttpManager.getInstance().create(Api.class).deleteRecord(this.playback.getId(), LiveDataHolder.liveId, LiveDataHolder.wid)
                .compose(this.getLifecycleProvider().bindToLifecycle()).compose(HttpManager.applySchedulers())
                .subscribe(new ToastErrorCallback<BaseResult>() {
                    @Override
                    protected void onSuccess(BaseResult result) {
                        ToastUtils.showShort("删除成功");
                        finishWithResult(true, true);
                    }
                });
    }

    /**
     * clickType picks what follows the fetch: 1 opens the pay-type sheet, 2 opens the share
     * dialog, and any other value only caches. Only type_options and share are copied from the
     * parsed info, so unsaved edits in the held record stay untouched.
     */
    private void fetchPlaybackInfo(final int clickType) {
        HttpManager.getInstance().create(Api.class).getRecordInfo(this.playback.getId(), LiveDataHolder.liveId, LiveDataHolder.wid)
                .compose(this.getLifecycleProvider().bindToLifecycle()).compose(HttpManager.applySchedulers())
                .subscribe(new ToastErrorCallback<CommonResult>() {
                    @Override
                    protected void onSuccess(CommonResult result) {
                        Playback info = GsonUtils.fromJson(result.getInfo(), Playback.class);
                        playback.setType_options(info.getType_options());
                        playback.setShare(info.getShare());
                        if (clickType == 1) {
                            showTypeOptions();
                        } else if (clickType == 2) {
                            showShareDialog();
                        }
                    }
                });
    }

    /**
     * Runs before super.onCreate and writes to the shared singleton, so it affects every player
     * that reads this config. It turns off the float window, danmu, the snapshot button and the
     * extra mirror and hardware-acceleration switches, turns hardware acceleration on and keeps
     * one cached item.
     */
    private void configurePlayerGlobal() {
        SuperPlayerGlobalConfig instance = SuperPlayerGlobalConfig.getInstance();
        instance.enableFloatWindow = false;
        instance.maxCacheItem = 1;
        instance.enableHWAcceleration = true;
        instance.renderMode = 1;
        instance.isUseDanmu = false;
        instance.isShowSnapshotButton = false;
        instance.isShowMoreMirrorSwitch = false;
        instance.isShowMoreHWASwitch = false;
    }

    /**
     * Every clickable view shares onClick, which tells them apart by view identity.
     */
    private void bindClickListeners() {
        binding.superPlayerView.setPlayerViewCallback(this.playerCallback);
        binding.viewType.setOnClickListener(this::onClick);
        binding.viewShare.setOnClickListener(this::onClick);
        binding.btnDel.setOnClickListener(this::onClick);
        binding.btnSave.setOnClickListener(this::onClick);
        binding.switchSplitProfit.setOnCheckedChangeListener(this.profitSwitchListener);
        binding.viewExplain.setOnClickListener(this::onClick);
    }

    /**
     * The 400 ms delay lets the newly shown fields lay out
     * first, so the scroll reaches the real bottom.
     */
    private void scrollToBottom() {
        binding.scrollView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                binding.scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 400L);
    }

    /**
     * Fills the form from the record. payType is copied before updatePayTypeViews so the visible
     * groups match the stored type.
     */
    private void populateViews() {
        binding.etTitle.setText(playback.getTitle());
        binding.switchShow.setChecked(playback.getShow() == 1);
        this.payType = playback.getPay_type();

        String price = playback.getPrice();
        String priceText = "";
        // a zero price is shown as an empty field
        if (price != null && Float.parseFloat(price) != 0.0F) {
            priceText = price;
        }
        binding.etType.setText(priceText);
        // Passing true keeps the screen from scrolling while it first opens.
        this.updatePayTypeViews(true);
        // A benefit is restored only for paid records. Example: a benefit of "0.00" parses to 0,
        // so the switch stays off, while "5" checks it and the listener shows the split field
        // without scrolling, since ready is still false.
        if (this.payType == 1) {
            String benefit = playback.getBenefit();
            if (benefit != null && Float.parseFloat(benefit) != 0.0F) {
                binding.switchSplitProfit.setChecked(true);
                binding.etSplitProfit.setText(playback.getBenefit());
            }
        }

        // Playback starts as soon as the form is filled.
        binding.superPlayerView.playWithModel(this.createPlayerModel());
        this.updateExplainView();
    }

    /**
     * AlterType is 1 for a deletion and 2 for an edit. The
     * caller's extras are copied first and "Playback" is then overwritten. type_options and share
     * are cleared so the returned Playback carries only record data.
     */
    private void finishWithResult(boolean alterType, boolean finish) {
        Intent intent = new Intent();
        intent.putExtras(this.getIntent());
        intent.putExtra("AlterType", alterType ? 1 : 2);
        playback.setType_options(null);
        playback.setShare(null);
        intent.putExtra("Playback", playback);
        this.setResult(RESULT_OK, intent);
        // onBackPressed passes false because its own super call then closes the screen after the
        // result is set.
        if (finish) {
            this.finish();
        }
    }

    /**
     * A positive count shows the group with text built from it, for example 3 gives "共3个商品讲解".
     * Zero or a negative count hides the group.
     */
    private void updateExplainView() {
        if (playback.getExplain_num() > 0) {
            binding.groupExplain.setVisibility(View.VISIBLE);
            binding.tvExplainTip.setText(new StringBuilder().append('共')
                    .append(playback.getExplain_num()).append("个商品讲解").toString());
        } else {
            binding.groupExplain.setVisibility(View.GONE);
        }
    }

    /**
     * The one etType field holds either the price or the password, so each branch resets its
     * title, hint, tip and input type. The profit switch keeps its checked state while hidden, so
     * returning to paid shows the split field again if the switch was on.
     */
    private void updatePayTypeViews(boolean scrolled) {
        if (this.payType == 0) {
            binding.groupEditType.setVisibility(View.GONE);
            binding.groupSwitchProfit.setVisibility(View.GONE);
            binding.groupEditProfitView.setVisibility(View.GONE);
            binding.tvType.setText("免费观看");
        } else if (this.payType == 1) {
            binding.groupEditType.setVisibility(View.VISIBLE);
            binding.groupSwitchProfit.setVisibility(View.VISIBLE);
            binding.groupEditProfitView.setVisibility(binding.switchSplitProfit.isChecked() ? View.VISIBLE : View.GONE);
            binding.tvType.setText("付费观看");
            binding.tvTitleEditType.setText("设置价格");
            binding.etType.setHint("设置价格");
            binding.etType.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            binding.tvEditTypeTip.setText("更改价格后，已付过费的观众无需再次付费");
            // Only a user's pick through the sheet passes false, so the first fill never scrolls.
            if (!scrolled) {
                this.scrollToBottom();
            }
        } else {
            binding.groupEditType.setVisibility(View.VISIBLE);
            binding.groupSwitchProfit.setVisibility(View.GONE);
            binding.groupEditProfitView.setVisibility(View.GONE);
            binding.tvType.setText("加密观看");
            binding.tvTitleEditType.setText("设置密码");
            binding.etType.setHint("设置密码");
            binding.etType.setInputType(InputType.TYPE_CLASS_TEXT);
            binding.tvEditTypeTip.setText("更改密码后，观看需要重新验证密码");
        }
    }

    /**
     * Labels are copied in list order so a sheet index matches the same index in the options list
     * that PayTypeSelectionListener reads. With null options nothing is shown.
     */
    private void showTypeOptions() {
        List<Label> options = playback.getType_options();
        if (options != null) {
            int size = options.size();
            String[] value = new String[size];
            for (int i = 0; i < size; i++) {
                value[i] = options.get(i).getLabel();
            }

            BottomActionSheet.Builder sheet = new BottomActionSheet.Builder();
            sheet.setItems(value);
            sheet.setOnItemSelectedListener(new PayTypeSelectionListener(options, this));
            sheet.build().show(this.getSupportFragmentManager());
        }
    }

    /**
     * The dialog gets the record id under "id". A tapped explanation seeks the player to its start
     * offset, or to 0 when the item is null.
     */
    private void showExplainDialog() {
        CommodityExplainListDialog dialog = new CommodityExplainListDialog();
        Bundle bundle = new Bundle();
        bundle.putString("id", playback.getId());
        dialog.setArguments(bundle);
        dialog.show(this.getSupportFragmentManager(), "javaClass");
        dialog.setOnItemClickListener(new ItemClickListener<CommodityExplain>() {
            @Override
            public final void onItemClick(View view, CommodityExplain explain, int position) {
                binding.superPlayerView.seekTo(explain != null ? explain.getTime_offset_start() : 0);
            }
        });
        dialog.setOnDismissListener(new DismissListener() {
            @Override
            public final void onDismiss(DialogFragment dialogFragment) {
                // A total of -1 leaves the count alone. Any other total that differs from the
                // record's count updates the record, the tip and explainChanged.
                int explCount = ((CommodityExplainListDialog) dialogFragment).getTotal();
                if (explCount == -1) {
                    return;
                }

                if (playback.getExplain_num() != explCount) {
                    explainChanged = true;
                    playback.setExplain_num(explCount);
                    updateExplainView();
                }
            }
        });
    }

    /**
     * Uses the cached share data and the live id, and marks the dialog as sharing a playback.
     */
    private void showShareDialog() {
        ShareDialog dialog = ShareDialog.newInstance(playback.getShare(), LiveDataHolder.liveId);
        dialog.setPlaybackShare(true);
        dialog.show(this.getSupportFragmentManager(), "ShareDialog");
    }

    private void save() {
        // The title is trimmed but the price or password text is used as typed.
        String title = binding.etTitle.getText().toString().trim();
        int show = binding.switchShow.isChecked() ? 1 : 0;
        String price = binding.etType.getText().toString();
        String benefit = binding.etSplitProfit.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            ToastUtils.showShort("请设置标题");
            return;
        }
        if (this.payType == 1 && TextUtils.isEmpty(price)) {
            ToastUtils.showShort("请设置价格");
            return;
        }

        // With the switch off or the field empty, the benefit becomes "0", so the comparison and
        // the request always get a number-like value.
        if (!binding.switchSplitProfit.isChecked() || TextUtils.isEmpty(benefit)) {
            benefit = "0";
        }

        boolean modify = false;
        if (!TextUtils.equals(title, playback.getTitle())) {
            playback.setTitle(title);
            modify = true;
        }

        // A stored show value other than 1 counts as hidden, so only a real change between shown
        // and hidden sets modify.
        if (show != (playback.getShow() == 1 ? 1 : 0)) {
            playback.setShow(show);
            modify = true;
        }

        if (this.payType != playback.getPay_type()) {
            playback.setPay_type(this.payType);
            modify = true;
        }

        if (this.payType == 1) {
            // An empty stored benefit becomes "0" before the comparison. Example: price "9.9"
            // equals the stored "9.9", and benefit "1" against a stored "1.0" both parse to 1.0,
            // so nothing counts as changed.
            if (TextUtils.isEmpty(playback.getBenefit())) {
                playback.setBenefit("0");
            }

            // Price is compared as text but benefit as a number, so "1" and "1.0" count as the
            // same benefit; one that is no number (a lone "."), entered or kept from a failed
            // save, counts as changed.
            boolean unchanged = false;
            if (TextUtils.equals(price, playback.getPrice())) {
                Float newBenefit = StringsKt.toFloatOrNull(benefit);
                String oldBenefit = playback.getBenefit();
                unchanged = oldBenefit != null && newBenefit != null && newBenefit.equals(StringsKt.toFloatOrNull(oldBenefit));
            }

            if (!unchanged) {
                playback.setPrice(price);
                playback.setBenefit(benefit);
                modify = true;
            }
        } else if (this.payType == 0) {
            playback.setPrice("0");
            playback.setBenefit("0");
        } else if (!TextUtils.isEmpty(price)) {
            // A password is not kept in the Playback, so an entered one is always sent.
            modify = true;
        }

        // Title, visibility and pay type are always sent. A paid record adds price and benefit, a
        // password record sends the field text as "code", and a free record adds neither.
        if (modify) {
            Map<String, String> params = new HashMap<>();
            params.put("live_id", LiveDataHolder.liveId);
            params.put("wid", LiveDataHolder.wid);
            params.put("id", playback.getId());
            params.put("title", title);
            params.put("is_show", show != 0 ? "1" : "0");
            params.put("pay_type", String.valueOf(this.payType));
            if (this.payType == 1) {
                params.put("price", price);
                params.put("benefit", benefit);
            } else if (this.payType != 0) {
                params.put("code", price);
            }

            this.updatePlayback(params);
        } else {
            // With no change the screen closes without setting a result.
            this.finish();
        }
    }

    /**
     * The held record was already updated in save, so this request only confirms it. On success
     * the screen closes with an edit result carrying that record. If the request fails, those
     * values stay in the record, and the next save compares against them.
     */
    private void updatePlayback(Map<String, String> params) {
        HttpManager.getInstance().create(Api.class).updateRecord(params)
                .compose(this.getLifecycleProvider().bindToLifecycle()).compose(HttpManager.applySchedulers())
                .subscribe(new ToastErrorCallback<BaseResult>() {
                    @Override
                    protected void onSuccess(BaseResult result) {
                        ToastUtils.showShort("修改成功");
                        finishWithResult(false, true);
                    }
                });
    }

    public final void onClick(View v) {
        // Clicks that AppUtils.isRepeatClick reports as repeated are dropped before any dispatch.
        if (AppUtils.isRepeatClick(this)) {
            return;
        }

        // Cached options are used only when the list is non-empty. A null or empty list triggers a
        // fetch that opens the sheet afterwards.
        if (v == binding.viewType) {
            if (playback.getType_options() != null) {
                List<Label> options = playback.getType_options();
                if (options.size() != 0) {
                    this.showTypeOptions();
                    return;
                }
            }

            this.fetchPlaybackInfo(1);
        } else if (v == binding.viewShare) {
            if (playback.getShare() == null) {
                this.fetchPlaybackInfo(2);
            } else {
                this.showShareDialog();
            }
        } else if (v == binding.btnDel) {
            // The confirmation text names the record, with its title shortened by
            // AppUtils.ellipsize to a limit of 24.
            String message = new StringBuilder().append("正在删除回放视频“")
                    .append(AppUtils.ellipsize(playback.getTitle(), 24))
                    .append("”，确定删除后将无法找回！")
                    .toString();
            ConfirmDialog dialog = new ConfirmDialog(this).title("删除回放视频");
            dialog.message(message);
            // Confirming starts the delete request and closes the dialog. Cancel has no listener
            // and only dismisses it.
            dialog.positiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    deletePlayback();
                    dialogInterface.dismiss();
                }
            }).negativeButton("取消", null).show();
        } else if (v == binding.btnSave) {
            this.save();
        } else if (v == binding.viewExplain) {
            this.showExplainDialog();
        }
    }

    @Override
    protected boolean isImmersionEnabled() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The player config must be written before the base setup, so it comes before
        // super.onCreate.
        this.configurePlayerGlobal();
        super.onCreate(savedInstanceState);
        // Keeps the screen awake and hides the status bar during playback.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Parcelable extra = this.getIntent().getParcelableExtra("Playback");
        // requireNonNull throws a NullPointerException when the extra is missing, so the activity
        // cannot open without a record.
        this.playback = (Playback) Objects.requireNonNull(extra);
        // Listeners are bound before populateViews so the profit switch's listener reacts to a
        // restored benefit. ready is set last so that this setup does not scroll.
        this.bindClickListeners();
        this.populateViews();
        this.ready = true;
    }

    @Override
    protected void onDestroy() {
        // The player is reset and released before the base teardown.
        binding.superPlayerView.resetPlayer();
        binding.superPlayerView.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In full screen, back only returns the player to the window.
        if (binding.superPlayerView.getPlayerMode() == SuperPlayerDef.PlayerMode.FULLSCREEN) {
            binding.superPlayerView.switchPlayMode(SuperPlayerDef.PlayerMode.WINDOW);
        } else {
            // An explanation change sets the result without finishing, and the default back
            // handling then closes the screen. Without one no result is set here, so the caller
            // gets the default cancelled result.
            if (this.explainChanged) {
                this.finishWithResult(false, false);
            }

            super.onBackPressed();
        }
    }

    @Override
    protected View getRootView() {
        return binding.getRoot();
    }

    @Override
    protected void initViewBinding() {
        // Every view access in this class goes through this binding, and getRootView returns its
        // root.
        this.binding = ActivityPlaybackDetailBinding.inflate(this.getLayoutInflater());
    }
}
