/*
 * Shows the message history stored in a private file as a two-line list and queues a newly typed
 * message in the shared Global_vars object. onCreate styles the screen, attaches a LocalAdapter
 * and then calls open_message_file. That method reads the file, splits each line on '|', rewrites
 * the file when it holds 100 lines or more, and passes the rows to updateMessageList.
 * updateMessageList turns the rows into Model items and hands them to the adapter. The send button
 * only stores an encoded request string in Global_vars and does no network work itself.
 */
package com.draremex.client;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draremex.data.Global_vars;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity {

	Global_vars gv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.message_layout);

    	gv = (Global_vars) getApplicationContext();
		Button btn_send_message=(Button)findViewById(R.id.btn_send_message);
		// Style 1 switches to the white background and the light button.
		if(gv.getStyle_light()==1){
			LinearLayout LL_Message = (LinearLayout) findViewById(R.id.LL_Message);
			LL_Message.setBackgroundResource(R.drawable.background_white);
			btn_send_message.setBackgroundResource(R.drawable.button_style_w_yes);
			btn_send_message.setTextColor(Color.BLACK);
		}
		// The size is a percentage of the text setting; a setting of 100 gives 14 sp.
		btn_send_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*14/100);
		ListView lv = (ListView) findViewById(R.id.listMessage);
		lv.setAdapter(new LocalAdapter(this));
		// The adapter has to be attached first, because updateMessageList casts lv.getAdapter() to
		// LocalAdapter.
		open_message_file(lv);
    }
    
    /*********************************Обработка файла истории сообщений**********************************/
	private void open_message_file(final ListView lv){
		// Reads the history file (at most 101 lines), trims it to 100 lines and fills the list. On
		// an IOException the list is left empty.
		String strLine;
		String[] strLine_all_log = new String[200];
		String[][] strSplit_all_log = new String[101][2];
		try {
	        BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(gv.getF_message())));
	        int i_log=0;
	        // The loop stops at the 101 rows of strSplit_all_log, so only the first 200-slot
	        // array's first 101 entries are ever filled.
	        while (i_log < strSplit_all_log.length && (strLine = br.readLine()) != null){
				strLine_all_log[i_log]=strLine;
				// The escaped pattern splits on a literal '|'. The first field becomes the title,
				// the second the body, and any further fields are ignored.
				strSplit_all_log[i_log++]=strLine.split("\\|");
	        }
	        br.close();
			if (i_log>99) {
				StringBuilder strMes_builder=new StringBuilder();
			    for (int i=0;i<=99;i++)
			    {
			    	strMes_builder.append(strLine_all_log[i]);
					strMes_builder.append("\r\n");	    	
			    }
		    	FileOutputStream fos = openFileOutput(gv.getF_message(), Context.MODE_PRIVATE);
			    fos.write(strMes_builder.toString().getBytes());
			    fos.close();
			}
	        updateMessageList(lv, strSplit_all_log);
		} catch (IOException e) {}
    }

	/**
	 * A null list empties the adapter. Otherwise each filled row becomes a Model, and the layout
	 * is chosen by the style setting.
	 */
	private void updateMessageList(final ListView lv, final String[][] list) {
		final int layout;
		if(list==null){
			LocalAdapter adapter =(LocalAdapter) lv.getAdapter();
			adapter.setDataChanged();
		}
		else
		{
			List<Model> data = new ArrayList<Model>();
			for (final String[] strings : list) {
				if (strings[0] == null) {
					// unused slots are skipped
				} else if (strings.length > 1) {
					data.add(new Model(strings[0], strings[1]));
				} else {
					data.add(new Model(strings[0],"text"));
				}
			}
			if (gv.getStyle_light()==1) {
				layout=R.layout.list_order_white;
			} else {
				layout=R.layout.list_order;
			}
			LocalAdapter adapter =(LocalAdapter) lv.getAdapter();
			adapter.setDataChanged(data,layout);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}

	/**
	 * Holds a copy of the items and the row layout id. mRes is set only by the two-argument
	 * setDataChanged. The no-argument form empties the list, so getCount returns 0 and getView is
	 * not called.
	 */
	private class LocalAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Model> mList;
		private int mRes;

		LocalAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		void setDataChanged(final List<Model> list, final int res) {
			mList = new ArrayList<>(list);
			mRes = res;
			notifyDataSetChanged();
		}
		void setDataChanged() {
			mList =new ArrayList<>();
			notifyDataSetChanged();
		}

		public List<Model> getData() {
			return mList;
		}

		public boolean isNull() {
			return mList == null || mList.isEmpty();
		}

		@Override
		public int getCount() {
			return isNull() ? 0 : mList.size();
		}

		@Override
		public Model getItem(final int position) {
			Model result = null;
			final int count = getCount();
			// A position past the end returns null instead of throwing.
			if (count > 0 && position < count) {
				result = mList.get(position);
			}
			return result;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated only when there is none to recycle, and its ViewHolder is
			// kept in the tag for reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(mRes, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Model item = mList.get(position);

			if (holder != null && item != null) {
				setViewText(holder.mFirstLine, item);
				setViewText(holder.mSecondLine, item);
			}

			return convertView;
		}

		private void setViewText(final TextView v, final Model item) {
			// Dispatches on the view id. The title uses 23% and the body 20% of the text setting,
			// so 100 gives 23 sp and 20 sp. Phone numbers in the body become links.
			switch (v.getId()) {
			case R.id.text1:
				v.setText(item.getFirst());
				v.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*23/100);
				break;
			case R.id.text2:
				v.setText(item.getSecond());
				v.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*20/100);
				Linkify.addLinks(v, Linkify.PHONE_NUMBERS);
				break;
			}
		}

		class ViewHolder {
			TextView mFirstLine;
			TextView mSecondLine;

			ViewHolder(final View v) {
				mFirstLine = (TextView) v.findViewById(R.id.text1);
				mSecondLine = (TextView) v.findViewById(R.id.text2);
			}
		}
	}
	
	private class Model {
		private String firstLine;
		private String secondLine;

		/**
		 * Needs at least two values; both callers pass exactly two.
		 */
		Model(String... val) {
			firstLine = val[0];
			secondLine = val[1];
		}

		String getFirst() {
			return firstLine;
		}

		String getSecond() {
			return secondLine;
		}
	}
	
	public void btn_send_message_Click(final View view)  {
		EditText change_message = (EditText)findViewById(R.id.EditMessage);
		String send_message=change_message.getText().toString();
		if(send_message.length()>0){
			String msg = send_message;
			try {
		    	// UTF-8 encoding makes the text fit as a URL query value; if encoding fails, the
		    	// raw text is used.
		    	msg = URLEncoder.encode(send_message, "UTF-8");
		    } catch (UnsupportedEncodingException e) {	e.printStackTrace();}
	    	gv.setId_msg("0");
	    	if(msg.length()>0){
	    		// The request string is stored in Global_vars for later sending, with id_msg set
	    		// to "0" just above.
	    		gv.setURL_message("&set_message=1&id_msg=" + gv.getId_msg() + "&text=" + msg);
	    	}
	      	change_message.setText("");
	      	InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
	      	// Hides the soft keyboard from the input field's window.
	      	inputManager.hideSoftInputFromWindow(change_message.getWindowToken(), 0);
	    	Toast.makeText(this, "Your message is successfully sent!!!", Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(this, "Message is empty!!!", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		MenuActivity.writeLastActivity(getBaseContext(), MessageActivity.class);
		super.onResume();
	}
}
