/*
 * Shows an anchor's live rooms in a paged, pull-to-refresh list, or for non-anchors a fixed empty
 * screen whose button calls AppUtils.launchWeChat. For anchors, onCreate registers three EventBus
 * tags bound to the fragment lifecycle. Each onResume posts GetLiveCan, plus LiveInit and a
 * loading indicator until the first GetLiveCan result, and that result sets canCreate and reloads
 * the list from offset 0. List results replace or append adapter rows and store the next offset in
 * the shared params map that refresh and load-more reuse. Item clicks set mCurrItem, which the
 * enter, share, trans-dialog and stopTrans paths all read.
 */
package com.rensatro.tklive.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.rensatro.tklive.AppConstants;
import com.rensatro.tklive.DimenUtils;
import com.rensatro.tklive.activity.CertificationActivity;
import com.rensatro.tklive.activity.CreateLiveRoomActivity;
import com.rensatro.tklive.activity.pusher.LivePusherActivity;
import com.rensatro.tklive.activity.web.CommonWebActivity;
import com.rensatro.tklive.activity.web.EditNoticeActivity;
import com.rensatro.tklive.adapter.LiveRoomAdapter;
import com.rensatro.tklive.common.SafeClickListener;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.databinding.FragmentLiveRoomsBinding;
import com.rensatro.tklive.dialog.BottomActionSheet;
import com.rensatro.tklive.dialog.ConfirmDialog;
import com.rensatro.tklive.dialog.ShareDialog;
import com.rensatro.tklive.mqtt.MqttManager;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastErrorCallback;
import com.rensatro.tklive.model.BaseResult;
import com.rensatro.tklive.model.ListModel;
import com.rensatro.tklive.model.LiveRoom;
import com.rensatro.tklive.model.ShareInfo;
import com.rensatro.tklive.util.AppUtils;
import com.rensatro.tklive.util.PrefStore;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.landalin.xlib.eventbus.EventBus;
import com.landalin.xlib.eventbus.EventMessage;
import com.landalin.xlib.eventbus.EventPoster;
import com.landalin.xlib.eventbus.EventRegistration;
import com.landalin.xlib.eventbus.EventSubscriber;
import com.landalin.xlib.http.HttpManager;
import com.landalin.xlib.http.request.RequestConfig;
import com.landalin.xlib.http.request.RequestParams;
import com.landalin.xlib.loading.LoadingHelper;
import com.wxbocai.live.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LiveRoomsFragment extends BaseFragment implements EventSubscriber {

    /**
     * Request arguments shared by every room-list post. The shown code stores only the "offset"
     * key: Integer 0 after a refresh or a GetLiveCan event, and the String offset from each
     * successful list response.
     */
    private final ArrayMap<String, Object> params = new ArrayMap<>();
    private FragmentLiveRoomsBinding mBinding;
    /**
     * Read once in onCreate from the "isAnchor" argument, and false when no arguments are given.
     * When false, no events are registered and the non-anchor empty screen is shown.
     */
    private boolean isAnchor;
    /**
     * Row last clicked. It is set before any item action runs, so enterLiveRoom, share,
     * showTransDialog and stopTrans all act on the same room.
     */
    private LiveRoom mCurrItem;
    private LiveRoomAdapter mAdapter;
    /**
     * Set from the can_create field of each GetLiveCan result, and false when the field is
     * missing. updateEmptyState reads it to choose which buttons to show.
     */
    private boolean canCreate;
    /**
     * True until the first GetLiveCan event arrives, whether or not that request succeeded. While
     * true, onResume shows the loading indicator and posts LiveInit, so later resumes repeat them
     * only if no GetLiveCan event has come back yet.
     */
    private boolean shouldRequestCan = true;


    private final OnRefreshLoadMoreListener refreshListener = new OnRefreshLoadMoreListener() {
        @Override
        public void onRefresh(@NonNull RefreshLayout refreshLayout) {
            // Pull-to-refresh restarts paging at offset 0, while load-more below reuses whatever
            // offset the last successful response stored.
            params.put("offset", 0);
            LiveRoomsFragment.this.loadRoomList();
        }

        @Override
        public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
            LiveRoomsFragment.this.loadRoomList();
        }
    };

    private final LiveRoomAdapter.OnRoomClickListener itemListener = new LiveRoomAdapter.OnRoomClickListener() {
        @Override
        public void onItemClick(View v, int position, LiveRoom item) {
            // Returns before mCurrItem changes when AppUtils.isRepeatClick reports a repeat for
            // this fragment.
            if (AppUtils.isRepeatClick(LiveRoomsFragment.this)) return;
            mCurrItem = item;
            // Each position value picks an action: 3 and 0 both enter the room, 1 edits the
            // notice, 2 shares and 4 opens the statistics page. Any other value only updates
            // mCurrItem.
            if (position == 3) {
                LiveRoomsFragment.this.enterLiveRoom();
            } else if (position == 0) {
                LiveRoomsFragment.this.enterLiveRoom();
            } else if (position == 1) {
                EditNoticeActivity.Companion.start(LiveRoomsFragment.this.requireActivity(), item);
            } else if (position == 2) {
                // A room with a notice lets the user choose between sharing the notice and sharing
                // the room. Without one, the room share (type 1) is used directly.
                if (item.getHas_notice()) {
                    LiveRoomsFragment.this.showShareSheet();
                } else {
                    LiveRoomsFragment.this.share(1);
                }
            } else if (position == 4) {
                CommonWebActivity.start(LiveRoomsFragment.this.requireActivity(),
                        item.getStatistic_url(), item.getId(), item.getWid(),
                        item.getGroup_id(), item.getUnid());
            }
        }
    };

    private final SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(@NonNull View v) {
            // The create button, and the empty-state button for anchors, open
            // CreateLiveRoomActivity with false and no room. enterLiveRoom instead passes true and
            // the clicked room.
            if (v ==  mBinding.btnCreateLive) {
                CreateLiveRoomActivity.Companion.open(LiveRoomsFragment.this.requireActivity(), false, null);
            } else if (v == mBinding.btnEmpty) {
                if (isAnchor) {
                    CreateLiveRoomActivity.Companion.open(LiveRoomsFragment.this.requireActivity(), false, null);
                } else {
                    AppUtils.launchWeChat(LiveRoomsFragment.this.requireContext());
                }
            }
        }
    };

    /**
     * Restarts paging from offset 0 and posts GetLiveRoomList directly, the same request onRefresh
     * makes. onEvent handles the result like any other list load.
     */
    public final void refresh() {
        params.put("offset", 0);
        EventPoster e = EventBus.post(AppConstants.GetLiveRoomList);
        e.setArgs(params, RequestParams.DEFAULT);
        e.send();
    }


    /**
     * Posts GetLiveRoomList with the current params, so the offset sent is whatever the last reset
     * or response left there.
     */
    private final void loadRoomList() {
        EventPoster poster = EventBus.post(AppConstants.GetLiveRoomList);
        poster.setArgs(params, RequestParams.DEFAULT);
        poster.send();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        isAnchor = bundle != null && bundle.getBoolean("isAnchor");
        if (isAnchor) {
            // Each tag gets its endpoint and result type, is bound to this fragment's lifecycle
            // and delivers to onEvent. Non-anchors register none of them, which is why onResume
            // returns early for them.
            EventRegistration register = EventBus.register(AppConstants.GetLiveRoomList);
            register.setRequest(new RequestConfig("live/liveList-roomList", new LiveRoomListTypeToken().getType()));
            register.bindLifecycle(this);
            register.subscribe(this);

            register = EventBus.register(AppConstants.GetLiveCan);
            register.setRequest(new RequestConfig("live/liveCan", BaseResult.class));
            register.bindLifecycle(this);
            register.subscribe(this);

            register = EventBus.register(AppConstants.LiveInit);
            register.setRequest(new RequestConfig("app/user/live-init", new VipLevListTypeToken().getType()));
            register.bindLifecycle(this);
            register.subscribe(this);

        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBinding = FragmentLiveRoomsBinding.inflate(inflater, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Non-anchors registered no tags in onCreate, so no request is posted for them.
        if (!isAnchor) return;
        // 首次加载时显示加载框
        if (shouldRequestCan) {
            LoadingHelper.getInstance().show();
            // The VIP levels, once, for the pusher's top info and audience list.
            EventPoster init = EventBus.post(AppConstants.LiveInit);
            init.setArgs(RequestParams.DEFAULT);
            init.send();
        }
        // GetLiveCan is posted on every resume, and its event in onEvent always reloads the list
        // from offset 0, so returning to this screen refreshes the rooms.
        EventPoster p = EventBus.post(AppConstants.GetLiveCan);
        p.setArgs(RequestParams.DEFAULT);
        p.send();
    }

    @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isAnchor) {
            ClassicsHeader header = new ClassicsHeader(getContext());
            header.setBackgroundColor(Color.WHITE);
            header.setEnableLastTime(false);
            mBinding.refreshLayout.setRefreshHeader(header);
            mBinding.refreshLayout.setOnRefreshLoadMoreListener(refreshListener);
            RecyclerView rv = mBinding.recyclerView;
            rv.setLayoutManager(new LinearLayoutManager(getContext()));
            mBinding.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    // Every row gets 15dp of side margin and 8dp above it, including the first
                    // row.
                    outRect.left = outRect.right = DimenUtils.dp2px(15);
                    outRect.top = DimenUtils.dp2px(8);
                }
            });
            mAdapter = new LiveRoomAdapter(itemListener);
            rv.setAdapter(mAdapter);
            RecyclerView.ItemAnimator itemAnimator = rv.getItemAnimator();
            if (itemAnimator != null) {
                // A zero change duration makes notifyItemChanged, as used after stopTrans, redraw
                // the row without the default cross-fade.
                itemAnimator.setChangeDuration(0);
            }
            mBinding.btnCreateLive.setOnClickListener(clickListener);
        } else {
            // In the non-anchor branch the list is hidden and the empty view shows a fixed image
            // and texts instead.
            mBinding.refreshLayout.setVisibility(View.GONE);
            mBinding.viewEmpty.setVisibility(View.VISIBLE);
            mBinding.ivEmpty.setImageResource(R.mipmap.img_empty_not_anchor);
            TextView tv = mBinding.tvEmptyContent;
            tv.setText("\u60a8\u8fd8\u4e0d\u662f\u4e3b\u64ad");
            tv = mBinding.tvEmptyContentSub;
            tv.setText("\u524d\u5f80\u5fae\u4fe1\uff0c\u8054\u7cfb\u793e\u7fa4\u7ba1\u7406\u5458\u6210\u4e3a\u4e3b\u64ad");
            tv = mBinding.btnEmpty;
            tv.setText("\u524d\u5f80\u5fae\u4fe1");
        }
        // btnEmpty is wired in both branches, and clickListener checks isAnchor at click time to
        // choose its action.
        mBinding.btnEmpty.setOnClickListener(clickListener);
    }

    @Override
    public void onEvent(@NonNull final EventMessage event) {
        if (event.isTag(AppConstants.GetLiveCan)) {
            // The offset is reset and shouldRequestCan cleared whether or not the request
            // succeeded. The list load below also runs in both cases.
            params.put("offset", 0);
            shouldRequestCan = false;
            DimenUtils.handleSuccess(event, () -> {
                // The server time is multiplied from seconds to milliseconds, so 1200 becomes
                // 1200000. The same result is then read again as a raw JsonObject to get the
                // can_create field.
                AppUtils.setServerTime(event.getResult(BaseResult.class).getServertime() * 1000L);
                JsonObject json = event.getResult(JsonObject.class);
                JsonElement canCreateElement = json.get("can_create");
                canCreate = canCreateElement != null && canCreateElement.getAsBoolean();
                return Unit.INSTANCE;
            });
            loadRoomList();
        } else if (event.isTag(AppConstants.GetLiveRoomList)) {
            // Dismisses the loading indicator shown on the first resume. It is called for every
            // list result, success or not.
            LoadingHelper.getInstance().dismiss();
            DimenUtils.handleSuccess(event, () -> {
                ListModel models = event.getTypedResult(new RoomListResponseTypeToken().getType());
                if (models != null) {
                    // A total of 0 shows the empty view. Otherwise rows are updated, and load-more
                    // is disabled once hasMore is false.
                    updateEmptyState(models.getTotal() == 0);
                    if (models.getTotal() == 0) {
                        mBinding.viewEmpty.setVisibility(View.VISIBLE);
                        mBinding.refreshLayout.setVisibility(View.GONE);
                    } else {
                        mBinding.viewEmpty.setVisibility(View.GONE);
                        mBinding.refreshLayout.setVisibility(View.VISIBLE);
                        // A response with offset 1 replaces the rows and any other offset appends.
                        // For example, a refresh answered with offset 1 resets the list, then a
                        // following load-more sends "1" and appends what comes back.
                        if (models.getOffset() == 1) {
                            mAdapter.replaceAll(models.getList());
                        } else {
                            mAdapter.addAll(models.getList());
                        }
                        mBinding.refreshLayout.setNoMoreData(!models.getHasMore());
                    }
                    // Stored as a String, so later posts send the returned offset as text rather
                    // than the Integer 0 used after a reset.
                    params.put("offset", String.valueOf(models.getOffset()));
                }
                return Unit.INSTANCE;
            });
            // The refresh indicator is finished when the offset sent was 0 (as Integer or String),
            // or the one returned is 1, otherwise the load-more one. This runs after failures too,
            // which leave the offset sent.
            String offset = String.valueOf(params.get("offset"));
            if (offset.equals("0") || offset.equals("1") && event.isSuccess()) {
                mBinding.refreshLayout.finishRefresh();
            } else {
                mBinding.refreshLayout.finishLoadMore();
            }
        } else if (event.isTag(AppConstants.LiveInit)) {
                // LiveInit results are parsed in SetLiveInitListAction and stored in the static
                // LiveDataHolder.liveInitList.
                DimenUtils.handleSuccess(event, new SetLiveInitListAction(event));
        }
    }

    // 根据列表是否为空切换按钮显示
    private final void updateEmptyState(boolean isEmpty) {
        // With no rooms, the create button is hidden and the empty-state button appears only if
        // canCreate is true. With rooms, the create button follows canCreate and btnEmpty is left
        // unchanged, since viewEmpty is hidden then.
        if (isEmpty) {
            if (canCreate) {
                mBinding.btnEmpty.setVisibility(View.VISIBLE);
            } else {
                mBinding.btnEmpty.setVisibility(View.GONE);
            }
            mBinding.btnCreateLive.setVisibility(View.GONE);
        } else if (!canCreate) {
            mBinding.btnCreateLive.setVisibility(View.GONE);
        } else if (mBinding.btnCreateLive.getVisibility() == View.GONE) {
            mBinding.btnCreateLive.setVisibility(View.VISIBLE);
        }
    }

    private final void enterLiveRoom() {
        // Checks run in order, and the first one that fails shows a toast and stops: no network,
        // then a GetLiveCan request still loading, then a busy MqttManager.
        if (!NetworkUtils.isConnected()) {
            ToastUtils.showShort("\u5f53\u524d\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
        } else if (EventBus.get(AppConstants.GetLiveCan).isLoading()) {
            ToastUtils.showShort("\u6570\u636e\u66f4\u65b0\u4e2d\uff0c\u8bf7\u7a0d\u540e\u8fdb\u5165");
        } else if (MqttManager.getInstance().isBusy()) {
            ToastUtils.showShort("\u6682\u65f6\u4e0d\u80fd\u8fdb\u5165\uff0c\u8bf7\u7a0d\u540e");
            // A busy MQTT session is reset with disconnect then connect, so a later tap may get
            // through, but this tap still does not enter.
            MqttManager.getInstance().disconnect();
            MqttManager.getInstance().connect();
        } else {
            // For the clicked room, a trans room opens the trans dialog. A room with live status 1
            // and push device 0 only gets a dialog with a dismiss button. An uncertified user
            // (is_certificated pref, default false) goes to CertificationActivity with the room.
            // Otherwise CreateLiveRoomActivity opens with true and the room.
            if (mCurrItem.is_trans()) {
                showTransDialog();
            } else if (mCurrItem.getLive_status() == 1 && mCurrItem.getPush_device() == 0) {
                ConfirmDialog dialog = new ConfirmDialog(requireContext());
                dialog.setMessage("\u6b63\u5728\u76f4\u64ad\u4e2d\uff0c\u4e0d\u80fd\u8fdb\u5165");
                dialog.setPositiveButton("\u786e\u5b9a", DismissClickListener.INSTANCE).show();
            } else if (!PrefStore.getPref("is_certificated", false).booleanValue()) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("LiveInfo", mCurrItem);
                ActivityUtils.startActivity(bundle, requireActivity(), CertificationActivity.class);
            } else {
                CreateLiveRoomActivity.Companion.open(requireActivity(), true, mCurrItem);
            }
        }
    }

    private final void showShareSheet() {
        BottomActionSheet.Builder sheetBuilder = new BottomActionSheet.Builder();
        // Sheet positions 0 and 1 map to share(0) and share(1) below.
        sheetBuilder.setItems("\u5206\u4eab\u76f4\u64ad\u9884\u544a", "\u5206\u4eab\u76f4\u64ad\u95f4");
        sheetBuilder.setOnItemClickListener(new BottomActionSheet.ItemClickListener() {
            @Override
            final public void onItemClick(@NonNull BottomActionSheet sheet, int position) {
                sheet.dismiss();
                if (position == 0) {
                    LiveRoomsFragment.this.share(0);
                } else if (position == 1) {
                    LiveRoomsFragment.this.share(1);
                }
            }
        });
        sheetBuilder.build().show(getChildFragmentManager());
    }

    /**
     * Type 0 shares the room's notice info, and any other type shares its room info. Only type 1
     * also marks the dialog as a live share.
     */
    private final void share(int type) {
        ShareInfo shareInfo;
        if (type == 0) {
            shareInfo = mCurrItem.getShare_notice();
        } else {
            shareInfo = mCurrItem.getShare_info();
        }
        ShareDialog dialog = ShareDialog.newInstance(shareInfo, mCurrItem.getId());
        dialog.setFromRoomList(true);
        if (type == 1) {
            dialog.setLiveShare(true);
        }
        dialog.show(getChildFragmentManager(), "ShareDialog");
    }

    private final void showTransDialog() {
        ConfirmDialog dialog = new ConfirmDialog(requireContext());
        StringBuilder sb = new StringBuilder();
        // The message places the room's be_trans_live_name between fixed text.
        sb.append("\u5f53\u524d\u6b63\u5728\u8f6c\u64ad\u201c");
        sb.append(mCurrItem.getBe_trans_live_name());
        sb.append("\u201d\u7684\u76f4\u64ad\u95f4\uff0c\u60a8\u9700\u8981\u5148\u505c\u6b62\u8f6c\u64ad\u624d\u80fd\u91cd\u65b0\u5f00\u64ad\uff01");
        dialog.setMessage(sb.toString());
        dialog.setPositiveButton("\u8fdb\u5165\u76f4\u64ad\u95f4", new DialogInterface.OnClickListener() {
            @Override
            final public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("LiveInfo", mCurrItem);
                // Opens LivePusherActivity with the trans room under "LiveInfo", the same key
                // CertificationActivity receives.
                ActivityUtils.startActivity(bundle, requireActivity(), LivePusherActivity.class);
                dialog.dismiss();
            }
        }).setNegativeButton("\u505c\u6b62\u8f6c\u64ad", new DialogInterface.OnClickListener() {
            @Override
            final public void onClick(DialogInterface dialog, int which) {
                stopTrans();
            }
        }).show();
    }

    private final void stopTrans() {
        // Unbinds the trans for mCurrItem by id, wid and group_id. The request is tied to the
        // fragment lifecycle through getLifecycleProvider.
        HttpManager.getInstance().create(Api.class)
                .unbindTrans(this.mCurrItem.getId(),
                        this.mCurrItem.getWid(), this.mCurrItem.getGroup_id())
                .compose(getLifecycleProvider().bindToLifecycle())
                .compose(HttpManager.applySchedulers())
                .subscribe(new ToastErrorCallback<BaseResult>() {
                    @Override
                    protected void onSuccess(@NonNull BaseResult result) {
                        // On success the same LiveRoom object held by the adapter is changed in
                        // place, with trans off and live status 3. Its row is then redrawn at the
                        // index indexOf finds for it.
                        LiveRoomsFragment.this.mCurrItem.set_trans(false);
                        LiveRoomsFragment.this.mCurrItem.setLive_status(3);
                        LiveRoomsFragment.this.mAdapter.notifyItemChanged(
                                LiveRoomsFragment.this.mAdapter.getItems().indexOf(
                                        LiveRoomsFragment.this.mCurrItem));
                    }
                });
    }

    /**
     * Static and given the event explicitly, so it holds no reference to the fragment.
     */
    private static final class SetLiveInitListAction implements Function0<Unit> {
        final EventMessage event;

        SetLiveInitListAction(EventMessage event) {
            this.event = event;
        }

        @Override
        public Unit invoke() {
            ListModel models = event.getTypedResult(new LiveInitResultTypeToken().getType());
            // A null result sets the shared list to null instead of keeping an older one.
            LiveDataHolder.liveInitList = models != null ? models.getList() : null;
            return Unit.INSTANCE;
        }
    }
}
