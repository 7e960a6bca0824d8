/*
 * Hosts a web page in a JS-bridge WebView, passing the page the IDs it was opened with and the
 * stored login token (the token only for the app's own origins). onCreate reads the intent extras,
 * sets up the WebView, registers the "userInfo" bridge handler, sets the token cookie and loads
 * the URL. The two nested clients drive the rest: page events enable pull-to-refresh and feed the
 * title bar and its back-stack of titles, and file-chooser requests go to a media or document
 * picker whose result returns through onActivityResult under request code 5173. The refreshing
 * flag and a delayed message together decide when the refresh animation stops.
 */
package com.rensatro.tklive.activity.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rensatro.tklive.activity.BaseActivity;
import com.rensatro.tklive.common.ImageLoaderEngine;
import com.rensatro.tklive.databinding.ActivityCommonWebBinding;
import com.rensatro.tklive.util.PrefStore;
import com.blankj.utilcode.util.LogUtils;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.landalin.xlib.http.HttpManager;
import com.ralrafen.ImagePicker;
import com.ralrafen.MimeTypeUtils;
import com.ralrafen.SelectionCreator;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.wxbocai.live.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class CommonWebActivity extends BaseActivity {

    private static final int MSG_RESET_REFRESH_ANIM = 1;
    /**
     * Ten seconds; if a pull-to-refresh reload has not reached 100% progress by then, the
     * animation is stopped anyway.
     */
    private static final int RESET_REFRESH_ANIM_DELAY = 10 * 1000;
    protected ActivityCommonWebBinding binding;
    protected String url;
    protected String liveId;
    protected String groupId;
    protected String unionId;
    protected String workId;
    private boolean useRefresh;
    protected List<String> titleHistory;
    /**
     * Upload callbacks wait here while a picker is open; onActivityResult answers whichever is set
     * and clears it.
     */
    private ValueCallback<Uri> singleUploadCallback;
    private ValueCallback<Uri[]> multiUploadCallback;
    /**
     * Set by resolveChooserType when a chooser opens and read by extractUris when the result comes
     * back: 1 image, 2 video, 3 image plus video, 0 anything else.
     */
    private int chooserType;
    /**
     * True from a pull-to-refresh until its reload reaches 100% progress or the timeout fires;
     * while set, progress drives the refresh animation instead of the progress bar.
     */
    private boolean refreshing;
    /**
     * Runs on the thread that created the activity; the only message it acts on ends a stalled
     * refresh.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_RESET_REFRESH_ANIM) {
                refreshing = false;
                binding.refreshLayout.finishRefresh();
            }
            return true;
        }
    });

    // Called when a page starts loading; does nothing unless overridden.
    protected void onPageStart(WebView view, String url, Bitmap favicon) {

    }

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh(@NonNull RefreshLayout refreshLayout) {
            refreshing = true;
            binding.webView.reload();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleHistory = new ArrayList<>();
        binding.refreshLayout.setOnRefreshListener(refreshListener);
        // Pull-to-refresh stays off until the first page finishes; onPageLoaded then turns it on
        // or leaves it off.
        binding.refreshLayout.setEnableRefresh(false);
        readIntentExtras();
        configureWebView();
        // The handler is registered and the cookie set before loadUrl, so the first request
        // already carries the token and the page can call "userInfo" while it loads.
        registerUserInfoHandler(binding.webView);
        if (!TextUtils.isEmpty(url)) {
            syncCookie(url);
            binding.webView.loadUrl(url);
        }
    }

    private void readIntentExtras() {
        url = getIntent().getStringExtra("URL");
        liveId = getIntent().getStringExtra("live_id");
        workId = getIntent().getStringExtra("wid");
        groupId = getIntent().getStringExtra("group_id");
        unionId = getIntent().getStringExtra("unid");
        // Without the extra, refresh is allowed; launch always writes it.
        useRefresh = getIntent().getBooleanExtra("isUseRefresh", true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        binding.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        binding.webView.setWebViewClient(new BridgeWebClient(binding.webView));
        binding.webView.setWebChromeClient(new FileChooserChromeClient());
        binding.webView.getSettings().setUseWideViewPort(true);
        binding.webView.getSettings().setLoadWithOverviewMode(true);
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.setBackgroundColor(Color.TRANSPARENT);
        binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        binding.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        binding.webView.getSettings().setDomStorageEnabled(true);
        binding.webView.getSettings().setDisplayZoomControls(false);
        binding.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // A fixed suffix is appended to the default user agent, so the server can tell requests
        // from this app.
        binding.webView.getSettings().setUserAgentString(binding.webView.getSettings().getUserAgentString() + "-SysfPlatform");
        binding.webView.getSettings().setAllowFileAccessFromFileURLs(true);
        binding.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, an HTTPS page may not load HTTP subresources.
            binding.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    /**
     * Subclasses can override this to register further bridge handlers or replace this one.
     */
    protected void registerUserInfoHandler(BridgeWebView view) {
        view.registerHandler("userInfo", new UserInfoBridgeHandler());
    }

    private class UserInfoBridgeHandler implements BridgeHandler {
        @Override
        public void handler(String data, CallBackFunction function) {
            // The reply is a JSON object with the four IDs from the intent and "access_token",
            // which holds the stored token only when isOwnPage holds and an empty string
            // otherwise.
            if (function != null) {
                JSONStringer stringer = new JSONStringer();
                try {
                    stringer.object()
                            .key("live_id").value(liveId)
                            .key("wid").value(workId)
                            .key("group_id").value(groupId)
                            .key("unid").value(unionId)
                            .key("access_token").value(isOwnPage() ? PrefStore.getPref("token", "") : "")
                            .endObject();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(stringer.toString());
            }
        }
    }

    /**
     * Whether the page shown is one of the app's own: on the origin (scheme, host, port) of the
     * server's base URL or of the URL this screen was opened with. Only such a page gets the token.
     */
    private boolean isOwnPage() {
        String page = binding.webView.getUrl();
        return isSameOrigin(page, url) || isSameOrigin(page, HttpManager.getInstance().getBaseUrl(null));
    }

    private static boolean isSameOrigin(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        Uri a = Uri.parse(first);
        Uri b = Uri.parse(second);
        return a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && TextUtils.equals(a.getScheme(), b.getScheme()) && a.getPort() == b.getPort();
    }

    private class BridgeWebClient extends BridgeWebViewClient {
        public BridgeWebClient(BridgeWebView webView) {
            super(webView);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            onPageLoaded(view, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            LogUtils.i(url);
            CommonWebActivity.this.onPageStart(webView, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Web and bridge-message URLs go to BridgeWebViewClient; any other scheme is handed to
            // another app.
            if (url.startsWith("http") || url.startsWith("https") || url.startsWith("yy://")) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            if (url.startsWith("tel:")) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app to handle the scheme, false lets the WebView try to load the URL
                    // itself.
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // On any certificate error the load is cancelled; the page is never shown over a
            // failed TLS check.
            handler.cancel();
        }
    }

    private class FileChooserChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
            return super.onJsAlert(webView, url, message, jsResult);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // A chooser request still waiting is answered with null first, so the earlier request
            // ends before the new callback takes its place.
            if (multiUploadCallback != null) {
                multiUploadCallback.onReceiveValue(null);
                multiUploadCallback = null;
            }
            multiUploadCallback = filePathCallback;
            CommonWebActivity.this.chooserType = CommonWebActivity.this.resolveChooserType(fileChooserParams.getAcceptTypes());
            // Only a single image or video type uses the media picker; type 3 and all other accept
            // lists go to the system document picker.
            if (CommonWebActivity.this.chooserType == 1 || CommonWebActivity.this.chooserType == 2) {
                CommonWebActivity.this.openMediaPicker(CommonWebActivity.this.chooserType);
            } else {
                CommonWebActivity.this.openFilePicker(fileChooserParams.getAcceptTypes());
            }
            return true;
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            if (refreshing) {
                // At 100% the refresh ends and the pending timeout is dropped; before that a
                // timeout is queued only once per refresh.
                if (newProgress == 100) {
                    refreshing = false;
                    messageHandler.removeMessages(MSG_RESET_REFRESH_ANIM);
                    binding.refreshLayout.finishRefresh();
                } else if (!messageHandler.hasMessages(MSG_RESET_REFRESH_ANIM)) {
                    messageHandler.sendEmptyMessageDelayed(MSG_RESET_REFRESH_ANIM, RESET_REFRESH_ANIM_DELAY);
                }
            } else {
                // update the loading progress bar
                if (newProgress == 100) {
                    binding.progressBar.setVisibility(View.GONE);
                } else {
                    if (binding.progressBar.getVisibility() == View.GONE) {
                        binding.progressBar.setVisibility(View.VISIBLE);
                    }
                    binding.progressBar.setProgress(newProgress);
                }
            }
            super.onProgressChanged(webView, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            // Subclasses that return false keep their own title and keep titleHistory empty.
            if (!isTitleUpdateEnabled()) {
                return;
            }
            if (!TextUtils.isEmpty(title)) {
                titleBar.getTitleView().setText(title);
                titleHistory.add(title);
            } else {
                // An empty title shows the "details" string and records it, so each page still
                // adds one history entry and the back button can pop one.
                titleBar.getTitleView().setText(R.string.details);
                titleHistory.add(getString(R.string.details));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both pickers use request code 5173, so this branch handles either. A cancelled picker
        // gives uris null, which still reaches the callback so the page's upload request ends.
        if (requestCode == 5173) {
            Uri[] uris = null;
            if (resultCode == RESULT_OK) {
                uris = extractUris(data);
            }
            if (multiUploadCallback != null) {
                multiUploadCallback.onReceiveValue(uris);
                multiUploadCallback = null;
            } else if (singleUploadCallback != null) {
                // Only the first URI is passed back.
                singleUploadCallback.onReceiveValue(uris == null ? null : uris[0]);
                singleUploadCallback = null;
            }
        }
    }

    private int resolveChooserType(String[] acceptTypes) {
        int result = 0;
        boolean hasImage = false, hasVideo = false;
        if (acceptTypes == null || acceptTypes.length == 0) {
            return result;
        } else if (acceptTypes.length == 1 && acceptTypes[0].contains("image")) {
            return 1;
        } else if (acceptTypes.length == 1 && acceptTypes[0].contains("video")) {
            return 2;
        } else if (acceptTypes.length == 2) {
            for (String type : acceptTypes) {
                if (type.contains("image")) {
                    hasImage = true;
                }
                if (type.contains("video")) {
                    hasVideo = true;
                }
            }
            if (hasImage && hasVideo) {
                result = 3;
            }
        }
        return result;
    }

    private Uri[] extractUris(Intent data) {
        Uri[] results;
        // The media picker returns its selection through ImagePicker.obtainResult; the document
        // picker returns a single URI in the intent data.
        if (chooserType == 1 || chooserType == 2) {
            List<Uri> uris = ImagePicker.obtainResult(data);
            if (uris == null) {
                return null;
            }
            results = uris.toArray(new Uri[0]);
        } else {
            Uri result = data.getData();
            results = new Uri[]{result};
        }
        return results;
    }

    @Override
    public void onBackPressed() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack();
        } else {
            super.onBackPressed();
            return;
        }
        // Each page load pushed a title; going back pops the current one and shows the one before.
        // Pressing back with no WebView history leaves the list untouched.
        if (isTitleUpdateEnabled() && !titleHistory.isEmpty()) {
            titleHistory.remove(titleHistory.size() - 1);
            if (!titleHistory.isEmpty()) {
                titleBar.getTitleView().setText(titleHistory.get(titleHistory.size() - 1));
            }
        }
    }

    private void openMediaPicker(int type) {
        // One item, no camera capture, filtered to video types for type 2 and to image types
        // otherwise.
        SelectionCreator builder = ImagePicker.from(this)
                .choose(type == 2 ? MimeTypeUtils.Companion.getVideoTypes() : MimeTypeUtils.Companion.getImageTypes());
        builder.capture(false);
        builder.maxSelectable(1);
        builder.imageEngine(new ImageLoaderEngine());
        builder.forResult(5173);
    }

    private void openFilePicker(String[] acceptTypes) {
        // Each accepted entry is a MIME type or an extension such as ".pdf"; several go in
        // EXTRA_MIME_TYPES under "*/*", since the intent's own type holds one.
        List<String> types = new ArrayList<>();
        for (String type : acceptTypes) {
            String mimeType = type.startsWith(".") ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1)) : type;
            if (!TextUtils.isEmpty(mimeType)) {
                types.add(mimeType);
            }
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(types.size() == 1 ? types.get(0) : "*/*");
        if (types.size() > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 5173);
    }

    /**
     * Opens the page with pull-to-refresh allowed after the first load.
     */
    public static void start(Activity context, String url, String liveId, String workId, String groupId, String unionId) {
        launch(context, url, liveId, workId, groupId, unionId, true);
    }

    /**
     * The extra keys here must match those readIntentExtras reads.
     */
    public static void launch(Activity context, String url, String liveId, String workId, String groupId, String unionId, boolean isUseRefresh) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("live_id", liveId);
        intent.putExtra("wid", workId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("unid", unionId);
        intent.putExtra("isUseRefresh", isUseRefresh);
        context.startActivity(intent);
    }

    protected boolean isTitleUpdateEnabled() {
        return true;
    }

    protected boolean isRefreshEnabled() {
        return useRefresh;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        messageHandler.removeMessages(0);
        messageHandler.removeMessages(MSG_RESET_REFRESH_ANIM);
    }

    /**
     * Called after every page finish, so a subclass can change isRefreshEnabled and have it
     * applied on the next load.
     */
    protected void onPageLoaded(WebView view, String url) {
        binding.refreshLayout.setEnableRefresh(isRefreshEnabled());
    }

    @Override
    protected View createContentView() {
        return binding.getRoot();
    }

    @Override
    protected void initBinding() {
        super.initBinding();
        // binding is created here; createContentView, onCreate and all the callbacks use it.
        binding = ActivityCommonWebBinding.inflate(getLayoutInflater());
    }

    @Override
    public void applyConfig(com.landalin.xlib.config.ActivityConfig config) {
        super.applyConfig(config);
        config.titleBarEnabled = true;
        config.backEnabled = true;
    }

    private static void syncCookie(String url) {
        String domain = url;
        try {
            URL urlInstance = new URL(url);
            domain = urlInstance.getHost();
            domain = domain.substring(domain.indexOf("."));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(domain, "access_token="
                + PrefStore.getPref("token", ""));
        String newCookie = cookieManager.getCookie(domain);
        cookieManager.flush();
    }

}
