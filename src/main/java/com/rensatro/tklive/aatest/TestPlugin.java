/*
 * Adds a bug-report floating button to each activity the plugin is notified about in
 * onActivityCreated; tapping the button opens TestActivity. The button is laid over the existing
 * content with addContentView, so no layout file has to contain it.
 */
package com.rensatro.tklive.aatest;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.landalin.xlib.plugin.BaseActivityPlugin;
import com.wxbocai.live.R;

public class TestPlugin extends BaseActivityPlugin {

   private void addFloatingButton(AppCompatActivity activity) {
      FloatingActionButton fab = new FloatingActionButton(activity);
      fab.setBackgroundTintList(ColorStateList.valueOf(
              ContextCompat.getColor(mActivity, R.color.primary)
      ));
      fab.setImageResource(R.drawable.ic_bug_report_white_36dp);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // BOTTOM gravity with these margins puts the button 15dp from the left edge and 100dp above
      // the bottom, converted to pixels for the screen density.
      lp.gravity = Gravity.BOTTOM;
      lp.leftMargin = SizeUtils.dp2px(15.0F);
      lp.bottomMargin = SizeUtils.dp2px(100.0F);
      activity.addContentView(fab, lp);
      fab.setOnClickListener(this::onFloatingButtonClick);
   }

   private void onFloatingButtonClick(View view) {
      openTestActivity();
   }

   /**
    * Launched from mActivity, the activity held by the plugin base.
    */
   private void openTestActivity() {
      ActivityUtils.startActivity(mActivity, TestActivity.class);
   }

   @Override
   public void onActivityCreated(AppCompatActivity activity) {
      super.onActivityCreated(activity);
      addFloatingButton(activity);
   }
}
