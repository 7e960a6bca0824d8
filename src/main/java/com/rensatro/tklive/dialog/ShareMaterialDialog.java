/*
 * Shows a bottom sheet for picking a share template for one material, with a second screen for
 * picking images; both screens are child fragments in one container. The list fragment is created
 * or restored in onActivityCreated, and its change-image callback hides it and shows the image
 * picker, which is built once and reused afterwards. The picker reports back through its selection
 * listener, which forwards confirmed images to the list and then clicks the back button. Clicking
 * back, or pressing the back key while the button is visible, returns to the list. The title,
 * split line and back button are switched together so they always match the screen that is
 * showing.
 */
package com.rensatro.tklive.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.blankj.utilcode.util.GsonUtils;
import com.rensatro.tklive.common.SafeClickListener;
import com.rensatro.tklive.databinding.DialogTitleFragmentBinding;
import com.rensatro.tklive.fragment.ShareMaterialFragment;
import com.rensatro.tklive.fragment.ShareMaterialImagesFragment;
import com.rensatro.tklive.model.CommodityMaterial;
import com.wxbocai.live.R;

import java.util.List;
import java.util.Objects;

public final class ShareMaterialDialog extends BaseBottomSheetDialogFragment {
   public static final ShareMaterialDialog.Companion companion = new ShareMaterialDialog.Companion();
   private DialogTitleFragmentBinding binding;
   private CommodityMaterial material;
   private ShareMaterialFragment materialFragment;
   private ShareMaterialImagesFragment imagesFragment;
   /**
    * Returns from the picker to the list. It requires imagesFragment to exist, which holds once
    * the picker has been opened at least once.
    */
   private final SafeClickListener backClickListener = new SafeClickListener() {
      @Override
      protected void onSafeClick(View v) {
         // Only the back button is handled here; clicks on any other view are ignored.
         if (v == ShareMaterialDialog.this.binding.btnBack) {
            FragmentTransaction ft = ShareMaterialDialog.this.getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out);
            // The same fade animations are used as when opening the picker, so both directions of
            // the switch look alike.
            FragmentTransaction hideTransaction = ft.hide(Objects.requireNonNull(ShareMaterialDialog.this.imagesFragment));
            hideTransaction.show(ShareMaterialDialog.this.materialFragment).commit();
            TextView titleView = ShareMaterialDialog.this.binding.tvTitle;
            titleView.setText("请选择转发模版");
            View splitLine = ShareMaterialDialog.this.binding.viewSplitLine;
            splitLine.setVisibility(View.GONE);
            ShareMaterialDialog.this.animateBackButton(false);
         }
      }
   };
   /**
    * Opens the picker for the given selection and position. The first call creates the picker and
    * adds it to the container. Later calls keep that instance and only refresh its data, so its
    * state as a fragment is kept between openings.
    */
   private final ShareMaterialFragment.ChangeImageListener changeImageListener = new ShareMaterialFragment.ChangeImageListener() {
      @Override
      public final void onChangeImage(List<String> selList, int position) {
         FragmentTransaction ft = ShareMaterialDialog.this.getChildFragmentManager().beginTransaction();
         ft.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out);
         // imagesFragment is null on first use, and again after the dialog is recreated, because a
         // restored picker is removed in onActivityCreated.
         if (ShareMaterialDialog.this.imagesFragment == null) {
            ShareMaterialImagesFragment fragment = new ShareMaterialImagesFragment();
            // The picker always gets the full picture list of the stored material, along with the
            // current selection and the position that was tapped.
            fragment.setData(ShareMaterialDialog.this.material.getPictures(), selList, position);
            fragment.setOnImageSelectedListener(ShareMaterialDialog.this.imageSelectedListener);
            ShareMaterialDialog.this.imagesFragment = fragment;
            FragmentTransaction hideTransaction = ft.hide(ShareMaterialDialog.this.materialFragment);
            int containerId = ShareMaterialDialog.this.binding.fragmentContainer.getId();
            hideTransaction.add(containerId, Objects.requireNonNull(ShareMaterialDialog.this.imagesFragment)).commit();
         } else {
            ShareMaterialImagesFragment fragment = Objects.requireNonNull(ShareMaterialDialog.this.imagesFragment);
            fragment.setData(ShareMaterialDialog.this.material.getPictures(), selList, position);
            FragmentTransaction hideTransaction = ft.hide(ShareMaterialDialog.this.materialFragment);
            hideTransaction.show(Objects.requireNonNull(ShareMaterialDialog.this.imagesFragment)).commit();
         }

         TextView titleView = ShareMaterialDialog.this.binding.tvTitle;
         titleView.setText("选择图片");
         View splitLine = ShareMaterialDialog.this.binding.viewSplitLine;
         splitLine.setVisibility(View.VISIBLE);
         ShareMaterialDialog.this.animateBackButton(true);
      }
   };
   /**
    * Confirmed selections go to the list fragment, while cancelled ones leave it unchanged. In
    * both cases the simulated back click then runs the same return path as a tap on the button.
    */
   private final ShareMaterialImagesFragment.OnImageSelectedListener imageSelectedListener = new ShareMaterialImagesFragment.OnImageSelectedListener() {
      @Override
      public final void onSelectionChanged(List<String> selList, boolean isConfirm) {
         if (isConfirm) {
            ShareMaterialDialog.this.materialFragment.updateImages(selList);
         }

         ShareMaterialDialog.this.binding.btnBack.performClick();
      }
   };

   /**
    * Fades the back button in or out over 400 ms. Its visibility changes only in onAnimationEnd.
    * Because the key listener checks that visibility, the back key returns from the picker only
    * after the fade-in has ended. Each call sets a new listener on the view's animator.
    */
   private final void animateBackButton(boolean isVisible) {
      if (isVisible) {
         // Starting from alpha 0 makes the fade-in start from transparent even if the button was
         // left partly faded.
         binding.btnBack.setAlpha(0.0F);
         binding.btnBack.animate().alpha(1.0F).setDuration(400L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
               ShareMaterialDialog.this.binding.btnBack.setVisibility(View.VISIBLE);
            }
         }).start();
      } else {
         binding.btnBack.animate().alpha(0.0F).setDuration(400L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
               ShareMaterialDialog.this.binding.btnBack.setVisibility(View.GONE);
            }
         }).start();
      }
   }

   @Override
   protected float getDefaultDimAmount() {
      return 0.6F;
   }

   @Override
   protected float getHeightRatio() {
      return 0.8F;
   }

   @Override
   protected View createContentView(LayoutInflater inflater, ViewGroup container) {
      // The binding is kept in a field because the listeners and lifecycle methods all reach the
      // views through it.
      DialogTitleFragmentBinding inflated = DialogTitleFragmentBinding.inflate(inflater, container, false);
      this.binding = inflated;
      LinearLayout root = this.binding.getRoot();
      return root;
   }

   /**
    * Must be called before onActivityCreated, which hands the material to the list fragment. It is
    * also stored in the arguments, from which a recreated dialog takes it back.
    */
   public final void setMaterial(CommodityMaterial material) {
      this.material = material;
      this.requireArguments().putString("material", GsonUtils.toJson(material));
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // getDialog can be null, for example when the fragment is not shown as a dialog, so the key
      // listener is only set when a dialog exists.
      Dialog dialog = this.getDialog();
      if (dialog != null) {
         dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
               // back key returns from the image picker while the back button is shown
               if (keyCode == KeyEvent.KEYCODE_BACK) {
                  if (ShareMaterialDialog.this.binding.btnBack.getVisibility() == View.VISIBLE) {
                     ShareMaterialDialog.this.binding.btnBack.performClick();
                     // Returning true consumes the key, so the dialog is not closed while the
                     // picker is shown.
                     return true;
                  }
               }

               return false;
            }
         });
      }

      // A recreated dialog keeps its restored list fragment and gives it the saved material. The
      // picker's images are not saved, so a restored picker is dropped and the list shown.
      ShareMaterialFragment restored = (ShareMaterialFragment) this.getChildFragmentManager().findFragmentByTag("javaClass");
      if (restored != null) {
         this.material = GsonUtils.fromJson(this.requireArguments().getString("material"), CommodityMaterial.class);
         for (Fragment f : this.getChildFragmentManager().getFragments()) {
            if (f instanceof ShareMaterialImagesFragment) {
               // commitNow removes the picker right away, before the list fragment is set up
               // below.
               this.getChildFragmentManager().beginTransaction().remove(f).show(restored).commitNow();
            }
         }
      }
      this.materialFragment = restored != null ? restored : new ShareMaterialFragment();
      // The list fragment shares the dialog's own arguments bundle, so it sees wid, unid and the
      // material JSON.
      this.materialFragment.setArguments(this.getArguments());
      this.materialFragment.setMaterial(this.material);
      this.materialFragment.setOnChangeImageButtonClickListener(this.changeImageListener);
      if (restored == null) {
         FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
         int containerId = this.binding.fragmentContainer.getId();
         // The tag is what findFragmentByTag uses above to find this fragment again after the
         // dialog is recreated.
         ft.add(containerId, this.materialFragment, "javaClass").commit();
      }
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      View splitLine = this.binding.viewSplitLine;
      // These are the list-screen defaults, the same state that the back listener sets when it
      // returns from the picker.
      splitLine.setVisibility(View.GONE);
      TextView titleView = this.binding.tvTitle;
      titleView.setTextSize(13.0F);
      titleView.setText("请选择转发模版");
      this.binding.btnBack.setOnClickListener(this.backClickListener);
   }

   public static final class Companion {
      /**
       * Arguments must be set here because setMaterial calls requireArguments, which throws if a
       * dialog has none.
       */
      public final ShareMaterialDialog newInstance(String wid, String unid) {
         ShareMaterialDialog dialog = new ShareMaterialDialog();
         Bundle bundle = new Bundle();
         bundle.putString("wid", wid);
         bundle.putString("unid", unid);
         dialog.setArguments(bundle);
         return dialog;
      }

      private Companion() {
      }
   }
}
