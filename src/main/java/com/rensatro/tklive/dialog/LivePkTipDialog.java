/*
 * Dialog fragment that shows fixed PK rules text with an OK button. onCreateView inflates the
 * layout, onViewCreated fills the text view and makes OK dismiss the dialog, and onStart sizes the
 * window once it exists.
 */
package com.rensatro.tklive.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.wxbocai.live.R;

/**
 * Tip dialog with fixed PK rules text. Its width is 0.8 times ScreenUtils.getScreenWidth() and its height wraps the
 * content.
 */
public class LivePkTipDialog extends DialogFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent drops the root's layout params, so the window size comes
        // from onStart instead.
        return inflater.inflate(R.layout.dialog_live_pk_tips, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvContent = view.findViewById(R.id.tvContent);
        View btnOk = view.findViewById(R.id.btnOk);

        // The method reference receives the clicked view, which dismissDialog ignores.
        btnOk.setOnClickListener(this::dismissDialog);

        tvContent.setText("【1】怎样开始PK？\n" +
                "主播间互相邀请进行2人PK，在PK阶段（5分30秒）人气值高的一方获胜。获胜方可在下一阶段的“惩罚时间”(2分钟)内对负方进行约定的惩罚游戏。\n" +
                "\n" +
                "【2】PK胜负如何判定？\n" +
                "1、人气值高的一方获胜，人气值相等则为平局，“惩罚时间”变为“交流时间”（2分钟）；\n" +
                "2、PK阶段一方提前结束PK，另一方自动获胜；\n" +
                "3、PK阶段一方因为网络原因断开直播，另一方自动获胜；\n" +
                "\n" +
                "【3】如何获得人气值？\n" +
                "观众赠送主播礼物，以礼物金额值乘10的人气值（如10豆，则加100人气值），不限次数；");
    }

    private void dismissDialog(View view){
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if(window != null){
            // A transparent window background leaves only the layout's own drawing visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width example: a 1080 px screen gives 1080 × 0.8 = 864 px, and the int cast
            // truncates any fraction.
            window.setLayout((int) (com.blankj.utilcode.util.ScreenUtils.getScreenWidth() * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
