/*
 * Shows a contest's title and rules text and passes back-button taps to a listener. setActivity
 * and view creation may happen in either order. bind runs from onViewCreated, and again from
 * setActivity once a view exists; it does nothing while no activity is set.
 */
package com.rensatro.tklive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rensatro.tklive.model.Activity;
import com.wxbocai.live.R;

/**
 * The contest's rules page inside LiveMatchDialog: its title and rules text, and a back button.
 */
public class LiveMatchRulesFragment extends BaseFragment {
    public interface RulesListener {
        void onBack();
    }

    private RulesListener listener;
    /**
     * This is the contest model from the model package, not an Android Activity.
     */
    private Activity activity;

    public void setListener(RulesListener listener) {
        this.listener = listener;
    }

    /** Shown at once when the view exists, otherwise when it is created. */
    public void setActivity(Activity activity) {
        this.activity = activity;
        if (getView() != null) {
            bind(getView());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_match_rules, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is read at click time, so setListener may come after the view exists. With
        // no listener, the tap does nothing.
        view.findViewById(R.id.btnBack).setOnClickListener(v -> {
            if (listener != null) {
                listener.onBack();
            }
        });
        bind(view);
    }

    /**
     * Passing null to setActivity leaves the texts already shown in place; a new activity rebinds
     * both texts.
     */
    private void bind(View view) {
        if (activity != null) {
            ((TextView) view.findViewById(R.id.tvTitle)).setText(activity.getTitle());
            ((TextView) view.findViewById(R.id.tvRules)).setText(activity.getRules());
        }
    }
}
