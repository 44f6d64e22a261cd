/*
 * Lists the optional tariff add-ons held in the Global_vars application object, showing only the
 * visible ones. It rebuilds the flat and percentage totals of already-checked add-ons and stores
 * them back in Global_vars before building the adapter. The adapter then edits those same AddRate
 * objects and totals on every tap, so this screen needs no result handling and the apply button
 * only closes it.
 */
package com.draremex.client;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.data.Global_vars.AddRate;

import java.util.ArrayList;
import java.util.List;

public class TrackerTariffAddActivity extends BaseActivity {

	/**
	 * Holds the AddRate objects taken from gv.getTariff_add_list() by reference, so a check
	 * toggled in the adapter changes those same objects.
	 */
	private List<AddRate> mAddRates = new ArrayList<AddRate>();	
	private TrackerTariffAddActivity_Adapter mAdapterTTA;
	/**
	 * Rebuilt on each onCreate, and checked add-ons count even when hidden. Checked flat costs 2.5
	 * and 1 plus a checked percentage cost of 0.1 give add_sum 3.5 and add_sum_percents 0.1.
	 */
	double add_sum=0;
	double add_sum_percents=0;

	Global_vars gv;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracker_tarif_add_layout);
			
		mAddRates.clear();
		gv = (Global_vars) getApplicationContext();
						
		ListView listView = (ListView) findViewById(R.id.mainListView);
		final TextView summaView = (TextView) findViewById(R.id.textTarifSummAdd);
		
		if(!gv.getTariff_add_list().isEmpty()){
			
			for(int i = 0; i< gv.getTariff_add_list().size(); i++){
				// выбираем только те, которые отображаем
				if(gv.getTariff_add_list().get(i).isVisible()){
					mAddRates.add(gv.getTariff_add_list().get(i));
				}
				
				// Сумма тарифа при повторном открытии activity
				if(gv.getTariff_add_list().get(i).isChecked()){
					// Формируем в зависимости от процентной(true) или долларовой(false) доплаты в цене 
					if(gv.getTariff_add_list().get(i).isPercentage())
						add_sum_percents += gv.getTariff_add_list().get(i).getCost();
					else
						add_sum += gv.getTariff_add_list().get(i).getCost();
				}
			}
			
			// Replaces any totals left from an earlier visit before the adapter reads them. When
			// the global list is empty, the global totals are left as they were.
			gv.setPercent_tariff_add(add_sum_percents);
			gv.setSumm_tarif_add(add_sum);
			
		}			
	                  
		mAdapterTTA = new TrackerTariffAddActivity_Adapter(getApplicationContext(),  mAddRates, summaView);
        listView.setAdapter(mAdapterTTA);
                		
	}
	
	/**
	 * Each tap already writes its selection to Global_vars, so applying only has to finish.
	 */
	public void btn_apply_Click(View v){
		finish();
	}
	
	@Override
	public void onResume() {
		// Records this screen as the last one shown before the base class resumes.
		MenuActivity.writeLastActivity(getBaseContext(), TrackerTariffAddActivity.class);
		super.onResume();
	}


}
