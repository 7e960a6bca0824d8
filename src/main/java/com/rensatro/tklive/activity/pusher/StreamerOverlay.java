/*
 * Runs a draggable scrolling-text overlay inside a container view and reports its layout. bind
 * attaches the click, touch and text listeners and applies a Streamer's style, colours and saved
 * position. A tap opens StreamerConfigDialog, whose callbacks restyle the views live; confirming
 * or finishing a drag ends in sendLayoutEvent. That method turns the view's size and position into
 * screen percentages on the shared streamer and posts them as a SAVE_PLUGIN request. The handler's
 * message 0 delays the post after a drag, and resendLayoutMessage flushes it early.
 */
package com.rensatro.tklive.activity.pusher;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentManager;

import com.rensatro.tklive.AppConstants;
import com.rensatro.tklive.common.BaseTouchListener;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.common.SafeClickListener;
import com.rensatro.tklive.dialog.StreamerConfigDialog;
import com.rensatro.tklive.model.Streamer;
import com.rensatro.tklive.view.MarqueeView;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.landalin.xlib.eventbus.EventBus;
import com.landalin.xlib.eventbus.EventPoster;
import com.landalin.xlib.http.request.RequestParams;
import com.wxbocai.live.R;

import java.util.HashMap;
import java.util.Map;

public final class StreamerOverlay {
    private final FragmentManager fragmentManager;
    private final View container;
    /**
     * Screen size is read once here and used both to store positions as percentages and to turn
     * them back into pixels.
     */
    private final int screenWidth;
    private final int screenHeight;
    private final View streamerView;
    private final MarqueeView marqueeView;
    private final View blockView;
    /**
     * Set by setStyle when the style differs from the held one, and read by onStreamerConfirmed to
     * force a layout post.
     */
    private boolean styleChanged;
    private Streamer streamer;
    private final Handler handler;

    private final SafeClickListener clickListener;
    private final TextWatcher textWatcher;
    private final StreamerConfigDialog.StreamerConfigListener configListener;
    private final BaseTouchListener touchListener;

    public StreamerOverlay(FragmentManager fragmentManager, View viewContainer) {
        this.fragmentManager = fragmentManager;
        this.container = viewContainer;

        this.screenWidth = ScreenUtils.getScreenWidth();
        this.screenHeight = ScreenUtils.getScreenHeight();

        this.streamerView = viewContainer.findViewById(R.id.viewStreamer);

        this.marqueeView = viewContainer.findViewById(R.id.marquee);

        this.blockView = viewContainer.findViewById(R.id.viewBlock);

        // Message 0 is the only message handled: it posts the layout of whatever streamer is held
        // when it fires.
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                if (message.what == 0) {
                    sendLayoutEvent(StreamerOverlay.this.streamer);
                }
                return true;
            }
        });

        this.clickListener = new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                StreamerOverlay.this.showConfigDialog();
            }
        };
        this.textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Empty text is centred, any text starts at the left edge.
                if (TextUtils.isEmpty(charSequence)) {
                    marqueeView.setGravity(Gravity.CENTER);
                } else {
                    marqueeView.setGravity(Gravity.START);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        // Applies each dialog change straight to the views, while the held streamer is only
        // replaced on confirmation.
        this.configListener = new StreamerConfigDialog.StreamerConfigListener() {
            @Override
            public void onContentChanged(CharSequence charSequence) {
                marqueeView.setText(charSequence);
                if (!TextUtils.isEmpty(charSequence)) {
                    // Scrolls to show the end of text wider than the view. Example: text 500 px
                    // wide in a 300 px view scrolls to x = 200.
                    int measureText = (int) marqueeView.getPaint().measureText(charSequence.toString());
                    if (measureText > marqueeView.getWidth()) {
                        marqueeView.scrollTo(measureText - marqueeView.getWidth(), 0);
                    }
                }
            }

            @Override
            public void onBgColorChanged(int color) {
                streamerView.setBackgroundColor(color);
                // The block gets the same colour with its alpha forced to 255, so it is always
                // opaque.
                blockView.setBackgroundColor(ColorUtils.setAlphaComponent(color, 255));
            }

            @Override
            public void onSizeTypeChanged(int sizeType) {
                setMarqueeSpeed(sizeType);
                // The text size comes from Streamer.Type2TextSizes for the given size type.
                marqueeView.setTextSize(Streamer.Type2TextSizes.get(sizeType));
            }

            @Override
            public void onOpenAdPlugin() {
                // Posts the value 1 on the "LiveADPlugin" channel.
                EventPoster poster = EventBus.with("LiveADPlugin");
                poster.setValues(1);
                poster.post();
            }

            @Override
            public void onStreamerConfirmed(Streamer streamer) {
                // Posts only when nothing was held yet, the style was changed through setStyle, or
                // the confirmed streamer's string form differs from the held one's.
                if (StreamerOverlay.this.streamer == null || styleChanged || !TextUtils.equals(String.valueOf(StreamerOverlay.this.streamer), streamer.toString())) {
                    StreamerOverlay.this.streamer = streamer;
                    sendLayoutEvent(streamer);
                }
                startMarqueeIfNeeded();
            }

            @Override
            public void onTextColorChanged(int color) {
                marqueeView.setTextColor(color);
            }
        };
        this.touchListener = new BaseTouchListener() {
            @Override
            protected void onMove(View view, float dx, float dy) {
            }

            @Override
            protected void onRelease(View view) {
                startMarqueeIfNeeded();
                // Send the new position once the view has been left alone for a while
                if (handler.hasMessages(0)) {
                    handler.removeMessages(0);
                }
                // Repeated releases within 3 s keep resetting the timer. Example: releases at 0 s
                // and 1 s give a single post at 4 s.
                handler.sendEmptyMessageDelayed(0, 3000L);
            }

            @Override
            protected void onPress(View view) {
                // Raising the view and stopping the scroll while it is held.
                view.bringToFront();
                marqueeView.stopScroll();
            }
        };
    }

    /**
     * Writes the view's current geometry into the given streamer and posts it with the live ids as
     * a SAVE_PLUGIN request; type is fixed at "2".
     */
    private final void sendLayoutEvent(Streamer streamer) {
        int width = streamerView.getWidth();
        int height = streamerView.getHeight();
        float x = streamerView.getX();
        float y = streamerView.getY();
        // Width and height are stored as percentages of the screen width, left also of the width
        // and top of the height. Example: width 540 on a 1080 px screen gives "50.0".
        streamer.width = String.valueOf((((float) width) * 100.0f) / ((float) screenWidth));
        streamer.height = String.valueOf((((float) height) * 100.0f) / ((float) screenWidth));
        streamer.left = (x * 100.0f) / ((float) screenWidth);
        streamer.top = (y * 100.0f) / ((float) screenHeight);
        Map hashMap = new HashMap();
        String liveId = LiveDataHolder.liveId;
        hashMap.put("video_id", liveId);
        String wid = LiveDataHolder.wid;
        hashMap.put("wid", wid);
        String groupId = LiveDataHolder.groupId;
        hashMap.put("group_id", groupId);
        hashMap.put("type", "2");
        // The content is the streamer's string form, taken after the geometry fields above were
        // written.
        String content = streamer.toString();
        hashMap.put("content", content);
        EventPoster poster = EventBus.request(AppConstants.SAVE_PLUGIN);
        poster.setValues(hashMap, RequestParams.DEFAULT);
        poster.post();
    }

    private final void applyStreamerStyle() {
        Streamer streamer = this.streamer;
        // Style 0 hides the view and returns before text, colours and position are applied. Style
        // 1 is full width without the block; any other style uses SizeUtils.dp2px(240.0f) as width and shows
        // the block.
        if (streamer.style == 0) {
            streamerView.setVisibility(View.GONE);
            return;
        } else if (streamer.style == 1) {
            streamerView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            streamerView.setLayoutParams(streamerView.getLayoutParams());
            streamerView.setVisibility(View.VISIBLE);
            blockView.setVisibility(View.GONE);
            startMarqueeIfNeeded();
        } else {
            streamerView.getLayoutParams().width = SizeUtils.dp2px(240.0f);
            streamerView.setLayoutParams(streamerView.getLayoutParams());
            streamerView.setVisibility(View.VISIBLE);
            blockView.setVisibility(View.VISIBLE);
            startMarqueeIfNeeded();
        }

        // Reached only for visible styles, so a style 0 streamer keeps whatever text and colours
        // the views had.
        setMarqueeSpeed(streamer.sizeType);
        marqueeView.setText(streamer.content);
        marqueeView.setTextSize(Streamer.Type2TextSizes.get(streamer.sizeType));
        marqueeView.setTextColor(Streamer.getColor(streamer.textColor));
        streamerView.setBackgroundColor(Streamer.getColor(streamer.bgColor));
        blockView.setBackgroundColor(ColorUtils.setAlphaComponent(Streamer.getColor(streamer.bgColor), 255));
        // Turns stored percentages back into pixels. Example: left 25 on a 1080 px screen gives a
        // translation of 270.
        streamerView.setTranslationX((streamer.left / 100.0f) * ((float) screenWidth));
        streamerView.setTranslationY((streamer.top / 100.0f) * ((float) screenHeight));
    }

    /**
     * Size type 1 scrolls at 0.4 and 2 at 0.3; any other value gives 0.5.
     */
    private final void setMarqueeSpeed(int sizeType) {
        if (sizeType == 1) {
            marqueeView.setSpeed(0.4f);
        } else if (sizeType != 2) {
            marqueeView.setSpeed(0.5f);
        } else {
            marqueeView.setSpeed(0.3f);
        }
    }

    /**
     * Hands the held streamer to the dialog under "argument_streamer" and pauses scrolling while
     * it is open; changes come back through configListener.
     */
    private final void showConfigDialog() {
        StreamerConfigDialog streamerConfigDialog = new StreamerConfigDialog();
        streamerConfigDialog.setOnStreamerConfigListener(this.configListener);
        Bundle bundle = new Bundle();
        bundle.putSerializable("argument_streamer", this.streamer);
        streamerConfigDialog.setArguments(bundle);
        marqueeView.stopScroll();
        streamerConfigDialog.show(this.fragmentManager, "StreamerConfigDialog");
    }

    private final void startMarqueeIfNeeded() {
        CharSequence text = marqueeView.getText();
        // Null or blank text does not start scrolling.
        if (text == null || kotlin.text.StringsKt.isBlank(text)) {
            return;
        }
        marqueeView.startScroll(2000L);
    }

    /**
     * Must run before setStyle, which reads the held streamer. A null argument is replaced by a
     * new Streamer, and the stored style, colours and position are then applied.
     */
    public final void bind(Streamer streamer) {
        marqueeView.addTextChangedListener(this.textWatcher);
        streamerView.setOnClickListener(this.clickListener);
        streamerView.setOnTouchListener(this.touchListener);
        this.streamer = streamer == null ? new Streamer() : streamer;
        applyStreamerStyle();
    }

    /**
     * Showing respects style 0, which stays hidden.
     */
    public final void setVisible(boolean visible) {
        if (visible) {
            Streamer current = this.streamer;
            if (current == null || current.style != 0) {
                streamerView.setVisibility(View.VISIBLE);
            }
            return;
        }
        // INVISIBLE keeps the view's layout space, unlike the GONE used for style 0.
        streamerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Switches the style on the held streamer and restyles the view. Styles 1 and 2 also open the
     * config dialog, and style 0 posts the layout at once.
     */
    public final void setStyle(int style) {
        this.styleChanged = style != this.streamer.style;
        this.streamer.style = style;
        if (style != 0) {
            if (style != 1) {
                if (style != 2) {
                    // Any style other than 0, 1 or 2 only updates the flag and the field.
                    return;
                }
                streamerView.getLayoutParams().width = SizeUtils.dp2px(240.0f);
                streamerView.setLayoutParams(streamerView.getLayoutParams());
                // Centres the block horizontally. Example: screen 1080 and width 720 give a
                // translation of 180.
                streamerView.setTranslationX((float) (screenWidth - streamerView.getLayoutParams().width) / 2);
                streamerView.setVisibility(View.VISIBLE);
                blockView.setVisibility(View.VISIBLE);
                showConfigDialog();
                return;
            }
            streamerView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            streamerView.setLayoutParams(streamerView.getLayoutParams());
            streamerView.setTranslationX(0.0f);
            streamerView.setVisibility(View.VISIBLE);
            blockView.setVisibility(View.GONE);
            showConfigDialog();
            return;
        }
        // Style 0 needs no dialog, so the hidden layout is posted right away.
        streamerView.setVisibility(View.GONE);
        sendLayoutEvent(this.streamer);
    }

    /**
     * Acts only while a delayed post is pending: it cancels the post and sends it at once,
     * otherwise nothing happens.
     */
    public final void resendLayoutMessage() {
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }
    }

    public final Streamer getStreamer() {
        return this.streamer;
    }
}
