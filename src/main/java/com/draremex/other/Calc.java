/*
 * Computes the running fare for the selected tariff from values held in Global_vars and pushes
 * formatted text for waiting time, distance, satellites, discount and sums to an optional
 * OnTrackerCalcListener. getCalculation is the single entry point. It builds a base from distance,
 * minimum price and paid waiting, then applies tariff floors, tariff additions, start and finish
 * prices, the active order's surcharges, discount and fixed price, and finally rounds and writes
 * the results back into gv. Two totals run side by side: summ_all for the shown fare and
 * summ_taxi_fon for the background price. Tariff values come from the row at tarif_select + 1 of
 * getTarif_list, and order values from fixed positions of getMy_order_active.
 */
package com.draremex.other;

import com.draremex.data.Global_vars;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Calc {

	/**
	 * Receives every display callback; each call is guarded, so a null listener just means nothing
	 * is shown.
	 */
	private OnTrackerCalcListener mListener;
	/**
	 * Set to true whenever getCalculation finds an active order; nothing in this class resets it.
	 */
	boolean have_myorder = false;

	public Calc(OnTrackerCalcListener listener) {
		setTrackerCalcListener(listener);
	}

	public void setTrackerCalcListener(OnTrackerCalcListener listener) {
		mListener = listener;
	}

	/**
	 * Uses column 7 of the selected tariff row as a lower bound: a sum of 80 with column 7 "150"
	 * becomes 150. Rows with fewer than 8 entries, or with an empty column 7, leave the sum
	 * unchanged.
	 */
	private double calcSumTaximeter(Global_vars gv, double sum_all) {

		if (gv.getTarif_list()[gv.getTarif_select() + 1].length > 7)
			if (!gv.getTarif_list()[gv.getTarif_select() + 1][7].equals("")) {
				// The floor applies when getDisp_start_price_after_stop is "f", or when it is "t"
				// and the tracker is off; for any other flag value the sum is kept.
				if (sum_all <= Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][7]) && gv.getDisp_start_price_after_stop().equals("f")) {
					sum_all = Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][7]);
				} else {
					if (sum_all <= Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][7])  && gv.getDisp_start_price_after_stop().equals("t") && !gv.isTracker_on()) {
						sum_all = Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][7]);
					}
				}
			}

		return sum_all;
	}

	/**
	 * Applies the active order's discount from field 12 (the amount) and field 13 (0 for an
	 * absolute amount, 1 for a percentage) and returns the reduced sum. It stores the amount taken
	 * off in gv and reports the percentage and absolute discount to the listener. With no valid
	 * discount it returns sum_all unchanged and reports "0.0" for both.
	 */
	private double calcDiscount(Global_vars gv, double sum_all, OnTrackerCalcListener listener) {

		double summ_proc = 0, summ_without_disc_bonus, d_discount = 0.0;

		if (!gv.getMy_order_active()[12].equals("") && !gv.getMy_order_active()[13].equals("") &&
				Double.parseDouble(gv.getMy_order_active()[12]) != 0 &&
				Integer.parseInt(gv.getMy_order_active()[13]) == 0) {

			// Если размер скидки в рублях

			summ_without_disc_bonus = sum_all - Double.parseDouble(gv.getMy_order_active()[12]);
			// Example: 500 with 50 off gives 450.0, and the shown percentage is 50 / 500 * 100 =
			// 10.0, rounded to two decimals.
			summ_without_disc_bonus = Math.rint(summ_without_disc_bonus * 100.0) / 100.0;
			summ_proc = Double.parseDouble(gv.getMy_order_active()[12])/sum_all*100.0;
			summ_proc = Math.rint(summ_proc*100.0)/100.0;
			d_discount = Double.parseDouble(gv.getMy_order_active()[12]);

		} else if (!gv.getMy_order_active()[12].equals("") && !gv.getMy_order_active()[13].equals("") &&
				Double.parseDouble(gv.getMy_order_active()[12]) != 0 && Integer.parseInt(gv.getMy_order_active()[13]) == 1) {

			// Если размер скидки в процентах

			summ_without_disc_bonus = ((1.0 - Double.parseDouble(gv.getMy_order_active()[12]) / 100.0 ) * sum_all);
			summ_without_disc_bonus = Math.rint(summ_without_disc_bonus*100.0)/100.0;
			summ_proc = Double.parseDouble(gv.getMy_order_active()[12]);
			// Example for 10 percent of 500: the reduced sum is 0.9 * 500 = 450.0, and 10 * 500 =
			// 5000, rounded and divided by 100, gives an absolute discount of 50.0.
			d_discount = Double.parseDouble(gv.getMy_order_active()[12]) * sum_all;
			d_discount = Math.rint(d_discount)/100.0;

		} else {

			summ_without_disc_bonus = sum_all;
		}

		// Each call overwrites the stored discount, so after getCalculation's two calls gv holds
		// the one computed from the background sum.
		gv.setSumDiscount(sum_all - summ_without_disc_bonus);

		if (listener != null) {
			listener.showDiscount(Double.toString(summ_proc), Double.toString(d_discount));
		}

		return summ_without_disc_bonus;
	}

	/**
	 * Recomputes both totals and all displays from the current state of gv. It returns without
	 * doing anything when there is no tariff list, and it stops before the final sums are written
	 * when the price is set manually.
	 */
	public void getCalculation(Global_vars gv) {

		if (gv.getTarif_list() == null) return;

		// A NaN area surcharge is reset to 0 so it cannot turn the whole sum into NaN.
		if (Double.isNaN(gv.getSumm_area_add())) {
			gv.setSumm_area_add(0.0);
		}

		if (mListener != null) {
			mListener.showSatellites(String.valueOf(gv.getSatelit_fix()));
		}

		double summ_time_wait, summ_min, summ_all, summ_taxi, summ_taxi_fon;
		// Seconds become milliseconds for Date: 125 s formats as "02:05", and 3725 s, which is
		// past an hour, formats as "1:02:05".
		Date time_of_wait = new Date(gv.getTime_wait() * 1000);
		String str_dateformat;

		// Если время ожидания более 1 часа то показываем в формате ч-мм-сс

		if (gv.getTime_wait() >= 3600) {
			str_dateformat = "h:mm:ss";
		} else {
			str_dateformat = "mm:ss";
		}
		SimpleDateFormat dformat = new SimpleDateFormat(str_dateformat, Locale.getDefault());
		// Устанавливаем временную зону по Гринвичу, иначе показывает 1час 1мин 12 сек или n дней много часов и минут
		dformat.setTimeZone(TimeZone.getTimeZone("GMT"));

		if (mListener != null) {
			mListener.showTimeWait(dformat.format(time_of_wait));
		}

		String min_price_t = gv.getTarif_list()[gv.getTarif_select()+1][2];

		// Column 2 of the tariff row is the minimum price; an empty value counts as 0.
		summ_min = (!min_price_t.isEmpty())?Double.parseDouble(min_price_t):0;

		if (mListener != null) {
			if (gv.getDistance() < 100000) {
				// Distance is shown divided by 1000 with one decimal: 12345 becomes 123.45, is
				// rounded to 123 and is shown as "12.3". From 100000 on, whole units are shown:
				// 123456 gives "123.0", and cutting two characters leaves "123".
				mListener.showDistance(Double.toString(Math.rint(gv.getDistance()/100.0)/10.0));
			} else {
				mListener.showDistance(Double.toString(Math.rint(gv.getDistance()/1000.0)).substring(0,Double.toString(Math.rint(gv.getDistance()/1000.0)).length()-2));
			}
		}

		// With T_downtime_add 1, or with tariff column 1 "0", the base is the distance sum plus
		// the minimum price; otherwise it is the distance sum plus getSumm_dist_min.
		if (gv.getT_downtime_add() == 1 || gv.getTarif_list()[gv.getTarif_select() + 1][1].equals("0")) {
			summ_taxi = gv.getSumm_dist() + summ_min;
		} else {
			summ_taxi = gv.getSumm_dist() + gv.getSumm_dist_min();
		}

		// A non-empty field 4 marks an active order; getT_use_min_downtime_if_advance then decides
		// whether free waiting seconds are deducted.
		if (gv.getMy_order_active() != null && !gv.getMy_order_active()[4].equals("")) { // Если заказ имеется

			if (gv.getT_use_min_downtime_if_advance().equals("t")) {
				// Free seconds from column 5 are deducted only when column 5 is non-empty and the
				// wait has reached it: 420 s waited with "300" leaves 120 chargeable seconds.
				// Below the threshold nothing is charged.
				if ((gv.getTarif_list()[gv.getTarif_select()+1][5].equals("") || gv.getTime_wait() >= Integer.parseInt(gv.getTarif_list()[gv.getTarif_select()+1][5])) && !gv.getTarif_list()[gv.getTarif_select()+1][5].equals("")) {
						summ_time_wait = gv.getTime_wait() - Integer.parseInt(gv.getTarif_list()[gv.getTarif_select()+1][5]);
				} else {
					summ_time_wait = 0;
				}
			} else {
				// "f" charges the whole waiting time; any value other than "t" or "f" charges
				// none.
				if (!gv.getT_use_min_downtime_if_advance().equals("f")) {
					summ_time_wait = 0;
				} else {
					summ_time_wait = gv.getTime_wait();
				}
			}
		} else {
			if ((gv.getTarif_list()[gv.getTarif_select()+1][5].equals("") || gv.getTime_wait() >= Integer.parseInt(gv.getTarif_list()[gv.getTarif_select()+1][5])) && !gv.getTarif_list()[gv.getTarif_select()+1][5].equals("")) {
					summ_time_wait = gv.getTime_wait() - Integer.parseInt(gv.getTarif_list()[gv.getTarif_select()+1][5]);
			} else {
				summ_time_wait = 0;
			}
		}

		try {
			// Column 4 is an hourly waiting rate, so 120 s at 300 costs 10.0. An empty or
			// unparsable rate throws NumberFormatException and sets the waiting charge to 0.
			summ_time_wait = (Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][4]) / 3600) * summ_time_wait;
		} catch (NumberFormatException ignore) {
			summ_time_wait = 0;

			ignore.fillInStackTrace();
		}

		// From here summ_time_wait holds money, not seconds, and the fixed-price cases below reuse
		// it.
		summ_all = gv.getSumm_area_add() + summ_taxi + summ_time_wait;
		summ_taxi_fon = summ_all;

		// The minimum price is a floor for both totals, applied before the column 7 floor.
		if (summ_all <= summ_min) {
			summ_all = summ_min;
			summ_taxi_fon = summ_min;
		}

		summ_all = calcSumTaximeter(gv, summ_all);
		summ_taxi_fon = calcSumTaximeter(gv, summ_taxi_fon);

		// Order field 24 lists comma-separated ids matched against getId(). When the field is
		// absent, the totals stored earlier in gv still apply below.
		if (gv.getMy_order_active() != null && gv.getMy_order_active().length > 24 && !gv.getMy_order_active()[24].equals("") &&
				!gv.getTariff_add_list().isEmpty()) {

			String str_tariff[] = gv.getMy_order_active()[24].split(",");

			double cost_tariff_add;
			double percent_tariff_add = 0.0;
			double summ_tariff_add = 0.0;

			// Each listed id is compared with every tariff addition, and matches are marked
			// checked. Percentage costs are summed into one fraction and the others into one fixed
			// amount. Unknown ids are skipped, and a repeated id is counted each time.
			for (String aStr_tariff : str_tariff) {
				for (int j = 0; j < gv.getTariff_add_list().size(); j++) {
					if (aStr_tariff.equals(gv.getTariff_add_list(j).getId())) {

						gv.getTariff_add_list(j).setChecked(true);

						cost_tariff_add = gv.getTariff_add_list(j).getCost();

						if (gv.getTariff_add_list(j).isPercentage()) {

							percent_tariff_add += cost_tariff_add;

						} else {

							summ_tariff_add += cost_tariff_add;

						}

					}
				}
			}

			gv.setPercent_tariff_add(percent_tariff_add);
			gv.setSumm_tarif_add(summ_tariff_add);
		}

		// The percentage sum is used as a fraction, so 200 with 0.1 becomes 220. It is applied
		// before fixed additions and start and finish prices, so those are not scaled by it.
		summ_all = summ_all + (gv.getPercent_tariff_add() * summ_all);

		summ_taxi_fon = summ_taxi_fon + (gv.getPercent_tariff_add() * summ_taxi_fon);

		// Складываем сумму с суммой тарифа в рублях
		summ_taxi_fon = summ_taxi_fon + gv.getSumm_tarif_add();

		summ_all = summ_all + gv.getSumm_tarif_add();

		summ_all = summ_all + 	gv.getPrice_start() + gv.getPrice_finish();

		summ_taxi_fon = summ_taxi_fon +	gv.getPrice_start() + gv.getPrice_finish();

		if (gv.getMy_order_active() != null) {

			have_myorder = true;

			// Добавка в процентах
			if (gv.getMy_order_active().length >= 17 &&
					!gv.getMy_order_active()[16].equals("") &&
					Double.parseDouble(gv.getMy_order_active()[16]) > 0) {
				// Field 16 is a percent surcharge: 200 with "10" becomes 200 * 1.1 = 220. The
				// fixed surcharge in field 15 is added afterwards and is not scaled.
				summ_all *= Double.parseDouble(gv.getMy_order_active()[16]) / 100 + 1.0;
				summ_taxi_fon *= Double.parseDouble(gv.getMy_order_active()[16]) / 100 + 1.0;
			}

			// Добавка в рублях
			if (gv.getMy_order_active().length >= 16 &&
					!gv.getMy_order_active()[15].equals("") &&
					Double.parseDouble(gv.getMy_order_active()[15]) > 0) {
				summ_all = summ_all + Double.parseDouble(gv.getMy_order_active()[15]);
				summ_taxi_fon = summ_taxi_fon + Double.parseDouble(gv.getMy_order_active()[15]);
			}

			// The discount comes after the surcharges, so it is taken from the raised sum.
			summ_all = calcDiscount(gv, summ_all, mListener);
			summ_taxi_fon = calcDiscount(gv, summ_taxi_fon, mListener);

			// summ_taxi_fon это сумма таксометра в фоновом режиме

			if (!gv.getMy_order_active()[11].equals("") && Integer.parseInt(gv.getMy_order_active()[11]) == 1 &&
					!gv.getMy_order_active()[10].equals("")) {
				// Field 11 selects a fixed price from field 10 that replaces the computed fare.
				// Type 1 adds the waiting charge, type 2 does not, and types 3 and 4 also store
				// the background price in gv.
				summ_all = Double.parseDouble(gv.getMy_order_active()[10]);
				summ_all += summ_time_wait; // Время ожидания считаем в любом случае если не ноль
			}

			if (!gv.getMy_order_active()[11].equals("") && Integer.parseInt(gv.getMy_order_active()[11]) == 2 &&
					!gv.getMy_order_active()[10].equals("")) {
				summ_all = Double.parseDouble(gv.getMy_order_active()[10]);
			}

			if (!gv.getMy_order_active()[11].equals("") && Integer.parseInt(gv.getMy_order_active()[11]) == 3 &&
					!gv.getMy_order_active()[10].equals("")) {
				summ_all = Double.parseDouble(gv.getMy_order_active()[10]);
				summ_all += summ_time_wait; // Время ожидания считаем в любом случае если не ноль

				summ_taxi_fon += Double.parseDouble(gv.getMy_order_active()[10])
						- summ_all + summ_time_wait;

				// This stored value remains when the price is manual; otherwise the rounding step
				// below replaces it.
				gv.setBackground_price(summ_taxi_fon);
			}

			if (!gv.getMy_order_active()[11].equals("") && Integer.parseInt(gv.getMy_order_active()[11]) == 4 &&
					!gv.getMy_order_active()[10].equals("")) {
				summ_all = Double.parseDouble(gv.getMy_order_active()[10]);

				summ_taxi_fon += Double.parseDouble(gv.getMy_order_active()[10])
						- summ_all;

				gv.setBackground_price(summ_taxi_fon);
			}

			// With this flag the column 7 floor is applied again after discount and fixed price,
			// under the same flag conditions. A lower result is then raised back to the floor.
			if (gv.isMinPricePriorityBeforeDiscount()) {

				summ_all = calcSumTaximeter(gv, summ_all);
				summ_taxi_fon = calcSumTaximeter(gv, summ_taxi_fon);
			}

		} else {
			if (mListener != null) {
				// Without an active order, zero discount is shown.
				mListener.showDiscount("00.00", "00.00");
			}
		}

		// Добавляем платное ожидание

		if (gv.getTarif_list()[gv.getTarif_select() + 1].length > 8 &&
				!gv.getTarif_list()[gv.getTarif_select() + 1][8].equals("") && Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][8]) > 0) {

				// Column 8 is an hourly rate for order waiting: 600 s at 120 adds 20.0 to both
				// totals.
				summ_all = summ_all + (double) gv.getTime_order_wait() * Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][8]) / 3600;
				summ_taxi_fon = summ_taxi_fon + (double) gv.getTime_order_wait() * Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][8]) / 3600;
				gv.setBackground_price(summ_taxi_fon);
		}

		if (gv.isPriceManually()) {

			// A manual price returns here, leaving summ_finish and the shown sums as they were.
			return;
		}

		if (summ_all > 1000.0) {// округляем если сумма больше 1000 рублей
			// Above 1000 the fare is rounded to whole units, otherwise to tenths: 845.67 becomes
			// 845.7.
			gv.setSumm_finish(Math.rint(summ_all));
		} else {
			gv.setSumm_finish(Math.rint(summ_all*10.0)/10.0);
		}

		if (summ_taxi_fon > 1000.0) {// округляем если сумма больше 1000 рублей
			gv.setBackground_price(Math.rint(summ_taxi_fon));
		} else {
			gv.setBackground_price(Math.rint(summ_taxi_fon*10.0)/10.0);
		}

		// A positive getSumm_correct acts as a floor for both totals, applied after the first
		// rounding and before T_round.
		if (gv.getSumm_correct() > 0 && gv.getSumm_finish() < gv.getSumm_correct()) {
			gv.setSumm_finish(gv.getSumm_correct());
		}

		if (gv.getSumm_correct() > 0 && gv.getBackground_price() < gv.getSumm_correct()) {
			gv.setBackground_price(gv.getSumm_correct());
		}

		// Округление суммы 1-да или нет
		if (gv.getT_round() == 1) {
			// T_round 1 rounds to a whole unit; a value of 2 or more rounds to that step through
			// getRoundSum.
			gv.setSumm_finish(Math.round(gv.getSumm_finish()));
			gv.setBackground_price(Math.round(gv.getBackground_price()));
		} else if (gv.getT_round() >= 2) {
			gv.setSumm_finish(getRoundSum(gv.getSumm_finish(), gv.getT_round()));
			gv.setBackground_price(getRoundSum(gv.getBackground_price(), gv.getT_round()));
		}

		// Field 25 holds bonuses to spend. A finish of 300 with 500 bonus gives 0.0 to pay and 300
		// bonus actually used; with 100 bonus it gives 200 to pay and 100 used.
		if (gv.getMy_order_active() != null && gv.getMy_order_active().length > 25 && !gv.getMy_order_active()[25].equals("") &&
				Double.parseDouble(gv.getMy_order_active()[25]) > 0){

			// Если сумма после учета бонусов меньше нуля тогда берем ноль
			if (gv.getSumm_finish() - Double.parseDouble(gv.getMy_order_active()[25]) < 0) {
				gv.setSumm_finish_with_bonuses(0.0);
			} else {
				gv.setSumm_finish_with_bonuses(gv.getSumm_finish() - Double.parseDouble(gv.getMy_order_active()[25]));
			}

			if (Double.parseDouble(gv.getMy_order_active()[25]) > gv.getSumm_finish()) {

				gv.setSumm_bonus_fact(gv.getSumm_finish());

			} else {

				gv.setSumm_bonus_fact(Double.parseDouble(gv.getMy_order_active()[25]));
			}

			if (mListener != null) {
				// Removes the ".0" that whole-unit rounding leaves; a fractional bonus or correction
				// keeps its decimals.
				if (summ_all > 1000) {
					mListener.showFinishSum(Double.toString(gv.getSumm_finish()).replaceAll("\\.0$", ""));
					mListener.showSum(Double.toString(gv.getSumm_finish_with_bonuses()).replaceAll("\\.0$", ""));
				} else {
					// Below 1000 the payable sum is forced to one decimal with a dot, because
					// DecimalFormat follows the default locale's separator.
					mListener.showFinishSum(String.format("%s", gv.getSumm_finish()));
					mListener.showSum((new DecimalFormat("0.0")).format(gv.getSumm_finish_with_bonuses()).replace(",","."));
				}
			}
		} else {

			// Without bonuses, both bonus results are reset so earlier values do not linger.
			gv.setSumm_bonus_fact(0.0);
			gv.setSumm_finish_with_bonuses(0.0);

			if (mListener != null) {

				if (summ_all > 1000) { // округляем если сумма больше 1000 рублей
					mListener.showSum(Double.toString(gv.getSumm_finish()).replaceAll("\\.0$", ""));
				} else {
					mListener.showSum(Double.toString(gv.getSumm_finish()));
				}
			}
		}
	}

	/**
	 * Rounds to a multiple of summ_round and goes up only when the remainder exceeds the
	 * integer-halved step. For example, 847 with 10 gives 850, 845 with 10 gives 840, and 843 with
	 * 5 gives 845 because 3 > 2. The int cast truncates toward zero.
	 */
	private double getRoundSum(double summ_all, int summ_round) {

		if (summ_all % summ_round > summ_round/2 ) {
			summ_all = (int)(summ_all/summ_round)*summ_round+summ_round;
		} else {
			summ_all = (int)(summ_all/summ_round)*summ_round;
		}

		return summ_all;
	}

	/**
	 * Rounds half up to the given number of decimals through the decimal string, so 2.345 to 2
	 * places gives 2.35. Negative places throw IllegalArgumentException.
	 */
	public static double Round(double value, int places) {

		if (places < 0) throw new IllegalArgumentException();

		BigDecimal bd = new BigDecimal(Double.toString(value));
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	/**
	 * Display callbacks; each receives text already formatted by getCalculation.
	 */
	public interface OnTrackerCalcListener {

		void showTimeWait(String time_wait_str);

		void showDistance(String distance_str);

		void showSum(String summ_str);

		void showSatellites(String satellites);

		void showFinishSum(String sum_finish);

		/**
		 * Receives the percentage, then the absolute discount; with an active order it is called
		 * twice per calculation, for the shown and the background sums.
		 */
		void showDiscount(String s_discount, String d_discount);
	}
}
