/*
 * Hosts the main screen, where a bottom navigation bar switches among four fragments in one
 * container. The tabInfo extra decides which tabs are removed and which one opens first.
 * switchFragment keeps each fragment class under its own tag: it hides the current one, shows or
 * adds the target, and records the visible one in currentTag. On creation the activity stores user
 * identifiers, registers for network changes, starts the update check and builds the navigation.
 * Network changes refresh the live room list while the activity is resumed.
 */
package com.rensatro.tklive.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.rensatro.tklive.common.AppInitializer;
import com.rensatro.tklive.fragment.CommunityFragment;
import com.rensatro.tklive.fragment.LiveRoomsFragment;
import com.rensatro.tklive.fragment.SettingFragment;
import com.rensatro.tklive.fragment.VideoMaterialFragment;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.model.LoginInfo;
import com.rensatro.tklive.network.NetworkMonitor;
import com.rensatro.tklive.network.NetworkMonitorManager;
import com.rensatro.tklive.network.NetworkState;
import com.rensatro.tklive.util.PrefStore;
import com.rensatro.tklive.util.UserPrefs;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.landalin.updatemanager.UpdateManager;
import com.landalin.updatemanager.VersionCallback;
import com.landalin.updatemanager.VersionChecker;
import com.landalin.xlib.http.HttpManager;
import com.landalin.xlib.toolbar.ToolbarConfig;
import com.wxbocai.live.R;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class HomeActivity extends BaseActivity {

   private BottomNavigationView bottomNav;
   /**
    * Built eagerly because initBottomNav sets its arguments and the network callback refreshes it.
    * The other three fragments are created on first access through their lazy factories, once per
    * activity.
    */
   private final LiveRoomsFragment liveRoomsFragment = new LiveRoomsFragment();
	private final Lazy settingFragmentLazy = LazyKt.lazy(SettingFragmentFactory.INSTANCE);
	private final Lazy communityFragmentLazy = LazyKt.lazy(CommunityFragmentFactory.INSTANCE);
	private final Lazy videoMaterialFragmentLazy = LazyKt.lazy(VideoMaterialFragmentFactory.INSTANCE);
   /**
    * Set by onResume and cleared by onPause; read only by onNetworkStateChanged.
    */
   private boolean isResumed;
   /**
    * Starts empty, and switchFragment never adds a fragment under an empty tag. So the first
    * switch finds no current fragment and just adds its target.
    */
   private String currentTag = "";

	private final BottomNavigationView.OnNavigationItemSelectedListener navListener =
			new BottomNavigationView.OnNavigationItemSelectedListener() {
				@Override
				public final boolean onNavigationItemSelected(MenuItem item) {
					switch (item.getItemId()) {
                  case R.id.community: {
                     showFragment(HomeActivity.this, fetchCommunity(HomeActivity.this));
                     break;
                  }
                  case R.id.live: {
                     showFragment(HomeActivity.this, fetchLiveRooms(HomeActivity.this));
                     break;
                  }
                  case R.id.setting: {
                     showFragment(HomeActivity.this, fetchSetting(HomeActivity.this));
                     break;
                  }
						case R.id.video_material: {
							showFragment(HomeActivity.this, fetchVideoMaterial(HomeActivity.this));
							break;
						}
               }
               // Returning true for every item, including an unmatched id, marks it as the
               // selected tab.
               return true;
            }
         };

	private final CommunityFragment getCommunityFragment() {
		return (CommunityFragment) communityFragmentLazy.getValue();
	}

	private final SettingFragment getSettingFragment() {
		return (SettingFragment) settingFragmentLazy.getValue();
	}

	private final VideoMaterialFragment getVideoMaterialFragment() {
		return (VideoMaterialFragment) videoMaterialFragmentLazy.getValue();
	}

	private final void checkUpdate() {
		UpdateManager.Builder builder = new UpdateManager.Builder(this);
		// The update manager calls check to get version data. The request is bound to the activity
		// lifecycle, and VersionCheckCallback passes the result to the manager's callback.
		builder.setVersionChecker(new VersionChecker() {
			@Override
			public final void check(VersionCallback callback) {
				// null with mask 1: the request uses its default argument
				Api.ApiDefaults.checkVersion(
						HttpManager.getInstance().create(Api.class), null, 1, null)
						.compose(HttpManager.applySchedulers())
						.compose(HomeActivity.this.getLifecycleProvider().bindToLifecycle())
						.subscribe(new VersionCheckCallback(callback));
			}
		});
		builder.setDialogStyle(R.mipmap.update_dialog_top_img, Color.parseColor("#FC2824"));
		UpdateManager manager = builder.build();
		manager.start();
	}

	private final void initBottomNav() {
		bottomNav = findViewById(R.id.botNav);
		bottomNav.setItemIconTintList(null);
		bottomNav.setOnNavigationItemSelectedListener(navListener);
		LoginInfo.Extra tabInfo =
				getIntent().getParcelableExtra("tabInfo");
		// Without a tabInfo extra a default Extra is used, so the getters below never run on null.
		if (tabInfo == null) {
			tabInfo = new LoginInfo.Extra(false, true, false);
		}
		LoginInfo.Extra extra = tabInfo;
		int selectedId = 0;
		if (!extra.getShow_community()) {
			bottomNav.getMenu().removeItem(R.id.community);
		}
		if (!extra.getShow_video()) {
			bottomNav.getMenu().removeItem(R.id.video_material);
		}
		// show_live decides both the fragment's isAnchor argument and the first tab: true opens
		// the live list, otherwise the community tab.
		boolean isAnchor = extra.getShow_live();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isAnchor", isAnchor);
		liveRoomsFragment.setArguments(bundle);
		if (isAnchor) {
			selectedId = R.id.live;
			switchFragment(liveRoomsFragment);
		} else {
			selectedId = R.id.community;
			switchFragment(getCommunityFragment());
		}
		final int targetId = selectedId;
		// The tab is selected only after the bar is laid out. That selection fires navListener,
		// which calls switchFragment with the fragment already shown above. The tags match, so it
		// returns without a second transaction.
		bottomNav.post(new Runnable() {
			@Override
			public final void run() {
				fetchBotNav(HomeActivity.this).setSelectedItemId(targetId);
			}
		});
	}

	/**
	 * Example: going from live rooms to community finds LiveRoomsFragment by its class-name tag
	 * and hides it. Since CommunityFragment is not yet added, it is added and the transaction is
	 * committed, then currentTag becomes the CommunityFragment class name. A later return to live
	 * rooms shows the hidden fragment instead of adding it again.
	 */
	private final void switchFragment(Fragment fragment) {
		String tag = fragment.getClass().getName();
		// Selecting the tab already shown does nothing.
		if (TextUtils.equals(currentTag, tag)) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment currentFragment =
				getSupportFragmentManager().findFragmentByTag(currentTag);
		if (currentFragment == null) {
			transaction.add(R.id.fragmentContainer, fragment, tag).commit();
		} else {
			FragmentTransaction controller = transaction.hide(currentFragment);
			if (fragment.isAdded()) {
				controller.show(fragment);
			} else {
				controller.add(R.id.fragmentContainer, fragment, tag);
			}
			controller.commit();
		}
		currentTag = tag;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserPrefs.setUserId(PrefStore.getPref("user_id", ""));
		UserPrefs.putUserData("PlatformID", PrefStore.getPref("platform_id", ""));
		// Registration here is paired with unregister in onDestroy.
		NetworkMonitorManager.getInstance().register(this);
		new AppInitializer().init();
		checkUpdate();
		initBottomNav();
	}

	@Override
	protected void onDestroy() {
		NetworkMonitorManager.getInstance().unregister(this);
		super.onDestroy();
	}

	@NetworkMonitor
	public final void onNetworkStateChanged(NetworkState state) {
		// Losing the connection is ignored. Any other state refreshes the live room list, but only
		// while resumed, whichever tab is showing.
		if (state == NetworkState.NONE) {
			return;
		}
		if (isResumed) {
			liveRoomsFragment.refresh();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_home;
	}

	@Override
	public void configToolbar(ToolbarConfig config) {
		super.configToolbar(config);
		config.showToolbar = false;
	}

	/**
	 * These static accessors let the anonymous listener and runnable reach private members through
	 * the activity passed in.
	 */
	public static final CommunityFragment fetchCommunity(HomeActivity activity) {
		return activity.getCommunityFragment();
	}

	public static final LiveRoomsFragment fetchLiveRooms(HomeActivity activity) {
		return activity.liveRoomsFragment;
	}

	public static final SettingFragment fetchSetting(HomeActivity activity) {
		return activity.getSettingFragment();
	}

	public static final VideoMaterialFragment fetchVideoMaterial(HomeActivity activity) {
		return activity.getVideoMaterialFragment();
	}

   public static final void showFragment(HomeActivity activity, Fragment fragment) {
      activity.switchFragment(fragment);
   }

   public static final BottomNavigationView fetchBotNav(HomeActivity activity) {
      return activity.bottomNav;
   }
}
