/*
 * Shows one row per past order from a Responses list passed in at construction. getView reuses a
 * recycled row or inflates one of two layouts according to the style setting. It then sizes the
 * texts and up to four icons from the text-size setting and fills in the date, route, distance,
 * wait time, commission and a formatted price from the Responses at that position. OrderHistory
 * bundles such a list with a status flag, and both inner classes keep unknown keys in a map.
 */
package com.draremex.other;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draremex.data.Global_vars;

import faeton.drive.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdapterOrderHistory extends BaseAdapter {
  Context ctx;
  LayoutInflater lInflater;
  /**
   * Held by reference, not copied, so changes to the caller's list reach the rows drawn later.
   */
  List<Responses> objects;
  /**
   * Set on every getView call from the application context, and null before the first one.
   */
  Global_vars gv;


  public AdapterOrderHistory(Context context, List<Responses> results) {
    ctx = context;
    objects = results;
    lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  // кол-во элементов
  @Override public int getCount() {
    // Reads the list passed to the constructor directly, so that list must not be null.
    return objects.size();
  }

  // элемент по позиции
  @Override public Object getItem(int position) {
    return objects.get(position);
  }

  // id по позиции
  @Override public long getItemId(int position) {
    return position;
  }

  // пункт списка
  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    gv = (Global_vars) ctx.getApplicationContext();
    int res;
    // Only a new row picks its layout from the style; a recycled row keeps the layout it was
    // inflated with.
    if (view == null) {
      if(gv.getStyle_light()==1){
        res=R.layout.list_item_orders_white;
      } else{
        res = R.layout.list_item_orders;
      }

      // Inflates without attaching, because the list view adds the row itself.
      view = lInflater.inflate(res, parent, false);
    }
    // Sizes are percentages of the text-size setting in integer arithmetic: at 100 the date is 16,
    // details 18, price label 14 and price 32; at 90 the details get 90*18/100 = 16. The
    // one-argument setTextSize uses sp.
    int mTextSize_local = gv.getTextSize()*18/100;
    ((TextView)view.findViewById(R.id.order_his_date)).setTextSize(gv.getTextSize()*16/100);
    ((TextView)view.findViewById(R.id.order_his_orders)).setTextSize(mTextSize_local);
    ((TextView)view.findViewById(R.id.order_his_comission)).setTextSize(mTextSize_local);
    ((TextView)view.findViewById(R.id.orders_his_distance)).setTextSize(mTextSize_local);
    ((TextView)view.findViewById(R.id.order_his_waitTime)).setTextSize(mTextSize_local);
    ((TextView)view.findViewById(R.id.order_his_sumtext)).setTextSize(gv.getTextSize()*14/100);
    ((TextView)view.findViewById(R.id.order_his_sum)).setTextSize(gv.getTextSize()*32/100);

    // Each of the four icons is sized only if the layout has it. Each becomes a square whose side
    // is the detail text size in sp, converted to pixels through the display metrics.
    if(view.findViewById(R.id.order_his_img1)!=null) ((View) view.findViewById(R.id.order_his_img1)).getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            mTextSize_local, ctx.getResources().getDisplayMetrics());
    if(view.findViewById(R.id.order_his_img1)!=null) ((View) view.findViewById(R.id.order_his_img1)).getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            mTextSize_local, ctx.getResources().getDisplayMetrics());
    if(view.findViewById(R.id.order_his_img2)!=null) ((View) view.findViewById(R.id.order_his_img2)).getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            mTextSize_local, ctx.getResources().getDisplayMetrics());
    if(view.findViewById(R.id.order_his_img2)!=null) ((View) view.findViewById(R.id.order_his_img2)).getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            mTextSize_local, ctx.getResources().getDisplayMetrics());
    if(view.findViewById(R.id.order_his_img3)!=null) ((View) view.findViewById(R.id.order_his_img3)).getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            mTextSize_local, ctx.getResources().getDisplayMetrics());
    if(view.findViewById(R.id.order_his_img3)!=null) ((View) view.findViewById(R.id.order_his_img3)).getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            mTextSize_local, ctx.getResources().getDisplayMetrics());
    if(view.findViewById(R.id.order_his_img4)!=null) ((View) view.findViewById(R.id.order_his_img4)).getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            mTextSize_local, ctx.getResources().getDisplayMetrics());
    if(view.findViewById(R.id.order_his_img4)!=null) ((View) view.findViewById(R.id.order_his_img4)).getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            mTextSize_local, ctx.getResources().getDisplayMetrics());


    // дата
    ((TextView)view.findViewById(R.id.order_his_date)).setText(objects.get(position).getDateTime());

    // пробег
    ((TextView)view.findViewById(R.id.orders_his_distance)).setText(String.format(ctx.getResources().getString(R.string.t_distance) + " - %s km",Double.toString(objects.get(position).getDistance())));

    // время ожидания
    ((TextView)view.findViewById(R.id.order_his_waitTime)).setText(String.format(ctx.getResources().getString(R.string.t_time_wait) + " - %s min",objects.get(position).getTimeWait()));

    // комиссия
    ((TextView)view.findViewById(R.id.order_his_comission)).setText(String.format(ctx.getResources().getString(R.string.сommission) + " - %s " + gv.getS_unit(),Double.toString(objects.get(position).getCommission())));

    // поле sum
    ((TextView)view.findViewById(R.id.order_his_sumtext)).setText(ctx.getResources().getString(R.string.t_order_price));

    // The price text starts as Double.toString, and only some cases are reformatted. Zero also
    // passes the next test, so it ends as "0.00".
    double val = objects.get(position).getPrice();
    String t = Double.toString(objects.get(position).getPrice());
    // German symbols with '.' set as the decimal separator keep a dot regardless of device locale;
    // neither pattern groups digits.
    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
    otherSymbols.setDecimalSeparator('.');
    DecimalFormat formatterDots = new DecimalFormat("#0.00", otherSymbols);
    DecimalFormat formatter = new DecimalFormat("#0", otherSymbols);
    if (val == 0) t = "0";
    // Below 100 in absolute value, two decimals always show: 12.5 gives "12.50" and -5 gives
    // "-5.00".
    if (Math.abs(val) < 100) {
      t = formatterDots.format(val);
    } else {
      // From 100 up, only whole values are reformatted, which drops the fraction and any exponent:
      // 250.0 gives "250" and 1.0E7 gives "10000000", while 250.75 keeps "250.75".
      if (val % 1 == 0) t = formatter.format(val);
    }
    ((TextView) view.findViewById(R.id.order_his_sum)).setSelected(true);
    ((TextView) view.findViewById(R.id.order_his_sum)).setText(t);
    ((TextView)view.findViewById(R.id.order_his_orders)).setText(objects.get(position).getRoute());
    return view;
  }

  /**
   * Wraps a list of Responses with a status flag. Because it is a non-static inner class, each
   * instance needs an enclosing AdapterOrderHistory.
   */
  public class OrderHistory {

    private List<Responses> response = null;
    private Boolean status;
    /**
     * Holds keys outside the declared fields, added one at a time through setAdditionalProperty.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The response
     */
    public List<Responses> getResponse() {
      return response;
    }

    /**
     * 
     * @param response
     *     The response
     */
    public void setResponse(List<Responses> response) {
      this.response = response;
    }

    /**
     * 
     * @return
     *     The status
     */
    public Boolean getStatus() {
      return status;
    }

    /**
     * 
     * @param status
     *     The status
     */
    public void setStatus(Boolean status) {
      this.status = status;
    }

    /**
     * Returns the live map, so callers can change it directly.
     */
    public Map<String, Object> getAdditionalProperties() {
      return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
      this.additionalProperties.put(name, value);
    }



  }

  /**
   * One order: price, distance and commission as boxed Doubles, and wait time, date and route as
   * strings. getView unboxes the three numbers, so they have to be set before the row shows.
   */
  public class Responses {

    private Double price;
    private Double distance;
    private String time_wait;
    private Double commission;
    private String date_time;
    private String route;
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The dateTime
     */
    public String getDateTime() {
      return date_time;
    }

    /**
     * 
     * @param dateTime
     *     The date_time
     */
    public void setDateTime(String dateTime) {
      this.date_time = dateTime;
    }

    /**
     * 
     * @return
     *     The route
     */
    public String getRoute() {
      return route;
    }

    /**
     * 
     * @param route
     *     The route
     */
    public void setRoute(String route) {
      this.route = route;
    }

    /**
     * 
     * @return
     *     The price
     */
    public Double getPrice() {
      return price;
    }

    /**
     * 
     * @param price
     *     The price
     */
    public void setPrice(Double price) {
      this.price = price;
    }

    /**
     * 
     * @return
     *     The distance
     */
    public Double getDistance() {
      return distance;
    }

    /**
     * 
     * @param distance
     *     The distance
     */
    public void setDistance(Double distance) {
      this.distance = distance;
    }

    /**
     *
     * @return
     *     The time_wait
     */
    public String getTimeWait() {
      return time_wait;
    }

    /**
     *
     * @param time_wait
     *     The time_wait
     */
    public void setTimeWait(String time_wait) {
      this.time_wait = time_wait;
    }

    /**
     *
     * @return
     *     The commission
     */
    public Double getCommission() {
      return commission;
    }

    /**
     *
     * @param commission
     *     The commission
     */
    public void setCommission(Double commission) {
      this.commission = commission;
    }

    /**
     * Same live-map access as in OrderHistory.
     */
    public Map<String, Object> getAdditionalProperties() {
      return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
      this.additionalProperties.put(name, value);
    }





  } // inn class
}
