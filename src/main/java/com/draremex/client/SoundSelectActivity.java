/*
 * Lets the user pick the sound for one notification event, chosen by the id_sound extra (0 to 4,
 * in the same order as the list in SoundSetupActivity). It shows a standard-sound row followed by
 * 55 bundled raw sounds and marks the current choice with a radio image. Each tap writes the
 * choice into the shared sound list at once and previews it through one static MediaPlayer. The
 * back key puts back the sound held on entry, while btn_save writes the whole list to a private
 * file and closes.
 */
package com.draremex.client;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draremex.data.Global_vars;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoundSelectActivity extends BaseActivity {

    Global_vars gv;

    /**
     * Static so the click listeners can walk its rows; onCreate sets it before any row is added.
     */
    private static LinearLayout sound_select_list;

    /**
     * One preview player shared by all instances of this screen; each tap stops and releases it
     * before making a new one, so previews never overlap.
     */
    private static MediaPlayer mp;

    /**
     * Index into the shared sound list for the event being edited; it stays 0 when the intent has
     * no extras.
     */
    int id_sound = 0;

    /**
     * Resource ids of the selectable sounds, in the order their rows follow the standard row.
     */
    List<Integer> sounds = new ArrayList<Integer>();

    /**
     * The event's sound on entry, put back by the back key.
     */
    int current_sound = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sound_select_layout);

        gv = ((Global_vars)getApplicationContext());





        Bundle extras = getIntent().getExtras();
        if (extras!=null){
            id_sound = extras.getInt("id_sound");
        }

        // Looks up raw resources named sound1 to sound55 by name; getIdentifier returns 0 for a
        // name with no matching resource.
        for (int i = 0; i < 55; i++) {

            this.sounds.add(getResources().getIdentifier("sound" + String.valueOf(i + 1), "raw", getPackageName()));

        }


        sound_select_list = (LinearLayout) findViewById(R.id.sound_select_list);

        current_sound = (int)gv.getSound_list().get(id_sound);

        LayoutInflater inflater = (LayoutInflater) MenuActivity.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v_sound_select_item = inflater.inflate(R.layout.sound_select_item, null);

        final TextView sound_name = (TextView) v_sound_select_item.findViewById(R.id.sound_name);
        sound_name.setText(getResources().getString(R.string.t_standart_sound));
        sound_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);

        ImageView sound_radio_button = (ImageView) v_sound_select_item.findViewById(R.id.sound_radio_button);

        // The standard row starts selected only if the event still uses its own built-in sound;
        // the five checks pair each event index with that sound.
        if (id_sound == 0){
            if ((int)gv.getSound_list().get(id_sound) == R.raw.neworder) {
                sound_radio_button.setTag("on");
                sound_radio_button.setBackgroundResource(R.drawable.radio_button_on);
            }
        }

        if (id_sound == 1){
            if ((int)gv.getSound_list().get(id_sound) == R.raw.ordersapply) {
                sound_radio_button.setTag("on");
                sound_radio_button.setBackgroundResource(R.drawable.radio_button_on);
            }
        }

        if (id_sound == 2){
            if ((int)gv.getSound_list().get(id_sound) == R.raw.message) {
                sound_radio_button.setTag("on");
                sound_radio_button.setBackgroundResource(R.drawable.radio_button_on);
            }
        }

        if (id_sound == 3){
            if ((int)gv.getSound_list().get(id_sound) == R.raw.newprorder) {
                sound_radio_button.setTag("on");
                sound_radio_button.setBackgroundResource(R.drawable.radio_button_on);
            }
        }

        if (id_sound == 4){
            if ((int)gv.getSound_list().get(id_sound) == R.raw.offline) {
                sound_radio_button.setTag("on");
                sound_radio_button.setBackgroundResource(R.drawable.radio_button_on);
            }
        }



        v_sound_select_item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // Turns the tapped row's radio on and every other row's off, so only one row is
                // marked.
                for (int j=0; j < sound_select_list.getChildCount(); j++){
                    if (sound_select_list.getChildAt(j).equals(v)){

                        ImageView sound_radio_button = (ImageView) v.findViewById(R.id.sound_radio_button);

                        sound_radio_button.setBackgroundResource(R.drawable.radio_button_on);

                        sound_radio_button.setTag("on");

                    } else {

                        View ll = sound_select_list.getChildAt(j);
                        ImageView sound_radio_button = (ImageView) ll.findViewById(R.id.sound_radio_button);

                        sound_radio_button.setBackgroundResource(R.drawable.radio_button_off);

                        sound_radio_button.setTag("off");

                    }
                }


                // Built-in default sound for each event type
                int v_sound = 0;

                switch (id_sound){
                    case 0: v_sound = R.raw.neworder; break;
                    case 1: v_sound = R.raw.ordersapply; break;
                    case 2: v_sound = R.raw.message; break;
                    case 3: v_sound = R.raw.newprorder; break;
                    case 4: v_sound = R.raw.offline; break;
                }



                // The change is live in the shared list at once; it reaches storage only through
                // btn_save.
                gv.getSound_list().set(id_sound, v_sound);

                AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Ring volume as a fraction of its maximum; for example, level 5 of 7 gives about
                // 0.71.
                float vol = amanager.getStreamVolume(AudioManager.STREAM_RING) / (float) amanager.getStreamMaxVolume(AudioManager.STREAM_RING);
                if (mp != null && mp.isPlaying()){
                    mp.stop();
                }

                if (mp != null){
                    mp.release();
                    mp = null;
                }

                // create is static, so calling it through the field works even though the field
                // was just set to null.
                mp = mp.create(SoundSelectActivity.this, v_sound);
                // Uses the ring stream's current level, as a share of its maximum, as the volume.
                mp.setVolume(vol, vol);
                mp.start();




            }
        });

        // The standard row sits at index 0, so sound i below goes at index i + 1.
        sound_select_list.addView(v_sound_select_item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        for (int i = 0; i < this.sounds.size(); i++) {
            inflater = (LayoutInflater) MenuActivity.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v_sound_select_item = inflater.inflate(R.layout.sound_select_item, null);

            final TextView sound_name2 = (TextView) v_sound_select_item.findViewById(R.id.sound_name);
            sound_name2.setText(getResources().getResourceEntryName(this.sounds.get(i)));
            sound_name2.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);

            ImageView sound_radio_button2 = (ImageView) v_sound_select_item.findViewById(R.id.sound_radio_button);

            // equals compares the boxed ids by value, so the stored choice matches its row.
            if (gv.getSound_list().get(id_sound).equals(this.sounds.get(i))){
                sound_radio_button2.setTag("on");
                sound_radio_button2.setBackgroundResource(R.drawable.radio_button_on);
            }

            // Copied to a final local so each listener keeps its own row's index.
            final int id = i;

            v_sound_select_item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    for (int j=0; j < sound_select_list.getChildCount(); j++){
                        if (sound_select_list.getChildAt(j).equals(v)){

                            ImageView sound_radio_button = (ImageView) v.findViewById(R.id.sound_radio_button);

                            sound_radio_button.setBackgroundResource(R.drawable.radio_button_on);

                            sound_radio_button.setTag("on");

                        } else {

                            View ll = sound_select_list.getChildAt(j);
                            ImageView sound_radio_button = (ImageView) ll.findViewById(R.id.sound_radio_button);

                            sound_radio_button.setBackgroundResource(R.drawable.radio_button_off);

                            sound_radio_button.setTag("off");

                        }
                    }



                    gv.getSound_list().set(id_sound, SoundSelectActivity.this.sounds.get(id));

                    AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    float vol = amanager.getStreamVolume(AudioManager.STREAM_RING) / (float) amanager.getStreamMaxVolume(AudioManager.STREAM_RING);
                    if (mp != null && mp.isPlaying()){
                        mp.stop();
                    }

                    if (mp != null){
                        mp.release();
                        mp = null;
                    }

                    mp = mp.create(SoundSelectActivity.this, SoundSelectActivity.this.sounds.get(id));
                    mp.setVolume(vol, vol);
                    mp.start();




                }
            });



            sound_select_list.addView(v_sound_select_item, i + 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }







    }

    /**
     * Records this screen as the last one shown, through MenuActivity.
     */
    protected void onResume() {

        MenuActivity.writeLastActivity(this.getBaseContext(), SoundSelectActivity.class);

        super.onResume();
    }

    /** The preview ends with the screen. */
    @Override
    protected void onDestroy() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Backing out undoes any taps made here, since they were written straight into the shared
        // list.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            gv.getSound_list().set(id_sound, current_sound);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes every entry of the sound list, not just this event's, as decimal resource ids
     * separated by CRLF; for example, ids a, b and c become "a\r\nb\r\nc". try-with-resources
     * closes the stream, and the screen closes whether or not the write succeeded.
     */
    public void btn_save(View v){
        try (FileOutputStream fos = openFileOutput(gv.getF_selected_sounds(), MODE_PRIVATE)) {

            String str = "";

            for (int i=0; i < gv.getSound_list().size(); i++){
                if (str == ""){
                    str = str + String.valueOf(gv.getSound_list().get(i));
                } else {
                    str = str + "\r\n" + String.valueOf(gv.getSound_list().get(i));
                }
            }

            fos.write(str.getBytes());

        } catch (FileNotFoundException e) {

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }


        this.finish();
    }
}
