/*
 * Shows one strategy article as HTML. onCreate sets the toolbar title from the title extra,
 * enables JavaScript on the web view, then requests the detail for the id extra. ContentExtractor
 * swaps the response data for its content string, and only a non-empty result is loaded into the
 * web view.
 */
package com.rensatro.tklive.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastErrorCallback;
import com.rensatro.tklive.model.CommonResult;
import com.landalin.xlib.http.HttpManager;
import com.landalin.xlib.toolbar.ToolbarConfig;
import com.wxbocai.live.R;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class LiveStrategyDetailActivity extends BaseActivity {
   private final Lazy<WebView> webViewLazy;

   public LiveStrategyDetailActivity() {
      // Deferred to first use so findViewById is not called while the activity is still being
      // constructed.
      this.webViewLazy = LazyKt.lazy(() -> (WebView) LiveStrategyDetailActivity.this.findViewById(R.id.webView));
   }

   private final void loadStrategy() {
      String idExtra = this.getIntent().getStringExtra("id");
      // A missing id extra becomes an empty string rather than null in the request.
      String strategyId = idExtra == null ? "" : idExtra;
      HttpManager.getInstance().create(Api.class).getStrategyDetail(strategyId)
            .flatMap(ContentExtractor.INSTANCE)
            .compose(HttpManager.schedulersTransformer())
            .compose(this.getLifecycleProvider().bindToLifecycle())
            .subscribe(new ToastErrorCallback<CommonResult>() {
               @Override
               protected void onSuccess(CommonResult result) {
                  // The subscription is bound to this activity's lifecycle, and the empty string
                  // ContentExtractor produces for a missing or null content key is not rendered.
                  if (result.getData().length() > 0) {
                     LiveStrategyDetailActivity.this.renderHtml(result.getData());
                  }
               }
            });
   }

   private final void renderHtml(String htmlContent) {
      // The MIME type carries the UTF-8 charset so non-ASCII text decodes correctly; with a null
      // base URL relative links have nothing to resolve against.
      this.getWebView().loadDataWithBaseURL(null, htmlContent, "text/html;charset=UTF-8", "utf-8", null);
   }

   @Override
   @SuppressLint({"SetJavaScriptEnabled"})
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      TextView titleView = this.mIToolbar.getTitleTextView();
      titleView.setText(this.getIntent().getStringExtra("title"));
      WebSettings settings = this.getWebView().getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDefaultTextEncodingName("utf-8");
      this.loadStrategy();
   }

   @Override
   public void configure(ToolbarConfig config) {
      super.configure(config);
      config.showToolbar = true;
      config.showBackButton = true;
   }

   private final WebView getWebView() {
      return this.webViewLazy.getValue();
   }

   @Override
   protected int getLayoutId() {
      return R.layout.activity_live_strategy_detail;
   }
}
