/*
 * Lets the user edit a fans group's name inside a FansGroupDialog, which owns the save button this
 * fragment fades in and out. setGroup must be called before the view is created, because
 * onViewCreated and the text watcher read the group's name. Typing shows the save button whenever
 * the text differs from the stored name. submitName trims the text and sends it with the live id,
 * wid and unid from LiveDataHolder; on success the group's name is updated and the parent is told
 * through onGroupNameChanged.
 */
package com.rensatro.tklive.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.dialog.FansGroupDialog;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastErrorCallback;
import com.rensatro.tklive.util.AppUtils;
import com.rensatro.tklive.model.BaseResult;
import com.rensatro.tklive.model.FansGroup;
import com.blankj.utilcode.util.SizeUtils;
import com.landalin.xlib.http.HttpManager;
import com.wxbocai.live.R;

import java.util.HashMap;

public class FansGroupEditFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fans_group_edit, null);
    }

    private EditText nameInput;
    private FansGroup group;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameInput = view.findViewById(R.id.et);
        // Gives the field a rounded-rectangle background built from the page background colour and
        // a 30dp size.
        nameInput.setBackground(AppUtils.createRoundRectDrawable(ContextCompat.getColor(getContext(), com.wxbocai.live.R.color.page_background), SizeUtils.dp2px(30.0F)));
        nameInput.addTextChangedListener(nameWatcher);
        // Setting the text after adding the watcher runs it once; the text then equals the stored
        // name, so the save button is hidden.
        nameInput.setText(group.gang_name);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing or hiding the page resets the field to the stored name, dropping unsaved edits
        // and, through the watcher, hiding the save button.
        nameInput.setText(group.gang_name);
    }

    private void updateGroupName(HashMap<String, String> params) {
        HttpManager.getInstance().create(Api.class).setGangName(params).compose(HttpManager.applySchedulers()).compose(getLifecycleProvider().bindToLifecycle())
                .subscribe(new ToastErrorCallback<BaseResult>() {
                    @Override
                    protected void onSuccess(@NonNull BaseResult result) {
                        setSaveButtonVisible(false);
                        // Stores the trimmed name that was sent, so later typing is compared with
                        // the saved value.
                        group.gang_name = params.get("name");
                        // The cast requires the parent fragment to be a FansGroupDialog.
                        FansGroupDialog.class.cast(getParentFragment()).onGroupNameChanged();
                    }
                });
    }

    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Compares the untrimmed text, so adding a trailing space shows the button even though
            // submitName would send the same name.
            boolean nameChanged = TextUtils.equals(charSequence, group.gang_name) == false;
            setSaveButtonVisible(nameChanged);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private void setSaveButtonVisible(boolean visible) {
        View saveButton = FansGroupDialog.class.cast(getParentFragment()).getSaveButton();
        if (visible) {
            // The early returns keep a button that is already in its target state from fading
            // again. A visible button may still be fading out, so it fades back in without the
            // listener that would hide it.
            if (saveButton.getVisibility() == View.VISIBLE) {
                saveButton.animate().setListener(null).alpha(1f).start();
                return;
            }
            // Starting from alpha 0 makes the button fade in from transparent over 400 ms.
            saveButton.setAlpha(0);
            saveButton.setVisibility(View.VISIBLE);
            saveButton.animate().alpha(1f)
                    .setDuration(400)
                    .setListener(null)
                    .start();
        } else {
            if (saveButton.getVisibility() == View.GONE) {
                return;
            }
            saveButton
                    .animate()
                    .alpha(0f)
                    .setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE is set only after the fade ends, so the button stays shown
                            // while it fades.
                            saveButton.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
    }

    public void submitName() {
        String name = nameInput.getText().toString().trim();
        // Whitespace-only input trims to empty and is rejected with a toast, without sending a
        // request.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getContext(), "不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("live_id", LiveDataHolder.liveId);
        params.put("wid", LiveDataHolder.wid);
        params.put("unid", LiveDataHolder.unid);
        params.put("name", name);
        updateGroupName(params);
    }

    public void setGroup(FansGroup group) {
        this.group = group;

    }
}
