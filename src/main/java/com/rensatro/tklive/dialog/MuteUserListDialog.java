/*
 * Shows a paged bottom-sheet list of users muted in the current live session, identified through
 * LiveDataHolder, and lets each one be unmuted. onViewCreated builds the RecyclerView and adapter
 * once and clears the list, and onStart then requests the first page. The adapter's load-more
 * module asks for the following pages, and both kinds of request go through loadData, which keeps
 * the shared offset field. Tapping a row's relieve button sends setCanTalk and removes the row on
 * success. Empty or failed loads swap in an empty view, and the failed one retries when clicked.
 */
package com.rensatro.tklive.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensatro.tklive.common.RecycleViewItemDivider;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastErrorCallback;
import com.rensatro.tklive.http.ToastResultCallback;
import com.rensatro.tklive.util.AppUtils;
import com.rensatro.tklive.model.BaseResult;
import com.rensatro.tklive.model.ListModel;
import com.rensatro.tklive.model.UserInfo;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.landalin.xlib.http.HttpManager;
import com.wxbocai.live.R;

import java.util.HashMap;

public class MuteUserListDialog extends BaseBottomSheetDialogFragment {
    private MuteUserAdapter adapter;
    /**
     * The offset of the last page the server sent. It is sent back as the third argument of
     * getProhibitedSpeakers on the next request.
     */
    private int offset = 0;

    /**
     * Only btnRelieve is registered as a child click view in MuteUserAdapter, so each call here is
     * an unmute request for the tapped row.
     */
    private OnItemChildClickListener itemChildClickListener = (adapter, view, position) -> {
        onRelieveClick(adapter, view, position);
    };

    private OnLoadMoreListener loadMoreListener = () -> {
        onLoadMoreRequested();
    };

    /**
     * Builds a fresh empty view on each call. The failure variant reloads from the first page when
     * clicked, and the no-data variant clears any listener so tapping it does nothing.
     */
    private View createEmptyView(boolean failed) {
        View emptyView = getLayoutInflater().inflate(R.layout.view_empty, null);
        TextView tvText = emptyView.findViewById(R.id.tvText);
        if (failed) {
            tvText.setText("加载失败，请点击重试");
            emptyView.setOnClickListener(v -> {
                onRetryClick(v);
            });
        } else {
            emptyView.setOnClickListener(null);
            tvText.setText("暂无被禁言用户");
        }
        return emptyView;
    }

    /**
     * Both calls are bound to the dialog lifecycle, so a response that arrives after the matching
     * end event is not delivered. `refresh` asks for the first page again.
     */
    private void loadData(boolean refresh) {
        if (refresh) {
            offset = 0;
        }
        HttpManager.getInstance()
                .create(Api.class)
                .getProhibitedSpeakers(LiveDataHolder.liveId, LiveDataHolder.wid, offset)
                .compose(refresh ? HttpManager.refreshTransformer() : AppUtils.schedulerTransformer())
                .compose(HttpManager.commonTransformer())
                .compose(getLifecycleProvider().bindToLifecycle())
                .subscribe(new ToastResultCallback<ListModel<UserInfo>>() {
                    @Override
                    protected void onResult(boolean success, @Nullable ListModel<UserInfo> data, @Nullable Exception t) {
                        if (success) {
                            // Returns before `offset` is stored, so a zero-total response leaves
                            // the previous value in place.
                            if (data.getTotal() == 0) {
                                adapter.setEmptyView(createEmptyView(false));
                                return;
                            }

                            // The server's offset decides between replacing and appending. A
                            // response with offset 1, as after a refresh, replaces the rows and
                            // turns load-more off if the page does not fill the screen. Any other
                            // value, such as 2 on the next scroll, appends.
                            offset = data.getOffset();
                            if (offset == 1) {
                                adapter.setList(data.getList());
                                adapter.getLoadMoreModule().checkDisableLoadMoreIfNotFullPage();
                            } else {
                                adapter.addData(data.getList());
                            }

                            // hasMore keeps paging open. Without it, loadMoreEnd stops further
                            // load-more requests.
                            if (data.getHasMore()) {
                                adapter.getLoadMoreModule().loadMoreComplete();
                            } else {
                                adapter.getLoadMoreModule().loadMoreEnd(false);
                            }
                        } else {
                            // A failure with no rows yet shows the retry view. With rows already
                            // listed, it only marks the load-more footer as failed and keeps the
                            // rows.
                            if (adapter.getItemCount() == 0) {
                                adapter.setEmptyView(createEmptyView(true));
                            } else {
                                adapter.getLoadMoreModule().loadMoreFail();
                            }
                        }
                    }
                });
    }

    /**
     * Takes no arguments, because the session ids are read from LiveDataHolder when each request
     * is made.
     */
    public static MuteUserListDialog newInstance() {
        MuteUserListDialog dialog = new MuteUserListDialog();
        return dialog;
    }

    private void onRetryClick(View v) {
        loadData(true);
    }

    private void onRelieveClick(BaseQuickAdapter adapter, View view, int position) {
        // The wid and live_id values are read from LiveDataHolder at click time, not when the list
        // was loaded.
        UserInfo userInfo = (UserInfo) adapter.getItem(position);
        HashMap<String, String> params = new HashMap<>();
        params.put("wid", LiveDataHolder.wid);
        params.put("live_id", LiveDataHolder.liveId);
        params.put("set_user_id", userInfo.getId());
        params.put("can_speak", "1");
        relieveMute(params, position);
    }

    private void onLoadMoreRequested() {
        loadData(false);
    }

    /**
     * `position` is the row index at tap time. Its user's row is removed when the request
     * succeeds. Once the count reaches zero, the "no muted users" empty view replaces the list.
     */
    private void relieveMute(HashMap<String, String> params, int position) {
        // The user is looked up before the request so that the removal on success targets that
        // object, even if rows before it were removed in the meantime.
        UserInfo user = adapter.getItem(position);
        HttpManager.getInstance()
                .create(Api.class)
                .setCanTalk(params)
                .compose(HttpManager.commonTransformer())
                .compose(getLifecycleProvider().bindToLifecycle())
                .subscribe(new ToastErrorCallback<BaseResult>() {
                    @Override
                    protected void onSuccess(@NonNull BaseResult result) {
                        ToastUtils.showShort("已解除该用户禁言");
                        adapter.remove(user);
                        if (adapter.getItemCount() == 0) {
                            adapter.setEmptyView(createEmptyView(false));
                        }
                    }
                });
    }

    @NonNull
    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container) {
        return inflater.inflate(R.layout.dialog_mute_user_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the dialog reloads from page one.
        loadData(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The RecyclerView, divider, adapter and listeners are set up only while no adapter exists
        // yet.
        if (adapter == null) {
            RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Vertical divider with thickness argument 1 and colour #f5f4f9.
            // setShowLastDivider(false) leaves it off after the last row.
            RecycleViewItemDivider divider = new RecycleViewItemDivider(getContext(), LinearLayoutManager.VERTICAL, 1, Color.parseColor("#f5f4f9"));
            divider.setShowLastDivider(false);
            recyclerView.addItemDecoration(divider);
            recyclerView.setAdapter(adapter = new MuteUserAdapter());

            adapter.setOnItemChildClickListener(itemChildClickListener);
            adapter.getLoadMoreModule().setOnLoadMoreListener(loadMoreListener);
        }
        // Empties the rows so that onStart's refresh fills the list from scratch.
        adapter.setList(null);
    }

    @Override
    protected float getHeightRatio() {
        return 0.65f;
    }

    /**
     * Implementing LoadMoreModule makes getLoadMoreModule available to the dialog's paging code.
     * The adapter starts with null data.
     */
    static class MuteUserAdapter extends BaseQuickAdapter<UserInfo, BaseViewHolder> implements LoadMoreModule {
        MuteUserAdapter() {
            super(R.layout.adapter_mute_user, null);
            addChildClickViewIds(R.id.btnRelieve);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, UserInfo item) {
            // Glide loads the user's thumbnail into ivAvatar and shows default_avatar when loading
            // fails.
            com.bumptech.glide.Glide.with(helper.itemView.getContext())
                    .load(item.getThumb_pic())
                    .error(R.mipmap.default_avatar)
                    .into((ImageView) helper.getView(R.id.ivAvatar));

            helper.setText(R.id.tvUserName, item.getName());
        }
    }
}
