package com.draremex.dialogs;

/**
 * Accept dialog for an assigned order whose arrival time is fixed (pre-order, column 13 = "1")
 * or computed by the server (auto_calc_time_arriving = "t"): one accept button sends minutes=0,
 * unless the server requires the driver to choose (gv.isArrivalTimeRequired()).
 */
public class Dialog_order_accept_adv extends Dialog_order_accept {

	@Override
	protected boolean isAdvanced() {
		return true;
	}
}
