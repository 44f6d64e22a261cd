/*
 * Feeds a list view with ratings, each shown as a row of five star icons plus an optional comment.
 * Rates and comments sit in two parallel string arrays, given to the constructor or rebuilt by
 * setDataChanged from the first row of a table, which also keeps the table for getData. getView
 * recycles rows through a Holder, clears all stars, lights as many as the rate says and shows or
 * hides the comment. The lit star image and the comment colour follow the global style flag.
 */
package com.draremex.other;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draremex.data.Global_vars;

import faeton.drive.R;

public class RatingListAdapter extends BaseAdapter {
    Global_vars gv;
    private int star_image;
    private String[] mRates;
    private String[] mComments;
    private String[][] mData;
    private LayoutInflater mInflater;

    public RatingListAdapter(Context context) {

        gv = ((Global_vars) context.getApplicationContext());

        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The star image is picked once here, so a style change shows only in adapters built after
        // it.
        if (gv.getStyle_light() == 1) {
            star_image = R.drawable.rate_true_blue;
        } else {
            star_image = R.drawable.rate_true;
        }
    }

    public RatingListAdapter(Context activity, String[] _rates, String[] _comments) {
        this(activity);
        mRates = _rates;
        mComments = _comments;
    }

    /**
     * Only row 0 of data is read, from its third cell on, and each cell is split on ';' into rate
     * and comment. For example {"x","y","4;Good","5"} gives rates {"4","5"} and comments
     * {"Good",""}; "3;" also gives an empty comment, because split drops trailing empty parts.
     */
    public void setDataChanged(String[][] data) {
        mData = data;

        mRates = new String[data[0].length - 2];
        mComments = new String[data[0].length - 2];
        for (int i = 2; i < data[0].length; i++) {
            mRates[i - 2] = data[0][i].split(";")[0];
            if (data[0][i].split(";").length > 1) {
                mComments[i - 2] = data[0][i].split(";")[1];
            } else {
                mComments[i - 2] = "";
            }
        }
        // Makes the list call getView again for the new arrays.
        notifyDataSetChanged();

    }

    public String[][] getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return (mRates != null && mRates.length != 0 ? mRates.length : 0);
    }

    @Override
    public Object getItem(int position) {
        int count = getCount();
        // A position at or past the count gives null; the item is the raw rate text, not a number.
        return (count > 0 && position < count
                ? mRates[position]
                : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Holder tag;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_rating_item, parent, false);
            tag = new Holder(view);
            view.setTag(tag);
        } else {
            tag = (Holder) view.getTag();
        }

        String row = mRates[position];
        String desc = mComments[position];

        // A recycled view with no Holder on it is returned without being bound.
        if (tag != null) {

            // A reused row first puts out the stars its last rate lit.
            for (ImageView star : tag.stars) star.setImageResource(R.drawable.false_star1);
            try {
                // An empty rate still lights the first star. A rate that is not a number lights
                // none.
                if (row != null && !row.isEmpty()) {
                    int rate = Integer.parseInt(row);
                    // Rate 3 lights stars 0 to 2; zero or a negative rate lights none.
                    for (int i = 0; i < rate; i++) {
                        tag.stars[i].setImageResource(star_image);
                    }
                } else {
                    tag.stars[0].setImageResource(star_image);
                }
            } catch (NumberFormatException e) {
                // Eat it.
            }


            // setDataChanged stores "" for a missing comment, so an empty one hides the view with
            // GONE and the row takes no room for it.
            if (!desc.equals("")) {
                tag.comment.setVisibility(View.VISIBLE);
                tag.comment.setText(mComments[position]);
                if (gv.getStyle_light() == 1) {
                    tag.comment.setTextColor(Color.BLACK);
                }

                // The size is 14 percent of the global text size in sp, so 100 gives 14.
                tag.comment.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        gv.getTextSize() * 14 / 100);

            } else {
                tag.comment.setVisibility(View.GONE);
            }

        }

        return view;
    }

    /**
     * Caches the five star views in layout order, star1 at index 0, and the comment view, so a
     * recycled row skips the lookups.
     */
    public class Holder {
        ImageView[] stars = new ImageView[4];
        TextView comment;

        Holder(final View view) {
            stars = new ImageView[] {
                    (ImageView) view.findViewById(R.id.star1),
                    (ImageView) view.findViewById(R.id.star2),
                    (ImageView) view.findViewById(R.id.star3),
                    (ImageView) view.findViewById(R.id.star4),
                    (ImageView) view.findViewById(R.id.star5)
            };

            comment = (TextView) view.findViewById(R.id.comment);
        }
    }

}
