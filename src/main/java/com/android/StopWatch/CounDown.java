/*
 * Runs a countdown timer screen whose duration, in minutes and seconds, is stored in the private
 * preferences file "mytimerdown_unit". A daemon Timer fires every mlTimerUnit ms and posts message
 * 1 to a main-thread Handler, which counts ticks, computes the remaining time and shows it as
 * mm:ss:hundredths until it runs out, then vibrates and clears the stored duration. The Stop
 * button halts the timer and opens a picker dialog that writes a new duration, and checkData
 * reloads it into mlMinute and mlSecond. A broadcast with BroadAction, which the enclosing tab
 * activity sends on each tab change, halts the timer from outside.
 */
package com.android.StopWatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class CounDown extends Activity{
	/**
	 * Picker values, reset to 0 each time the dialog opens and saved to preferences only when the
	 * positive button is pressed, so a picker left untouched stores 0.
	 */
	private int selectedMinute=0;
    private int selectedSecond=0;
    /**
     * Set to 1 while the set-time dialog is shown; Stop opens a new dialog only when it is 0, and
     * onPause cancels the dialog when it is 1.
     */
    private int dialog=0;
    private AlertDialog msetTimeDialog;
    private TextView	tvTime;
    private ImageButton btnStartPause,btnStop;
    /**
     * Ticks elapsed since the countdown began; pausing keeps it so a restart resumes, while Stop,
     * the broadcast, destroy and confirmed exit reset it to 0.
     */
    private long	mlCount = 0;
    /**
     * Milliseconds per tick, used both as the Timer period and as the amount each tick takes off
     * the remaining time.
     */
    private long	mlTimerUnit = 10;
    /**
     * Duration loaded from preferences by checkData.
     */
    private long	mlMinute = 0;
    private long	mlSecond = 0;
	private Timer timer = null;
	private	TimerTask task = null;
	private	Handler handler = null;
	/**
	 * Message reused by the timer task; only its first send builds it with new, later sends take
	 * one from Message.obtain.
	 */
	private Message	msg = null;
	/**
	 * True while ticks are counting; it picks the start or pause icon and decides what the
	 * Start/Pause button does next.
	 */
	private	boolean	bIsRunningFlg = false;
	private boolean isFirst=false;
	private static  Vibrator mvibrator; 
	String BroadAction="com.sim.app.stopwatch.broadaction";
	private int settingTimerUnitFlg = 103;
	/**
	 * Remaining milliseconds from the latest tick; the dialog's cancel paths read it to decide
	 * whether to enable start again.
	 */
	int	remainMilSec;
	/**
	 * Stops the running timer and resets the tick count when BroadAction arrives; the button icon
	 * and displayed time are left as they were.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(BroadAction.equals(action)){
				if(timer != null){
					task.cancel();
					task = null;
					timer.cancel();
					timer.purge();
					timer = null;
				}
				mlCount = 0;
				bIsRunningFlg = false;
			}
		}
	};
	@Override
	public void onStart() {
		super.onStart();
		IntentFilter iFilter = new IntentFilter();
	    iFilter.addAction(BroadAction);
	    // Registered in onStart so the tab host's broadcast can reach this activity while it is
	    // started.
	    registerReceiver(mIntentReceiver, iFilter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mvibrator =(Vibrator)getSystemService(VIBRATOR_SERVICE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coun_down);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		tvTime = (TextView)findViewById(R.id.tvTime);
		btnStartPause = (ImageButton)findViewById(R.id.btnStartPaunse);
		btnStop = (ImageButton)findViewById(R.id.btnStop);
		tvTime.setText(R.string.init_time_second);
		// Built on the main thread in onCreate, so ticks sent from the Timer thread are handled on
		// the UI thread, where mlCount and the views are changed.
		handler = new Handler(){
            public void handleMessage(Message msg){
				switch(msg.what){
					case 1:{
							mlCount++;
							// Example: 1 min 30 s after 150 ticks gives (60+30)*1000 - 150*10 =
							// 88500 ms, so remainSec is 88.
							remainMilSec =(int)((mlMinute*60+mlSecond)*1000-mlCount*mlTimerUnit);
							int remainSec = remainMilSec/1000;
							// Takes the last three decimal digits as the millisecond part; for
							// 88500 that is "500", giving hundredth 50, m 1 and s 28, shown as
							// 01:28:50. Values under 100 are used whole, so 5 gives hundredth 0.
							String strRemain = String.valueOf(remainMilSec);
						    String strMilSec = null;
						    if(strRemain.length() >= 3)
						        strMilSec = strRemain.substring(strRemain.length()-3, strRemain.length());
						    else
						        strMilSec = strRemain;
						    int milSec=Integer.parseInt(strMilSec);
							int hundredth=milSec/10;
							int m = remainSec/60;  
					         int s = remainSec%60;
					         try{
					        	 // The time is redrawn only while it is not negative; the first
					        	 // negative tick ends the countdown.
					        	 if(remainMilSec>=0){
					        		 tvTime.setText(String.format("%1$02d:%2$02d:%3$02d",m,s,hundredth));
					        	 }else{
					        		// End of countdown: stop and drop the timer, show zeros,
					        		// disable start, zero the stored duration and vibrate for 2000
					        		// ms.
					        		bIsRunningFlg = false;
									task.cancel();
									task = null;
									timer.cancel();
									timer.purge();
									timer = null;
									tvTime.setText(String.format("%1$02d:%2$02d:%3$02d",0,0,0));
									btnStartPause.setEnabled(false);
									btnStartPause.setImageResource(R.drawable.false_start);
									cleanData();
									mvibrator.vibrate(2000);
					        	}
							}catch(Exception e){
								e.printStackTrace();
								Log.e("MyTimer onCreate", "Format string error.");
							}
					 	break;
					 	}
				}
						
				super.handleMessage(msg);
			}
		};
			
		btnStartPause.setOnClickListener(startPauseListener);
		btnStop.setOnClickListener(stopListener);
		// Loads any stored duration so the display and start button match it when the screen
		// opens.
		checkData();
	}
			
	/**
	 * Zeroes the stored duration and stops the timer, also removing tick messages already queued
	 * so none reach the handler after destroy.
	 */
	protected void onDestroy(){
		super.onDestroy();
		Log.i("MYTIMER_LOG", "CounDown onDestroy");
		cleanData();
		if(timer != null){
			task.cancel();
			task = null;
			timer.cancel();
			timer.purge();
			timer = null;
			
			handler.removeMessages(1);
		}
		
		mlCount = 0;
		bIsRunningFlg = false;
	}
	
	public void onResume(){ 
		dialog=0;
		super.onResume();
	}
	
	/**
	 * Leaving the screen pauses a running countdown; mlCount is kept, so pressing start again
	 * resumes from the same point.
	 */
	public void onPause(){
		super.onPause();
		if(bIsRunningFlg){
			bIsRunningFlg = false;
			btnStartPause.setImageResource(R.drawable.start);
			task.cancel();
			task = null;
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (dialog==1) {
			// Cancelling triggers the dialog's cancel listener, which reloads the stored duration
			// through checkData.
			msetTimeDialog.cancel();
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		Log.i("MYTIMER_LOG", "Menu is created.");
		menu.add(Menu.NONE, Menu.FIRST + 1, 1, R.string.menu_about).setIcon(R.drawable.about);
		menu.add(Menu.NONE, Menu.FIRST + 2, 2, R.string.menu_exit).setIcon(R.drawable.exit);
		return true;
	}
		
	/**
	 * Item Menu.FIRST+1 shows an about dialog and Menu.FIRST+2 finishes the activity; the item is
	 * then passed on to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		Log.i("MYTIMER_LOG", "Menu item is selected.");
		switch (item.getItemId()){

			case Menu.FIRST:
				break;
			case Menu.FIRST + 1:{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.app_name)
		                .setMessage(R.string.version)
		                .setCancelable(true)
		                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                    }
		                });
		        AlertDialog alert = builder.create();
		        alert.show();
				}
				break;
			case Menu.FIRST + 2:
				finish();
				break;
			default:
				Log.i("MYTIMER_LOG", "Other menu item...");
				break;
		}
			
		return super.onOptionsItemSelected(item);
	
	}
		
	/**
	 * Back opens a confirm dialog and consumes the key; confirming stops the timer, resets the
	 * count and finishes, while other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		dialog=0;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.app_name)
	                .setMessage(R.string.exit)
	                .setCancelable(true)
	                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	if(timer != null){
	                			task.cancel();
	                			task = null;
	                			timer.cancel();
	                			timer.purge();
	                			timer = null;
	                		}
	                		mlCount = 0;
	                		bIsRunningFlg = false;
	                		finish();
	                    }
	                	})
	                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                    }
	                })
	                ;
	        AlertDialog alert = builder.create();
	        alert.show();
	        return true;
		}
		return super.onKeyDown(keyCode, event);
	}
		
	/**
	 * Builds the set-time dialog with two 0..59 pickers. Confirming saves the picked values to
	 * preferences, and cancel or the negative button reshows the old duration if time was left;
	 * every path ends in checkData, which sets dialog back to 0.
	 */
	private void showDialog() {
		selectedMinute=0;
    	selectedSecond=0;
		dialog=1;
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
		                               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.set_time_dialog,null);
		AlertDialog.Builder setTime= new AlertDialog.Builder(this);
		setTime.setView(layout);
		TextView title = (TextView)layout.findViewById(R.id.title);
		TextView tminute= (TextView)layout.findViewById(R.id.tminute);
		TextView tsecond = (TextView)layout.findViewById(R.id.tsecond);
		final NumberPicker minute= (NumberPicker)layout.findViewById(R.id.minute);
		final NumberPicker	second= (NumberPicker)layout.findViewById(R.id.second);
		title.setText(R.string.set_time);
		tminute.setText(R.string.min);
		tsecond.setText(R.string.sec);
		minute.setMinValue(0);
		minute.setMaxValue(59);
		minute.setOnLongPressUpdateInterval(100);
		minute.setFormatter(NumberPicker.getTwoDigitFormatter());
		second.setMinValue(0);
		second.setMaxValue(59);
		second.setOnLongPressUpdateInterval(100);
		second.setFormatter(NumberPicker.getTwoDigitFormatter());
		minute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
				selectedMinute=newVal;
				
			}	
		});
		
		second.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
				selectedSecond=newVal;
			}	
		});
		
		setTime.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// remainMilSec still holds the value from the last tick. If time remained, start is
				// enabled again and the stored duration is redisplayed.
				if(remainMilSec>0){
					btnStartPause.setEnabled(true);
					tvTime.setText(String.format("%1$02d:%2$02d:%3$02d",mlMinute,mlSecond,0));
				}
				checkData();	
			}
		});
		
		setTime.setCancelable(true).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				minute.getValue();
				minute.clearFocus();
		    	second.clearFocus();
				// Same preferences file and keys that checkData reads and cleanData zeroes.
				SharedPreferences sp = getSharedPreferences("mytimerdown_unit", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong("minute", selectedMinute);
				editor.putLong("second", selectedSecond);
				editor.commit();
				checkData();
			}
		});
		setTime.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(remainMilSec>0){
					btnStartPause.setEnabled(true);
					tvTime.setText(String.format("%1$02d:%2$02d:%3$02d",mlMinute,mlSecond,0));
				}
				checkData();
				dialog.cancel();
			}
		});
		AlertDialog alert = setTime.create();
		msetTimeDialog=alert;
		alert.show();
	}
	
	View.OnClickListener startPauseListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Log.i("MYTIMER_LOG", "Start/Pause is clicked.");
			
			// No timer means the countdown is stopped or paused, so a task and a daemon timer are
			// created and ticks begin after one unit.
			if(timer == null){
				if(task == null){
					task = new TimerTask() {
						@Override
						public void run() {
							if(msg == null){
								msg = new Message();
							}else{
								msg = Message.obtain();
							}
							msg.what = 1;
							handler.sendMessage(msg);
					    }
					};
				}
					
				// Daemon timer. Delay and period are mlTimerUnit (10 ms), as each tick
				// subtracts mlTimerUnit from the remaining time.
				timer = new Timer(true);
				timer.schedule(task, mlTimerUnit, mlTimerUnit);
			}
				
			// Toggles state: a first press marks running, while a press during a run cancels and
			// drops the task and timer; the next press then rebuilds both.
			if(bIsRunningFlg == false){
				bIsRunningFlg = true;
				btnStartPause.setImageResource(R.drawable.pause);
			}else{
				bIsRunningFlg = false;
				btnStartPause.setImageResource(R.drawable.start);
					
				task.cancel();
				task = null;
				timer.cancel();
				timer.purge();
				timer = null;
			}
		}
	};
		
	View.OnClickListener stopListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Log.i("MYTIMER_LOG", "Stop is clicked.");
			
			// Stop drops the timer, clears queued ticks and resets the count, so the next start
			// counts the full duration again.
			if(timer != null){
				task.cancel();
				task = null;
				timer.cancel();
				timer.purge();
				timer = null;
				
				handler.removeMessages(1);
			}
			
			mlCount = 0;
			bIsRunningFlg = false;
			// Opens the set-time dialog only if one is not already showing.
			if(dialog==0){
				showDialog();
			}
		}
	};
	
	/**
	 * Called when the countdown ends and in onDestroy; zeroing the duration makes the next
	 * checkData disable start.
	 */
	private void cleanData() {
		SharedPreferences sp = getSharedPreferences("mytimerdown_unit", Activity.MODE_PRIVATE); 	
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("minute", 0);
		editor.putLong("second", 0);
		editor.commit();
		btnStartPause.setEnabled(false);
		btnStartPause.setImageResource(R.drawable.false_start);
	}
	
	/**
	 * Reads the stored duration: 0 min 0 s shows zeros and disables start, while any other value
	 * is shown as mm:ss:00 with start enabled and an icon that matches bIsRunningFlg.
	 */
	private void checkData() {
		dialog=0;
		SharedPreferences sp = getSharedPreferences("mytimerdown_unit", Activity.MODE_PRIVATE); 	
		mlMinute = sp.getLong("minute", 0); 	
		mlSecond = sp.getLong("second", 0); 
		if(mlMinute == 0 && mlSecond == 0){
			tvTime.setText(String.format("%1$02d:%2$02d:%3$02d",0,0,0));
			btnStartPause.setEnabled(false);
			btnStartPause.setImageResource(R.drawable.false_start);
		}else{
			tvTime.setText(String.format("%1$02d:%2$02d:%3$02d",mlMinute,mlSecond,0));
			btnStartPause.setEnabled(true);
			if(!bIsRunningFlg){
				btnStartPause.setImageResource(R.drawable.start);
			}else{
				btnStartPause.setImageResource(R.drawable.pause);
			}
		}
	}
}
