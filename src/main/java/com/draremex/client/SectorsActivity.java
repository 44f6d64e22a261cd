/*
 * Lists the sectors held in the shared Global_vars object and refreshes the list every second from
 * a worker thread that posts to a main-thread handler. Text typed in the filter field narrows the
 * list to names that start with it, ignoring case. A tap opens one reusable confirmation dialog
 * whose text and request depend on dialog_type. A positive answer stores a set_car_line request
 * string in the shared object, and a long press opens SectorsInfo for the row. While the screen is
 * open it sets a one-second HTTP timer and an areas request string; leaving by back, by the
 * tracker button or for a new order clears the request, and onDestroy restores the timer.
 */
package com.draremex.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.dialogs.Dialog_order_accept;
import com.draremex.dialogs.Dialog_order_accept_adv;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SectorsActivity extends BaseActivity {
    Global_vars gv;
    Handler handelr;
    Thread timer;
    boolean active = true;
    /**
     * Position of the last tapped row in the list as shown, possibly filtered; onPrepareDialog
     * reads the row through it.
     */
    int id_list = 0;
    /**
     * 0 asks to stay in the tapped sector, 1 asks to leave through the exit button and 2 asks to
     * leave the tapped sector; the same value picks the dialog text and the request sent on "yes".
     */
    int dialog_type = 0;
    final int DIALOG_EXIT = 1;
    /**
     * Column 0 of the chosen row, set in onPrepareDialog and put into the request by the positive
     * click.
     */
    String id_sector_select = "0";
    /**
     * The rows now shown: either the full shared list or a filtered copy of its row references,
     * rebuilt on each tick.
     */
    String[][] sectors_list = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sectors_layout);
        gv = (Global_vars) getApplicationContext();

        final ListView listSectors = (ListView) findViewById(R.id.listSectors);
        // The adapter starts with no list, so it reports zero rows until the first refresh.
        listSectors.setAdapter(new LocalAdapter(this));


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Button btn_exit_car_line = (Button) findViewById(R.id.btn_exit_sector);
        if (gv.getStyle_light() == 1) {
            ((LinearLayout) findViewById(R.id.LL_Sectors)).setBackgroundResource(R.drawable.background_white);
            btn_exit_car_line.setBackgroundResource(R.drawable.button_style_w);
            btn_exit_car_line.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_finish, 0, 0, 0);
            btn_exit_car_line.setTextColor(Color.BLACK);
            ((Button) findViewById(R.id.btn_tracker_secrot)).setBackgroundResource(R.drawable.button_style_w);
        }

        // "f" hides the exit button and also stops the leave dialog from opening for tapped rows.
        if (gv.getBtn_exit_car_line().equals("f")) {
            btn_exit_car_line.setVisibility(View.GONE);
        }

        btn_exit_car_line.setTextSize(TypedValue.COMPLEX_UNIT_SP,gv.getTextSize()*14/100);

        final EditText editSectorName = (EditText) findViewById(R.id.editSectorName);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The filter field is shown only if at least 10 sectors were stored when the screen
        // opened; with 9 it stays hidden.
        if (gv.getSectors_list()==null || (gv.getSectors_list()!= null && gv.getSectors_list().length<10)) {
            editSectorName.setVisibility(View.GONE);
        }

        Button btn_tracker = (Button) findViewById(R.id.btn_tracker_secrot);
        if (!gv.isTracker_on()) {
            btn_tracker.setVisibility(View.GONE);
        }

        // Clearing the shared list means only data stored after this point is shown.
        gv.setSectors_list(null);
        handelr = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                checkAndUpdate(listSectors);
                check_service();
            }
        };

        timer = new Thread(() -> {
            while (SectorsActivity.this.active) {
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handelr.sendEmptyMessage(0);
            }
        });
        timer.start();
        // Sets a one-second HTTP timer and adds the areas request for as long as this screen is
        // open; onDestroy restores the timer from the request_timer setting.
        gv.setHttp_timer(1000);
        gv.setURL_get_car_line_areas("&get_car_line_areas=1");

        listSectors.setOnItemClickListener(
                (parent, v, position, id) -> {
                    id_list = position;
                    // positions refer to the list currently shown (possibly filtered)
                    String[][] list = sectors_list;
                    if (list != null && list[id_list] != null) {
                        // A row whose column 3 is present and not "0" gets the leave dialog, and
                        // every other row gets the stay dialog.
                        if (list[id_list][3] != null && !list[id_list][3].equals("0")) {
                            dialog_type = 2;
                        } else {
                            dialog_type = 0;
                        }
                    } else {
                        dialog_type = 0;
                    }

                    // When leaving is disabled, a tap on a row of type 2 does nothing.
                    if (dialog_type == 2 && gv.getBtn_exit_car_line().equals("f")) {

                    } else {
                        // showDialog reuses the dialog created for this id, and onPrepareDialog
                        // fills its text before each showing.
                        showDialog(DIALOG_EXIT);
                    }
                });

        // The position refers to the list as currently shown, which may be filtered; SectorsInfo
        // reads the full list, so the row's index there is found by the sector id.
        listSectors.setOnItemLongClickListener((parent, v, position, id) -> {
            // Scans the full shared list for the tapped row's id; if several rows share it the
            // last one wins, and with no match the stored index stays unchanged.
            for (int i = 0; i < gv.getSectors_list().length; i++)
                if (gv.getSectors_list()[i][0].equals(sectors_list[position][0])) gv.setId_sector_list(i);
            startActivity(new Intent(this, SectorsInfo.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            return true;
        });

        if (gv.getWork_service() == 0) {
            startService(new Intent(this, ServiceAction.class));
        }
    }

    private void check_service() {
        if (gv.getWork_application() == 1 && System.currentTimeMillis() - gv.getTime_service() > 10000) {
            stopService(new Intent(this, ServiceAction.class));
            startService(new Intent(this, ServiceAction.class));
            gv.setTime_service(System.currentTimeMillis());
        }
    }

    @Override
    public void onDestroy() {
        active = false;
        // Interrupting ends the current sleep early; active is already false, so the loop ends
        // after at most one more message.
        if (timer != null && !timer.isInterrupted())
            timer.interrupt();
        try {
            // request_timer is in seconds, so "7" gives 7000 ms, and a value that does not parse
            // gives 5000 ms.
            gv.setHttp_timer(Integer.parseInt(gv.getRequest_timer()) * 1000);
        } catch (NumberFormatException e) {
            gv.setHttp_timer(5000);
        }
        super.onDestroy();
    }

    private void checkAndUpdate(ListView listSectors) {
        sectors_list = null;
        EditText editText = (EditText) findViewById(R.id.editSectorName);
        String filter = editText.getText().toString();
        int num_matches = 0;
        if (gv.getSectors_list() != null) {
            // A row matches when the filter is a shorter case-insensitive prefix of column 1 or
            // equals it ignoring case: filter "ce" matches "Center" and "CE" but not "C". The rows
            // are counted in one pass and copied in a second.
            if (filter.length() > 0) {
                for (int i = 0; i < gv.getSectors_list().length; i++) {
                    if (filter.length() < gv.getSectors_list()[i][1].length() && gv.getSectors_list()[i][1].substring(0, filter.length()).equalsIgnoreCase(filter) ||
                            gv.getSectors_list()[i][1].equalsIgnoreCase(filter)) {
                        num_matches++;
                    }
                }
                // With no match, sectors_list stays null and is replaced by the full list below,
                // so a filter that matches nothing shows every sector.
                if (num_matches > 0) {
                    int num = 0;
                    sectors_list = new String[num_matches][];
                    for (int i = 0; i < gv.getSectors_list().length; i++) {
                        if (filter.length() < gv.getSectors_list()[i][1].length() && gv.getSectors_list()[i][1].substring(0, filter.length()).equalsIgnoreCase(filter)) {
                            sectors_list[num] = gv.getSectors_list()[i];
                            num++;
                        } else if (gv.getSectors_list()[i][1].equalsIgnoreCase(filter)){
                            sectors_list[num] = gv.getSectors_list()[i];
                            num++;
                        }
                    }
                }
            }
        }
        if (sectors_list == null) {
            sectors_list = gv.getSectors_list();
        }

        // A null list here empties the adapter.
        updateSectorsList(listSectors, sectors_list);

        check_my_order();

        // On a new order the loop is stopped and the areas request cleared before OrderActivity
        // opens and this screen finishes.
        if(gv.getNew_order()==true){
            gv.setNew_order(false);
            gv.setTab_new_order(true);
            active = false;
            gv.setURL_get_car_line_areas("");
            startActivity(new Intent(this, OrderActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
        }
    }

    private void check_my_order() {
        if (gv.getOrder_assigned() != null && gv.getUpdate_http()) {
            if (gv.getAssign_order_dialog_type() == 0) {
                gv.setUpdate_http(false);
                if (gv.getOrder_assigned()[0].length > 13 && gv.getOrder_assigned()[0][13] != null) {
                    if (gv.getOrder_assigned()[0][13].equals("1") || gv.getAuto_calc_time_arriving().equals("t")) {
                        startActivity(new Intent(this, Dialog_order_accept_adv.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    } else {
                        startActivity(new Intent(this, Dialog_order_accept.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    }
                } else {
                    startActivity(new Intent(this, Dialog_order_accept.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            }
        }
    }

    /**
     * function to updating all sectors list from $sectors
     */
    private void updateSectorsList(ListView list, String[][] sectors) {
        // With no data the adapter gets an empty list and its row layout stays as it was.
        if (sectors == null) {
            ((LocalAdapter) list.getAdapter()).setDataChanged();
            return;
        }
        List<Model> models = new ArrayList<>();

        for (String[] sector : sectors) {
            String num;
            // A row whose column 3 is 0 shows column 2 alone. Otherwise the caption joins both
            // columns with the two string resources, for example 3 and 12 give the t_you text, 3,
            // the t_of text and 12.
            if (sector.length>3 && Integer.parseInt(sector[3]) == 0)
                num = sector[2];
            else
                num = getString(R.string.t_you) + " " + sector[3] + getString(R.string.t_of) + " " + sector[2];

            models.add(new Model(sector[1], num));
        }

        int res;
        if (gv.getStyle_light() == 1)
            res = R.layout.list_order_white;
        else
            res = R.layout.list_order;
        // save index and top position
        int index = list.getFirstVisiblePosition();
        View v = list.getChildAt(0);
        int position = (v == null) ? 0 : v.getTop();
        // set new data to adapter
        ((LocalAdapter) list.getAdapter()).setDataChanged(models, res);
        // single choice mode, then restore the scroll position
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setSelectionFromTop(index, position);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            active = false;
            gv.setURL_get_car_line_areas("");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Bound to the exit button; type 1 makes the dialog ask about leaving and sends the request
     * with no area id.
     */
    public void btn_exit_sector_Click(View v) {
        dialog_type = 1;
        showDialog(DIALOG_EXIT);
    }


    /**
     * Only "yes" sends anything: type 0 sends set_car_line=1 with the area id, type 1 sends
     * set_car_line=2 and type 2 sends set_car_line=4 with the area id. "No" leaves everything
     * unchanged.
     */
    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:{
                    if (dialog_type == 0)
                        gv.setURL_set_car_line("&set_car_line=1&id_area=" + id_sector_select);
                    else if(dialog_type == 1)
                        gv.setURL_set_car_line("&set_car_line=2");
                    else if(dialog_type == 2)
                        gv.setURL_set_car_line("&set_car_line=4&id_area=" + id_sector_select);
                    break;
                }
            }
        }
    };

    /**
     * Built once for this id with placeholder text; onPrepareDialog replaces the title and message
     * before each showing.
     */
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_EXIT) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.t_ask_set_sector);
            adb.setMessage("Sector");
            adb.setIcon(android.R.drawable.ic_dialog_info);
            adb.setPositiveButton(R.string.btn_yes, myClickListener);
            adb.setNegativeButton(R.string.btn_no, myClickListener);
            return adb.create();
        }
        return super.onCreateDialog(id);
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_EXIT) {
            if (dialog_type == 0) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setTitle(R.string.dlg_stay_sector);
                // If the tapped row has no name, id_sector_select keeps its previous value and the
                // message keeps its previous text.
                if (sectors_list!= null && sectors_list[id_list]!= null && sectors_list[id_list][1]!= null) {
                    alertDialog.setMessage(sectors_list[id_list][1]);
                    id_sector_select = sectors_list[id_list][0];
                }
            } else if(dialog_type == 1){
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setTitle(R.string.dlg_leave_sector);
                alertDialog.setMessage("");
            } else if(dialog_type == 2){
                if (sectors_list!= null && sectors_list[id_list]!= null && sectors_list[id_list][1]!= null) {
                    id_sector_select = sectors_list[id_list][0];
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    alertDialog.setTitle(R.string.dlg_leave_from_sector);
                    alertDialog.setMessage(sectors_list[id_list][1]);
                }
            }
        }
    }

    /**
     * Holds the row models and the row layout for the sector list; each refresh replaces the whole
     * list.
     */
    private class LocalAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<Model> mList;
        private int mRes;

        LocalAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void setDataChanged(List<Model> data, int res) {
            // The models are copied, so later changes to the caller's list do not reach the
            // adapter.
            mList = new ArrayList<>(data);
            mRes = res;
            notifyDataSetChanged();
        }

        void setDataChanged() {
            mList = new ArrayList<Model>();
            notifyDataSetChanged();
        }

        public List<Model> getData() {
            return mList;
        }

        public boolean isNull() {
            return mList == null || mList.isEmpty();
        }

        /**
         * The number of items in the list.
         */
        public int getCount() {
            return (mList == null || mList.isEmpty()) ? 0 : mList.size();
        }

        /**
         * The model at the given position, or null if out of range.
         */
        public Model getItem(int position) {
            int size = getCount();
            // Returns null for a position past the end or when the list is empty.
            return (size > 0 && position < size) ? mList.get(position) : null;
        }

        /**
         * Use the position as the id.
         */
        public long getItemId(int position) {
            // Ids are plain positions, so the same sector can get a different id after a refresh.
            return position;
        }

        /**
         * Make a view to hold each row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // When convertView is not null, we can reuse it directly, there is
            // no need to reinflate it. We only inflate a new View when the
            // convertView supplied by ListView is null.
            if (convertView == null) {
                // mRes is set only by the two-argument setDataChanged, and rows are only requested
                // once that call has supplied data, so the layout is known by this point.
                convertView = mInflater.inflate(mRes, parent, false);
                // Creates a ViewHolder and store references to the two children
                // views.
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }
            // Bind the data efficiently with the holder.
            Model model = mList.get(position);
            if (holder != null && model != null) {
                // Both views go through setViewText, which picks the name or the caption by each
                // view's id.
                setViewText(holder.mFirstLine, model);
                setViewText(holder.mSecondLine, model);
            }

            return convertView;
        }

        private void setViewText(TextView v, Model model) {
            int id = v.getId();
            if (id == R.id.text1) {
                v.setText(model.getFirst());
                // For a text size of 100, the name is 23 sp and the caption 20 sp.
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP,gv.getTextSize()*23/100); //23
            } else if (id == R.id.text2) {
                v.setText(model.getSecond());
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP,gv.getTextSize()*20/100); //20
            }
        }

        class ViewHolder {
            TextView mFirstLine;
            TextView mSecondLine;

            ViewHolder(final View v) {
                mFirstLine = (TextView) v.findViewById(R.id.text1);
                mSecondLine = (TextView) v.findViewById(R.id.text2);
            }
        }
    }

    private class Model {
        private String firstLine;
        private String secondLine;

        /**
         * Needs at least two strings: the first is the row title and the second the caption.
         */
        Model(String... str) {
            firstLine = str[0];
            secondLine = str[1];
        }

        String getFirst() {
            return firstLine;
        }

        String getSecond() {
            return secondLine;
        }
    }

    public void btn_tracker_secrot_Click(View v) {
        // Stops the loop and clears the areas request before opening TrackerActivity and finishing
        // this screen.
        active = false;
        gv.setURL_get_car_line_areas("");
        startActivity(new Intent(this, TrackerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
    }

    @Override
    public void onResume() {
        // Records this screen as the last activity each time it comes to the front.
        MenuActivity.writeLastActivity(getBaseContext(), SectorsActivity.class);
        super.onResume();
    }

}
