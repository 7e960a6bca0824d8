package com.rensatro.tklive.activity;

import com.rensatro.tklive.fragment.VideoMaterialFragment;

import f.b0.b.a;
import f.b0.c.m;

/**
 * Zero-argument factory. Each call to a() returns a new VideoMaterialFragment instance.
 */
final class VideoMaterialFragmentFactory extends m implements a<VideoMaterialFragment> {
	public static final VideoMaterialFragmentFactory INSTANCE =
			new VideoMaterialFragmentFactory();

	VideoMaterialFragmentFactory() {
		super(0);
	}

	@Override
	public final VideoMaterialFragment a() {
		return new VideoMaterialFragment();
	}
}
