package com.rensatro.tklive.activity;

import com.rensatro.tklive.fragment.CommunityFragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Zero-argument factory. Each call to invoke() creates a new CommunityFragment.
 */
final class CommunityFragmentFactory extends Lambda<CommunityFragment> implements Function0<CommunityFragment> {
	public static final CommunityFragmentFactory INSTANCE =
			new CommunityFragmentFactory();

	CommunityFragmentFactory() {
		super(0);
	}

	@Override
	public final CommunityFragment invoke() {
		return new CommunityFragment();
	}
}
