/*
 * Lists the five notification events whose sounds can be changed, in the order that indexes the
 * shared sound list. Tapping an event's name previews its currently assigned sound through a
 * static MediaPlayer. Tapping its setup icon opens SoundSelectActivity with that index as
 * id_sound. btn_save only closes the screen, since the chosen sounds are already held in the
 * shared list.
 */
package com.draremex.client;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draremex.data.Global_vars;

public class SoundSetupActivity extends BaseActivity {

    Global_vars gv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sound_list_layout);

        gv = ((Global_vars)getApplicationContext());

        TextView sound_list_text = (TextView)findViewById(R.id.sound_list_text);
        sound_list_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 18 / 100);

        Button btn_save = (Button)findViewById(R.id.btn_save);
        btn_save.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);

        // Position i here is the id_sound index SoundSelectActivity receives, and that screen's
        // built-in defaults follow the same order.
        String sounds[] = {
            getResources().getString(R.string.t_new_order),
            getResources().getString(R.string.t_assign_order),
            getResources().getString(R.string.t_new_message),
            getResources().getString(R.string.t_new_rsrvd_order),
            getResources().getString(R.string.t_no_server_connection)
        };

        LinearLayout sound_list = (LinearLayout) findViewById(R.id.sound_list);

        for (int i=0; i < sounds.length; i++) {
            LayoutInflater inflater = (LayoutInflater) MenuActivity.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v_sound_item = inflater.inflate(R.layout.sound_list_item, null);

            TextView sound_name = (TextView)v_sound_item.findViewById(R.id.sound_name);
            sound_name.setText(sounds[i]);
            sound_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);

            // Final copy of the loop index for the listeners below.
            final int id = i;
            sound_name.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        float vol = amanager.getStreamVolume(AudioManager.STREAM_RING) / (float) amanager.getStreamMaxVolume(AudioManager.STREAM_RING);
                        if (mp != null && mp.isPlaying()){
                            mp.stop();
                        }

                        if (mp != null){
                            mp.release();
                            mp = null;
                        }

                        // Plays whatever the shared list holds for this event at tap time, so a
                        // choice made in SoundSelectActivity is heard on return. Any exception,
                        // including create returning null for an unplayable resource, is caught
                        // and the tap does nothing.
                        mp = mp.create(SoundSetupActivity.this, (int)SoundSetupActivity.this.gv.getSound_list().get(id));
                        mp.setVolume(vol, vol);
                        mp.start();
                    } catch (Exception e) {

                    }

                }
            });

            ImageView sound_setup = (ImageView)v_sound_item.findViewById(R.id.sound_setup);
            sound_setup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing SoundSelectActivity
                    // forward rather than creating another.
                    Intent itn = new Intent(SoundSetupActivity.this, SoundSelectActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    itn.putExtra("id_sound", id);
                    startActivity(itn);
                }
            });
            sound_list.addView(v_sound_item, i, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Separate from SoundSelectActivity's player and released in onDestroy.
     */
    private static MediaPlayer mp;

    protected void onResume() {

        MenuActivity.writeLastActivity(this.getBaseContext(), SoundSetupActivity.class);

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

    public void btn_save(View v){
        this.finish();
    }
}
