package com.rensatro.tklive.activity;

import com.rensatro.tklive.fragment.VideoMaterialFragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Zero-argument factory. Each call to invoke() returns a new VideoMaterialFragment instance.
 */
final class VideoMaterialFragmentFactory extends Lambda<VideoMaterialFragment> implements Function0<VideoMaterialFragment> {
	public static final VideoMaterialFragmentFactory INSTANCE =
			new VideoMaterialFragmentFactory();

	VideoMaterialFragmentFactory() {
		super(0);
	}

	@Override
	public final VideoMaterialFragment invoke() {
		return new VideoMaterialFragment();
	}
}
