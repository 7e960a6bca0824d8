/*
 * Builds each screen as a vertical column of a title bar, a grey divider and the subclass's
 * content, driven by hooks that do nothing unless overridden. onCreate asks the hooks for content,
 * fills one PageConfig through every configure hook and builds a TitleBar from it. It then
 * notifies the plugins and calls initData. A plugin added before creation is notified at the end
 * of onCreate, one added later at once, and all are told of destruction before super.onDestroy.
 */
package com.landalin.xlib.base.activity;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.landalin.xlib.config.ActivityConfig;
import com.landalin.xlib.config.TitleBarConfig;
import com.landalin.xlib.plugin.BaseActivityPlugin;
import com.landalin.xlib.toolbar.IToolbar;
import com.landalin.xlib.toolbar.ToolbarConfig;
import com.landalin.xlib.ui.PageConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity: content from a view binding or a layout id under a title bar set up by the
 * configure hooks, and plugins told of its creation and destruction.
 * <p>
 * In onCreate: the binding hooks (inflateBinding, initBinding, initViewBinding), then the content
 * (getContentView, getRootView, getContentRoot, createContentView, else getLayoutId), then every
 * configure hook with one config, then the title bar, plugins and initData.
 */
public abstract class AbsBaseActivity extends AppCompatActivity {

    /**
     * This and the two fields below point at the same TitleBar and stay null until onCreate has
     * set the content view, so the configure hooks cannot use them.
     */
    protected IToolbar mIToolbar;
    /** The title bar under its other names. */
    protected IToolbar titleBar, toolbar;

    private final List<BaseActivityPlugin> plugins = new ArrayList<>();
    /**
     * Set once onCreate has built the view, after which addPlugin notifies new plugins itself.
     */
    private boolean created;

    protected int getLayoutId() {
        return 0;
    }

    protected View getContentView() {
        return null;
    }

    protected View getRootView() {
        return null;
    }

    protected View getContentRoot() {
        return null;
    }

    protected View createContentView() {
        return null;
    }

    protected void inflateBinding() {
    }

    protected void initBinding() {
    }

    protected void initViewBinding() {
    }

    protected void initData() {
    }

    protected void configure(ActivityConfig config) {
    }

    protected void configure(ToolbarConfig config) {
    }

    protected void configure(PageConfig config) {
    }

    protected void configToolbar(ToolbarConfig config) {
    }

    protected void applyConfig(ActivityConfig config) {
    }

    protected void applyConfig(ToolbarConfig config) {
    }

    protected void onConfigure(ActivityConfig config) {
    }

    protected void setupConfig(TitleBarConfig config) {
    }

    protected void configureTitleBar(TitleBarConfig config) {
    }

    protected void onTitleRightBtnClick(View v) {
    }

    public void addPlugin(BaseActivityPlugin plugin) {
        plugins.add(plugin);
        // Before creation the plugin is only stored, and the loop in onCreate notifies it later.
        if (created) {
            plugin.onCreate(this);
        }
    }

    public void setShareHandler(BaseActivityPlugin handler) {
        addPlugin(handler);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateBinding();
        initBinding();
        initViewBinding();
        // The first non-null candidate wins. A layout id is inflated only when all four view hooks
        // return null, and with no parent the layout's root layout params are dropped.
        View content = getContentView();
        if (content == null) content = getRootView();
        if (content == null) content = getContentRoot();
        if (content == null) content = createContentView();
        if (content == null && getLayoutId() != 0) {
            content = getLayoutInflater().inflate(getLayoutId(), null);
        }

        // One object serves every hook, and the casts choose which overload runs, since overloads
        // are picked by static type. Hooks run in this order, so a later one can override values
        // an earlier one set.
        PageConfig config = new PageConfig();
        configure((ActivityConfig) config);
        configure((ToolbarConfig) config);
        configure(config);
        configToolbar(config);
        applyConfig((ActivityConfig) config);
        applyConfig((ToolbarConfig) config);
        onConfigure(config);
        setupConfig(config);
        configureTitleBar(config);
        // The white theme is applied after all hooks, overriding any colours they set.
        if (config.isNeedEnableWhiteTheme) {
            config.backgroundColor = Color.WHITE;
            config.titleColor = Color.BLACK;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TitleBar bar = new TitleBar(config);
        root.addView(bar.toolbar);
        View line = new View(this);
        line.setBackgroundColor(0xFFEEEEEE);
        // The divider follows the title bar's visibility, so a hidden bar hides it too; its height
        // is lineHeight pixels, zero by default.
        line.setVisibility(bar.toolbar.getVisibility());
        root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, config.lineHeight));
        if (content != null) {
            // Height 0 with weight 1 makes the content fill the space left under the bar and
            // divider.
            root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        setContentView(root);
        if (config.isNeedSetStatusBarColor) {
            getWindow().setStatusBarColor(config.backgroundColor);
        }
        mIToolbar = titleBar = toolbar = bar;

        created = true;
        // Iterates a copy because a plugin that adds another in its onCreate changes the list;
        // addPlugin already notifies that new one, since created is true.
        for (BaseActivityPlugin plugin : new ArrayList<>(plugins)) {
            plugin.onCreate(this);
        }
        initData();
    }

    @Override
    protected void onDestroy() {
        for (BaseActivityPlugin plugin : plugins) {
            plugin.onDestroy();
        }
        super.onDestroy();
    }

    private final class TitleBar implements IToolbar {
        final Toolbar toolbar = new Toolbar(AbsBaseActivity.this);
        final TextView title = new TextView(AbsBaseActivity.this);
        final TextView right = new TextView(AbsBaseActivity.this);

        TitleBar(ActivityConfig c) {
            toolbar.setBackgroundColor(c.backgroundColor);
            toolbar.setContentInsetsAbsolute(0, 0);
            // A set back flag or a non-null title makes the bar visible even when no show flag is
            // set.
            boolean back = c.showBack || c.showBackButton || c.backEnabled;
            boolean shown = c.showTitleBar || c.showToolbar || c.titleBarEnabled || back || c.title != null;
            toolbar.setVisibility(shown ? View.VISIBLE : View.GONE);
            if (back) {
                // mutate keeps the tint from reaching other users of the same drawable.
                Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(AbsBaseActivity.this,
                        androidx.appcompat.R.drawable.abc_ic_ab_back_material).mutate());
                DrawableCompat.setTintList(icon, ColorStateList.valueOf(c.titleColor));
                toolbar.setNavigationIcon(icon);
                toolbar.setNavigationOnClickListener(v -> onBackPressed());
            }
            title.setText(c.title);
            title.setTextColor(c.titleColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            toolbar.addView(title, new Toolbar.LayoutParams(Gravity.CENTER));
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            right.setPadding(pad, 0, pad, 0);
            right.setGravity(Gravity.CENTER);
            right.setText(c.rightButtonText);
            right.setTextColor(c.rightButtonTextColor);
            right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            right.setVisibility(c.showRightButton ? View.VISIBLE : View.GONE);
            right.setOnClickListener(AbsBaseActivity.this::onTitleRightBtnClick);
            Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
            toolbar.addView(right, lp);
            // The bar is 48 dp tall, e.g. 96 px at density 2, and the right button has 12 dp of
            // padding on each side.
            toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (48 * getResources().getDisplayMetrics().density)));
        }

        @Override
        public Toolbar getToolbar() {
            return toolbar;
        }

        @Override
        public TextView getTitleTextView() {
            return title;
        }

        @Override
        public View getTitleRightBtn() {
            return right;
        }
    }
}
