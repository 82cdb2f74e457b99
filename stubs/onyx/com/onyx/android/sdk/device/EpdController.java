package com.onyx.android.sdk.device;

import android.view.View;

/**
 * Stand-in for the Onyx e-ink device SDK, which no registry serves: only the members the reader
 * calls. There is no e-ink panel here, so both update modes refresh the view the plain way.
 */
public class EpdController
{
	public enum UpdateMode { GC, GU }

	public static void invalidate(View aView, UpdateMode aMode)
	{
		aView.invalidate();
	}

	public static void postInvalidate(View aView, UpdateMode aMode)
	{
		aView.postInvalidate();
	}
}
