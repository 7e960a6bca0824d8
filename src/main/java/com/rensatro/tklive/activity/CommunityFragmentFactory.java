package com.rensatro.tklive.activity;

import com.rensatro.tklive.fragment.CommunityFragment;

import kotlin.jvm.functions.Function0;

/**
 * Zero-argument factory. Each call to invoke() creates a new CommunityFragment.
 */
final class CommunityFragmentFactory implements Function0<CommunityFragment> {
	public static final CommunityFragmentFactory INSTANCE =
			new CommunityFragmentFactory();

	CommunityFragmentFactory() {
	}

	@Override
	public final CommunityFragment invoke() {
		return new CommunityFragment();
	}
}
