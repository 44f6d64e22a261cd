/*
 * Backs the add-on list, where each row shows a name and a checkbox mirroring the AddRate's
 * checked flag. A tap toggles that flag, adds or subtracts the cost in the flat or percentage
 * total in Global_vars, and redraws the shared total label owned by the activity. It then copies
 * the whole global add-on list, hands it to an optional listener, and writes it back to
 * Global_vars. It also rebuilds the comma-joined ids of checked add-ons for slot 24 of the active
 * order and for the cached id field.
 */
package com.draremex.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.data.Global_vars.AddRate;
import com.draremex.other.Calc;

import java.util.ArrayList;
import java.util.List;

public class TrackerTariffAddActivity_Adapter extends BaseAdapter {
	
	/**
	 * Адаптер для выбора дополнительных цен.
	 * Изменения списка передаются через OnItemClickListener.
	 * */	

	private OnItemClickListener mItemClickListener;

	/**
	 * Receives the full global add-on list after each tap, not only the visible rows. When no
	 * listener is set, the call is skipped.
	 */
	public interface OnItemClickListener {
		public void onItemClick(
			List<AddRate> mAddRates);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mItemClickListener = listener;
	}
	
	Context ctx;
	LayoutInflater lInflater;
	List<AddRate> mAddRates = new ArrayList<AddRate>();
	/**
	 * Reused buffer that is cleared and refilled on every tap.
	 */
	List<AddRate> updateRates = new ArrayList<AddRate>();
	TextView suma;
	
	Global_vars gv;
	
	public TrackerTariffAddActivity_Adapter(Context context, List<AddRate> addrates, TextView summ) {

		ctx = context;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		suma = summ;
		// The context must be the Global_vars application object, or this cast throws
		// ClassCastException. The activity passes getApplicationContext() for this reason.
		gv = ((Global_vars) ctx);

		mAddRates = addrates;
			
	}

	// кол-во элементов
	@Override
	public int getCount() {
		return mAddRates.size();
	}

	// элемент по позиции
	@Override
	public AddRate getItem(int position) {
		return mAddRates.get(position);
	}

	// id по позиции
	@Override
	public long getItemId(int position) { 
		// Every row reports id 0, and rows are found by position only.
		return 0;
	}

	// пункт списка
	@Override
	public View getView(final int i, View view, ViewGroup parent) {
		
		// каждый раз создаём новый view
		view = lInflater.inflate(R.layout.check_list, parent, false);

		// A new row is inflated on every call and any recycled view is ignored. The click listener
		// below therefore always binds this row's own position i and checkbox.
		TextView t = (TextView) view.findViewById(R.id.rowTextView);
		final CheckBox checkBox = ((CheckBox) view.findViewById(R.id.CheckBox01));
		
		t.setText(mAddRates.get(i).getName());
		suma.setText("0");		

		// The model flag decides the checkbox state. Both branches are needed so the checkbox
		// reflects the flag in either direction.
		if(mAddRates.get(i).isChecked()){
			checkBox.setChecked(true);
		}
		else{
			checkBox.setChecked(false);
		}

		// The percentage line appears only when the percentage total is nonzero, and it is
		// multiplied by 100 for display, so 0.1 shows as "+10.0%". The flat total goes through
		// Calc.Round with 2.
		if (gv.getPercent_tariff_add()!=0){
			suma.setText(String.format("+%s %s\n+%s%%",
					Calc.Round(gv.getSumm_tarif_add(), 2), gv.getS_unit(),
					gv.getPercent_tariff_add()*100));
		}
		else {
			suma.setText(String.format("+%s %s",
					Calc.Round(gv.getSumm_tarif_add(), 2), gv.getS_unit()));
		}

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The toggle direction comes from the model flag, not the checkbox. An unchecked
				// add-on is checked and its cost is added to the matching total.
				if(!mAddRates.get(i).isChecked()){
					checkBox.setChecked(true);  
					// считаем суммарную цену всех выбранных дополнительных фич
					if(mAddRates.get(i).isPercentage())
						gv.setPercent_tariff_add(gv.getPercent_tariff_add()*100+mAddRates.get(i).getCost());
					// Flat costs go to the money total; a total of 3.5 plus a cost of 1 gives 4.5.
					if(!mAddRates.get(i).isPercentage())
						gv.setSumm_tarif_add(gv.getSumm_tarif_add()+mAddRates.get(i).getCost());
					

					mAddRates.get(i).setChecked(true);					
					
				
				}else{ 
					checkBox.setChecked(false);  
					mAddRates.get(i).setChecked(false);
					// Внесенные выше значения вычитаем
					if(mAddRates.get(i).isPercentage())
						gv.setPercent_tariff_add(gv.getPercent_tariff_add()*100-mAddRates.get(i).getCost());
					// Reverses the flat addition made when the row was checked.
					if(!mAddRates.get(i).isPercentage())
						gv.setSumm_tarif_add(gv.getSumm_tarif_add()-mAddRates.get(i).getCost());
				}


				// Uses the same label format as getView, so the label reads the same after a tap
				// as after a redraw.
				if(gv.getPercent_tariff_add()!=0)
				//"%%" - вывод знака процента на экран
				suma.setText(String.format("+%s %s\n+%s%%",
					Calc.Round(gv.getSumm_tarif_add(),2), gv.getS_unit(),
					gv.getPercent_tariff_add()*100));
				else{
					suma.setText(String.format("+%s %s",
							Calc.Round(gv.getSumm_tarif_add(),2), gv.getS_unit()));
				}

				
				
				// Copies the whole global list, hidden add-ons included, so the ids below also
				// cover checked add-ons that are not shown.
				updateRates.clear();
				for (int i = 0; i < gv.getTariff_add_list().size(); i++) {
					updateRates.add(gv.getTariff_add_list().get(i));
				}	
				

				//обновляем
				if(mItemClickListener!=null){
					mItemClickListener.onItemClick(updateRates);
				}
				
				gv.setTariff_add_list(updateRates);
				

				// Ids are joined with a trailing comma, so checked ids 3 and 7 give "3,7,".
				String id_tarif_add = "";
				for (int i = 0; i < updateRates.size(); i++) {
					if (updateRates.get(i).isChecked())
						id_tarif_add += updateRates.get(i).getId() + ",";
				}

				// последняя добавка в списке сохраняется с ","
				if (id_tarif_add.equals("")) {
					// With nothing checked, slot 24 of the active order is cleared. When there is
					// no active order, it is skipped.
					if (gv.getMy_order_active() != null)
						gv.getMy_order_active()[24] = "";
				} else {
					// The trailing comma is dropped for the order slot ("3,7," becomes "3,7"),
					// while the cached id string set below keeps it.
					if (gv.getMy_order_active() != null)
						gv.getMy_order_active()[24] = id_tarif_add.substring(0,
								id_tarif_add.length() - 1);
				}

				// Кэшируем id_tarif_add
				gv.setId_tarif_add(id_tarif_add);

				

			}
		});

	

		
		return view;
	}

}
