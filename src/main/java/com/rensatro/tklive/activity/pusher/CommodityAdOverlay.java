/*
 * Shows the live room's visible commodities as a draggable column of thumbnails over the given
 * container, and reports changes as events on the event bus. setup must run first: it turns a
 * percent position into pixels and fills the column with shown commodities sorted by order_num.
 * Later addCommodity and removeCommodity calls insert or remove single thumbnails, found by a tag
 * built from product type and id, and the column leaves the container once it empties. Dragging
 * updates the pixel position and, after 3 seconds without another drag end, posts it back as
 * percentages. Commodity list changes post a products JSON that also carries the position and each
 * item's place in the column.
 */
package com.rensatro.tklive.activity.pusher;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.rensatro.tklive.AppConstants;
import com.rensatro.tklive.DimenUtils;
import com.rensatro.tklive.common.BaseTouchListener;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.fragment.CommodityADFragment;
import com.rensatro.tklive.model.Commodity;
import com.rensatro.tklive.model.Position;
import com.rensatro.tklive.util.AppUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.landalin.xlib.eventbus.EventBus;
import com.landalin.xlib.eventbus.EventPoster;
import com.landalin.xlib.http.request.RequestParams;
import com.wxbocai.live.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public final class CommodityAdOverlay implements CommodityADFragment.CommodityAdListener {

    /**
     * Parent the column is added to and removed from; createLayout gives the column
     * ConstraintLayout parameters, so this is expected to be a ConstraintLayout.
     */
    private final ViewGroup container;
    /**
     * Last list given to setup, or to onCommodityListChanged with sendInfo true; getCommodities
     * returns it.
     */
    private List<? extends Commodity> commodities;
    /**
     * The column of thumbnails, or null while none is in the container; each child carries a tag
     * from getItemTag.
     */
    private LinearLayout commodityLayout;
    /**
     * Column position in pixels, used as its translation and converted back to percent of the
     * screen for reports; it is null until setup runs.
     */
    private Position currentPosition;

    /**
     * Screen size read once when the overlay is built and used for both percent conversions.
     */
    private final int screenWidth = ScreenUtils.getScreenWidth();
    private final int screenHeight = ScreenUtils.getScreenHeight();
    /**
     * Drag handling from BaseTouchListener on the column; only the start and the end of a drag do
     * anything here.
     */
    private final BaseTouchListener dragListener = new BaseTouchListener() {
        @Override
        protected void onDragEnd(View v) {
            // The view's final coordinates become the new position, which later reports convert to
            // percent.
            currentPosition.left = v.getX();
            currentPosition.top = v.getY();
            // report the new position once dragging has settled for 3 seconds
            if (handler.hasMessages(0)) {
                handler.removeMessages(0);
            }
            handler.sendEmptyMessageDelayed(0, 3000);
        }

        @Override
        protected void onDragStart(View v) {
            v.bringToFront();
        }

        @Override
        protected void onDragMove(View v, float dx, float dy) {
        }
    };

    /**
     * Only message 0 is ever sent, and any message runs reportPosition; the queued message also
     * acts as the pending-report flag that flushPendingReport checks.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            reportPosition();
            return true;
        }
    });
    /**
     * One click listener shared by every column that ensureLayoutAdded builds.
     */
    private final View.OnClickListener clickListener = new AdClickListener();

    public CommodityAdOverlay(ViewGroup viewContainer) {
        this.container = viewContainer;
    }

    /**
     * Builds an empty vertical column pinned to the parent's top-left and moved to currentPosition
     * by translation, so setup must have set that position first; the LayoutTransition animates
     * thumbnails being added and removed.
     */
    private LinearLayout createLayout() {
        final LinearLayout layout = new LinearLayout(container.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutTransition(new LayoutTransition());
        layout.setBackground(AppUtils.createRoundRectDrawable(Color.parseColor("#3f000000"),
                DimenUtils.dp2px(4)));
        int padding = DimenUtils.dp2px(3);
        // No bottom padding, because each thumbnail already carries a 3dp bottom margin.
        layout.setPadding(padding, padding, padding, 0);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        layout.setLayoutParams(params);
        layout.setTranslationX(currentPosition.left);
        layout.setTranslationY(currentPosition.top);

        return layout;
    }

    /**
     * Inflates one 78dp square thumbnail with its image, price text and discount badge.
     */
    private View createItemView(Commodity commodity) {
        View itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.view_commodity_ad_item,
                null);
        ImageView pic = itemView.findViewById(R.id.ivPic);
        TextView tvAmount = itemView.findViewById(R.id.tvAmount);
        ImageView ivDiscount = itemView.findViewById(R.id.ivTag);
        Glide.with(container).load(commodity.pic)
                .placeholder(R.drawable.default_image)
                .transform(new CenterCrop(), new RoundedCorners(DimenUtils.dp2px(3)))
                .into(pic);
        tvAmount.setText(getPriceText(commodity));
        // removeItemView and getItemIndex find the thumbnail again by this tag.
        itemView.setTag(getItemTag(commodity));

        int w = DimenUtils.dp2px(78);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
        params.bottomMargin = DimenUtils.dp2px(3);
        itemView.setLayoutParams(params);

        Commodity.WelfareTypes welfareTypes = commodity.welfares;
        // The discount badge is made visible only when a flash sale is flagged; otherwise its
        // visibility stays as inflated.
        if (welfareTypes != null && welfareTypes.sale != null && welfareTypes.sale.show) {
            ivDiscount.setVisibility(View.VISIBLE);
        }
        return itemView;
    }

    /**
     * Writes top and left as percent of the screen, then one entry for each commodity in the given
     * list, hidden ones included; for example, a top of 400 px on a 2000 px tall screen gives
     * 20.0.
     */
    private String buildProductsJson(List<? extends Commodity> commodities) {
        JSONStringer json = new JSONStringer();
        try {
            json.object()
                    .key("top")
                    .value((double) (currentPosition.top * 100f) / screenHeight)
                    .key("left")
                    .value((double) (currentPosition.left * 100f) / screenWidth);

            json.key("products");
            json.array();
            for (Commodity commodity : commodities) {
                // order_num comes from the thumbnail's current index in the column rather than
                // from the commodity's own field, and is 9999 for hidden ones.
                json.object()
                        .key("id")
                        .value(commodity.id)
                        .key("is_show")
                        .value(commodity.is_show)
                        .key("product_type")
                        .value(commodity.product_type)
                        .key("order_num")
                        .value(getItemIndex(commodity))
                        .endObject();
            }
            json.endArray();

            json.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Same percent conversion as buildProductsJson, without the products.
     */
    private String buildPositionJson() {
        JSONStringer json = new JSONStringer();
        try {
            json.object()
                    .key("top")
                    .value((double) (currentPosition.top * 100f) / screenHeight)
                    .key("left")
                    .value((double) (currentPosition.left * 100f) / screenWidth)
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private String getItemTag(Commodity commodity) {
        // For example, type 2 and id 15 give "2_O_15"; the pair must be unique within the column
        // for lookups to find the right view.
        return commodity.product_type + "_O_" + commodity.id;
    }

    /**
     * Picks the label in order: the drainage flag comes first, then an active flash sale, then a
     * rule for each product_type; cases that set nothing keep the default label.
     */
    private String getPriceText(Commodity commodity) {
        String price = "免费";
        if (commodity.is_drainage) {
            price = "0元提货";
        } else {
            Commodity.WelfareTypes welfareTypes = commodity.welfares;
            if (welfareTypes != null && welfareTypes.sale != null && welfareTypes.sale.show) {
                price = String.format("￥%s", welfareTypes.sale.info.flash_sale_price);
            } else {
                // For example, type 3 with price 50 yields "50" followed by a fixed suffix; types
                // without a case show the plain price with a currency sign.
                switch (commodity.product_type) {
                    case 2:
                        price = String.format("￥%s", commodity.actual_amount);
                        break;
                    case 3:
                        price = String.format("%s 兑换券", commodity.price);
                        break;
                    case 6:
                    case 7:
                        // For types 6 and 7, pay_type 0 keeps the default label, 2 uses a fixed
                        // label, and any value other than 0, 1 or 2 returns null.
                        switch (commodity.pay_type) {
                            case 0:
                                break;
                            case 1:
                                price = String.format("￥%s", commodity.price);
                                break;
                            case 2:
                                price = "加密";
                                break;
                            default:
                                price = null;
                        }
                        break;
                    case 8:
                        // Type 8 shows a price only when self_type is non-zero.
                        if (commodity.self_type != 0) {
                            price = String.format("￥%s", commodity.price);
                        }
                        break;
                    default:
                        price = String.format("￥%s", commodity.price);
                }

            }
        }
        return price;
    }

    // position of the commodity's view in the overlay; hidden or missing ones get 9999
    private int getItemIndex(Commodity commodity) {
        if (commodity.is_show) {
            // Walks the column's children from the top, so the index is the thumbnail's visual
            // place.
            for (int i = 0, count = commodityLayout.getChildCount(); i < count; ++i) {
                View childView = commodityLayout.getChildAt(i);
                if (getItemTag(commodity).equals(childView.getTag().toString())) {
                    return i;
                }
            }
        }
        return 9999;
    }

    /**
     * Posts the products JSON as content of type "6" through SEND_LIVE_CONTENT; liveId fills both
     * live_id and video_id.
     */
    private void sendLiveContent(String content) {
        Map<String, String> data = new HashMap<>();
        data.put("live_id", LiveDataHolder.liveId);
        data.put("video_id", LiveDataHolder.liveId);
        data.put("wid", LiveDataHolder.wid);
        data.put("group_id", LiveDataHolder.groupId);
        data.put("unid", LiveDataHolder.unid);
        data.put("type", "6");
        data.put("content", content);
        EventPoster poster = EventBus.with(AppConstants.SEND_LIVE_CONTENT);
        poster.setValues(data, RequestParams.DEFAULT);
        poster.post();
    }

    /**
     * Runs only from the handler: after 3 seconds without a new drag end, or at once through
     * flushPendingReport.
     */
    private void reportPosition() {
        Map<String, String> data = new HashMap<>();
        data.put("live_id", LiveDataHolder.liveId);
        data.put("wid", LiveDataHolder.wid);
        data.put("group_id", LiveDataHolder.groupId);
        data.put("unid", LiveDataHolder.unid);
        data.put("content", buildPositionJson());
        EventPoster poster = EventBus.with(AppConstants.REPORT_POSITION);
        poster.setValues(data, RequestParams.DEFAULT);
        poster.post();
    }

    @Override
    public void onCommodityListChanged(List<? extends Commodity> commodities, boolean sendInfo) {
        // With sendInfo false nothing happens, and the stored list is not replaced either.
        if (sendInfo) {
            this.commodities = commodities;
            // An empty list sends an empty content string instead of JSON, so no position goes
            // with it.
            sendLiveContent(commodities.isEmpty() ? "" : buildProductsJson(commodities));
        }
    }

    /**
     * Removes the thumbnail with the commodity's tag; once the last one is gone, the column leaves
     * the container and the field is cleared, so the next add builds a new column at
     * currentPosition.
     */
    private void removeItemView(Commodity commodity) {
        if (commodityLayout != null) {
            View view = commodityLayout.findViewWithTag(getItemTag(commodity));
            commodityLayout.removeView(view);
            if (commodityLayout.getChildCount() == 0) {
                container.removeView(commodityLayout);
                commodityLayout = null;
            }
        }
    }

    /**
     * Creates and attaches the column lazily; calling it while one already exists changes nothing.
     */
    private void ensureLayoutAdded() {
        if (commodityLayout == null) {
            final LinearLayout commodityLayout = createLayout();
            commodityLayout.setOnClickListener(clickListener);
            commodityLayout.setOnTouchListener(dragListener);
            this.commodityLayout = commodityLayout;

            container.addView(commodityLayout);
        }
    }

    @Override
    public void addCommodity(Commodity commodity, int index) {
        ensureLayoutAdded();
        if (commodity.is_show) {
            // The index is the commodity's place among the shown ones; a column built from another
            // list may be shorter, so a place past its end puts the thumbnail last.
            commodityLayout.addView(createItemView(commodity), Math.min(index, commodityLayout.getChildCount()));
        } else {
            removeItemView(commodity);
        }
    }

    @Override
    public void removeCommodity(Commodity commodity) {
        // Only shown commodities are looked up; a hidden one leaves the column unchanged.
        if (commodity.is_show) {
            removeItemView(commodity);
        }
    }

    public List<Commodity> getCommodities() {
        // Returns the stored list itself, cast to List<Commodity>; it is null before setup.
        return (List<Commodity>) commodities;
    }

    /**
     * Only drops the reference and leaves the container untouched, so the next ensureLayoutAdded
     * creates and adds a fresh column.
     */
    public void resetLayout() {
        commodityLayout = null;
    }

    /**
     * If a drag report is still waiting, replaces the delayed message with an immediate one; with
     * nothing pending, nothing is posted.
     */
    public void flushPendingReport() {
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Must run before the column is built or dragged, since both read currentPosition; for
     * example, an adPosition left of 10 on a 1080 px wide screen places the column at 108 px.
     */
    public void setup(List<? extends Commodity> commodities, Position adPosition) {
        this.commodities = commodities;
        currentPosition = new Position();
        // the stored position is in percent of the screen size
        if (adPosition != null) {
            currentPosition.left = adPosition.left / 100f * screenWidth;
            currentPosition.top = adPosition.top / 100f * screenHeight;
        } else {
            // Without a saved position, the column starts 15dp from the left and 80dp from the
            // top.
            currentPosition.left = DimenUtils.dp2px(15);
            currentPosition.top = DimenUtils.dp2px(80);
        }

        // With no commodities the position is still set, but no column is created.
        if (commodities == null || commodities.isEmpty()) {
            return;
        }

        // Only shown commodities become thumbnails, and if none are shown, no column is added.
        final List<Commodity> commodityList = new ArrayList<>();
        for (Commodity commodity : commodities) {
            if (commodity.is_show) {
                commodityList.add(commodity);
            }
        }

        if (commodityList.size() == 0) {
            return;
        }

        ensureLayoutAdded();

        // The copy is sorted by ascending order_num, so thumbnails run top to bottom in that order
        // while the given list keeps its own order.
        Collections.sort(commodityList, OrderComparator.INSTANCE);
        for (Commodity commodity : commodityList) {
            commodityLayout.addView(createItemView(commodity));
        }
    }

    /**
     * Hides the column while keeping it in the container at its position; does nothing when there
     * is no column.
     */
    public void setLayoutVisible(boolean visible) {
        if (commodityLayout != null) {
            commodityLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
