/*
 * Hosts two tabs, each running its own activity from an intent: Calculagraph in the first and
 * CounDown in the second. Each tab change sends a broadcast with BroadAction, which CounDown
 * receives to stop its countdown, then tells the newly selected tab's activity that it has window
 * focus. After a configuration change the tab titles and window title are set again from
 * resources.
 */
package com.android.StopWatch;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class StopWatch extends TabActivity implements TabHost.OnTabChangeListener{
	private TabHost mTabHost;
	private int mLastManuallySelectedTab;
	/**
	 * Must equal the action CounDown's receiver filters on, or tab changes will not stop its
	 * countdown.
	 */
	String BroadAction="com.sim.app.stopwatch.broadaction";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
        mTabHost = this.getTabHost();
        mTabHost.setOnTabChangedListener(this);
        Intent intentCal = new Intent("com.android.stopWatch.action.TOUCH_CALCULAGRAPH");
        intentCal.setClass(this, Calculagraph.class);
        mTabHost.addTab(mTabHost
                .newTabSpec("calculagraph")
                .setIndicator(getString(R.string.calculagraph),
                		getResources().getDrawable(R.drawable.stop_tab_cal))
                .setContent(intentCal));
        
        Intent intentCou = new Intent("com.android.stopWatch.action.TOUCH_COUNDOWN");
        intentCou.setClass(this, CounDown.class);
        mTabHost.addTab(mTabHost
                .newTabSpec("countDown")
                .setIndicator(getString(R.string.countDown),
                		getResources().getDrawable(R.drawable.stop_tab_count))
                .setContent(intentCou));
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        resetTextView();
	}
	
	public void onTabChanged(String tabId) {
		// Sent on every change, so moving between tabs stops a running countdown and resets its
		// tick count.
		sendBroadcast(new Intent(BroadAction));
	    // The tab id passed in is the tab spec tag, which identifies that tab's activity in the
	    // local activity manager.
	    Activity activity  = getLocalActivityManager().getActivity(tabId);
	    if (activity != null) {
	       activity.onWindowFocusChanged(true);
	    }
	    // Records the index of the tab now selected.
	    mLastManuallySelectedTab=mTabHost.getCurrentTab();
	}
	
	/**
	 * Tab index 0 is the Calculagraph tab and index 1 the countdown tab, following the order
	 * addTab was called in onCreate.
	 */
	public void resetTextView(){
		// Set the first text
        TabWidget tabs = mTabHost.getTabWidget();
        TextView tabOneTextView = (TextView)tabs.getChildTabViewAt(0).
        findViewById(android.R.id.title);
        tabOneTextView.setText(R.string.calculagraph);
        // Set the second text
        TextView tabTwoTextView = (TextView)tabs.getChildTabViewAt(1).findViewById(
        		android.R.id.title);
        tabTwoTextView.setText(R.string.countDown);
        setTitle(R.string.app_name);
	}
	
}
