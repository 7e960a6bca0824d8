package com.rensatro.tklive.activity;

import com.rensatro.tklive.fragment.SettingFragment;

import kotlin.jvm.functions.Function0;

/**
 * Zero-argument factory. Each call to invoke() creates a new SettingFragment.
 */
final class SettingFragmentFactory implements Function0<SettingFragment> {
	public static final SettingFragmentFactory INSTANCE =
			new SettingFragmentFactory();

	SettingFragmentFactory() {
	}

	@Override
	public final SettingFragment invoke() {
		return new SettingFragment();
	}
}
