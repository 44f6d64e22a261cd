/*
 * Keeps the driver app's process-wide state in one Application object: server and login settings,
 * pending request strings, six fixed 100-slot request queues, server tables, tariffs, taximeter
 * counters, GPS fixes, payment tracking and display settings. onCreate restores a few settings
 * from SharedPreferences, and all other fields start from their initialisers on each process
 * start. Most String setters pass through nn, so those fields read back as "" rather than null.
 * setTrackerState, getTrackerState and resetTaximeter keep trackerState and tracker_on in step.
 * The payment methods cycle: a status query names the followed order, an answer clears it, and the
 * query is rebuilt while the order is still unpaid.
 */
package com.draremex.data;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;

import com.draremex.other.CancelReasons;
import com.draremex.other.NavigationApps;
import com.draremex.other.PayLink;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Application-wide state shared by the service, the screens and the poller.
 * Plain getters/setters; the few non-trivial members are commented.
 */
public class Global_vars extends Application {

    /** Capacity of every pending-command queue (callers scan for the first null slot). */
    private static final int QUEUE_SIZE = 100;

    // ---------------------------------------------------------------- nested types

    /** Tracker (taximeter) state. */
    public enum Job { OFF, PLAY, PAUSE }

    /** Payment state of the order waiting for payment. */
    public enum Pay { UNPAID, PAID }

    /** Payment type chosen in PaymentDialog. */
    public enum Payment {
        /**
         * NONE is the starting value of selectedPaymentType, and setPaymentQueryParameter maps a
         * null type to it, so a selected type is never null.
         */
        NONE, CASH, SMSLINK;

        /**
         * Only CASH gives true; NONE and SMSLINK both give false, so "not cash" does not imply
         * that a payment type was chosen.
         */
        public boolean isCash() {
            return this == CASH;
        }

        /**
         * Only SMSLINK gives true; NONE gives false here and in isCash, which is how callers can
         * tell that no type has been picked yet.
         */
        public boolean isSmsLink() {
            return this == SMSLINK;
        }
    }

    /** One surcharge / extra service from a tarif_add row: [0] id, [1] name, [2] cost, [3] "t" = percent, [4] "t" = visible. */
    public static class AddRate {
        /**
         * id and name fall back to "" when the row is too short, so they are never null for rows
         * whose first two cells are present.
         */
        private String id;
        private String name;
        /**
         * cost stays 0 when the cost column is missing or cannot be parsed, so a bad row adds
         * nothing rather than failing.
         */
        private double cost;
        private boolean percentage;
        private boolean visible;
        private boolean checked;

        /**
         * Reads each column only when the row is long enough, so short rows still construct.
         * Example: {"7","Bag","50","T"} gives id "7", name "Bag", cost 50.0, percentage true (case
         * ignored) and visible false, because a row of length 4 has no [4].
         */
        public AddRate(String[] row) {
            id = row.length > 0 ? row[0] : "";
            name = row.length > 1 ? row[1] : "";
            try {
                // trim lets padded text such as " 50 " parse as 50.0; any text Double.parseDouble
                // rejects is caught below and leaves cost at 0.
                cost = row.length > 2 ? Double.parseDouble(row[2].trim()) : 0;
            } catch (NumberFormatException e) {
                cost = 0;
            }
            // Any value other than "t" or "T", "f" included, leaves the flag false.
            percentage = row.length > 3 && row[3].equalsIgnoreCase("t");
            visible = row.length > 4 && row[4].equalsIgnoreCase("t");
            // A new AddRate always starts unchecked; only setChecked changes this, and
            // resetTaximeter uses it to uncheck every entry of the list.
            checked = false;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public double getCost() { return cost; }
        public boolean isPercentage() { return percentage; }
        public boolean isVisible() { return visible; }
        public boolean isChecked() { return checked; }
        public void setChecked(boolean checked) { this.checked = checked; }
    }

    // ---------------------------------------------------------------- public fields

    /** True while a self-found ("left") trip runs. */
    public static boolean isLeftOrder = false;
    /** Ids of the previous free-order list (new-order detection). */
    public ArrayList<String> id_orders_last = new ArrayList<String>();
    /** Gates the GPS-off prompts. */
    public boolean need_check_work_with_gps = true;

    // ---------------------------------------------------------------- server / login / service state
    private String s_ip_address = "";
    /**
     * Like s_ip_address, these server strings start as "" and their setters map null to "", so
     * callers can test them with isEmpty without a null check.
     */
    private String s_ip_address2 = "";
    private String s_ip_address_active = "";   // compared with == "" by ServiceAction
    private String s_key = "";
    private String s_key2 = "";
    private String s_login = "";
    private String s_pass = "";
    private String s_sound_path = "";
    private boolean register_by_link = false;
    /**
     * Unlike the strings around it, authKey and taxiServiceName have no initialiser and no nn
     * guard in their setters, so they can be null before and after being set.
     */
    private String authKey;
    private String taxiServiceName;
    private String[][] log_in;
    /**
     * Starts at 5000, so before the server supplies a value the poll period is five seconds.
     */
    private int http_timer = 5000;
    private String request_timer;
    private int work_service = 0;
    private int work_application = 0;
    private int work_status = 0;
    private long time_service = 0;
    private boolean update_http = true;

    // ---------------------------------------------------------------- pending commands
    private String URL_login = "";
    /**
     * The only URL_ field without an initialiser or nn guard, so getURL_login_id can return null
     * while the other single-command getters return "".
     */
    private String URL_login_id;
    private String URL_get_setup = "";
    private String URL_get_account_info = "";
    private String URL_get_car_line_areas = "";
    private String URL_get_cars_position = "";
    private String URL_message = "";
    private String URL_sector_info = "";
    private String URL_set_car_line = "";
    private String URL_set_phone_to_client = "";
    private String URL_set_work_status = "";
    private String URL_sos = "";
    /**
     * final, so every caller that got one of these arrays keeps the same array for the lifetime of
     * the Application; each slot starts null and is filled or cleared in place.
     */
    private final String[] URL_take_order_list = new String[QUEUE_SIZE];
    private final String[] URL_take_order_id_list = new String[QUEUE_SIZE];
    private final String[] URL_left_order = new String[QUEUE_SIZE];
    private final String[] URL_left_order_id = new String[QUEUE_SIZE];
    private final String[] URL_set_order_list = new String[QUEUE_SIZE];
    private final String[] URL_set_auction = new String[QUEUE_SIZE];

    // ---------------------------------------------------------------- server blocks
    private String[][] order_list;
    /**
     * These server tables have no initialiser, so each getter returns null until its setter is
     * called; setters store the caller's array itself, so later edits to it show here.
     */
    private String[][] pr_order_list;
    private String[][] my_order_list;
    private String[] my_order_active;
    private String[][] my_order_change;
    private String[][] order_assigned;
    private String[][] take_order;
    private String[][] left_order;
    private String[][] auction;
    private String[][] message;
    private String[][] sinfo;
    private String[][] areas_info;
    private String[][] sectors_list;
    private String[][] cars_position;
    private String[][] account_info;
    private String[][] account_balance;
    private String[][] account_rating;
    private String[][] tempAccount_rating;
    private double account_main_rating = 0;
    /**
     * These ids start at 0 and are plain ints, so the setters accept any value without checking it
     * against the order tables.
     */
    private int id_order_last = 0;
    private int id_order_pr_last = 0;
    private int id_auction_last = 0;
    private boolean new_order = false;
    private boolean tab_new_order = false;
    /**
     * Defaults to "0", and its setter turns null into "0" rather than "", so "0" is the value to
     * test for when no order is selected.
     */
    private String id_order_select = "0";
    private int id_sector_list = 0;
    /**
     * Defaults to "0", but setId_msg has no null guard, so it can hold null after a call with
     * null.
     */
    private String id_msg = "0";
    /**
     * "-1" is the default; set_last_order stores its argument unchanged.
     */
    private String last_order = "-1";
    private String last_order_adress = "";
    /**
     * A boxed Long so that null can stand for no deadline, as its getter comment notes.
     */
    private Long time_go_to_client = null;
    private String call_sos = "";
    private String call_position = "";
    private boolean click_sos = false;

    // ---------------------------------------------------------------- tariffs
    private String[][] tarif_list;
    /**
     * Both selections start at 0, the first spinner position.
     */
    private int tarif_select = 0;
    private int tarif_old_select = 0;
    private String[][] tarif_km;
    private String[][] tarif_time;
    private String[][] tarif_area;
    private String[][] not_edit_tarif_area;
    private String[][] tarif_area_time;
    private String[][] area_border;
    /**
     * resetTaximeter sets this to null, so readers must expect null after each reset as well as
     * before the first set.
     */
    private String[] area_in;
    /**
     * Starts as an empty list, and both setTariff_add_list overloads replace it with a new
     * non-null list, so getTariff_add_list never returns null.
     */
    private List<AddRate> tariff_add_list = new ArrayList<AddRate>();
    private String id_tarif_add = "";
    private double percent_tariff_add = 0;     // stored as a fraction (0.1 = 10 %)
    private double summ_tarif_add = 0;
    private int t_car_type = 0;
    private int t_car_type_def = 0;
    private String car_type_lock = "f";
    private String fix_tarif_type_car = "f";
    private String check_tarif_on_trip = "t";
    private String t_tarif_add = "f";
    private boolean changeTariffParameter = false; // true = tariff change locked
    private String tariff_info = "";

    // ---------------------------------------------------------------- tracker / taximeter / GPS
    private boolean tracker_on = false;
    /**
     * Kept only in memory; getTrackerState rebuilds it from tracker_on when it is OFF while
     * tracker_on is true.
     */
    private Job trackerState = Job.OFF;
    private boolean orderWaitActive = false;
    private boolean recalc = false;
    private boolean play_sound = true;
    private double distance = 0;               // metres
    private double summ_dist = 0;
    private double summ_dist_min = 0;
    private double summ_area_add = 0;
    private double price_start = 0;
    private double price_finish = 0;
    private double summ_finish = 0;
    private double summ_finish_with_bonuses = 0;
    private double summ_bonus_fact = 0;
    private double summ_correct = 0;
    private double background_price = 0;
    private double sumDiscount = 0;
    private int time_wait = 0;                 // seconds
    private int time_wait_to_wait = 0;
    private boolean time_waiting = false;
    private int time_order_wait = 0;
    private int time_client_wait = 0;
    private boolean first_start = true;
    private int satelit_fix = 0;
    private double latitude = 0;
    private double longitude = 0;
    private double latitude_last = 0;
    private double longitude_last = 0;
    private Location last_location;
    private long last_time = 0;                // ms of the last fix
    private long time_start_left_order = 0;    // seconds of the day
    /**
     * Holds the code passed to the last resetTaximeter call, or whatever setData_clear stored
     * later.
     */
    private int data_clear = 0;
    private int log_error = 0;
    private int tracker_type = 0;
    private int t_time_wait = 0;
    private int t_time_client_wait = 0;
    private int t_speed_wait = 0;
    private int t_downtime_add = 0;
    private int t_round = 0;
    /**
     * Starts at 1, unlike the other numeric tariff settings here, which start at 0.
     */
    private double dist_coef = 1;
    private String t_adv_downtime;
    private String t_use_min_downtime_if_advance = "f";
    private String disp_start_price_after_stop = "f";
    private String correct_summ = "f";
    private boolean calc_time_waite_if_no_sattelites = false;
    private boolean calc_dist_when_big_section = false;
    private boolean calc_dist_from_last_loc_by_road = false;
    private boolean priceManually = false;
    private boolean minPricePriorityBeforeDiscount = false;
    private int type_of_maximum_deviation_by_distance = 0;
    private double maximum_deviation_in_width = 0;
    private double t_distance_round = 0;
    private double t_waiting_round = 0;
    private int round_type = 0;
    private int secondsToShowNoClient = 0;

    // ---------------------------------------------------------------- sounds / files
    private final ArrayList<Integer> sound_list = new ArrayList<Integer>();
    /**
     * Fixed file names handed out by the getF_ getters below; they are constants, so no setter can
     * change them.
     */
    private static final String F_SETUP = "setup.txt";
    private static final String F_LOGIN_SETUP = "login_setup.txt";
    private static final String F_MESSAGE = "message.txt";
    private static final String F_TAKE_ORDER = "take_order.txt";
    private static final String F_LEFT_ORDER = "left_order.txt";
    private static final String F_SELECTED_SOUNDS = "selected_sounds.txt";
    private static final String F_TARIF_TIME = "tarif_time.txt";

    // ---------------------------------------------------------------- payment / printer / cancel reasons
    private final List<PayLink> taxiPayService = new ArrayList<PayLink>();
    /**
     * NONE until setPaymentQueryParameter runs; it is only set there.
     */
    private Payment selectedPaymentType = Payment.NONE;
    private String paymentQuery = "";
    private Pay paymentStatus = Pay.UNPAID;
    private String unpaidOrderId;              // id of the order whose payment is followed
    private String queryForPaymentStatus = "";
    /**
     * null until setUnpaidOrders stores an answer; setQueryForPaymentStatus sets it back to null,
     * so getUnpaidOrder then finds nothing.
     */
    private String[][] unpaidOrders;
    private boolean onlyVisa = false;
    private String printerOutput;
    /**
     * Starts as an empty CancelReasons, and setCancelReasons builds a new one even for null, so
     * getCancelReasons never returns null.
     */
    private CancelReasons cancelReasons = new CancelReasons();

    // ---------------------------------------------------------------- UI / behaviour settings
    private int style_light = 0;
    private int textSize = 100;                // percent
    private int new_order_window_delay = 5000; // ms
    private int map_type = 0;
    private String map_server_local;
    private String mapslocalTiles;
    private float degrees = 0;
    private String t_show_map_in_orders = "t";
    private String t_show_toasts_about_new_orders = "t";
    private String t_hide_orders_swipe = "f";
    private String t_show_tarif_prices = "t";
    private String display_new_order_window = "f";
    private String d_take_order_confirm = "t";
    private String s_unit = "";
    /**
     * Boolean objects start TRUE; their setters store the result of "t".equalsIgnoreCase, which is
     * never null and is false for null, "f" or any other text.
     */
    private Boolean s_display_cost = Boolean.TRUE;
    private Boolean s_display_my_cost = Boolean.TRUE;
    private String t_start_time_from_phoned;
    private String s_voice_lang;
    private String[] button;
    private String btn_cofee;
    private String btn_cancel;
    private String btn_pause;
    /**
     * btn_reset and btn_exit_car_line start as "t", while the other button strings start null.
     */
    private String btn_reset = "t";
    private String btn_exit_car_line = "t";
    private String btn_exit;
    private int assign_order_dialog_type = 0;
    private String auto_calc_time_arriving = "f";
    private String t_phone_driver_client = "f";
    private boolean taximeterPriceVisible = true;
    private boolean driverCallsOnMapVisible = false;
    private boolean visBonDis = false;
    private boolean order_View = false;
    private boolean isRatings = false;
    private boolean isCommentR = false;
    private boolean use_mon_to_bonus = false;
    private String helpBtn;
    private boolean confirmationRequired = false;
    private boolean nextSectorRequired = false;
    private boolean nextSectorDialogCancelable = false;
    private boolean arrivalTimeRequired = false;
    private boolean orderCancelAllowed = false;
    private boolean acceptOrderCancelAllowed = false;
    private boolean orderStateRequired = false;
    private boolean discountActive = false;
    private String discountUrl = "";
    private boolean fakeGpsIsAllowed = false;
    private String work_with_gps = "f";
    private double radius_filter = 0;          // km, 0 = off
    private double autoget_radius_filter = 0;  // km, 0 = off
    private String t_allow_autoget_orders_in_radius = "f";
    private int dist_strt_order = 0;           // metres
    private int reset_order = 0;               // seconds, 0 = never
    private boolean needTimeSync = false;
    private long timeSyncPeriod = 0;           // seconds

    // ---------------------------------------------------------------- lifecycle

    /** Loads the settings SetupActivity saves in preferences, so they survive a restart. */
    @Override
    public void onCreate() {
        // super.onCreate runs first so the Application is fully set up before any preferences file
        // is opened.
        super.onCreate();
        // Each setting lives in its own preferences file; the default passed to each read equals
        // the field's initialiser, so a missing key leaves the field as declared.
        SharedPreferences sp = getSharedPreferences("MapSetup", MODE_PRIVATE);
        // nn keeps the field non-null in case getString returns null.
        t_show_map_in_orders = nn(sp.getString("show_map_in_orders", "t"));

        sp = getSharedPreferences("hideOrdersSetup", MODE_PRIVATE);
        t_hide_orders_swipe = nn(sp.getString("t_hide_orders_swipe", "f"));

        sp = getSharedPreferences("assignWindowUpSetup", MODE_PRIVATE);
        // The key is spelled "assing_window_up"; code writing this setting must use exactly that
        // key or this read falls back to 0.
        assign_order_dialog_type = sp.getInt("assing_window_up", 0);

        sp = getSharedPreferences("FilterSetup", MODE_PRIVATE);
        // Stored as float and widened to double here, so a saved radius carries float precision.
        radius_filter = sp.getFloat("radius_value", 0);
        autoget_radius_filter = sp.getFloat("autoget_radius_value", 0);

        sp = getSharedPreferences("toasts_about_new_orders", MODE_PRIVATE);
        t_show_toasts_about_new_orders = nn(sp.getString("show_toasts_about_new_orders", "t"));

        sp = getSharedPreferences("gpspref", MODE_PRIVATE);
        // The cached value also serves as the default in isFakeGpsAllowed when the key is missing.
        fakeGpsIsAllowed = sp.getBoolean("FakeGpsIsAllowed", false);
    }

    /**
     * Turns null into "" and returns any other string as is; most String setters pass their
     * argument through it, which is why those getters never return null.
     */
    private static String nn(String s) {
        return s == null ? "" : s;
    }

    // ================================================================ server / login / service state

    public String getS_ip_address() { return s_ip_address; }
    public void setS_ip_address(String s_ip_address) { this.s_ip_address = nn(s_ip_address); }

    public String getS_ip_address2() { return s_ip_address2; }
    public void setS_ip_address2(String s_ip_address2) { this.s_ip_address2 = nn(s_ip_address2); }

    public String getS_ip_address_active() { return s_ip_address_active; }
    public void setS_ip_address_active(String s_ip_address_active) { this.s_ip_address_active = nn(s_ip_address_active); }

    public String getS_key() { return s_key; }
    public void setS_key(String s_key) { this.s_key = nn(s_key); }

    public String getS_key2() { return s_key2; }
    public void setS_key2(String s_key2) { this.s_key2 = nn(s_key2); }

    public String getS_login() { return s_login; }
    public void setS_login(String s_login) { this.s_login = nn(s_login); }

    public String getS_pass() { return s_pass; }
    public void setS_pass(String s_pass) { this.s_pass = nn(s_pass); }

    public String getS_sound_path() { return s_sound_path; }
    public void setS_sound_path(String s_sound_path) { this.s_sound_path = nn(s_sound_path); }

    public boolean getRegister_by_link() { return register_by_link; }
    public void setRegister_by_link(boolean register_by_link) { this.register_by_link = register_by_link; }

    public String getAuthKey() { return authKey; }
    public void setAuthKey(String authKey) { this.authKey = authKey; }

    public String getTaxiServiceName() { return taxiServiceName; }
    public void setTaxiServiceName(String taxiServiceName) { this.taxiServiceName = taxiServiceName; }

    public String[][] getLog_in() { return log_in; }
    public void setLog_in(String[][] log_in) { this.log_in = log_in; }

    /** Poll period in ms. */
    public int getHttp_timer() { return http_timer; }
    public void setHttp_timer(int http_timer) { this.http_timer = http_timer; }

    public String getRequest_timer() { return request_timer; }
    public void setRequest_timer(String request_timer) { this.request_timer = request_timer; }

    public int getWork_service() { return work_service; }
    public void setWork_service(int work_service) { this.work_service = work_service; }

    public int getWork_application() { return work_application; }
    public void setWork_application(int work_application) { this.work_application = work_application; }

    public int getWork_status() { return work_status; }
    public void setWork_status(int work_status) { this.work_status = work_status; }

    public long getTime_service() { return time_service; }
    public void setTime_service(long time_service) { this.time_service = time_service; }

    public boolean getUpdate_http() { return update_http; }
    public void setUpdate_http(boolean update_http) { this.update_http = update_http; }

    // ================================================================ pending commands

    public String getURL_login() { return URL_login; }
    public void setURL_login(String URL_login) { this.URL_login = nn(URL_login); }

    public String getURL_login_id() { return URL_login_id; }
    public void setURL_login_id(String URL_login_id) { this.URL_login_id = URL_login_id; }

    public String getURL_get_setup() { return URL_get_setup; }
    public void setURL_get_setup(String URL_get_setup) { this.URL_get_setup = nn(URL_get_setup); }

    public String getURL_get_account_info() { return URL_get_account_info; }
    public void setURL_get_account_info(String v) { this.URL_get_account_info = nn(v); }

    public String getURL_get_car_line_areas() { return URL_get_car_line_areas; }
    public void setURL_get_car_line_areas(String v) { this.URL_get_car_line_areas = nn(v); }

    public String getURL_get_cars_position() { return URL_get_cars_position; }
    public void setURL_get_cars_position(String v) { this.URL_get_cars_position = nn(v); }

    public String getURL_message() { return URL_message; }
    public void setURL_message(String v) { this.URL_message = nn(v); }

    public String getURL_sector_info() { return URL_sector_info; }
    public void setURL_sector_info(String v) { this.URL_sector_info = nn(v); }

    public String getURL_set_car_line() { return URL_set_car_line; }
    public void setURL_set_car_line(String v) { this.URL_set_car_line = nn(v); }

    public String getURL_set_phone_to_client() { return URL_set_phone_to_client; }
    public void setURL_set_phone_to_client(String v) { this.URL_set_phone_to_client = nn(v); }

    public String getURL_set_work_status() { return URL_set_work_status; }
    public void setURL_set_work_status(String v) { this.URL_set_work_status = nn(v); }

    public String getURL_sos() { return URL_sos; }
    public void setURL_sos(String v) { this.URL_sos = nn(v); }

    // Queues: the live, pre-allocated arrays; callers write into them in place.
    public String[] getURL_take_order_list() { return URL_take_order_list; }
    public String[] getURL_take_order_id_list() { return URL_take_order_id_list; }
    public String[] getURL_left_order() { return URL_left_order; }
    public String[] getURL_left_order_id() { return URL_left_order_id; }
    public String[] getURL_set_order_list() { return URL_set_order_list; }
    public String[] getURL_set_auction() { return URL_set_auction; }

    // ================================================================ server blocks

    public String[][] getOrder_list() { return order_list; }
    public void setOrder_list(String[][] order_list) { this.order_list = order_list; }

    public String[][] getPr_order_list() { return pr_order_list; }
    public void setPr_order_list(String[][] pr_order_list) { this.pr_order_list = pr_order_list; }

    public String[][] getMy_order_list() { return my_order_list; }
    public void setMy_order_list(String[][] my_order_list) { this.my_order_list = my_order_list; }

    public String[] getMy_order_active() { return my_order_active; }
    public void setMy_order_active(String[] my_order_active) { this.my_order_active = my_order_active; }

    public String[][] getMy_order_change() { return my_order_change; }
    public void setMy_order_change(String[][] my_order_change) { this.my_order_change = my_order_change; }

    public String[][] getOrder_assigned() { return order_assigned; }
    public void setOrder_assigned(String[][] order_assigned) { this.order_assigned = order_assigned; }

    public String[][] getTake_order() { return take_order; }
    public void setTake_order(String[][] take_order) { this.take_order = take_order; }

    public String[][] getLeft_order() { return left_order; }
    public void setLeft_order(String[][] left_order) { this.left_order = left_order; }

    public String[][] getAuction() { return auction; }
    public void setAuction(String[][] auction) { this.auction = auction; }

    public String[][] getMessage() { return message; }
    public void setMessage(String[][] message) { this.message = message; }

    public String[][] getSinfo() { return sinfo; }
    public void setSinfo(String[][] sinfo) { this.sinfo = sinfo; }

    public String[][] getAreas_info() { return areas_info; }
    public void setAreas_info(String[][] areas_info) { this.areas_info = areas_info; }

    public String[][] getSectors_list() { return sectors_list; }
    public void setSectors_list(String[][] sectors_list) { this.sectors_list = sectors_list; }

    public String[][] getCars_position() { return cars_position; }
    public void setCars_position(String[][] cars_position) { this.cars_position = cars_position; }

    public String[][] getAccount_info() { return account_info; }
    public void setAccount_info(String[][] account_info) { this.account_info = account_info; }

    public String[][] getAccount_balance() { return account_balance; }
    public void setAccount_balance(String[][] account_balance) { this.account_balance = account_balance; }

    public String[][] getAccount_rating() { return account_rating; }
    public void setAccount_rating(String[][] account_rating) { this.account_rating = account_rating; }

    public String[][] getTempAccount_rating() { return tempAccount_rating; }
    public void setTempAccount_rating(String[][] tempAccount_rating) { this.tempAccount_rating = tempAccount_rating; }

    public double getAccount_main_rating() { return account_main_rating; }
    public void setAccount_main_rating(double account_main_rating) { this.account_main_rating = account_main_rating; }

    public int getId_order_last() { return id_order_last; }
    public void setId_order_last(int id_order_last) { this.id_order_last = id_order_last; }

    public int getId_order_pr_last() { return id_order_pr_last; }
    public void setId_order_pr_last(int id_order_pr_last) { this.id_order_pr_last = id_order_pr_last; }

    public int getId_auction_last() { return id_auction_last; }
    public void setId_auction_last(int id_auction_last) { this.id_auction_last = id_auction_last; }

    public boolean getNew_order() { return new_order; }
    public void setNew_order(boolean new_order) { this.new_order = new_order; }

    public boolean getTab_new_order() { return tab_new_order; }
    public void setTab_new_order(boolean tab_new_order) { this.tab_new_order = tab_new_order; }

    public String getId_order_select() { return id_order_select; }
    /**
     * Maps null to "0", keeping the "nothing selected" value that the field starts with.
     */
    public void setId_order_select(String id_order_select) { this.id_order_select = id_order_select == null ? "0" : id_order_select; }

    public int getId_sector_list() { return id_sector_list; }
    public void setId_sector_list(int id_sector_list) { this.id_sector_list = id_sector_list; }

    public String getId_msg() { return id_msg; }
    public void setId_msg(String id_msg) { this.id_msg = id_msg; }

    /** Id of the order to rate; "-1" = none. */
    public String get_last_order() { return last_order; }
    public void set_last_order(String last_order) { this.last_order = last_order; }

    public String get_last_order_adress() { return last_order_adress; }
    public void set_last_order_adress(String last_order_adress) { this.last_order_adress = last_order_adress; }

    /** Epoch-ms deadline for reaching the client; null = none. */
    public Long getTime_go_to_client() { return time_go_to_client; }
    public void setTime_go_to_client(Long time_go_to_client) { this.time_go_to_client = time_go_to_client; }

    public String getCall_sos() { return call_sos; }
    public void setCall_sos(String call_sos) { this.call_sos = nn(call_sos); }

    /** "" or "&call_position=<callsign>". */
    public String getCall_position() { return call_position; }
    public void setCall_position(String call_position) { this.call_position = nn(call_position); }

    public boolean get_click_sos() { return click_sos; }
    public void set_click_sos(boolean click_sos) { this.click_sos = click_sos; }

    // ================================================================ tariffs

    public String[][] getTarif_list() { return tarif_list; }
    public void setTarif_list(String[][] tarif_list) { this.tarif_list = tarif_list; }

    /** 0-based spinner position; the tarif_list row is getTarif_select()+1. */
    public int getTarif_select() { return tarif_select; }
    public void setTarif_select(int tarif_select) { this.tarif_select = tarif_select; }

    public int getTarif_old_select() { return tarif_old_select; }
    public void setTarif_old_select(int tarif_old_select) { this.tarif_old_select = tarif_old_select; }

    public String[][] getTarif_km() { return tarif_km; }
    public void setTarif_km(String[][] tarif_km) { this.tarif_km = tarif_km; }

    public String[][] getTarif_time() { return tarif_time; }
    public void setTarif_time(String[][] tarif_time) { this.tarif_time = tarif_time; }

    public String[][] getTarif_area() { return tarif_area; }
    public void setTarif_area(String[][] tarif_area) { this.tarif_area = tarif_area; }

    public String[][] getNot_edit_tarif_area() { return not_edit_tarif_area; }
    public void setNot_edit_tarif_area(String[][] not_edit_tarif_area) { this.not_edit_tarif_area = not_edit_tarif_area; }

    /** Restores tarif_area as a deep copy of src (src itself stays untouched). */
    public void clone_to_Tarif_area(String[][] src) {
        // A null source clears tarif_area instead of throwing.
        if (src == null) {
            tarif_area = null;
            return;
        }
        // Builds a new outer array so rows added to or swapped in src later do not show in
        // tarif_area.
        String[][] copy = new String[src.length][];
        for (int i = 0; i < src.length; i++) {
            // Cloning each row copies its cells; Strings are immutable, so this is a full copy.
            // Example: after the call, setting tarif_area[1][2] leaves src[1][2] unchanged. Null
            // rows stay null.
            copy[i] = src[i] == null ? null : src[i].clone();
        }
        // The field is replaced only after the copy is complete.
        tarif_area = copy;
    }

    public String[][] getTarif_area_time() { return tarif_area_time; }
    public void setTarif_area_time(String[][] tarif_area_time) { this.tarif_area_time = tarif_area_time; }

    public String[][] getArea_border() { return area_border; }
    public void setArea_border(String[][] area_border) { this.area_border = area_border; }

    public String[] getArea_in() { return area_in; }
    public void setArea_in(String[] area_in) { this.area_in = area_in; }

    /** The live, non-null list (callers change the checked flags in place). */
    public List<AddRate> getTariff_add_list() { return tariff_add_list; }

    /**
     * List.get throws IndexOutOfBoundsException for an index outside 0..size-1; there is no bounds
     * check here.
     */
    public AddRate getTariff_add_list(int i) { return tariff_add_list.get(i); }

    /** From the tarif_add block: new AddRate objects, all unchecked. */
    public void setTariff_add_list(String[][] rows) {
        // A new list is built rather than clearing the old one, so code that still holds the old
        // list keeps it unchanged, checked flags included.
        List<AddRate> list = new ArrayList<AddRate>();
        if (rows != null) {
            for (String[] row : rows) {
                // Skips null rows, empty rows and rows whose id cell is "". Example:
                // {{"1","Bag","50","f","t"},{""},null} yields one AddRate.
                if (row != null && row.length > 0 && !row[0].isEmpty()) list.add(new AddRate(row));
            }
        }
        // The new list replaces the old one, so earlier checked flags are lost.
        tariff_add_list = list;
    }

    /** Keeps the given AddRate objects (with their checked flags) in a list of our own. */
    public void setTariff_add_list(List<AddRate> list) {
        // Copies the list structure only: adding or removing items in the caller's list later has
        // no effect here, but the AddRate objects are shared, so setChecked on one is seen on both
        // sides.
        tariff_add_list = list == null ? new ArrayList<AddRate>() : new ArrayList<AddRate>(list);
    }

    public String getId_tarif_add() { return id_tarif_add; }
    public void setId_tarif_add(String id_tarif_add) { this.id_tarif_add = nn(id_tarif_add); }

    /** Returns a fraction (0.1 = 10 %). */
    public double getPercent_tariff_add() { return percent_tariff_add; }
    /** Takes percent units (10 = 10 %). */
    public void setPercent_tariff_add(double percent) { this.percent_tariff_add = percent / 100.0; }

    public double getSumm_tarif_add() { return summ_tarif_add; }
    public void setSumm_tarif_add(double summ_tarif_add) { this.summ_tarif_add = summ_tarif_add; }

    public int getT_car_type() { return t_car_type; }
    public void setT_car_type(int t_car_type) { this.t_car_type = t_car_type; }

    public int getT_car_type_def() { return t_car_type_def; }
    public void setT_car_type_def(int t_car_type_def) { this.t_car_type_def = t_car_type_def; }

    public String getCar_type_lock() { return car_type_lock; }
    public void setCar_type_lock(String car_type_lock) { this.car_type_lock = nn(car_type_lock); }

    public String getFix_tarif_type_car() { return fix_tarif_type_car; }
    public void setFix_tarif_type_car(String fix_tarif_type_car) { this.fix_tarif_type_car = nn(fix_tarif_type_car); }

    public String getCheck_tarif_on_trip() { return check_tarif_on_trip; }
    public void setCheck_tarif_on_trip(String check_tarif_on_trip) { this.check_tarif_on_trip = nn(check_tarif_on_trip); }

    public String getT_tarif_add() { return t_tarif_add; }
    public void setT_tarif_add(String t_tarif_add) { this.t_tarif_add = nn(t_tarif_add); }

    /** The stored parameter means "tariff change locked"; this is its negation. */
    public boolean isTariffChangingOnSelfOrderAllowed() { return !changeTariffParameter; }
    /**
     * Stores the raw "locked" flag; isTariffChangingOnSelfOrderAllowed reads it negated.
     */
    public void setChangeTariffParameter(boolean changeTariffParameter) { this.changeTariffParameter = changeTariffParameter; }

    public String getTariff_info() { return tariff_info; }
    public void setTariff_info(String tariff_info) { this.tariff_info = nn(tariff_info); }

    // ================================================================ tracker / taximeter / GPS

    public boolean isTracker_on() { return tracker_on; }
    public void setTracker_on(boolean tracker_on) { this.tracker_on = tracker_on; }

    /** Active = a trip is in progress (PLAY or PAUSE). */
    public boolean isTrackerActive() { return trackerState != Job.OFF; }

    /** Also re-syncs the state with tracker_on after a restart (tracker_on restored, state lost). */
    public Job getTrackerState() {
        // A getter with a side effect: it writes PLAY back into trackerState when the meter flag
        // is on but the state is OFF. A paused trip restored this way comes back as PLAY, since
        // PAUSE is not kept in tracker_on.
        if (trackerState == Job.OFF && tracker_on) trackerState = Job.PLAY;
        return trackerState;
    }

    /** PLAY also switches the meter on, OFF switches it off; PAUSE only changes the state. */
    public void setTrackerState(Job job) {
        // null is taken as OFF.
        trackerState = job == null ? Job.OFF : job;
        // PAUSE leaves tracker_on as it was, so a trip paused from PLAY keeps tracker_on true and
        // getTrackerState still returns PAUSE because the state is not OFF.
        if (trackerState == Job.PLAY) tracker_on = true;
        else if (trackerState == Job.OFF) tracker_on = false;
    }

    /** Full reset of the meter counters and add-rates, then setTrackerState(job). The active order is kept. */
    public void resetTaximeter(int code, Job job) {
        // Passes clearAddRates = true, so this form also drops the chosen add-rates.
        resetTaximeter(code, true, job);
    }

    /** As above; code is a diagnostic code (data_clear), clearAddRates also unchecks the add-rates. */
    public void resetTaximeter(int code, boolean clearAddRates, Job job) {
        // Records the caller's code first, then zeroes the counters, so data_clear shows which
        // reset ran last.
        data_clear = code;
        // Only trip counters are cleared; position fields, tariff tables, the selected tariff and
        // my_order_active are left untouched.
        distance = 0;
        summ_dist = 0;
        summ_dist_min = 0;
        summ_area_add = 0;
        price_start = 0;
        price_finish = 0;
        summ_finish = 0;
        summ_finish_with_bonuses = 0;
        summ_bonus_fact = 0;
        summ_correct = 0;
        background_price = 0;
        sumDiscount = 0;
        time_wait = 0;
        time_wait_to_wait = 0;
        // Clears the waiting flag along with the wait counters so the next trip starts outside a
        // waiting period.
        time_waiting = false;
        time_order_wait = 0;
        time_client_wait = 0;
        // Drops the stored area so the next trip works it out again.
        area_in = null;
        // With false, the add-rate sum, percent, id and checked flags survive the reset, which
        // lets a caller keep the surcharges chosen for the trip.
        if (clearAddRates) {
            summ_tarif_add = 0;
            percent_tariff_add = 0;
            id_tarif_add = "";
            // Unchecks the existing AddRate objects in place, so anyone holding the list from
            // getTariff_add_list sees the change; the list itself keeps its entries.
            for (AddRate r : tariff_add_list) r.setChecked(false);
        }
        // Runs last so tracker_on follows job only after the counters are cleared; with PAUSE,
        // tracker_on keeps its earlier value.
        setTrackerState(job);
    }

    public boolean isOrderWaitActive() { return orderWaitActive; }
    public void setOrderWaitActive(boolean orderWaitActive) { this.orderWaitActive = orderWaitActive; }

    /** The trip belongs to an order from dispatch (not a self-found "left" trip). */
    public boolean isOrderFromDispatch() { return my_order_active != null && !isLeftOrder; }

    public boolean getRecalc() { return recalc; }

    public boolean getPlay_sound() { return play_sound; }
    public void setPlay_sound(boolean play_sound) { this.play_sound = play_sound; }

    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }

    public double getSumm_dist() { return summ_dist; }
    public void setSumm_dist(double summ_dist) { this.summ_dist = summ_dist; }

    public double getSumm_dist_min() { return summ_dist_min; }
    public void setSumm_dist_min(double summ_dist_min) { this.summ_dist_min = summ_dist_min; }

    public double getSumm_area_add() { return summ_area_add; }
    public void setSumm_area_add(double summ_area_add) { this.summ_area_add = summ_area_add; }

    public double getPrice_start() { return price_start; }
    public void setPrice_start(double price_start) { this.price_start = price_start; }

    public double getPrice_finish() { return price_finish; }
    public void setPrice_finish(double price_finish) { this.price_finish = price_finish; }

    public double getSumm_finish() { return summ_finish; }
    public void setSumm_finish(double summ_finish) { this.summ_finish = summ_finish; }

    public double getSumm_finish_with_bonuses() { return summ_finish_with_bonuses; }
    public void setSumm_finish_with_bonuses(double v) { this.summ_finish_with_bonuses = v; }

    public double getSumm_bonus_fact() { return summ_bonus_fact; }
    public void setSumm_bonus_fact(double summ_bonus_fact) { this.summ_bonus_fact = summ_bonus_fact; }

    public double getSumm_correct() { return summ_correct; }
    public void setSumm_correct(double summ_correct) { this.summ_correct = summ_correct; }

    public double getBackground_price() { return background_price; }
    public void setBackground_price(double background_price) { this.background_price = background_price; }

    public double getSumDiscount() { return sumDiscount; }
    public void setSumDiscount(double sumDiscount) { this.sumDiscount = sumDiscount; }

    public int getTime_wait() { return time_wait; }
    public void setTime_wait(int time_wait) { this.time_wait = time_wait; }

    public int getTime_wait_to_wait() { return time_wait_to_wait; }
    public void setTime_wait_to_wait(int time_wait_to_wait) { this.time_wait_to_wait = time_wait_to_wait; }

    public boolean isTime_waiting() { return time_waiting; }
    public void setTime_waiting(boolean time_waiting) { this.time_waiting = time_waiting; }

    public int getTime_order_wait() { return time_order_wait; }
    public void setTime_order_wait(int time_order_wait) { this.time_order_wait = time_order_wait; }

    public int getTime_client_wait() { return time_client_wait; }
    public void setTime_client_wait(int time_client_wait) { this.time_client_wait = time_client_wait; }

    public boolean isFirst_start() { return first_start; }
    public void setFirst_start(boolean first_start) { this.first_start = first_start; }

    public int getSatelit_fix() { return satelit_fix; }
    public void setSatelit_fix(int satelit_fix) { this.satelit_fix = satelit_fix; }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    public double getLatitude_last() { return latitude_last; }
    public void setLatitude_last(double latitude_last) { this.latitude_last = latitude_last; }

    public double getLongitude_last() { return longitude_last; }
    public void setLongitude_last(double longitude_last) { this.longitude_last = longitude_last; }

    /** Last fix as a new LatLng; 0,0 = unknown. */
    public NavigationApps.LatLng getCurrentPosition() { return new NavigationApps.LatLng(latitude, longitude); }

    public Location getLast_location() { return last_location; }
    public void setLast_location(Location last_location) { this.last_location = last_location; }

    public long get_Last_time() { return last_time; }
    public void set_Last_time(long last_time) { this.last_time = last_time; }

    /** Seconds of the day. */
    public long get_time_start_left_order() { return time_start_left_order; }
    /**
     * Stores seconds of the day as given; no range check is made.
     */
    public void set_time_start_left_order(long v) { this.time_start_left_order = v; }

    public int getData_clear() { return data_clear; }
    public void setData_clear(int data_clear) { this.data_clear = data_clear; }

    public int getLog_error() { return log_error; }
    public void setLog_error(int log_error) { this.log_error = log_error; }

    public int getTracker_type() { return tracker_type; }
    public void setTracker_type(int tracker_type) { this.tracker_type = tracker_type; }

    public int getT_time_wait() { return t_time_wait; }
    public void setT_time_wait(int t_time_wait) { this.t_time_wait = t_time_wait; }

    public int getT_time_client_wait() { return t_time_client_wait; }
    public void setT_time_client_wait(int t_time_client_wait) { this.t_time_client_wait = t_time_client_wait; }

    public int getT_speed_wait() { return t_speed_wait; }
    public void setT_speed_wait(int t_speed_wait) { this.t_speed_wait = t_speed_wait; }

    public int getT_downtime_add() { return t_downtime_add; }
    public void setT_downtime_add(int t_downtime_add) { this.t_downtime_add = t_downtime_add; }

    public int getT_round() { return t_round; }
    public void setT_round(int t_round) { this.t_round = t_round; }

    /**
     * Returns the multiplier as set; it is 1 until a setter call changes it.
     */
    public double get_dist_coef() { return dist_coef; }
    public void set_dist_coef(double dist_coef) { this.dist_coef = dist_coef; }

    public String getT_adv_downtime() { return t_adv_downtime; }
    public void setT_adv_downtime(String t_adv_downtime) { this.t_adv_downtime = t_adv_downtime; }

    public String getT_use_min_downtime_if_advance() { return t_use_min_downtime_if_advance; }
    public void setT_use_min_downtime_if_advance(String v) { this.t_use_min_downtime_if_advance = nn(v); }

    public String getDisp_start_price_after_stop() { return disp_start_price_after_stop; }
    public void setDisp_start_price_after_stop(String v) { this.disp_start_price_after_stop = nn(v); }

    public String getCorrect_summ() { return correct_summ; }
    public void setCorrect_summ(String correct_summ) { this.correct_summ = nn(correct_summ); }

    public boolean getCalc_time_waite_if_no_sattelites() { return calc_time_waite_if_no_sattelites; }
    public void setCalc_time_waite_if_no_sattelites(boolean v) { this.calc_time_waite_if_no_sattelites = v; }

    public boolean getCalc_dist_when_big_section() { return calc_dist_when_big_section; }
    public void setCalc_dist_when_big_section(boolean v) { this.calc_dist_when_big_section = v; }

    public boolean getCalc_dist_from_last_loc_by_road() { return calc_dist_from_last_loc_by_road; }
    public void setCalc_dist_from_last_loc_by_road(boolean v) { this.calc_dist_from_last_loc_by_road = v; }

    public boolean isPriceManually() { return priceManually; }
    public void setPriceManually(boolean priceManually) { this.priceManually = priceManually; }

    public boolean isMinPricePriorityBeforeDiscount() { return minPricePriorityBeforeDiscount; }
    public void setPriorityMinPriceBeforeDiscount(boolean v) { this.minPricePriorityBeforeDiscount = v; }

    public int getType_of_maximum_deviation_by_distance() { return type_of_maximum_deviation_by_distance; }
    public void setType_of_maximum_deviation_by_distance(int v) { this.type_of_maximum_deviation_by_distance = v; }

    public double getMaximum_deviation_in_width() { return maximum_deviation_in_width; }
    public void setMaximum_deviation_in_width(double v) { this.maximum_deviation_in_width = v; }

    public double getT_distance_round() { return t_distance_round; }
    public void setT_distance_round(double t_distance_round) { this.t_distance_round = t_distance_round; }

    public double getT_waiting_round() { return t_waiting_round; }
    public void setT_waiting_round(double t_waiting_round) { this.t_waiting_round = t_waiting_round; }

    public int getRound_type() { return round_type; }
    public void setRound_type(int round_type) { this.round_type = round_type; }

    public int getSecondsToShowNoClient() { return secondsToShowNoClient; }
    public void setSecondsToShowNoClient(int v) { this.secondsToShowNoClient = v; }

    // ================================================================ sounds / files

    /** Raw resource ids, slots: 0 new order, 1 orders apply, 2 message, 3 pre-order, 4 offline. */
    public ArrayList<Integer> getSound_list() { return sound_list; }

    /**
     * Each getter returns one of the fixed names declared above.
     */
    public String getF_setup() { return F_SETUP; }
    public String getF_login_setup() { return F_LOGIN_SETUP; }
    public String getF_message() { return F_MESSAGE; }
    public String getF_take_order() { return F_TAKE_ORDER; }
    public String getF_left_order() { return F_LEFT_ORDER; }
    public String getF_selected_sounds() { return F_SELECTED_SOUNDS; }
    public String getF_tarif_time() { return F_TARIF_TIME; }

    // ================================================================ payment / printer / cancel reasons

    /** The live, non-null list of payment systems. */
    public List<PayLink> getTaxiPayService() { return taxiPayService; }
    /** Adds one payment system (ServiceAction clears the list first). */
    public void setTaxiPayService(PayLink payLink) { if (payLink != null) taxiPayService.add(payLink); }

    /**
     * Never null, because setPaymentQueryParameter stores NONE for a null type.
     */
    public Payment getSelectedPaymentType() { return selectedPaymentType; }

    /**
     * Same as the two-argument form with no phone; for SMSLINK the phone parameter is then empty.
     */
    public void setPaymentQueryParameter(Payment type) {
        setPaymentQueryParameter(type, null);
    }

    /** Records the payment type and builds the pending payment request for the poller. */
    public void setPaymentQueryParameter(Payment type, String phone) {
        // Stores the type before the query is built, so getSelectedPaymentType matches the query
        // below.
        selectedPaymentType = type == null ? Payment.NONE : type;
        // With no followed order the id parameter is sent empty rather than as "null".
        String id = unpaidOrderId == null ? "" : unpaidOrderId;
        if (selectedPaymentType == Payment.CASH) {
            // Example: unpaidOrderId "42" gives "&pay_by_cash=1&id_unpaid_order=42".
            paymentQuery = "&pay_by_cash=1&id_unpaid_order=" + id;
        } else if (selectedPaymentType == Payment.SMSLINK) {
            // The phone is URL-encoded, so "+100" becomes "%2B100" and a space becomes "+"; a null
            // phone gives an empty value.
            paymentQuery = "&pay_sms_send=1&phone=" + urlEncode(phone == null ? "" : phone) + "&id_unpaid_order=" + id;
        } else {
            // NONE clears any earlier query, so nothing stays pending after the type is reset.
            paymentQuery = "";
        }
    }

    /** The pending payment fragment ("" when none). */
    public String getPaymentQuery() { return paymentQuery; }

    /**
     * null is stored as UNPAID; PAID makes isNeedPayment false whatever the unpaid table says.
     */
    public void setPaymentStatus(Pay status) { this.paymentStatus = status == null ? Pay.UNPAID : status; }

    /**
     * Starts following the payment of one order: stores the status query
     * ("&get_unpaid_status=1&id_unpaid_order=<id>") and forgets any earlier answer.
     */
    public void setQueryForPaymentStatus(String query) {
        // nn lets a null query count as empty, which isQueryUnpaidStatusEmpty reports as answered.
        queryForPaymentStatus = nn(query);
        // Dropping the old table and status means isNeedPayment is false until the new answer
        // arrives, as no row can be found.
        unpaidOrders = null;
        paymentStatus = Pay.UNPAID;
        String key = "id_unpaid_order=";
        // The id is whatever follows "id_unpaid_order=" up to the next '&' or the end. Example:
        // "&get_unpaid_status=1&id_unpaid_order=42&x=1" gives "42".
        int p = queryForPaymentStatus.indexOf(key);
        // If the key is absent, unpaidOrderId keeps its previous value.
        if (p >= 0) {
            String id = queryForPaymentStatus.substring(p + key.length());
            int amp = id.indexOf('&');
            unpaidOrderId = amp >= 0 ? id.substring(0, amp) : id;
        }
    }

    /**
     * The status query to send. While the followed order is still unpaid after an answer, the
     * query is sent again so the app learns when the client has paid.
     */
    public String getQueryForPaymentStatus() {
        // Only after setUnpaidOrders has emptied the query and the table still lists the order as
        // unpaid. Example: id "42" and row [9] "0" rebuild
        // "&get_unpaid_status=1&id_unpaid_order=42"; once [9] is "1" or the row is gone, "" is
        // returned.
        if (queryForPaymentStatus.isEmpty() && unpaidOrderId != null && isNeedPayment()) {
            return "&get_unpaid_status=1&id_unpaid_order=" + unpaidOrderId;
        }
        // Otherwise the stored query, "" or still pending, is returned unchanged.
        return queryForPaymentStatus;
    }

    /** True once the status query has been answered (or none is pending). */
    public boolean isQueryUnpaidStatusEmpty() { return queryForPaymentStatus.isEmpty(); }

    /** The unpaid_orders block (null = empty answer); an answer clears the pending query. */
    public void setUnpaidOrders(String[][] rows) {
        // A null table is allowed and reads as "no unpaid orders", so isNeedPayment turns false
        // and the status query stops being rebuilt.
        unpaidOrders = rows;
        // Clearing the query marks the request as answered; getQueryForPaymentStatus then decides
        // whether to ask again.
        queryForPaymentStatus = "";
    }

    /** The unpaid_orders row whose [0] is id, or null. */
    public String[] getUnpaidOrder(String id) {
        // With no table or no id there can be no match.
        if (unpaidOrders == null || id == null) return null;
        for (String[] row : unpaidOrders) {
            // Matches on column 0 only; if an id repeats, the first row wins.
            if (row != null && row.length > 0 && id.equals(row[0])) return row;
        }
        return null;
    }

    /**
     * True both when the table is missing and when it has no row for id.
     */
    public boolean isUnpaidOrdersEmptyOrNotExist(String id) { return getUnpaidOrder(id) == null; }

    /** True while the followed order is listed as unpaid ([9] != "1") and not marked PAID. */
    public boolean isNeedPayment() {
        // PAID set through setPaymentStatus overrides the table; with no followed order there is
        // nothing to pay.
        if (paymentStatus == Pay.PAID || unpaidOrderId == null) return false;
        String[] row = getUnpaidOrder(unpaidOrderId);
        // An order absent from the table is taken as needing no payment.
        if (row == null) return false;
        // Column 9 equal to "1" after trimming means paid. Example: " 1" means paid, "0" unpaid; a
        // row with 9 or fewer columns counts as unpaid.
        return !(row.length > 9 && row[9].trim().equals("1"));
    }

    public boolean isOnlyVisa() { return onlyVisa; }
    public void setOnlyVisa(boolean onlyVisa) { this.onlyVisa = onlyVisa; }

    public String getPrinterOutput() { return printerOutput; }
    public void setPrinterOutput(String printerOutput) { this.printerOutput = printerOutput; }

    public CancelReasons getCancelReasons() { return cancelReasons; }
    /**
     * A null table gives an empty CancelReasons, so the field stays non-null.
     */
    public void setCancelReasons(String[][] rows) { this.cancelReasons = rows == null ? new CancelReasons() : new CancelReasons(rows); }

    // ================================================================ UI / behaviour settings

    /** 1 = light theme, 0 = dark. */
    public int getStyle_light() { return style_light; }
    /**
     * Only 1 means light; any other value is treated as dark by the getter's rule.
     */
    public void setStyle_light(int style_light) { this.style_light = style_light; }

    public int getTextSize() { return textSize; }
    /**
     * Percent scale; 100 is the starting value.
     */
    public void setTextSize(int textSize) { this.textSize = textSize; }

    public int getNew_order_window_delay() { return new_order_window_delay; }
    public void setNew_order_window_delay(int v) { this.new_order_window_delay = v; }

    public int getMap_type() { return map_type; }
    public void setMap_type(int map_type) { this.map_type = map_type; }

    public String getMap_server_local() { return map_server_local; }
    public void setMap_server_local(String map_server_local) { this.map_server_local = map_server_local; }

    public String getMapslocalTiles() { return mapslocalTiles; }
    public void setMapslocalTiles(String mapslocalTiles) { this.mapslocalTiles = mapslocalTiles; }

    public float getDegrees() { return degrees; }

    public String getT_show_map_in_orders() { return t_show_map_in_orders; }
    public void setT_show_map_in_orders(String v) { this.t_show_map_in_orders = nn(v); }

    public String getT_show_toasts_about_new_orders() { return t_show_toasts_about_new_orders; }
    public void setT_show_toasts_about_new_orders(String v) { this.t_show_toasts_about_new_orders = nn(v); }

    public String getT_hide_orders_swipe() { return t_hide_orders_swipe; }
    public void setT_hide_orders_swipe(String v) { this.t_hide_orders_swipe = nn(v); }

    public String getT_show_tarif_prices() { return t_show_tarif_prices; }
    public void setT_show_tarif_prices(String v) { this.t_show_tarif_prices = nn(v); }

    public String getDisplay_new_order_window() { return display_new_order_window; }
    public void setDisplay_new_order_window(String v) { this.display_new_order_window = nn(v); }

    public String getD_take_order_confirm() { return d_take_order_confirm; }
    public void setD_take_order_confirm(String v) { this.d_take_order_confirm = nn(v); }

    public String getS_unit() { return s_unit; }
    public void setS_unit(String s_unit) { this.s_unit = nn(s_unit); }

    /** Never null; the setter takes the raw "t"/"f". */
    public Boolean getS_display_cost() { return s_display_cost; }
    /**
     * null or any value other than "t"/"T" stores false.
     */
    public void setS_display_cost(String v) { this.s_display_cost = "t".equalsIgnoreCase(v); }

    public Boolean getS_display_my_cost() { return s_display_my_cost; }
    public void setS_display_my_cost(String v) { this.s_display_my_cost = "t".equalsIgnoreCase(v); }

    public String getT_start_time_from_phoned() { return t_start_time_from_phoned; }
    public void setT_start_time_from_phoned(String v) { this.t_start_time_from_phoned = v; }

    public String getS_voice_lang() { return s_voice_lang; }
    public void setS_voice_lang(String s_voice_lang) { this.s_voice_lang = s_voice_lang; }

    /** Minute choices of the accept dialogs. */
    public String[] getButton() { return button; }
    public void setButton(String[] button) { this.button = button; }

    public String getBtn_cofee() { return btn_cofee; }
    public void setBtn_cofee(String btn_cofee) { this.btn_cofee = btn_cofee; }

    public String getBtn_cancel() { return btn_cancel; }
    public void setBtn_cancel(String btn_cancel) { this.btn_cancel = btn_cancel; }

    public String getBtn_pause() { return btn_pause; }
    public void setBtn_pause(String btn_pause) { this.btn_pause = btn_pause; }

    public String getBtn_reset() { return btn_reset; }
    public void setBtn_reset(String btn_reset) { this.btn_reset = nn(btn_reset); }

    public String getBtn_exit_car_line() { return btn_exit_car_line; }
    public void setBtn_exit_car_line(String v) { this.btn_exit_car_line = nn(v); }

    public String getBtn_exit() { return btn_exit; }
    public void setBtn_exit(String btn_exit) { this.btn_exit = btn_exit; }

    public int getAssign_order_dialog_type() { return assign_order_dialog_type; }
    public void setAssign_order_dialog_type(int v) { this.assign_order_dialog_type = v; }

    public String getAuto_calc_time_arriving() { return auto_calc_time_arriving; }
    public void setAuto_calc_time_arriving(String v) { this.auto_calc_time_arriving = nn(v); }

    public String getT_phone_driver_client() { return t_phone_driver_client; }
    public void setT_phone_driver_client(String v) { this.t_phone_driver_client = nn(v); }

    /** View visibility of the taximeter price views. */
    public int getTaximeterPriceVisible() { return taximeterPriceVisible ? View.VISIBLE : View.GONE; }
    /**
     * One flag drives two views: getTaximeterPriceVisible and getTaximeterStatusVisible always
     * return opposite values.
     */
    public void setTaximeterPriceVisible(boolean v) { this.taximeterPriceVisible = v; }

    /** View visibility of the status message shown instead of the price. */
    public int getTaximeterStatusVisible() { return taximeterPriceVisible ? View.GONE : View.VISIBLE; }

    public boolean isDriverCallsVisibleOnMap() { return driverCallsOnMapVisible; }
    public void setDriverCallsOnMapVisible(boolean v) { this.driverCallsOnMapVisible = v; }

    public boolean isVisBonDis() { return visBonDis; }
    public void setVisBonDis(boolean visBonDis) { this.visBonDis = visBonDis; }

    public boolean getOrder_View() { return order_View; }
    public void setOrder_View(boolean order_View) { this.order_View = order_View; }

    public boolean get_isRatings() { return isRatings; }
    public void set_isRatings(boolean v) { this.isRatings = v; }

    public boolean get_isCommentR() { return isCommentR; }
    public void set_isCommentR(boolean v) { this.isCommentR = v; }

    public boolean getUse_mon_to_bonus() { return use_mon_to_bonus; }
    public void setUse_mon_to_bonus(boolean v) { this.use_mon_to_bonus = v; }

    public String getHelpBtn() { return helpBtn; }
    public void setHelpBtn(String helpBtn) { this.helpBtn = helpBtn; }

    /**
     * null, "" and whitespace-only text all count as empty.
     */
    public boolean isHelpBtnEmpty() { return helpBtn == null || helpBtn.trim().isEmpty(); }

    public boolean isConfirmationRequired() { return confirmationRequired; }
    public void setConfirmationRequired(boolean v) { this.confirmationRequired = v; }

    public boolean isNextSectorRequired() { return nextSectorRequired; }
    public void setNextSectorRequired(boolean v) { this.nextSectorRequired = v; }

    public boolean isNextSectorDialogCancelable() { return nextSectorDialogCancelable; }
    public void setNextSectorDialogCancelable(boolean v) { this.nextSectorDialogCancelable = v; }

    public boolean isArrivalTimeRequired() { return arrivalTimeRequired; }
    public void setArrivalTimeRequired(boolean v) { this.arrivalTimeRequired = v; }

    public boolean isOrderCancelAllowed() { return orderCancelAllowed; }
    /**
     * Also drives isOnOrder_CancelVisible, which turns this flag into VISIBLE or GONE.
     */
    public void setOrderCancelAllowed(boolean v) { this.orderCancelAllowed = v; }

    /** View visibility of the cancel button of accepted orders. */
    public int isOnOrder_CancelVisible() { return orderCancelAllowed ? View.VISIBLE : View.GONE; }

    public boolean isAcceptOrderCancelAllowed() { return acceptOrderCancelAllowed; }
    public void setAcceptOrderCancelAllowed(boolean v) { this.acceptOrderCancelAllowed = v; }

    public boolean isOrderStateRequired() { return orderStateRequired; }
    public void setOrderStateRequired(boolean v) { this.orderStateRequired = v; }

    public boolean isDiscountActive() { return discountActive; }
    public void setDiscountActive(boolean v) { this.discountActive = v; }

    public String getDiscountUrl() { return discountUrl; }
    public void setDiscountUrl(String v) { this.discountUrl = nn(v); }

    /** "Fake-GPS check enabled"; the flag is also persisted in prefs gpspref/FakeGpsIsAllowed. */
    public boolean isFakeGpsAllowed(Context context) {
        // With a context the stored preference wins; the field is used only as the default when
        // the key is missing.
        if (context != null) {
            return context.getSharedPreferences("gpspref", Context.MODE_PRIVATE)
                    .getBoolean("FakeGpsIsAllowed", fakeGpsIsAllowed);
        }
        // Without a context the cached field is returned, loaded in onCreate or set later by
        // setFakeGpsIsAllowed.
        return fakeGpsIsAllowed;
    }
    /**
     * Changes only the in-memory field and writes no preference, so isFakeGpsAllowed with a
     * context can still return the stored value.
     */
    public void setFakeGpsIsAllowed(boolean v) { this.fakeGpsIsAllowed = v; }

    /** Gate of the GPS prompts in OrderActivity.onResume; always on. */
    public boolean get_my_fake_gps() { return true; }

    public String getWork_with_gps() { return work_with_gps; }
    public void setWork_with_gps(String work_with_gps) { this.work_with_gps = nn(work_with_gps); }

    /** km, 0 = off. */
    public double getRadius_filter() { return radius_filter; }
    /**
     * Changes only memory; onCreate reloads the value saved under FilterSetup on the next process
     * start.
     */
    public void setRadius_filter(double radius_filter) { this.radius_filter = radius_filter; }

    public double getAutoget_radius_filter() { return autoget_radius_filter; }
    public void setAutoget_radius_filter(double v) { this.autoget_radius_filter = v; }

    public String getT_allow_autoget_orders_in_radius() { return t_allow_autoget_orders_in_radius; }
    public void setT_allow_autoget_orders_in_radius(String v) { this.t_allow_autoget_orders_in_radius = nn(v); }

    /** Metres. */
    public int getdist_strt_order() { return dist_strt_order; }
    /**
     * Stored as given; no range check.
     */
    public void setdist_strt_order(int v) { this.dist_strt_order = v; }

    public int getReset_order() { return reset_order; }
    /**
     * Stored as given; 0 is the starting value.
     */
    public void setReset_order(int reset_order) { this.reset_order = reset_order; }

    /**
     * No getter; setTimeToSync reads this flag to decide whether to compare clocks at all.
     */
    public void setNeedTimeSync(boolean needTimeSync) { this.needTimeSync = needTimeSync; }

    /** Allowed clock difference in seconds. */
    public long getTimeSyncPeriod() { return timeSyncPeriod; }
    /**
     * Used as seconds by setTimeToSync; 0 or less switches the check off.
     */
    public void setTimeSyncPeriod(long timeSyncPeriod) { this.timeSyncPeriod = timeSyncPeriod; }

    /**
     * serverTime = epoch seconds (get_time block). True only when the sync check is on and the
     * device clock differs from it by more than getTimeSyncPeriod() seconds.
     */
    public boolean setTimeToSync(String serverTime) {
        // Returns false without parsing when the check is off, the period is not positive or there
        // is no server time.
        if (!needTimeSync || timeSyncPeriod <= 0 || serverTime == null) return false;
        long server;
        try {
            // trim lets padded numbers parse; text that is not a whole number returns false
            // instead of throwing.
            server = Long.parseLong(serverTime.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        // Integer division drops milliseconds, so both sides compare whole seconds.
        long device = System.currentTimeMillis() / 1000L;
        // Strictly greater than the period. Example: with a period of 60, a device clock 75
        // seconds behind or ahead gives true, while exactly 60 gives false.
        return Math.abs(device - server) > timeSyncPeriod;
    }

    /** URL-encoded "yyyy-MM-dd HH:mm:ssZ" of now (e.g. 2024-05-01 10:00:00+0300). */
    public String getTZtimeEncode() {
        // Locale.US keeps ASCII digits whatever the device locale, and Z adds the zone offset as a
        // sign and four digits; a new formatter is made on each call.
        String t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(new Date());
        // Encoding turns the space into "+", each ':' into "%3A" and a '+' offset sign into "%2B",
        // so the text is safe as a URL parameter.
        return urlEncode(t);
    }

    /**
     * Encodes as UTF-8 with URLEncoder rules: spaces become "+" and reserved characters become
     * %XX.
     */
    private static String urlEncode(String s) {
        try {
            // UTF-8 is supported on every Java platform, so the catch only meets the checked
            // exception's declaration.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // On that path the text is returned unencoded.
            return s;
        }
    }
}
