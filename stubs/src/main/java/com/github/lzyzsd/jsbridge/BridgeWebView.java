// Stand-in for JsBridge (com.github.lzyzsd.jsbridge): a WebView whose page and app call each
// other's named handlers. The page gets window.WebViewJavascriptBridge (registerHandler,
// callHandler, send, init; a WebViewJavascriptBridgeReady event) from a script injected when a
// page finishes; messages are JSON {handlerName, data, callbackId} / {responseId, responseData}
// posted to the app through a @JavascriptInterface.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private static final String PAGE_SIDE = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var h={},c={},n=0;function s(m,cb){if(cb){var id='cb_'+(++n);c[id]=cb;m.callbackId=id}"
            + "AndroidJsBridge.send(JSON.stringify(m))}"
            + "var b=window.WebViewJavascriptBridge={init:function(f){b._d=f},"
            + "registerHandler:function(k,f){h[k]=f},callHandler:function(k,d,cb){s({handlerName:k,data:d},cb)},"
            + "send:function(d,cb){s({data:d},cb)},_handleMessageFromNative:function(m){"
            + "if(m.responseId){var f=c[m.responseId];delete c[m.responseId];if(f)f(m.responseData);return}"
            + "var r=function(d){if(m.callbackId)s({responseId:m.callbackId,responseData:d})};"
            + "var g=m.handlerName?h[m.handlerName]:b._d;if(g)g(m.data,r)}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');e.bridge=b;"
            + "document.dispatchEvent(e)})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private int nextId;

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Port(), "AndroidJsBridge");
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /**
     * The message is evaluated at once; this stub keeps no queue of calls made before the page
     * finishes loading, whereas JsBridge holds such startup messages and sends them after
     * injection.
     */
    public void callHandler(String name, String data, CallBackFunction callback) {
        JSONObject m = new JSONObject();
        try {
            m.put("handlerName", name).put("data", data);
            if (callback != null) {
                String id = "java_cb_" + (++nextId);
                callbacks.put(id, callback);
                m.put("callbackId", id);
            }
        } catch (JSONException ignored) {
        }
        dispatch(m);
    }

    void injectBridge() {
        evaluateJavascript(PAGE_SIDE, null);
    }

    private void dispatch(JSONObject message) {
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ");", null);
    }

    /** Handles one message from the page, on the main thread. */
    void receive(String json) {
        try {
            JSONObject m = new JSONObject(json);
            String responseId = m.optString("responseId");
            if (!responseId.isEmpty()) {
                CallBackFunction callback = callbacks.remove(responseId);
                if (callback != null) {
                    callback.onCallBack(m.optString("responseData"));
                }
                return;
            }
            // A message without handlerName finds no handler and is dropped here; JsBridge passes
            // it to its default handler instead.
            BridgeHandler handler = handlers.get(m.optString("handlerName"));
            if (handler == null) {
                return;
            }
            String callbackId = m.optString("callbackId");
            handler.handler(m.optString("data"), callbackId.isEmpty() ? data -> { } : data -> {
                try {
                    dispatch(new JSONObject().put("responseId", callbackId).put("responseData", data));
                } catch (JSONException ignored) {
                }
            });
        } catch (JSONException ignored) {
        }
    }

    private class Port {
        @JavascriptInterface
        public void send(String json) {
            post(() -> receive(json));
        }
    }
}
