/*
 * Dialog fragment that shows a live-streaming protocol loaded over HTTP and waits for the user to
 * agree. onViewCreated sets the title, wires the agree button and starts loadProtocol, whose
 * success renders the HTML content and hides the loading view. Tapping agree dismisses the dialog,
 * stores "is_read_protocol" as true in PrefStore and reports BUTTON_POSITIVE to the listener given
 * through setButtonClickListener. The request's Disposable is kept so onDestroy can dispose it.
 */
package com.rensatro.tklive.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.rensatro.tklive.databinding.DialogLiveProtocolBinding;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastErrorCallback;
import com.rensatro.tklive.model.CommonResult;
import com.rensatro.tklive.util.PrefStore;
import com.landalin.xlib.http.HttpManager;

import io.reactivex.disposables.Disposable;

public final class LiveProtocolDialog extends AppCompatDialogFragment implements DialogInterface, View.OnClickListener {

    /**
     * Captured in onSubscribe and disposed in onDestroy so the success callback does not run after
     * the fragment is destroyed.
     */
    private Disposable disposable;

    private DialogLiveProtocolBinding binding;

    /**
     * Optional; when null, agreeing only dismisses and stores the flag.
     */
    private DialogInterface.OnClickListener clickListener;

    private void loadProtocol() {
        Api api = HttpManager.getInstance().getService(Api.class);
        // Requests the protocol with the interface's default argument
        Api.ApiDefaults.getLiveProtocol(api, null, 1, null)
                .compose(HttpManager.getTransformer())
                .subscribe(new ToastErrorCallback<CommonResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        disposable = d;
                    }

                    @Override
                    protected void onSuccess(CommonResult result) {
                        // The content is parsed as HTML, so tags in it become styled text rather
                        // than literal markup.
                        binding.tvContent.setText(Html.fromHtml(result.getContent()));
                        binding.llLoading.setVisibility(View.GONE);
                        binding.tvContent.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Required by DialogInterface; calling it through that interface does nothing.
     */
    @Override
    public void cancel() {
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DialogLiveProtocolBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        if (disposable != null) {
            disposable.dispose();
        }

        super.onDestroy();
    }

    @Override
    public void onClick( View v) {
        // Only the agree button is handled; clicks from any other view are ignored.
        if (v == binding.btnAgree) {
            dismiss();

            // The flag is written before the listener runs, so the listener already sees the
            // protocol marked as read.
            PrefStore.putPref("is_read_protocol", Boolean.TRUE);

            if (clickListener != null) {
                // The fragment itself is passed as the DialogInterface, together with
                // BUTTON_POSITIVE as the button code.
                clickListener.onClick(this, Dialog.BUTTON_POSITIVE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Touches outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false);
        }

        dialog = getDialog();
        if(dialog != null){
            Window window = dialog.getWindow();
            if(window != null){
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Size example: a 1080 × 1920 px screen gives a 918 × 1344 px window, with
                // fractions truncated by the casts.
                window.setLayout((int) (com.blankj.utilcode.util.ScreenUtils.getScreenWidth() * 0.85), (int) (com.blankj.utilcode.util.ScreenUtils.getScreenHeight() * 0.7));
            }
        }
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.tvTitle.setText("直播协议");
        binding.btnAgree.setOnClickListener(this);

        loadProtocol();
    }

    /**
     * A later call replaces the earlier listener; it must be set before the user taps agree to
     * receive the callback.
     */
    public void setButtonClickListener(DialogInterface.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
