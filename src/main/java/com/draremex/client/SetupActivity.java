/*
 * Builds the settings screen for a driver client with two tabs, a filter tab and a server tab, and
 * links each control to its own private SharedPreferences file and to the application-wide
 * Global_vars object. onCreate loads stored values into the controls before it attaches most
 * listeners, so that loading does not write them back; later changes write to both stores at once.
 * Server credentials come from hand entry or from a promo code. A promo code is sent to a config
 * server in an AsyncTask, and the reply fills the six credential fields. btn_save_Click checks the
 * primary key against codes derived from the address text, writes a pipe-separated setup file and
 * closes the screen.
 */
package com.draremex.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.obsez.android.lib.filechooser.ChooserDialog;
import com.draremex.activity.Registration;
import com.draremex.data.Global_vars;
import com.draremex.dialogs.PrinterSettingsDialog;
import com.draremex.other.InlinePermissions;
import com.draremex.other.NavigationApps;
import com.draremex.other.Utilities;
import com.draremex.other.battery.PowerImp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the settings screen. Global_vars holds the live settings that the rest of the app
 * reads. The per-screen SharedPreferences files hold the copy that survives a restart, and most
 * save methods update both.
 */
public class SetupActivity extends BaseActivity {

    /**
     * Text-size bar. Its progress is a step index, not a percentage, and maps to the size through
     * the formula used in onCreate.
     */
    SeekBar seek;
    /**
     * Checkboxes that onCreate loads from preferences before it attaches their change listeners.
     */
    CheckBox mapCheckBox, ordersSwipeHideCheckBox, assignWindowUpCheckBox;
    EditText editIpAddress, editSoundPath;
    Spinner spinner_filter, spinner_autoget_orders_filter;
    /**
     * Static flag that is true from onStart to onStop. btn_save_Click also clears it before
     * finishing, so other code can tell whether this screen is in front.
     */
    public static boolean isActive;
    Global_vars gv;
    TabHost mTabHost;
    /**
     * Shared progress dialog for promo-code requests. It is null whenever no dialog is showing,
     * and each request creates one only if the field is null.
     */
    ProgressDialog dialog;
    /**
     * Promo-code entry dialog. It is kept in a field so the success callback can dismiss it once
     * credentials arrive.
     */
    private AlertDialog promoCodeDialog;

    Button choose_mus_dir;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setup_layout);

        Log.i("SetupActivity", "onCreate ");
        // The application object is cast to Global_vars, so the app must declare that class as its
        // Application, or this cast fails at start-up.
        gv = (Global_vars) getApplicationContext();
        findViewById(R.id.bluetooth).setVisibility(View.GONE);

        // Check for "draw over other apps" permission
        InlinePermissions inlinePermissions = new InlinePermissions(this);
        // If the app cannot draw over other apps, the stored "window up" choice is forced to 0
        // before loadAssignWindowUpSetup reads it, so the checkbox opens unchecked and matches
        // what the app can actually show.
        if (!inlinePermissions.isCanDrawOverlays()){
            getSharedPreferences("assignWindowUpSetup", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("assing_window_up", 0)
                    .apply();
            gv.setAssign_order_dialog_type(0);
        }

        // Init CheckBoxes
        mapCheckBox = (CheckBox) findViewById(R.id.mapCheckBox);
        ordersSwipeHideCheckBox = (CheckBox) findViewById(R.id.ordersSwipeHideCheckBox);
        assignWindowUpCheckBox = (CheckBox) findViewById(R.id.assignWindowUpCheckBox);

        choose_mus_dir = (Button) findViewById(R.id.button);

        // Opens a file chooser rooted at external storage. The chosen path only fills the
        // sound-path field; it reaches Global_vars only when Save is pressed.
        choose_mus_dir.setOnClickListener(v -> {
            new ChooserDialog(this)
                    .withFilter(true, false)
                    .withStartFile(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .disableTitle(true)
                    .withChosenListener(new ChooserDialog.Result() {
                        @Override
                        public void onChoosePath(String path, File pathFile) {
                            editSoundPath.setText(path);
                        }
                    })
                    .build()
                    .show();
        });


        //Load CheckBoxes
        loadMapSetup();
        // These load calls run before the checkbox listeners are attached, so setChecked here does
        // not trigger a save of the value just read.
        loadSetupSwipeOrders();
        loadAssignWindowUpSetup();

        // Сheck to activate or deactivate in map setup
        mapCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> saveMapSetup(isChecked));

        SharedPreferences bltGroupPref = PreferenceManager.getDefaultSharedPreferences(this);
        CheckBox bltCheckBox = (CheckBox) findViewById(R.id.bltCheckBox);
        // The initial state comes from the default preferences, which this screen only reads.
        // Checking the box only opens the printer dialog, whose result comes back through
        // onActivityResult.
        bltCheckBox.setChecked(bltGroupPref.getBoolean("bluetooth_printer", false));
        bltCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The isPressed guard ignores changes made in code, such as setChecked in
            // onActivityResult, so that returning from the printer dialog does not open it again.
            if (!buttonView.isPressed()) return;
            if (isChecked) {
                startActivityForResult(new Intent(getApplicationContext(), PrinterSettingsDialog.class), PrinterSettingsDialog.REQUEST_CODE);
            }
        });

        SharedPreferences powerGroupPref = PreferenceManager.getDefaultSharedPreferences(this);
        CheckBox powerCheckBox = (CheckBox) findViewById(R.id.powerCheck);
        powerCheckBox.setChecked(powerGroupPref.getBoolean("power_ask", false));
        powerCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Same guard as the printer box: only a user tap that checks the box starts the
            // battery-optimisation prompt. The box is hidden just below, so this handler is
            // reachable only if that visibility changes.
            if (!buttonView.isPressed()) return;
            if (isChecked){
                PowerImp powerImp = new PowerImp(buttonView.getContext());
                powerImp.isOptimizationAsk();
            }
        });
        powerCheckBox.setVisibility(View.GONE);

        // Сheck to activate or deactivate in setup swipe to hide orders
        ordersSwipeHideCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> saveSetupSwipeOrders(isChecked));

        // On a check, checkInlinePermissions is asked about overlay permission. If it refuses, the
        // false branch forces the box off, and that setChecked(false) re-enters this listener with
        // isChecked false, which stores 0.
        assignWindowUpCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Request user to grant "draw over other apps" permission if "window up" is selected and permission doesn't granted yet
            if (isChecked && inlinePermissions.checkInlinePermissions(this)){
                saveAssignWindowUpSetup(isChecked);
            } else {
                saveAssignWindowUpSetup(isChecked);
                assignWindowUpCheckBox.setChecked(false);
            }
        });

        // Set white theme
        if (gv.getStyle_light() == 1) {
            ((LinearLayout) findViewById(R.id.LL_Setup)).setBackgroundResource(R.drawable.background_white);
            ((Button) findViewById(R.id.button1)).setBackgroundResource(R.drawable.button_style_w);
            ((Button) findViewById(R.id.button1)).setTextColor(Color.BLACK);
            ((Button) findViewById(R.id.button2)).setBackgroundResource(R.drawable.button_style_w);
            ((Button) findViewById(R.id.button2)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.t_radius)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.t_autoget_orders_in_radius)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.t_show_map)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.t_assing_order_type)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.t_new_order_window_delay)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.t_select_sound)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.t_text_size)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.t_bluetooth)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.t_power)).setTextColor(Color.BLACK);
            mapCheckBox.setButtonDrawable(R.drawable.checkbox_style_white);
            ((TextView) findViewById(R.id.t_hide_orders_using_swipe)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.text_navigation)).setTextColor(Color.BLACK);
        }

        //Init TabHost
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();

        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

        setupTab(new TextView(this), getString(R.string.tab_filter), R.id.tab1, R.drawable.ic_tab_filter);
        setupTab(new TextView(this), getString(R.string.tab_server), R.id.tab2, R.drawable.ic_tab_server);

        //Set default tab (server setup) if any key or password is null
        if (gv.getS_ip_address() == null || gv.getS_ip_address().equals("") ||
                gv.getS_key() == null || gv.getS_key().equals("") ||
                gv.getS_login() == null || gv.getS_login().equals("") ||
                gv.getS_pass() == null || gv.getS_pass().equals("") ||
                gv.getRegister_by_link()) {
            // Tab index 1 is the server tab, the second one added by setupTab. While credentials
            // are incomplete or a registration link is pending, the screen opens there and shows
            // exit buttons, because the user may have no usable server to go back to.
            mTabHost.setCurrentTab(1);

            findViewById(R.id.buttonExit).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.buttonExit)).setOnClickListener(v -> exitApp() );
            findViewById(R.id.buttonExit2).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.buttonExit2)).setOnClickListener(v -> exitApp() );
        }

        //Init input key fields
        editIpAddress = (EditText) findViewById(R.id.editIpAddress);
        editIpAddress.setText(gv.getS_ip_address());
        EditText editKey = (EditText) findViewById(R.id.editKey);
        editKey.setText(gv.getS_key());
        EditText editIpAddress2 = (EditText) findViewById(R.id.editIpAddress2);
        editIpAddress2.setText(gv.getS_ip_address2());
        EditText editKey2 = (EditText) findViewById(R.id.editKey2);
        editKey2.setText(gv.getS_key2());
        EditText editLogin = (EditText) findViewById(R.id.editLogin);
        editLogin.setText(gv.getS_login());
        EditText editPass = (EditText) findViewById(R.id.editPass);
        editPass.setText(gv.getS_pass());

        //Default sound folder path
        editSoundPath = (EditText) findViewById(R.id.editSoundPath);
        // A stored path equal to the empty string is replaced by the default folder. A null path
        // fails the equals test, so it is left unchanged.
        if("".equals(gv.getS_sound_path()))
            gv.setS_sound_path("/sdcard/sound/");
        editSoundPath.setText(gv.getS_sound_path());

        //Empty fields use plain text input
        if (editIpAddress.getText().toString().equals("")) editIpAddress.setInputType(InputType.TYPE_CLASS_TEXT);
        // Switching an empty field to plain-text input replaces whatever input type the layout
        // gives it, so the user can type letters in a blank key or password field.
        if (editKey.getText().toString().equals("")) editKey.setInputType(InputType.TYPE_CLASS_TEXT);
        if (editIpAddress2.getText().toString().equals("")) editIpAddress2.setInputType(InputType.TYPE_CLASS_TEXT);
        if (editKey2.getText().toString().equals("")) editKey2.setInputType(InputType.TYPE_CLASS_TEXT);
        if (editPass.getText().toString().equals("")) editPass.setInputType(InputType.TYPE_CLASS_TEXT);

        //if user removing key
        editIpAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing a field with the keyboard also switches it to plain text, so re-entry
                // is not limited by the layout's original input type.
                if (editIpAddress.getText().toString().length() == 0)
                    editIpAddress.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        });

        // Same empty-field rule as the address watcher, applied to the primary key.
        editKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editKey.getText().toString().length() == 0) editKey.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        });

        // Same empty-field rule for the backup address.
        editIpAddress2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editIpAddress2.getText().toString().length() == 0)
                    editIpAddress2.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        });

        // Same empty-field rule for the backup key.
        editKey2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editKey2.getText().toString().length() == 0) editKey2.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        });

        // Same empty-field rule for the password.
        editPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editPass.getText().toString().length() == 0) editPass.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        });

        // Display labels and numeric radii are parallel arrays, so a spinner position indexes
        // both. Index 0 shows "∞" and stores 0, which the filter treats as "no radius" rather than
        // a distance.
        final String radius[] = {"∞", "0.5", "1", "2", "3", "4", "5", "10", "20", "30", "40", "50"};
        final double radius_values[] = {0, 0.5, 1, 2, 3, 4, 5, 10, 20, 30, 40, 50};
        // Every label except index 0 gets the localised km suffix; for example, index 3 becomes "2
        // km" and stores 2.0.
        for (int i = 0; i < radius.length; i++)
            if (i != 0)
                radius[i] = radius[i] + " " + getString(R.string.t_km);

        ArrayAdapter<?> adapter;
        if (gv.getStyle_light() == 1)
            adapter = new ArrayAdapter<>(this, R.layout.spinner_black, radius);
        else
            adapter = new ArrayAdapter<>(this, R.layout.spinner, radius);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_filter = (Spinner) findViewById(R.id.spinner_filter);
        spinner_filter.setAdapter(adapter);
        if (gv.getStyle_light() == 1)
            spinner_filter.setBackgroundResource(R.drawable.spinner_style_white);
        spinner_filter.setPrompt(getString(R.string.t_select_radius));
        // On this first call, spinner_autoget_orders_filter is still null, so only the radius
        // spinner gets its stored selection. The second call below also sets the auto-get spinner,
        // and both calls refresh the Global_vars radii.
        loadFilterSetup();

        spinner_filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                int index = spinner_filter.getSelectedItemPosition();
                // Passing false tells saveFilterSetup to update the radius pair and copy the
                // auto-get pair unchanged. For example, position 2 stores index 2 and value 1.0.
                saveFilterSetup(index, radius_values[index], false);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Auto-get radii use their own finer scale, down to 0.1 km. Index 0 shows a dash and
        // stores 0.
        final String autoget_orders[] = {"—", "0.1", "0.2", "0.5", "1", "2", "5", "10", "20", "30", "40", "50"};
        final double autoget_orders_values[] = {0, 0.1, 0.2, 0.5, 1, 2, 5, 10, 20, 30, 40, 50};

        for (int i = 0; i < autoget_orders.length; i++)
            if (i != 0)
                autoget_orders[i] = autoget_orders[i] + " " + getString(R.string.t_km);

        ArrayAdapter<?> autogetOrdersAdapter;
        if (gv.getStyle_light() == 1)
            autogetOrdersAdapter = new ArrayAdapter<>(this, R.layout.spinner_black, autoget_orders);
        else
            autogetOrdersAdapter = new ArrayAdapter<>(this, R.layout.spinner, autoget_orders);
        autogetOrdersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_autoget_orders_filter = (Spinner) findViewById(R.id.spinner_autoget_orders_filter);
        spinner_autoget_orders_filter.setAdapter(autogetOrdersAdapter);
        if (gv.getStyle_light() == 1)
            spinner_autoget_orders_filter.setBackgroundResource(R.drawable.spinner_style_white);
        spinner_autoget_orders_filter.setPrompt(getString(R.string.t_select_radius));
        // Called again now that both spinners exist, so the auto-get spinner also shows its stored
        // index.
        loadFilterSetup();
        // When the server-side flag is "f", the auto-get control and its label are hidden. The
        // stored auto-get radius is still loaded into Global_vars above.
        if(gv.getT_allow_autoget_orders_in_radius().equals("f")){
            spinner_autoget_orders_filter.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.t_autoget_orders_in_radius)).setVisibility(View.GONE);
        }

        spinner_autoget_orders_filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                int index = spinner_autoget_orders_filter.getSelectedItemPosition();
                // Passing true makes saveFilterSetup write the auto-get pair and keep the radius
                // pair.
                saveFilterSetup(index, autoget_orders_values[index], true);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // A pending registration link is cleared first, so the automatic save runs only once.
        // btn_save_Click then validates whatever the fields hold, and if the key passes, it
        // finishes the activity while still in onCreate.
        if (gv.getRegister_by_link()) {
            gv.setRegister_by_link(false);
            btn_save_Click((Button) findViewById(R.id.button1));
        }

        boolean isLight = gv.getStyle_light() == 1;
        Spinner navigation = (Spinner) findViewById(R.id.navigation);
        // The background is chosen here for both themes; the later light-theme check sets the same
        // drawable again.
        navigation.setBackgroundResource(isLight ? R.drawable.spinner_style_white : R.drawable.spinner_style);
        int layout = isLight ? R.layout.spinner_black : R.layout.spinner;

        ArrayAdapter<?> navigationsAdapter = new ArrayAdapter<>(this, layout, getResources().getStringArray(R.array.navigation_apps));
        navigation.setAdapter(navigationsAdapter);
        ((ArrayAdapter) navigation.getAdapter()).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (isLight)
            navigation.setBackgroundResource(R.drawable.spinner_style_white);
        // Restores the stored position before the listener is attached, so restoring does not call
        // checkPackage.
        getSelectedNavigationApp(navigation);
        navigation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The spinner position indexes NavigationApps.Apps.values(), so the order of
                    // the navigation_apps string array must match that enum. Any exception from
                    // checkPackage is only printed, and finally stores the position in every case.
                    new NavigationApps(getBaseContext()).checkPackage(NavigationApps.Apps.values()[position]);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    setSelectedNavigationApp(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Needs the tabs created above, because it resizes each tab label through mTabHost.
        changeTextSize();

        final TextView text_size_text = (TextView) findViewById(R.id.t_text_size);
        seek = (SeekBar) findViewById(R.id.setup_text_size);
        // Text size is a percentage stored in Global_vars, and the bar holds steps of 10 starting
        // at 70. A size of 100 gives progress 3, and integer division rounds sizes that are off
        // the grid down.
        seek.setProgress((gv.getTextSize() - 70) / 10);
        text_size_text.setText(String.format("%s %s%%", getString(R.string.t_text_size), gv.getTextSize()));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Inverse of the mapping above: progress 5 becomes 5 * 10 + 70 = 120 percent. The
                // new size applies to this screen at once through changeTextSize.
                gv.setTextSize(progress * 10 + 70);
                text_size_text.setText(String.format("%s %s%%", getString(R.string.t_text_size), gv.getTextSize()));
                changeTextSize();
            }
        });


        final TextView t_new_order_window_delay = (TextView) findViewById(R.id.t_new_order_window_delay);
        final SeekBar new_order_window_delay = (SeekBar) findViewById(R.id.setup_new_order_window_delay);
        // The delay is held in milliseconds and the bar in whole seconds. For example, 3000 ms
        // shows progress 3 and the label "… 3".
        new_order_window_delay.setProgress(gv.getNew_order_window_delay() / 1000);
        t_new_order_window_delay.setText(getResources().getString(R.string.t_new_order_window_delay) + " " + gv.getNew_order_window_delay() / 1000);
        new_order_window_delay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each move of the bar also decides whether new-order toasts are on. A delay of 0
                // writes "f" and any other value writes "t", to both preferences and Global_vars.
                gv.setNew_order_window_delay(progress * 1000);
                t_new_order_window_delay.setText(getResources().getString(R.string.t_new_order_window_delay) + " " + gv.getNew_order_window_delay() / 1000);
                SharedPreferences settings = getSharedPreferences("toasts_about_new_orders", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // clear() before put leaves the toasts file holding only this one key after the
                // commit.
                editor.clear();
                if (progress == 0) {
                    editor.putString("show_toasts_about_new_orders", "f");
                    gv.setT_show_toasts_about_new_orders("f");
                } else {
                    editor.putString("show_toasts_about_new_orders", "t");
                    gv.setT_show_toasts_about_new_orders("t");
                }
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // With no primary address stored, the user is asked for a promo code at once.
        if (gv.getS_ip_address().trim().equals(""))
            showCodeInputDialog(getProcessPromoCodeListener());
        // A code returned by the registration screen takes priority. Otherwise a stored address
        // shorter than 5 characters after trimming is sent as a promo code, not used as a server
        // address.
        if (getIntent().hasExtra(Registration.BUNDLE_RESULT))
            processPromoCode(getIntent().getStringExtra(Registration.BUNDLE_RESULT), getProcessPromoCodeListener());
        else if (gv.getS_ip_address().trim().length() < 5)
            processPromoCode(gv.getS_ip_address().trim(), getProcessPromoCodeListener());
        // Masking is applied last, after the text has been loaded into all six fields.
        InitEditPasword();
    }

    /**
     * Masks all six credential fields, including the addresses and login, and attaches a show/hide
     * toggle to each. The fields are looked up again by id, so this does not depend on the locals
     * in onCreate.
     */
    public void InitEditPasword()
    {
         EditText editIpAddress = (EditText) findViewById(R.id.editIpAddress);
         EditText editKey = (EditText) findViewById(R.id.editKey);
         EditText editIpAddress2 = (EditText) findViewById(R.id.editIpAddress2);
         EditText editKey2 = (EditText) findViewById(R.id.editKey2);
         EditText editLogin = (EditText) findViewById(R.id.editLogin);
         EditText editPass = (EditText) findViewById(R.id.editPass);
         // Each field gets its own PasswordTransformationMethod instance. ClickPassImg treats a
         // non-null transformation as "hidden".
         editIpAddress.setTransformationMethod(new PasswordTransformationMethod());
         editKey.setTransformationMethod(new PasswordTransformationMethod());
         editIpAddress2.setTransformationMethod(new PasswordTransformationMethod());
         editKey2.setTransformationMethod(new PasswordTransformationMethod());
         editLogin.setTransformationMethod(new PasswordTransformationMethod());
         editPass.setTransformationMethod(new PasswordTransformationMethod());

        ClickPassImg(
          (EditText) findViewById(R.id.editIpAddress),
          (ImageView) findViewById(R.id.editIpAddressImg));

        ClickPassImg(
                (EditText) findViewById(R.id.editKey),
                (ImageView) findViewById(R.id.editKeyImg));

        ClickPassImg(
                (EditText) findViewById(R.id.editIpAddress2),
                (ImageView) findViewById(R.id.editIpAddress2Img));
        ClickPassImg(
                (EditText) findViewById(R.id.editKey2),
                (ImageView) findViewById(R.id.editKey2Img));
        ClickPassImg(
                (EditText) findViewById(R.id.editLogin),
                (ImageView) findViewById(R.id.editLoginImg));
        ClickPassImg(
                (EditText) findViewById(R.id.editPass),
                (ImageView) findViewById(R.id.editPassImg));

    }

    /**
     * Toggles one field between masked and plain text when its icon is tapped. A null
     * transformation method means the text is visible; pass_on marks the shown state and pass_off
     * the masked one.
     */
    public void ClickPassImg(EditText editText, ImageView img)
    {
        img.setOnClickListener(v -> {
            if(editText.getTransformationMethod() != null){
                editText.setTransformationMethod(null);
                // Moves the cursor back to the end of the text after the display mode changes, so
                // further typing appends.
                editText.setSelection(editText.getText().length());
                img.setBackgroundResource(R.drawable.pass_on);
            }
            else
            {
                editText.setTransformationMethod(new PasswordTransformationMethod());
                editText.setSelection(editText.getText().length());
                img.setBackgroundResource(R.drawable.pass_off);
            }
        });
    }

    /**
     * Builds the callback used by every promo-code path. It closes the entry dialog if it is open
     * and copies the six returned values into the fields. Nothing reaches Global_vars or the setup
     * file until Save is pressed.
     */
    private ProcessPromoCodeListener getProcessPromoCodeListener() {
        return (ip, key, ip2, key2, login, pass) -> {
            if (promoCodeDialog != null && promoCodeDialog.isShowing())
                promoCodeDialog.dismiss();
            // The field updates are posted through runOnUiThread, so the callback can be invoked
            // from either thread.
            runOnUiThread(() -> {
                ((EditText) findViewById(R.id.editIpAddress)).setText(ip);
                ((EditText) findViewById(R.id.editKey)).setText(key);
                ((EditText) findViewById(R.id.editIpAddress2)).setText(ip2);
                ((EditText) findViewById(R.id.editKey2)).setText(key2);
                ((EditText) findViewById(R.id.editLogin)).setText(login);
                ((EditText) findViewById(R.id.editPass)).setText(pass);
            });
        };
    }
    /**
     * Stops the background service, marks the app as not working in Global_vars, finishes the main
     * menu through its static reference, then ends the process. Any exception along the way is
     * swallowed, so a failed step skips the ones after it.
     */
    private  void exitApp(){
        try{
            final Intent intentService = new Intent(this, ServiceAction.class);
            stopService(intentService);
            gv.setWork_application(0);
            MenuActivity.activity.finish();
            System.exit(1);
        }catch(Exception e){
        }
    }

    /**
     * Shows a modal promo-code prompt. Both the OK button and the Enter or D-pad centre key start
     * a request with the typed text.
     */
    private void showCodeInputDialog(final ProcessPromoCodeListener processPromoCodeListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomDialog));
        alert.setTitle(getResources().getString(R.string.s_enter_promocode));
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View editDialogView = inflater.inflate(R.layout.dialog_promo_code_layout, null);
        final EditText input = (EditText) editDialogView.findViewById(R.id.edit1);

        alert.setView(editDialogView);

        alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                String promocode = input.getText().toString();
                // An empty code only raises a toast. AlertDialog closes on any button click, so
                // the user must reopen the prompt through btn_use_promo_Click.
                if (promocode.equals("")) {
                    Toast.makeText(SetupActivity.this, SetupActivity.this.getResources().getString(R.string.s_enter_promocode), Toast.LENGTH_SHORT).show();
                } else {
                    processPromoCode(promocode, processPromoCodeListener);
                }
            }
        });
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so a single press sends one request. Unlike the OK
                // button, this path does not check for an empty code, and the dialog stays open
                // until the success callback dismisses it.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            String promocode = input.getText().toString();
                            processPromoCode(promocode, processPromoCodeListener);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.btn_cancel), null);

        // The dialog is kept in promoCodeDialog for the success callback. With cancel and
        // outside-touch disabled, only its buttons or that callback can close it.
        promoCodeDialog = alert.create();
        promoCodeDialog.setCancelable(false);
        promoCodeDialog.setCanceledOnTouchOutside(false);
        promoCodeDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a progress dialog still showing, so its window does not outlive the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    /**
     * Sends one promo code to the config server in an AsyncTask. The reply's driver_config object
     * carries six credential strings that go to the listener; an error object only produces an
     * "invalid promo code" toast.
     */
    private void processPromoCode(final String promocode, final ProcessPromoCodeListener processPromoCodeListener) {
        new AsyncTask<Void, Void, Void>() {

            // Fields of this task instance, written in doInBackground and read in onPostExecute.
            // The AsyncTask contract orders those two calls, so no further synchronisation is
            // used.
            String http_response = "";
            boolean timeOut = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The shared dialog is created only when none exists, so overlapping requests show
                // a single spinner; the first request to finish dismisses it.
                runOnUiThread(() -> {
                    if (dialog == null) {
                        dialog = new ProgressDialog(SetupActivity.this);
                        dialog.setMessage(SetupActivity.this.getResources().getString(R.string.s_processing) + "...");
                        dialog.setIndeterminate(true);
                        dialog.show();
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The code is URL-encoded before it is placed in the query string, so spaces
                    // and symbols in user input cannot break the request.
                    String url = "https://config-server.example/driver_configs/driver_configs.php?log_in_promo=1&promo_code=" + URLEncoder.encode(promocode, "UTF-8");
                    Log.i("SEND PROMO", url);
                    try {
                        HttpParams httpParameters = new BasicHttpParams();
                        // Allows 10 s to connect and 40 s for reading data; going past either
                        // raises an IOException that the catch below handles.
                        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                        HttpConnectionParams.setSoTimeout(httpParameters, 40000);

                        HttpClient httpclient = new DefaultHttpClient(httpParameters);
                        HttpGet httpget = new HttpGet(url);
                        HttpResponse response = httpclient.execute(httpget);
                        http_response = EntityUtils.toString(response.getEntity());

                        // The response carries credentials, so only its arrival is logged
                        Log.i("RESPONSE", "promo config received");
                    } catch (IOException e) {
                        // Any IOException, not only a timeout, sets timeOut, so onPostExecute
                        // shows the time-out toast. Other exceptions only null the response and
                        // show nothing.
                        timeOut = true;
                        http_response = null;
                    }
                } catch (Exception e) {
                    http_response = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                runOnUiThread(() -> {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                });
                // The time-out toast and the JSON handling are separate checks; http_response is
                // null whenever timeOut is set, so the JSON block is skipped then.
                if (timeOut) {
                    Toast.makeText(SetupActivity.this, getResources().getString(R.string.e_time_out), Toast.LENGTH_LONG).show();
                    timeOut = false;
                }
                if (http_response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(http_response);
                        // Success is judged by a non-null driver_config member. If any of the six
                        // keys is missing, getString throws JSONException before onSuccess, so the
                        // fields stay as they were.
                        if (!jsonObject.isNull("driver_config")) {
                            JSONObject driver_config = jsonObject.getJSONObject("driver_config");

                            String ip1 = driver_config.getString("ip1");
                            String key1 = driver_config.getString("key1");
                            String ip2 = driver_config.getString("ip2");
                            String key2 = driver_config.getString("key2");
                            String login = driver_config.getString("login");
                            String pass = driver_config.getString("pass");
                            processPromoCodeListener.onSuccess(ip1, key1, ip2, key2, login, pass);
                            // After a successful promo, the address is stored under ip_promos and
                            // the cached tariff and area entries are emptied, so those cached
                            // entries do not carry values from the previous server.
                            ServiceAction.saveDataPref(SetupActivity.this, "ip_promos", ip1);
                            ServiceAction.saveDataPref(SetupActivity.this, "getTarif_list", "");
                            ServiceAction.saveDataPref(SetupActivity.this, "getarea_border", "");
                            ServiceAction.saveDataPref(SetupActivity.this, "getTarif_area_time", "");
                            ServiceAction.saveDataPref(SetupActivity.this, "getTarif_area", "");
                            ServiceAction.saveDataPref(SetupActivity.this, "getTarif_km", "");
                            ServiceAction.saveDataPref(SetupActivity.this, "getTarif_time", "");
                            ServiceAction.saveDataPref(SetupActivity.this, "getTarif_list", "");
                        } else if (!jsonObject.isNull("error")) {

                            // Reading code and message requires both keys. If either is missing,
                            // the JSONException skips the toast and the error is only printed.
                            JSONObject error = jsonObject.getJSONObject("error");

                            String code = error.getString("code");
                            String message = error.getString("message");

                            Toast.makeText(SetupActivity.this, getResources().getString(R.string.e_invalid_promocode), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Scales the labels on this screen from the text-size percentage: tab labels to 12 percent in
     * sp and all others to 14 percent. With integer division, a size of 110 gives 1540 / 100 = 15
     * sp for ordinary labels.
     */
    private void changeTextSize() {
        for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
            TextView text = (TextView) mTabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsText);
            // Setting the text again as SPANNABLE re-applies the existing text after the size
            // change.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 12 / 100);
            text.setText(text.getText(), BufferType.SPANNABLE);
        }
        // Each label below is looked up by id and must exist in setup_layout, or findViewById
        // returns null and the call fails.
        TextView t_radius = (TextView) findViewById(R.id.t_radius);
        t_radius.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        t_radius.setText(t_radius.getText(), BufferType.SPANNABLE);
        TextView text_navigation = (TextView) findViewById(R.id.text_navigation);
        text_navigation.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        text_navigation.setText(text_navigation.getText(), BufferType.SPANNABLE);
        TextView t_hide_orders_using_swipe = (TextView) findViewById(R.id.t_hide_orders_using_swipe);
        t_hide_orders_using_swipe.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        t_hide_orders_using_swipe.setText(t_hide_orders_using_swipe.getText(), BufferType.SPANNABLE);
        TextView t_autoget_orders_in_radius = (TextView) findViewById(R.id.t_autoget_orders_in_radius);
        t_autoget_orders_in_radius.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        t_autoget_orders_in_radius.setText(t_autoget_orders_in_radius.getText(), BufferType.SPANNABLE);
        TextView t_show_map = (TextView) findViewById(R.id.t_show_map);
        t_show_map.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        t_show_map.setText(t_show_map.getText(), BufferType.SPANNABLE);
        TextView t_assing_order_type = (TextView) findViewById(R.id.t_assing_order_type);
        t_assing_order_type.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        t_assing_order_type.setText(t_assing_order_type.getText(), BufferType.SPANNABLE);
        TextView t_select_sound = (TextView) findViewById(R.id.t_select_sound);
        t_select_sound.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        t_select_sound.setText(t_select_sound.getText(), BufferType.SPANNABLE);
        TextView t_text_size = (TextView) findViewById(R.id.t_text_size);
        t_text_size.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        t_text_size.setText(t_text_size.getText(), BufferType.SPANNABLE);
        TextView t_bluetooth = (TextView) findViewById(R.id.t_bluetooth);
        t_bluetooth.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        t_bluetooth.setText(t_bluetooth.getText(), BufferType.SPANNABLE);
        TextView t_power = (TextView) findViewById(R.id.t_power);
        t_power.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        t_power.setText(t_power.getText(), BufferType.SPANNABLE);
        Button button1 = (Button) findViewById(R.id.button1);
        button1.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        button1.setText(button1.getText(), BufferType.SPANNABLE);
        Button button2 = (Button) findViewById(R.id.button2);
        button2.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        button2.setText(button2.getText(), BufferType.SPANNABLE);
        TextView t1_tracker = (TextView) findViewById(R.id.t1_tracker);
        t1_tracker.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        t1_tracker.setText(t1_tracker.getText(), BufferType.SPANNABLE);
        TextView t6_tracker = (TextView) findViewById(R.id.t6_tracker);
        t6_tracker.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        t6_tracker.setText(t6_tracker.getText(), BufferType.SPANNABLE);
        TextView textView01 = (TextView) findViewById(R.id.TextView01);
        textView01.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        textView01.setText(textView01.getText(), BufferType.SPANNABLE);
        TextView textView02 = (TextView) findViewById(R.id.TextView02);
        textView02.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        textView02.setText(textView02.getText(), BufferType.SPANNABLE);
        TextView textSummOrder = (TextView) findViewById(R.id.textSummOrder);
        textSummOrder.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        textSummOrder.setText(textSummOrder.getText(), BufferType.SPANNABLE);
        TextView textView4 = (TextView) findViewById(R.id.textView4);
        textView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        textView4.setText(textView4.getText(), BufferType.SPANNABLE);
        TextView textDistanceOrder = (TextView) findViewById(R.id.textDistanceOrder);
        textDistanceOrder.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        textDistanceOrder.setText(textDistanceOrder.getText(), BufferType.SPANNABLE);
        TextView t_new_order_window_delay = (TextView) findViewById(R.id.t_new_order_window_delay);
        t_new_order_window_delay.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        t_new_order_window_delay.setText(t_new_order_window_delay.getText(), BufferType.SPANNABLE);
    }

    // Open the sound setup screen, where user can set which sound to play
    public void btn_open_sound_list(View view) {
        // REORDER_TO_FRONT brings an existing sound screen forward instead of stacking a new copy.
        startActivity(new Intent(this, SoundSetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }


    @Override
    public void onStart() {
        super.onStart();
        // isActive follows visibility: set in onStart, cleared in onStop.
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    // Save map setup
    private void saveMapSetup(boolean isChecked) {
        // Writes the show-map choice as "t" or "f" to its own preferences file and to Global_vars.
        // clear() leaves the file holding only this key.
        SharedPreferences settings = getSharedPreferences("MapSetup",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();

        if (isChecked) {
            editor.putString("show_map_in_orders", "t");
            gv.setT_show_map_in_orders("t");
        } else {
            editor.putString("show_map_in_orders", "f");
            gv.setT_show_map_in_orders("f");
        }
        editor.commit();
    }

    // Load map setup
    private void loadMapSetup(){
        // A missing value defaults to "t", so the map is shown until the user turns it off. The
        // stored string is copied unchanged into Global_vars.
        SharedPreferences settings = getSharedPreferences("MapSetup", MODE_PRIVATE);
        if(settings != null && mapCheckBox != null){
            if(settings.getString("show_map_in_orders", "t").equals("t"))
                mapCheckBox.setChecked(true);
            else
                mapCheckBox.setChecked(false);
            gv.setT_show_map_in_orders(settings.getString("show_map_in_orders", "t"));
        }
    }

    // Save Assign Dialog setup
    private void saveAssignWindowUpSetup(boolean isChecked){
        // Stores the window-up choice as 1 or 0 in preferences and sets Global_vars to the same
        // value; clear() removes any other key in the file first.
        SharedPreferences settings = getSharedPreferences("assignWindowUpSetup",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();

        editor.putInt("assing_window_up", (isChecked)? 1 : 0);
        gv.setAssign_order_dialog_type((isChecked)? 1 : 0);
        editor.commit();
    }

    // Load Assign Dialog setup
    private void loadAssignWindowUpSetup() {
        // A missing value reads as 0. The checkbox is found by id, not through the field, and
        // shows checked for any non-zero value.
        SharedPreferences settings = getSharedPreferences("assignWindowUpSetup",
                MODE_PRIVATE);
        if (settings != null) {
            int assing_window_up = settings.getInt("assing_window_up", 0);
            gv.setAssign_order_dialog_type(assing_window_up);

            CheckBox assign_window_up = ((CheckBox) findViewById(R.id.assignWindowUpCheckBox));
            assign_window_up.setChecked((assing_window_up != 0));
        }
    }

    // Save setup swipe orders
    private void saveSetupSwipeOrders(boolean isChecked){
        // Same "t"/"f" pattern as the map setting, for hiding orders by swipe, kept in its own
        // file.
        SharedPreferences settings = getSharedPreferences("hideOrdersSetup",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();

        if (isChecked){
            editor.putString("t_hide_orders_swipe", "t");
            gv.setT_hide_orders_swipe("t");
        } else {
            editor.putString("t_hide_orders_swipe", "f");
            gv.setT_hide_orders_swipe("f");
        }
        editor.commit();
    }

    // Load setup swipe orders
    private void loadSetupSwipeOrders(){
        // Unlike the map setting, a missing value defaults to "f", so swipe hiding is off until
        // enabled.
        SharedPreferences settings = getSharedPreferences("hideOrdersSetup", MODE_PRIVATE);
        if(settings != null && ordersSwipeHideCheckBox != null){
            if(settings.getString("t_hide_orders_swipe", "f").equals("t"))
                ordersSwipeHideCheckBox.setChecked(true);
            else
                ordersSwipeHideCheckBox.setChecked(false);
            gv.setT_hide_orders_swipe(settings.getString("t_hide_orders_swipe", "f"));
        }
    }


    /**
     * Updates one of the two radius filters in FilterSetup. The four stored values are read first,
     * so the filter not being changed can be written back unchanged next to the new one.
     * autogetfilter chooses which pair index and value replace and which Global_vars field is set.
     */
    private void saveFilterSetup(int index, double value, boolean autogetfilter) {
        SharedPreferences settings0 = getSharedPreferences("FilterSetup", MODE_PRIVATE);
        SharedPreferences.Editor editor0 = settings0.edit();
        // Defaults of 0 match spinner index 0, which means no radius limit for the radius filter
        // and a dash, stored as 0, for auto-get.
        int radius_index = settings0.getInt("radius_index", 0);
        double radius_value = settings0.getFloat("radius_value", 0);
        int autoget_radius_index = settings0.getInt("autoget_radius_index", 0);
        double autoget_radius_value = settings0.getFloat("autoget_radius_value", 0);
        editor0.remove("FilterSetup");
        editor0.clear();

        SharedPreferences settings = getSharedPreferences("FilterSetup", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(!autogetfilter){
            editor.putInt("radius_index", index);
            // Values are stored as floats. The radius choices listed in onCreate, such as 0.5, are
            // exactly representable in binary, so they read back unchanged.
            editor.putFloat("radius_value", (float) value);
            editor.putInt("autoget_radius_index", autoget_radius_index);
            editor.putFloat("autoget_radius_value", (float) autoget_radius_value);
            gv.setRadius_filter(value);
        }else{
            editor.putInt("autoget_radius_index", index);
            editor.putFloat("autoget_radius_value", (float) value);
            editor.putInt("radius_index", radius_index);
            editor.putFloat("radius_value", (float) radius_value);
            gv.setAutoget_radius_filter(value);
        }
        editor.commit();
    }

    /**
     * Moves the stored indices into whichever spinners exist yet, and copies both stored radii
     * into Global_vars whether or not the spinners exist.
     */
    private void loadFilterSetup() {
        SharedPreferences settings = getSharedPreferences("FilterSetup", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (settings != null) {
            if (spinner_filter != null)
                spinner_filter.setSelection(settings.getInt("radius_index", 0));
            gv.setRadius_filter(settings.getFloat("radius_value", 0));
            if (spinner_autoget_orders_filter != null)
                spinner_autoget_orders_filter.setSelection(settings.getInt("autoget_radius_index", 0));
            gv.setAutoget_radius_filter(settings.getFloat("autoget_radius_value", 0));
        }
        editor.remove("FilterSetup");
        editor.clear();
    }

    /**
     * Restores the navigation spinner from NavigationApp, defaulting to position 0.
     */
    private void getSelectedNavigationApp(Spinner sp){
        SharedPreferences settings = getSharedPreferences("NavigationApp", MODE_PRIVATE);
        if (sp != null)
            sp.setSelection(settings.getInt("navigation_application", 0));
    }

    /**
     * Stores the chosen spinner position. The position is saved as an index, so reordering the
     * navigation list changes what stored values mean.
     */
    private void setSelectedNavigationApp(int position){
        SharedPreferences settings = getSharedPreferences("NavigationApp", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("navigation_application", position).commit();
    }

    /**
     * Adds one tab whose indicator is an inflated icon-and-label view and whose content is the
     * layout child with id tabid. The tag string is both the tab's identifier and its visible
     * label.
     */
    private void setupTab(final View view, final String tag, final int tabid, final int imageId) {
        View tabview = createTabView(mTabHost.getContext(), tag, imageId);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview);
        tabSpec.setContent(tabid);
        mTabHost.addTab(tabSpec);
    }

    /**
     * Inflates tabs_bg and fills the tabsText and tabsImage children. changeTextSize later finds
     * tabsText through this same id.
     */
    private static View createTabView(final Context context, final String text, final int imageId) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
        tv.setText(text);
        iv.setImageResource(imageId);
        return view;
    }

    /**
     * Takes a View, so it can be wired as a click handler, and opens the same promo-code prompt
     * used on first start.
     */
    public void btn_use_promo_Click(View v) {
        showCodeInputDialog(getProcessPromoCodeListener());
    }

    /**
     * Validates and saves the server settings. The primary key must match a code derived from the
     * primary address, or the screen stays open with an error toast. The backup pair is kept only
     * if its own key matches, and otherwise it is blanked. On success, nine settings go to the
     * setup file and the activity finishes.
     */
    public void btn_save_Click(View v) {
        // Save new key from key field
        String ipAddress = ((EditText) findViewById(R.id.editIpAddress)).getText().toString();
        String key = ((EditText) findViewById(R.id.editKey)).getText().toString();
        String ipAddress2 = ((EditText) findViewById(R.id.editIpAddress2)).getText().toString();
        String key2 = ((EditText) findViewById(R.id.editKey2)).getText().toString();
        String log = ((EditText) findViewById(R.id.editLogin)).getText().toString();
        String pass = ((EditText) findViewById(R.id.editPass)).getText().toString();
        String sound = ((EditText) findViewById(R.id.editSoundPath)).getText().toString();

        editSoundPath = (EditText) findViewById(R.id.editSoundPath);
        // The sound path goes to Global_vars even when the key check below fails, but the setup
        // file is written only on success.
        gv.setS_sound_path(editSoundPath.getText().toString());

        // All spaces are removed from each credential before validation, so a key typed with
        // spaces can still match.
        if (ipAddress.contains(" ")) {
            ipAddress = ipAddress.replace(" ", "");
        }

        if (key.contains(" ")) {
            key = key.replace(" ", "");
        }

        if (ipAddress2.contains(" ")) {
            ipAddress2 = ipAddress2.replace(" ", "");
        }

        if (key2.contains(" ")) {
            key2 = key2.replace(" ", "");
        }

        if (log.contains(" ")) {
            log = log.replace(" ", "");
        }

        if (pass.contains(" ")) {
            pass = pass.replace(" ", "");
        }

        // When the primary address is one of two fixed hosts and no backup was entered, the other
        // host and its fixed key are filled in as the backup, and then validated like a typed one.
        if (ipAddress.equals("203.0.113.115") && ipAddress2.equals("")) {
            key2 = "3007";
            ipAddress2 = "backup-server.example";

        } else if (ipAddress.equals("backup-server.example") && ipAddress2.equals("")) {
            key2 = "135219";
            ipAddress2 = "203.0.113.115";
        }

        // Three different codes are derived from the same address text, and a match with any one
        // of them accepts the key.
        int k_code1 = get_code(ipAddress);
        int k_code2 = get_code2(ipAddress);
        int k_code3 = get_code3(ipAddress);

        // Splits a dotted address into parts and drops a port from the fourth part, so checkIp
        // receives four numeric parts.
        String[] parts = ipAddress.split("\\.");
        if (parts.length > 3) {
            if (parts[3].contains(":")) {
                parts[3] = parts[3].substring(0, parts[3].indexOf(":"));
            }
        }


        if (!(k_code1 != 1 && isInteger(key) && (k_code1 == Integer.parseInt(key)) || k_code2 != 1 && isInteger(key) && (k_code2 == Integer.parseInt(key)) || k_code3 != 1 && isInteger(key) && (k_code3 == Integer.parseInt(key)) || (Utilities.isIpAddress(ipAddress) && checkIp(key, parts)))) {
            Toast.makeText(getApplicationContext(),
                    R.string.t_key_error, Toast.LENGTH_SHORT).show();

        } else {
            gv.setS_ip_address(ipAddress);
            // The active address starts as the primary one.
            gv.setS_ip_address_active(gv.getS_ip_address());
            gv.setS_key(key);
            gv.setS_login(log);
            gv.setS_pass(pass);
            gv.setS_sound_path(sound);

            int k_code4 = get_code(ipAddress2);
            int k_code5 = get_code2(ipAddress2);
            int k_code6 = get_code3(ipAddress2);

            String[] parts2 = ipAddress2.split("\\.");
            if (parts2.length > 3) {
                if (parts2[3].contains(":")) {
                    parts2[3] = parts2[3].substring(0, parts2[3].indexOf(":"));
                }
            }

            // The backup pair goes through the same four tests with its own key.
            if ((k_code4 != 1 && isInteger(key2) && (k_code4 == Integer.parseInt(key2))) || (k_code5 != 1 && isInteger(key2) && (k_code5 == Integer.parseInt(key2))) || (k_code6 != 1 && isInteger(key2) && (k_code6 == Integer.parseInt(key2))) || (Utilities.isIpAddress(ipAddress2) && checkIp(key2, parts2))) {
                gv.setS_ip_address2(ipAddress2);
                gv.setS_key2(key2);
            } else {
                gv.setS_ip_address2("");
                gv.setS_key2("");

                // The error toast appears only when a backup address was typed; an empty backup is
                // blanked silently.
                if (ipAddress2.length() > 0) Toast.makeText(getApplicationContext(), R.string.t_key2_error, Toast.LENGTH_SHORT).show();
            }

            // Record order: address, key, login, password, sound path, backup address, backup key,
            // text size and new-order delay in ms, joined by "|".
            String setup = gv.getS_ip_address() + "|" + gv.getS_key() + "|"
                    + gv.getS_login() + "|" + gv.getS_pass() + "|"
                    + gv.getS_sound_path() + "|" + gv.getS_ip_address2() + "|"
                    + gv.getS_key2() + "|" + gv.getTextSize() + "|" + gv.getNew_order_window_delay();
            try (FileOutputStream fos_setup = openFileOutput(gv.getF_setup(),
                        MODE_PRIVATE)) {
                fos_setup.write(setup.getBytes());
            } catch (IOException e) {

            }
            // isActive is cleared before finish so it is false at once, before onStop runs.
            isActive = false;
            finish();
        }
    }

    // Key check for servers given by IP address
    private boolean checkIp(String key, String... ip) {
        // Needs exactly four parts and a numeric key. The code is part0*15 + part1*4 + part2*1989
        // - part3, so parts 10, 0, 0, 5 give 150 + 0 + 0 - 5 = 145, which must equal the key.
        if (ip.length == 4) {
            if (!key.isEmpty() && isInteger(key)) {
                int key_code = Integer.parseInt(ip[0]) * 15 + Integer.parseInt(ip[1]) * 4 + Integer.parseInt(ip[2]) * 1989 - Integer.parseInt(ip[3]);
                return key_code == Integer.parseInt(key);
            }
        }
        return false;
    }

    /**
     * True only when Integer.parseInt accepts the string. A null, empty, non-numeric or
     * out-of-int-range string gives false, because parseInt reports all of these as
     * NumberFormatException.
     */
    public static boolean isInteger(String s) {
        boolean isValidInteger = false;
        try {
            Integer.parseInt(s);

            // s is a valid integer

            isValidInteger = true;
        } catch (NumberFormatException ex) {
            // s is not an integer
        }

        return isValidInteger;
    }

    @Override
    public void onResume(){
        // Records this screen as the last activity before the base class resumes.
        MenuActivity.writeLastActivity(getBaseContext(), SetupActivity.class);
        super.onResume();
    }

    /**
     * Starts at 1 and, for each lowercase letter, multiplies by that letter's fixed weight; a
     * colon adds 9, and every other character leaves the value unchanged. For example, "we" gives
     * 1*2*3 = 6 and "w:" gives 2 + 9 = 11. Long strings can overflow int and wrap silently.
     */
    private int get_code(String uag) {
        int uag_code = 1;
        for (int i = 0; i < uag.length(); i++) {
            if (uag.substring(i, i + 1).equals("q"))
                uag_code = uag_code * 1;
            if (uag.substring(i, i + 1).equals("w"))
                uag_code = uag_code * 2;
            if (uag.substring(i, i + 1).equals("e"))
                uag_code = uag_code * 3;
            if (uag.substring(i, i + 1).equals("r"))
                uag_code = uag_code * 4;
            if (uag.substring(i, i + 1).equals("t"))
                uag_code = uag_code * 5;
            if (uag.substring(i, i + 1).equals("y"))
                uag_code = uag_code * 6;
            if (uag.substring(i, i + 1).equals("u"))
                uag_code = uag_code * 7;
            if (uag.substring(i, i + 1).equals("i"))
                uag_code = uag_code * 8;
            if (uag.substring(i, i + 1).equals("o"))
                uag_code = uag_code * 9;
            if (uag.substring(i, i + 1).equals("p"))
                uag_code = uag_code * 1;
            if (uag.substring(i, i + 1).equals("a"))
                uag_code = uag_code * 2;
            if (uag.substring(i, i + 1).equals("s"))
                uag_code = uag_code * 3;
            if (uag.substring(i, i + 1).equals("d"))
                uag_code = uag_code * 4;
            if (uag.substring(i, i + 1).equals("f"))
                uag_code = uag_code * 5;
            if (uag.substring(i, i + 1).equals("g"))
                uag_code = uag_code * 6;
            if (uag.substring(i, i + 1).equals("h"))
                uag_code = uag_code * 7;
            if (uag.substring(i, i + 1).equals("j"))
                uag_code = uag_code * 8;
            if (uag.substring(i, i + 1).equals("k"))
                uag_code = uag_code * 9;
            if (uag.substring(i, i + 1).equals("l"))
                uag_code = uag_code * 1;
            if (uag.substring(i, i + 1).equals("z"))
                uag_code = uag_code * 2;
            if (uag.substring(i, i + 1).equals("x"))
                uag_code = uag_code * 3;
            if (uag.substring(i, i + 1).equals("c"))
                uag_code = uag_code * 4;
            if (uag.substring(i, i + 1).equals("v"))
                uag_code = uag_code * 5;
            if (uag.substring(i, i + 1).equals("b"))
                uag_code = uag_code * 6;
            if (uag.substring(i, i + 1).equals("n"))
                uag_code = uag_code * 7;
            if (uag.substring(i, i + 1).equals("m"))
                uag_code = uag_code * 8;
            if (uag.substring(i, i + 1).equals(":"))
                uag_code = uag_code + 9;
        }
        return uag_code;
    }

    /**
     * Starts at 1 and mixes rules: some letters multiply, others add their weight, q adds 1 and a
     * colon adds 9. Any character not listed, including digits, dots and uppercase letters,
     * doubles the value. For example, "t1" gives 1 + 5 = 6, then the '1' doubles it to 12.
     */
    private int get_code2(String uag) {
        int uag_code = 1;
        for (int i = 0; i < uag.length(); i++) {

            if (uag.substring(i, i + 1).equals("q"))
                uag_code++;
            else if (uag.substring(i, i + 1).equals("w"))
                uag_code = uag_code * 2;
            else if (uag.substring(i, i + 1).equals("e"))
                uag_code = uag_code * 3;
            else if (uag.substring(i, i + 1).equals("r"))
                uag_code = uag_code * 4;
            else if (uag.substring(i, i + 1).equals("t"))
                uag_code += 5;
            else if (uag.substring(i, i + 1).equals("y"))
                uag_code += 6;
            else if (uag.substring(i, i + 1).equals("u"))
                uag_code += 7;
            else if (uag.substring(i, i + 1).equals("i"))
                uag_code += 8;
            else if (uag.substring(i, i + 1).equals("o"))
                uag_code += 9;
            else if (uag.substring(i, i + 1).equals("p"))
                uag_code += 1;
            else if (uag.substring(i, i + 1).equals("a"))
                uag_code = uag_code * 2;
            else if (uag.substring(i, i + 1).equals("s"))
                uag_code = uag_code * 3;
            else if (uag.substring(i, i + 1).equals("d"))
                uag_code = uag_code * 4;
            else if (uag.substring(i, i + 1).equals("f"))
                uag_code += 5;
            else if (uag.substring(i, i + 1).equals("g"))
                uag_code += 6;
            else if (uag.substring(i, i + 1).equals("h"))
                uag_code += 7;
            else if (uag.substring(i, i + 1).equals("j"))
                uag_code += 8;
            else if (uag.substring(i, i + 1).equals("k"))
                uag_code += 9;
            else if (uag.substring(i, i + 1).equals("l"))
                uag_code += 1;
            else if (uag.substring(i, i + 1).equals("z"))
                uag_code = uag_code * 2;
            else if (uag.substring(i, i + 1).equals("x"))
                uag_code = uag_code * 3;
            else if (uag.substring(i, i + 1).equals("c"))
                uag_code = uag_code * 4;
            else if (uag.substring(i, i + 1).equals("v"))
                uag_code += 5;
            else if (uag.substring(i, i + 1).equals("b"))
                uag_code += 6;
            else if (uag.substring(i, i + 1).equals("n"))
                uag_code += 7;
            else if (uag.substring(i, i + 1).equals("m"))
                uag_code += 8;
            else if (uag.substring(i, i + 1).equals(":"))
                uag_code += 9;
            else
                // any other character doubles the code
                uag_code = uag_code * 2;
        }
        return uag_code;
    }

    /**
     * Uses the same letter weights as get_code without the colon rule, so the two differ only for
     * text containing ':'. For example, "w:" gives 2 here but 11 from get_code.
     */
    private int get_code3(String uag) {
        int uag_code = 1;
        for (int i = 0; i < uag.length(); i++) {
            if (uag.substring(i, i + 1).equals("q"))
                uag_code = uag_code * 1;
            if (uag.substring(i, i + 1).equals("w"))
                uag_code = uag_code * 2;
            if (uag.substring(i, i + 1).equals("e"))
                uag_code = uag_code * 3;
            if (uag.substring(i, i + 1).equals("r"))
                uag_code = uag_code * 4;
            if (uag.substring(i, i + 1).equals("t"))
                uag_code = uag_code * 5;
            if (uag.substring(i, i + 1).equals("y"))
                uag_code = uag_code * 6;
            if (uag.substring(i, i + 1).equals("u"))
                uag_code = uag_code * 7;
            if (uag.substring(i, i + 1).equals("i"))
                uag_code = uag_code * 8;
            if (uag.substring(i, i + 1).equals("o"))
                uag_code = uag_code * 9;
            if (uag.substring(i, i + 1).equals("p"))
                uag_code = uag_code * 1;
            if (uag.substring(i, i + 1).equals("a"))
                uag_code = uag_code * 2;
            if (uag.substring(i, i + 1).equals("s"))
                uag_code = uag_code * 3;
            if (uag.substring(i, i + 1).equals("d"))
                uag_code = uag_code * 4;
            if (uag.substring(i, i + 1).equals("f"))
                uag_code = uag_code * 5;
            if (uag.substring(i, i + 1).equals("g"))
                uag_code = uag_code * 6;
            if (uag.substring(i, i + 1).equals("h"))
                uag_code = uag_code * 7;
            if (uag.substring(i, i + 1).equals("j"))
                uag_code = uag_code * 8;
            if (uag.substring(i, i + 1).equals("k"))
                uag_code = uag_code * 9;
            if (uag.substring(i, i + 1).equals("l"))
                uag_code = uag_code * 1;
            if (uag.substring(i, i + 1).equals("z"))
                uag_code = uag_code * 2;
            if (uag.substring(i, i + 1).equals("x"))
                uag_code = uag_code * 3;
            if (uag.substring(i, i + 1).equals("c"))
                uag_code = uag_code * 4;
            if (uag.substring(i, i + 1).equals("v"))
                uag_code = uag_code * 5;
            if (uag.substring(i, i + 1).equals("b"))
                uag_code = uag_code * 6;
            if (uag.substring(i, i + 1).equals("n"))
                uag_code = uag_code * 7;
            if (uag.substring(i, i + 1).equals("m"))
                uag_code = uag_code * 8;
        }
        return uag_code;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Extras are read only for RESULT_OK with data. The printer result ticks or clears the
        // Bluetooth box in code, which the isPressed guard keeps from reopening the printer
        // dialog.
        if (resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            switch (requestCode) {
                case Registration.REQUEST_CODE_OK: {
                    if (bundle != null && bundle.containsKey("EnterPromocodeActivityResult")) {
                        bundle.getString("EnterPromocodeActivityResult");
                    }
                    break;
                }
                case PrinterSettingsDialog.REQUEST_CODE: {
                    if (bundle != null && bundle.containsKey("SelectPrinterActivityResult")) {
                        boolean checked = bundle.getBoolean("SelectPrinterActivityResult");
                        ((CheckBox) findViewById(R.id.bltCheckBox)).setChecked(checked);
                    }
                    break;
                }
            }
        }

        // "the assing order window up" checkBox behavior, after returning from the "draw over other apps" dialog
        if (requestCode == InlinePermissions.REQUEST_CODE_OK){
            assignWindowUpCheckBox.setChecked(new InlinePermissions(this).isCanDrawOverlays());
        }
    }

    /**
     * Callback for a successful promo lookup. It receives the six credential values in the same
     * order as the server-tab fields.
     */
    public interface ProcessPromoCodeListener {
        void onSuccess(String ip, String key, String ip2, String key2, String login, String pass);
    }
}
