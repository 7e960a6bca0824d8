/*
 * Base for the app's activities, built on AbsBaseActivity. After the superclass onCreate it sets
 * up the status bar with ImmersionBar, unless a subclass turns that off through
 * isImmersionEnabled. It also restyles the title bar through configure and hides the keyboard on
 * back.
 */
package com.rensatro.tklive.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.rensatro.tklive.DimenUtils
import com.gyf.immersionbar.ImmersionBar
import com.landalin.xlib.base.activity.AbsBaseActivity
import com.landalin.xlib.config.ActivityConfig
import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle
import com.wxbocai.live.R

abstract class BaseActivity : AbsBaseActivity() {

    /**
     * Created lazily on first access and bound to this activity's lifecycle; subclasses pass its
     * bindToLifecycle transformer into Rx chains so they end with the activity.
     */
    val lifecycleProvider by lazy { AndroidLifecycle.createLifecycleProvider(this) }

    protected open fun isImmersionEnabled() = true

    protected open fun isFitsSystemWindows() = true


    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed and hides the soft keyboard through the decor view's
        // window token, so the keyboard does not stay up once back is pressed.
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(window.decorView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun configure(config: ActivityConfig) {
        super.configure(config)
        config.titleColor = ContextCompat.getColor(this, R.color.text_black)
        config.lineHeight = DimenUtils.dp(2)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isImmersionEnabled()) {
            // The fitting branch pads the content below the status bar and paints it white with
            // dark icons; the other branch keeps dark icons only and lets content draw under the
            // bar.
            if (isFitsSystemWindows()) {
                ImmersionBar.with(this)
                        .fitsSystemWindows(true)
                        .statusBarDarkFont(true)
                        .statusBarColorInt(Color.WHITE)
                        .init()
            } else {
                ImmersionBar.with(this)
                        .statusBarDarkFont(true)
                        .init()
            }
        }
    }

}
