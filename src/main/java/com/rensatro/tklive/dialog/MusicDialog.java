/*
 * Shows a bottom sheet, with a height ratio of 0.75, that swaps three child fragments in one
 * container: an album list, one album's contents and a tuning screen. The list fragment is added
 * in onActivityCreated. The album and tuning fragments are created on first use and afterwards
 * only hidden and shown, so each keeps its state between visits. The list reports album clicks and
 * search open and close through albumListListener, and the toolbar's back and right buttons go
 * through toolbarClickListener. Both update the shared mode field, the title and the fades of the
 * two toolbar buttons.
 */
package com.rensatro.tklive.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.rensatro.tklive.common.SafeClickListener;
import com.rensatro.tklive.databinding.DialogTitleFragmentBinding;
import com.rensatro.tklive.fragment.MusicAlbumFragment;
import com.rensatro.tklive.fragment.MusicAlbumListFragment;
import com.rensatro.tklive.fragment.MusicConfigFragment;
import com.rensatro.tklive.model.MusicAlbum;
import com.wxbocai.live.R;

public final class MusicDialog extends BaseBottomSheetDialogFragment {
    /**
     * Values for mode. The field starts at 0, which matches none of them, so until a list callback
     * or the right button sets it, a back click only fades the back button out.
     */
    private static final int MUSIC_ALBUM_LIST = 1;
    private static final int MUSIC_ALBUM = 2;
    private static final int MUSIC_CONFIG = 3;

    private DialogTitleFragmentBinding binding;
    private MusicAlbumListFragment albumListFragment;
    private MusicAlbumFragment albumFragment;
    private MusicConfigFragment configFragment;
    /**
     * Set by the album-click, search-opened and right-button paths. The back handler reads it to
     * decide which screen to leave.
     */
    private int mode;

    /**
     * One instance is registered on both btnBack and btnRightImg in onViewCreated, and onSafeClick
     * tells the two apart by comparing v with the binding's views.
     */
    private final SafeClickListener toolbarClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            if (v == binding.btnBack) {
                if (mode == MUSIC_ALBUM_LIST) {
                    // In list mode the back button is only shown for an open search, so going back
                    // asks the list fragment to clear the search instead of swapping screens.
                    albumListFragment.clearSearch();
                } else if (mode == MUSIC_ALBUM) {
                    FragmentTransaction transaction = getChildFragmentManager()
                            .beginTransaction();
                    // Left-to-right animations make leaving the album slide the opposite way to
                    // the right-to-left ones used when onAlbumClick opened it.
                    transaction.setCustomAnimations(R.anim.left_to_right_in, R.anim.left_to_right_out);
                    transaction.hide(albumFragment)
                            .show(albumListFragment)
                            .commit();

                    binding.tvTitle.setText("精选背景音乐");
                    setRightButtonShown(true);
                } else if (mode == MUSIC_CONFIG) {
                    FragmentTransaction transaction = getChildFragmentManager()
                            .beginTransaction();
                    transaction.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out);
                    transaction.hide(configFragment)
                            .show(albumListFragment)
                            .commit();

                    binding.tvTitle.setText("精选背景音乐");
                    setRightButtonShown(true);
                }
                // Runs after every branch, including mode 0, so the back button fades out
                // whichever screen was left.
                setBackButtonShown(false);
            } else if (v == binding.btnRightImg) {
                // The tuning screen is only reached from the list, which is hidden here. The right
                // button is faded out below and is shown again only by back or by a closed search.
                mode = MUSIC_CONFIG;
                FragmentTransaction transaction = getChildFragmentManager()
                        .beginTransaction();
                transaction.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out);
                // The first visit adds the tuning fragment to the container. Later visits just
                // show the hidden instance, which keeps its state.
                if (configFragment == null) {
                    configFragment = new MusicConfigFragment();
                    transaction.hide(albumListFragment)
                            .add(binding.fragmentContainer.getId(), configFragment)
                            .commit();
                } else {
                    transaction.hide(albumListFragment)
                            .show(configFragment)
                            .commit();
                }

                binding.tvTitle.setText("调音");
                setBackButtonShown(true);
                setRightButtonShown(false);
            }
        }
    };

    /**
     * Registered on the list fragment in onActivityCreated. Search open and close only toggle the
     * toolbar buttons, while an album click swaps in the album screen.
     */
    private final MusicAlbumListFragment.OnAlbumActionListener albumListListener = new MusicAlbumListFragment.OnAlbumActionListener() {
        @Override
        public void onAlbumClick(MusicAlbum album) {
            mode = MUSIC_ALBUM;
            FragmentTransaction transaction = getChildFragmentManager()
                    .beginTransaction();
            transaction.setCustomAnimations(R.anim.right_to_left_in, R.anim.right_to_left_out);
            // One MusicAlbumFragment is reused for every album. The first click creates and adds
            // it, and later clicks pass the new id to the hidden instance and show it again.
            if (albumFragment == null) {
                albumFragment = new MusicAlbumFragment();
                albumFragment.setAlbumId(album.getId());
                transaction.hide(albumListFragment)
                        .add(binding.fragmentContainer.getId(), albumFragment)
                        .commit();
            } else {
                if (albumFragment != null) {
                    albumFragment.setAlbumId(album.getId());
                }
                transaction.hide(albumListFragment)
                        .show(albumFragment)
                        .commit();
            }

            binding.tvTitle.setText(album.getName());
            setBackButtonShown(true);
            setRightButtonShown(false);
        }

        @Override
        public void onSearchClosed() {
            // mode is left as onSearchOpened set it.
            setBackButtonShown(false);
            setRightButtonShown(true);
        }

        @Override
        public void onSearchOpened() {
            // Marks list mode so that a back click clears the search through clearSearch.
            mode = MUSIC_ALBUM_LIST;
            setBackButtonShown(true);
            setRightButtonShown(false);
        }
    };

    /**
     * Fades btnRightImg over 400 ms. Visibility changes only in onAnimationEnd, so the button
     * becomes GONE after it reaches alpha 0 and VISIBLE after it reaches alpha 1.
     */
    private void setRightButtonShown(boolean visible) {
        if (visible) {
            binding.btnRightImg
                    .animate()
                    .alpha(1)
                    .setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            binding.btnRightImg.setVisibility(View.VISIBLE);
                        }
                    })
                    .start();
        } else {
            binding.btnRightImg
                    .animate()
                    .alpha(0)
                    .setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            binding.btnRightImg.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
    }

    /**
     * Uses the same 400 ms fade as setRightButtonShown, except that showing first resets alpha to
     * 0 so the fade-in always starts from fully transparent.
     */
    private void setBackButtonShown(boolean visible) {
        if (visible) {
            binding.btnBack.setAlpha(0);
            binding.btnBack
                    .animate()
                    .alpha(1)
                    .setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            binding.btnBack.setVisibility(View.VISIBLE);
                        }
                    })
                    .start();
        } else {
            binding.btnBack
                    .animate()
                    .alpha(0)
                    .setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            binding.btnBack.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
    }

    @Override
    protected float getHeightRatio() {
        return 0.75f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Every other method dereferences binding, which is only assigned here.
        binding = DialogTitleFragmentBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new list fragment is built each time, and restored children are removed in the same
        // transaction, so the container ends up holding only this one, under the tag "javaClass".
        albumListFragment = new MusicAlbumListFragment();
        albumListFragment.setListener(albumListListener);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Screens restored after a configuration change have no listener or album, so the dialog
        // starts again from the new list, as its toolbar does.
        for (Fragment restored : getChildFragmentManager().getFragments()) {
            transaction.remove(restored);
        }
        transaction.add(binding.fragmentContainer.getId(), albumListFragment, "javaClass")
                .commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets up the toolbar for the starting list screen. The back button keeps whatever
        // visibility the layout gives it.
        binding.tvTitle.setText("精选背景音乐");
        binding.btnRightImg.setImageResource(R.mipmap.icon_adjust);
        binding.btnRightImg.setVisibility(View.VISIBLE);
        binding.btnRightImg.setOnClickListener(toolbarClickListener);
        binding.btnBack.setOnClickListener(toolbarClickListener);
    }
}
