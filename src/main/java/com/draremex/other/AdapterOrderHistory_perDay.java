/*
 * Shows one row per day of order totals from a Response list passed in at construction. getView
 * reuses a recycled row or inflates one of two layouts according to the style setting, and sizes
 * its texts from the text-size setting. It labels the day as today, yesterday or its raw date
 * string, then fills in the trip count, distance, commission and a formatted price. OrderHistory
 * bundles such a list with a status flag, and each inner class keeps unknown keys in a map.
 */
package com.draremex.other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draremex.data.Global_vars;

import faeton.drive.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdapterOrderHistory_perDay extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    /**
     * Kept by reference; getCount reads its size, so it must not be null.
     */
    List<Response> objects;
    Global_vars gv;


    public AdapterOrderHistory_perDay(Context context, List<Response> results) {
        ctx = context;
        objects = results;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // The field is set here on every call and is null until the first row is drawn.
        gv = (Global_vars) ctx.getApplicationContext();
        int res;
        // Only new rows choose a layout by style; a recycled row keeps its own.
        if (view == null) {
            if(gv.getStyle_light()==1){
                res=R.layout.list_item_orders_per_day_white;
            } else{
                res = R.layout.list_item_orders_per_day;
            }

            view = lInflater.inflate(res, parent, false);
        }
        // Percentages of the text-size setting in integer math: a setting of 110 gives details
        // 110*18/100 = 19 sp, date 17, label 15 and price 35.
        int mTextSize_local = gv.getTextSize() * 18 / 100;
        ((TextView) view.findViewById(R.id.order_his_date_per_day)).setTextSize(gv.getTextSize() * 16 / 100);
        ((TextView) view.findViewById(R.id.order_his_orders_per_day)).setTextSize(mTextSize_local);
        ((TextView) view.findViewById(R.id.order_his_comission_per_day)).setTextSize(mTextSize_local);
        ((TextView) view.findViewById(R.id.orders_his_distance_per_day)).setTextSize(mTextSize_local);
        ((TextView) view.findViewById(R.id.order_his_sumtext_per_day)).setTextSize(gv.getTextSize() * 14 / 100);
        ((TextView) view.findViewById(R.id.order_his_sum_per_day)).setTextSize(gv.getTextSize() * 32 / 100);

        String order_date = objects.get(position).getDay(); // yyyy-MM-dd
        // The day must have three numeric parts separated by '-'; Integer.parseInt throws on any
        // part that is not a number.
        String[] d_tab = order_date.split("-");
        Calendar day = Calendar.getInstance();
        // Calendar months start at 0, hence the -1: a month part of "03" becomes index 2. The time
        // of day stays the one getInstance gave, that is, now.
        day.set(Integer.parseInt(d_tab[0]), Integer.parseInt(d_tab[1]) - 1, Integer.parseInt(d_tab[2]));
        // Days from that day to today (both at this time of day; rounding absorbs a DST hour), so
        // the 1st against the last day of the month before gives 1. Only 0 and 1 get words; any
        // other result shows the raw day.
        int days_ago = (int) Math.round((System.currentTimeMillis() - day.getTimeInMillis()) / 86400000.0);
        switch (days_ago) {
            case 0: // равно сегодня
                ((TextView) view.findViewById(R.id.order_his_date_per_day)).setText(ctx.getResources().getString(R.string.today));
                break;
            case 1: // равно вчера
                ((TextView) view.findViewById(R.id.order_his_date_per_day)).setText(ctx.getResources().getString(R.string.yesterday));
                break;
            default:
                // день
                ((TextView) view.findViewById(R.id.order_his_date_per_day)).setText(objects.get(position).getDay());
                break;
        }

        // кол-во поездок
        ((TextView) view.findViewById(R.id.order_his_orders_per_day)).setText(String.format(ctx.getResources().getString(R.string.jobs) + " - %s", Integer.toString(objects.get(position).getCount())));

        // пробег
        ((TextView) view.findViewById(R.id.orders_his_distance_per_day)).setText(String.format(ctx.getResources().getString(R.string.t_distance) + " - %s km", Double.toString(objects.get(position).getDistance())));

        // комиссия
        ((TextView) view.findViewById(R.id.order_his_comission_per_day)).setText(String.format(ctx.getResources().getString(R.string.сommission) + " - %s " + gv.getS_unit(), Double.toString(objects.get(position).getCommission())));

        // поле sum
        ((TextView) view.findViewById(R.id.order_his_sumtext_per_day)).setText(ctx.getResources().getString(R.string.t_order_price));

        // Price formatting matches the order-history adapter. Below 100 in absolute value, two
        // decimals show, so 7 gives "7.00". From 100 up, whole values lose the fraction, so 1500.0
        // gives "1500". Other values keep Double.toString.
        double val = objects.get(position).getPrice();
        String t = Double.toString(objects.get(position).getPrice());
        // German symbols with '.' as the decimal separator keep a dot on any device locale.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat formatterDots = new DecimalFormat("#0.00", otherSymbols);
        DecimalFormat formatter = new DecimalFormat("#0", otherSymbols);
        // Zero passes the next test too and ends as "0.00".
        if (val == 0) t = "0";
        if (Math.abs(val) < 100) {
            t = formatterDots.format(val);
        } else {
            if (val % 1 == 0) t = formatter.format(val);
        }
        ((TextView) view.findViewById(R.id.order_his_sum_per_day)).setSelected(true);
        ((TextView) view.findViewById(R.id.order_his_sum_per_day)).setText(t);

        return view;
    }

    /**
     * Wraps a list of per-day Response rows with a status flag. As a non-static inner class, it
     * needs an enclosing adapter instance.
     */
    public class OrderHistory {

        private Boolean status;
        private List<Response> response = null;
        private Map<String, Object> additionalProperties = new HashMap<String, Object>();

        /**
         * @return The status
         */
        public Boolean getStatus() {
            return status;
        }

        /**
         * @param status The status
         */
        public void setStatus(Boolean status) {
            this.status = status;
        }

        /**
         * @return The response
         */
        public List<Response> getResponse() {
            return response;
        }

        /**
         * @param response The response
         */
        public void setResponse(List<Response> response) {
            this.response = response;
        }

        public Map<String, Object> getAdditionalProperties() {
            return this.additionalProperties;
        }

        public void setAdditionalProperty(String name, Object value) {
            this.additionalProperties.put(name, value);
        }

    }

    /**
     * Totals for one day. Price, distance and commission are stored as double, but their setters
     * take Integer, which is widened on assignment: setPrice(150) stores 150.0.
     */
    public class Response {

        private double price;
        private double distance;
        private double commission;
        /**
         * Expected as year-month-day text, since getView splits it on '-'.
         */
        private String day;
        /**
         * Boxed; getView unboxes it for Integer.toString, so it must be set before the row shows.
         */
        private Integer count;
        private Map<String, Object> additionalProperties = new HashMap<>();

        /**
         * @return The day
         */
        public String getDay() {
            return day;
        }

        /**
         * @param day The day
         */
        public void setDay(String day) {
            this.day = day;
        }

        /**
         * @return The count
         */
        public Integer getCount() {
            return count;
        }

        /**
         * @param count The count
         */
        public void setCount(Integer count) {
            this.count = count;
        }

        /**
         * @return The price
         */
        public double getPrice() {
            return price;
        }

        /**
         * @param price The price
         */
        public void setPrice(Integer price) {
            // Unboxes and widens the Integer; a null argument throws NullPointerException on
            // unboxing.
            this.price = price;
        }

        /**
         * @return The distance
         */
        public double getDistance() {
            return distance;
        }

        /**
         * @param distance The distance
         */
        public void setDistance(Integer distance) {
            this.distance = distance;
        }

        /**
         * @return The commission
         */
        public double getCommission() {
            return commission;
        }

        /**
         * @param commission The commission
         */
        public void setCommission(Integer commission) {
            this.commission = commission;
        }

        /**
         * Returns the live map, not a copy.
         */
        public Map<String, Object> getAdditionalProperties() {
            return this.additionalProperties;
        }

        public void setAdditionalProperty(String name, Object value) {
            this.additionalProperties.put(name, value);
        }
    }
}
