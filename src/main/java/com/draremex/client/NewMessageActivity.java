/*
 * Shows an incoming message from the shared application state with an answer box, or only the
 * answer box when the launch extra marks the message as the user's own. For an incoming message, a
 * worker thread wakes every ten seconds and posts to a main-thread handler that plays the alert
 * sound, at most twice, until the active flag is cleared by back, close or destroy. Closing stores
 * the URL-encoded answer in the shared state as a query fragment with the message id read at
 * creation, then resets that id.
 */
package com.draremex.client;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

public class NewMessageActivity extends ActivityDialog{
	Global_vars gv;
	private Button btn_send;
	private EditText editAnswer;
	Thread timer;
	/**
	 * Stop flag shared by the UI thread and the sound thread; once false, no further sound
	 * messages are posted.
	 */
	boolean active = true;
	/**
	 * Counts sound repeats; the loop stops after two, so an unanswered message sounds at about 10
	 * and 20 seconds after opening.
	 */
	int sount_repeat_count = 0;
	public static final String MESSAGE_FLAG = "CURRENT_MESSAGE_FLAG";
	public static final int NEW_MESSAGE = 0;
	public static final int OWN_MESSAGE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_message_dialog);
		Bundle bundle = getIntent().getExtras();
		boolean isOwnMsg = false;
		if (bundle != null && bundle.containsKey(MESSAGE_FLAG)) {
			isOwnMsg = bundle.getInt(MESSAGE_FLAG) == OWN_MESSAGE;
		}
		gv = (Global_vars) getApplicationContext();
		// An incoming message needs at least one row in the shared message array; otherwise the
		// screen closes before any view setup.
		if (!isOwnMsg && (gv.getMessage() == null || gv.getMessage().length == 0)) {
			finish();
			return;
		}
		editAnswer = (EditText) findViewById(R.id.editAnswer);
		btn_send = (Button) findViewById(R.id.button1);
		// Sizes are a percentage of the text size setting: a setting of 100
		// gives 14 sp here and 24 sp for the message text.
		editAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize ()*14/100);
		btn_send.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize ()*14/100);
		setTitle(isOwnMsg ? R.string.t_new_message : R.string.t_your_message);
		TextView messte_text = (TextView) findViewById(R.id.textMessage);
		messte_text.setMovementMethod(ScrollingMovementMethod.getInstance());
		if(!isOwnMsg)
		{
			// Row 0 holds the text in column 0 and the message id in column 1; a row without
			// column 1 gets the id "0".
			if(gv.getMessage()!=null && gv.getMessage()[0]!=null && gv.getMessage()[0][0]!=null) {
				messte_text.setText(gv.getMessage()[0][0]);
			}
			if(gv.getMessage()!=null && gv.getMessage()[0]!=null && gv.getMessage()[0].length>1) {
				gv.setId_msg(gv.getMessage()[0][1]);
			}
			else {
				gv.setId_msg("0");
			}
			messte_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*24/100);
		}
		else
		{
			messte_text.setVisibility(View.GONE);
		}
		//настройка отображения по стилю
		if (gv.getStyle_light()==1)
		{
			((LinearLayout)findViewById(R.id.LL_NewMessage)).setBackgroundResource(R.drawable.background_white);
			messte_text.setTextColor(Color.BLACK);
			((TextView)findViewById(R.id.textAnswer)).setTextColor(Color.BLACK);
			btn_send.setBackgroundResource(R.drawable.button_style_w);
			btn_send.setTextColor(Color.BLACK);
		}
		Linkify.addLinks(messte_text, Linkify.PHONE_NUMBERS);
		if (!isOwnMsg) {
			// Created on the UI thread, so handleMessage and play_sound run there rather than on
			// the worker thread.
			Handler m_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					play_sound(null);
				}
			};
			sount_repeat_count = 0;
			timer = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Each pass sleeps first, so the first sound comes ten seconds after opening;
					// an interrupt is only logged and the pass still counts.
					while(active && sount_repeat_count < 2)
					{
						try {
							TimeUnit.SECONDS.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						sount_repeat_count++;
						// Checked again after the sleep so a close during the wait posts no sound.
						if (active) {
							m_handler.sendEmptyMessage(0);
						}
					}
				}
			});
			timer.start();
		}
		editAnswer.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// The label reads as send while the answer has text and as close while it is
				// empty; the same button runs btnCloseClick either way.
				if(editAnswer.getText().toString().length()>0)
				{
					btn_send.setText(getResources().getString(R.string.btn_send_answer));
				}
				else if(editAnswer.getText().toString().length()==0)
				{
					btn_send.setText(getResources().getString(R.string.btn_close_dialog));
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}



	/**
	 * A passed player is stopped and released first; the timer passes null. The file message.mp3
	 * under the sound path wins, else entry 2 of the sound list is used, but only when that list
	 * has more than four entries.
	 */
	protected void play_sound(MediaPlayer mp)
	{
		try
		{
			File file = new File(gv.getS_sound_path(), "message.mp3");
			if(mp!=null && mp.isPlaying()) mp.stop();
			if(mp!=null) {
				mp.release();
			}
			MediaPlayer player = null;
			if (file.exists()) {
				// create returns null when the sound can't be prepared, which the null check below
				// covers.
				player = MediaPlayer.create(this, Uri.fromFile(file));
			} else if (gv.getSound_list().size()>4) {
				player = MediaPlayer.create(getBaseContext(), gv.getSound_list().get(2));
			}
			if (player != null) {
				// The player frees itself once the sound has played.
				player.setOnCompletionListener(MediaPlayer::release);
				player.start();
			}
		}
		catch(Exception e)
		{
			Log.e("NewMessageActivity", "Sound error: " + e.getMessage());
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
		{
			// Stops the sound repeats; the thread itself ends after its current sleep.
			active = false;
			timer = null;
		}
		}
		return super.onKeyDown(keyCode, event);
	}
	public void btnCloseClick(View v)
	{
		EditText E_text = (EditText) findViewById(R.id.editAnswer);
		String text = E_text.getText().toString();
		try
		{
			// Encodes for a query string, so "a b&c" becomes "a+b%26c"; if UTF-8 is reported
			// unsupported the raw text is kept.
			text = URLEncoder.encode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// An empty answer stays empty after encoding, so closing with no text queues nothing.
		if(text.length()>0)
		{
			gv.setURL_message("&set_message=1&id_msg=" + gv.getId_msg() + "&text=" + text);
		}
		// Cleared to "0" only after the answer fragment has copied the id.
		gv.setId_msg("0");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(E_text.getWindowToken(), 0);
		active = false;
		timer = null;
		finish();
	}
	@Override
	public void onResume()
	{
		MenuActivity.writeLastActivity(getBaseContext(), NewMessageActivity.class);
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag here keeps a pending wake-up from posting a sound after destruction.
		active = false;
	}
}
