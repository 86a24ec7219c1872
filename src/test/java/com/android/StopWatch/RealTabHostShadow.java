package com.android.StopWatch;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's fake TabHost shadow, so the real tab host starts each tab's activity. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
