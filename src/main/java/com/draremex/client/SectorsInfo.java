/*
 * Shows the cars of the sector chosen in the shared Global_vars as a grid of colored icons and
 * rebuilds the grid once per second. onCreate works out the grid width from the screen and icon
 * widths and stores the selected area's query fragment in the globals. It then starts a background
 * thread whose ticks reach checkAndUpdate on the UI thread through a Handler. checkAndUpdate reads
 * the sector list and areas_info from the globals on every tick. The active flag is the only link
 * between the screen and the thread, and leaving for a new order clears it before finishing.
 */
package com.draremex.client;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.draremex.data.Global_vars;

import java.util.concurrent.TimeUnit;

/**
 * Shows the cars in the selected sector as a grid of icons and refreshes it once a second until
 * the back key is pressed, a new order arrives or the screen is destroyed.
 */
public class SectorsInfo extends BaseActivity {

    Global_vars gv;

    /**
     * Icons per grid row, set in onCreate and used by checkAndUpdate to break rows; being static,
     * every instance shares the last value computed.
     */
    public static int count = 5;
	public LayoutInflater inflater;
	public ViewGroup insertPoint;

    /**
     * Read by the ticker thread on each pass; setting it false ends the thread after its current
     * sleep, so one more tick can still arrive.
     */
    boolean active = true;
    private Handler mHandler;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.sectors_info_layout);
      inflater = (LayoutInflater)this.getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
      insertPoint = (ViewGroup) findViewById(R.id.sector_info);
      
      RelativeLayout view_car = (RelativeLayout)inflater.inflate(R.layout.car_info_layout, null);
	    
	    ImageView tmp_car = (ImageView) view_car.findViewById(R.id.car);
	    
	    int car_width = tmp_car.getWidth();
	    
	    Display display = getWindowManager().getDefaultDisplay();
	    
	    // Only the bitmap size is needed to work out how many cars fit in a row
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    // Unscaled, outWidth is the drawable's own (mdpi) width, i.e. in dp, as the count below takes it.
	    options.inScaled = false;
	    BitmapFactory.decodeResource(getResources(), R.drawable.car_info, options);
	    
	    float density = Resources.getSystem().getDisplayMetrics().density;
	    
	    // Screen width in pixels divided by one icon's pixel width plus 6dp of spacing. Example: a
	    // 1080 px screen, a 48-wide drawable and density 3 give 1080 / (144 + 18) = 6.67,
	    // truncated to 6 cars per row.
	    count = (int)(display.getWidth() / (options.outWidth*density+6*density));

        // The application object serves as the shared store of server data and settings read by
        // every screen here.
        gv=((Global_vars)getApplicationContext());

        // Style 1 is the light theme: a white background and black title text replace the layout's
        // defaults.
        if (gv.getStyle_light() == 1){
            LinearLayout LL_SectorInfo = (LinearLayout)findViewById(R.id.LL_SectorInfo);
            LL_SectorInfo.setBackgroundResource(R.drawable.background_white);

            TextView t1_tracker = (TextView)findViewById(R.id.t1_tracker);
            t1_tracker.setTextColor(Color.BLACK);

        }

        // Created on the main thread, so handleMessage, and with it checkAndUpdate, runs on the UI
        // thread, which the view rebuilding requires.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                checkAndUpdate();
            }
        };

        // Sends one tick per second. The loop ends once active becomes false (back, a new order
        // or onDestroy).
        new Thread(() -> {
            while(active) {
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(0);
            }
        }).start();

        // Guards against a missing list, a selected index past its end, or a row without a name;
        // column 0 is the area id and column 1 its display name.
        if (gv.getSectors_list() != null && gv.getSectors_list().length > gv.getId_sector_list() && gv.getSectors_list()[gv.getId_sector_list()].length > 1){
            TextView title = (TextView) findViewById(R.id.t1_tracker);
            title.setText(gv.getSectors_list()[gv.getId_sector_list()][1]);

            // The stored fragment carries the area id; onKeyDown clears it again when the user
            // backs out.
            gv.setURL_sector_info("&get_areas_info=1&id_area="+gv.getSectors_list()[gv.getId_sector_list()][0]);

        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // This stops the polling loop and clears the sector request so it is no longer sent.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            active = false;
            gv.setURL_sector_info("");

        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Rebuilds the whole grid from the current areas_info on every tick: it clears the container,
     * walks the rows, picks an icon color for each car and starts a new horizontal row every count
     * entries. Afterwards it writes the title with the free and total counts and, if a new order
     * is flagged, hands over to OrderActivity.
     */
    private void checkAndUpdate(){

        // Without a sector list nothing is redrawn, so the previous grid and title stay as they
        // were.
        if (gv.getSectors_list() == null){
            return;
        }

        insertPoint.removeAllViews();

        LinearLayout row = new LinearLayout(this);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);

        // points ends up as the number of areas_info rows, and free_points as the number of rows
        // drawn with the plain icon.
        int points = 0;
        int free_points = 0;

        // A sector list that no longer holds the selected row (or its name) leaves the name out.
        String sectorName = gv.getSectors_list().length > gv.getId_sector_list() && gv.getSectors_list()[gv.getId_sector_list()].length > 1
                ? gv.getSectors_list()[gv.getId_sector_list()][1] : "";

        // Dumps the current areas_info as JSON to the error log on each tick.
        Log.e("fd09fkdffsdf", (new Gson()).toJson(gv.getAreas_info()));

        if (gv.getAreas_info() != null){
        points = gv.getAreas_info().length;

        // The first row is attached only when there is data; later rows are attached as they are
        // created.
        insertPoint.addView(row);

        int i_row = 0;

        for (int i=0; i < points; i++){
        	RelativeLayout car_view;
            // Column 1 equal to "0" sends the car to the colored cases below; any other value, or
            // a one-element row, falls to the plain icon and counts as free. Every drawn icon
            // shows column 0 as its label.
            if ((gv.getAreas_info()[i].length > 1 && gv.getAreas_info()[i][1].equals("0"))){
                // Column 3 equal to "1" wins and gives yellow; otherwise column 2 "0" gives green
                // and "1" to "5" gives red. A row matching none of these is not drawn but still
                // counts in points.
                if ((gv.getAreas_info()[i].length > 3 && gv.getAreas_info()[i][3] != null  && gv.getAreas_info()[i][3].equals("1"))){

                    car_view = (RelativeLayout)inflater.inflate(R.layout.car_info_layout, null);

                    TextView call = (TextView) car_view.findViewById(R.id.call);
                    call.setText(gv.getAreas_info()[i][0]);
                    ImageView car = (ImageView) car_view.findViewById(R.id.car);
                    car.setImageResource(R.drawable.car_info_yellow);

                    row.addView(car_view, i_row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    i_row++;


                } else if (gv.getAreas_info()[i].length > 2 && gv.getAreas_info()[i][2] != null && gv.getAreas_info()[i][2].equals("0")){

                    car_view = (RelativeLayout)inflater.inflate(R.layout.car_info_layout, null);

                    TextView call = (TextView) car_view.findViewById(R.id.call);
                    call.setText(gv.getAreas_info()[i][0]);
                    ImageView car = (ImageView) car_view.findViewById(R.id.car);
                    car.setImageResource(R.drawable.car_info_green);

                    row.addView(car_view, i_row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    i_row++;

                } else if (gv.getAreas_info()[i].length >= 3 && gv.getAreas_info()[i][2] != null && (gv.getAreas_info()[i][2].equals("1") || gv.getAreas_info()[i][2].equals("2")
                        || gv.getAreas_info()[i][2].equals("3") || gv.getAreas_info()[i][2].equals("4") || gv.getAreas_info()[i][2].equals("5"))){


                    car_view = (RelativeLayout)inflater.inflate(R.layout.car_info_layout, null);

                    TextView call = (TextView) car_view.findViewById(R.id.call);
                    call.setText(gv.getAreas_info()[i][0]);
                    ImageView car = (ImageView) car_view.findViewById(R.id.car);
                    car.setImageResource(R.drawable.car_info_red);

                    row.addView(car_view, i_row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    i_row++;

                }

            } else {

                car_view = (RelativeLayout)inflater.inflate(R.layout.car_info_layout, null);


                TextView call = (TextView) car_view.findViewById(R.id.call);
                call.setText(gv.getAreas_info()[i][0]);
                ImageView car = (ImageView) car_view.findViewById(R.id.car);
                car.setImageResource(R.drawable.car_info);

                row.addView(car_view, i_row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                i_row++;
                free_points++;

            }

            // Breaks on the entry index, not on icons actually drawn, so skipped entries leave a
            // row short. Example: with count 4 and entry 2 skipped, the first row holds entries 0,
            // 1 and 3. When points is a multiple of count, an empty row is left at the end.
            if ((i+1)%count == 0){
                row = new LinearLayout(this);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                insertPoint.addView(row);
                i_row = 0;
            }
        }
        }


        String tracker_text = "";

        // Example: sector "North" with 3 plain icons out of 7 rows gives "North [3/7]"; with no
        // plain icons it gives "North[7]".
        if (free_points > 0){

            tracker_text = sectorName + " ["+String.valueOf(free_points)+"/"+String.valueOf(points)+"]";
        } else {
            tracker_text = sectorName + "["+String.valueOf(points)+"]";
        }

        TextView title = (TextView) findViewById(R.id.t1_tracker);
        title.setText(tracker_text);


        // The new-order flag is consumed here: it is cleared, the order tab is flagged, polling
        // stops, and OrderActivity is brought forward before this screen closes.
        if (gv.getNew_order() == true){
            gv.setNew_order(false);
            gv.setTab_new_order(true);
            active = false;
            // Показываем форму
            startActivity(new Intent(SectorsInfo.this, OrderActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the ticker thread so it no longer sends ticks to this screen's handler.
        active = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Records this screen as the last one shown, through MenuActivity.
        MenuActivity.writeLastActivity(this.getBaseContext(), com.draremex.client.SectorsInfo.class);
        super.onResume();
    }

}
