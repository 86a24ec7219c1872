package com.android.StopWatch;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's fake TabSpec shadow, so indicators and contents are the real ones. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
