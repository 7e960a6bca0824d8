package com.rensatro.tklive.activity;

import com.rensatro.tklive.fragment.SettingFragment;

import f.b0.b.a;
import f.b0.c.m;

/**
 * Zero-argument factory. Each call to a() creates a new SettingFragment.
 */
final class SettingFragmentFactory extends m implements a<SettingFragment> {
	public static final SettingFragmentFactory INSTANCE =
			new SettingFragmentFactory();

	SettingFragmentFactory() {
		super(0);
	}

	@Override
	public final SettingFragment a() {
		return new SettingFragment();
	}
}
