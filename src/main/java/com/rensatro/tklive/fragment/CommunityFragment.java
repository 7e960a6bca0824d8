/*
 * Shows the material community screen for one current merchant: it restores that merchant from
 * preferences, fetches the merchant list, then fetches the labels and builds one pager tab per
 * label. The requests are chained, because fetchLabels starts only after the merchant list
 * succeeds and initPager runs only once labels arrive, so mMerchants and mLabels stay null until
 * then. Picking another merchant in the popup saves it to preferences and posts a bus event with
 * its wid and unid. The user icon, publish button and merchant row share one click listener that
 * dispatches by view identity.
 */
package com.rensatro.tklive.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.rensatro.tklive.AppConstants;
import com.rensatro.tklive.activity.UserMaterialHomeActivity;
import com.rensatro.tklive.common.NineGridImageLoader;
import com.rensatro.tklive.common.SafeClickListener;
import com.rensatro.tklive.databinding.FragmentCommunityBinding;
import com.rensatro.tklive.dialog.PublishMaterialMenuDialog;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastErrorCallback;
import com.rensatro.tklive.model.ListModel;
import com.rensatro.tklive.model.Merchant;
import com.rensatro.tklive.model.UserMaterial;
import com.rensatro.tklive.util.PrefStore;
import com.rensatro.tklive.view.MerchantListPopup;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.enums.PopupPosition;
import com.lxj.xpopup.interfaces.SimpleCallback;
import com.lzy.ninegrid.NineGridView;
import com.landalin.xlib.eventbus.EventBus;
import com.landalin.xlib.eventbus.EventPoster;
import com.landalin.xlib.http.HttpManager;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 素材圈
 */
public final class CommunityFragment extends BaseFragment {
    private FragmentCommunityBinding mBinding;
    /**
     * Set in onViewCreated from preferences; fetchMerchants may fill in its unid later, and
     * applyMerchant replaces it on selection.
     */
    private Merchant mCurrMerchant;

    /**
     * Filled by fetchMerchants and handed to the selector popup; null until that request succeeds.
     */
    private List<Merchant> mMerchants;
    /**
     * Filled by fetchLabels; initPager requires it to be non-null, and the publish dialog receives
     * it.
     */
    private List<UserMaterial.Label> mLabels;
    /**
     * Created on the first popup request and reused for every later one.
     */
    private MerchantListPopup mMerchantPopup;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the image loader through NineGridView's static setter, before any page shows an
        // image grid.
        NineGridView.setImageLoader(new NineGridImageLoader());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = FragmentCommunityBinding.inflate(inflater, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBinding.ivUser.setOnClickListener(clickListener);
        mBinding.btnPublish.setOnClickListener(clickListener);
        mBinding.viewMerchant.setOnClickListener(clickListener);

        //素材圈的选择的商家
        String json = PrefStore.getPref("community_curr_merchant", "");
        // A selection saved earlier by applyMerchant wins; otherwise a merchant is built from the
        // stored merchant id (default "0") and name, with the other constructor arguments empty.
        boolean hasSaved = json.length() > 0;
        if (hasSaved) {
            mCurrMerchant = GsonUtils.fromJson(json, Merchant.class);
        } else {
            String wid = PrefStore.getPref("merchant_id", "0");
            String name = PrefStore.getPref("merchant_name", "");
            mCurrMerchant = new Merchant(wid, "", name, "", "");
        }
        // The label request and the pager setup both follow from this request's success.
        fetchMerchants();
        mBinding.tvMerchant.setText(mCurrMerchant.getName());
        // Stays disabled until fetchMerchants finds more than one merchant to choose from.
        mBinding.viewMerchant.setEnabled(false);
    }

    /**
     * 应用选择的商户
     */
    private void applyMerchant(Merchant merchant) {
        // Persisting the merchant as JSON lets onViewCreated restore it the next time the view is
        // created, instead of building the stored default.
        mCurrMerchant = merchant;
        mBinding.tvMerchant.setText(merchant.getName());
        PrefStore.putPref("community_curr_merchant", GsonUtils.toJson(merchant));
    }

    private void initPager() {
        List<UserMaterial.Label> labels = mLabels;
        // Fails fast if called before fetchLabels has stored the label list.
        Objects.requireNonNull(labels);

        TabLayout tabLayout = mBinding.tabLayout;
        ViewPager2 viewPager2 = mBinding.viewPager;
        // The adapter captures wid and unid at this moment, so its pages use the merchant that was
        // current when the labels arrived.
        viewPager2.setAdapter(new MaterialsPagerAdapter(this, labels, mCurrMerchant.getWid(), mCurrMerchant.getUnid()));

        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager2, new TabLabelConfigurator(labels));
        mediator.attach();
        viewPager2.registerOnPageChangeCallback(pageChangeCallback);
    }

    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
    };

    /**
     * 初始化标签
     */
    private void fetchLabels() {
        //第一个参数使用接口的默认值
        Api.ApiDefaults.getCommodityMaterialInit(HttpManager.getInstance().create(Api.class), null, 1, null)
                .compose(HttpManager.applySchedulers())
                .compose(getLifecycleProvider().bindToLifecycle())
                .subscribe(new ToastErrorCallback<ListModel<UserMaterial.Label>>() {
                    @Override
                    protected void onSuccess(@NonNull ListModel<UserMaterial.Label> result) {
                        // Only users allowed to post get the user-home icon and publish button
                        // made visible; otherwise both keep their layout visibility.
                        boolean canPost = result.getCan_post();
                        if (canPost) {
                            ImageView ivUser = mBinding.ivUser;
                            ivUser.setVisibility(View.VISIBLE);

                            FrameLayout btnPublish = mBinding.btnPublish;
                            btnPublish.setVisibility(View.VISIBLE);
                        }

                        mLabels = result.getList();
                        initPager();
                    }
                });
    }

    /**
     * 加载商户列表
     */
    private void fetchMerchants() {
        //第一个参数使用接口的默认值
        Api.ApiDefaults.getCommunityMerchantList(HttpManager.getInstance().create(Api.class), null, 1, null)
                .compose(HttpManager.applySchedulers())
                .compose(getLifecycleProvider().bindToLifecycle())
                .subscribe(new ToastErrorCallback<ListModel<Merchant>>() {
                    @Override
                    protected void onSuccess(@NonNull ListModel<Merchant> result) {
                        // Labels are requested only once the merchant list has loaded.
                        fetchLabels();
                        mMerchants = result.getList();
                        // With zero or one merchant there is nothing to switch to, so the selector
                        // stays disabled and the arrow hidden.
                        if (mMerchants.size() > 1) {
                            LinearLayout viewMerchant = mBinding.viewMerchant;
                            viewMerchant.setEnabled(true);

                            View ivArrow = mBinding.ivArrow;
                            ivArrow.setVisibility(View.VISIBLE);
                        }

                        // When the current merchant's unid is empty, the first fetched merchant
                        // with the same wid supplies it. For example, with stored wid "12" and
                        // list wids "7" and "12", the second entry's unid is copied; with no match
                        // the unid stays empty.
                        boolean hasLocalMerchant = !mCurrMerchant.getUnid().isEmpty();
                        if (!hasLocalMerchant) {
                            Merchant matched = null;
                            for (Merchant m : mMerchants) {
                                if (Objects.equals(m.getWid(), mCurrMerchant.getWid())) {
                                    matched = m;
                                    break;
                                }
                            }
                            mCurrMerchant.setUnid(matched != null ? matched.getUnid() : "");
                        }
                    }
                });
    }

    /**
     * Dispatches by comparing the clicked view with the binding's views. The user icon opens the
     * user material home with wid and unid extras, publish opens the menu dialog with the labels,
     * and the merchant row opens the selector popup.
     */
    private final SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(@NonNull View v) {
            FragmentCommunityBinding binding = mBinding;
            if (v == binding.ivUser) {
                Bundle bundle = new Bundle();
                bundle.putString("wid", mCurrMerchant.getWid());
                bundle.putString("unid", mCurrMerchant.getUnid());
                ActivityUtils.startActivity(bundle, requireActivity(), UserMaterialHomeActivity.class);

            } else if (v == binding.btnPublish) {
                DialogFragment dialog = PublishMaterialMenuDialog.Companion.newInstance(mCurrMerchant.getWid(), mCurrMerchant.getUnid(), mLabels);

                dialog.show(getChildFragmentManager(), dialog.getClass().getName());

            } else if (v == binding.viewMerchant) {
                createAndShowMerchantPopup();
            }
        }
    };

    /**
     * The popup is built once, anchored at the bottom of popupAnchor, and refreshed with the
     * current merchant and list on each show. The arrow toggles here on show and again in
     * onDismiss, so it flips back whenever the popup closes.
     */
    private void createAndShowMerchantPopup() {
        if (mMerchantPopup == null) {
            XPopup.Builder builder = new XPopup.Builder(requireContext());
            builder.atView(mBinding.popupAnchor);
            builder.popupPosition(PopupPosition.Bottom);
            builder.setPopupCallback(new SimpleCallback() {
                @Override
                public void onDismiss(BasePopupView popupView) {
                    mBinding.ivArrow.toggle();
                }
            });
            Context context = requireContext();
            MerchantListPopup popup = new MerchantListPopup(context);
            builder.asCustom(popup);

            mMerchantPopup = popup;
        }

        MerchantListPopup popupView = mMerchantPopup;
        if (popupView != null) {
            popupView.setMerchants(mCurrMerchant, mMerchants);
            popupView.setOnMerchantSelectedListener(merchantSelectedListener);
            popupView.show();
        }

        mBinding.ivArrow.toggle();
    }

    /**
     * Any pick closes the popup. Only a selected merchant replaces the current one, is persisted,
     * and is announced on the DELIVERY_MERCHANT_CHANGED bus channel with its wid and unid.
     */
    private final MerchantListPopup.OnMerchantSelectedListener merchantSelectedListener = new MerchantListPopup.OnMerchantSelectedListener() {
        @Override
        public void onMerchantSelected(@NonNull Merchant merchant, boolean isSelected) {
            if (isSelected) {
                applyMerchant(merchant);

                //发布总线的消息
                EventPoster poster = EventBus.obtain(AppConstants.DELIVERY_MERCHANT_CHANGED);
                poster.setValues(merchant.getWid(), merchant.getUnid());
                poster.post();
            }
            MerchantListPopup mMerchantPopup = CommunityFragment.this.mMerchantPopup;
            if (mMerchantPopup != null) {
                mMerchantPopup.dismiss();
            }
        }
    };

    /**
     * 素材分页列表
     */
    private static final class MaterialsPagerAdapter extends FragmentStateAdapter {
        /**
         * Labels in tab order; the page position indexes this list directly.
         */
        private final List<UserMaterial.Label> mTabs;
        private final String wid;
        private final String unid;
        /**
         * Maps a label's value to the factory that builds its page: 1 gives a type A page and 2 a
         * type B page.
         */
        private final Map<Integer, Function1<UserMaterial.Label, AbsCommodityMaterialsFragment>> mTabFactories;

        public MaterialsPagerAdapter(@NonNull Fragment fragment, @NonNull List<UserMaterial.Label> tabs, @NonNull String wid, @NonNull String unid) {
            super(fragment);
            mTabFactories = MapsKt.mapOf(
                    TuplesKt.to(1, new TabAFactory()), TuplesKt.to(2, new TabBFactory())
            );
            mTabs = tabs;
            this.wid = wid;
            this.unid = unid;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            UserMaterial.Label tab = mTabs.get(position);

            // A value with no factory, say 3, gets no fragment and ends in the RuntimeException
            // "Not set the tab 3" below.
            Function1<UserMaterial.Label, AbsCommodityMaterialsFragment> factory = mTabFactories.get(tab.getValue());
            AbsCommodityMaterialsFragment fragment;
            if (factory != null) {
                fragment = factory.invoke(tab);
            } else {
                fragment = null;
            }
            if (fragment != null) {
                return fragment;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("Not set the tab ");
                sb.append(tab.getValue());
                throw new RuntimeException(sb.toString());
            }
        }

        @Override
        public int getItemCount() {
            // One page for each label, as createFragment and the tabs index the label list by
            // position.
            return mTabs.size();
        }

        /**
         * An inner class, so each page it builds receives the adapter's wid and unid.
         */
        private final class TabAFactory implements Function1<UserMaterial.Label, AbsCommodityMaterialsFragment> {

            @Override
            public final CommodityMaterialsTypeAFragment invoke(@NonNull UserMaterial.Label it) {
                //最后两个参数使用默认值
                return CommodityMaterialsTypeAFragment.Factory.newInstance(it, wid, unid, "0", false, false);
            }

            public TabAFactory() {
            }
        }

        private final class TabBFactory implements Function1<UserMaterial.Label, AbsCommodityMaterialsFragment> {

            @Override
            public final CommodityMaterialsTypeBFragment invoke(@NonNull UserMaterial.Label it) {
                //最后两个参数使用默认值
                return CommodityMaterialsTypeBFragment.Factory.newInstance(it, wid, unid, "0", false, false);
            }

            public TabBFactory() {
            }
        }

    }
}
