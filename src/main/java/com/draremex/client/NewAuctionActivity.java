/*
 * Shows an incoming auction order from the first row of gv.getAuction(). That row holds an order
 * id, an address, an optional second address, a tariff index and a price. It replays a sound every
 * 10 seconds until the order is answered or the screen closes. Each answer button adds a request
 * string to the first null slot of gv.getURL_set_auction(), then clears the auction and the static
 * activity reference. The static fields activity, active and timer are shared by every instance.
 * onCreate sets them up, and an answer button or onDestroy ends the ringing.
 */
package com.draremex.client;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draremex.data.Global_vars;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class NewAuctionActivity extends BaseActivity {

	Global_vars gv;
	/**
	 * The static reference lets other code reach the open instance. Every answer button clears it,
	 * and so does closing the screen.
	 */
	public static Activity activity;
	/**
	 * One player is shared by all instances, and play_sound releases it before creating the next
	 * one.
	 */
	private static MediaPlayer mp;
	/**
	 * The ticker loop runs only while this field refers to its own thread, so setting it to null
	 * or to a newer thread stops the old loop.
	 */
	public static Thread timer;
	public static boolean active = true;

	Handler handelr;

	private File auctionSoundFile;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.new_auction_layout);
    	setTitle(getResources().getString(R.string.t_new_auction_request));
    	NewAuctionActivity.activity=this;
    	gv = (Global_vars) getApplicationContext();
    	// With no auction there is nothing to show, and return skips all the setup below.
    	if(gv.getAuction()==null || gv.getAuction().length==0){
    		finish();
    		return;
    	}
    	((Button) findViewById(R.id.button_ok_2min)).setText(gv.getButton()[0]+getString(R.string.btn_ok_min));
    	((Button) findViewById(R.id.button_ok_10min)).setText(gv.getButton()[2]+getString(R.string.btn_ok_min));
    	((Button) findViewById(R.id.button_ok_15min)).setText(gv.getButton()[3]+getString(R.string.btn_ok_min));

    	TextView order_address = (TextView) findViewById(R.id.order_address);
		// With a second address the text reads "first - second". With only the first address it
		// scrolls, and touching it stops the parent from taking the scroll.
		if (gv.getAuction()!=null && gv.getAuction()[0].length > 2 && !gv.getAuction()[0][2].equals("")) {
			order_address.setText(gv.getAuction()[0][1]+" - "+ gv.getAuction()[0][2]);
		} else if (gv.getAuction()!=null && gv.getAuction()[0].length > 1 && !gv.getAuction()[0][1].equals("")) {
			order_address.setText(gv.getAuction()[0][1]);
			order_address.setOnTouchListener(new View.OnTouchListener() {
				        @Override
				        public boolean onTouch(View view, MotionEvent event) {
				            view.getParent().requestDisallowInterceptTouchEvent(true);
				            return false;
				        }
		    });
		    order_address.setMovementMethod(new ScrollingMovementMethod()); 
		} else {
			finish();
		}
		
		TextView order_tarif = (TextView) findViewById(R.id.order_tarif);
		if (gv.getAuction()!=null && gv.getAuction()[0].length > 3 && !gv.getAuction()[0][3].equals("")) {
			// Field 3 is a row index into the tariff list, and column 0 of that row is the text
			// shown.
			order_tarif.setText(getResources().getString(R.string.t_tariff) + " "	+ gv.getTarif_list()[Integer.parseInt(gv.getAuction()[0][3])][0]);
		}
		
		// The price row is shown only for a non-empty price other than "0", with the cursor placed
		// after the text.
		if (gv.getAuction()!=null && gv.getAuction()[0].length > 4 && !gv.getAuction()[0][4].equals("") && !gv.getAuction()[0][4].equals("0")) {
			EditText order_price = (EditText) findViewById(R.id.order_edit_price);
		    order_price.setText(gv.getAuction()[0][4]);
		    order_price.setSelection(order_price.getText().toString().length());
		} else {
			LinearLayout price_layout = ((LinearLayout) findViewById(R.id.price_layout));
			price_layout.setVisibility(View.GONE);
		}
		// When this file is missing, play_sound falls back to the bundled raw sound.
		auctionSoundFile=new File(gv.getS_sound_path(),"auction.mp3");
		// The ticker thread posts here, so play_sound runs on the UI thread.
		handelr = new Handler() {
	            		@Override
		            	public void handleMessage(Message msg) {
		            		play_sound();
	        	    	}
	        		};
			// active is checked again after the sleep, so no sound plays after an answer. The last
			// answer cleared it, so it is set again for this auction. A thread that is no longer
			// timer (an earlier auction's) stops too.
			active = true;
			timer = new Thread(new Runnable(){
			    public void run(){
			        while (active && timer == Thread.currentThread()){
			        	try {
			                // The first sound comes 10 seconds after opening. After an interrupt,
			                // the loop checks active again and exits if it was cleared.
			                TimeUnit.SECONDS.sleep(10);
			            } catch (InterruptedException e) {
			        	    e.printStackTrace();
			        	}
			        	if(active && timer == Thread.currentThread())handelr.sendEmptyMessage(0);
			        }
			    }});
			timer.start();
    }

	/**
	 * Stops and releases the previous player before creating a new one, so only one sound plays at
	 * a time. Any exception, such as create returning null, silently skips this ring.
	 */
	protected void play_sound() {
		boolean file_mp3Exists = auctionSoundFile.exists();
		try {
			if (file_mp3Exists) {
				Uri uri = Uri.fromFile(auctionSoundFile);
				if (mp != null) {
					if (mp.isPlaying()) {//проигрываеться
						mp.stop();//остановить
					}
		        }

				if (mp != null) {
					mp.release();
					mp = null;
				}
				mp = MediaPlayer.create(NewAuctionActivity.this, uri);
				mp.start();
			} else {
				if (mp != null) {
					if (mp.isPlaying()) {
						mp.stop();
					}
				}

				if (mp != null) {
					mp.release();
					mp = null;
				}
				mp = MediaPlayer.create(NewAuctionActivity.this, R.raw.auction);
				mp.start();
			}
		} catch (Exception e) {}
	}
    
    public void button_ok_2min_Click(final View view) {
    	// Stopping the ringing comes first; the price is read before finish, and the auction is
    	// cleared only after the request string is built from its order id.
    	active=false;
		timer=null;
		String order_price = ((EditText)findViewById(R.id.order_edit_price)).getText().toString();
    	finish();
    	int i = 0;
	    while (gv.getURL_set_auction()[i]!=null)i++;
	    gv.getURL_set_auction()[i] = "&set_auction=1&time=" + gv.getButton()[0]+ "&id_order="+gv.getAuction()[0][0]+"&price="+order_price+"&login="+gv.getS_login();
    	gv.setAuction(null);
    	NewAuctionActivity.activity=null;
    }
    
    public void button_ok_10min_Click(final View view) {
    	active=false;
		timer=null;
		String order_price = ((EditText)findViewById(R.id.order_edit_price)).getText().toString();
    	finish();
    	int i = 0;
    	while (gv.getURL_set_auction()[i]!=null)i++;
			gv.getURL_set_auction()[i] = "&set_auction=1&time=" + gv.getButton()[2]+ "&id_order="+gv.getAuction()[0][0]+"&price="+order_price+"&login="+gv.getS_login();
			gv.setAuction(null);
			NewAuctionActivity.activity=null;
    }
    
    public void button_ok_15min_Click(final View view) {
    	active=false;
		timer=null;
		String order_price = ((EditText)findViewById(R.id.order_edit_price)).getText().toString();
    	finish();
    	int i = 0;
    	while (gv.getURL_set_auction()[i]!=null)i++;
	        gv.getURL_set_auction()[i] = "&set_auction=1&time=" + gv.getButton()[3]+ "&id_order="+gv.getAuction()[0][0]+"&price="+order_price+"&login="+gv.getS_login();
		    gv.setAuction(null);
		    NewAuctionActivity.activity=null;
    }
    
    /**
     * A decline sends set_auction=2 with the order id and login, and no time or price.
     */
    public void button_cancel_Click(final View view) {
    	active=false;
		timer=null;
    	finish();
    	int i = 0;
    	while (gv.getURL_set_auction()[i]!=null)i++;
	        gv.getURL_set_auction()[i] = "&set_auction=2&id_order="+gv.getAuction()[0][0]+"&login="+gv.getS_login();
			gv.setAuction(null);
			NewAuctionActivity.activity=null;
    }
    
	/**
	 * Closed without an answer (back, the system, no address): the ring stops at once and the next
	 * auction can open the screen again.
	 */
	@Override
	protected void onDestroy() {
		// Only the instance still registered stops the ringing, so closing an older screen cannot
		// silence a newer auction. After an answer button the reference is already null, so this
		// block is skipped.
		if (activity == this) {
			active = false;
			if (timer != null) timer.interrupt();
			timer = null;
			activity = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		MenuActivity.writeLastActivity(getBaseContext(), NewAuctionActivity.class);
		super.onResume();
	}
}
