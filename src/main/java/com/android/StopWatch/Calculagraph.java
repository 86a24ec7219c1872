/*
 * Runs a stopwatch with lap records. A daemon Timer thread posts tick messages to a Handler on the
 * UI thread, which counts ticks and shows the elapsed time in whole seconds or in hundredths, by a
 * unit flag read from shared preferences at start. Recording a lap queues a second message type
 * whose handler appends the time to a static list, capped at 30, and shows it six to a page in
 * fixed rows. Start/pause, stop and onPause each cancel the task and timer together and drop
 * queued ticks, so a new Timer and TimerTask are built on the next start. Menu items switch the
 * unit, which stops and zeroes the count, and every menu selection saves the unit back to
 * preferences.
 */
package com.android.StopWatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;


/**
 * Lap times live in the static data list as ints in hundredths of a second, so they outlast this
 * activity instance until cleanRecord empties them.
 */
public class Calculagraph extends Activity implements View.OnClickListener
{
	//外部公共变量 begin
	public static ArrayList<Integer> data = new ArrayList<Integer>();
	//外部公共变量 end
	
	private TextView tvTime = null;
	
	private ImageButton btnStartPause = null;
	private ImageButton btnStop = null;
	private ImageButton btnRecord = null;
	private ImageButton cleanRecord = null;
	
	private TextView channelTv1 = null;
	private TextView channelTv2 = null;
	private TextView channelTv3 = null;
	private TextView channelTv4 = null;
	private TextView channelTv5 = null;
	private TextView channelTv6 = null;

	private Button channelBtn1 = null;
	private Button channelBtn2 = null;
	private Button channelBtn3 = null;
	private Button channelBtn4 = null;
	private Button channelBtn5 = null;
	private Button channelBtn6 = null;
	
	private Button decPageBn = null;
	private Button addPageBn = null;
	
	/**
	 * Ticks since the last stop; each tick is one mlTimerUnit, so in 10 ms mode a count of 250
	 * means 2.50 s.
	 */
	private long mlCount = 0;
	private long mlTimerUnit = 10; //10 means unit=10ms while 1000 means unit=1s

	private Timer timer = null;
	private TimerTask task = null;
	private Handler handler = null;
	/**
	 * The last tick message built on the timer thread; its what value (1) is used to remove queued
	 * ticks when the timer is torn down.
	 */
	private Message msg = null;

	private boolean bIsRunningFlg = false;
	/**
	 * 102 shows whole seconds and 103 shows hundredths; the values equal the unit menu item ids,
	 * so onOptionsItemSelected compares them directly.
	 */
	private int settingTimerUnitFlg = 103;

	/**
	 * Six matches the six row views; currentPage and maxPage are zero based.
	 */
	public int PAGE_SIZE = 6;
	public int currentPage;
	public int maxPage;
	public boolean isRecord = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculagraph);

		tvTime = (TextView)findViewById(R.id.tvTime);
		btnStartPause = (ImageButton)findViewById(R.id.btnStartPaunse);
		btnStop = (ImageButton)findViewById(R.id.btnStop);
		btnRecord = (ImageButton)findViewById(R.id.btnRecord);
		cleanRecord = (ImageButton)findViewById(R.id.cleanRecord);
		
		channelTv1 = (TextView)findViewById(R.id.channel_01_tv);
		channelTv2 = (TextView)findViewById(R.id.channel_02_tv);
		channelTv3 = (TextView)findViewById(R.id.channel_03_tv);
		channelTv4 = (TextView)findViewById(R.id.channel_04_tv);
		channelTv5 = (TextView)findViewById(R.id.channel_05_tv);
		channelTv6 = (TextView)findViewById(R.id.channel_06_tv);
		
		channelBtn1 = (Button)findViewById(R.id.channel_01_btn);
		channelBtn2 = (Button)findViewById(R.id.channel_02_btn);
		channelBtn3 = (Button)findViewById(R.id.channel_03_btn);
		channelBtn4 = (Button)findViewById(R.id.channel_04_btn);
		channelBtn5 = (Button)findViewById(R.id.channel_05_btn);
		channelBtn6 = (Button)findViewById(R.id.channel_06_btn);

		decPageBn = (Button)findViewById(R.id.dec_page_btn);
		addPageBn = (Button)findViewById(R.id.add_page_btn);

		//get last timer's unit value (*10ms or *1s; default is 10ms.)
		SharedPreferences sharedPreferences = this.getSharedPreferences("mytimer_unit", Activity.MODE_PRIVATE);
	
		// Defaults to 10 ms on first run; this class only ever stores 10 or 1000.
		mlTimerUnit = sharedPreferences.getLong("time_unit", 10);
		Log.i("MYTIMER_LOG", "mlTimerUnit = "+mlTimerUnit);
		if(1000 == mlTimerUnit) {
			settingTimerUnitFlg = 102;
			tvTime.setText(R.string.init_time_second);
		}
		else if(10 == mlTimerUnit) {
			settingTimerUnitFlg = 103;
			tvTime.setText(R.string.init_time_100millisecond);
		}
	
		//deal with timer task begin
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				int nHour = 0;
				int nMinute = 0;
				int nSecond = 0;
				int nMilSecond = 0;

				// In 103 mode the count is hundredths: mlCount 370123 gives nSecond 3701 and
				// nMilSecond 23, then 1 hour, 1 minute, 41 seconds, shown as "01:01:41:23". In 102
				// mode the count is whole seconds.
				switch (msg.what)
				{
				case 1:
					mlCount++;
					if (102 == settingTimerUnitFlg) {
						nSecond = (int)mlCount;
					} else if(103 == settingTimerUnitFlg) {
						nSecond = (int)(mlCount / 100);
						nMilSecond = (int)(mlCount % 100);
					}

					nHour = (nSecond / 3600);
					nMinute = (nSecond % 3600) / 60;
					nSecond = (nSecond % 3600) % 60;
					
					try {
						if(102 == settingTimerUnitFlg) {
							tvTime.setText(String.format("%1$02d:%2$02d:%3$02d", nHour, nMinute, nSecond));
						} else if(103 == settingTimerUnitFlg) {
							tvTime.setText(String.format("%1$02d:%2$02d:%3$02d:%4$02d", nHour, nMinute, nSecond, nMilSecond));
						}
					} catch (Exception e) {
						// Fallback text if formatting throws; it leaves out the hour.
						tvTime.setText(nMinute + ":" + nSecond + ":" + nMilSecond);
						e.printStackTrace();
						Log.e("MyTimer onCreate", "Format string error.");
					}
					break;

				case 2:
					// isRecord is set just after sendMessage in onClick, and both run on the UI
					// thread, so it is already true here; clearing it means one press stores at
					// most one lap. In 1000 ms mode a count of 75 stores 75 * 1000 / 10 = 7500.
					if (isRecord) {
						isRecord = false;
						// Stores the time in hundredths of a second, as setScreenRecord reads it,
						// whatever the unit.
						setScreenRecord((int) (mlCount * mlTimerUnit / 10));
					}
					break;
				}

				super.handleMessage(msg);
			}
		};
		//deal with timer task end

		//set all button's click event listener
		btnStartPause.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		btnRecord.setOnClickListener(this);
		decPageBn.setOnClickListener(this);
		addPageBn.setOnClickListener(this);
		cleanRecord.setOnClickListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Leaving the foreground stops the ticks but keeps mlCount, so it acts as a pause rather
		// than a stop.
		if(bIsRunningFlg) {
			bIsRunningFlg = false;
			task.cancel();
			task = null;
			timer.cancel();
			timer.purge();
			timer = null;
			if (msg != null) {
				handler.removeMessages(msg.what);
			}

			btnStartPause.setImageResource(R.drawable.start);
		}
	}

	/*
	 * process click onclick event
	 * */
	public void onClick(View v)
	{
		int id = v.getId();

		switch (id)
		{
		case R.id.btnStartPaunse:
			// A timer is built only when none exists; the first tick fires one unit after start.
			if (timer == null)
			{
				if (task == null)
				{
					task = new TimerTask()
					{
						@Override
						public void run()
						{
							//deal with timer task begin
							if (msg == null) {
								msg = new Message();
							} else {
								msg = Message.obtain();
							}

							msg.what = 1;
							handler.sendMessage(msg);
							//deal with timer task end
						}
					};
				}
				// A daemon thread, so it does not keep the process alive. The period is the unit,
				// 10 ms or 1000 ms, as each tick counts as one unit.
				timer = new Timer(true);
				timer.schedule(task, mlTimerUnit, mlTimerUnit);
			}
			// The same button toggles between running and paused.
			if (bIsRunningFlg == false)
			{
				bIsRunningFlg = true;
				btnStartPause.setImageResource(R.drawable.pause);
			}
			else
			{
				try
				{
					// A cancelled Timer or TimerTask cannot be scheduled again, so both are nulled
					// and rebuilt on the next start; purge drops the cancelled task from the
					// queue.
					bIsRunningFlg = false;
					task.cancel();
					task = null;
					timer.cancel();
					timer.purge();
					timer = null;
					if (msg != null) {
						handler.removeMessages(msg.what);
					}

					btnStartPause.setImageResource(R.drawable.start);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			break;

		case R.id.btnRecord:
			// Laps are taken only while running, and the list holds at most 30 entries.
			if (bIsRunningFlg) {

				if (data.size() >= 30) {
					Toast toast = Toast.makeText(this, R.string.warning, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER ,toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				} else {
					// A message of its own, as msg belongs to the timer thread's ticks.
					Message recordMsg = Message.obtain();
					recordMsg.what = 2;
					handler.sendMessage(recordMsg);
					isRecord = true;
				}
			}
			break;
			
		case R.id.cleanRecord:
			cleanRecord();
			break;

		// Works from running or paused: tears down any timer, then zeroes the count and resets the
		// display for the current unit.
		case R.id.btnStop:
			if (timer != null)
			{
				task.cancel();
				task = null;
				timer.cancel();
				timer.purge();
				timer = null;
				if (msg != null) {
					handler.removeMessages(msg.what);
				}
		      }
			mlCount = 0;
			bIsRunningFlg = false;
			btnStartPause.setImageResource(R.drawable.start);
			
			if(102 == settingTimerUnitFlg) {
				tvTime.setText(R.string.init_time_second);
			}
			else if(103 == settingTimerUnitFlg) {
				tvTime.setText(R.string.init_time_100millisecond);
			}
			break;
			
		// Out-of-range pages are ignored by setScreenRecord, so these buttons do nothing at the
		// first or last page.
		case R.id.dec_page_btn:
			setScreenRecord(currentPage - 1, data);
			break;
			
		case R.id.add_page_btn:
			setScreenRecord(currentPage + 1, data);
			break;
			
		default:
			break;	
		}
	}

	/*
	 * menu item
	 * */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		Log.i("MYTIMER_LOG", "Menu is created.");
		// Items 102 and 103 choose the unit.
		menu.add(Menu.NONE, Menu.FIRST + 1, 1, R.string.menu_about).setIcon(R.drawable.about);
		menu.add(Menu.NONE, Menu.FIRST + 2, 2, R.string.menu_exit).setIcon(R.drawable.exit);
		menu.add(Menu.NONE, 102, 3, R.string.menu_second);
		menu.add(Menu.NONE, 103, 4, R.string.menu_100millisecond);

		return true;
	}

	/*
	 * process menu item event
	 * */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.i("MYTIMER_LOG", "Menu item is selected.");
		
		switch (item.getItemId())
		{
		// No item is added with id Menu.FIRST, so this case is never matched by the added items.
		case Menu.FIRST:
			break;

		case Menu.FIRST + 2:
			cleanRecord();
			finish();
			break;

		case Menu.FIRST + 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name).setMessage(R.string.version).setCancelable(true)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		
		// Switching the unit calls onClick(btnStop) to zero the count, since ticks counted in the
		// old unit would be misread in the new one.
		case 102:
			if(102 != settingTimerUnitFlg) {
				mlTimerUnit = 1000;
				settingTimerUnitFlg = 102;
				onClick(btnStop);
			}
			tvTime.setText(R.string.init_time_second);
			break;

		case 103:
			if(103 != settingTimerUnitFlg) {
				mlTimerUnit = 10;
				settingTimerUnitFlg = 103;
				onClick(btnStop);
			}
			tvTime.setText(R.string.init_time_100millisecond);
			break;
			
		default:
			Log.i("MYTIMER_LOG", "Other menu item...");
			break;
		}
		
		// The unit is written on every menu selection, including about and exit, so the next
		// onCreate starts in the last chosen unit.
		try {
			SharedPreferences sharedPreferences = this.getSharedPreferences("mytimer_unit", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("time_unit", mlTimerUnit);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("MYTIMER_LOG", "save timer unit error.");
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * process for exiting or not
	 * */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back asks for confirmation; confirming clears the static records before finishing, so
		// they don't carry over.
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name).setMessage(R.string.exit).setCancelable(true)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							cleanRecord();
							finish();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Blanks all six rows and disables their buttons.
	 */
	public void cleanScreen(){
		channelTv1.setText("");
		channelBtn1.setText("");
		channelBtn1.setEnabled(false);
		
		channelTv2.setText("");
		channelBtn2.setText("");
		channelBtn2.setEnabled(false);
		
		channelTv3.setText("");
		channelBtn3.setText("");
		channelBtn3.setEnabled(false);
		
		channelTv4.setText("");
		channelBtn4.setText("");
		channelBtn4.setEnabled(false);
		
		channelTv5.setText("");
		channelBtn5.setText("");
		channelBtn5.setEnabled(false);
		
		channelTv6.setText("");
		channelBtn6.setText("");
		channelBtn6.setEnabled(false);
	}
	
	/**
	 * Appends a lap and jumps to the last page: 7 records give 7 / 6 = 1 with remainder 1, so page
	 * 1; 6 records give 1 with remainder 0, so page 0. maxPage follows, which bounds the page
	 * buttons.
	 */
	public void setScreenRecord (int lapTime) {
		data.add(lapTime);

		currentPage = data.size() / PAGE_SIZE;
		if (data.size() % PAGE_SIZE == 0) {
			currentPage -= 1;
		}
		
		maxPage = currentPage;
		setScreenRecord(currentPage, data);
	}
	
	/**
	 * Draws one page into the six rows; pages outside 0..maxPage are ignored without changing
	 * currentPage.
	 */
	public void setScreenRecord (int page, ArrayList<Integer> data) {
		if (page > maxPage || page < 0) {
			return;
		}
		
		// Each valid page has a record at index page * 6, so the loop always starts at row 0,
		// where cleanScreen blanks rows the page doesn't fill.
		int ct = page * PAGE_SIZE;
		for (int i = 0; (ct < data.size()) && (i < PAGE_SIZE); ct++, i++) {
			int nSecond = data.get(ct) / 100;
			int nMinute = (nSecond % 3600) / 60;
			int nnSecond = nSecond % 60;
			int nHour = nSecond / 3600;
			int nMilSecond = data.get(ct) % 100;
			
			// The row is the record's position within its page; the number shown beside it is its
			// one-based index in the whole list. Times are shown unpadded, so 370123 reads
			// "1:1:41:23".
			switch (ct % PAGE_SIZE) {
			case 0:
				cleanScreen();
				channelTv1.setText("" + (ct + 1));
				channelBtn1.setText(nHour + ":" + nMinute + ":" + nnSecond + ":"
						+ nMilSecond);
				channelBtn1.setEnabled(true);
				break;
			case 1:
				channelTv2.setText("" + (ct + 1));
				channelBtn2.setText(nHour + ":" + nMinute + ":" + nnSecond + ":"
						+ nMilSecond);
				channelBtn2.setEnabled(true);
				break;
			case 2:
				channelTv3.setText("" + (ct + 1));
				channelBtn3.setText(nHour + ":" + nMinute + ":" + nnSecond + ":"
						+ nMilSecond);
				channelBtn3.setEnabled(true);
				break;
			case 3:
				channelTv4.setText("" + (ct + 1));
				channelBtn4.setText(nHour + ":" + nMinute + ":" + nnSecond + ":"
						+ nMilSecond);
				channelBtn4.setEnabled(true);
				break;
			case 4:
				channelTv5.setText("" + (ct + 1));
				channelBtn5.setText(nHour + ":" + nMinute + ":" + nnSecond + ":"
						+ nMilSecond);
				channelBtn5.setEnabled(true);
				break;
			case 5:
				channelTv6.setText("" + (ct + 1));
				channelBtn6.setText(nHour + ":" + nMinute + ":" + nnSecond + ":"
						+ nMilSecond);
				channelBtn6.setEnabled(true);
				break;
			}
		}
		currentPage = page;
	}
	
	/**
	 * Empties the static list and resets paging, so both page buttons are ignored until a new lap
	 * is stored.
	 */
	public void cleanRecord () {
		data.clear();
		currentPage = 0;
		maxPage = 0;
		cleanScreen();
	}
	
}
