/*
 * Lets the user pick one of ten bundled sounds as the alarm bell, storing the chosen raw resource
 * id in the preference file "AlarmBellSet" under "alarm_bell". onCreate reads the saved id before
 * initViews, which needs it to tick the matching row. Each row click clears every tick, ticks its
 * own row, plays a preview and commits the new id at once. Rows, tick images and soundArr pair up
 * by position, so position i in each must refer to the same sound.
 */
package com.minolio.icam.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.minolio.icam.R;

/**
 * 铃声设置
 * 
 */
public class BellSettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Each row pairs by position with the image below it; the layout ids "tow_" and "senven_" are
	 * used as they stand.
	 */
	private FrameLayout oneItem, twoItem, threeItem, fourItem, fiveItem, sixItem, sevenItem, eightItem, nineItem, tenItem;
	private ImageView oneImage, twoImage, threeImage, fourImage, fiveImage, sixImage, sevenImage, eightImage, nineImage, tenImage;

	private SharedPreferences sPre;
	private SharedPreferences.Editor edit;
	// 提示语音
	private Integer[] soundArr = new Integer[] { R.raw.sms_received3, R.raw.photoshutter, R.raw.alarm, R.raw.old_phone, R.raw.blowball_ringtone, R.raw.space_ringtone, R.raw.ringtone_loop,
			R.raw.smart_phone, R.raw.correct_answer, R.raw.funny_doorbell_sound}; 
	/**
	 * A single player is kept so that each new preview can release the previous one.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * The raw resource id of the saved sound; initViews compares it against soundArr.
	 */
	private int resID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bell_setting_screen);
		// MODE_MULTI_PROCESS is the flag for a preference file shared between processes.
		sPre = getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS);
		edit = sPre.edit();
		// The default equals soundArr[0], so on first run row one is ticked.
		resID = sPre.getInt("alarm_bell", R.raw.sms_received3);
		initViews();
	}

	private void initViews() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_alerm_voice));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		oneItem = (FrameLayout) findViewById(R.id.one_item);
		twoItem = (FrameLayout) findViewById(R.id.tow_item);
		threeItem = (FrameLayout) findViewById(R.id.three_item);
		fourItem = (FrameLayout) findViewById(R.id.four_item);
		fiveItem = (FrameLayout) findViewById(R.id.five_item);
		sixItem = (FrameLayout) findViewById(R.id.six_item);
		sevenItem = (FrameLayout) findViewById(R.id.seven_item);
		eightItem = (FrameLayout) findViewById(R.id.eight_item);
		nineItem = (FrameLayout) findViewById(R.id.nine_item);
		tenItem = (FrameLayout) findViewById(R.id.ten_item);
		oneItem.setOnClickListener(this);
		twoItem.setOnClickListener(this);
		threeItem.setOnClickListener(this);
		fourItem.setOnClickListener(this);
		fiveItem.setOnClickListener(this);
		sixItem.setOnClickListener(this);
		sevenItem.setOnClickListener(this);
		eightItem.setOnClickListener(this);
		nineItem.setOnClickListener(this);
		tenItem.setOnClickListener(this);
		oneImage = (ImageView) findViewById(R.id.one_image);
		twoImage = (ImageView) findViewById(R.id.tow_image);
		threeImage = (ImageView) findViewById(R.id.three_image);
		fourImage = (ImageView) findViewById(R.id.four_image);
		fiveImage = (ImageView) findViewById(R.id.five_image);
		sixImage = (ImageView) findViewById(R.id.six_image);
		sevenImage = (ImageView) findViewById(R.id.senven_image);
		eightImage = (ImageView) findViewById(R.id.eight_image);
		nineImage = (ImageView) findViewById(R.id.nine_image);
		tenImage = (ImageView) findViewById(R.id.ten_image);
		// Comparing an Integer element with the int resID unboxes it, so the ids are compared by
		// value. For example, a saved R.raw.alarm matches i = 2 and ticks threeImage. A stored id
		// that matches none leaves every row unticked.
		for (int i = 0; i < soundArr.length; i++) {
			if (soundArr[i] == resID) {
				if (i == 0) {
					oneImage.setImageResource(R.drawable.select_ok);
				} else if (i == 1) {
					twoImage.setImageResource(R.drawable.select_ok);
				} else if (i == 2) {
					threeImage.setImageResource(R.drawable.select_ok);
				} else if (i == 3) {
					fourImage.setImageResource(R.drawable.select_ok);
				} else if (i == 4) {
					fiveImage.setImageResource(R.drawable.select_ok);
				} else if (i == 5) {
					sixImage.setImageResource(R.drawable.select_ok);
				} else if (i == 6) {
					sevenImage.setImageResource(R.drawable.select_ok);
				} else if (i == 7) {
					eightImage.setImageResource(R.drawable.select_ok);
				} else if (i == 8) {
					nineImage.setImageResource(R.drawable.select_ok);
				} else if (i == 9) {
					tenImage.setImageResource(R.drawable.select_ok);
				}
			}
		}
	}

	private void playSound(int resid) {
		try {
			// Releasing first stops two previews from overlapping and frees the old player.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			// MediaPlayer.create returns a prepared player, so start can follow directly.
			mediaPlayer = MediaPlayer.create(this, resid);
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void clearAllTicks() {
		// A null bitmap clears the tick image. onClick calls this before ticking a row, so exactly
		// one tick remains.
		oneImage.setImageBitmap(null);
		twoImage.setImageBitmap(null);
		threeImage.setImageBitmap(null);
		fourImage.setImageBitmap(null);
		fiveImage.setImageBitmap(null);
		sixImage.setImageBitmap(null);
		sevenImage.setImageBitmap(null);
		eightImage.setImageBitmap(null);
		nineImage.setImageBitmap(null);
		tenImage.setImageBitmap(null);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the ten rows get this listener in initViews, so one of the branches below always
		// re-ticks a row.
		clearAllTicks();
		if (id == R.id.one_item) {
			oneImage.setImageResource(R.drawable.select_ok);
			playSound(soundArr[0]);
			edit.putInt("alarm_bell", soundArr[0]);
			// commit writes synchronously, so the new id is saved before the click handler
			// returns.
			edit.commit();
		} else if (id == R.id.tow_item) {
			twoImage.setImageResource(R.drawable.select_ok);
			playSound(soundArr[1]);
			edit.putInt("alarm_bell", soundArr[1]);
			edit.commit();
		} else if (id == R.id.three_item) {
			threeImage.setImageResource(R.drawable.select_ok);
			playSound(soundArr[2]);
			edit.putInt("alarm_bell", soundArr[2]);
			edit.commit();
		} else if (id == R.id.four_item) {
			fourImage.setImageResource(R.drawable.select_ok);
			playSound(soundArr[3]);
			edit.putInt("alarm_bell", soundArr[3]);
			edit.commit();
		} else if (id == R.id.five_item) {
			fiveImage.setImageResource(R.drawable.select_ok);
			playSound(soundArr[4]);
			edit.putInt("alarm_bell", soundArr[4]);
			edit.commit();
		} else if (id == R.id.six_item) {
			sixImage.setImageResource(R.drawable.select_ok);
			playSound(soundArr[5]);
			edit.putInt("alarm_bell", soundArr[5]);
			edit.commit();
		} else if (id == R.id.seven_item) {
			sevenImage.setImageResource(R.drawable.select_ok);
			playSound(soundArr[6]);
			edit.putInt("alarm_bell", soundArr[6]);
			edit.commit();
		} else if (id == R.id.eight_item) {
			eightImage.setImageResource(R.drawable.select_ok);
			playSound(soundArr[7]);
			edit.putInt("alarm_bell", soundArr[7]);
			edit.commit();
		} else if (id == R.id.nine_item) {
			nineImage.setImageResource(R.drawable.select_ok);
			playSound(soundArr[8]);
			edit.putInt("alarm_bell", soundArr[8]);
			edit.commit();
		} else if (id == R.id.ten_item) {
			tenImage.setImageResource(R.drawable.select_ok);
			playSound(soundArr[9]);
			edit.putInt("alarm_bell", soundArr[9]);	
			edit.commit();
		}
	}
}
