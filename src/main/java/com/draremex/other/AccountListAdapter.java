/*
 * Fills a list view with account rows built from string arrays. The String[][] overload of
 * setDataChanged turns each array into a Model holding a bracketed title line, a body text and an
 * id, and appends it to mList. The other two overloads replace mList with a copy or with an empty
 * list. getView inflates the row layout chosen in the constructor, caches its three TextViews in a
 * ViewHolder, and setViewText fills each one by its view id.
 */
package com.draremex.other;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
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
import java.util.ArrayList;
import java.util.Locale;

public class AccountListAdapter extends BaseAdapter {
	Global_vars gv;

	private ArrayList<Model> mList = new ArrayList<>();
	private LayoutInflater mInflater;
	/**
	 * Row layout, fixed at construction: style value 1 selects the white variant and any other
	 * value the default one, so a later style change needs a new adapter.
	 */
	private int mRes;

	public AccountListAdapter(Context context) {
		gv = (Global_vars) context.getApplicationContext();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRes = gv.getStyle_light() == 1 ? R.layout.list_item_pay_white : R.layout.list_item_pay;
	}

	/**
	 * Appends to the current rows rather than replacing them. Each array needs at least three
	 * entries (name, amount, body); entry 3 is an optional note and entry 4 an optional id.
	 * Example: {"Card", "12.50", "desc", "note", "7"} gives first line "Card  [12.50]", second
	 * line "desc\n[note]" and id "7".
	 */
	public void setDataChanged(String[][] accounts) {
		for (String[] val : accounts) {
			String firstLineVal = String.format("%s  [%s]", val[0], val[1]);
			StringBuilder sb = new StringBuilder(val[2]);
			if (val.length > 3 && val[3] != null && val[3].length() > 0) {
				sb.append(String.format("\n[%s]", val[3]));
			}
			String id;
			if (val.length > 4 && val[4] != null && val[4].length() > 0) {
				id = val[4];
			} else {
				id = "";
			}
			// одинаковые записи с непустым id добавляются в список только один раз
			Model model = new Model(firstLineVal, sb.toString(), id);
			// contains matches through Model.equals on all three fields; the empty-id test lets
			// repeated id-less rows through.
			if (!mList.contains(model) || id.isEmpty()) {
				mList.add(model);
			}
		}
		notifyDataSetChanged();
	}

	public void setDataChanged(ArrayList<Model> list) {
		mList = new ArrayList<>(list);
		notifyDataSetChanged();
	}

	public void setDataChanged() {
		mList = new ArrayList<>();
		notifyDataSetChanged();
	}

	public ArrayList<Model> getData() {
		return mList;
	}

	public boolean isNull() {
		return mList == null || mList.isEmpty();
	}

	@Override
	public int getCount() {
		return (mList != null && !mList.isEmpty()) ? mList.size() : 0;
	}

	@Override
	public Model getItem(int i) {
		int count = getCount();
		if (count <= 0 || i >= count) return null;
		return mList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(mRes, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// заполняем View в пункте списка данными модели
		Model model = mList.get(pos);
		if (holder != null && model != null) {
			setViewText(holder.mFirstLine, model);
			setViewText(holder.mSecondLine, model);
			setViewText(holder.mCash, model);
		}

		return convertView;
	}

	// Пишет данные в зависимости от id textview
	private void setViewText(TextView v, Model item) {
		// Chooses what to write from the view id, so all three holder fields go through one
		// method. Base sizes of 15, 42 and 18 sp are scaled by the text-size setting as a
		// percentage in integer arithmetic: a setting of 90 gives 15*90/100 = 13 sp.
		switch (v.getId()) {
			case R.id.text11:
				String firstLineText = item.getFirst();
				// Keeps the text before the first '[', so "Card  [12.50]" shows as "Card  " with
				// its trailing spaces.
				firstLineText = (firstLineText.indexOf('[') != -1) ? firstLineText.substring(0, firstLineText.indexOf('[')) : firstLineText;
				v.setText(firstLineText);
				v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * gv.getTextSize() / 100);
				break;
			case R.id.text33:
				String val = item.getFirst();
				// Takes the amount between the brackets. After this step the text must parse as a
				// double, because without brackets the whole first line reaches parseDouble.
				if (((val.indexOf('[')) != -1) && ((val.indexOf(']')) != -1)) {
					val = val.substring(val.indexOf('[') + 1, val.indexOf(']'));
					if (val.length() >= 2) {
						char[] to_char = new char[2];
						to_char[0] = val.charAt(0);
						to_char[1] = val.charAt(1);
						String duble_char = String.valueOf(to_char[0]) + String.valueOf(to_char[1]);
						// A two-sign prefix is collapsed to one sign: "+-5" drops every '-' to
						// give "+5", "-+5" drops every '+' to give "-5", and "--5" drops the first
						// sign to give "-5".
						if (duble_char.equals("+-")) {
							val = val.replaceAll("\\-", "");
						}
						if (duble_char.equals("-+")) {
							val = val.replaceAll("\\+", "");
						}
						if (duble_char.equals("--")) {
							val = val.substring(1, val.length());
						}
					}
				}
				// German symbols with '.' as the decimal separator give a dot whatever the device
				// locale. The pattern has no grouping, so no thousands separator appears.
				DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
				otherSymbols.setDecimalSeparator('.');
				DecimalFormat formatterDotsChek = new DecimalFormat("#0.00", otherSymbols);
				double dot_chek = Double.parseDouble(val);
				if (dot_chek > 0) v.setTextColor(Color.parseColor("#1F9CED"));
				if (dot_chek <= 0) v.setTextColor(Color.parseColor("#D7D7E0"));
				if (gv.getStyle_light() == 1 && dot_chek <= 0) v.setTextColor(Color.parseColor("#000000"));
				// Amounts below 100 in absolute value get two decimals, plus a '+' when positive:
				// 12.5 shows "+12.50" and -3 shows "-3.00". Larger amounts show the cleaned
				// bracket text unchanged, so "250" stays "250" with no sign.
				if (Math.abs(dot_chek) < 100) {
					val = formatterDotsChek.format(dot_chek);
					if (dot_chek > 0) v.setText("+" + val);
					else v.setText(val);
				} else v.setText(val);
				v.setSelected(true);
				v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42 * gv.getTextSize() / 100);
				break;
			case R.id.text22:
				String scdLineText = item.getSecond();
				// Puts a line break before every '(': "Visa (main)" becomes "Visa \n (main)".
				scdLineText = (scdLineText.indexOf('(') != -1) ? item.getSecond().replace("(", "\n (") : scdLineText;
				v.setText(scdLineText);
				v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 * gv.getTextSize() / 100);
				break;
		}
	}

	/**
	 * ViewHolder
	 */
	class ViewHolder {
		TextView mFirstLine;
		TextView mSecondLine;
		TextView mCash;

		ViewHolder(final View v) {
			mFirstLine = (TextView) v.findViewById(R.id.text11);
			mSecondLine = (TextView) v.findViewById(R.id.text22);
			mCash = (TextView) v.findViewById(R.id.text33);
		}
	}

	/**
	 * Model object
	 */
	public static class Model implements Parcelable {
		private String first;
		private String second;
		private String third;

		Model(String... val) {
			this.first = val[0];
			this.second = val[1];
			this.third = val[2];
		}

		String getFirst() {
			return first;
		}

		String getSecond() {
			return second;
		}

		String getIdStringVal() {
			return this.third;
		}

		@Override
		public boolean equals(Object obj) {
			boolean equals = false;
			if (obj != null && obj.getClass() == getClass()) {
				final Model other = (Model) obj;
				equals = this.first.equals(other.getFirst()) && this.second.equals(other.getSecond()) && this.third.equals(other.getIdStringVal());
			}
			return equals;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<Model> CREATOR = new Creator<Model>() {
			public Model createFromParcel(Parcel in) {
				return new Model(in);
			}

			public Model[] newArray(int size) {
				return new Model[size];
			}
		};

		@Override
		public void writeToParcel(Parcel out, int i) {
			// Writes the fields in the same order the Parcel constructor reads them; changing one
			// order without the other swaps the values.
			out.writeString(this.first);
			out.writeString(this.second);
			out.writeString(this.third);
		}

		Model(Parcel in) {
			this.first = in.readString();
			this.second = in.readString();
			this.third = in.readString();
		}
	}
}
