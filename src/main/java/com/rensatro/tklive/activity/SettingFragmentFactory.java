package com.rensatro.tklive.activity;

import com.rensatro.tklive.fragment.SettingFragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Zero-argument factory. Each call to invoke() creates a new SettingFragment.
 */
final class SettingFragmentFactory extends Lambda<SettingFragment> implements Function0<SettingFragment> {
	public static final SettingFragmentFactory INSTANCE =
			new SettingFragmentFactory();

	SettingFragmentFactory() {
		super(0);
	}

	@Override
	public final SettingFragment invoke() {
		return new SettingFragment();
	}
}
