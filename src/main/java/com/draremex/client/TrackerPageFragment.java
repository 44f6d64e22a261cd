/*
 * Runs the taxi meter screen as a retained fragment that builds one of two pages, chosen by the
 * page number given to newInstance. Page 0 is the running meter: a tariff spinner, the wait,
 * distance, discount and sum counters, start and close buttons, and in landscape an optional map
 * with the car marker and the order route. Page 1 shows the active order's route, comments, fixed
 * price and distance. Both pages read and write the shared Global_vars object gv, including the
 * active order kept as a string array and the tariff table. Page 0 registers itself with mCallback
 * through onCalcControl, and the host then pushes readings back through the show methods,
 * updateCarPosition and controlOrderInfoPrice. Closing an order runs through getCloseOrder, which
 * queues a request string in gv's lists, has the callback write it to a file and may wait for
 * payment before onClose is called.
 */
package com.draremex.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draremex.data.Global_vars;
import com.draremex.dialogs.TrackerSumCorrect;
import com.draremex.map.MyTileSource;
import com.draremex.map.TileSourceMap;
import com.draremex.map.YandexTilesOverlay;
import com.draremex.other.Brand;
import com.draremex.other.Calc;
import com.draremex.other.ObserverPaymentRequest;
import com.draremex.other.PriceAccept;
import com.draremex.other.printer.PrinterHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * One fragment of a two-page pager: mPageNumber picks the page, onCreateView picks the layout and
 * onViewCreated wires it, and the public methods below let the host update or reset the page-0
 * views.
 */
public class TrackerPageFragment extends TrackerPage implements Calc.OnTrackerCalcListener {

    /**
     * Bundle key that newInstance writes and onCreate reads back, so the page number survives the
     * fragment being recreated from its arguments.
     */
    private static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    /**
     * 0 builds the meter page and 1 builds the order-info page. Any other value makes onCreateView
     * return null, so no views are wired. It stays 0 when no arguments are set.
     */
    private int mPageNumber;

    // mOrderInfoPrice - информация о заказе: Текст цены
    // mOrderInfoKm - информация о заказе: Текст пробега
    // mPriceByDistance - информация о заказе: Цена за км
    // mTextTimeWait - информация о заказе: Счетчик времени ожидания
    // mTextDistance - информация о заказе: Счетчик расстояния
    // mTextSatellite - информация о заказе: Количество видимых спутников
    // mTextDiscountPercent - информация о заказе: Процент скидки/наценки
    // mTextDiscountSum - информация о заказе: Сумма скидки/наценки
    // mTextSum - информация о заказе: Итоговая сумма
    // mFinishSum - информация о заказе: Итоговая сумма с учётом бонусов
    // mOrderInfoRoute - информация о заказе: Маршрут
    // mOrderInfoComment - информация о заказе: Комментарии к заказу
    // mTariffSpinner - выпадающий список
    // mBtnStart - кнопка заказа Подачи
    // mBtnClose - кнопка заказа Завершить / Вернутся
    // mPriceLayout - Layout цены (скрывать/показывать)
    // mOrderInfoKmLayout - Layout километров заезда (скрывать/показывать)
    private Spinner mTariffSpinner;
    private Button mBtnStart, mBtnClose;
    private LinearLayout mPriceLayout, mOrderInfoKmLayout;
    /**
     * Set only when the landscape map branch runs, and cleared again in onDestroyView, so every
     * user checks it for null first.
     */
    private MapController myMapController;
    /**
     * True while the camera follows the car. Touching the map clears it and the my_location button
     * sets it again; updateCarPosition moves the camera only while it is true.
     */
    boolean autoCamera;
    /**
     * Non-null only when the map layout was inflated and wired. updateCarPosition returns at once
     * when it is null.
     */
    private MapView mMapView;
    /**
     * Car marker; updateCarPosition moves it and swaps its icon for a rotated copy of the
     * direction drawable.
     */
    private Marker mStartMarker;
    /**
     * Passed to onClose. It starts true and is cleared when order field 9 is not "0" or when the
     * close button shows the cut-down label.
     */
    Boolean is_cash;
    /**
     * Passed to onClose from the payment-wait callback. It is true when order field 9 is "0" and
     * false otherwise.
     */
    Boolean is_cash_pay;
    private TextView mOrderInfoKm, mOrderInfoPrice, mPriceByDistance,
            mTextSatellite, mOrderInfoRoute, mOrderInfoComment,
            mTextTimeWait, mTextDistance, mTextDiscountPercent, mTextDiscountSum, mTextSum, mFinishSum;
    /**
     * Field 0 of the active order, copied in onViewCreated; it stays null when no order is active.
     */
    String id_order;
    /**
     * Application object that holds all meter and order state shared with the rest of the app;
     * assigned in onAttach.
     */
    Global_vars gv;
    /**
     * Context from the last onAttach, used to build the tile provider for map type 2.
     */
    Context ctx;

    /**
     * Made anew and filled each time the route is built in onViewCreated. The route thread reads
     * it.
     */
    ArrayList waypoints = new ArrayList();

    /**
     * Defaults: the camera follows the car and both payment flags start true until onViewCreated
     * reads the active order.
     */
    public TrackerPageFragment() {
        autoCamera = true;
        is_cash = true;
        is_cash_pay = true;
    }

    /**
     * Builds a fragment for the given page and stores the page number in its arguments, the only
     * way the number reaches onCreate.
     */
    static TrackerPageFragment newInstance(int page) {
        TrackerPageFragment p = new TrackerPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_PAGE_NUMBER, page);
        p.setArguments(args);
        return p;
    }

    /**
     * Ties the fragment to its host each time it is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only the meter page registers with the callback; the same call is repeated in onStart
        // and onResume.
        if (mCallback != null && mPageNumber == 0) {
            mCallback.onCalcControl(this);
        }

        // gv is taken from the application context only once; as the instance is retained, later
        // attaches keep the existing reference.
        if ((gv == null) && (getActivity() != null)) {
            gv = ((Global_vars) context.getApplicationContext());
        }
        ctx = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance survives configuration changes while its views are rebuilt, so fields such
        // as gv, id_order and the payment flags persist and onDestroyView must let go of the map
        // objects.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments mPageNumber keeps its default of 0.
            mPageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // The visibility values come straight from gv, so they must be View.VISIBLE,
        // View.INVISIBLE or View.GONE. The null checks let the same code run on layouts that lack
        // these views.
        View priceView = rootView.findViewById(R.id.track_price);
        if (priceView != null) {
            priceView.setVisibility(gv.getTaximeterPriceVisible());
        }

        priceView = rootView.findViewById(R.id.tarif_prices);
        if (priceView != null) {
            priceView.setVisibility(gv.getTaximeterPriceVisible());
        }

        priceView = rootView.findViewById(R.id.track_price_message);
        if (priceView != null) {
            priceView.setVisibility(gv.getTaximeterStatusVisible());
        }

        // Everything in this branch wires the meter page; the mPageNumber == 1 branch further down
        // wires the order-info page.
        if (mPageNumber == 0) {

            // Runs after the generic visibility above, so "f" hides the tariff price strip
            // whatever gv's visibility setting is.
            if (gv.getT_show_tarif_prices().equals("f")) {
                rootView.findViewById(R.id.tarif_prices).setVisibility(View.GONE);
            }

            // The brand strip shows only when a service name is set and not empty and a logo
            // exists; otherwise it is hidden.
            boolean need_show_brand = gv.getTaxiServiceName() != null &&
                    !gv.getTaxiServiceName().isEmpty() &&
                    Brand.isLogoExist(rootView.getContext());

            rootView.findViewById(R.id.brand).setVisibility(need_show_brand ? View.VISIBLE : View.GONE);
            if (need_show_brand) {
                // The Brand object is not kept; only what its constructor does with the given
                // ImageView and fallback drawable counts.
                new Brand(
                        rootView.getContext(),
                        (ImageView) rootView.findViewById(R.id.brand_logo),
                        R.drawable.ic_launcher_t
                );
                ((TextView) rootView.findViewById(R.id.brand_name)).setText(gv.getTaxiServiceName());
            }

            // В горизонтальной ориентации с включённой картой настраиваем карту
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && gv.getT_show_map_in_orders().equals("t") && gv.getLatitude() != 0 && gv.getLongitude() != 0) {

                // osmdroid sends this user agent with tile requests, so it is set before the map
                // view starts loading tiles.
                org.osmdroid.config.Configuration.getInstance().setUserAgentValue(BuildConfig.APPLICATION_ID);

                // onCreateView inflates the map layout under the same orientation, setting and
                // non-zero position test, so this view exists here.
                mMapView = (MapView) rootView.findViewById(R.id.map_order);

                // Hidden while the camera follows the car; the map touch listener shows it again.
                rootView.findViewById(R.id.my_location).setVisibility(View.INVISIBLE);

                // Map type 2 replaces the whole tiles overlay with a custom source and overlay;
                // every other type sets a tile source chosen by TileSourceMap from gv.
                if (gv.getMap_type() == 2) {
                    // Tile source named "YandexMap" with zoom levels 0 to 23, 256-pixel tiles in
                    // .png format, and four URL templates that osmdroid fills with x, y and zoom.
                    MyTileSource yandexOrtoTileSource = new MyTileSource("YandexMap", 0, 23, 256, ".png",
                            "http://vec01.maps.yandex.net/tiles?l=map&v=2.28.0&x={x}&y={y}&z={z}&lang=ru-RU",
                            "https://vec02.maps.yandex.net/tiles?l=map&v=2.26.0-0&x={x}&y={y}&z={z}",
                            "https://vec03.maps.yandex.net/tiles?l=map&v=2.26.0-0&x={x}&y={y}&z={z}",
                            "https://vec04.maps.yandex.net/tiles?l=map&v=2.26.0-0&x={x}&y={y}&z={z}"
                    );
                    // Built on the application context so the provider does not hold on to the
                    // activity.
                    MapTileProviderBasic yandexProvider = new MapTileProviderBasic(ctx.getApplicationContext());

                    yandexProvider.setTileSource(yandexOrtoTileSource);
                    YandexTilesOverlay yandexOsmTilesOverlay = new YandexTilesOverlay(yandexProvider, ctx.getApplicationContext());
                    mMapView.getOverlayManager().setTilesOverlay(yandexOsmTilesOverlay);
                } else {
                    TileSourceMap tileSourceMap = new TileSourceMap(gv);
                    mMapView.setTileSource(tileSourceMap.getTileSourceMap());
                }

                // Zoom buttons appear on touch and fade out, and pinch zoom is turned on.
                mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
                mMapView.setMultiTouchControls(true);

                // The controller is cast to MapController to keep the concrete type; zoom 15 is
                // the starting level.
                myMapController = (MapController) mMapView.getController();
                myMapController.setZoom(15);


                // The car marker is centred on its position and has no info window, so tapping it
                // opens nothing.
                mStartMarker = new Marker(mMapView);
                mStartMarker.setPosition(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
                mStartMarker.setIcon(getResources().getDrawable(R.drawable.direction));
                mStartMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                mStartMarker.setInfoWindow(null);
                mMapView.getOverlays().add(mStartMarker);

                // setCenter places the view at once; animateTo then moves smoothly to the same
                // point.
                myMapController.setCenter(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
                myMapController.animateTo(new GeoPoint(gv.getLatitude(), gv.getLongitude()));

                // Any touch stops auto-follow and shows my_location. Returning true from an
                // OnTouchListener keeps the event from the map's own handler, so the map handles
                // the drag only when the root view's onTouchEvent returns false.
                mMapView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        autoCamera = false;
                        rootView.findViewById(R.id.my_location).setVisibility(View.VISIBLE);
                        return rootView.onTouchEvent(event);
                    }
                });

                // Both handlers only return true; DelayedMapListener batches the events with a 100
                // ms delay.
                mMapView.addMapListener(new DelayedMapListener(new MapListener() {
                    public boolean onZoom(final ZoomEvent e) {
                        return true;
                    }

                    public boolean onScroll(final ScrollEvent e) {
                        return true;
                    }
                }, 100));

                // Recentres only when there is a non-zero fix. Without one the button stays
                // visible and autoCamera stays false, while set_center is still set for
                // updateCarPosition.
                rootView.findViewById(R.id.my_location).setOnClickListener(view -> {
                    set_center = true;
                    if (gv.getLatitude() != 0 && gv.getLongitude() != 0) {
                        myMapController.animateTo(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
                        rootView.findViewById(R.id.my_location).setVisibility(View.INVISIBLE);
                        autoCamera = true;
                    }
                });
            }
            // Caption sizes are 13% of the user text size, scaled by 0.7 in landscape. With a text
            // size of 100 that gives 13 sp in portrait and 9.1 sp in landscape.
            TextView min_price_text = (TextView) rootView.findViewById(R.id.min_price_text);
            TextView km_price_text = (TextView) rootView.findViewById(R.id.km_price_text);
            TextView h_price_text = (TextView) rootView.findViewById(R.id.h_price_text);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                min_price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100f * (float) 0.7);
                km_price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100f * (float) 0.7);
                h_price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100f * (float) 0.7);
            } else {
                min_price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
                km_price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
                h_price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
            }
            // The tariff values use 34% of the text size: 34 sp in portrait and 23.8 sp in
            // landscape for a text size of 100. mPriceByDistance is kept as a field so
            // updatePriceByDistance can refresh it later.
            TextView min_price = (TextView) rootView.findViewById(R.id.min_price);
            mPriceByDistance = (TextView) rootView.findViewById(R.id.km_price);
            TextView h_price = (TextView) rootView.findViewById(R.id.h_price);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                min_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 34 / 100f * (float) 0.7);
                mPriceByDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 34 / 100f * (float) 0.7);
                h_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 34 / 100f * (float) 0.7);
            } else {
                min_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 34 / 100);
                mPriceByDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 34 / 100);
                h_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 34 / 100);
            }
            LinearLayout sum_finish_with_bonuses = (LinearLayout) rootView.findViewById(R.id.sum_finish_with_bonuses);
            mBtnClose = (Button) rootView.findViewById(R.id.btn_close);
            mBtnStart = (Button) rootView.findViewById(R.id.btn_start);

            // With no active order and the meter off, both wait counters are set to zero so that
            // no earlier wait time carries into a new trip.
            if (gv.getMy_order_active() == null) {
                Log.i("TrackFragment", "if(gv.getMy_order_active() == null) {");
                if (!gv.isTracker_on()) {
                    gv.setTime_client_wait(0);
                    gv.setTime_wait(0);
                }
            }
            // Row 0 of the tariff table is skipped and column 0 holds the name, so spinner
            // position p maps to row p + 1. A table of 4 rows gives 3 items, and item 0 is row 1.
            if (gv.getTarif_list() != null) {
                String[] sample = new String[gv.getTarif_list().length - 1];
                for (int i = 1; i < gv.getTarif_list().length; i++) {
                    sample[i - 1] = gv.getTarif_list()[i][0];
                }
                // When a car type is set, rows whose column 6 is "-1" show as disabled, unless the
                // row is the current selection. Marking the row view clickable lets it take the
                // tap itself, so the spinner does not receive it.
                ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, sample) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View resultView = super.getDropDownView(position, convertView, parent);
                        if (gv.getT_car_type() > 0
                            && gv.getTarif_list()[position + 1].length > 6
                                && gv.getTarif_list()[position + 1][6].equals("-1")
                                && gv.getTarif_select() != position) {

                            resultView.setEnabled(false);
                            resultView.setClickable(true);
                        } else {
                            resultView.setEnabled(true);
                            resultView.setClickable(false);
                        }
                        return resultView;
                    }
                };
                myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                mTariffSpinner = (Spinner) rootView.findViewById(R.id.spinner_tariff);
                mTariffSpinner.setAdapter(myAdapter);

                // Selection order: a fixed car type, then the order's tariff in field 5, then the
                // default car type when it is allowed and the meter is off, then the car type when
                // the stored selection is a "-1" row, and finally the stored selection. Codes are
                // 1-based and positions 0-based, so car type 3 selects position 2, which is table
                // row 3.
                if (gv.getFix_tarif_type_car().equals("t") && gv.getT_car_type() > 0) {
                    mTariffSpinner.setSelection(gv.getT_car_type() - 1);
                    gv.setTarif_select(gv.getT_car_type() - 1);
                    gv.setTarif_old_select(gv.getT_car_type() - 1);
                    mTariffSpinner.setEnabled(false);
                } else if (gv.getMy_order_active() != null
                        && !gv.getMy_order_active()[5].equals("")
                        && Integer.parseInt(gv.getMy_order_active()[5]) != 0) {
                    mTariffSpinner.setSelection(Integer.parseInt(gv.getMy_order_active()[5]) - 1);
                    gv.setTarif_select(Integer.parseInt(gv.getMy_order_active()[5]) - 1);
                    gv.setTarif_old_select(Integer.parseInt(gv.getMy_order_active()[5]) - 1);
                    // A locked car type freezes the spinner on the order's tariff; otherwise it is
                    // enabled only while the meter is off.
                    if (gv.getCar_type_lock().equals("t")) {
                        mTariffSpinner.setEnabled(false);
                    } else if (!gv.isTracker_on()) {
                        mTariffSpinner.setEnabled(true);
                    }

                } else if (gv.getT_car_type_def() > 0
                        && !gv.isTracker_on()
                        && gv.getTarif_list()[gv.getT_car_type_def()].length > 6
                        && !gv.getTarif_list()[gv.getT_car_type_def()][6].equals("-1")) {
                    mTariffSpinner.setSelection(gv.getT_car_type_def() - 1);
                    gv.setTarif_select(gv.getT_car_type_def() - 1);
                    gv.setTarif_old_select(gv.getT_car_type_def() - 1);
                    mTariffSpinner.setEnabled(true);
                } else if(gv.getT_car_type() > 0
                    && gv.getTarif_list()[gv.getTarif_select()+1].length > 6
                    && gv.getTarif_list()[gv.getTarif_select() + 1][6].equals("-1")) {
                            mTariffSpinner.setSelection(gv.getT_car_type() - 1);
                            gv.setTarif_select(gv.getT_car_type() - 1);
                            gv.setTarif_old_select(gv.getT_car_type() - 1);

                } else {
                    mTariffSpinner.setSelection(gv.getTarif_select());
                    if (!gv.isTracker_on())
                        mTariffSpinner.setEnabled(true);
                }
                Log.i("TA", "selectTarifSpinner2=");



                // During a trip, "f" forbids changing the tariff, whatever the cases above
                // enabled.
                if (gv.isTracker_on() && gv.getCheck_tarif_on_trip().equals("f")) {
                    mTariffSpinner.setEnabled(false);
                }

                // This runs last, so for orders not from dispatch the self-order permission alone
                // decides whether the spinner is enabled.
                if (!gv.isOrderFromDispatch()) {
                    mTariffSpinner.setEnabled(gv.isTariffChangingOnSelfOrderAllowed());
                }

                //установка обработчика для выпадающего списка
                mTariffSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Тариф с кодом "-1" выбрать нельзя - возвращаем прежний выбор
										if (gv.getTarif_list()[position + 1].length <= 6 || !gv.getTarif_list()[position + 1][6].equals("-1")) {
                                            // Both the current and the fallback selection are
                                            // stored, so a later blocked choice can fall back to
                                            // this one.
                                            gv.setTarif_select(position);
                                            gv.setTarif_old_select(position);
                                            if (mCallback != null) {
                                                mCallback.updateKmPrice();
                                            }

                                            // Column 2 is shown as the minimum price, column 3 as
                                            // the price by distance, and column 4 divided by 60; a
                                            // column 4 of "120" shows as 2.00.
                                            min_price.setText(getPriceFormat(Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][2])));
                                            mPriceByDistance.setText(getPriceFormat(Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][3])));
                                            h_price.setText(getPriceFormat(Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][4]) / 60));
										} else {
                                            // Setting the old position fires this listener again,
                                            // this time with an allowed row.
                                            mTariffSpinner.setSelection(gv.getTarif_old_select());
                                        }

                    }

                    public void onNothingSelected(AdapterView<?> arg0) {

                    }

                });
            }

            Button btn_map = (Button) rootView.findViewById(R.id.btn_map);

            Button reset_btn = (Button) rootView.findViewById(R.id.btn_reset);
            // All four buttons use 14% of the text size, for example 14 sp for a text size of 100.
            btn_map.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
            reset_btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
            mBtnStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
            mBtnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
            // A short tap only shows the alert; the reset itself needs a long press.
            reset_btn.setOnClickListener(view -> Toast.makeText(
                    view.getContext(),
                    R.string.reset_taximeter_alert,
                    Toast.LENGTH_LONG
            ).show());
            // Long press clears the added-tariff percent and asks the host to reset the meter. The
            // press counts as handled only while the fragment has an activity.
            reset_btn.setOnLongClickListener(view -> {
                gv.setPercent_tariff_add(0);
                TrackerActivity act = (TrackerActivity) getActivity();
                if (mCallback != null) {
                    mCallback.resetTrackerState();
                }

                return act != null;
            });

            // Если таксометр работает - кнопка стоп и отменить заказ,
            // иначе на кнопку подача, и закрыть заказы
            if (gv.isTracker_on()) {
                mBtnStart.setText(R.string.btn_stop);
                mBtnClose.setText(R.string.btn_cut_down);
            } else {
                mBtnStart.setText(R.string.btn_start);
                mBtnClose.setText(R.string.btn_exit);
            }
            LinearLayout layoutDiscount = (LinearLayout) rootView.findViewById(R.id.layoutDiscount);

            mTextTimeWait = (TextView) rootView.findViewById(R.id.textTimeWait);
            mTextDistance = (TextView) rootView.findViewById(R.id.textDistance);
            mTextDiscountPercent = (TextView) rootView.findViewById(R.id.textDiscountProc);
            mTextDiscountSum = (TextView) rootView.findViewById(R.id.textDiscountSumm);
            mTextSum = (TextView) rootView.findViewById(R.id.textSumm);
            mTextSatellite = (TextView) rootView.findViewById(R.id.textSatellite);
            mFinishSum = (TextView) rootView.findViewById(R.id.sum_finish);
            final TextView bonuses = (TextView) rootView.findViewById(R.id.bonuses);

            // In landscape the satellite text uses 30% × 0.7 and the sum 100% × 0.7; the four
            // counters use 40% × 0.6 only when the map is shown, because the map takes part of the
            // screen.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mTextSatellite.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 30 / 100f * (float) 0.7);
                if (gv.getT_show_map_in_orders().equals("t") && mMapView != null) {
                    mTextTimeWait.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100f * (float) 0.6);
                    mTextDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100f * (float) 0.6);
                    mTextDiscountPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100f * (float) 0.6);
                    mTextDiscountSum.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100f * (float) 0.6);
                } else {
                    mTextTimeWait.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
                    mTextDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
                    mTextDiscountPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
                    mTextDiscountSum.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
                }
                mTextSum.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 100 / 100f * (float) 0.7);
            } else {
                mTextSatellite.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 30 / 100);
                mTextTimeWait.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
                mTextDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
                mTextDiscountPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
                mTextDiscountSum.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
                mTextSum.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 100 / 100);
            }

            // The distance caption picks miles when the distance factor is below 0.7, such as
            // 0.621, and kilometres when it is exactly 1; for any other value the layout's own
            // text stays.
            min_price_text.setText((getResources().getString(R.string.min_price) + " " + gv.getS_unit()).toUpperCase());
            if (gv.get_dist_coef() < 0.7) {
                km_price_text.setText((gv.getS_unit() + getResources().getString(R.string.mi_price)).toUpperCase());
            } else if (gv.get_dist_coef() == 1) {
                km_price_text.setText((gv.getS_unit() + getResources().getString(R.string.km_price)).toUpperCase());
            }
            h_price_text.setText((gv.getS_unit() + getResources().getString(R.string.h_price)).toUpperCase());
            TextView t4_tracker = (TextView) rootView.findViewById(R.id.t4_tracker);
            TextView t5_tracker = (TextView) rootView.findViewById(R.id.t5_tracker);
            TextView t7_tracker = (TextView) rootView.findViewById(R.id.t7_tracker);

            // t5 and t7 show the currency unit next to the amounts.
            t5_tracker.setText(gv.getS_unit());
            t7_tracker.setText(gv.getS_unit());

            // В горизонтальной ориентации уменьшаем шрифт
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // t7 keeps the 0.7 factor while t4 and t5 use 0.6, so t7 comes out slightly
                // larger.
                t4_tracker.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100f * (float) 0.6);
                t5_tracker.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100f * (float) 0.6);
                t7_tracker.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100f * (float) 0.7);
            } else {
                t4_tracker.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
                t5_tracker.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
                t7_tracker.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
            }

            // Стиль по умолчанию - Тёмный, если светлый, то задаём цвет
            if (gv.getStyle_light() == 1) {
                // Only the light style recolours views; the dark look comes from the layout
                // itself.
                final LinearLayout tracker_linear = (LinearLayout) rootView.findViewById(R.id.LinearLayout_tracker);

                tracker_linear.setBackgroundResource(R.drawable.background_white);

                btn_map.setBackgroundResource(R.drawable.button_style_w);
                btn_map.setTextColor(Color.BLACK);

                reset_btn.setBackgroundResource(R.drawable.button_style_w);
                reset_btn.setTextColor(Color.BLACK);

                mBtnStart.setBackgroundResource(R.drawable.button_style_w);
                mBtnStart.setTextColor(Color.BLACK);

                mBtnClose.setBackgroundResource(R.drawable.button_style_w);
                mBtnClose.setTextColor(Color.BLACK);

                t4_tracker.setTextColor(Color.BLACK);
                t5_tracker.setTextColor(Color.BLACK);

                mTextTimeWait.setTextColor(Color.BLACK);
                mTextDistance.setTextColor(Color.BLACK);

                mTextDiscountPercent.setTextColor(Color.BLACK);
                mTextDiscountSum.setTextColor(Color.BLACK);
                mTextSatellite.setTextColor(Color.BLACK);
                min_price.setTextColor(Color.BLACK);
                mPriceByDistance.setTextColor(Color.BLACK);
                h_price.setTextColor(Color.BLACK);

                ((TextView) rootView.findViewById(R.id.brand_name)).setTextColor(Color.BLACK);
            }
            // Скрытие кнопки сброса показаний
            if (gv.getBtn_reset().equals("f")) {
                // "f" hides the reset button, so neither the toast nor the long-press reset can be
                // reached.
                reset_btn.setVisibility(View.GONE);
            }

            // Подключаем кастомизированный шрифт
            Typeface clock = Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/DS-DIGIB.TTF");
            mTextTimeWait.setTypeface(clock);
            mTextDistance.setTypeface(clock);
            mTextDiscountPercent.setTypeface(clock);
            mTextDiscountSum.setTypeface(clock);
            mTextSum.setTypeface(clock);
            mTextSatellite.setTypeface(clock);
            mFinishSum.setTypeface(clock);
            bonuses.setTypeface(clock);
            min_price.setTypeface(clock);
            // Falls back to 0 when there is no tariff table or the row lacks column 2, or when the
            // cell is null, empty or not a number. getPriceFormat(0) then shows 0.00 with the
            // locale's decimal sign.
            try {
                if (gv.getTarif_list() != null
                        && gv.getTarif_list()[gv.getTarif_select() + 1].length > 2
                        && gv.getTarif_list()[gv.getTarif_select() + 1][2] != null
                        && !gv.getTarif_list()[gv.getTarif_select() + 1][2].equals(""))
                    min_price.setText(
                            getPriceFormat(Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][2]))
                    );
                else
                    min_price.setText(getPriceFormat(0));
            } catch (NumberFormatException e) {
                min_price.setText(getPriceFormat(0));
            }
            mPriceByDistance.setTypeface(clock);
            // Same fallback for column 3, the price by distance.
            try {

                if (gv.getTarif_list() != null
                        && gv.getTarif_list()[gv.getTarif_select() + 1].length > 3
                        && gv.getTarif_list()[gv.getTarif_select() + 1][3] != null
                        && !gv.getTarif_list()[gv.getTarif_select() + 1][3].equals(""))
                    mPriceByDistance.setText(
                            getPriceFormat(Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][3]))
                    );
                else
                    mPriceByDistance.setText(getPriceFormat(0));
            } catch (NumberFormatException e) {
                mPriceByDistance.setText(getPriceFormat(0));
            }
            // Column 4 is divided by 60 before it is shown, so a value of 300 shows as 5.00; the
            // same fallback to 0 applies.
            try {
                h_price.setTypeface(clock);
                if (gv.getTarif_list() != null
                        && gv.getTarif_list()[gv.getTarif_select() + 1].length > 4
                        && gv.getTarif_list()[gv.getTarif_select() + 1][4] != null
                        && !gv.getTarif_list()[gv.getTarif_select() + 1][4].equals(""))
                    h_price.setText(
                            getPriceFormat(Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][4]) / 60)
                    );
                else
                    h_price.setText(getPriceFormat(0));
            } catch (NumberFormatException e) {
                h_price.setText(getPriceFormat(0));
            }

            // Проверка на то, есть ли скидки
            //=================================================================
            // An empty discount or discount kind is no discount, as in Calc.
            if (gv.getMy_order_active() != null
                    && !gv.getMy_order_active()[12].equals("") && !gv.getMy_order_active()[13].equals("")
                    && (Double.parseDouble(gv.getMy_order_active()[12]) > 0 || Integer.parseInt(gv.getMy_order_active()[13]) == 1)) {
                // Kind 0 hides the discount_type_1 view and kind 1 hides discount_type_0. Kind 1
                // keeps the block visible even when the amount is 0, while kind 0 needs an amount
                // above 0.
                if (Integer.parseInt(gv.getMy_order_active()[13]) == 0) {
                    rootView.findViewById(R.id.discount_type_1).setVisibility(View.GONE);
                } else if (Integer.parseInt(gv.getMy_order_active()[13]) == 1) {
                    rootView.findViewById(R.id.discount_type_0).setVisibility(View.GONE);
                }
            } else {
                // No discount: the layout block, both counters and their captions t4 and t5 are
                // hidden.
                layoutDiscount.setVisibility(View.GONE);
                mTextDiscountPercent.setVisibility(View.GONE);
                mTextDiscountSum.setVisibility(View.GONE);
                t4_tracker.setVisibility(View.GONE);
                t5_tracker.setVisibility(View.GONE);
            }

            // Fields 21 and 22 hold the destination; the block runs when either is non-zero, and
            // otherwise the map button is hidden.
            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 22
                    && !gv.getMy_order_active()[21].equals("")
                    && !gv.getMy_order_active()[22].equals("")
                    && (Double.parseDouble(gv.getMy_order_active()[21]) != 0
                    || Double.parseDouble(gv.getMy_order_active()[22]) != 0)) {
                // The route is drawn only when the map layout is in use; in other cases the map
                // button simply stays visible.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && gv.getT_show_map_in_orders().equals("t") && mMapView != null) {
                    // Pickup, fields 7 and 8, and destination, fields 21 and 22, are each added as
                    // "lat,lon" text only when both parts are above 0, such as "10.5,20.25". A
                    // route needs both, so the size check asks for two entries.
                    ArrayList<String> arrayList = new ArrayList<String>();
									if (Double.parseDouble(gv.getMy_order_active()[7]) > 0 && !gv.getMy_order_active()[8].equals("") && Double.parseDouble(gv.getMy_order_active()[8]) > 0) {
											arrayList.add(gv.getMy_order_active()[7].toString() + "," + gv.getMy_order_active()[8].toString());
									}
									if (Double.parseDouble(gv.getMy_order_active()[21]) > 0 && Double.parseDouble(gv.getMy_order_active()[22]) > 0) {
											arrayList.add(gv.getMy_order_active()[21].toString() + "," + gv.getMy_order_active()[22].toString());
									}

									if (arrayList.size() > 1) {

                        // Kept in a one-element array so the anonymous thread and lambda can
                        // replace the polyline, which a plain local captured by them could not
                        // allow.
                        final Polyline[] roadOverlay = {new Polyline(mMapView)};
                        roadOverlay[0].setColor(Color.RED);
                        roadOverlay[0].getPaint().setStrokeJoin(Paint.Join.ROUND);
                        roadOverlay[0].setWidth(8);
                        roadOverlay[0].setId("customer");

                        // OSRMRoadManager.getRoad makes a blocking network request, which is why
                        // it is called on the thread below and not on the UI thread.
                        RoadManager roadManager = new OSRMRoadManager(getActivity());
                        final Road[] road = new Road[1];

                        // Waypoints run from the pickup, through the middle points of field 28, to
                        // the destination.
                        GeoPoint GPStart = new GeoPoint(Double.parseDouble(gv.getMy_order_active()[7]), Double.parseDouble(gv.getMy_order_active()[8]));
                        waypoints = new ArrayList();
                        waypoints.add(GPStart);
                        // Field 28 holds points as "[[a,b],[c,d],[e,f]]". Stripping the outer
                        // brackets and splitting on "],[" gives "a,b", "c,d" and "e,f". A missing
                        // or empty field gives no stops.
                        String sector_points = gv.getMy_order_active().length > 28 && gv.getMy_order_active()[28].length() > 1
                                ? gv.getMy_order_active()[28].substring(1, gv.getMy_order_active()[28].length() - 1) : "";
                        String[] sector_string = sector_points.split("\\],\\[");

                        // Промежуточные точки маршрута, без первой и последней
                        for (int s_i = 0; s_i < sector_string.length; s_i++) {
                            if (s_i != 0 && s_i != sector_string.length - 1) {
                                String[] s_pos_string = sector_string[s_i].split("\\,");
                                GeoPoint sector_pos = new GeoPoint(Double.parseDouble(s_pos_string[0]), Double.parseDouble(s_pos_string[1]));
                                waypoints.add(sector_pos);
                            }
                        }

                        GeoPoint GPFinish = new GeoPoint(Double.parseDouble(gv.getMy_order_active()[21]), Double.parseDouble(gv.getMy_order_active()[22]));
                        waypoints.add(GPFinish);
                        // The thread reads the waypoints field when it runs, so the list it routes
                        // is the one in that field at that time.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                road[0] = roadManager.getRoad(waypoints);
                                // The overlays are changed on the UI thread, which draws them, and
                                // only while this view is still the page's.
                                rootView.post(() -> {
                                    if (getView() != rootView) return;
                                    roadOverlay[0] = RoadManager.buildRoadOverlay(road[0]);
                                    roadOverlay[0].setPoints(roadOverlay[0].getPoints());
                                    roadOverlay[0].setColor(Color.parseColor("#33a8ff"));
                                    roadOverlay[0].setWidth(8f);

                                    // The route goes on first and the car marker is taken off and
                                    // put back so it draws above the route. The pickup marker is
                                    // inserted at index 0 to draw beneath everything, and the
                                    // finish marker is appended last to draw on top.
                                    mMapView.getOverlays().add(roadOverlay[0]);
                                    mMapView.getOverlays().remove(mStartMarker);
                                    mMapView.getOverlays().add(mStartMarker);
                                    Marker pickupMarker = new Marker(mMapView);
                                    pickupMarker.setPosition(GPStart);
                                    pickupMarker.setIcon(getResources().getDrawable(R.drawable.my_order_point));
                                    pickupMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                                    pickupMarker.setInfoWindow(null);
                                    mMapView.getOverlays().add(0, pickupMarker);

                                    Marker mFinishMarker = new Marker(mMapView);
                                    mFinishMarker.setPosition(GPFinish);
                                    mFinishMarker.setIcon(getResources().getDrawable(R.drawable.my_order_point_finish));
                                    mFinishMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                                    mFinishMarker.setInfoWindow(null);
                                    mMapView.getOverlays().add(mFinishMarker);
                                });
                            }
                        };

                        thread.start();
                    }

                }
            } else {
                btn_map.setVisibility(View.GONE);
            }

            // A positive bonus in field 25 shows the finish-with-bonuses row, formatted with
            // Double.toString: "150" shows as " - 150.0".
            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 25
                    && !gv.getMy_order_active()[25].equals("")
                    && Double.parseDouble(gv.getMy_order_active()[25]) > 0) {
                sum_finish_with_bonuses.setVisibility(View.VISIBLE);
                bonuses.setText(String.format(" - %s", Double.parseDouble(gv.getMy_order_active()[25])));
            }

            // Field 9 set to "0" keeps is_cash true and sets is_cash_pay; any other value clears
            // both flags.
            if (gv.getMy_order_active() != null) {
                id_order = gv.getMy_order_active()[0];
                if (!gv.getMy_order_active()[9].equals("0")) {
                    is_cash = false;
                    is_cash_pay = false;
                } else
                    is_cash_pay = true;
            }
            // While the meter runs, the label is set to the cut-down text just before it is
            // compared, so the match holds and is_cash is cleared before OrderActivity opens and
            // onClose is called.
            mBtnClose.setOnClickListener(view -> {
								if (gv.isTracker_on()) {
                    mBtnClose.setText(R.string.btn_cut_down);
                    startActivity(new Intent(view.getContext(), OrderActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK));
                    if (mBtnClose.getText().toString().equals(getActivity().getString(R.string.btn_cut_down))) {
                        is_cash = false;
                    }
                    mCallback.onClose(id_order, is_cash);
                } else {
                    // Otherwise the host first asks for price acceptance, passing 903, and closing
                    // happens in onComplete.
                    mCallback.onPriceAccept(new PriceAccept.OnPriceListener() {
                        @Override
                        public void onComplete() {
                            // When getCloseOrder starts a payment wait it returns false, and
                            // onClose then comes later from the payment-wait callback instead of
                            // here.
                            boolean closed = true;
                            if (gv.isTrackerActive()) {
                                closed = getCloseOrder();
                            }
                            // The meter is reset with code 3 and every counter, the finish sum and
                            // the bonuses are blanked before the host is told.
                            gv.resetTaximeter(3, Global_vars.Job.OFF);
                            mTextTimeWait.setText(getString(R.string.empty_value_time));
                            mTextDistance.setText(getString(R.string.empty_value_distance));
                            mTextDiscountPercent.setText(getString(R.string.empty_value_sum));
                            mTextDiscountSum.setText(getString(R.string.empty_value_sum));
                            mTextSum.setText(getString(R.string.empty_value_sum));
                            mFinishSum.setText(getString(R.string.empty_value_sum));
                            bonuses.setText(getString(R.string.empty_value_bonus));
                            if (mBtnClose.getText().toString().equals(getActivity().getString(R.string.btn_cut_down))) {
                                is_cash = false;
                            }
                            if (closed && mCallback != null) {
                                mCallback.onClose(id_order, is_cash);
                            }
                        }

                        @Override
                        public void onNewPrice(double price) {
                            // The accepted price replaces the finish sum that getCloseOrder then
                            // reports.
                            gv.setSumm_finish(price);
                        }
                    }, 903);
                }
            });

            // Long press works only while the meter runs: it opens SectorsActivity, applies the
            // same is_cash rule and closes the order. It always counts as handled.
            mBtnClose.setOnLongClickListener(view -> {
                if (gv.isTracker_on()) {
                    startActivity(new Intent(view.getContext(), SectorsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    if (mBtnClose.getText().toString().equals(getActivity().getString(R.string.btn_cut_down))) {
                        is_cash = false;
                    }
                    if (mCallback != null) {
                        mCallback.onClose(id_order, is_cash);
                    }
                }
                return true;
            });

            // Tapping the sum opens the added-tariff screen only when add-ons exist and the
            // setting is "t".
            mTextSum.setOnClickListener(v -> {
                if (!gv.getTariff_add_list().isEmpty() && gv.getT_tarif_add().equals("t")) {
                    startActivity(new Intent(v.getContext(), TrackerTariffAddActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            });

            // Long press opens manual sum correction when that setting is "t"; orderFinalSum later
            // applies the corrected amount.
            mTextSum.setOnLongClickListener(view -> {
                if (gv.getCorrect_summ().equals("t")) {
                    startActivity(new Intent(view.getContext(), TrackerSumCorrect.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
                return true;
            });
        } else if (mPageNumber == 1) {

            Typeface clock = Typeface.createFromAsset(rootView.getContext().getAssets(),
                    "fonts/DS-DIGIB.TTF");
            mOrderInfoKm = (TextView) rootView.findViewById(R.id.order_info_km);
            mOrderInfoPrice = (TextView) rootView.findViewById(R.id.order_info_price);
            mOrderInfoKm.setTypeface(clock);
            mOrderInfoPrice.setTypeface(clock);

            TextView orderInfoRoute_pref = (TextView) rootView.findViewById(R.id.order_info_text);
            mOrderInfoRoute = (TextView) rootView.findViewById(R.id.order_info_route);
            // Lets a long route text scroll inside its view.
            mOrderInfoRoute.setMovementMethod(new ScrollingMovementMethod());
            mOrderInfoComment = (TextView) rootView.findViewById(R.id.order_info_comment);
            mPriceLayout = (LinearLayout) rootView.findViewById(R.id.order_info_price_layout);
            TextView order_info_price_unit = (TextView) rootView
                    .findViewById(R.id.order_info_price_unit);
            TextView order_info_km_text = (TextView) rootView
                    .findViewById(R.id.order_info_km_text);
            mOrderInfoKmLayout = (LinearLayout) rootView.findViewById(R.id.order_info_km_layout);
            TextView order_tarif_add = (TextView) rootView.findViewById(R.id.order_tarif_add);

            // Sizes are percentages of the user text size: 28% for the caption and comment, 32%
            // for the route, 48% for the price and distance and 18% for the small captions.
            orderInfoRoute_pref.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 28 / 100);
            mOrderInfoRoute.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 32 / 100);
            mOrderInfoComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 28 / 100);
            order_tarif_add.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 18 / 100);
            mOrderInfoKm.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 48 / 100);
            order_info_km_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 18 / 100);
            mOrderInfoPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 48 / 100);
            order_info_price_unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 18 / 100);

            if (gv.getStyle_light() == 1) {
                final LinearLayout tracker_linear = (LinearLayout) rootView.findViewById(R.id.LinearLayoutOrderInfo);
                tracker_linear.setBackgroundResource(R.drawable.background_white);
                mOrderInfoRoute.setTextColor(Color.BLACK);
            }

            // The route is field 1, with field 2 appended after " - " when present, so "A" and "B"
            // show as "A - B".
            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 1
                    && gv.getMy_order_active()[1] != null
                    && !gv.getMy_order_active()[1].equals(""))
                mOrderInfoRoute.setText(gv.getMy_order_active()[1]);

            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 2
                    && gv.getMy_order_active()[2] != null
                    && !gv.getMy_order_active()[2].equals(""))
                mOrderInfoRoute.setText(String.format("%s - %s", mOrderInfoRoute.getText().toString(), gv.getMy_order_active()[2]));

            // The comment is field 3, with field 4 appended on a new line when present.
            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 3
                    && gv.getMy_order_active()[3] != null
                    && !gv.getMy_order_active()[3].equals(""))
                mOrderInfoComment.setText(gv.getMy_order_active()[3]);

            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 4
                    && gv.getMy_order_active()[4] != null
                    && !gv.getMy_order_active()[4].equals(""))
                mOrderInfoComment.setText(String.format("%s\n%s", mOrderInfoComment.getText().toString(), gv.getMy_order_active()[4]));

            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 24
                    && !gv.getMy_order_active()[24].equals("")) {
                // Field 24 is a comma-separated list of ids matched against getId(). The names
                // are shown as "(A, B)".
                StringBuilder tarifAdd = new StringBuilder();
                // Each id is compared with every added-tariff entry, so ids "2,5" that match names
                // X and Y give "(X, Y)".
                String[] tariffAddIds = gv.getMy_order_active()[24].split(",");
                for (int i = 0; i < tariffAddIds.length; i++) {
                    for (int i2 = 0; i2 < gv.getTariff_add_list().size(); i2++) {

                        if (tariffAddIds[i].equals(gv.getTariff_add_list(i2).getId())) {

                            tarifAdd.append(gv.getTariff_add_list(i2).getName());
                            tarifAdd.append(i != tariffAddIds.length - 1 ? ", " : "");
                        }
                    }
                }
                order_tarif_add.setText(String.format("(%s)", tarifAdd.toString()));
            }

            order_info_price_unit.setText(gv.getS_unit());

            // A fixed price of "0" or a missing field hides the price row.
            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 10
                    && gv.getMy_order_active()[10] != null
                    && !gv.getMy_order_active()[10].equals("0")) {
                mOrderInfoPrice.setText(gv.getMy_order_active()[10]);
            } else {
                mPriceLayout.setVisibility(View.GONE);
            }

            // Field 23 is the order distance; "0" or a missing field hides its row.
            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 23
                    && gv.getMy_order_active()[23] != null
                    && !gv.getMy_order_active()[23].equals("0")) {
                mOrderInfoKm.setText(gv.getMy_order_active()[23]);
            } else {
                mOrderInfoKmLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Clears the added-tariff percent each time a view is made.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        gv.setPercent_tariff_add(0);
        View rootView;
        switch (mPageNumber) {
            case 0:
                // This test must stay the same as the map test in onViewCreated, which looks up
                // R.id.map_order only in the map layout.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                        gv.getT_show_map_in_orders().equals("t") && gv.getLatitude() != 0 && gv.getLongitude() != 0) {
                    // Inflated without a parent, so layout parameters on the XML root are not
                    // applied.
                    rootView = inflater.inflate(R.layout.tracker_layout_new_with_map, null);
                } else
                    rootView = inflater.inflate(R.layout.tracker_layout_new, null);
                break;
            case 1:
                rootView = inflater.inflate(R.layout.tracker_layout_order_info, null);
                break;
            default:
                // A null view means the fragment manager never calls onViewCreated for this page.
                rootView = null;
                break;
        }
        return rootView;
    }

    /**
     * Host hook for the tariff spinner: the requested state applies only while the meter is not
     * active, and for orders not from dispatch the self-order permission wins.
     */
    public void setTariffAccessEnabled(boolean isEnabled) {
        if (mTariffSpinner != null) {
            if (!gv.isTrackerActive()) {
                mTariffSpinner.setEnabled(isEnabled);
            }
            if (!gv.isOrderFromDispatch()) {
                mTariffSpinner.setEnabled(gv.isTariffChangingOnSelfOrderAllowed());
            }
        }
    }

    /**
     * Resets the meter with code 4 and puts the page-0 buttons and counters back to their idle
     * text; it needs the page-0 views to exist. The finish sum and bonuses are left as they are.
     */
    public void controlViewReset() {
        gv.resetTaximeter(4, Global_vars.Job.OFF);
        mBtnStart.setText(R.string.btn_start);
        mBtnClose.setText(R.string.btn_exit);
        mTextTimeWait.setText(getString(R.string.empty_value_time));
        mTextDistance.setText(getString(R.string.empty_value_distance));
        mTextDiscountPercent.setText(getString(R.string.empty_value_sum));
        mTextDiscountSum.setText(getString(R.string.empty_value_sum));
        mTextSum.setText(getString(R.string.empty_value_sum));
    }

    /**
     * Raises the finish sum to the corrected sum when a correction is set and is higher. A finish
     * of 250 with a correction of 300 becomes 300 and shows "300.0"; a higher finish is kept.
     */
    public void orderFinalSum() {
        if (mTextSum != null
                && gv != null
                && gv.getSumm_correct() > 0
                && gv.getSumm_finish() < gv.getSumm_correct()) {
            gv.setSumm_finish(gv.getSumm_correct());
            mTextSum.setText(String.format("%s", gv.getSumm_finish()));
        }
    }

    /**
     * Shows the given value in the price-by-distance view using getPriceFormat; it does nothing on
     * the order-info page, where the view is null.
     */
    public void updatePriceByDistance(double distance) {
        if (mPriceByDistance != null) {
            mPriceByDistance.setText(getPriceFormat(distance));
        }
    }

    /**
     * Lets the host set both button labels from string resources; page-0 only.
     */
    public void updateControlButtons(int startTextId, int closeTextId) {
        mBtnStart.setText(startTextId);
        mBtnClose.setText(closeTextId);
    }

    /**
     * Ends the meter, queues the closing request and prints the result. It returns false only when
     * an active order needs a payment wait, in which case getPaymentWaiting calls onClose later.
     */
    public boolean getCloseOrder() {
        boolean closed = true;
        // The printed customer name defaults to the platform's unknown-name string when no order
        // is active.
        String customerName = getString(android.R.string.unknownName);
        gv.setTrackerState(Global_vars.Job.OFF);
        if (mTariffSpinner != null) mTariffSpinner.setEnabled(true);
        mBtnClose.setText(R.string.btn_exit);
        // The calculation runs over gv before any sums are read, so the request and printout use
        // the updated figures.
        Calc calc = new Calc(this);
        String id_order = null;
        if (gv.getMy_order_active() != null) {
            id_order = gv.getMy_order_active()[0];
            calc.getCalculation(gv);
            int free_key = 0;
            // Finds the first empty slot; when every slot is taken the loop stops at the last
            // index and that slot is overwritten. With 5 slots and 0 and 1 taken it picks 2, and
            // with all full it picks 4.
            while (gv.getURL_take_order_list()[free_key] != null && free_key < gv.getURL_take_order_list().length - 1) {
                free_key++;
            }
            // Для статусов 3 и 4 при включённом пересчёте берётся фоновая цена
            if ((Integer.parseInt(gv.getMy_order_active()[11]) == 3
                    || Integer.parseInt(gv.getMy_order_active()[11]) == 4)
                    && gv.getRecalc()) {
                gv.setSumm_finish(gv.getBackground_price());
            }
            // With an empty field 2 the format has one placeholder, so only field 1 is printed.
            customerName = String.format(
                    !gv.getMy_order_active()[2].isEmpty() ? "%s %s" : "%s",
                    gv.getMy_order_active()[1],
                    gv.getMy_order_active()[2]
            );

            // Ставим в очередь запрос завершения заказа с фактическими расстоянием, ожиданием и суммой
            gv.getURL_take_order_list()[free_key] = "&take_order=6&id_order=" + gv.getMy_order_active()[0]
                    + "&distance_fact=" + gv.getDistance() + "&time_wait_fact=" + gv.getTime_wait() + "&price_fact="
                    + gv.getSumm_finish() + "&bonus_summ_fact=" + gv.getSumm_bonus_fact() + "&discount_summ_fact="
                    + gv.getSumDiscount() + "&add_price=" + gv.getId_tarif_add() + "&tzt=" + gv.getTZtimeEncode();
            // A random id from 0 to 998 goes into the parallel id list at the same slot as the
            // request.
            Random rand = new Random();
            gv.getURL_take_order_id_list()[free_key] = String.valueOf((rand.nextInt(999)));

            // Для заказов без признака "1" ждём подтверждения оплаты
            if (gv.getMy_order_active()[9].equals("1")) {
                closed = true;
            } else {
                closed = false;
                getPaymentWaiting(gv.getMy_order_active()[0]);
            }
            // The active order is cleared only after every field it supplies has been read.
            gv.setMy_order_active(null);
            gv.setLog_error(9);
            mCallback.writeOrderListToFile(gv.getF_take_order());
        } else {
            // Without an active order, a normal trip is reported with order id 0 and the log
            // fields, and a trip flagged as left goes to its own list.
            if (!Global_vars.isLeftOrder) {
                calc.getCalculation(gv);
                int free_key = 0;
                while (gv.getURL_take_order_list()[free_key] != null
                        && free_key < gv.getURL_take_order_list().length - 1) {
                    free_key++;
                }
                gv.getURL_take_order_list()[free_key] =
                        "&take_order=6&id_order=0&n_log=1&log_error="
                                + gv.getLog_error() + "&data_clear=" + gv.getData_clear()
                                + "&distance_fact=" + gv.getDistance() + "&time_wait_fact="
                                + gv.getTime_wait() + "&price_fact=" + gv.getSumm_finish()
                                + "&bonus_summ_fact=" + gv.getSumm_bonus_fact() + "&discount_summ_fact="
                                + gv.getSumDiscount() + "&add_price=" + gv.getId_tarif_add()
                                + "&tzt=" + gv.getTZtimeEncode();
                Random rand = new Random();
                gv.getURL_take_order_id_list()[free_key] = String.valueOf((rand.nextInt(999)));
                gv.setMy_order_active(null);
                gv.setLog_error(9);
                mCallback.writeOrderListToFile(gv.getF_take_order());
            } else {
                calc.getCalculation(gv);
                int free_key = 0;
                while (gv.getURL_left_order()[free_key] != null
                        && free_key < gv.getURL_left_order().length - 1) {
                    free_key++;
                }
                // The car type is column 6 of the selected tariff row, or empty when the row has
                // six columns or fewer.
                gv.getURL_left_order()[free_key] =
                        "&set_left_order=1&distance_fact_l=" + gv.getDistance()
                                + "&time_wait_fact_l=" + gv.getTime_wait()
                                + "&price_fact_l=" + gv.getSumm_finish()
                                + "&car_type_l=" + (gv.getTarif_list()[gv.getTarif_select() + 1].length > 6 ? gv.getTarif_list()[gv.getTarif_select() + 1][6] : "")
                                + "&discount_summ_fact_l=" + gv.getSumDiscount()
                                + "&add_price=" + gv.getId_tarif_add()
                                + "&tzt=" + gv.getTZtimeEncode();
                closed = true;
                // The static flag is cleared so the next close without an order takes the normal
                // branch.
                Global_vars.isLeftOrder = false;
                Random rand = new Random();
                gv.getURL_left_order_id()[free_key] = String.valueOf((rand.nextInt(999)));
                mCallback.writeOrderListToFile(gv.getF_left_order());
            }
        }

        // Runs on every path; id_order is null when no order was active, and the printer output
        // setting comes from gv.
        PrinterHelper p = new PrinterHelper(getActivity());
        p.getPrintOrder(gv.getPrinterOutput(), id_order, customerName, gv.getDistance(), gv.getTime_wait(), gv.getSumm_finish(), gv.getSumm_bonus_fact());
        return closed;
    }

    /**
     * Registers again on each start, so the host points back at this instance after the fragment
     * returns.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mCallback != null && mPageNumber == 0) {
            mCallback.onCalcControl(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCallback != null && mPageNumber == 0) {
            mCallback.onCalcControl(this);
        }
    }

    /**
     * Activity results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Picks the precision from the whole part: below 100 two decimals, below 1000 one decimal,
     * otherwise Double.toString. For example 45.5 gives "45.50", 250.4 gives "250.4" and 1500.0
     * gives "1500.0"; negative amounts above -100 also get two decimals.
     */
    private String getPriceFormat(double price) {
        if ((int) price / 100 == 0) return String.format(Locale.getDefault(), "%.2f", price);
        else if ((int) price / 1000 == 0) return String.format(Locale.getDefault(), "%.1f", price);
        else if ((int) price / 10000 == 0) return String.format(Locale.getDefault(), "%s", price);
        else return String.format(Locale.getDefault(), "%s", price);
    }

    /**
     * Heading in degrees from the last point to the current one, mapped to the range 0 to 360.
     * Moving from (0, 0) to (1, 1) gives 45, and a negative atan2 result such as -90 becomes 270.
     */
    private double getAngle(double x, double y, double last_x, double last_y) {
        double angle;

        angle = Math.toDegrees(Math.atan2(y - last_y, x - last_x));
        if (angle < 0)
            angle += 360;

        return angle;
    }

    /**
     * Returns a new bitmap rotated by the given degrees; the filter flag smooths the pixels, and
     * at angles that are not right angles the result grows to fit the rotated corners.
     */
    private static Bitmap RotateMyBitmap(Bitmap bmpOriginal, float degrees) {
        int w = bmpOriginal.getWidth();
        int h = bmpOriginal.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        return Bitmap.createBitmap(bmpOriginal, 0, 0, w, h, matrix, true);
    }

    /**
     * The show methods are null-safe because the order-info page and a fragment without a view
     * have none of these counters.
     */
    public void showSatellites(String satellites) {
        if (mTextSatellite != null) mTextSatellite.setText(satellites);
    }

    public void showTimeWait(String timeWait) {
        if (mTextTimeWait != null) mTextTimeWait.setText(timeWait);
    }

    public void showDistance(String distance) {
        if (mTextDistance != null) mTextDistance.setText(distance);
    }

    /**
     * When bonus/discount display is set, the percent's sign is flipped and a plus is added to
     * positive results: "-10" becomes "+10.0" and "5" becomes "-5.0". The sum is shown as given.
     */
    public void showDiscount(String discountPercent, String discountSum) {
        if (gv.isVisBonDis()) {
            Double dis_p_drive = Double.parseDouble(discountPercent) * -1;
            discountPercent = String.valueOf(dis_p_drive);
            if (dis_p_drive > 0) {
                discountPercent = "+" + discountPercent;
            }
        }
        if (mTextDiscountPercent != null) mTextDiscountPercent.setText(discountPercent);
        if (mTextDiscountSum != null) mTextDiscountSum.setText(discountSum);
    }

    public void showFinishSum(String finalSum) {
        if (mFinishSum != null) mFinishSum.setText(finalSum);
    }

    public void showSum(String sum) {
        if (mTextSum != null) mTextSum.setText(sum);
    }

    /**
     * Puts saved counter text back on the rebuilt views and writes the saved wait time and
     * distance back into gv. Missing keys give null text and zero counters.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        gv.getTrackerState();
        //restore some data
        if (savedInstanceState != null) {
            if (mTextSatellite != null) {
                mTextSatellite.setText(savedInstanceState.getString("mTextSatellite"));
            }
            if (mTextTimeWait != null) {
                mTextTimeWait.setText(savedInstanceState.getString("mTextTimeWait"));
            }
            if (mTextDistance != null) {
                mTextDistance.setText(savedInstanceState.getString("mTextDistance"));
            }
            if (mTextDiscountPercent != null) {
                mTextDiscountPercent.setText(savedInstanceState.getString("mTextDiscountPercent"));
            }
            if (mTextDiscountSum != null) {
                mTextDiscountSum.setText(savedInstanceState.getString("mTextDiscountSum"));
            }
            if (mFinishSum != null) {
                mFinishSum.setText(savedInstanceState.getString("mFinishSum"));
            }
            if (mTextSum != null) {
                mTextSum.setText(savedInstanceState.getString("mTextSum"));
            }
            if (mPriceByDistance != null) {
                mPriceByDistance.setText(savedInstanceState.getString("mPriceByDistance"));
            }

            gv.setTime_wait(savedInstanceState.getInt("Time_wait"));
            gv.setDistance(savedInstanceState.getDouble("Distance"));
        }
    }

    /**
     * Saves the gv counters and every counter text that exists, under the same keys that
     * onActivityCreated reads.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        gv.getTrackerState();
        savedInstanceState.putDouble("Distance", gv.getDistance());
        savedInstanceState.putInt("Time_wait", gv.getTime_wait());

        //save some text fields
        if (mTextSatellite != null) {
            savedInstanceState.putString("mTextSatellite", mTextSatellite.getText().toString());
        }
        if (mTextTimeWait != null) {
            savedInstanceState.putString("mTextTimeWait", mTextTimeWait.getText().toString());
        }
        if (mTextDistance != null) {
            savedInstanceState.putString("mTextDistance", mTextDistance.getText().toString());
        }
        if (mTextDiscountPercent != null) {
            savedInstanceState.putString("mTextDiscountPercent", mTextDiscountPercent.getText().toString());
        }
        if (mTextDiscountSum != null) {
            savedInstanceState.putString("mTextDiscountSum", mTextDiscountSum.getText().toString());
        }
        if (mFinishSum != null) {
            savedInstanceState.putString("mFinishSum", mFinishSum.getText().toString());
        }
        if (mTextSum != null) {
            savedInstanceState.putString("mTextSum", mTextSum.getText().toString());
        }
        if (mPriceByDistance != null) {
            savedInstanceState.putString("mPriceByDistance", mPriceByDistance.getText().toString());
        }
    }

    /**
     * Marks the view as gone for the payment callbacks before letting go of the map objects.
     */
    @Override
    public void onDestroyView() {
        mDestroyed = true;
        // The retained instance outlives this view: its map is let go, and a later view without a
        // map leaves these null.
        mMapView = null;
        myMapController = null;
        mStartMarker = null;
        super.onDestroyView();
    }

    /**
     * Once set, the payment-wait callbacks no longer dismiss their progress dialog.
     */
    private boolean mDestroyed = false;
    /**
     * True until the first update with a non-zero latitude, which centres the camera once and then
     * sets set_center.
     */
    private boolean first_launch = true;
    /**
     * Makes updateCarPosition keep following the car; set by my_location and by the first update
     * with a fix.
     */
    private boolean set_center = false;
    /**
     * Previous car position used for the heading; it starts at 0, so the first heading is measured
     * from 0, 0.
     */
    private double last_Lat = 0;
    private double last_Lon = 0;

    /**
     * Shows a progress dialog while ObserverPaymentRequest watches the order's payment. onChanges
     * closes the dialog and, when an unpaid amount comes back, opens PaymentDialog with its
     * currency, sum, URL and SMS flag. onFinal closes the dialog and calls onClose with
     * is_cash_pay, finishing the close that getCloseOrder put off.
     */
    private void getPaymentWaiting(final String id_order) {
        final ProgressDialog progress_dialog = new ProgressDialog(getContext());
        // A tap outside does not dismiss the dialog, so only the callbacks below close it.
        progress_dialog.setCanceledOnTouchOutside(false);
        progress_dialog.setMessage(getString(R.string.pay_waiting));
        new ObserverPaymentRequest(
                getContext(),
                gv,
                id_order,
                new ObserverPaymentRequest.OnObservedChanges() {

                    @Override
                    public void onStart(Context context) {
                        progress_dialog.show();
                    }

                    @Override
                    public void onChanges(Context context, ObserverPaymentRequest.UnpaidModel val) {
                        if (!mDestroyed) {
                            if (progress_dialog.isShowing()) progress_dialog.dismiss();
                        }
                        if (val != null) {
                            Intent i = new Intent(context.getApplicationContext(), PaymentDialog.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("ORDER_CURRENCY", val.getCurrency())
                                    .putExtra("ORDER_SUM", val.getValue())
                                    .putExtra("ORDER_URL", val.getUrl())
                                    .putExtra("SMS_BUTTON_IS_AVAILABLE", val.isSMSAvailable());
                            startActivity(i);
                        }
                    }

                    @Override
                    public void onFinal() {
                        if (!mDestroyed) {
                            if (progress_dialog.isShowing()) progress_dialog.dismiss();
                        }
                        Log.e("LOGIN:", "Fragment mBtnClose and order payment");
                        if (mCallback != null) mCallback.onClose(id_order, is_cash_pay);
                    }
                }
        );

    }

    /**
     * Moves and rotates the car marker for each new fix and follows it with the camera when
     * allowed; it does nothing on a fragment without a map.
     */
    @Override
    public void updateCarPosition() {
        if (mMapView == null || gv == null) return;
        if (gv.getLatitude() != 0 && gv.getLongitude() != 0) {
            double angle = getAngle(gv.getLatitude(), gv.getLongitude(), last_Lat, last_Lon);
            last_Lat = gv.getLatitude();
            last_Lon = gv.getLongitude();
            // A heading of exactly 0 leaves the previous icon in place. Each other update decodes
            // the drawable again and rotates a fresh copy.
            if (angle > 0) {
                Bitmap bmpAngle = BitmapFactory.decodeResource(getResources(), R.drawable.direction);
                bmpAngle = RotateMyBitmap(bmpAngle, (float) angle);
                BitmapDrawable directionMarker = new BitmapDrawable(getResources(), bmpAngle);
                if (mStartMarker != null) mStartMarker.setIcon(directionMarker);
            }

            if (mStartMarker != null) mStartMarker.setPosition(new GeoPoint(last_Lat, last_Lon));
            // The map is redrawn so the moved marker shows at once.
            mMapView.invalidate();
        }
        // The camera moves only when following has been switched on or this is the first fix, and
        // then only while autoCamera is true.
        if ((set_center || first_launch)
                && gv.getLatitude() != 0
                && gv.getLatitude() != 0) {
            if (myMapController != null) {
                if (autoCamera) {
                    myMapController.animateTo(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
                }
            }
            if (first_launch) {
                first_launch = false;
                set_center = true;
            }
        }
    }

    /**
     * Host hook that refreshes the order-info page from the active order. Unlike the first build,
     * it also shows the price and distance rows again when values come back.
     */
    @Override
    public void controlOrderInfoPrice() {
        if (mPageNumber == 1) {
            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 1
                    && gv.getMy_order_active()[1] != null
                    && !gv.getMy_order_active()[1].equals(""))
                if (mOrderInfoRoute != null) mOrderInfoRoute.setText(gv.getMy_order_active()[1]);

            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 2
                    && gv.getMy_order_active()[2] != null
                    && !gv.getMy_order_active()[2].equals(""))
                mOrderInfoRoute.setText(String.format("%s - %s", mOrderInfoRoute.getText().toString(), gv.getMy_order_active()[2]));

            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 3
                    && gv.getMy_order_active()[3] != null
                    && !gv.getMy_order_active()[3].equals(""))
                mOrderInfoComment.setText(gv.getMy_order_active()[3]);

            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 4
                    && gv.getMy_order_active()[4] != null
                    && !gv.getMy_order_active()[4].equals(""))
                mOrderInfoComment.setText(String.format("%s\n%s", mOrderInfoComment.getText().toString(), gv.getMy_order_active()[4]));

            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 10
                    && gv.getMy_order_active()[10] != null
                    && !gv.getMy_order_active()[10].equals("0")) {
                mOrderInfoPrice.setText(gv.getMy_order_active()[10]);
                mPriceLayout.setVisibility(View.VISIBLE);
            } else {
                mPriceLayout.setVisibility(View.GONE);
            }

            if (gv.getMy_order_active() != null
                    && gv.getMy_order_active().length > 23
                    && gv.getMy_order_active()[23] != null
                    && !gv.getMy_order_active()[23].equals("0")) {
                mOrderInfoKm.setText(gv.getMy_order_active()[23]);
                mOrderInfoKmLayout.setVisibility(View.VISIBLE);
            } else {
                mOrderInfoKmLayout.setVisibility(View.GONE);
            }

        }
    }
}
