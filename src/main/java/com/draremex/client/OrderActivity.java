/*
 * Shows a driver three tabbed lists of orders: open orders, pre-orders and the driver's own
 * accepted orders. The lists are built from the string arrays held by the Global_vars application
 * object. In landscape, when enabled, a map also shows order markers and routes. A thread started
 * in onStart posts a message each second, and the handler then calls checkAndUpdate, check_service
 * and calculate, so the lists, tab counts, map overlays and tracker readouts are rebuilt from gv
 * on every tick. Taking an order, giving a cancel reason or asking to reach the passenger writes
 * query-string fragments into arrays held by gv, or opens another activity. OrderAdapter turns
 * OrderModel rows into list views and wires their buttons and swipe-to-hide gestures, and hidden
 * ids persist in shared preferences.
 */
package com.draremex.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draremex.data.Global_vars;
import com.draremex.dialogs.Dialog_order_accept;
import com.draremex.dialogs.Dialog_order_accept_adv;
import com.draremex.dialogs.Dialog_order_cancel_reason;
import com.draremex.dialogs.Dialogstar;
import com.draremex.map.MyTileSource;
import com.draremex.map.TileSourceMap;
import com.draremex.map.YandexTilesOverlay;
import com.draremex.other.Adapter_NewAdress;
import com.draremex.other.Calc;
import com.draremex.other.MockLocationUtils;
import com.draremex.other.NavigationApps;
import com.draremex.other.OrderContentUtil;
import com.draremex.other.Utilities;
import com.draremex.other.map.MyRoadManager;
import com.draremex.other.map.PointsAddress;
import com.draremex.pojo.classes.NewJsonOrder;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

/**
 * Several fields here pass state between click handlers and dialog callbacks. id_list, list_type
 * and id_order_select carry the chosen row from a click to onPrepareDialog and myClickListener.
 * The UI-thread handler and the adapters read gv and the lock lists that updateMyOrderList fills.
 */
public class OrderActivity extends BaseActivity {

	/**
	 * Name of the preferences file that keeps the set of hidden order ids under the key
	 * "ordersHide". initHideOrdersPrefsAndRead reads it, filterHiddenOrders reads it on each
	 * refresh, and saveHideOrdersToPrefsAndUpdateOrderList writes it.
	 */
	public static final String ORDERS_HIDE_PREF_NAME = "ORDERS_HIDE_PREF_NAME";
	
	/**
	 * Static and public, so other classes can check whether this screen is between onStart (true)
	 * and onStop (false).
	 */
	public static boolean activity_is_active = false;
	/**
	 * The application object, cast in onCreate. It is static so getContext can return it. Order
	 * arrays, request slots and settings are all read from and written to it.
	 */
	static Global_vars gv;
	private ListView listOrder, listPrOrder, listMyOrder;
	/**
	 * Tab 0 lists open orders, tab 1 pre-orders and tab 2 the driver's own orders. Click handlers
	 * test getCurrentTab() != 2 to tell offers from own orders.
	 */
	public static TabHost mTabHost;
	/**
	 * Id of the order last chosen. Click handlers set it, and onPrepareDialog overwrites it from
	 * the chosen row. myClickListener then puts it into the take request.
	 */
	String id_order_select;

	TextView tab, tab2, tab3;
	/**
	 * Built in onCreate on the UI thread. The timer thread only sends it empty messages, so every
	 * view change in handleMessage happens on the UI thread.
	 */
	Handler handelr;
	Marker startMarker;
	/**
	 * Loop flag of the timer thread. onStop clears it, so the thread leaves its loop at the next
	 * check.
	 */
	boolean active = true;
	Thread timer;

	/**
	 * Markers added for open orders in update_positions. An entry is removed together with its
	 * point when its order leaves both lists.
	 */
	List<Overlay> overlayList = new ArrayList<>();
	// для окна ожидания подачи
	ArrayList<String> waitTime = new ArrayList<>();

	TextView textTimeWaitOrder, textDistanceOrder, textSummOrder;
	/**
	 * distance_to_start_order is written for each locked own order in updateMyOrderList.
	 * distance_to_start_someorder and order_distance are written each time setViewText fills a
	 * distance view.
	 */
	double distance_to_start_order, distance_to_start_someorder = 0;
	String order_distance;

	/**
	 * 0 when the selection came from the open-order list and 1 when it came from pre-orders.
	 * onPrepareDialog picks the source array by it, and myClickListener queues a take request only
	 * for these two values.
	 */
	int list_type;

	// constants
	final int DIALOG_TAKE_ORDER = 1;

	/**
	 * Filled in step with is_locked_list by updateMyOrderList. For a locked own order it holds
	 * distance() times 1000 from the current position to the order's start, and 0.0 for others.
	 * Click handlers and getView compare gv.getdist_strt_order() with it.
	 */
	List<Double> is_locked_list_distance = new ArrayList<>();
	/**
	 * Per own order, true when its field 29 is "t". getView reads it at the row position to dim
	 * and disable the on-position controls.
	 */
	List<Boolean> is_locked_list = new ArrayList<>();
	/**
	 * Previous position, used by update_positions to work out the heading of the direction marker.
	 */
	double last_Lat, last_Lon;
	int id_list = 0;
	/**
	 * Set to 2 only when the landscape map is set up in onCreate. checkAndUpdate calls
	 * update_positions only in that case.
	 */
	int orientation = 0;
	/**
	 * True after onClickMyLocation and false after any map scroll. While true, update_positions
	 * moves the camera to the current position on each tick.
	 */
	boolean set_center = false;
	/**
	 * update_positions centres the map once, on the first tick that has a non-zero position and a
	 * map view, then clears this flag.
	 */
	boolean first_launch = true;
	/**
	 * Taken from the "multi_driver" intent extra. When true, onCreate opens the own-orders tab.
	 */
	boolean open_my_orders = false;

	
	/**
	 * Preferences holding the hidden ids. They must be loaded before filterHiddenOrders runs,
	 * because that method reads them without a null check.
	 */
	private SharedPreferences shPrefsOrdersHide;
	
	// для заказов, более которых не будет показываться 
	private Set<String> ordersHide = new HashSet<>();
	
	// для скрытых но пока еще не обработанных заказов 
	private Set<String> tempOrdersHide = new HashSet<>();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Путь к папке кэша
		String path = getCacheDir().getAbsolutePath();

		// Путь к папке osmdroid полученный выше
		File customFolder = new File(path, "osmdroid");

		// Меняем местоположение кэша для карт
		Configuration.getInstance().setOsmdroidBasePath(customFolder);

		// Имя файлового кэша
		File customFile = new File(customFolder.getAbsolutePath(), "tile");

		// Меняем местоположение файлового кэша
		Configuration.getInstance().setOsmdroidTileCache(customFile);

		// FLAG_KEEP_SCREEN_ON keeps the display lit for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// gv has to be set before the layout choice and the rest of onCreate, which read settings
		// and order arrays from it.
		gv = (Global_vars) this.getApplicationContext();

		super.onCreate(savedInstanceState);

		// Without extras the flag stays false. With extras a missing "multi_driver" key reads as
		// false.
		Bundle b = getIntent().getExtras();
		if (b == null) {
			open_my_orders = false;
		} else {
			open_my_orders = b.getBoolean("multi_driver");
		}

		// The hidden ids are loaded before the first checkAndUpdate, so hidden rows never show,
		// even for one frame.
		initHideOrdersPrefsAndRead();
		
		// The tracker layout adds three readouts in a digital-style font from assets. In the other
		// layout these fields stay null, and the Calc callbacks in calculate check for null before
		// writing.
		if (gv.isTracker_on() || gv.isTrackerActive()) {
			setContentView(R.layout.order_tracker_layout);
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/DS-DIGIB.TTF");
			textTimeWaitOrder = findViewById(R.id.textTimeWaitOrder);
			textDistanceOrder = findViewById(R.id.textDistanceOrder);
			textSummOrder     = findViewById(R.id.textSummOrder);
			textTimeWaitOrder.setTypeface(font);
			textDistanceOrder.setTypeface(font);
			textSummOrder.setTypeface(font);
		}else{
			setContentView(R.layout.order_layout);
		}

		// The light style swaps the screen background. Other style values keep the layout's own
		// background.
		if (gv.getStyle_light() == 1) {
			((LinearLayout) findViewById(R.id.ll_order)).setBackgroundResource(R.drawable.background_white);
		}
		
		// Each of the three lists gets its own OrderAdapter instance, so each keeps its own rows,
		// row layout and pre-order flag.
		listOrder = findViewById(R.id.listOrder);
		listOrder.setAdapter(new OrderAdapter(this));
		listOrder.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		listPrOrder = findViewById(R.id.listPrOrder);
		listPrOrder.setAdapter(new OrderAdapter(this));
		listPrOrder.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		listMyOrder = findViewById(R.id.listMyOrder);
		listMyOrder.setAdapter(new OrderAdapter(this));
		listMyOrder.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mTabHost = findViewById(android.R.id.tabhost);
		// The tab id is the tag given in setupTab, which is the localised tab name, so the title
		// follows the chosen tab.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				setTitle(tabId);
			}
		});
		// setup() must run before tabs are added to a TabHost found by id, so it comes before the
		// setupTab calls.
		mTabHost.setup();
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		setupTab(mTabHost, getString(R.string.tab_order), R.id.tab1, R.drawable.ic_tab_order);
		setupTab(mTabHost, getString(R.string.tab_pr_order), R.id.tab2, R.drawable.ic_tab_prorder);
		setupTab(mTabHost, getString(R.string.tab_my_order), R.id.tab3, R.drawable.ic_tab_myorder);
		
		// The tab label views have to exist before checkAndUpdate runs, since it writes the row
		// counts into them.
		tab = mTabHost.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tabsText);
		tab2 = mTabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tabsText);
		tab3 = mTabHost.getTabWidget().getChildTabViewAt(2).findViewById(R.id.tabsText);

		// The own-orders tab opens at once when own orders exist or gv asks for it. The request
		// flag is cleared so it acts only once.
		if (gv.getMy_order_list() != null || gv.getTab_new_order()) {
			mTabHost.setCurrentTab(2);
			gv.setTab_new_order(false);
		}

		// First fill of all lists before the timer starts. Tab sizes and labels below are applied
		// after it.
		checkAndUpdate();

		// Размер шрифта во всех вкладках
		for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
			TextView tv = mTabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsText);
			// The tab text size is 12 % of the text size setting. For example, a setting of 100
			// gives 12 sp.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 12 / 100);
			tv.setText(tv.getText(), TextView.BufferType.SPANNABLE);
		}

		// Убирать иконку с горизонтального экрана.
		if (this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the tab icons are hidden so the tabs take less height.
			for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {

				ImageView iv = mTabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsImage);
				iv.setVisibility(View.GONE);
			}
		}

		if (open_my_orders)
			mTabHost.setCurrentTab(2);

		// The layout may have no map view, so every later use of mMapView checks for null.
		mMapView = findViewById(R.id.map_order);

		// The map is shown only in landscape, when the setting is "t" and both coordinates are
		// non-zero. Otherwise orientation stays 0 and update_positions never runs.
		if (this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
				&& gv.getT_show_map_in_orders().equals("t")
				&&  (gv.getLatitude() != 0 && gv.getLongitude() != 0)) {
			orientation = 2;
			
			if (mMapView != null) {
				mMapView.setBuiltInZoomControls(true);
				mMapView.setMultiTouchControls(true);
				mMapView.setVisibility(View.VISIBLE);

				// osmdroid sends this user-agent value with its tile requests.
				Configuration.getInstance().setUserAgentValue("sample.drive");
				mMapView.setMapOrientation(gv.getDegrees());
				// Map type 2 installs a custom tile source (zoom 0 to 23, 256-pixel .png tiles,
				// four server templates) through its own provider and tiles overlay. Every other
				// type takes the source that TileSourceMap picks from gv.
				if (gv.getMap_type() == 2) { // YANDEX maps

					MyTileSource yandexTileSource = new MyTileSource("YandexMap", 0, 23, 256, ".png",
							"http://vec01.maps.yandex.net/tiles?l=map&v=2.28.0&x={x}&y={y}&z={z}&lang=ru-RU",
							"https://vec02.maps.yandex.net/tiles?l=map&v=2.26.0-0&x={x}&y={y}&z={z}",
							"https://vec03.maps.yandex.net/tiles?l=map&v=2.26.0-0&x={x}&y={y}&z={z}",
							"https://vec04.maps.yandex.net/tiles?l=map&v=2.26.0-0&x={x}&y={y}&z={z}");
					MapTileProviderBasic provider = new MapTileProviderBasic(this.getApplicationContext());
					provider.setTileSource(yandexTileSource);
					YandexTilesOverlay yandexTilesOverlay = new YandexTilesOverlay(provider, this.getApplicationContext());
					mMapView.getOverlayManager().setTilesOverlay(yandexTilesOverlay);
				} else {
					mMapView.setTileSource(new TileSourceMap(gv).getTileSourceMap());
				}

				// Any touch on the map stops the handler from re-centring on each tick and shows
				// the my-location control. onClickMyLocation turns following back on.
				mMapView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						autoCamera = false;
						findViewById(R.id.my_location).setVisibility(View.VISIBLE);
						return onTouchEvent(event);
					}
				});
				
				MapController mapController = (MapController) mMapView.getController();
				// The map starts at zoom 15, centred on the current position.
				mapController.setZoom(15);
				GeoPoint startPoint = new GeoPoint(gv.getLatitude(), gv.getLongitude());
				mapController.setCenter(startPoint);

				// The direction marker is anchored at its centre so that turning its icon in
				// update_positions rotates it in place. It has no info window, so tapping it opens
				// nothing.
				startMarker = new Marker(mMapView);
				startMarker.setIcon(getResources().getDrawable(R.drawable.direction));
				startMarker.setPosition(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
				startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
				startMarker.setInfoWindow(null);
				mMapView.getOverlays().add(startMarker);
				mMapView.invalidate();

				if (gv.getLatitude() != 0 && gv.getLatitude() != 0)
					mapController.animateTo(new GeoPoint(gv.getLatitude(), gv.getLongitude()));

				// The points collection for order markers is created only together with the map.
				points = new PointsAddress(gv);

				// Scroll events come through a 100 ms delayed listener. A scroll clears
				// set_center, so the map stops following the driver after a manual pan.
				mMapView.addMapListener(new DelayedMapListener(new MapListener() {
					@Override
					public boolean onScroll(final ScrollEvent e) {
						set_center = false;
						return true;
					} @Override
					public boolean onZoom(final ZoomEvent e) {
						return true;
					}}, 100));
			}

		} else if (this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			if (mMapView != null)
				mMapView.setVisibility(View.GONE);
			
			RelativeLayout main = findViewById(R.id.layout_map_order);
			if (main != null) {
				main.setVisibility(View.GONE);
			}
		}
		
		// One message arrives per second from the timer thread. Each one refreshes the lists, may
		// restart the service, updates the tracker readouts and, unless the user has touched the
		// map, moves the camera to the current position.
		handelr = new Handler() {
			public void handleMessage(Message msg) {
				checkAndUpdate();
				check_service();
				calculate();

				if (autoCamera && mMapView != null)
					mMapView.getController().animateTo(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
			}
		};

		// With confirmation off ("f"), the take request goes into the first null slot of
		// gv.getURL_set_order_list(). Slots fill from the front, and the first null marks the end
		// of the queue. Otherwise the DIALOG_TAKE_ORDER confirmation decides.
		listPrOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// These two fields let onPrepareDialog find the row in gv.getPr_order_list() if
				// the confirmation dialog is shown.
				list_type = 1;
				id_list = position;
				OrderModel item = ((OrderAdapter) listPrOrder.getAdapter()).getItem(position);
				if (gv.getD_take_order_confirm().equals("f")) {
					id_order_select = item.getIdOrder();
					int i = 0;
					while (gv.getURL_set_order_list()[i] != null) {
						i++;
					}
					gv.getURL_set_order_list()[i] = "&set_order=1&id_order=" + id_order_select;
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.t_responded_order) + "\n" + item.getNameOrder(), Toast.LENGTH_LONG);

					// toast.getView() can return null. In that case the message keeps its default
					// size.
					ViewGroup group = (ViewGroup) toast.getView();
					if (group != null) {
						TextView messageTextView = (TextView) group.getChildAt(0);
						messageTextView.setTextSize(23);
					}
					toast.show();

				} else
					showDialog(DIALOG_TAKE_ORDER);
			}
		});

		// The background service is started from here only when gv reports it as not working (0).
		if (gv.getWork_service() == 0) {
			startService(new Intent(this, ServiceAction.class));
		}

		if (gv.isTracker_on()) {
			calculate();
		}

		// The rating dialog opens when the "StarDialog" preferences flag comments and hold an
		// order id other than "-1". With an active order, it opens only if the active order's
		// first field differs from the last rated order in gv, which is then set to the saved id.
		SharedPreferences prefs = getSharedPreferences("StarDialog", MODE_PRIVATE);
		String id_order = prefs.getString("id_star_order", "-1");
		boolean iscomments = prefs.getBoolean("isComments", false);
		gv.set_last_order_adress(prefs.getString("id_star_order_name", "-1"));
		if (gv.getMy_order_active() == null) {
			if (iscomments && !id_order.equals("-1")) {
				gv.set_last_order(id_order);
				Intent intent = new Intent(this, Dialogstar.class);
				startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		} else {
			if (iscomments && !id_order.equals("-1")) {
				if (!gv.getMy_order_active()[0].equals(gv.get_last_order())) {
					gv.set_last_order(id_order);
					Intent intent = new Intent(this, Dialogstar.class);
					startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}

			}
		}
	}
	
	/**
	 * Results other than RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// For the client-in and on-position screens an OK result calls finish(). Execution
			// still goes on to the REASON_VALUE check below.
			if (requestCode == ClientInActivityMyOrder.REQUEST_CODE_OK || requestCode == OnPositionActivity.REQUEST_CODE_OK) {
				finish();
			} else if (requestCode != Dialog_order_cancel_reason.REQUEST_CODE_OK) {
				return;
			}

			// Missing result data is treated as an empty bundle, so the key check below simply
			// fails.
			Bundle extras = data != null ? data.getExtras() : new Bundle();
			if (extras != null && extras.containsKey("REASON_VALUE")) {
				String reasonValue = extras.getString("REASON_VALUE");
				int i = 0;
				// Finds the first free slot in the take-order array but stops at the last index,
				// so i never passes length - 1. For example, with 5 slots and slots 0 to 2 in use,
				// i ends at 3. With all slots in use, the last one is written.
				while (gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1) {
					i++;
				}

				// The reason value is appended directly after "&take_order=5", with no separator
				// added here.
				gv.getURL_take_order_list()[i] = "&take_order=5" + reasonValue;

				// The matching slot of the id array gets a random number from 0 to 998.
				gv.getURL_take_order_id_list()[i] = String.valueOf(new Random().nextInt(999));
			}
		}
	}
	
	/**
	 * The in-memory set is replaced only when the key exists, so an empty preferences file leaves
	 * ordersHide as it was.
	 */
	private void initHideOrdersPrefsAndRead() {
		shPrefsOrdersHide = getSharedPreferences(ORDERS_HIDE_PREF_NAME, MODE_PRIVATE);
		if (shPrefsOrdersHide.contains("ordersHide")) {
			// A copy: the set that preferences return must not be changed in place.
			ordersHide = new HashSet<>(shPrefsOrdersHide.getStringSet("ordersHide", null));
		}
	}
	
	/**
	 * Moves the id from the pending set to the kept set and writes it with commit(), which waits
	 * until it is stored. It then refreshes, so filterHiddenOrders removes the row at once.
	 */
	private void saveHideOrdersToPrefsAndUpdateOrderList(String id) {
		if (shPrefsOrdersHide == null) {
			initHideOrdersPrefsAndRead();
		}
		ordersHide.add(id);
		tempOrdersHide.remove(id);
		shPrefsOrdersHide.edit().putStringSet("ordersHide", ordersHide).commit();
		checkAndUpdate();
	}
	/**
	 * Takes the hidden ids straight from preferences; the local variable hides the field of the
	 * same name. It returns without change when there are no open orders or no stored set.
	 * Otherwise it replaces gv's open-order list with a copy that drops every row whose field 0 is
	 * hidden. For example, ids 7, 8, 9 with {8} hidden leave rows 7 and 9. Pre-orders and own
	 * orders are not filtered here.
	 */
	public void filterHiddenOrders() {

		ArrayList<String[]> filterOrders = new ArrayList<>();
		String[][] orders = gv.getOrder_list();
		Set<String> ordersHide = shPrefsOrdersHide.getStringSet("ordersHide", null);

		if (orders == null || orders.length == 0 || ordersHide == null)
			return;
		
		for (int i = 0; i < orders.length; i++) {
			String id = orders[i][0];
			boolean isHidden = ordersHide.contains(id);
			if (!isHidden) {
				filterOrders.add(orders[i]);
			}
		}
	
		String[][] result = new String[filterOrders.size()][];
		for (int i = 0; i < result.length; i++) {
			result[i] = filterOrders.get(i);
		}
		gv.setOrder_list(result);
	}
	
	/**
	 * When gv.getWork_application() is 1 and more than 10 000 ms have passed since
	 * gv.getTime_service(), the service is stopped, started again, and the time stamp reset. With
	 * one tick per second, this screen restarts it at most once every 10 s.
	 */
	private void check_service() {
		if (gv.getWork_application() == 1 && System.currentTimeMillis() - gv.getTime_service() > 10000) {
			stopService(new Intent(this, ServiceAction.class));
			startService(new Intent(this, ServiceAction.class));
			gv.setTime_service(System.currentTimeMillis());
		}
	}

	/**
	 * True while the camera follows the driver on each tick. A map touch clears it and
	 * onClickMyLocation sets it.
	 */
	boolean autoCamera = true;

	/**
	 * set_center is set even without a position fix. The camera jump, the hiding of the control
	 * and the return to following happen only when both coordinates are non-zero.
	 */
	public void onClickMyLocation(View view) {
		set_center = true;
		if (gv.getLatitude() != 0 && gv.getLongitude() != 0) {
			mMapView.getController().animateTo(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
			findViewById(R.id.my_location).setVisibility(View.INVISIBLE);
			autoCamera = true;
		}
	}

	/**
	 * The tag doubles as the tab title that onTabChanged passes to setTitle, and cont is the id of
	 * the view the tab shows.
	 */
	private void setupTab(final TabHost tab, final String tag, final int cont, final int img) {
		View tabview = createTabView(tab.getContext(), tag, img);
		TabHost.TabSpec tabSpec = tab.newTabSpec(tag).setIndicator(tabview);
		tabSpec.setContent(cont);
		tab.addTab(tabSpec);
	}

	/**
	 * Inflates a tab indicator with the given label and icon. In any style other than light, the
	 * icon is tinted white.
	 */
	private View createTabView(final Context context, final String text, final int img) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
		tv.setText(text);
		iv.setImageResource(img);
		if (gv.getStyle_light() != 1) {
			iv.setColorFilter(Color.WHITE);
		}
		return view;
	}

	/**
	 * Returns the application object saved by the last onCreate, or null if no instance has been
	 * created yet.
	 */
	public static Context getContext() {
		return gv;
	}

	/**
	 * Managed dialogs are built once per id. An empty message is set so the dialog has a message
	 * view that onPrepareDialog can fill each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TAKE_ORDER) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.t_ask_get_order);
			adb.setMessage("");
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setPositiveButton(R.string.btn_yes, myClickListener);
			adb.setNegativeButton(R.string.btn_no, myClickListener);
			return adb.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Only the positive button acts. For list_type 0 or 1, it puts "&set_order=1&id_order=" plus
	 * id_order_select into the first null slot of gv.getURL_set_order_list(). The negative button
	 * only closes the dialog.
	 */
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				if (list_type == 0 || list_type == 1) {
					int i = 0;
					while (gv.getURL_set_order_list()[i] != null) {
						i++;
					}
					gv.getURL_set_order_list()[i] = "&set_order=1&id_order=" + id_order_select;
				}

				break;
			}
		}
	};

	/**
	 * Runs before each showing of the take dialog. It builds the message from row id_list: field
	 * 2, then " - " and field 3 when non-empty, then a new line and field 4. Pre-orders also add
	 * field 5. For example, fields "12", "", "Oak St", "Park", "2 bags" give "Oak St - Park\n2
	 * bags" and select id "12".
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TAKE_ORDER:
		
			try {
				if (list_type == 0) {
					String[][] order_list = gv.getOrder_list();
					dialog.setTitle(R.string.t_ask_get_order);
					// Each break leaves the message and id_order_select from the previous showing.
					// Any exception is only logged, with the same result.
					if (order_list == null || order_list.length == 0)
						break;
					if (order_list[id_list] == null)
						break;
					if (order_list[id_list].length < 3 || order_list[id_list][2] == null)
						break;
					String txt = order_list[id_list][2];
					if (order_list[id_list][3].length() > 0)
						txt = txt + " - " + order_list[id_list][3];
					if (order_list[id_list][4].length() > 0)
						txt = txt + "\n" + order_list[id_list][4];
					((AlertDialog) dialog).setMessage(txt);
					id_order_select = order_list[id_list][0];
				} else if (list_type == 1) {
					String[][] pr_order_list = gv.getPr_order_list();
					dialog.setTitle(R.string.t_ask_get_order);
					if (pr_order_list == null || pr_order_list.length == 0)
						break;
					if (pr_order_list[id_list] == null)
						break;
					if (pr_order_list[id_list].length < 3 || pr_order_list[id_list][2] == null)
						break;
					String txt = pr_order_list[id_list][2];
					if (pr_order_list[id_list][3].length() > 0)
						txt = txt + " - " + pr_order_list[id_list][3];
					if (pr_order_list[id_list][4].length() > 0)
						txt = txt + "\n" + pr_order_list[id_list][4];
					if (pr_order_list[id_list][5].length() > 0)
						txt = txt + "\n" + pr_order_list[id_list][5];
					((AlertDialog) dialog).setMessage(txt);
					id_order_select = pr_order_list[id_list][0];
				}
			} catch (Exception e) {
				Log.e("OrderActivity", "Error: " + e.getMessage());
			}
			break;
		}
	}

	/**
	 * Each start makes a new timer thread. It sleeps one second and then posts an empty message,
	 * for as long as active is true.
	 */
	@Override
	public void onStart() {
		active = true;
		activity_is_active = true;

		timer = new Thread(new Runnable() {

			@Override
			public void run() {

				while (active) {
					try {
						TimeUnit.SECONDS.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handelr.sendEmptyMessage(0);
				}
			}
		});
		timer.start();

		super.onStart();
	}

	/**
	 * Both flags are cleared before the interrupt, so the woken thread leaves its loop. timer is
	 * dropped so the next onStart makes a fresh thread.
	 */
	@Override
	public void onStop() {
		active = false;
		activity_is_active = false;

		if (timer != null && !timer.isInterrupted())
			timer.interrupt();

		timer = null;

		super.onStop();
	}

	@Override
	public void onResume() {
		// Hidden ids are re-read on each resume, so ids saved while the screen was away are used
		// on the next refresh.
		initHideOrdersPrefsAndRead();
		MenuActivity.writeLastActivity(this.getBaseContext(), OrderActivity.class);
		
		// The GPS and mock-location checks below run only when gv.get_my_fake_gps() is true.
		if (gv.get_my_fake_gps()) {
			boolean GpsStatus = false;
			LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Checks that GPS is on while gv still asks for the check. Choosing cancel ends the
			// screen unless gv.getWork_with_gps() is "t", in which case the check is turned off
			// for later resumes.
			if (gv.need_check_work_with_gps) {

				String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
				if (service != null) {
					if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						GpsStatus = true;
					}
				}

				// This second read replaces the first. If service is null the call throws, the
				// exception is printed, and GpsStatus keeps the value set above.
				try {
					GpsStatus = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// On versions above R, only the GPS provider state decides. On older versions, the
				// LOCATION_PROVIDERS_ALLOWED setting must also contain "gps".
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
					if (!GpsStatus) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
						alertDialogBuilder.setMessage(getResources().getString(R.string.t_turn_on_gps));
						alertDialogBuilder.setPositiveButton(getResources().getString(R.string.btn_setup_gps), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						});

						alertDialogBuilder.setNegativeButton(getString(R.string.btn_cancel2), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (!gv.getWork_with_gps().equals("t")) {
									finish();
								} else {
									gv.need_check_work_with_gps = false;
								}
							}
						});
						alertDialogBuilder.setCancelable(false);
						alertDialogBuilder.show();
					}
				} else if (!GpsStatus || provider == null || !provider.contains("gps")) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setMessage(getResources().getString(R.string.t_turn_on_gps));
					alertDialogBuilder.setPositiveButton(getResources().getString(R.string.btn_setup_gps), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					});

					alertDialogBuilder.setNegativeButton(getString(R.string.btn_cancel2), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (!gv.getWork_with_gps().equals("t")) {
								finish();
							} else {
								gv.need_check_work_with_gps = false;
							}
						}
					});

					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.show();
				}
			}
			// Mock location counts as detected when the developer setting is on or, failing that,
			// when the last GPS fix is flagged as mock. Detection stops HTTP updates in gv and
			// shows a dialog that cannot be dismissed without opening developer settings.
			if (gv.isFakeGpsAllowed(this)) {
				boolean isMockLocation = MockLocationUtils.isMockLocationEnabled(this);
				if(!isMockLocation){
					Location currentLocation = null;
					if(service != null){
						currentLocation = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
					isMockLocation = MockLocationUtils.isMockLocation(currentLocation);
				}
				if (isMockLocation) {
					gv.setUpdate_http(false);
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setMessage(R.string.mock_location_message);
					dialog.setCancelable(false);
					dialog.setPositiveButton(getResources().getString(R.string.btn_setup_gps), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
							paramDialogInterface.dismiss();

						}
					});
					dialog.show();

				}
			}
		}
		
		super.onResume();
	}

	public void btn_close_Click(View v) {
		finish();
	}

	/**
	 * Opens the tracker screen, reusing an existing instance if one is in the task, with
	 * "try_switch_to_next_sector" false, and closes this screen.
	 */
	public void openTrackerClick(View v) {
		Intent in = new Intent(this, TrackerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		in.putExtra("try_switch_to_next_sector", false);
		startActivity(in);
		finish();
	}

	/**
	 * The order matters: hidden rows are removed from gv first, so the open-order list built below
	 * never shows them.
	 */
	private void checkAndUpdate() {

		//Скрытие заказа из списка между обновлениями
		filterHiddenOrders();
		
		// The counts are read from the adapters before the lists are rebuilt, so each label shows
		// the rows drawn since the previous tick.
		tab.setText(getString(R.string.tab_order) + " (" + Integer.toString(listOrder.getCount()) + ")");
		tab2.setText(getString(R.string.tab_pr_order) + " (" + Integer.toString(listPrOrder.getCount()) + ")");
		tab3.setText(getString(R.string.tab_my_order) + " (" + Integer.toString(listMyOrder.getCount()) + ")");

		// Open orders and pre-orders share one builder; the flag picks field 17 or field 18 as the
		// cost marker and is kept by the adapter.
		updateOrderList(listOrder, gv.getOrder_list(), false);
		updateOrderList(listPrOrder, gv.getPr_order_list(), true);
		updateMyOrderList(listMyOrder, gv.getMy_order_list());
		check_my_order();

		// A new-order flag in gv switches to the own-orders tab once, but only when own orders
		// exist, and is then cleared.
		if (gv.getNew_order() && gv.getMy_order_list() != null) {
			gv.setNew_order(false);
			mTabHost.setCurrentTab(2);
		}
		if (orientation == 2)
			update_positions();

	}

	/**
	 * Returns atan2(y - last_y, x - last_x) in degrees, moved into 0 to 360. update_positions
	 * passes latitude as x and longitude as y, so a pure latitude increase gives 0, a longitude
	 * increase gives 90, and a result of -90 becomes 270.
	 */
	public double getAngle(double x, double y, double last_x, double last_y) {
		double angle = Math.toDegrees(Math.atan2(y - last_y, x - last_x));
		if (angle < 0)
			angle += 360;
		return angle;
	}

	/**
	 * Returns a new bitmap rotated by angle degrees, with filtering. For angles that are not
	 * multiples of 90 it is larger than the source, because it holds the rotated bounds.
	 */
	public static Bitmap RotateMyBitmap(Bitmap bitmap, float angle) {
		Matrix m = new Matrix();
		m.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/**
	 * waypoints is refilled for each own order drawn. waypoints2 is appended to by the route code
	 * in update_positions, both here and in its worker thread.
	 */
	ArrayList waypoints = new ArrayList();
	ArrayList waypoints2 = new ArrayList();
	
	/**
	 * The marker icon is rotated only when the heading is above 0. An unchanged position gives
	 * atan2(0, 0) = 0, so the last icon stays. last_Lat and last_Lon are updated before the marker
	 * moves.
	 */
	private void update_positions() {
		if (gv.getLatitude() != 0 && gv.getLongitude() != 0) {
			double angle = getAngle(gv.getLatitude(), gv.getLongitude(), last_Lat, last_Lon);
			last_Lat = gv.getLatitude();
			last_Lon = gv.getLongitude();
			if (angle > 0) {
				Bitmap bitmap = RotateMyBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.direction), (float) angle);
				BitmapDrawable bd=new BitmapDrawable(getResources(), bitmap);
				if(startMarker != null)
					startMarker.setIcon(bd);
			}
			if(startMarker != null)
				startMarker.setPosition(new GeoPoint(last_Lat, last_Lon));
			mMapView.invalidate();
		}
		// Follows the driver while set_center is true; a map scroll clears it.
		if (set_center) {
			if (gv.getLatitude() != 0 && gv.getLatitude() != 0){
				if(mMapView != null)
					mMapView.getController().animateTo(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
			}
		}
		
		// first_launch is cleared only once the map view exists, so the one-time centring waits
		// for both a position and a map.
		if (first_launch) {
			if (gv.getLatitude() != 0 && gv.getLatitude() != 0){
				if(mMapView !=null){
					mMapView.getController().animateTo(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
					first_launch = false;	
				}
			}
			
		}
		
		String[][] order_list;
		String[][] my_order_list;

		// With both lists gone, all points are removed from last to first, so each index stays
		// valid while the list shrinks.
		if (gv.getOrder_list() == null && gv.getMy_order_list() == null) {
			int size = points != null ? points.size() : 0;
			for (int i = 0; i < size; i++) {
				points.remove((size - i) - 1,mMapView);
			}
		} else {
			order_list = gv.getOrder_list();
			my_order_list = gv.getMy_order_list();

			// A point stays only while its id is the first field of some row in the open or own
			// orders.
			for (int i = 0; i < points.size(); i++) {

				if (!check_remove(points.getIndex(i))) {
					// overlayList holds the point's own marker, so both drop that object; the next
					// point moves into index i, which is checked again.
					overlayList.remove(points.get(i));
					points.remove(i--, mMapView);
				}
			}

			// Open orders get markers only when field 13 is "5" or "4", fields 8 and 9 hold
			// non-zero coordinates, and a last-known position exists.
			if (order_list != null) {
				for (int i = 0; i < order_list.length; i++) {
					if (order_list[i].length > 13
							&& (order_list[i][13].equals("5") || order_list[i][13].equals("4"))
							&& Double.parseDouble(order_list[i][8]) != 0
							&& Double.parseDouble(order_list[i][9]) != 0 && gv.getLatitude_last() != 0
							&& gv.getLongitude_last() != 0) {

						String id_order = order_list[i][0];

						String contact = "";
						String order_time = "";
						String name = "";
						String street_add = "";

						// The marker label is cut from field 2. For example, "x*y* Oak 12:ab cd"
						// loses text up to two '*' marks, then a leading space, and keeps 4
						// characters: "Oak ". The contact is the text after ':' up to the first
						// space, at most 4 characters: "ab". A name left empty throws at
						// substring(0, 1), and the catch clears it.
						try {
							if (order_list[i][2].length() > 4) {
								street_add = order_list[i][2];
								order_time = order_list[i][4];
								name = order_list[i][2];
								if (name.contains("*"))
									name = name.substring(name.indexOf("*") + 1);
								if (name.contains("*"))
									name = name.substring(name.indexOf("*") + 1);
								if (name.substring(0, 1).equals(" "))
									name = name.substring(1);
								if (name.length() > 4)
									name = name.substring(0, 4);
								if (order_list[i][2].indexOf(":") > 0) {
									contact = order_list[i][2].substring(
											order_list[i][2].indexOf(":") + 1,
											order_list[i][2].length());
								}
								if (contact.indexOf(" ") > 0)
									contact = contact.substring(0, contact.indexOf(" "));
								if (contact.length() > 4)
									contact = contact.substring(0, 4);
							} else {
								name = order_list[i][2];
							}
						} catch (Exception e) {
							name = "";
						}

					
						double lattitude = Double.parseDouble(order_list[i][8]);
						double longitude = Double.parseDouble(order_list[i][9]);
						if (id_order == null || name == null || contact == null
								|| street_add == null || order_time == null
								|| mMapView == null)
							continue;

						// A new id gets a marker added to the map and to overlayList; errors while
						// adding are ignored. A known id only gets its icon and position updated.
						if (points.getIndex(id_order) == -1) {

							try {
								points.addPoint(mMapView, id_order, name,
										contact, street_add, order_time, Icon("1"), "1",
										new GeoPoint(lattitude, longitude));
								Overlay overlay = points.get(points.size() - 1);
								mMapView.getOverlays()
										.add(overlay);
								overlayList.add(overlay);
							} catch (Exception e) {

							}
						} else {
							points.update(id_order, Icon("1"), "1",
									new GeoPoint(lattitude, longitude));

						}

					}
				}
			}
			// Own orders use their own field layout: status in field 18 ("5" or "4") and
			// coordinates in fields 7 and 8. They are drawn only in landscape.
			if (my_order_list != null) {
				for (int i = 0; i < my_order_list.length; i++) {

					if (my_order_list[i].length > 19
							&& (my_order_list[i][18].equals("5") || my_order_list[i][18]
									.equals("4"))
							&& (Double.parseDouble(my_order_list[i][7]) != 0
									&& Double.parseDouble(my_order_list[i][8]) != 0 && gv
									.getLatitude_last() != 0 && gv.getLongitude_last() != 0)) {

						String id_order = my_order_list[i][0];

						double lattitude = Double.parseDouble(my_order_list[i][7]);
						double longitude = Double.parseDouble(my_order_list[i][8]);

						if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
							try {
								if (mMapView == null)
									continue;
								if (points.getIndex(id_order) == -1) {

									try {
										points.addPoint(
												mMapView,
												id_order,
												"",
												"",
												"",
												"",
												Icon("2"),
												"2",
												new GeoPoint(lattitude,
														longitude));

										// Points for the map type 4 router: the current position
										// only when both coordinates are above 0, then the order's
										// point under the same rule.
										List<String> coordinates = new ArrayList<>();
										if(gv.getLatitude() > 0 && gv.getLongitude() > 0)
											coordinates.add(gv.getLatitude() + "," + gv.getLongitude());
										if (Float.valueOf(my_order_list[i][7]) > 0
												&& Float.valueOf(my_order_list[i][8]) > 0) {
											
											coordinates.add(my_order_list[i][7] + "," + my_order_list[i][8]);
										}
										Polyline[] polylines = {new Polyline(mMapView),new Polyline(mMapView)};
										polylines[0].setId("customer");
										polylines[1].setId("customer");


										final RoadManager roadManager = new OSRMRoadManager(this.getApplicationContext());
										final RoadManager roadManager2;
										roadManager2 = new OSRMRoadManager(this.getApplicationContext());

										// waypoints is reset to the current position and the
										// pickup.
										waypoints.clear();
										GeoPoint startPoint = new GeoPoint(gv.getLatitude(), gv.getLongitude());
										waypoints.add(startPoint);
										GeoPoint endPoint = new GeoPoint(Double.parseDouble(my_order_list[i][7]), Double.parseDouble(my_order_list[i][8]));
										waypoints.add(endPoint);
										// The worker gets its own copy; the next own order refills waypoints.
										final ArrayList<GeoPoint> toClient = new ArrayList<>(waypoints);

										// The pickup also goes into waypoints2, which the worker
										// extends with the order's later points.
										waypoints2.add(endPoint);
										final Road[] road = new Road[1];
										final Road[] road2 = new Road[1];

										// Field 28 holds a bracketed list of "lat,lon" pairs.
										// Cutting off the outer brackets and splitting on "],["
										// turns "[[1,2],[3,4],[5,6]]" into "[1,2", "3,4" and
										// "5,6]". The loop below skips the first entry, which is
										// the pickup.
										String intermidints = my_order_list[i][28].substring(1, my_order_list[i][28].length() - 1);
										String[] waypoints2Str = intermidints.split("\\],\\[");
										final String orderId = my_order_list[i][0];

										// The route is built only once per order id. The entry put
										// into pathOverlay is what keeps the next ticks from
										// building it again.
										if (pathOverlay.get(Integer.valueOf(orderId)) == null) {
												// Map type 4: the server's own router draws the
												// way to the pickup.
												if (gv.getMap_type() == 4)
													new MyRoadManager(new ArrayList<>(coordinates), polylines[0]::addPoint).execute(gv);
												// getRoad sends a network request, so both routes
												// are built on a worker thread rather than the UI
												// thread.
												new Thread() {
													@Override
													public void run() {
														if (gv.getMap_type() != 4) {
														road[0]=roadManager.getRoad(toClient);
                                                        // buildRoadOverlay returns a new Polyline, which
                                                        // replaces the one made above.
                                                        polylines[0] = RoadManager.buildRoadOverlay(road[0]);
                                                        polylines[0].setPoints(polylines[0].getPoints());
														}
														polylines[0].setColor(Color.parseColor("#33a8ff"));
														polylines[0].setWidth(8);
														mMapView.getOverlays().add(polylines[0]);
														// Both puts use the same key, so pathOverlay ends up
														// holding the red line for this order.
														pathOverlay.put(Integer.valueOf(orderId), polylines[0]);

														// The red line follows waypoints2 as it is when the
														// worker reaches this call.
														road2[0] = roadManager2.getRoad(waypoints2);
														polylines[1] = RoadManager.buildRoadOverlay(road2[0]);
														polylines[1].setPoints(polylines[1].getPoints());
														polylines[1].setColor(Color.RED);
														polylines[1].setWidth(8);
														mMapView.getOverlays().add(polylines[1]);
														pathOverlay.put(Integer.valueOf(orderId), polylines[1]);


														// The pickup marker shows "1" and each later point
														// shows j + 1. For the example above, "3,4" shows 2
														// and "5,6]" shows 3. Any exception stops marker
														// drawing without notice.
														try {
															Marker marker = new Marker(mMapView);
															marker.setIcon(writeOnDrawable(R.drawable.my_order_point, String.valueOf(1)));
                                                            marker.setPosition(endPoint);
															marker.setAnchor(Marker.ANCHOR_RIGHT, Marker.ANCHOR_BOTTOM);
                                                            marker.setInfoWindow(null);

                                                            mMapView.getOverlays().add(marker);
															for (int j = 1; j < waypoints2Str.length; j++) {

																if (j != 0 && j != waypoints2Str.length - 1) {
                                                                    String[] parts = waypoints2Str[j].split("\\,");
                                                                    double lat = Double.parseDouble(parts[0]);
																	double lon = Double.parseDouble(parts[1]);
																	GeoPoint pointInter = new GeoPoint(lat, lon);
																	waypoints2.add(pointInter);

                                                                    Marker marker2 = new Marker(mMapView);
																	marker2.setIcon(writeOnDrawable(R.drawable.my_order_point, String.valueOf(j + 1)));
                                                                    marker2.setPosition(pointInter);
																	marker2.setAnchor(Marker.ANCHOR_RIGHT, Marker.ANCHOR_BOTTOM);
                                                                    marker2.setInfoWindow(null);

                                                                    mMapView.getOverlays().add(marker2);
                                                                }
                                                                // The last entry still ends with ']', which is
                                                                // removed from the longitude before parsing.
                                                                if (j == waypoints2Str.length - 1) {
                                                                    String[] parts = waypoints2Str[j].split("\\,");
                                                                    parts[1] = parts[1].substring(0, parts[1].length() - 1);
                                                                    double lat = Double.parseDouble(parts[0]);
                                                                    double lon = Double.parseDouble(parts[1]);

                                                                    GeoPoint pointInter = new GeoPoint(lat, lon);
                                                                    waypoints2.add(pointInter);

                                                                    Marker marker2 = new Marker(mMapView);
                                                                    marker2.setIcon(writeOnDrawable(R.drawable.my_order_point, String.valueOf(j + 1)));

                                                                    marker2.setPosition(pointInter);
                                                                    marker2.setAnchor(Marker.ANCHOR_RIGHT, Marker.ANCHOR_BOTTOM);
                                                                    marker2.setInfoWindow(null);

                                                                    mMapView.getOverlays().add(marker2);
                                                                }
                                                            }

                                                        } catch (Exception e) {
                                                        }

                                                    }

                                                }.start();
                                            }
                                            // Taking the direction marker out and adding it back
                                            // puts it at the end of the overlay list, so it is
                                            // drawn above the overlays present at this point.
                                            mMapView.getOverlays().remove(startMarker);
                                            mMapView.getOverlays().add(startMarker);
                                    } catch (NullPointerException e) {
                                    }

                                } else {
                                    try {
                                        points.update(
                                                id_order,
                                                Icon("2"),
                                                "2",
                                                new GeoPoint(lattitude,
                                                        longitude));
                                    } catch (NullPointerException e) {
                                    }
                                }
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                }
            }
        }
        // Runs when there are no own orders. Only Polyline overlays are removed here, so markers
        // added for route points stay on the map.
        if (gv.getMy_order_list() == null) {
            if (mMapView != null
                    && !mMapView.getOverlays().isEmpty()) {
                if (pathOverlay != null) {
                    // The route lines go, and an order's route is drawn anew if it comes back.
                    for (Overlay o : new ArrayList<>(mMapView.getOverlays()))
                        if (o instanceof Polyline) mMapView.getOverlays().remove(o);
                    pathOverlay.clear();
                }
            }
        }
        if (mMapView != null) {
            mMapView.invalidate();
        }
    }

    @SuppressWarnings("deprecation")
    private Drawable Icon(String id) {
        // "2" selects the own-order marker, and "1" or any other value the open-order marker.
        if (id.equals("1"))
            return getResources().getDrawable(R.drawable.order_point);
        else if (id.equals("2"))
            return getResources().getDrawable(R.drawable.my_order_point);
        else
            return getResources().getDrawable(R.drawable.order_point);
    }

	/**
	 * True when id equals field 0 of any open or own order row. Null lists are skipped, so with
	 * both null every point is reported as gone.
	 */
	private Boolean check_remove(String id) {
		if (gv.getOrder_list() != null)
			for (int i = 0; i < gv.getOrder_list().length; i++) {
				if (gv.getOrder_list()[i][0].equals(id)) {

					return true;
				}
			}
		if (gv.getMy_order_list() != null) {
			for (int i = 0; i < gv.getMy_order_list().length; i++) {
				if (gv.getMy_order_list()[i][0].equals(id)) {

					return true;
				}
			}
		}

		return false;
	}

	private void check_my_order() {

		// The title becomes the first two values of the first gv.getSinfo() row plus a suffix
		// string. It is set only when it differs, so the one-second ticks do not reset it
		// needlessly.
		if (gv.getSinfo() != null) {
			if (gv.getSinfo().length > 0 && gv.getSinfo()[0].length > 0
					&& gv.getSinfo()[0][0].length() > 0) {
				String title = gv.getSinfo()[0][0] + ", " + gv.getSinfo()[0][1]
						+ getString(R.string.t_s);
				if (!getTitle().equals(title))
					setTitle(title);
			} else {
				if (getTitle().equals(getString(R.string.t_order))) {
				}

			}
		}

		// Opens the assignment dialog when gv holds an assigned order, the HTTP update flag is set
		// and the dialog type is 0. The flag is cleared first so the next tick does not open it
		// again.
		if (gv.getOrder_assigned() != null && gv.getUpdate_http()
				&& gv.getAssign_order_dialog_type() == 0) {
			gv.setUpdate_http(false);
			Intent intent;
			// The extended dialog is used when field 13 of the assigned order is "1" or automatic
			// arrival time is "t". For example, "0" with "f" opens the plain dialog, and so does a
			// row with 13 or fewer fields.
			if(gv.getOrder_assigned()[0].length > 13  && gv.getOrder_assigned()[0][13] != null) {
				if (gv.getOrder_assigned()[0][13].equals("1")
						|| gv.getAuto_calc_time_arriving().equals("t")) {

					intent = new Intent(this, Dialog_order_accept_adv.class);
				} else {
					intent = new Intent(this, Dialog_order_accept.class);
				}
			}else {
				intent = new Intent(this, Dialog_order_accept.class);
			}

			this.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

		}
	}

	/**
	 * Coordinates are divided by pk to get radians. t1 + t2 equals cos a1 cos b1 cos(a2 - b2), so
	 * tt is the central angle from the spherical law of cosines, and tt * 6366000 is treated as
	 * metres. For example, 0.01 degree of latitude gives about 1111 m, which callers show as 1.1
	 * km.
	 */
	private double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
		double pk = 57.294003f;

		double a1 = lat_a / pk;
		double a2 = lng_a / pk;
		double b1 = lat_b / pk;
		double b2 = lng_b / pk;

		double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2);
		double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2);
		double t3 = Math.sin(a1) * Math.sin(b1);
		double tt = Math.acos(t1 + t2 + t3);

		return (6366000 * tt);
	}

	/**
	 * Linear search of gv.getSectors_list(), so the last row whose field 0 matches wins. Returns
	 * "-" when none match. Callers check that the list is not null first.
	 */
	private String get_area_name(String id_area) {
		String result = "-";

		for (int i = 0; i < gv.getSectors_list().length; i++) {
			if (gv.getSectors_list()[i][0].equals(id_area))
				result = gv.getSectors_list()[i][1];
		}

		return result;
	}

	/**
	 * Builds OrderModel rows from open or pre-order arrays. price, s_date, startaddadress and
	 * untrusted are declared outside the loop, so a row that lacks the field keeps the previous
	 * row's value.
	 */
	private void updateOrderList(ListView listOrder, String[][] orders, boolean is_preorderlist) {
		String comment = "";

		// With no array the adapter is emptied, keeping its layout.
		if (orders == null) {
			((OrderAdapter) listOrder.getAdapter()).setDataChanged();
			return;
		}

		List<OrderModel> items = new ArrayList<>();

		// Server times come as yyyy-MM-dd HH:mm:ss and are shown as HH:mm, so a time part of
		// 14:35:00 shows as 14:35.
		String in_format = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(in_format, Locale.getDefault());
		String ou_format = "HH:mm";
		SimpleDateFormat sdf_out = new SimpleDateFormat(ou_format, Locale.getDefault());

		String bonus = "", price = "", s_date = "", distance_for_client = "", car_type, area, startaddadress = "-", untrusted = "";

		for (int i = 0; i < orders.length; i++) {

			if (orders[i].length > 24) {
				price = orders[i][24];
			}

			// Field 23 "1" means the price difference below is shown as a percentage, closing with
			// "%)".
			String addvis = ")";
			String paymentType = " ";
			if (orders[i].length > 23) {
				if (orders[i][23].equals("1"))
					addvis = "%)";
				else
					addvis = ")";
			}
			// The area name is shown only when more than one sector exists.
			if (gv.getSectors_list() != null && gv.getSectors_list().length > 1 && orders[i].length > 12) {

				area = get_area_name(orders[i][12]);

			} else {
				area = "";
			}

			// Field 6 is an index into the tariff table, and column 0 of that row is the name
			// shown. A non-numeric field gives an empty name.
			if (gv.getTarif_list() != null && gv.getTarif_list().length > 1 && orders[i].length > 6) {
				try {
					car_type = gv.getTarif_list()[Integer.parseInt(orders[i][6])][0];
				} catch (NumberFormatException e) {
					car_type = "";
					e.printStackTrace();
				}

			} else
				car_type = "";

			// Field 22 is the start address. An empty value or "0" shows "-".
			if (orders[i].length > 21) {
				if(orders[i][22] != null){
					if (orders[i][22].equals("") || orders[i][22].equals("0"))
						startaddadress = "-";
					else
						startaddadress = orders[i][22];
				}

			}
			// Distance is shown only for status "5" or "4" with non-zero coordinates. Metres are
			// divided by 100, rounded, and divided by 10. For example, 2 350 m gives round(23.5) =
			// 24, shown as 2.4 km.
			if (orders[i].length > 13 && (orders[i][13].equals("5") || orders[i][13].equals("4"))
					&& Double.parseDouble(orders[i][8]) != 0
					&& Double.parseDouble(orders[i][9]) != 0 && gv.getLatitude() != 0
					&& gv.getLatitude() != 0) {

				distance_for_client = String.valueOf(Math.round(gps2m(Double.parseDouble(orders[i][8]),
						Double.parseDouble(orders[i][9]), gv.getLatitude_last(),
						gv.getLongitude_last()) / 100)
						/ (double) 10)
						+ " " + getString(R.string.t_km);

			} else {
				distance_for_client = "";
			}

			//Стоимость заказа или предварительная стоимость
			if (orders[i].length > 11 && !orders[i][11].equals("0")) {
				bonus = (orders[i][11] + gv.getS_unit());
				int flagIndex = is_preorderlist ? 17 : 18;
				if (orders[i].length > flagIndex && orders[i][flagIndex] != null
						&& (orders[i][flagIndex].equals("1") || orders[i][flagIndex].equals("2"))) {
					if (!price.equals("") && !price.equals("0") && gv.isVisBonDis() && !price.equals("0.0")) {
						if (Double.parseDouble(price) * -1 > 0){
							bonus = "&&&" + bonus + " ";
						}else {
							bonus = "&&&" + bonus + " ";
						}
					}else{
						bonus = "&&&"+bonus;
					}
				}

			} else {
				bonus = "";
			}

	        // With cost display on, field 15 adds the distance. A non-zero price with VisBonDis
	        // appends the negated price in red. For example, cost 300 with unit u, price "-50" and
	        // field 15 "12" gives "300u  <font color=red>(+50.0)</font> /12" and the km label,
	        // while price "20" shows "(-20.0)". With cost display off, the sum is empty.
	        if(gv.getS_display_cost()){
	            if (orders[i].length > 15 && !orders[i][15].equals("0")) {
	                if (!bonus.equals("")) {
	                    if (!price.equals("") && !price.equals("0") && gv.isVisBonDis() && !price.equals("0.0")) {
	                        if(Double.parseDouble(price) * -1 > 0)
	                            bonus += "  <font color=red>(" + "+" + Double.parseDouble(price) * -1 + addvis + "</font>" + " /" + orders[i][15] + getString(R.string.t_km);
	                        else
	                            bonus += "  <font color=red>(" + Double.parseDouble(price) * -1 + addvis + "</font>" + " /" + orders[i][15] + getString(R.string.t_km);
	                    } else {
	                        bonus += "/" + orders[i][15] + getString(R.string.t_km);
	                    }
	                } else {
	                    // With no cost but a distance in field 15, the text starts with "-", as in
	                    // "-/12" plus the km label.
	                    bonus = "-" + "/" + orders[i][15] + getString(R.string.t_km);
	                }
	            }
	            else {

	                if (!price.equals("") && !price.equals("0")) {
	                    if (gv.isVisBonDis() && !price.equals("0.0")){
	                        if(Double.parseDouble(price) * -1 > 0)
	                            bonus += "  <font color=red>(" + "+" + Double.parseDouble(price) * -1 + addvis + "</font>" + " /" + orders[i][15] + getString(R.string.t_km);
	                        else
	                            bonus += "  <font color=red>(" + Double.parseDouble(price) * -1 + addvis + "</font>" + " /" + orders[i][15] + getString(R.string.t_km);
	                    }
	                }
	            }
			} else {
				bonus = "";
			}

			// Field 10 "1" marks cashless payment, and "2" or "3" card payment. Any other value
			// leaves a single space.
			if (orders[i][10].equals("1"))
				paymentType = getString(R.string.cashless_payment);
			if (orders[i].length >= 10 && orders[i][10].equals("2") || orders[i][10].equals("3"))
				paymentType = getString(R.string.t_visa_mc);

			// Field 14 gives the time first, and a non-empty field 5 replaces it. A parse failure
			// keeps the earlier s_date.
			if (orders[i].length > 14) {
				try {
					Date testDate = sdf.parse(orders[i][14]);
					s_date = sdf_out.format(testDate);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			if (orders[i][5].length() > 0) {
				try {
					Date testDate = sdf.parse(orders[i][5]);
					s_date = sdf_out.format(testDate);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// The comment is field 4, plus field 5 on a new line when present. A non-empty field 1
			// puts "+" before the route, which later colours the address blue and shows the check
			// mark.
			comment = orders[i][4];
			String route = (orders[i][1].length() > 0 ? "+" : "") + orders[i][2];
			if (orders[i][3].length() > 0)
				route = route + " - " + orders[i][3];
			if (orders[i][5].length() > 0 && !orders[i][5].equals("")) {

				if (!comment.equals("")) {
					comment += "\n" + orders[i][5];
				} else {
					comment += orders[i][5];
				}
			}

			StringBuilder builder = new StringBuilder();
			// Field 16 is a comma list of additional-tariff ids. Each id is matched against
			// getId() of the known tariffs, and the matched names are joined with ", " and
			// wrapped in parentheses, for example "(A, B)".
			if (orders[i].length > 16 && !orders[i][16].equals("") && !gv.getTariff_add_list().isEmpty()) {
				StringBuilder builder2 = new StringBuilder();
				String[] addTariff = orders[i][16].split(",");
				for (int j = 0; j < addTariff.length; j++) {//Пробегаемся по массиву заказа, где находим ID дополнительного тарифа
					for (int k = 0; k < gv.getTariff_add_list().size(); k++) {//Пробегаемся по массиву всех дополнительных тарифов
						if (addTariff[j].equals(gv.getTariff_add_list(k).getId())) {//Когда ID с тарифа и ID с массива совпадают
							builder2.append(gv.getTariff_add_list(k).getName());//Добавляем название тарифа в Билдер
							builder2.append(j != addTariff.length - 1 ? ", " : "");//После последнего тарифа запятая не ставится
						}
					}
				}
				String doptariff = "(" + builder2.toString() + ")";//Заворачиваем в скобки
				builder= new StringBuilder(doptariff) ;
			}

			// Rows with more than 21 fields get a jobs line. Field 20 shows in bold green, field
			// 21 in red, joined by a spaced slash when both are present. For example, 5 and 2 give
			// the jobs label, a green 5, " / " and a red 2.
			if (orders[i].length > 21) {

				String witness = orders[i][20];
				String untrustedCount = orders[i][21];

				untrusted = String.format("%s %s", getString(R.string.jobs),
						(witness != null && !witness.isEmpty() ? String.format("<font color='#4CAF50'><b>%1$s</font>", witness) : "")
						+ (witness != null && !witness.isEmpty() && untrustedCount != null && !untrustedCount.isEmpty() ? "&nbsp;/&nbsp;" : "")
						+ (untrustedCount != null && !untrustedCount.isEmpty() ? String.format("<font color='#F44336'>%1$s</font>", untrustedCount): ""));
			}

			// Field 25 carries the JSON address list that getView shows instead of the plain
			// fields when gv.getOrder_View() is on.
			String orderLayout = "";
			if(orders[i].length > 25)
				orderLayout = orders[i][25];
			String name = "";
			if (orders[i].length > 2 && orders[i][2] != null && !orders[i][2].isEmpty()) {
				name = orders[i][2];
			}

			// Field 26 sets the colour mode of the sum view, "0" when missing.
			String flame = orders[i].length > 26 ? orders[i][26] : "0";

			if (orders[i].length > 25) {
                // Arguments map by position to the constructor: the formatted cost string becomes
                // the model's price, shown in order_summ. startaddadress becomes startext, shown
                // in start_text, and the raw field 24 becomes bonus.
                items.add(new OrderModel(orders[i][0], name, car_type, comment, builder.toString(), route, paymentType,
                        distance_for_client, bonus, s_date, area, startaddadress, price, orderLayout, flame).setUntrusted(untrusted));
            } else {
                items.add(new OrderModel(orders[i][0], name, car_type, comment, builder.toString(), route, paymentType,
                        distance_for_client, bonus, s_date, area, startaddadress, price, "", flame).setUntrusted(untrusted));
            }
		}

		// The row layout follows the light or dark style. getView tells list rows from own-order
		// rows by this id.
		int new_res = gv.getStyle_light() == 1 ? R.layout.list_row_white : R.layout.list_row;

		// The first visible position and its top offset are kept and restored after the data swap,
		// so the one-second refresh does not scroll the list back to the top.
		int index = listOrder.getFirstVisiblePosition();
		View v = listOrder.getChildAt(0);
		int top = (v == null) ? 0 : (v.getTop());

		((OrderAdapter) listOrder.getAdapter()).setDataChanged(items, new_res, is_preorderlist);
		((OrderAdapter) listOrder.getAdapter()).notifyDataSetChanged();

		listOrder.setSelectionFromTop(index, top);
	}

	/**
	 * Builds own-order rows, using the field layout of own orders, and also fills the wait times
	 * and lock lists that getView and the click handlers read.
	 */
	private void updateMyOrderList(ListView listMyOrder, String[][] orders) {
		List<OrderModel> items = new ArrayList<>();
		String comment = "";
		String route = "";
		String bonus = "", price, startaddadress = "-", distance_for_client = "";
		String custom_coordinates = "";
		String area, car_type;
		String priceSuffix = ")";
		// All three lists are rebuilt from scratch on each call, so their entries match the
		// current order array.
		waitTime.clear();

		is_locked_list_distance.clear();
		is_locked_list.clear();

		if (orders != null) {
			for (int i = 0; i < orders.length; i++) {
				if (orders[i] != null && orders[i].length > 28) {
					// Field 29 "t" locks the order. Its distance from distance() times 1000 is
					// then kept for the comparison with gv.getdist_strt_order().
					if (orders[i][29].equals("t")) {
						distance_to_start_order = distance(gv.getLatitude(), gv.getLongitude(), Double.parseDouble(orders[i][7]), Double.parseDouble(orders[i][8])) * 1000;
						is_locked_list_distance.add(i, distance_to_start_order);
						is_locked_list.add(i, true);
					}else {
						is_locked_list.add(i, false);
						is_locked_list_distance.add(i, 0.0);
					}
				}
			}
		}

		if (orders == null) {
			((OrderAdapter) listMyOrder.getAdapter()).setDataChanged();
			return;
		}

		if(orders != null){
			for(int  i =0; i < orders.length;i++ ){

				// Field 26 starts with a yyyy-MM-dd HH:mm:ss time. Parsing is strict, and on
				// failure dateFrom stays at now, so the wait shows "00:00:00". A time 1 h 2 min 3
				// s in the past gives "-01:02:03", and a future time gives the gap without a sign.
				// Hours wrap at 24.
				if(orders[i][26].length() >= 19) {
					String action_time_s = String.valueOf(orders[i][26]);
					action_time_s = action_time_s.substring(0, 19);
					long action_time_ms = System.currentTimeMillis();

					SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					simpleDate.setLenient(false);

					Date dateFrom = new Date(action_time_ms);
					try {
						dateFrom = simpleDate.parse(action_time_s);
					} catch (Exception e) {
						e.printStackTrace();
					}

					long date_long_ms_diff = action_time_ms - dateFrom.getTime();
					long date_long_ms_diff_temp = Math.abs(date_long_ms_diff);
					String diffs = "";

					if(date_long_ms_diff > 0){
						diffs = "-";
						long timeGuardTemp_S = (date_long_ms_diff/1000)%60;
						long timeGuardTemp_M = (date_long_ms_diff/1000/60)%60;
						long timeGuardTemp_H = (date_long_ms_diff/1000/60/60)%24;
						diffs += String.format("%02d:%02d:%02d", timeGuardTemp_H, timeGuardTemp_M, timeGuardTemp_S);
						waitTime.add(diffs);

					}else{
						date_long_ms_diff = date_long_ms_diff_temp;
						long timeGuardTemp_S = (date_long_ms_diff/1000)%60;
						long timeGuardTemp_M = (date_long_ms_diff/1000/60)%60;
						long timeGuardTemp_H = (date_long_ms_diff/1000/60/60)%24;
						date_long_ms_diff -= timeGuardTemp_H*1000*60*60;
						date_long_ms_diff -= timeGuardTemp_M*1000*60;
						date_long_ms_diff -= timeGuardTemp_S*1000;
						diffs += String.format("%02d:%02d:%02d", timeGuardTemp_H, timeGuardTemp_M, timeGuardTemp_S);
						waitTime.add(diffs);
					}

				}

			}
		}

		// Тут делаем перебор массива м заказами
		for (int i = 0; i < orders.length; i++) {

			// Area comes from field 17 and is shown only with more than one sector.
			if (gv.getSectors_list() != null
					&& gv.getSectors_list().length > 1 && orders[i].length > 17) {

				area = get_area_name(orders[i][17]);

			} else {
				area = "";
			}

			// Field 5 indexes the tariff table. An index outside it gives an empty name.
			if (gv.getTarif_list() != null
					&& gv.getTarif_list().length > 1 && orders[i].length > 5 && !orders[i][5].isEmpty()) {
				try {
					car_type = gv.getTarif_list()[Integer
							.parseInt(orders[i][5])][0];
				} catch (ArrayIndexOutOfBoundsException ex) {
					car_type = "";
				}

			} else {
				car_type = "";
			}

		// Field 30 is the start address, with "" or "0" shown as "-".
		if (orders[i].length > 30 ) {
			if(orders[i][30].equals("") || orders[i][30].equals("0")){
				startaddadress = "-";
			}else {
				startaddadress = orders[i][30];
			}
		}
			
		// Same distance rule as for open orders, with status in field 18 and coordinates in fields
		// 7 and 8.
		if (orders[i].length > 19 && (orders[i][18].equals("5") || orders[i][18].equals("4"))
					&& Double.parseDouble(orders[i][7]) != 0
					&& Double.parseDouble(orders[i][8]) != 0 && gv.getLatitude_last() != 0
					&& gv.getLongitude_last() != 0) {

				distance_for_client = String.valueOf(Math
						.round(gps2m(Double.parseDouble(orders[i][7]),
								Double.parseDouble(orders[i][8]),
								gv.getLatitude_last(),
								gv.getLongitude_last()) / 100)
						/ (double) 10)
						+ " " + getString(R.string.t_km);

			} else {
				distance_for_client = "";
			}

			// Field 13 "1" shows the price difference as a percentage.
			if (orders[i][13].equals("1")) {
				priceSuffix = "%)";
			} else {
				priceSuffix = ")";
			}

			// Field 12 is the price and field 10 the cost. Here the unit follows the cost after a
			// space.
			price = orders[i][12];
			if (orders[i].length > 11 && !orders[i][10].equals("0")) {
				bonus = (orders[i][10] + " " + gv.getS_unit());
			} else
				bonus = "";

			// Same red price-difference format as for open orders, with the distance in field 23
			// and gv.getS_display_my_cost() as the switch.
			if(gv.getS_display_my_cost()){
				if(orders[i].length > 23 && !orders[i][23].equals("0")){
					if(!bonus.equals(""))
					{
						if (!price.equals("") && !price.equals("0") && gv.isVisBonDis() && !price.equals("0.0")) {
							if(Double.parseDouble(price) * -1 > 0)
								bonus += "  <font color=red>("+"+" + (Double.parseDouble(price) * -1) + priceSuffix + "</font>"+" /"+orders[i][23]+getString(R.string.t_km);
							else
								bonus += "  <font color=red>("+(Double.parseDouble(price) * -1) + priceSuffix + "</font>"+" /"+orders[i][23]+getString(R.string.t_km);
						}else { bonus += "/"+orders[i][23]+getString(R.string.t_km); }
					}
					else{
						bonus = "-" + "/" + orders[i][23] + getString(R.string.t_km); }
					}
				else {

					if (!price.equals("") && !price.equals("0")) {
						if (gv.isVisBonDis() && !price.equals("0.0")) {
							if(Double.parseDouble(price) * -1 > 0)
								bonus += "  <font color=red>("+"+"+(Double.parseDouble(price) * -1) + priceSuffix + "</font>"+" /"+orders[i][23]+getString(R.string.t_km);
							else
								bonus += "  <font color=red>("+(Double.parseDouble(price) * -1) + priceSuffix + "</font>"+" /"+orders[i][23]+getString(R.string.t_km);
						}
					}
				}
			} else {
				bonus = "";
			}


			// Field 9 holds the payment type: "1" is cashless, "2" or "3" card, and anything else
			// shows nothing.
			String paymentType = "";
			if (orders[i].length > 9 && orders[i][9].equals("1")) {
				paymentType = getString(R.string.cashless_payment);
			} else if (orders[i].length > 9 && (orders[i][9].equals("2") || orders[i][9].equals("3"))) {
				paymentType = getString(R.string.t_visa_mc);
			}

			String id_order = orders[i][0];
			String timeToClient = "";

			// The gap between gv.getTime_go_to_client() and now, in either direction, is shown as
			// mm:ss, or as HH:mm:ss above 60 minutes. For example, 90 s gives "01:30" and 2 h 5
			// min gives "02:05:00".
			if (gv != null && gv.getTime_go_to_client() != null && gv.getTime_go_to_client() > 0) {

				long time = System.currentTimeMillis();

				long dif = gv.getTime_go_to_client() - time;
				dif = Math.abs(dif);

				Date date = new Date(dif);
				String format = "";

				if (((dif / 1000 / 60) > 60)) {
					format = "HH:mm:ss";
				} else {
					format = "mm:ss";
				}

				// A duration, so it is formatted in UTC, not as a time of the local zone.
				SimpleDateFormat durationFormat = new SimpleDateFormat(format, Locale.getDefault());
				durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				timeToClient = durationFormat.format(date);
			}

			// Comment is field 3, plus field 4 on a new line. Route is field 1, plus " - " and
			// field 2 when non-empty.
			if (orders[i].length > 3) {
				comment = orders[i][3];
			}

			if (orders[i].length > 1)
				route = orders[i][1];
			if (orders[i].length > 2 && orders[i][2].length() > 0)
				route = route + " - " + orders[i][2];

			if (orders[i].length > 4 && orders[i][4].length() > 0)
				comment = comment + "\n" + orders[i][4];

			StringBuilder builder = new StringBuilder();
			if (orders[i].length > 24 && !orders[i][24].equals("") && !gv.getTariff_add_list().isEmpty()) {
				StringBuilder builder2 = new StringBuilder();
				String[] addTariff = orders[i][24].split(",");
				for (int j = 0; j < addTariff.length; j++) {//Пробегаемся по массиву заказа, где находим ID дополнительного тарифа
					for (int k = 0; k < gv.getTariff_add_list().size(); k++) {//Пробегаемся по массиву всех дополнительных тарифов
						if (addTariff[j].equals(gv.getTariff_add_list(k).getId())) {//Когда ID с тарифа и ID с массива совпадают
							builder2.append(gv.getTariff_add_list(k).getName());
							builder2.append(j != addTariff.length - 1 ? ", " : "");
						}
					}
				}
				String doptariff = "(" + builder2.toString() + ")";
				builder= new StringBuilder(doptariff);
			}

			String passengerPhone = "";
			if (orders[i].length > 14 && !orders[i][14].equals("")) {
				passengerPhone = orders[i][14];
			}

			String name = "";
			if (orders[i].length > 2 && orders[i][2] != null && !orders[i][2].isEmpty()) {
				name = orders[i][2];
			}

			// Both fields 7 and 8 must be non-empty to give a start point. Otherwise 0, 0 is used,
			// which isAvailableCoord treats as no point unless custom coordinates exist.
			boolean exists = orders[i].length > 8 && !orders[i][7].isEmpty() && !orders[i][8].isEmpty();
			double lat = exists ? Double.valueOf(orders[i][7]) : 0;
			double lon = exists ? Double.valueOf(orders[i][8]) : 0;

			if(orders[i].length > 28 && !orders[i][28].equals("")){
				custom_coordinates = orders[i][28];
			}else{
				custom_coordinates = "";
			}

			// Field 32 sets the sum colour mode. "-1" when missing makes setViewText only turn the
			// sum green.
			String flame = orders[i].length > 32 ? orders[i][32] : "-1";

			// The wait time for row i is used when waitTime has an entry at i. Otherwise the time
			// to the client is shown.
			if (waitTime.size() != 0 && waitTime.size() > i) {
				if(orders[i].length > 31) {
					// setAcceptedOrder must come before setCustomCoordinates, because the latter
					// copies $lat and $lon into slot 0 of the route.
					items.add(new OrderModel(id_order, name, car_type, comment, builder.toString(), route, paymentType, distance_for_client,
							bonus, waitTime.get(i), area, startaddadress, price, orders[i][31], flame).setAcceptedOrder(passengerPhone,
							gv.getT_phone_driver_client().equals("t"), lat, lon).setCustomCoordinates(NavigationApps.getJSONCoordinates(custom_coordinates)));
				}else
					items.add(new OrderModel(id_order, name, car_type, comment, builder.toString(), route, paymentType, distance_for_client,
							bonus, waitTime.get(i), area, startaddadress, price,"", flame).setAcceptedOrder(passengerPhone,
							gv.getT_phone_driver_client().equals("t"), lat, lon).setCustomCoordinates(NavigationApps.getJSONCoordinates(custom_coordinates)));
			} else {
				if(orders[i].length > 31) {
					items.add(new OrderModel(id_order, name, car_type, comment, builder.toString(), route, paymentType, distance_for_client,
							bonus, timeToClient, area, startaddadress, price, orders[i][31], flame).setAcceptedOrder(passengerPhone,
							gv.getT_phone_driver_client().equals("t"), lat, lon).setCustomCoordinates(NavigationApps.getJSONCoordinates(custom_coordinates)));
				}else
					items.add(new OrderModel(id_order, name, car_type, comment, builder.toString(), route, paymentType, distance_for_client,
							bonus, timeToClient, area, startaddadress, price,"", flame).setAcceptedOrder(passengerPhone,
							gv.getT_phone_driver_client().equals("t"), lat, lon).setCustomCoordinates(NavigationApps.getJSONCoordinates(custom_coordinates)));
			}
		}

		int new_res = gv.getStyle_light() == 1 ? R.layout.my_list_row_white_phone : R.layout.my_list_row_phone;

		int index = listMyOrder.getFirstVisiblePosition();
		View v = listMyOrder.getChildAt(0);
		int top = (v == null) ? 0 : (v.getTop());

		((OrderAdapter) listMyOrder.getAdapter()).setDataChanged(items, new_res, false);
		((OrderAdapter) listMyOrder.getAdapter()).notifyDataSetChanged();

		listMyOrder.setSelectionFromTop(index, top);
	}
	PointsAddress points;

    Map<Integer,Polyline> pathOverlay = new HashMap<>();

	// Показания таксометра в режиме трекера
	protected void calculate() {
		// Each call makes a new Calc and asks it for a calculation from gv. Only the time,
		// distance and sum callbacks write anything, and only into the tracker readouts.
		new Calc(new Calc.OnTrackerCalcListener() {
			@Override
			public void showTimeWait(String value) {
				if (textTimeWaitOrder != null) {
					textTimeWaitOrder.setText(value);
				}
			}

			@Override
			public void showDistance(String distance) {
				if (textDistanceOrder != null) {
					textDistanceOrder.setText(distance);
				}
			}

			@Override
			public void showSum(String sum) {
				if (textSummOrder != null) {
					textSummOrder.setText(sum);
				}
			}

			@Override
			public void showDiscount(String proc, String sum) {
			}

			@Override
			public void showFinishSum(String sum) {
			}

			@Override
			public void showSatellites(String count) {
			}
		}).getCalculation(gv);
	}


    /**
     * Adapter shared by all three lists. It keeps a copy of the rows and the row layout id, and
     * reads the swipe-to-hide setting once, at construction, from "hideOrdersSetup".
     */
    private class OrderAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

		boolean preOrderList = false;
		boolean isItemSwappable = false;

		private List<OrderModel> mOrders;
		private int mRes;

		OrderAdapter(Context context) {
			SharedPreferences prefs = context.getSharedPreferences("hideOrdersSetup", MODE_PRIVATE);
			
			if (prefs != null) {
				String isSwipable = prefs.getString("t_hide_orders_swipe", "f");
				isItemSwappable = isSwipable.equals("t");
			}
			
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Copies the list so later changes to items do not reach the adapter, then records the
		 * layout and whether the rows are pre-orders.
		 */
		void setDataChanged(List<OrderModel> items, int res, boolean is_prOrders) {
			mOrders = new ArrayList<>(items);
			mRes = res;
			preOrderList = is_prOrders;
			notifyDataSetChanged();
		}

		/**
		 * Empties the rows but keeps the layout and pre-order flag from the last fill.
		 */
		void setDataChanged() {
			mOrders = new ArrayList<>();
			notifyDataSetChanged();
		}

		public List<OrderModel> getData() {
			return mOrders;
		}

		public boolean isNull() {
			return mOrders == null || mOrders.isEmpty();
		}

		@Override
		public int getCount() {
			return mOrders != null && !mOrders.isEmpty() ? mOrders.size() : 0;
		}

		@Override
		public OrderModel getItem(int position) {
			final int count = getCount();
			// Returns null for a position past the end instead of throwing.
			return count > 0 && position < count ? mOrders.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			View item_view = convertView;

			// A new view is inflated only when there is none to reuse. Reused rows keep their
			// ViewHolder in the tag, so every state below has to be set again on each call.
			if (convertView == null) {
				item_view = mInflater.inflate(mRes, parent, false);
				holder = new ViewHolder(item_view, position);
				item_view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ViewHolder mHolder = holder;
			final OrderModel order_item = mOrders.get(position);

			if (mHolder == null || order_item == null)
				return item_view;

			// setViewText checks for null views, so fields missing from the current row layout are
			// skipped.
			setViewText(holder.mOrder_address, order_item);
			setViewText(holder.mOrder_area, order_item);
			setViewText(holder.mOrder_car_type, order_item);
			setViewText(holder.mOrder_distance, order_item);
			setViewText(holder.mOrder_sum, order_item);
			setViewText(holder.mOrder_type, order_item);
			setViewText(holder.mOrder_time, order_item);
			setViewText(holder.mOrder_comment, order_item);
			setViewText(holder.mOrder_tariff_add, order_item);
			setViewText(holder.mOrder_untrusted, order_item);
			setViewText(holder.mStarTextt, order_item);
			setViewText(holder.comentary_, order_item);
			// Icon sizes scale with the text size setting: 26 % of it in sp. For example, a
			// setting of 100 gives 26 sp square icons.
			float size = gv.getTextSize() * (26) / 100;

			//Размер текста в layout комментария
			if (holder.comentary_ != null)
				holder.comentary_.setTextSize((gv.getTextSize() * (20)) / 100);

			//Размер иконки в layout комментария
			if (holder.imageViewComm != null)
				holder.imageViewComm.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
			if (holder.imageViewComm != null)
				holder.imageViewComm.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());

			//Размер значка check_order
			if (holder.check_order != null) {
				float size2 = gv.getTextSize() * (26) / 100;
				// The check mark starts hidden on each bind and is shown later only for "+" routes
				// in the JSON view.
				holder.check_order.setVisibility(View.GONE);
				if (holder.check_order != null)
					holder.check_order.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size2, getResources().getDisplayMetrics());
				if (holder.check_order != null)
					holder.check_order.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size2, getResources().getDisplayMetrics());

			}


			// With a non-blank JSON layout and gv.getOrder_View() on, the plain address, area,
			// distance and comment views are hidden. The parsed addresses go into the
			// RecyclerView, with a comment block and an icon that depends on the style. Malformed
			// JSON, or any other exception, switches back to the plain views.
			if (!order_item.getNewOrderView().trim().equals("") && gv.getOrder_View()) {

				List<NewJsonOrder> fList;
				try {

					Gson gson = new Gson();
					fList = gson.fromJson(order_item.getNewOrderView(), new TypeToken<List<NewJsonOrder>>(){}.getType());

						try {
							// A route starting with "+" and longer than 2 characters shows the
							// check mark.
							if (order_item.getRoute().length() > 2 && order_item.getRoute().substring(0, 1).equals("+")) {
                                if (holder.check_order != null)
									holder.check_order.setVisibility(View.VISIBLE);
							}
						}catch (Exception ignored){

						}
                        holder.mOrder_address.setVisibility(View.GONE);
                        holder.mOrder_area.setVisibility(View.GONE);
                        holder.mOrder_distance.setVisibility(View.GONE);
                        holder.comentary_.setVisibility(View.VISIBLE);
                        holder.comentary_layoutt.setVisibility(View.VISIBLE);
                        holder.mOrder_comment.setVisibility(View.GONE);
                        setViewList(holder.list, fList, order_item, position, holder.main, isItemSwappable);
                        boolean isLightStyle = gv.getStyle_light() == 1;
						if (!isLightStyle)
							Glide.with(OrderActivity.this).load(R.drawable.ic_mdi_message).into(holder.imageViewComm);
						else {
							Glide.with(OrderActivity.this).load(R.drawable.ic_mdi_message_l).into(holder.imageViewComm);
							holder.comentary_.setTextColor(Color.parseColor("#03A9F4"));
						}
						// This overload hides the comment block when the comment is blank.
						setViewText(holder.comentary_,holder.comentary_layoutt, order_item);
					} catch (Exception e) {
					holder.mOrder_address.setVisibility(View.VISIBLE);
					holder.mOrder_area.setVisibility(View.VISIBLE);
					holder.mOrder_distance.setVisibility(View.VISIBLE);
					holder.list.setVisibility(View.GONE);
					holder.comentary_.setVisibility(View.GONE);
					holder.comentary_layoutt.setVisibility(View.GONE);
					holder.mOrder_comment.setVisibility(View.VISIBLE);

				}


			} else {
				holder.comentary_.setVisibility(View.GONE);
				holder.comentary_layoutt.setVisibility(View.GONE);
				holder.mOrder_comment.setVisibility(View.VISIBLE);

			}

			// Own-order rows only: button text size is 14 % of the setting, cancel visibility
			// comes from gv, and the phone button from the row.
			if (mRes == R.layout.my_list_row_phone || mRes == R.layout.my_list_row_white_phone) // <Заказ принят>
			{

				holder.mBtn_on_position.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * (14) / 100);
				holder.mBtn_client_in_car.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * (14) / 100);
				holder.mBtn_cancel.setVisibility(gv.isOnOrder_CancelVisible());
				holder.mBtn_phone_client.setVisibility(order_item.isPhoneVisible());


				if (!gv.get_isRatings()){
					holder.ratingStar.setVisibility(View.GONE);
				}

				holder.mStarTextt.setText(order_item.getStar());

				// Outside the own-orders tab, the parent list is asked not to intercept the touch,
				// so the address view keeps it. Returning false lets the click listener still run.
				holder.mOrder_address.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (mTabHost.getCurrentTab() != 2) {
							v.getParent().requestDisallowInterceptTouchEvent(true);
						}
						return false;
					}
				});

				if (holder.linear_order != null) {
					// Outside tab 2 a tap asks to take the order through the dialog. On tab 2 it
					// reports arrival: it opens the confirmation screen for a result, or records
					// arrival through OrderContentUtil and closes this screen.
					holder.linear_order.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mTabHost.getCurrentTab() != 2) {
                                list_type = 0;
                                id_list = position;
                                showDialog(DIALOG_TAKE_ORDER);
                            } else {
                                Log.e("BUTTON_CLICK", "ON POSITION > current position is: " + position);
                                id_list = position;
                                id_order_select = order_item.getIdOrder();
                                Log.e("BUTTON_CLICK", "ON POSITION > id order is: " + id_order_select);
                                if (gv.isConfirmationRequired()) {
                                    Intent intent = new Intent(v.getContext(), OnPositionActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    intent.putExtra("id_list", position);
                                    intent.putExtra("id_order_select", id_order_select);
                                    startActivityForResult(intent, OnPositionActivity.REQUEST_CODE_OK);
                                } else {
                                    new OrderContentUtil(v.getContext())
                                            .setOnPosition(gv, id_list, id_order_select);
                                    finish();
                                }
                            }
                        }
                    });
                }
                holder.mOrder_address.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (mTabHost.getCurrentTab() != 2) {
                            list_type = 0;
                            id_list = position;
                            showDialog(DIALOG_TAKE_ORDER);
                        } else {
                            Log.e("BUTTON_CLICK", "ON POSITION > current position is: " + position);
                            id_list = position;
                            id_order_select = order_item.getIdOrder();
                            Log.e("BUTTON_CLICK", "ON POSITION > id order is: " + id_order_select);
                            if (gv.isConfirmationRequired()) {
                                Intent intent = new Intent(v.getContext(), OnPositionActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.putExtra("id_list", position);
                                intent.putExtra("id_order_select", id_order_select);
                                startActivityForResult(intent, OnPositionActivity.REQUEST_CODE_OK);
                            } else {
                                new OrderContentUtil(v.getContext())
										.setOnPosition(gv, id_list, id_order_select);
								finish();
							}
						}
					}
				});

				// A scrolling movement method lets a long address scroll inside its own view.
				holder.mOrder_address.setMovementMethod(new ScrollingMovementMethod());

				// Listeners are bound again on each bind with this row's position and model, so a
				// reused view never keeps another row's handlers.
				holder.getClickOnBtnPosition(position, order_item);
				holder.getClickOnBtnClientOnCar(position, order_item);
				holder.getClickOnBtnNavigation(position, order_item);
				holder.getClickOnBtnPhoneClient(position, order_item);
				holder.getClickOnBtnCancel(position, order_item);

				if (holder.myorder_layout != null) {
					holder.myorder_layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Arrival is accepted only when gv.getdist_strt_order() is at least
							// the locked distance for this row. Unlocked rows hold 0.0, so any
							// setting of 0 or more passes. For example, a locked distance of 850
							// needs a setting of 850 or more.
							if (gv.getdist_strt_order() >= is_locked_list_distance.get(position)) {
                                Log.e("BUTTON_CLICK", "ON POSITION > current position is: " + position);
                                id_list = position;
                                id_order_select = order_item.getIdOrder();
                                Log.e("BUTTON_CLICK", "ON POSITION > id order is: " + id_order_select);
                                if (gv.isConfirmationRequired()) {
									Intent intent = new Intent(v.getContext(), OnPositionActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									intent.putExtra("id_list", position);
									intent.putExtra("id_order_select", id_order_select);
									startActivityForResult(intent, OnPositionActivity.REQUEST_CODE_OK);
								} else {
									new OrderContentUtil(v.getContext())
											.setOnPosition(gv, id_list, id_order_select);
									finish();
								}
							}
						}
					});
				}
				// A locked row is dimmed to half opacity and its arrival controls disabled while
				// the setting is above 0 and below the row's distance. For example, a setting of
				// 500 against 850 disables them. Every branch sets every state, since views are
				// reused.
				if (is_locked_list.get(position)) {

					if (gv.getdist_strt_order() > 0) {
						if (gv.getdist_strt_order() < is_locked_list_distance.get(position)) {
							holder.mBtn_on_position.setAlpha(0.5f);
							holder.mBtn_on_position.setEnabled(false);
							holder.mBtn_on_position.setClickable(false);
							holder.mBtn_client_in_car
									.setEnabled(false);
							holder.mBtn_client_in_car
									.setClickable(false);
							holder.mBtn_client_in_car.setAlpha(0.5f);
							holder.mOrder_address.setClickable(false);
							holder.mOrder_address.setEnabled(false);
							holder.myorder_layout.setClickable(false);
							holder.myorder_layout.setEnabled(false);
						} else {

							holder.mBtn_on_position.setAlpha(1.0f);
							holder.mBtn_on_position.setEnabled(true);
							holder.mBtn_on_position.setClickable(true);
							holder.myorder_layout.setEnabled(true);
							holder.mBtn_client_in_car
									.setEnabled(true);
							holder.mBtn_client_in_car
									.setClickable(true);
							holder.mBtn_client_in_car.setAlpha(1.0f);
							holder.mOrder_address.setClickable(true);
							holder.mOrder_address.setEnabled(true);
							holder.myorder_layout.setClickable(true);
							holder.myorder_layout.setEnabled(true);
						}
					} else {
						holder.mBtn_on_position.setAlpha(1.0f);
						holder.mBtn_client_in_car.setAlpha(1.0f);
						holder.mBtn_on_position.setEnabled(true);
						holder.mBtn_on_position.setClickable(true);
						holder.myorder_layout.setEnabled(true);
						holder.mBtn_client_in_car
								.setClickable(true);
						holder.mBtn_client_in_car
								.setEnabled(true);
						holder.mOrder_address.setClickable(true);
						holder.mOrder_address.setEnabled(true);
						holder.myorder_layout.setClickable(true);
						holder.myorder_layout.setEnabled(true);
					}
				} else {
					holder.mBtn_on_position.setAlpha(1.0f);
					holder.mBtn_client_in_car.setAlpha(1.0f);
					holder.mBtn_on_position.setEnabled(true);
					holder.mBtn_on_position.setClickable(true);
					holder.myorder_layout.setEnabled(true);
					holder.mBtn_client_in_car.setClickable(true);
					holder.mBtn_client_in_car.setEnabled(true);
					holder.mOrder_address.setClickable(true);
					holder.mOrder_address.setEnabled(true);
					holder.myorder_layout.setClickable(true);
					holder.myorder_layout.setEnabled(true);
				}
			}
			// Reads field 6 of the open-order row at this position. Any failure leaves tariff
			// index 0.
			int tariffID = 0;
			try{
				tariffID = Integer.valueOf(gv.getOrder_list()[position][6]);
				}catch (Exception e){
				}

			// Only the dark list_row layout takes the tariff colour from column 9 of the tariff
			// row, and only when that row has more than 10 columns. "+" routes use blue instead.
			if (mRes == R.layout.list_row && gv.getOrder_list() != null && gv.getOrder_list().length > position && gv.getTarif_list() != null && gv.getTarif_list()[tariffID].length>10) {
				if (gv.getTarif_list()[tariffID][9] != null) {
					if (!gv.getTarif_list()[tariffID][9].equals("")) {
						String hexColor = gv.getTarif_list()[tariffID][9];//Цвет

						if(order_item.getRoute().length() > 2){
							if (order_item.getRoute().substring(0,1).equals("+")){
								hexColor="#00a8ff";
							}
						}

						if (!gv.get_isRatings()){
							holder.ratingStar.setVisibility(View.GONE);
						}
						holder.mOrder_address.setTextColor(Color.parseColor(hexColor));
					}
				}
			}



			if (!preOrderList) {// listOrder

				// A tap on an open-order row either queues the take request at once, when
				// confirmation is "f", with a large-text toast, or opens the confirmation dialog
				// for row position of gv.getOrder_list().
				if (mRes == R.layout.list_row || mRes == R.layout.list_row_white) { // Free
																					// orders

					holder.main.setOnClickListener(new View.OnClickListener() {// Нажимают на все поле строки кроме кнопок
						@Override
						public void onClick(View v) {
							list_type = 0;
							id_list = position;

							if (gv.getD_take_order_confirm().equals("f")) {
								id_order_select = order_item.getIdOrder();
								int i = 0;
								while (gv.getURL_set_order_list()[i] != null) {
                                    i++;
                                }
                                gv.getURL_set_order_list()[i] = "&set_order=1&id_order=" + id_order_select;
                                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.t_responded_order) + "\n" + order_item.getNameOrder(), Toast.LENGTH_LONG);

                                ViewGroup group = (ViewGroup) toast.getView();
                                if(group != null) {
                                    TextView messageTextView = (TextView) group.getChildAt(0);
                                    messageTextView.setTextSize(23);

                                }
                                toast.show();
                            } else {
                                showDialog(DIALOG_TAKE_ORDER);
                            }
                        }
                    });

					if (isItemSwappable) {

						// Swipe-to-hide for open orders. The id is read from gv.getOrder_list() at
						// swipe time, so it follows the array's order at that moment.
						holder.main.setOnTouchListener(new OnSwipeTouchListener(OrderActivity.this) {

							@Override
							public void onSwipe(boolean right) {
								final String idOrder = gv.getOrder_list()[position][0];

								// The first swipe callback for an id only records it in
								// tempOrdersHide. A later callback for the same id slides the row
								// one width left or right over 250 ms and then saves the id as
								// hidden. onScroll reports every move past the threshold, so one
								// drag can bring both callbacks.
								if (tempOrdersHide.add(idOrder)) {

                                } else {
                                    float toXObj = 0;

                                    if (right) {
                                        toXObj = mHolder.main.getX() + mHolder.main.getWidth();
                                    } else {
                                        toXObj = mHolder.main.getX() - mHolder.main.getWidth();
                                    }

                                    TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, mHolder.main.getX(), TranslateAnimation.ABSOLUTE, toXObj,
                                            TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
                                    animation.setDuration(250);

                                    AnimationSet set = new AnimationSet(true);
                                    set.addAnimation(animation);
                                    set.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
										public void onAnimationRepeat(Animation animation) {
										}

										@Override
										public void onAnimationEnd(Animation animation) {
											// The save runs on the UI thread after the slide ends,
											// so the row disappears only after its animation.
											Handler h = new Handler();
											h.postAtTime(new Runnable() {

												@Override
												public void run() {

                                                   runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            saveHideOrdersToPrefsAndUpdateOrderList(idOrder);
                                                        }
                                                    });
                                                }
                                            }, 50);
                                        }
                                    });

                                    mHolder.main.startAnimation(set);
                                }
                            }
                        });
                    }
                }
            }
            // Pre-order rows use the same tap and swipe rules, with list_type 1 and ids from
            // gv.getPr_order_list().
            if (preOrderList) {
                if (mRes == R.layout.list_row || mRes == R.layout.list_row_white) {

                    holder.main.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            list_type = 1;
                            id_list = position;
                            if (gv.getD_take_order_confirm().equals("f")) {
								id_order_select = order_item.getIdOrder();
								int i = 0;
								while (gv.getURL_set_order_list()[i] != null) {
                                    i++;
                                }
                                gv.getURL_set_order_list()[i] = "&set_order=1&id_order=" + id_order_select;
                                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.t_responded_order) + "\n" + order_item.getNameOrder(), Toast.LENGTH_LONG);
                                ViewGroup group = (ViewGroup) toast.getView();
                                if(group != null) {
                                    TextView messageTextView = (TextView) group.getChildAt(0);
                                    messageTextView.setTextSize(23);

                                }
                                toast.show();
                            } else
                                showDialog(DIALOG_TAKE_ORDER);
                        }
                    });
					if (isItemSwappable) {

                        holder.main.setOnTouchListener(new OnSwipeTouchListener(OrderActivity.this) {

							@Override
							public void onSwipe(boolean right) {
								final String idOrder = gv.getPr_order_list()[position][0];

                                if (tempOrdersHide.add(idOrder)) {
                                } else {
                                    float toXObj = 0;

                                    if (right) {
                                        toXObj = mHolder.main.getX() + mHolder.main.getWidth();
                                    } else {
                                        toXObj = mHolder.main.getX() - mHolder.main.getWidth();
                                    }

                                    TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, mHolder.main.getX(), TranslateAnimation.ABSOLUTE, toXObj,
                                            TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);

									animation.setDuration(250);
									AnimationSet set = new AnimationSet(true);
									set.addAnimation(animation);

                                    set.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            Handler h = new Handler();
                                            h.postAtTime(new Runnable() {
                                                @Override
                                                public void run() {

                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            saveHideOrdersToPrefsAndUpdateOrderList(idOrder);

                                                        }
                                                    });
                                                }
                                            }, 50);
                                        }
                                    });

                                    mHolder.main.startAnimation(set);
                                }
							}

						});
					}
				}
			}

			return item_view;
		}

		/**
		 * Fills the JSON address list of a row. A tapped address outside tab 2 asks to take the
		 * order, and list_type becomes the current tab, 0 or 1. On tab 2 it reports arrival, gated
		 * by the same distance check as the row layout.
		 */
		private void setViewList(RecyclerView v, List<NewJsonOrder> list, OrderModel order_item, final int position, View main, boolean isItemSwappable) {


			Adapter_NewAdress adress = new Adapter_NewAdress(OrderActivity.this,list, gv,order_item,"") ;
			LinearLayoutManager layoutManager = new LinearLayoutManager(OrderActivity.this);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            v.setLayoutManager(layoutManager);

            v.setAdapter(adress);

            adress.setOnItemClickListener(model -> {
				if (mTabHost.getCurrentTab() != 2) {
					if (gv.getD_take_order_confirm().equals("f")) {
                        list_type = mTabHost.getCurrentTab();
                        id_list = position;
                        id_order_select = order_item.getIdOrder();
						int i = 0;
						while (gv.getURL_set_order_list()[i] != null) {
                            i++;
                        }
                        gv.getURL_set_order_list()[i] = "&set_order=1&id_order=" + id_order_select;
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.t_responded_order) + "\n" + order_item.getNameOrder(), Toast.LENGTH_LONG);

						ViewGroup group = (ViewGroup) toast.getView();
						if (group != null) {
							TextView messageTextView = (TextView) group.getChildAt(0);
							messageTextView.setTextSize(23);

						}
						toast.show();

					} else {

                        list_type = mTabHost.getCurrentTab();
                        id_list = position;
                        id_order_select = model.getIdOrder();
                        showDialog(DIALOG_TAKE_ORDER);
                    }
                } else {
                    Log.e("BUTTON_CLICK", "ON POSITION > current position is: " + position);
                    id_list = position;
                    id_order_select = model.getIdOrder();
                    Log.e("BUTTON_CLICK", "ON POSITION > id order is: " + id_order_select);
                    if (gv.getdist_strt_order() >= is_locked_list_distance.get(position)) {
                        if (gv.isConfirmationRequired()) {
							Intent intent = new Intent(v.getContext(), OnPositionActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra("id_list", position);
							intent.putExtra("id_order_select", id_order_select);
							startActivityForResult(intent, OnPositionActivity.REQUEST_CODE_OK);
						} else {
							new OrderContentUtil(v.getContext())
									.setOnPosition(gv, id_list, id_order_select);
							finish();
						}
					}
				}
			});

			// Swipes inside the address list use the same two-step hide as rows, but the slide
			// always goes right, and only when swipe-to-hide is on.
			adress.setOnItemSwipeItem(new Adapter_NewAdress.Swipe() {
				@Override
				public void onItemSwipe(OrderModel order_item1) {
					if (isItemSwappable) {
						final String idOrder = order_item1.idOrder;

						if (tempOrdersHide.add(idOrder)) {

						} else {
							float toXObj = 0;

							toXObj = main.getX() + main.getWidth();


							TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, main.getX(), TranslateAnimation.ABSOLUTE, toXObj,
							        TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
							animation.setDuration(250);

							AnimationSet set = new AnimationSet(true);
							set.addAnimation(animation);
							set.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									Handler h = new Handler();
									h.postAtTime(new Runnable() {
										@Override
										public void run() {

											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													saveHideOrdersToPrefsAndUpdateOrderList(idOrder);
												}
											});
										}
									}, 50);
								}
							});

							main.startAnimation(set);
						}
					}


				}
			});
		}


		/**
		 * Hides the comment container when the comment is blank. It never shows it again here;
		 * getView sets it visible before this call.
		 */
		private void setViewText(TextView t, LinearLayout t1,  OrderModel order_item) {
			t.setText(order_item.getComment());
			if (order_item.getComment().trim().length() <= 0) {
				t1.setVisibility(View.GONE);
			}
		}
		
		private void setViewText(TextView t, OrderModel order_item) {

			if (t != null) {
                switch (t.getId()) {
                    // Addresses are light grey in style 0, black otherwise, and blue for "+"
                    // routes. The size is 24 % of the text setting.
                    case R.id.order_address:

						t.setText(order_item.getRoute());
						try {
							String hexColor = gv.getStyle_light() == 0 ? "#dde2e6" : "#000000";//Первоначальный цвет в зависимости от режима день\ночь

							if(order_item.getRoute().length() > 2){
								if (order_item.getRoute().substring(0,1).equals("+")){
									hexColor="#00a8ff";//Синий
								}
							}

								t.setTextColor(Color.parseColor(hexColor));//Применение цвета для заказа

						}catch (Exception ignored){
							t.setText("!!!");
						}
						t.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*(24)/100);
						break;
                    // An empty tariff name hides the view. The driver's own tariff, indexed by
                    // gv.getT_car_type(), shows in blue. A tariff row with a colour in column 9
                    // and a matching name overrides both. Any error shows "!!!".
                    case R.id.order_car_type:
						t.setText(order_item.getCarType());
						try {
							String hexColor = "#a7a7a7";
							if (order_item.getCarType().length() == 0)
							{
								t.setVisibility(View.GONE);
								hexColor = null;

							} else if (gv.getTarif_list() != null && gv.getTarif_list()[gv.getT_car_type()][0].equalsIgnoreCase(order_item.getCarType())) {
                                hexColor = "#00a8ff";//Синий
                                t.setVisibility(View.VISIBLE);
                            } else {
                                t.setVisibility(View.VISIBLE);
                                if (gv.getStyle_light() != 0){
                                    hexColor = "#686a6b";
                                }
                            }
                            //Эта часть отвечает за цвет исходя из тарифа.
                            if (gv.getTarif_list() != null){
                                for (int ii = 0; ii < gv.getTarif_list().length; ii++) {
                                    if (gv.getTarif_list()[ii].length > 9 && !gv.getTarif_list()[ii][9].equals("") && gv.getTarif_list()[ii][0].equalsIgnoreCase(order_item.getCarType())) {
                                        hexColor = gv.getTarif_list()[ii][9];//Цвет
                                    }
                                }
                            }
                            if (hexColor != null) {
                                t.setTextColor(Color.parseColor(hexColor));
                            }


						} catch (Exception e) {
							t.setText("!!!");
						}
						t.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*(18)/100);
						break;
                    case R.id.order_distance:

						// Stores the raw distance and a "##.#" string, with ',' turned into '.',
						// in the activity fields. The view itself shows getDistanceKM().
						distance_to_start_someorder = distance(gv.getLatitude_last(), gv.getLongitude_last(), order_item.$lat, order_item.$lon);

						DecimalFormat formatter = new DecimalFormat("##.#");
						order_distance = formatter.format(distance_to_start_someorder);
						order_distance = order_distance.replace(",", ".");

						t.setText(Html.fromHtml(order_item.getDistanceKM()));
						try {
							if (order_item.getDistanceKM().isEmpty()) {
								t.setVisibility(View.GONE);
							} else if (!order_item.getDistanceKM().equals("") && Double.parseDouble(order_item.getDistanceKM().substring(0, order_item.getDistanceKM().indexOf(" "))) <= 2.0) {
								t.setVisibility(View.VISIBLE);
								t.setTextColor(Color.parseColor("#00a8ff"));

							} else {
								t.setVisibility(View.VISIBLE);
								if (gv.getStyle_light() == 0)
									t.setTextColor(Color.parseColor("#a7a7a7"));
								else
									t.setTextColor(Color.parseColor("#686a6b"));
							}
                        } catch (Exception ignored) {
							t.setText("!!!");
						}
						t.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*(13)/100);
						break;
                    // Cashless and card payments show in red, others in #555555 in both styles. An
                    // empty type hides the view.
                    case R.id.order_type:
						t.setText(order_item.getOrderType());
						try {
							if (order_item.getOrderType().isEmpty()) {
								t.setVisibility(View.GONE);
							} else if (order_item.getOrderType().equalsIgnoreCase(getString(R.string.cashless_payment)) || order_item.getOrderType().equalsIgnoreCase(getString(R.string.t_visa_mc)))
								t.setTextColor(Color.parseColor("#ff0000"));
							else {
								if (gv.getStyle_light() == 0)
									t.setTextColor(Color.parseColor("#555555"));
								else
									t.setTextColor(Color.parseColor("#555555"));
							}
                        } catch (Exception ignored) {
							t.setText("!!!");
						}
						t.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*(13)/100);
						break;
                    case R.id.order_tarif_add:

						t.setText(order_item.getAddTariff());

						t.setVisibility(!order_item.getAddTariff().isEmpty() ? View.VISIBLE : View.GONE);

						t.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*(14)/100);
						break;
                    // On tab 2, a leading "-" is dropped and the text turns red. For example,
                    // "-00:05:10" shows as a red "00:05:10".
                    case R.id.order_time:

						t.setText(order_item.getDateTime());
						if (mTabHost.getCurrentTab() == 2) {
                            if (order_item.getDateTime().length() > 0) {
                                if (order_item.getDateTime().substring(0, 1).equals("-")) {
                                    t.setText(order_item.getDateTime().substring(1,
                                                    order_item.getDateTime().length()));
                                    t.setTextColor(Color.RED);
                                } else
                                    t.setText(order_item.getDateTime());
                            }

						}
						t.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*(13)/100);
						break;
                    case R.id.order_summ:

						// A flame of "-1" only colours the view green. Any other value other than
						// "0" shows the HTML cost in red. "0" keeps the HTML but turns the style's
						// own colour word in it, "black" in light style or "white" otherwise, into
						// "red".
						if (!order_item.getFlame().equals("-1")){

							if (!order_item.getFlame().equals("0")) {
                                t.setText(Html.fromHtml(order_item.getPrice()));
                                t.setTextColor(Color.parseColor("#ff0000"));//Красный

                            }
                            else{
                                if (gv.getStyle_light() == 1){
                                    t.setText(Html.fromHtml(order_item.getPrice().replace("black", "red")));
                                }else { t.setText(Html.fromHtml(order_item.getPrice().replace("white", "red")));
                                }
                            }

						}else{
							t.setTextColor(Color.parseColor("#00ff00"));//Зеленый

						}
						t.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*(17)/100);

						// The "&&&" marker set in the list builders is removed by dropping every
						// '&'. For example, "&&&300u" becomes "300u". The text then becomes a
						// plain string, without its HTML styling.
						if(t.getText().toString().contains("&&&")){
                            t.setText(t.getText().toString().replace("&", ""));
                        }
                        break;
                    case R.id.order_area:
						t.setText(order_item.getArea());
						try {
							if (order_item.getArea().length() == 0)
								t.setVisibility(View.GONE);
							else
								t.setVisibility(View.VISIBLE);
                        } catch (Exception ignored) {
                            t.setText("!!!");
                        }
                        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * (13) / 100);
                        break;
                    // Shows the star text, "-" when it is empty or "0", and hides the view when
                    // ratings are off.
                    case R.id.start_text:
                        t.setText(order_item.getStar());
                        if (order_item.getStar().equals("") || order_item.getStar().equals("0")) {
                            t.setText("-");
                        }
                        if (!gv.get_isRatings()) {
                            t.setVisibility(View.GONE);
                        }
                        break;
					case R.id.order_comment:
						t.setText(order_item.getComment());
						t.setVisibility(order_item.getComment().isEmpty() ? View.GONE : View.VISIBLE);
						t.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * (20) / 100);
						break;
					// Rows with no untrusted text, null, leave the view as it was. Otherwise its
					// HTML is shown and the view hidden when it is empty.
					case R.id.order_untrusted:
                        if (order_item.getUntrusted() != null) {
                            t.setVisibility(order_item.getUntrusted().isEmpty() ? View.GONE : View.VISIBLE);
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                t.setText(Html.fromHtml(order_item.getUntrusted()), TextView.BufferType.SPANNABLE);
                            } else {
                                t.setText(Html.fromHtml(order_item.getUntrusted()));
                            }
                            t.setVisibility(!order_item.getUntrusted().isEmpty() ? View.VISIBLE : View.GONE);
                            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * (14) / 100);
                        }
                        break;
                }
            }

		}

		/**
		 * Holds every view that any row layout may contain. Views the current layout lacks are
		 * null, which is why setViewText and the button binders check for null.
		 */
		class ViewHolder {
			View main;
			TextView mOrder_area, mOrder_car_type;
			TextView mOrder_distance, mOrder_sum, mOrder_type;
			TextView mOrder_time, mOrder_address;
			TextView mOrder_comment;
			TextView mOrder_tariff_add, mOrder_untrusted;
			TextView mStarTextt;
			Button mBtn_on_position, mBtn_client_in_car;
			ImageButton mBtn_navigation, mBtn_phone_client;
			Button mBtn_cancel;
			ImageView ratingStar;
			LinearLayout myorder_layout;
			LinearLayout comentary_layoutt;
			ImageView check_order;
			ImageView imageViewComm;
			TextView comentary_;
			RecyclerView list;
			LinearLayout linear_order;

			ViewHolder(final View v, int index) {
				// The view is inflated without being attached, so getRootView returns the row view
				// itself.
				main = v.getRootView();
				mOrder_area = v.findViewById(R.id.order_area);
				mOrder_car_type = v.findViewById(R.id.order_car_type);
				mOrder_distance = v.findViewById(R.id.order_distance);
				mOrder_sum = v.findViewById(R.id.order_summ);
				mOrder_type = v.findViewById(R.id.order_type);
				mOrder_time = v.findViewById(R.id.order_time);
				mOrder_address = v.findViewById(R.id.order_address);
				mOrder_comment = v.findViewById(R.id.order_comment);
				mOrder_tariff_add = v.findViewById(R.id.order_tarif_add);
				mOrder_untrusted = v.findViewById(R.id.order_untrusted);
				mStarTextt = v.findViewById(R.id.start_text);
				mBtn_on_position = v.findViewById(R.id.btn_on_position);
				mBtn_client_in_car = v.findViewById(R.id.btn_client_in_car);
				mBtn_navigation = v.findViewById(R.id.btn_navigation);
				mBtn_phone_client = v.findViewById(R.id.btn_phone_client);
				mBtn_cancel = v.findViewById(R.id.button_cancel);
				ratingStar = v.findViewById(R.id.imageView212);
				myorder_layout = v.findViewById(R.id.myorder_layout);
				comentary_layoutt = v.findViewById(R.id.comentary_layoutt);
				imageViewComm = v.findViewById(R.id.imageViewComm);
				comentary_ = v.findViewById(R.id.comentary_);
				list = v.findViewById(R.id.list_adress);
				linear_order = v.findViewById(R.id.linear_order);
				check_order = v.findViewById(R.id.check_order);

			}

			/**
			 * Opens the cancel-reason screen with this order's id. Its OK result is handled in
			 * onActivityResult, which queues "&take_order=5" with the reason.
			 */
			void getClickOnBtnCancel(final int position, final OrderModel order_item) {
				if (mBtn_cancel != null) {
					mBtn_cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							Log.e("BUTTON_CLICK", "CANCEL > current position is: " + position);
							id_list = position;
							id_order_select = order_item.getIdOrder();
							Log.e("BUTTON_CLICK", "CANCEL > id order is: " + id_order_select);

							Intent intent = new Intent(view.getContext(),
									Dialog_order_cancel_reason.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra("CURRENT_ACTIVITY_FLAG", Dialog_order_cancel_reason.ACTIVITY_ACCEPT_FLAG);
							intent.putExtra("CURRENT_ORDER_FLAG", id_order_select);
							startActivityForResult(intent, Dialog_order_cancel_reason.REQUEST_CODE_OK);

						}
					});
				}
			}

			/**
			 * With confirmation required, the on-position screen opens for a result, which closes
			 * this screen on OK. Otherwise arrival is recorded through OrderContentUtil at once
			 * and this screen closes.
			 */
			void getClickOnBtnPosition(final int position, final OrderModel order_item) {
				if (mBtn_on_position != null) {
					mBtn_on_position.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.e("BUTTON_CLICK", "ON POSITION > current position is: " + position);
							id_list = position;
							id_order_select = order_item.getIdOrder();
							Log.e("BUTTON_CLICK", "ON POSITION > id order is: " + id_order_select);
							if (gv.isConfirmationRequired()) {
								Intent intent = new Intent(v.getContext(), OnPositionActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra("id_list", position);
								intent.putExtra("id_order_select", id_order_select);
								startActivityForResult(intent, OnPositionActivity.REQUEST_CODE_OK);
							} else {
								new OrderContentUtil(v.getContext())
										.setOnPosition(gv, id_list, id_order_select);
								finish();
							}
						}
					});
				}
			}

			/**
			 * Same flow as arrival, but for the passenger-on-board step, through
			 * ClientInActivityMyOrder or setClientIn.
			 */
			void getClickOnBtnClientOnCar(final int position, final OrderModel order_item) {
				if (mBtn_client_in_car != null) {
					mBtn_client_in_car.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.e("BUTTON_CLICK", "CLIENT ON CAR > current position is: " + position);
							id_list = position;
							id_order_select = order_item.getIdOrder();
							if (gv.isConfirmationRequired()) {
								Intent intent = new Intent(v.getContext(),
										ClientInActivityMyOrder.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra("id_list", id_list);
								intent.putExtra("id_order_select",
										id_order_select);
								startActivityForResult(intent, ClientInActivityMyOrder.REQUEST_CODE_OK);
							} else {
								new OrderContentUtil(v.getContext())
										.setClientIn(gv, id_list, id_order_select);
								finish();
							}
						}
					});
				}
			}

			/**
			 * The app is chosen by the index saved under "navigation_application", 0 by default.
			 * For CITYGUIDE with more than one point and a known current position, that position
			 * is put first. A missing app shows a toast.
			 */
			void getClickOnBtnNavigation(final int position, final OrderModel order_item) {
				if (mBtn_navigation != null) {
					mBtn_navigation.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							Log.e("BUTTON_CLICK", "NAVIGATION > current position is: " + position);
							try {
								if (order_item.isAvailableCoord()) {

									SharedPreferences prefs = getSharedPreferences("NavigationApp", MODE_PRIVATE);
									int model = prefs.getInt("navigation_application", 0);
									NavigationApps.Apps apps = NavigationApps.Apps.values()[model];
									if(apps == NavigationApps.Apps.CITYGUIDE && gv != null && order_item.getCoordinates().length > 1){
										if (gv.getCurrentPosition().latitude != 0 && gv.getCurrentPosition().longitude != 0) {
											NavigationApps.LatLng[] coord = Utilities.concat(new NavigationApps.LatLng[]{gv.getCurrentPosition()}, order_item.getCoordinates());
											new NavigationApps(getBaseContext()).setDestination(apps, coord).guideMe(true);
										}else
											new NavigationApps(getBaseContext()).setDestination(NavigationApps.Apps.values()[model], order_item.getCoordinates()).guideMe(true);
									}else
										new NavigationApps(getBaseContext()).setDestination(apps, order_item.getCoordinates()).guideMe(true);
								}
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(v.getContext(), v.getContext().getString(R.string.t_need_google_maps), Toast.LENGTH_LONG).show();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }

			/**
			 * When the phone preference is on, a request to reach the passenger is stored in gv
			 * instead of dialling. Otherwise a number longer than 5 characters opens the dialler.
			 * A leading "380" drops its first 2 characters and "+380" its first 3, so "3801234567"
			 * becomes "01234567". "370" is handled the same way.
			 */
			void getClickOnBtnPhoneClient(final int position,
					final OrderModel order_item) {
				if (mBtn_phone_client != null) {
					mBtn_phone_client.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.e("BUTTON_CLICK", "PHONE CLIENT > current position is: " + position);
							id_list = position;
							id_order_select = order_item.getIdOrder();
							if (order_item.isPhoneAvailable()) {

								gv.setURL_set_phone_to_client("&set_phone_to_client=1&id_order=" + id_order_select);
							} else {
								boolean error = false;

								String number = order_item.getPassengerPhone();
								if (number != null && !number.equals("") && number.length() > 5) {

									if (number.substring(0, 3).equals("380")) {
										number = number.substring(2, number.length());
									} else if (number.substring(0, 4).equals("+380")) {
										number = number.substring(3, number.length());
									}

									if (number.substring(0, 3).equals("370")) {
										number = number.substring(2, number.length());
									} else if (number.substring(0, 4).equals("+370")) {
										number = number.substring(3, number.length());
									}
									error = false;

									startActivity(new Intent("android.intent.action.DIAL").setData(Uri.parse("tel:" + Uri.encode(number))));
								} else {
									error = true;
								}
								if (error) {
									Toast.makeText(v.getContext(), v
											.getContext().getString(
													R.string.t_wrong_number),
											Toast.LENGTH_LONG).show();
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Spherical law of cosines in degrees. The arc in degrees is multiplied by 60 * 1.1515, so
	 * points 1 degree of latitude apart give 69.09. updateMyOrderList multiplies the result by
	 * 1000 before comparing it with the distance setting.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		return (dist);
	}

    /**
     * Draws black 50-pixel text on a mutable ARGB copy of the resource, with the baseline at half
     * height, starting a third of the way across.
     */
    public BitmapDrawable writeOnDrawable(int drawableId, String text) {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
		paint.setTextSize(50);

		Canvas canvas = new Canvas(bm);
		canvas.drawText(text, bm.getWidth() / 3, bm.getHeight() / 2, paint);

		return new BitmapDrawable(bm);
	}

	/**
	 * Helpers for distance(): degrees times pi over 180, and back.
	 */
	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}

	/**
	 * Null when the layout has no map view.
	 */
	public MapView mMapView;

	/**
	 * One list row. It is built by the list builders, and own orders add the phone, start point
	 * and route through the chained setters.
	 */
	public class OrderModel {
		public double $lat = 0.0;
		public double $lon = 0.0;

		private NavigationApps.LatLng[] coordinates = new NavigationApps.LatLng[0];

		private String name, idOrder, carType, comment, addTariff, route, orderType, distanceKm, price, dateTime, area, startext, bonus,newOrderView;

		private String phone;

		private String untrusted;

		private boolean phonePrefs;
		private boolean showPhoneButton = false;
		private String flame;

		/**
		 * Most fields go through checkVal, so null becomes "". bonus, newOrderView and flame are
		 * kept as given.
		 */
		OrderModel(String idOrder, String name, String carType, String comment, String addTariff, String route, String orderType, String distanceKm,
				String price, String dateTime, String area, String startext, String bonus,String newOrderView,String Flame) {
			this.idOrder = checkVal(idOrder);
			this.name = checkVal(name);
			this.carType = checkVal(carType);
			this.comment = checkVal(comment);
			this.addTariff = checkVal(addTariff);
			this.route = checkVal(route);
			this.orderType = checkVal(orderType);
			this.distanceKm = checkVal(distanceKm);
			this.price = checkVal(price);
			this.dateTime = checkVal(dateTime);
			this.area = checkVal(area);
			this.startext = checkVal(startext);
			this.bonus = bonus;
			this.newOrderView = newOrderView;
			this.flame = Flame;
		}

		private String checkVal(String value) {
			return value == null || value.isEmpty() ? "" : value;
		}

		/**
		 * The phone button shows when a number exists. Otherwise it follows the preference: an
		 * empty phone with the preference on still shows it.
		 */
		OrderModel setAcceptedOrder(String phone, boolean phone_pref, double lat, double lon) {
			this.phone = checkVal(phone);
			this.phonePrefs = phone_pref;
			this.$lat = lat;
			this.$lon = lon;
			showPhoneButton = this.phone.equals("") ? phone_pref : true;
			return this;
		}

		OrderModel setUntrusted(String untrusted) {
			this.untrusted = checkVal(untrusted);
			return this;
		}

		/**
		 * Slot 0 is always the order's own point, taken from $lat and $lon, so c must have at
		 * least one entry. Later points are copied only when both coordinates are non-zero, and
		 * other slots stay null.
		 */
		OrderModel setCustomCoordinates(NavigationApps.LatLng[] c) {
			coordinates = new NavigationApps.LatLng[c.length];
			coordinates[0] = new NavigationApps.LatLng($lat,$lon);
			for (int i = 1; i < c.length; i++) {
				if(c[i].latitude != 0 && c[i].longitude != 0)
					coordinates[i] = new NavigationApps.LatLng(c[i].latitude,c[i].longitude);
			}
			return this;
		}

		/**
		 * Without custom coordinates, the single start point is returned.
		 */
		NavigationApps.LatLng[] getCoordinates(){
			if(coordinates.length == 0)
				return new NavigationApps.LatLng[]{new NavigationApps.LatLng($lat,$lon)};
			else
				return coordinates;
		}
		double[] get_start_ltln() {
			double[] sLtLn = new double[2];
			sLtLn[0] = $lat;
			sLtLn[1] = $lon;
			return sLtLn;
		}

		String getNameOrder() {
			return name;
		}

		String getIdOrder() {
			return idOrder;
		}

		String getPassengerPhone() {
			return phone;
		}

		/**
		 * Returns the phone preference, not whether a number is known. The phone handler uses it
		 * to choose between a request and dialling.
		 */
		boolean isPhoneAvailable() {
			return phonePrefs;
		}

		/**
		 * True when the start point is non-zero or custom coordinates were set.
		 */
		boolean isAvailableCoord() {
			return (($lat != 0 && $lon != 0) || coordinates.length != 0);
		}

		String getCarType() {
			return carType;
		}

		String getComment() {
			return comment;
		}

		String getAddTariff() {
			return addTariff;
		}

        public String getRoute() {
            return route;
        }

        String getOrderType() {
			return orderType;
		}

		public String getDistanceKM() {
			return distanceKm;
		}

		String getPrice() {
			return price;
		}

		String getDateTime() {
			return dateTime;
		}

		String getArea() {
			return area;
		}

		String getUntrusted() {
			return untrusted;
		}

		String getStar() {
			return startext;
		}

		String getBonus() {
			return bonus;
		}

		String getNewOrderView() {
			return newOrderView;
		}
		int isPhoneVisible() {
			return showPhoneButton ? View.VISIBLE : View.GONE;
		}

		String getFlame() {
			return flame;
		}
	}

    /**
     * Subclasses override onSwipe. The row's click listener makes it clickable, so its own touch
     * handling keeps move events coming to this listener after ACTION_DOWN.
     */
    public class OnSwipeTouchListener implements View.OnTouchListener {

        final GestureDetector gestureDetector;

        OnSwipeTouchListener(Context ctx) {
            gestureDetector = new GestureDetector(ctx, new GestureListener());
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
        }

        public boolean onTouch(View v, MotionEvent event) {
            // The detector reports a swipe through onScroll and onFling, and the return value
            // tells the view whether the event was used.
            return gestureDetector.onTouchEvent(event);
        }

        public void onSwipe(boolean right) {

        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

            /**
             * A swipe needs more than 60 pixels of horizontal travel from the touch-down point;
             * vertical travel is not checked.
             */
            private static final int SWIPE_THRESHOLD = 60;

            @Override
            public boolean onDown(MotionEvent e) {
                return super.onDown(e);
            }

            /**
             * Called repeatedly while dragging, so every move past 60 pixels reports a swipe
             * again. For example, a drag to +61 reports right and one to -75 reports left.
             */
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                boolean result = false;
                try {
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > SWIPE_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipe(true);
                        } else {
                            onSwipe(false);
                        }
                        result = true;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return result;
            }

            /**
             * Applies the same 60-pixel rule when the finger lifts with speed, so a quick flick
             * can add one more swipe.
             */
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                try {
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > SWIPE_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipe(true);
                        } else {
                            onSwipe(false);
                        }
                        result = true;
                    }
                } catch (Exception exception2) {
                    exception2.printStackTrace();
                }
                return result;
            }
        }

    }

}
