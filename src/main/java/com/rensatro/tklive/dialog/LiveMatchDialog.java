/*
 * Bottom sheet dialog that hosts a match page and a rules page as child fragments in its root
 * view, swapping them with slide animations. newInstance stores the activity id under "id" and a
 * page address under "url". onViewCreated clears any restored child pages, adds a fresh match page
 * and starts loadActivityInfo, whose result is kept in activityInfo and pushed into the match
 * page. The match page's callbacks open the rules page or reload the info when its countdown ends,
 * and the rules page's back callback returns to the match page. EVENT_SHOW_RULER events open the
 * "url" page in CommonWebActivity.
 */
package com.rensatro.tklive.dialog;

import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.rensatro.tklive.AppConstants;
import com.rensatro.tklive.DimenUtils;
import com.rensatro.tklive.activity.web.CommonWebActivity;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.fragment.LiveMatchFragment;
import com.rensatro.tklive.fragment.LiveMatchRulesFragment;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastErrorCallback;
import com.rensatro.tklive.model.ActivityInfo;
import com.landalin.xlib.eventbus.EventBus;
import com.landalin.xlib.eventbus.EventMessage;
import com.landalin.xlib.eventbus.EventSubscriber;
import com.landalin.xlib.http.HttpManager;
import com.wxbocai.live.R;

import java.util.Map;

public final class LiveMatchDialog extends BaseBottomSheetDialogFragment implements EventSubscriber {
    private LiveMatchFragment matchFragment;
    private LiveMatchRulesFragment rulesFragment;
    private ActivityInfo activityInfo;

    /**
     * onRulerClick slides in the rules page, and does nothing until activityInfo has loaded.
     */
    private final LiveMatchFragment.Callback matchListener = new LiveMatchFragment.Callback() {
        @Override
        public void onRulerClick() {
            // The field is copied to a local so the null check and the later getActivity() calls
            // read the same object.
            ActivityInfo activityInfo = LiveMatchDialog.this.activityInfo;
            if (activityInfo != null){
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.right_to_left_in,R.anim.right_to_left_out);
                // The rules page is built once and reused, so its listener is set only here; later
                // opens just show it and pass the latest activity data.
                if(rulesFragment == null){
                    rulesFragment = new LiveMatchRulesFragment();
                    rulesFragment.setListener(rulesListener);
                    rulesFragment.setActivity(activityInfo.getActivity());
                    // The rules page goes into the same container as the match page, which is
                    // hidden rather than removed so it keeps its state for onBack.
                    transaction.hide(matchFragment).add(getRootView().getId(), rulesFragment).commit();
                } else {
                    transaction.hide(matchFragment).show(rulesFragment).commit();
                    rulesFragment.setActivity(activityInfo.getActivity());
                }
            }
        }

        @Override
        public void onCountdownEnd() {
            // When the match countdown ends the activity info is fetched again, which also
            // replaces activityInfo and the match page's data.
            loadActivityInfo();
        }
    };

    private final LiveMatchRulesFragment.RulesListener rulesListener = new LiveMatchRulesFragment.RulesListener() {
        @Override
        public void onBack() {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.left_to_right_in,R.anim.left_to_right_out);
           // Mirror of the opening transaction: left-to-right animations, hide rules, show the
           // match page again.
           transaction.hide(rulesFragment).show(matchFragment).commit();
        }
    };

    private void loadActivityInfo() {
        Map<String, String> params = LiveDataHolder.getCommonParams();
        // The "aid" value comes from the "id" argument and is null when the dialog has no
        // arguments.
        params.put("aid", getArguments() != null ? getArguments().getString("id") : null);
        params.put("offset", "0");

        // bindToLifecycle ties the request to this dialog's lifecycle provider so the callback
        // follows the dialog's lifetime.
        HttpManager.getInstance().getService(Api.class)
                .initActivity(params)
                .compose(HttpManager.getTransformer())
                .compose(getLifecycleProvider().bindToLifecycle())
                .subscribe(new ToastErrorCallback<ActivityInfo>() {
                    @Override
                    protected void onSuccess(ActivityInfo result) {
                        // Kept so onRulerClick can hand it to the rules page.
                        activityInfo = result;
                        // matchFragment must already be assigned here; onViewCreated assigns it
                        // before its first loadActivityInfo call.
                        matchFragment.showActivity(result);
                    }
                });
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_live_match, container, false);
    }

    /**
     * Relies on matchFragment, so it may only be called after onViewCreated has run.
     */
    public void refresh(){
        loadActivityInfo();
        matchFragment.refresh();
    }

    /** The match page's "more" (EVENT_SHOW_RULER) opens the contest's own page, the "url" argument. */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.observe(AppConstants.EVENT_SHOW_RULER).bindLifecycle(this).subscribe(this);
    }

    @Override
    public void onEvent(EventMessage message) {
        // requireArguments() throws IllegalStateException when no arguments were set; newInstance
        // always sets them.
        CommonWebActivity.launch(requireActivity(), requireArguments().getString("url"), LiveDataHolder.liveId, LiveDataHolder.wid,
                LiveDataHolder.groupId, LiveDataHolder.unid, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setDraggable(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getRootView().setOutlineProvider(new RoundOutlineProvider());
        getRootView().setClipToOutline(true);

        // Missing arguments give an empty id here, while loadActivityInfo sends null in that case.
        matchFragment = LiveMatchFragment.Companion.newInstance(getArguments() !=null ? getArguments().getString("id", "") : "");
        matchFragment.setListener(matchListener);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Pages restored after a configuration change have no listener, so they give way to the
        // new match page.
        for (Fragment restored : getChildFragmentManager().getFragments()) {
            transaction.remove(restored);
        }
        // Removals and the new add share one transaction, so the container never holds both old
        // and new pages.
        transaction.add(getRootView().getId(), matchFragment).commit();

        loadActivityInfo();
    }

    @Override
    protected Drawable getSheetBackground() {
        return null;
    }

    @Override
    protected float getHeightRatio() {
        return 0.8f;
    }

    // Extends the outline below the view so only the top corners appear rounded.
    public static final class RoundOutlineProvider extends ViewOutlineProvider {
        /**
         * Package-private constructor, so only code in this package can create the provider.
         */
        RoundOutlineProvider() {}

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + DimenUtils.dp(8), DimenUtils.dp(8));
        }

    }

    /**
     * ruleUrl is stored as "url" and read only by onEvent; activityId is stored as "id" for both
     * the match page and the request.
     */
    public static LiveMatchDialog newInstance(String activityId, String ruleUrl){
        Bundle bundle = new Bundle();
        bundle.putString("id", activityId);
        bundle.putString("url", ruleUrl);
        LiveMatchDialog matchDialog = new LiveMatchDialog();
        matchDialog.setArguments(bundle);
        return matchDialog;
    }
}
