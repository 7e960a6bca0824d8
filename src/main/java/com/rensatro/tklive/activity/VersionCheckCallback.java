/*
 * Adapts the version request to the update manager: on success it passes the VersionInfo unchanged
 * to the VersionCallback given at construction.
 */
package com.rensatro.tklive.activity;

import com.rensatro.tklive.http.ToastResultCallback;
import com.rensatro.tklive.model.VersionInfo;
import com.landalin.updatemanager.VersionCallback;

public final class VersionCheckCallback extends ToastResultCallback<VersionInfo> {
	final VersionCallback callback;

	VersionCheckCallback(VersionCallback callback) {
		super();
		this.callback = callback;
	}

	@Override
	protected void onSuccess(VersionInfo result) {
		callback.onResult(result);
	}
}
