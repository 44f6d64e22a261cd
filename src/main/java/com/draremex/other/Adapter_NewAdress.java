/*
 * Shows the address points of one order as rows of a RecyclerView. For each row, onBindViewHolder
 * sets the address text and an icon chosen by position: start for the first row, finish for the
 * last, and a circle for those in between. The first row also shows the order's distance. Text
 * sizes, the icon size and the colours come from the shared Global_vars style and text-size
 * settings. Every row reports the same OrderModel through a click listener and a right-swipe
 * listener, which callers register through the two setters. Swipes are detected by the nested
 * GestureDetector-based touch listener.
 */
package com.draremex.other;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.draremex.client.OrderActivity;
import com.draremex.data.Global_vars;
import com.draremex.pojo.classes.NewJsonOrder;

import faeton.drive.R;

import java.util.ArrayList;
import java.util.List;

public class Adapter_NewAdress extends RecyclerView.Adapter<Adapter_NewAdress.ViewItemHolder> {
    
    
    private final LayoutInflater mInflater;
    List<NewJsonOrder> newJsonOrderList = new ArrayList<>();
    Context ctx;
    Global_vars gv;
    /**
     * The single order that every row passes to the click and swipe listeners; when it is null,
     * row 0 falls back to the dist string for its distance.
     */
    OrderActivity.OrderModel order_item;
    private OnItemClickListener mItemClickListener;
    private Swipe mItemSwipeListener;
    /**
     * Preformatted distance text used on row 0 only when order_item is null; a blank value leaves
     * the distance view untouched.
     */
    String dist;

    private double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        return (dist);
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }


    public Adapter_NewAdress(Context context, List<NewJsonOrder> newJsonOrderList, Global_vars gv, OrderActivity.OrderModel order_item, String dist) {
        mInflater = LayoutInflater.from(context);
        this.newJsonOrderList = newJsonOrderList;
        this.ctx = context;
        this.gv =gv;
        this.order_item = order_item;
        this.dist = dist;
    }

    @Override
    public ViewItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = mInflater.inflate(R.layout.item_newadress, viewGroup, false);
        return new ViewItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewItemHolder viewHolder, int i) {


        // A horizontal drag of more than 60 px to the right on any row calls the swipe listener
        // with order_item. There is no null check here, so setOnItemSwipeItem must be called
        // before the user can swipe.
        viewHolder.itemView.setOnTouchListener(new OnSwipeTouchListener(ctx) {
            @Override
            public void onSwipeRight() {
                mItemSwipeListener.onItemSwipe(order_item);
            }

            public void onSwipeLeft() {

            }

            public void onSwipeTop() {


            }

            public void onSwipeBottom() {


            }

        });
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until setOnItemClickListener has been called.
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(order_item);
                }
            }
        });

        

        // A style value of 1 means the light theme; any other value leaves the layout's own
        // colours in place.
        boolean is_light = gv.getStyle_light() == 1;
       

        if (i == 0) {

            if (order_item != null) {
                viewHolder.order_info_distance.setText(order_item.getDistanceKM());
            }  else {
                // The unit comes from the t_km string resource, joined after a space, so "12.4"
                // becomes "12.4" plus a space plus that unit text.
                if (!dist.trim().equals("")) {
                    viewHolder.order_info_distance.setText(dist+ " " + ctx.getString(R.string.t_km));
                }

            }



            // The secondary text is shown only when it is non-null, not blank and not the literal
            // "null". On row 0 just the zone_name view is hidden in the other cases.
            if (newJsonOrderList.get(i).getSecondary() != null) {
                if (!newJsonOrderList.get(i).getSecondary().trim().equals("") && !newJsonOrderList.get(i).getSecondary().trim().equals("null")) {
                    viewHolder.zone_name.setText(newJsonOrderList.get(i).getSecondary());
                } else {
                    viewHolder.zone_name.setVisibility(View.GONE);
                }
            } else {
                viewHolder.zone_name.setVisibility(View.GONE);
            }

          

        }

        // On every other row the whole line_add_info container is hidden instead of only the text
        // view.
        if (i != 0) {
            if (newJsonOrderList.get(i).getSecondary() != null) {
                if (!newJsonOrderList.get(i).getSecondary().trim().equals("") && !newJsonOrderList.get(i).getSecondary().trim().equals("null")) {
                    viewHolder.zone_name.setText(newJsonOrderList.get(i).getSecondary());
                } else {
                    viewHolder.line_add_info.setVisibility(View.GONE);
                }
            } else {
                viewHolder.line_add_info.setVisibility(View.GONE);
            }


        }

        viewHolder.adress_info_orders.setText(newJsonOrderList.get(i).getMain());
        // Icon choice by position: in a 3-item list, row 0 gets the location pin, row 2 the finish
        // icon and row 1 the circle. In a 1-item list only the pin applies, because the finish
        // test excludes row 0.
        int last_position = newJsonOrderList.size() - 1;

        if (i == 0)
            Glide.with(ctx).load(R.drawable.ic_mdi_location_on).into(viewHolder.adress_image);

        if ((i == last_position) && i != 0)
            Glide.with(ctx).load(R.drawable.ic_location_finish_new).into(viewHolder.adress_image);
        if (i != last_position && i != 0)
            Glide.with(ctx).load(R.drawable.ic_white_circle).into(viewHolder.adress_image);

        // The light style forces black text and the light balloon background. The address colour
        // set here is overridden again by the route block below unless that block throws.
        if (is_light) {

            viewHolder.zone_name.setTextColor(Color.BLACK);
          
            viewHolder.zone_name.setBackgroundResource(R.drawable.baloon_l);

            viewHolder.order_info_distance.setTextColor(Color.BLACK);
            viewHolder.adress_info_orders.setTextColor(Color.BLACK);
            
            
        }

        // textSize works as a percentage scale. For example, 150 gives 14*150/100 = 21 sp for the
        // zone and distance, 36 sp for the address and 51 for the icon. Integer division drops any
        // fraction.
        int textSize = gv.getTextSize();
        int imageViewSize = (34 * textSize) / 100;


        if (viewHolder.zone_name != null)
            viewHolder.zone_name.setTextSize((14 * textSize) / 100);

       

        if (viewHolder.order_info_distance != null)
            viewHolder.order_info_distance.setTextSize((14 * textSize) / 100);

        if (viewHolder.adress_info_orders != null)
            viewHolder.adress_info_orders.setTextSize((24 * textSize) / 100);


        if (viewHolder.adress_image != null) {
            // The icon side is converted from sp to pixels with the display metrics, so it follows
            // the user's font scale just as the text does.
            viewHolder.adress_image.getLayoutParams().height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, imageViewSize, ctx.getResources().getDisplayMetrics());
        }

        if (viewHolder.adress_image != null) {
            viewHolder.adress_image.getLayoutParams().width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, imageViewSize, ctx.getResources().getDisplayMetrics());
        }

        // Picks the address colour: light grey on dark style, black on light style, and blue when
        // the route has more than 2 characters and starts with "+". If order_item or its route is
        // null, the exception is swallowed and the colour set earlier stays.
        try {
            String route = order_item.getRoute();

            String color;

            if (gv.getStyle_light() == 0) {
                color = "#dde2e6";
            }
            else
                color = "#000000";




                if (route.length() > 2) {
                    try {
                        String simvol = order_item.getRoute().substring(0, 1);
                        if (simvol.equals("+")) {
                            color = "#00a8ff";
                        }

                    } catch (Exception ignored) {
                    }
                }

                viewHolder.adress_info_orders.setTextColor(Color.parseColor(color));


        } catch (Exception ignored) {
        }



    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return (newJsonOrderList != null) ? newJsonOrderList.size() : 0;
    }

    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setOnItemSwipeItem(final Swipe swipe) {
        mItemSwipeListener = swipe;
    }

    /**
     * Callback for a right swipe on any row; it receives the adapter's order, not the swiped
     * address.
     */
    public interface Swipe {
        void onItemSwipe(OrderActivity.OrderModel order_item);
    }

    public interface OnItemClickListener {
        void onItemClick(OrderActivity.OrderModel order_item);

    }

    class ViewItemHolder extends RecyclerView.ViewHolder {
        private final TextView adress_info_orders;
        private final TextView zone_name;
        private final TextView order_info_distance;
        private final ImageView adress_image;

        private final LinearLayout line_add_info;
        private final LinearLayout adress_item_layout;

        ViewItemHolder(View itemView) {
            super(itemView);

            adress_info_orders = itemView.findViewById(R.id.adress_info_orders);
            zone_name = itemView.findViewById(R.id.zone_name);

            order_info_distance = itemView.findViewById(R.id.order_info_distance);
            adress_image = itemView.findViewById(R.id.adress_image);

            line_add_info = itemView.findViewById(R.id.line_add_info);
            adress_item_layout = itemView.findViewById(R.id.adress_item_layout);
            // Holders are never reused. onBindViewHolder sets views to GONE but never back to
            // VISIBLE, and recycling would carry that state onto other rows.
            setIsRecyclable(false);

        }
    }

    /**
     * Turns touch events into swipe callbacks. Subclasses override onSwipeRight or onSwipe, which
     * do nothing by default.
     */
    public class OnSwipeTouchListener implements View.OnTouchListener {

        private final GestureDetector gestureDetector;

        public OnSwipeTouchListener(Context ctx) {
            gestureDetector = new GestureDetector(ctx, new GestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning the detector's result lets the view treat a detected swipe as consumed.
            return gestureDetector.onTouchEvent(event);
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

            /**
             * Minimum horizontal travel, in pixels, between the gesture's first and current event.
             */
            private static final int SWIPE_THRESHOLD = 60;


            @Override
            public boolean onDown(MotionEvent e) {
                return super.onDown(e);
            }


            /**
             * The scroll callback runs repeatedly during a drag, so once the finger is more than
             * 60 px from its start, each further scroll event fires the callbacks again. For
             * example, from x=100 to x=170 gives diffX = 70, which calls onSwipe(true) and
             * onSwipeRight. A leftward drag calls only onSwipe(false).
             */
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                try {
                    float diffX = e2.getX() - e1.getX();

                    if (Math.abs(diffX) > SWIPE_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipe(true);
                            onSwipeRight();

                        } else {
                            onSwipe(false);
                        }

                        return true;
                    }

                } catch (Exception exception) {
                    // Any exception while reading the events, such as a missing start event, is
                    // printed and the event is reported as not handled.
                    exception.printStackTrace();
                }

                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    float diffX = e2.getX() - e1.getX();

                    if (Math.abs(diffX) > SWIPE_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipe(true);
                            onSwipeRight();

                        } else {
                            onSwipe(false);
                        }

                        return true;
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return false;
            }


        }

        public void onSwipeRight() {
        }

        public void onSwipe(boolean direction) {
        }


    }

    private double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
        double pk = 57.294003F;
        double a1 = lat_a / pk;
        double a2 = lng_a / pk;
        double b1 = lat_b / pk;
        double b2 = lng_b / pk;
        double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2);
        double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2);
        double t3 = Math.sin(a1) * Math.sin(b1);
        double tt = Math.acos(t1 + t2 + t3);
        return 6366000 * tt;
    }
}
