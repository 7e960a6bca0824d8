/*
 * Shows the live service agreement. The toolbar starts with a fixed title from configToolbar.
 * onCreate then requests the agreement and, on success, replaces that title with the returned one
 * and renders the returned content as HTML in tvContent. The request is tied to the activity
 * lifecycle, and on error only the toast callback runs, leaving the fixed title in place.
 */
package com.rensatro.tklive.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastErrorCallback;
import com.rensatro.tklive.model.CommonResult;
import com.landalin.xlib.http.HttpManager;
import com.landalin.xlib.toolbar.IToolbar;
import com.landalin.xlib.toolbar.ToolbarConfig;
import com.wxbocai.live.R;

public final class LiveProtocolActivity extends BaseActivity {

	/**
	 * Static accessor for the toolbar field, used from the anonymous callback.
	 */
	public static final IToolbar getToolbar(LiveProtocolActivity activity) {
		return activity.mIToolbar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Api.ApiDefaults.getLiveProtocol(HttpManager.getInstance().create(Api.class), null, 1, null)
				.compose(HttpManager.applySchedulers())
				.compose(getLifecycleProvider().bindToLifecycle())
				.subscribe(new ToastErrorCallback<CommonResult>() {
					@Override
					protected void onSuccess(CommonResult result) {
						IToolbar toolbar = getToolbar(LiveProtocolActivity.this);
						TextView titleView = toolbar.getTitleTextView();
						titleView.setText(result.getTitle());
						((TextView) findViewById(R.id.tvContent)).setText(Html.fromHtml(result.getContent()));
					}
				});
	}

	@Override
	public void configToolbar(ToolbarConfig config) {
		super.configToolbar(config);
		config.showToolbar = true;
		config.showBack = true;
		config.title = "直播服务协议";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_live_protocol;
	}
}
