package com.rensatro.tklive.activity;

import com.rensatro.tklive.fragment.VideoMaterialFragment;

import kotlin.jvm.functions.Function0;

/**
 * Zero-argument factory. Each call to invoke() returns a new VideoMaterialFragment instance.
 */
final class VideoMaterialFragmentFactory implements Function0<VideoMaterialFragment> {
	public static final VideoMaterialFragmentFactory INSTANCE =
			new VideoMaterialFragmentFactory();

	VideoMaterialFragmentFactory() {
	}

	@Override
	public final VideoMaterialFragment invoke() {
		return new VideoMaterialFragment();
	}
}
