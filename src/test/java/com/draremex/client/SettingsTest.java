/*
 * Robolectric tests of the setup screens opened from the menu: the key check, the other settings
 * tabs, the printer choice, the promo code sent to a configuration server, and the sound choices.
 * setUp builds a fresh menu for each test, and next follows each started intent, asserting its
 * class and building that screen from the real intent. Saved values are checked in gv's getters,
 * in shared preferences and in the settings file, or by loading them again through gv.onCreate()
 * or a new ServiceAction.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;

import com.draremex.StandIn;
import com.draremex.activity.Registration;
import com.draremex.dialogs.PrinterSettingsDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Settings, promo code and sounds, opened from the menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StandIn standIn;
    private MenuActivity menu;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // The service is not started here, so the tests that need it call runService themselves.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the intent off the started queue, so calling this twice for one start would see
        // the next intent or null.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private SetupActivity openSetup() {
        menu.findViewById(R.id.btn_menu_setup).performClick();
        return next(menu, SetupActivity.class);
    }

    @Test
    public void aWrongKeyIsRefusedOnSavingAndAtServiceStart() throws Exception {
        SetupActivity setup = openSetup();
        // No key yet: the server tab comes first.
        assertEquals(1, ((TabHost) setup.findViewById(android.R.id.tabhost)).getCurrentTab());
        ((EditText) setup.findViewById(R.id.editKey)).setText("12345");
        ((EditText) setup.findViewById(R.id.editLogin)).setText("other");
        setup.findViewById(R.id.button1).performClick();
        // The five-digit key is refused with a toast, and the screen stays open.
        assertEquals(setup.getString(R.string.t_key_error), ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
        // Neither the key nor the other login reached gv, and no settings file was written.
        assertEquals("", standIn.gv.getS_key());
        assertEquals(StandIn.LOGIN, standIn.gv.getS_login());
        File file = new File(setup.getFilesDir(), standIn.gv.getF_setup());
        assertFalse(file.exists());

        // A settings file with a wrong key: the service start loads its text size and window delay,
        // but not its server and login.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Fields are split by "|"; the eighth and ninth, 120 and 3000, are expected to load,
            // while the wrong key keeps the server, key and login fields out.
            out.write("127.0.0.1:1|12345|other|pw|/sdcard/sound/|||120|3000".getBytes());
        }
        standIn.runService();
        assertEquals(120, standIn.gv.getTextSize());
        assertEquals(3000, standIn.gv.getNew_order_window_delay());
        assertEquals("", standIn.gv.getS_key());
        assertEquals(StandIn.LOGIN, standIn.gv.getS_login());
    }

    @Test
    public void theOtherTabsReachGlobalVarsAndPreferencesAndAreLoadedAtStart() {
        // Set before the screen opens, so the value is already in place when the screen builds its
        // views.
        standIn.gv.setT_allow_autoget_orders_in_radius("t");
        SetupActivity setup = openSetup();
        // Without the overlay permission the assign window can't be switched on.
        CheckBox assign = setup.findViewById(R.id.assignWindowUpCheckBox);
        assign.performClick();
        // Without the overlay permission the click is undone; the second click, made once the
        // permission is granted, is what later reloads as dialog type 1.
        assertFalse(assign.isChecked());
        ShadowSettings.setCanDrawOverlays(true);
        assign.performClick();
        ((Spinner) setup.findViewById(R.id.spinner_filter)).setSelection(3);                // 2 km
        ((Spinner) setup.findViewById(R.id.spinner_autoget_orders_filter)).setSelection(4); // 1 km
        ((Spinner) setup.findViewById(R.id.navigation)).setSelection(3);                    // Waze
        setup.findViewById(R.id.mapCheckBox).performClick();
        setup.findViewById(R.id.ordersSwipeHideCheckBox).performClick();
        ((SeekBar) setup.findViewById(R.id.setup_new_order_window_delay)).setProgress(0);
        ((SeekBar) setup.findViewById(R.id.setup_text_size)).setProgress(5);
        // Idling runs any work the spinner and seek bar listeners posted before values are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The printer: the dialog lists the paired devices and stores the chosen one.
        shadowOf(setup.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        CheckBox blt = setup.findViewById(R.id.bltCheckBox);
        blt.setPressed(true);
        blt.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(PrinterSettingsDialog.REQUEST_CODE, asked.requestCode);
        PrinterSettingsDialog dialog = Robolectric.buildActivity(PrinterSettingsDialog.class, asked.intent).setup().get();
        ((RadioGroup) dialog.findViewById(R.id.printer_list)).check(2);
        dialog.findViewById(R.id.btn_yes).performClick();
        // Robolectric does not route results between activities, so the dialog's result code and
        // intent are handed to setup by hand.
        shadowOf(setup).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertTrue(blt.isChecked());
        assertEquals("00:11:22:33:44:55", PreferenceManager.getDefaultSharedPreferences(setup).getString("bluetooth_mac", ""));

        // The seek bars at progress 0 and 5 set these values at once, with no reload.
        assertEquals(0, standIn.gv.getNew_order_window_delay());
        assertEquals(120, standIn.gv.getTextSize());
        // Spinner index 3 is stored as is, in its own preferences file.
        assertEquals(3, setup.getSharedPreferences("NavigationApp", Context.MODE_PRIVATE).getInt("navigation_application", 0));

        // The rest reached Global_vars and their preferences: the next start of the app loads them again.
        standIn.gv.setAssign_order_dialog_type(0);
        standIn.gv.setRadius_filter(0);
        standIn.gv.setAutoget_radius_filter(0);
        standIn.gv.setT_show_map_in_orders("t");
        standIn.gv.setT_hide_orders_swipe("f");
        standIn.gv.setT_show_toasts_about_new_orders("t");
        // Every value set just above differs from what the screen chose, so these asserts pass
        // only if onCreate reads the stored values back; for example, radius 0 returns as 2.0 from
        // spinner index 3.
        standIn.gv.onCreate();
        assertEquals(1, standIn.gv.getAssign_order_dialog_type());
        assertEquals(2.0, standIn.gv.getRadius_filter(), 0);
        assertEquals(1.0, standIn.gv.getAutoget_radius_filter(), 0);
        assertEquals("f", standIn.gv.getT_show_map_in_orders());
        assertEquals("t", standIn.gv.getT_hide_orders_swipe());
        assertEquals("f", standIn.gv.getT_show_toasts_about_new_orders());
    }

    @Test
    public void aPromoCodeIsRefusedByTheConfigurationServer() throws Exception {
        standIn.server.listenAlso(443); // config-server.example, through the JVM hosts file
        menu.findViewById(R.id.btn_menu_promo).performClick();
        // peek leaves the request in place for receiveResult below, while next then takes the
        // started intent off its own queue.
        Intent asked = shadowOf(menu).peekNextStartedActivityForResult().intent;
        Registration reg = next(menu, Registration.class);
        reg.findViewById(R.id.action).performClick();
        // An empty code is refused on the spot with a toast.
        assertEquals(reg.getString(R.string.s_enter_promocode), ShadowToast.getTextOfLatestToast());
        ((EditText) reg.findViewById(R.id.promo)).setText("SPRING24");
        reg.findViewById(R.id.action).performClick();
        // A nonempty code finishes the screen with a result, which Robolectric does not deliver by
        // itself.
        assertTrue(reg.isFinishing());
        shadowOf(menu).receiveResult(asked, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());

        // The menu answers that result by starting setup, where the server's refusal arrives later
        // as a toast.
        SetupActivity setup = next(menu, SetupActivity.class);
        standIn.until("the refusal", () -> setup.getString(R.string.e_invalid_promocode).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((EditText) setup.findViewById(R.id.editKey)).getText().toString());

        // Setup's own promo dialog wants a code too.
        setup.findViewById(R.id.button2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's field is left empty, so its positive button gives the same toast as the
        // registration screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(setup.getString(R.string.s_enter_promocode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSoundIsPreviewedPickedAndSavedForTheServiceAndBackKeepsTheOldOne() {
        final List<MediaPlayer> played = new ArrayList<>();
        // Every data source reports a 100 ms length and no preparation delay, and each new player
        // is recorded, so played lists players in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        standIn.runService(); // loads the five default sounds
        SetupActivity setup = openSetup();
        setup.btn_open_sound_list(null);
        SoundSetupActivity events = next(setup, SoundSetupActivity.class);
        ViewGroup list = events.findViewById(R.id.sound_list);
        // One row for each of gv's five sounds; row 2 is the message sound.
        assertEquals(5, list.getChildCount());
        list.getChildAt(2).findViewById(R.id.sound_name).performClick(); // preview "message"
        assertEquals(R.raw.message, shadowOf(played.get(0)).getSourceResId());

        list.getChildAt(2).findViewById(R.id.sound_setup).performClick();
        SoundSelectActivity select = next(events, SoundSelectActivity.class);
        ViewGroup sounds = select.findViewById(R.id.sound_select_list);
        assertEquals(56, sounds.getChildCount()); // the built-in one and sound1..55
        sounds.getChildAt(3).performClick(); // sound3, played
        assertEquals(R.raw.sound3, shadowOf(played.get(1)).getSourceResId());
        // Saving stores row 2's choice in gv and in the file the service reads at start.
        select.btn_save(null);

        // Back without saving keeps the saved choice.
        list.getChildAt(2).findViewById(R.id.sound_setup).performClick();
        // list still belongs to the same events screen, which stays open while each select screen
        // comes and goes.
        select = next(events, SoundSelectActivity.class);
        ((ViewGroup) select.findViewById(R.id.sound_select_list)).getChildAt(7).performClick();
        // Back leaves without saving, so the pick at row 7 is dropped.
        select.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(R.raw.sound3, (int) standIn.gv.getSound_list().get(2));

        // The service reads the saved file when it starts.
        standIn.gv.getSound_list().clear();
        // The list was cleared just before, so these values can only come from the file read by
        // the new service's create.
        Robolectric.buildService(ServiceAction.class).create();
        assertEquals(R.raw.sound3, (int) standIn.gv.getSound_list().get(2));
        // Row 0 was never changed and keeps its default.
        assertEquals(R.raw.neworder, (int) standIn.gv.getSound_list().get(0));
    }
}
