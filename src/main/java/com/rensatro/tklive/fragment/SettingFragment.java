/*
 * A settings screen fragment. Its seven rows share one click listener that picks the action by
 * comparing view identity. It fills in the version label, avatar, user name, platform-switch
 * visibility and the update badge from package info and PrefStore. Cache measuring and clearing
 * run on RxJava's io scheduler, post their result to the main thread, and are collected in one
 * CompositeDisposable that is disposed in onDestroyView. The update check builds an UpdateManager
 * whose provider calls the Api through HttpManager and VersionCheckCallback. Clearing the cache
 * and logging out both go through a ConfirmDialog that acts only on its positive button.
 */
package com.rensatro.tklive.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensatro.tklive.activity.LiveProtocolActivity;
import com.rensatro.tklive.activity.LiveStrategyListActivity;
import com.rensatro.tklive.activity.LoginActivity;
import com.rensatro.tklive.activity.SwitchPlatformActivity;
import com.rensatro.tklive.activity.web.CommonWebActivity;
import com.rensatro.tklive.common.SafeClickListener;
import com.rensatro.tklive.databinding.FragmentSettingBinding;
import com.rensatro.tklive.dialog.ConfirmDialog;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.util.CacheUtils;
import com.rensatro.tklive.util.PrefStore;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.landalin.updatemanager.UpdateManager;
import com.landalin.updatemanager.VersionInfoCallback;
import com.landalin.updatemanager.VersionInfoProvider;
import com.landalin.xlib.http.HttpManager;
import com.wxbocai.live.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import q.rorbin.badgeview.QBadgeView;

public final class SettingFragment extends BaseFragment {

    /**
     * Holds the cache-size and clear-cache subscriptions so that onDestroyView can cancel both at
     * once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set in onCreateView. Every listener and Rx callback below reads it, so none of them may run
     * before inflation.
     */
    private FragmentSettingBinding binding;

    /**
     * A click on a view that was never wired in onViewCreated never reaches here, and a wired view
     * with no matching branch is ignored.
     */
    private final SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            if (v == binding.flSwitchPlatform) {
                // Started from the host activity with request code 10112, so the result goes to
                // that activity rather than to this fragment.
                ActivityUtils.startActivityForResult(requireActivity(), SwitchPlatformActivity.class, 10112);
            }else if(v == binding.flLiveProtocol) {
                ActivityUtils.startActivity(requireActivity(), LiveProtocolActivity.class);
            }else if (v == binding.flClearCache) {
                showClearCacheDialog();
            } else if (v == binding.flCheckUpdate) {
                checkUpdate();
            } else if (v == binding.flLogout) {
                showLogoutDialog();
            } else if (v == binding.flLiveStrategy) {
                ActivityUtils.startActivity(requireActivity(), LiveStrategyListActivity.class);
            } else if (v == binding.flPrivacyPolicy) {
                CommonWebActivity.start(requireActivity(), "https://app.example/pri.html", "", "", "", "");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSettingBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any cache task still running, so that its main-thread callback does not write to
        // the binding of a view that no longer exists.
        disposables.dispose();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.flSwitchPlatform.setOnClickListener(clickListener);
        binding.flLiveProtocol.setOnClickListener(clickListener);
        binding.flClearCache.setOnClickListener(clickListener);
        binding.flCheckUpdate.setOnClickListener(clickListener);
        binding.flLogout.setOnClickListener(clickListener);
        binding.flLiveStrategy.setOnClickListener(clickListener);
        binding.flPrivacyPolicy.setOnClickListener(clickListener);
        // Called after the listeners are set. Both calls read the binding that onCreateView has
        // just filled in.
        refreshUserInfo();
        loadCacheSize();
    }

    /**
     * 计算缓存
     */
    private void loadCacheSize() {
        // CacheUtils.getCacheSize runs on the io scheduler and the label is set on the main
        // thread. The emitter sends one value and never completes, which is all the subscriber
        // needs.
        Disposable loadTask = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public final void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String cacheSize = CacheUtils.getCacheSize(getContext());
                emitter.onNext(cacheSize);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Consumer<String>() {
                    @Override
                    public final void accept(String s) {
                        TextView textView = binding.tvCacheSize;
                        textView.setText(s);
                    }
                });
        // Tracked so that a measurement outlasting the view is disposed with it.
        disposables.add(loadTask);
    }


    private void refreshUserInfo(){
        final String versionName;
        try {
            // getPackageInfo declares a checked exception, which is why the whole body sits in a
            // try. Flags 0 fetch only basic package data.
            PackageInfo packageInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
            // For example, versionName 2.3.1 is shown as v2.3.1.
            binding.tvVersion.setText(String.format("v%s", versionName));
            // The default of 1 hides the switch row when no count was stored. Only a stored count
            // of 2 or more shows it.
            if (PrefStore.getPref("platform_count", 1).intValue() > 1){
                //多平台
                binding.flSwitchPlatform.setVisibility(View.VISIBLE);
            }else {
                binding.flSwitchPlatform.setVisibility(View.GONE);
            }

            String avatar = PrefStore.getPref("avatar", "");
            // Glide shows the default avatar while the stored URL loads and if loading it fails,
            // and crops the image to a circle.
            com.bumptech.glide.Glide.with(requireContext())
                    .load(avatar)
                    .placeholder(R.mipmap.default_avatar)
                    .error(R.mipmap.default_avatar)
                    .circleCrop()
                    .into(binding.ivAvatar);

            binding.tvUserName.setText(PrefStore.getPref("name", ""));

            // The badge is attached only when UpdateManager already reports a newer version. This
            // runs once per view creation, so each new view gets at most one badge.
            if (UpdateManager.hasNewVersion()) {
                QBadgeView qBadgeView = new QBadgeView(requireContext());
                qBadgeView.bindTarget(binding.flCheckUpdate);
                qBadgeView.setShowShadow(false);
                qBadgeView.setBadgeText("新版本");
                qBadgeView.setBadgeTextSize(7, true);
                qBadgeView.setBadgeGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
                // Shifts the badge 125 horizontally from the start edge of the check-update row.
                // The true flag makes the offsets dp values.
                qBadgeView.setGravityOffset(125, 0, true);
            }
        } catch (Throwable throwable) {
            // sneakyThrow throws the caught throwable itself, so the outer throw only tells the
            // compiler this path never completes. The original exception reaches the caller with
            // its own type, unwrapped.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * One listener serves both buttons. Only confirm (BUTTON_POSITIVE) clears the cache, and either
     * button dismisses the dialog.
     */
    private void showClearCacheDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(requireContext());
        confirmDialog.setMessage("是否要清除缓存？");
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    clearCache();
                }
                dialog.dismiss();
            }
        };
        confirmDialog.setPositiveButton(R.string.confirm, onClickListener);
        confirmDialog.setNegativeButton(R.string.cancel, onClickListener);
        confirmDialog.show();
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        // Clears the cache, then measures it again on the same io thread, so the label shows what
        // is really left instead of an assumed zero.
        Disposable clearTask = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public final void subscribe(ObservableEmitter<String> emitter) throws Exception {
                CacheUtils.clearCache(getContext());
                String cacheSize = CacheUtils.getCacheSize(getContext());
                emitter.onNext(cacheSize);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Consumer<String>() {
                    @Override
                    public final void accept(String s) {
                        TextView textView = binding.tvCacheSize;
                        textView.setText(s);
                        // The toast comes after the label update on the main thread, so it appears
                        // only once clearing and re-measuring have finished.
                        ToastUtils.showShort("缓存已清除");
                    }
                });
        // Tracked like the size task, so a clear that outlasts the view does not touch its
        // binding.
        disposables.add(clearTask);
    }

    /**
     * 检查更新
     */
    private void checkUpdate() {
        // A new builder is made on every click. The provider, result callback and dialog style
        // must all be set before build().check() starts the check.
        UpdateManager.Builder builder = new UpdateManager.Builder(requireContext());
        builder.setVersionInfoProvider(new VersionInfoProvider() {
            @Override
            public final void requestVersionInfo(VersionInfoCallback callback) {
                // The request runs on HttpManager's schedulers and is bound to this fragment's
                // lifecycle, so it is dropped when that lifecycle ends. VersionCheckCallback
                // passes a successful result to the callback that UpdateManager supplied.
                Api.ApiDefaults.checkVersion(HttpManager.getInstance().create(Api.class), null, 1, null).compose(HttpManager.applySchedulers()).compose(getLifecycleProvider().bindToLifecycle()).subscribe(new VersionCheckCallback(callback));
            }
        });
        // Reports only the no-update case, as a toast.
        builder.setVersionInfoCallback(LatestVersionCallback.instance);
        builder.setDialogStyle(R.mipmap.update_dialog_top_img, Color.parseColor("#FC2824"));
        builder.build().check();
    }

    private void showLogoutDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this.requireContext());
        confirmDialog.setMessage("是否退出登录？");
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Only confirm logs out. Cancel falls straight through to dismiss.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The stored phone, token and platform id are blanked and the HTTP base URL is
                    // reset before the login screen starts, so it begins from the cleared state.
                    PrefStore.putPref("phone", "");
                    PrefStore.putPref("token", "");
                    PrefStore.putPref("platform_id", "");
                    HttpManager.getInstance().setBaseUrl("https://api.example/platform/api/");
                    Intent intent = new Intent(requireActivity(), LoginActivity.class);
                    // NEW_TASK with CLEAR_TOP, followed by finishing the host activity, leaves
                    // login in front without this screen's activity behind it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ActivityUtils.startActivity(intent);
                    requireActivity().finish();
                }
                dialog.dismiss();
            }
        };
        confirmDialog.setPositiveButton(R.string.confirm, onClickListener);
        confirmDialog.setNegativeButton(R.string.cancel, onClickListener);
        confirmDialog.show();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed there.
        // The cast is erased at runtime, so the throwable keeps its real type. The declared return
        // type exists only so that callers can write throw.
        throw (T) thrown;
    }
}
