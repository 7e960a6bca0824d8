/*
 * Shows a short toast when the admin-list save succeeds. Failures use ToastErrorCallback's own
 * onFailed, since it is not overridden here.
 */
package com.rensatro.tklive.activity

import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.model.BaseResult
import com.blankj.utilcode.util.ToastUtils

internal class AdminSetCallback : ToastErrorCallback<BaseResult>() {
    override fun onSuccess(result: BaseResult) {
        ToastUtils.showShort("设置成功")
    }
}
