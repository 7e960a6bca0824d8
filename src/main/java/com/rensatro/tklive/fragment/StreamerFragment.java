/*
 * Shows three style options, numbered 0, 1 and 2, and marks the chosen one by selecting the first
 * child of its layout. User picks are reported through StyleChangedListener. The initial style
 * comes from the arguments set by newInstance and is applied without notifying, so only clicks
 * notify. The inflated root view and the current selection are kept across view recreation, and a
 * non-null selectedView signals that wiring and the initial selection are already done.
 */
package com.rensatro.tklive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.wxbocai.live.R;

public class StreamerFragment extends Fragment {

    private View rootView;
    private LinearLayout noneLayout;
    private LinearLayout allStreamerLayout;
    private LinearLayout moveStreamerLayout;

    private StyleChangedListener styleChangedListener;
    private View selectedView;

    /**
     * Maps each layout to its style number by identity: noneLayout is 0, allStreamerLayout is 1
     * and moveStreamerLayout is 2.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View current) {
            if(current == noneLayout) {
                selectStyle(current, 0, true);
            }else if(current == allStreamerLayout) {
                selectStyle(current, 1, true);
            }else if(current == moveStreamerLayout) {
                selectStyle(current, 2, true);
            }
        }
    };

    /**
     * The style is stored in the arguments so that it is still there when the framework recreates
     * the fragment.
     */
    public static StreamerFragment newInstance(int initialStyle) {
        Bundle bundle = new Bundle();
        bundle.putInt("style", initialStyle);
        StreamerFragment fragment = new StreamerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void selectStyle(View current, int style, boolean notify) {
        // Only a different previous view is cleared. Clicking the current choice again keeps it
        // selected and still notifies the listener.
        if(selectedView != null && selectedView != current) {
            ((ViewGroup)selectedView).getChildAt(0).setSelected(false);
        }
        ((ViewGroup)current).getChildAt(0).setSelected(true);
        selectedView = current;
        if(styleChangedListener != null && notify) {
            styleChangedListener.onStyleChanged(style);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The first call inflates the view. Later calls return the same view, first detaching it
        // from any old parent, because a view can have only one parent.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_streamer, container, false);
        }else {
            ViewParent parent = rootView.getParent();
            if(parent != null) {
                ((ViewGroup)parent).removeAllViews();
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Skipped when the cached view comes back, so the listeners are not bound again and the
        // user's choice is not reset to the argument style.
        if(selectedView == null) {
            noneLayout = view.findViewById(R.id.llNone);
            allStreamerLayout = view.findViewById(R.id.llAllStreamer);
            moveStreamerLayout = view.findViewById(R.id.llMoveStreamer);
            noneLayout.setOnClickListener(clickListener);
            allStreamerLayout.setOnClickListener(clickListener);
            moveStreamerLayout.setOnClickListener(clickListener);

            // Needs the arguments from newInstance. A style outside 0 to 2 leaves nothing
            // selected.
            int style = getArguments().getInt("style");
            if(style == 0) {
                selectStyle(noneLayout, 0, false);
            }else if(style == 1) {
                selectStyle(allStreamerLayout, 1, false);
            }else if(style == 2) {
                selectStyle(moveStreamerLayout, 2, false);
            }
        }
    }

    /**
     * Clicks made before a listener is set are never reported.
     */
    public void setStreamerStyleChangedListener(StyleChangedListener listener) {
        this.styleChangedListener = listener;
    }

    public interface StyleChangedListener {
        void onStyleChanged(int style);
    }
}
