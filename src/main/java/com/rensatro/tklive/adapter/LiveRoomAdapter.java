/*
 * Binds LiveRoom entries from the list held by RVBaseAdapter into rows inflated from
 * AdapterLiveRoomBinding. Each row gets a rounded Glide cover and one of four status layouts for
 * the start-live button and status line. onCreateViewHolder inflates and wraps a row.
 * onBindViewHolder fills it and installs one click handler on five views; the handler maps the
 * clicked view to an action code and passes it, with the bound item, to the OnRoomClickListener
 * given at construction. The shared DateChecker decides whether a scheduled start falls on
 * tomorrow's date.
 */
package com.rensatro.tklive.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rensatro.tklive.DimenUtils;
import com.rensatro.tklive.databinding.AdapterLiveRoomBinding;
import com.rensatro.tklive.model.LiveRoom;
import com.blankj.utilcode.util.TimeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.wxbocai.live.R;

import java.util.Calendar;

public final class LiveRoomAdapter extends RVBaseAdapter<LiveRoomAdapter.ViewHolder, LiveRoom> {
    public interface OnRoomClickListener {

        /**
         * item is the LiveRoom captured when the handler was installed during binding.
         */
        void onItemClick(View v, int action, LiveRoom item);

    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final AdapterLiveRoomBinding binding;

        public ViewHolder(AdapterLiveRoomBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public final AdapterLiveRoomBinding getBinding() {
            return this.binding;
        }

    }

    public static final class DateChecker {
        private DateChecker() {
        }

        /**
         * millis is epoch milliseconds. Year and day-of-year must both match, because a
         * day-of-year number repeats every year.
         */
        public final boolean isTomorrow(long millis) {
            // Adding one DAY_OF_YEAR from now rolls over the year, so on 31 December tomorrow is
            // day 1 of the next year.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            int tomorrowDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            int tomorrowYear = calendar.get(Calendar.YEAR);
            // The same Calendar is reused, and setTimeInMillis keeps its time zone, so both dates
            // are read in the default zone.
            calendar.setTimeInMillis(millis);
            return tomorrowYear == calendar.get(Calendar.YEAR)
                    && tomorrowDayOfYear == calendar.get(Calendar.DAY_OF_YEAR);
        }

    }

    /**
     * Set once at construction and shared by every click handler installed in onBindViewHolder.
     */
    private final OnRoomClickListener listener;

    public static final DateChecker companion = new DateChecker();

    public LiveRoomAdapter(OnRoomClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem returns null outside the list, but RecyclerView binds only positions below
        // getItemCount, which is that list's size.
        final LiveRoom item = getItem(position);
        Context context = holder.itemView.getContext();
        Glide.with(context)
                .load(item.getPic_path())
                .placeholder(R.drawable.default_image)
                .transform(new CenterCrop(), new RoundedCorners(DimenUtils.dp(4)))
                .into(holder.getBinding().ivCover);
        boolean isTomorrow = false;
        boolean isToday = false;
        holder.getBinding().tvTitle.setText(item.getTitle());
        holder.getBinding().tvPlatform.setText(item.getMerchant_name());

        // Branches are checked in priority order: rebroadcast wins even when live_status is 1,
        // then live, then a scheduled start_time, then the plain start button. Each branch sets
        // tvStatus visibility and all three tvStartLive properties, because a recycled row may
        // still show another branch's values.
        if (item.is_trans()) {
            holder.getBinding().tvStatus.setVisibility(View.VISIBLE);
            holder.getBinding().tvStatus.setText(String.format("正在转播“%s”的直播间", item.getBe_trans_live_name()));
            holder.getBinding().tvStartLive.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.icon_start_live_zb, 0, 0);
            holder.getBinding().tvStartLive.setTextColor(ContextCompat.getColor(context, R.color.primary));
            holder.getBinding().tvStartLive.setText("转播中");
        } else if (item.getLive_status() == 1) {
            holder.getBinding().tvStatus.setVisibility(View.GONE);
            holder.getBinding().tvStartLive.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.icon_start_live_ing, 0, 0);
            holder.getBinding().tvStartLive.setTextColor(ContextCompat.getColor(context, R.color.primary));
            holder.getBinding().tvStartLive.setText("直播中");
        } else if (item.getStart_time() != 0L) {
            // The factor 1000 turns the stored value into the epoch milliseconds that TimeUtils
            // and isTomorrow take; 90 becomes 90000.
            long startTime = item.getStart_time() * 1000;
            // isTomorrow is checked only when isToday returns false, so at most one flag is set.
            if (TimeUtils.isToday(startTime)) {
                isToday = true;
            } else {
                if (companion.isTomorrow(startTime)) {
                    isTomorrow = true;
                }
            }
            String statusText;
            // Today and tomorrow show only HH:mm after a word prefix; any other date, earlier or
            // later, falls to the MM/dd HH:mm form.
            if (isToday) {
                statusText = "今天" + TimeUtils.millis2String(startTime, TimeUtils.getSafeDateFormat("HH:mm")) + "开播";
            } else if (isTomorrow) {
                statusText = "明天" + TimeUtils.millis2String(startTime, TimeUtils.getSafeDateFormat("HH:mm")) + "开播";
            } else {
                statusText = TimeUtils.millis2String(startTime, TimeUtils.getSafeDateFormat("MM/dd HH:mm")).toString() + "开播";
            }
            holder.getBinding().tvStatus.setText(statusText);
            holder.getBinding().tvStatus.setVisibility(View.VISIBLE);
            holder.getBinding().tvStartLive.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.icon_start_live, 0, 0);
            holder.getBinding().tvStartLive.setTextColor(ContextCompat.getColor(context, R.color.text_black));
            holder.getBinding().tvStartLive.setText("开播");
        } else {
            holder.getBinding().tvStatus.setVisibility(View.GONE);
            holder.getBinding().tvStartLive.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.icon_start_live, 0, 0);
            holder.getBinding().tvStartLive.setTextColor(ContextCompat.getColor(context, R.color.text_black));
            holder.getBinding().tvStartLive.setText("开播");
        }
        holder.getBinding().tvForecast.setTextColor(ContextCompat.getColor(context, R.color.text_black));
        holder.getBinding().tvForecast.setText("预告");
        // TextUtils.isEmpty treats null as empty, so a missing statistic URL also hides the
        // button.
        if (TextUtils.isEmpty(item.getStatistic_url())) {
            holder.getBinding().tvStatistics.setVisibility(View.GONE);
        } else {
            holder.getBinding().tvStatistics.setVisibility(View.VISIBLE);
        }

        // action: 0 start live, 1 forecast, 2 action view, 3 item, 4 statistics
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Defaults to 3; layoutItem and any view not matched below both keep this code.
                int action = 3;
                if (v != holder.getBinding().layoutItem) {
                    if (v == holder.getBinding().tvStartLive) {
                        action = 0;
                    } else if (v == holder.getBinding().tvForecast) {
                        action = 1;
                    } else if (v == holder.getBinding().viewAction) {
                        action = 2;
                    } else if (v == holder.getBinding().tvStatistics) {
                        action = 4;
                    }
                }
                listener.onItemClick(v, action, item);
            }
        };
        // Each bind replaces the listeners on the recycled views, so a click never reports an item
        // from an earlier bind.
        holder.getBinding().layoutItem.setOnClickListener(clickListener);
        holder.getBinding().tvStartLive.setOnClickListener(clickListener);
        holder.getBinding().tvForecast.setOnClickListener(clickListener);
        holder.getBinding().viewAction.setOnClickListener(clickListener);
        holder.getBinding().tvStatistics.setOnClickListener(clickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToParent is false because RecyclerView attaches the view itself; parent is still
        // passed so layout params are built for it.
        AdapterLiveRoomBinding binding = AdapterLiveRoomBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new ViewHolder(binding);
    }

}
