package com.rensatro.tklive.activity;

import com.rensatro.tklive.fragment.CommunityFragment;

import f.b0.b.a;
import f.b0.c.m;

/**
 * Zero-argument factory. Each call to a() creates a new CommunityFragment.
 */
final class CommunityFragmentFactory extends m implements a<CommunityFragment> {
	public static final CommunityFragmentFactory INSTANCE =
			new CommunityFragmentFactory();

	CommunityFragmentFactory() {
		super(0);
	}

	@Override
	public final CommunityFragment a() {
		return new CommunityFragment();
	}
}
