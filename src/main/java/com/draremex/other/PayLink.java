/*
 * Holds one payment option parsed from a string array, and shows a list of them by name through an
 * ArrayAdapter that recycles row views with a ViewHolder.
 */
package com.draremex.other;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import faeton.drive.R;

import java.util.ArrayList;
import java.util.List;

public class PayLink {
    private int id;
    private String name;
    private String url;

    public PayLink(String[] paySys) {
        // Needs at least three fields, [0] id, [1] name and [2] url; with fewer fields or a null
        // array, every field keeps its default (0 or null).
        if (paySys != null && paySys.length > 0 && paySys.length >= 3) {
            // An empty id becomes 0, an empty name becomes "Error" and an empty url becomes ""; a
            // non-numeric id throws NumberFormatException.
            id = !paySys[0].isEmpty() ? Integer.parseInt(paySys[0]) : 0;
            name = !paySys[1].isEmpty() ? paySys[1] : "Error";
            url = !paySys[2].isEmpty() ? paySys[2] : "";
            Log.e("TEST", String.format("OK: %s: %s url=%s", id, name, url));
        } else {
            Log.e("TEST", "ERROR");
        }
    }

    public String getName() {
        return name;
    }

    public Uri getLink() {
        return Uri.parse(url);
    }

    public static class Adapter extends ArrayAdapter<PayLink> {
        private LayoutInflater mInflater;
        private int mRes = R.layout.list_pay_item;
        private List<PayLink> mList = new ArrayList<>();

        public Adapter(Context context, List<PayLink> resource, int layout) {
            super(context, 0, resource);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout passed in replaces the default row layout.
            mRes = layout;
            mList = resource;
        }

        @Override
        public int getCount() {
            // Counts the list given to the constructor; a null list counts as zero.
            return mList == null || mList.isEmpty() ? 0 : mList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public PayLink getItem(int position) {
            int size = getCount();
            // A position at or past the end gives null instead of throwing.
            return size > 0 && position < size ? mList.get(position) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated and gets a ViewHolder in its tag; a recycled row reuses it, so
            // findViewById runs once per row view.
            if (convertView == null) {
                convertView = mInflater.inflate(mRes, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            PayLink item = mList.get(position);

            if (holder != null && item != null) {
                // Only the name is shown; the url is reached through getLink.
                holder.mLink.setText(item.name);
            }

            return convertView;
        }

        class ViewHolder {
            TextView mLink;

            ViewHolder(final View v) {
                mLink = (TextView) v.findViewById(R.id.text1);
            }
        }
    }
}
