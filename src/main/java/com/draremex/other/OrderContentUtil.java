/*
 * Turns order steps into queued server query strings, updates the shared Global_vars state and
 * opens the next screen. Each public method appends its query to a fixed-size slot array, puts a
 * random id in a parallel array at the same index, and rewrites the matching queue file through
 * writeOrderListToFile. setOnPosition and setClientIn first call send_track_data, which may queue
 * a closing report for the previous trip. The two boarding methods then reset fare state and call
 * getPrice_start, which plays a start sound once and looks up a start price for the area that
 * contains the current position. The MediaPlayer is static, so every instance shares one player.
 */
package com.draremex.other;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.draremex.client.OrderWaitActivity;
import com.draremex.client.TrackerActivity;
import com.draremex.data.Global_vars;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class OrderContentUtil  extends ContextWrapper {
    /**
     * Shared by all instances; any earlier player is stopped and released before a new one is
     * created, so only one start sound plays at a time.
     */
    private static MediaPlayer mp;

    public OrderContentUtil(Context base) {
        super(base);
    }

    //автоматическое определение тарифов
    private void getPrice_start(Global_vars global_v){
        Log.e("StartStop","start");
        // The flag is cleared before playing, so the sound plays once per setPlay_sound(true) and
        // not again on later lookups.
        if(global_v.getPlay_sound()){
            global_v.setPlay_sound(false);
            // The sound must be named start.mp3 inside the sound directory; a missing file only
            // prints a message and the price lookup still runs.
            File file = new File(global_v.getS_sound_path(), "start.mp3");

            if (file.exists()) {
                Uri path = Uri.fromFile(file);
                // The old player is stopped, released and set to null before it is replaced, so no
                // released player is left in the static field.
                if (mp !=null) {if (mp.isPlaying()) {mp.stop();}}
                if (mp !=null) {mp.release(); mp = null;}
                mp = MediaPlayer.create(this, path);
                // create gives null for a file it cannot decode; the boarding goes on silently.
                if (mp != null) mp.start();
            }
            else {System.out.println("File NO load");}
        }

        //тариф для района
        if (global_v.getArea_border()!=null) {
            // Each border row holds the area id at [0], followed by coordinate pairs; the first
            // value of each pair goes to mX and is tested against longitude, the second goes to mY
            // and is tested against latitude.
            for (int i = 0; i < global_v.getArea_border().length; i++) {
                // The arrays hold (length - 1) / 2 points: a row of 7 strings gives 3 points, and
                // a row of 6 strings gives 2, with its last value unused.
                int[] mX = new int[(global_v.getArea_border()[i].length - 1) / 2];
                int[] mY = new int[(global_v.getArea_border()[i].length - 1) / 2];
                for (int b = 1; b < global_v.getArea_border()[i].length; b++) {
                    // Only even b writes: b = 2 stores [1] and [2] at index 0, and b = 4 stores
                    // [3] and [4] at index 1.
                    if (b % 2 == 0) {
                        // Degrees are scaled by 100000 and truncated to int, e.g. 37.617348
                        // becomes 3761734. The point tested below must use the same scaling.
                        mX[b/2 - 1] = (int)(Double.parseDouble(global_v.getArea_border()[i][b-1])*100000);
                        mY[b/2 - 1] = (int)(Double.parseDouble(global_v.getArea_border()[i][b])*100000);
                    }
                }

                // Every area is tested, so when several areas contain the position, the last
                // matching one sets the price.
                if (TrackerAction.isInsidePolygon(mX, mY, (int)(global_v.getLongitude()*100000), (int)(global_v.getLatitude()*100000))) {
                    if (global_v.getTarif_area()!= null) {
                        for (int t = 0; t < global_v.getTarif_area().length; t++) {
                                // Tariff rows match on the area id at [1] and on the tariff number
                                // at [0], which is one-based: tarif_select 0 matches "1".
                                if (global_v.getTarif_area()[t][1].equals(global_v.getArea_border()[i][0]) &&
                                    global_v.getTarif_area()[t][0].equals(String.valueOf(global_v.getTarif_select() + 1))) {
                                // [4] is the area's base start price; a row with four or fewer
                                // fields is skipped and leaves the price unchanged.
                                if (global_v.getTarif_area()[t].length>4) {
                                    double summ_start = Double.parseDouble(global_v.getTarif_area()[t][4]);
                                    if (global_v.getTarif_area_time() != null)
                                        for (int st = 0; st < global_v.getTarif_area_time().length; st++) {
                                            // Time rows for the same area can replace the base
                                            // price; when several windows contain the current
                                            // time, the last one wins.
                                            if (global_v.getTarif_area_time()[st][1].equals(global_v.getTarif_area()[t][1])) {

                                                // Only the first eight characters are used, so
                                                // fields [6] and [7] must start with a full HH:mm:ss
                                                // value.
                                                String my_date_start = global_v.getTarif_area_time()[st][6].substring(0, 8);
                                                String my_date_finish = global_v.getTarif_area_time()[st][7].substring(0, 8);
                                                // The current time is formatted and then parsed
                                                // again, so all three values go through the same
                                                // HH:mm:ss conversion.
                                                String my_date_now = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                                                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                                                try {

                                                    Date date_start = formatter.parse(my_date_start);
                                                    // Seconds since midnight, e.g. 08:30:00 gives 8*3600
                                                    // + 30*60 = 30600.
                                                    long seconds_start = date_start.getHours() * 60 * 60 + date_start.getMinutes() * 60 + date_start.getSeconds();
                                                    Date date_end = formatter.parse(my_date_finish);
                                                    long seconds_end = date_end.getHours() * 60 * 60 + date_end.getMinutes() * 60 + date_end.getSeconds();
                                                    Date date_now = formatter.parse(my_date_now);
                                                    long seconds_now = date_now.getHours() * 60 * 60 + date_now.getMinutes() * 60 + date_now.getSeconds();

                                                    // Both bounds are strict: with start 08:00:00
                                                    // (28800) and end 20:00:00 (72000), 12:00:00 (43200)
                                                    // takes the time price, but exactly 08:00:00 does
                                                    // not; a window whose start is later than its end
                                                    // never matches.
                                                    if (seconds_start < seconds_now && seconds_now < seconds_end)
                                                        summ_start = Double.parseDouble(global_v.getTarif_area_time()[st][4]);

                                                } catch (Exception e) {
                                                    // A parse failure keeps the base price from [4].
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    // Set once for each matching tariff row; if no area contains
                                    // the position, the start price keeps its previous value.
                                    global_v.setPrice_start(summ_start);
                                }
                            }
                        }
                    }
                    else{global_v.setTarif_area(null);}
                }
            }
        }
    }
    //формирование данных для отправки на сервер
    private void send_track_data(Global_vars global_v, int id, int log, int baze) {

        // Three cases: an active order that differs from the chosen row is closed with a
        // take_order=6 report; with no active order and isLeftOrder set, a left-order report is
        // queued; otherwise a take_order=6 report with id_order=0 is queued. An active order equal
        // to the chosen row queues nothing.
        if (global_v.getMy_order_active()!=null) { //если заказ активен
            // Orders are compared by the id at [0] of list row id, so the caller must pass an
            // index inside getMy_order_list().
            if (!global_v.getMy_order_active()[0].equals(global_v.getMy_order_list()[id][0]))//если активный заказ не совпадает с выбранным
            {

                int i = 0;
                // Finds the first empty slot; when every slot is full, i stops at the last index
                // and that entry is overwritten, e.g. in a 10-slot list with slots 0–9 filled, i
                // ends at 9.
                while(global_v.getURL_take_order_list()[i] != null && i < global_v.getURL_take_order_list().length-1){i++;}
                global_v.getURL_take_order_list()[i] = "&take_order=6&id_order=" + global_v.getMy_order_active()[0] + "&distance_fact="
                        + Double.toString(global_v.getDistance()) + "&time_wait_fact=" + Integer.toString(global_v.getTime_wait())
                        + "&price_fact=" + Double.toString(global_v.getSumm_finish()) + "&bonus_summ_fact=" + global_v.getSumm_bonus_fact()
                        + "&add_price=" + global_v.getId_tarif_add() + "&tzt=" + global_v.getTZtimeEncode();

                Random r = new Random();
                // A random id from 0 to 998 goes into the parallel id list at the same index, and
                // the two are written together as one file entry.
                global_v.getURL_take_order_id_list()[i] = String.valueOf(r.nextInt(999));
                global_v.setMy_order_active(null);
                // log is used only in this branch, and baze only in the id_order=0 branch.
                global_v.setLog_error(log);
                writeOrderListToFile(global_v, global_v.getF_take_order());
            }
        }
        else {
            if (Global_vars.isLeftOrder) { //если освободить заказ
                int i = 0;
                while(global_v.getURL_left_order() [i] != null && i < global_v.getURL_left_order().length-1){i++;}
                // The car type comes from column 6 of tariff row tarif_select + 1, or is empty
                // when that row has six or fewer fields.
                global_v.getURL_left_order() [i] = "&set_left_order=1&distance_fact_l="
                        + Double.toString(global_v.getDistance()) + "&time_wait_fact_l=" + Integer.toString(global_v.getTime_wait())
                        + "&price_fact_l=" + Double.toString(global_v.getSumm_finish()) + "&car_type_l=" + (global_v.getTarif_list()[global_v.getTarif_select() + 1].length > 6 ? global_v.getTarif_list()[global_v.getTarif_select() + 1][6] : "")
                        + "&add_price=" + global_v.getId_tarif_add();
                // The flag is cleared so the left-order report is queued only once.
                Global_vars.isLeftOrder = false;
                Random r = new Random();
                global_v.getURL_left_order_id()[i] = String.valueOf(r.nextInt(999));
                writeOrderListToFile(global_v,global_v.getF_left_order());
            } else {  //если активного заказа нет
                int i = 0;
                while(global_v.getURL_take_order_list() [i] != null && i < global_v.getURL_take_order_list().length-1){i++;}
                // The log_error sent here is the value stored by an earlier call, not this call's
                // log argument.
                global_v.getURL_take_order_list()[i] = "&take_order=6&id_order=0&n_log=" + baze + "&log_error="
                        + global_v.getLog_error() + "&data_clear=" + global_v.getData_clear() + "&distance_fact="
                        + Double.toString(global_v.getDistance()) + "&time_wait_fact=" + Integer.toString(global_v.getTime_wait())
                        + "&price_fact=" + Double.toString(global_v.getSumm_finish()) + "&bonus_summ_fact="
                        + global_v.getSumm_bonus_fact() + "&add_price=" + global_v.getId_tarif_add() + "&tzt=" + global_v.getTZtimeEncode();
                Random r = new Random();
                global_v.getURL_take_order_id_list()[i] = String.valueOf(r.nextInt(999));
                writeOrderListToFile(global_v,global_v.getF_take_order());
            }
        }
    }

    //записываем заказы в файл
    private void writeOrderListToFile(Global_vars global_v, String  f_name) {
        // f_name selects which queue is written, with the take-order name checked first; a name
        // matching neither writes nothing. A FileNotFoundException is ignored silently and other
        // I/O errors are only printed, and the in-memory lists are left as they are.
        try {
            if (f_name.equals(global_v.getF_take_order())){
                // MODE_PRIVATE replaces the file's contents, so the whole queue is rewritten on
                // every call.
                FileOutputStream outputStream = openFileOutput(global_v.getF_take_order(), MODE_PRIVATE);
                String f_data ="";
                // Entries are written as query|id| and joined by \r\n, e.g. two entries give
                // "q1|512|\r\nq2|87|"; the loop stops at the first empty slot, so entries after a
                // gap are not saved.
                for (int i = 0; i <global_v.getURL_take_order_list().length; i++) {
                    if (global_v.getURL_take_order_list()[i] != null){
                        if (f_data=="")                {f_data = global_v.getURL_take_order_list()[i] + "|" + global_v.getURL_take_order_id_list()[i] + "|";}
                        else                           {f_data =f_data+"\r\n"+ global_v.getURL_take_order_list()[i] +"|" + global_v.getURL_take_order_id_list()[i] + "|";}
                    }
                    else break;
                }
                // finally closes the stream even when the write fails; the IOException then
                // reaches the outer catch.
                try { outputStream.write(f_data.getBytes()); } finally { outputStream.close(); }
            }
            else if (f_name.equals(global_v.getF_left_order())){
                FileOutputStream outputStream = openFileOutput (global_v.getF_left_order(), MODE_PRIVATE);
                String f_data ="";
                for (int i = 0; i <global_v.getURL_left_order().length; i++) {
                    if (global_v.getURL_left_order()[i] != null){
                        if (f_data=="")                {f_data = global_v.getURL_left_order()[i] + "|" + global_v.getURL_left_order_id()[i] + "|";}
                        else                           {f_data =f_data+"\r\n"+ global_v.getURL_left_order() [i] +"|" + global_v.getURL_left_order_id()[i] + "|";}
                    }
                    else break;
                }
                try { outputStream.write(f_data.getBytes()); } finally { outputStream.close(); }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    //на точке
    public void setOnPosition(Global_vars global_v, int id_list, String id_order_select) {
        // Does nothing when there is no order list or id_list is past its end.
        if (global_v.getMy_order_list() != null ) {
            if(global_v.getMy_order_list().length > id_list) {
                // This must run before the active order is replaced, because send_track_data
                // compares the current active order with row id_list to decide whether to report
                // it; it passes log 10 and baze 3.
                send_track_data(global_v, id_list, 10,3);

                int i = 0;
                global_v.setMy_order_active(new String[global_v.getMy_order_list()[id_list].length]);
                global_v.setMy_order_active(global_v.getMy_order_list()[id_list]);
                while(global_v.getURL_take_order_list() [i] != null && i < global_v.getURL_take_order_list().length-1){i++;}
                // take_order=2 is queued with the id the caller chose.
                global_v.getURL_take_order_list()[i] = "&take_order=2&id_order=" + id_order_select + "&tzt=" + global_v.getTZtimeEncode();
                Random r = new Random();
                global_v.getURL_take_order_id_list()[i] = String.valueOf(r.nextInt(999));
                writeOrderListToFile(global_v,global_v.getF_take_order());

                // Stored so that setClientInAfterWait can build its query from it.
                global_v.setId_order_select(id_order_select);


                // The tracker state goes to Job.OFF here, while setClientIn passes Job.PLAY.
                global_v.resetTaximeter(2, true,  Global_vars.Job.OFF);
                // REORDER_TO_FRONT brings a running OrderWaitActivity forward instead of stacking
                // a new one.
                startActivity(new Intent(this, OrderWaitActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        }
    }
    //в машине
    public void setClientIn(Global_vars global_v, int id_list, String id_order_select) {
        if (global_v.getMy_order_list() != null ) {
            if(global_v.getMy_order_list().length>id_list) {
                // Any different active order is reported first, with log 13 and baze 6.
                send_track_data(global_v, id_list, 13,6);

                int i = 0;
                global_v.setMy_order_active(new String[global_v.getMy_order_list()[id_list].length]);
                global_v.setMy_order_active(global_v.getMy_order_list()[id_list]);
                // Column 5 holds the one-based tariff number, so "3" gives tarif_select 2; it is
                // set before getPrice_start, which matches area tariffs on tarif_select + 1.
                global_v.setTarif_select(Integer.parseInt(global_v.getMy_order_active()[5]) - 1);
                while(global_v.getURL_take_order_list() [i] != null && i < global_v.getURL_take_order_list().length-1){i++;}
                // An id of "0" means none was chosen, so the active order's own id is used.
                if (id_order_select.equals("0")) {id_order_select = global_v.getMy_order_active()[0];}
                global_v.getURL_take_order_list()[i] = "&take_order=7&id_order=" + id_order_select + "&tzt=" + global_v.getTZtimeEncode();

                Random r = new Random();
                global_v.getURL_take_order_id_list()[i] = String.valueOf(r.nextInt(999));
                writeOrderListToFile(global_v,global_v.getF_take_order());

                global_v.setId_order_select(id_order_select);


                global_v.resetTaximeter( 7, true,  Global_vars.Job.PLAY);

                // Set before the price lookup, so the start sound plays on this boarding.
                global_v.setPlay_sound(true);

                //определяем стартовую цену
                getPrice_start(global_v);

                // isNextSectorRequired is passed to TrackerActivity under the extra
                // try_switch_to_next_sector.
                startActivity(new Intent(this, TrackerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("try_switch_to_next_sector", global_v.isNextSectorRequired()));
            }
        }
    }
    //в машине после ожидания
    public void setClientInAfterWait(Global_vars global_v) {
        Random r = new Random();
        int i = 0;
        // This is the same slot search as in send_track_data: the first empty slot, or the last
        // slot when the list is full.
        while(global_v.getURL_take_order_list() [i] != null && i < global_v.getURL_take_order_list().length-1){i++;}
        global_v.getURL_take_order_list()[i] = "&take_order=3&id_order=" + global_v.getId_order_select() + "&tzt=" + global_v.getTZtimeEncode();

        // Overwrites the query built above when no order id was selected.
        if (global_v.getId_order_select().equals("0") && global_v.getMy_order_active()!=null){
            global_v.getURL_take_order_list()[i]= "&take_order=3&id_order=" + global_v.getMy_order_active()[0] + "&tzt=" + global_v.getTZtimeEncode();
        }

        global_v.getURL_take_order_id_list()[i] = String.valueOf(r.nextInt(999));
        writeOrderListToFile(global_v,global_v.getF_take_order());


        // The tariff comes from the active order when there is one; otherwise the previous
        // tarif_select stays.
        if (global_v.getMy_order_active()!=null ) {
            global_v.setTarif_select(Integer.parseInt(global_v.getMy_order_active()[5]) - 1);
        }

        global_v.setTracker_on(true);
        global_v.setTrackerState(Global_vars.Job.PLAY);

        global_v.setTime_order_wait(0);
        global_v.setTime_wait_to_wait(0);
        global_v.setTime_waiting(false);

        // Distance starts from zero for the ride, and data_clear is the value later read into the
        // id_order=0 report.
        global_v.setDistance(0.00);
        global_v.setData_clear(8);

        // Set before getPrice_start below so the start sound plays on this boarding.
        global_v.setPlay_sound(true);
        //сброс цен
        global_v.setSumm_dist(0.0);
        global_v.setSumm_correct(0.0);
        global_v.setSumm_dist_min(0.0);
        global_v.setSumm_area_add(0.0);
        global_v.setSumm_tarif_add(0.0);
        // An empty add-on id is then sent as an empty add_price in later reports.
        global_v.setId_tarif_add("");
        // price_start is reset before getPrice_start runs, so it stays 0.0 when the position is in
        // no priced area.
        global_v.setPrice_start(0.0);
        global_v.setPrice_finish(0.0);
        global_v.setSumm_bonus_fact(0.0);
        global_v.setSumm_finish_with_bonuses(0.0);

        // Clears every add-on rate selection left from the previous ride.
        if(!global_v.getTariff_add_list().isEmpty()) {
            for (Global_vars.AddRate mRate : global_v.getTariff_add_list()) {
                mRate.setChecked(false);
            }
        }
        global_v.setArea_in(null);
        getPrice_start(global_v);
        startActivity(new Intent(this, TrackerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("try_switch_to_next_sector", global_v.isNextSectorRequired()));
        // Ends the wait in memory first, then clears its saved copy.
        global_v.setOrderWaitActive(false);
        clearOrderWaitData();
    }

    private void clearOrderWaitData() {
        SharedPreferences sharedTrack = getSharedPreferences("OrderWaitData", Context.MODE_PRIVATE);
        SharedPreferences.Editor track_data = sharedTrack.edit();
        // The editor applies clear() before the puts whatever the call order, so the defaults
        // below are what remains.
        track_data.clear();
        // A null string value removes the key.
        track_data.putString("My_order_active", null);
        track_data.putInt("Time_client_wait",0);
        track_data.putInt("Time_wait",0);
        track_data.putBoolean("OrderWaitActive",false);
        track_data.putString("Id_order_select", "0");
        // apply writes to disk in the background; the in-memory preferences change at once.
        track_data.apply();
    }

}
