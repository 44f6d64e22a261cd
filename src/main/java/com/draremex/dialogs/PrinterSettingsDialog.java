package com.draremex.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.draremex.client.MenuActivity;
import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;
import com.draremex.other.printer.device.BondedDevice;
import com.draremex.other.printer.device.BondedDeviceList;

import faeton.drive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the Bluetooth receipt printer among the paired devices (or none) and the
 * transliteration flag. Writes the default SharedPreferences "bluetooth_printer",
 * "bluetooth_mac" and "bluetooth_transcription" that PrinterHelper reads, and returns RESULT_OK
 * with the boolean RESULT_EXTRA = printer on (false on cancel, which also switches printing off).
 * Started by SetupActivity for result REQUEST_CODE.
 */
public class PrinterSettingsDialog extends ActivityDialog {

	public static final int REQUEST_CODE = 999;
	public static final String RESULT_EXTRA = "SelectPrinterActivityResult";
	public static final String PREF_PRINTER = "bluetooth_printer";
	public static final String PREF_MAC = "bluetooth_mac";
	public static final String PREF_TRANSCRIPTION = "bluetooth_transcription";

	private static final String PERMISSION_CONNECT = "android.permission.BLUETOOTH_CONNECT";

	Global_vars gv;
	private SharedPreferences prefs;
	/** Row 0 is "none" (empty MAC), then the paired devices; the radio button id is the row index. */
	private final List<BondedDevice> devices = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_printer_settings);
		setFinishOnTouchOutside(false);
		gv = (Global_vars) getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Whatever ends the dialog, the caller gets an answer and unchecks its box.
		setResult(RESULT_OK, new Intent().putExtra(RESULT_EXTRA, false));

		TextView title = findViewById(R.id.printer_title);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 20) / 100);
		CheckBox transcription = findViewById(R.id.printer_transcription);
		transcription.setChecked(prefs.getBoolean(PREF_TRANSCRIPTION, false));

		Button btn_yes = findViewById(R.id.btn_yes);
		btn_yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 14) / 100);
		btn_yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		Button btn_no = findViewById(R.id.btn_no);
		btn_no.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 14) / 100);
		btn_no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});

		// Android 12+ lists paired devices only with BLUETOOTH_CONNECT granted.
		if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(PERMISSION_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{PERMISSION_CONNECT}, 1);
		}
		fillList();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		fillList();
	}

	private void fillList() {
		devices.clear();
		devices.add(new BondedDevice(getString(R.string.dialogs_printer_none)));
		devices.addAll(BondedDeviceList.get());

		findViewById(R.id.printer_empty).setVisibility(devices.size() > 1 ? View.GONE : View.VISIBLE);
		RadioGroup group = findViewById(R.id.printer_list);
		group.removeAllViews();
		String savedMac = prefs.getBoolean(PREF_PRINTER, false) ? prefs.getString(PREF_MAC, "") : "";
		// Preselect the saved printer, else the only paired device, else "none".
		int selected = devices.size() == 2 ? 1 : 0;
		for (int i = 0; i < devices.size(); i++) {
			BondedDevice device = devices.get(i);
			RadioButton rb = new RadioButton(this);
			rb.setId(i + 1);
			rb.setText(device.getMac().isEmpty() ? device.getName() : device.getName() + "\n" + device.getMac());
			rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 16) / 100);
			group.addView(rb);
			if (!savedMac.isEmpty() && savedMac.equals(device.getMac())) selected = i;
		}
		group.check(selected + 1);
	}

	private BondedDevice selected() {
		int i = ((RadioGroup) findViewById(R.id.printer_list)).getCheckedRadioButtonId() - 1;
		return i >= 0 && i < devices.size() ? devices.get(i) : devices.get(0);
	}

	private void save() {
		String mac = selected().getMac();
		boolean on = !mac.isEmpty();
		prefs.edit()
				.putBoolean(PREF_PRINTER, on)
				.putString(PREF_MAC, mac)
				.putBoolean(PREF_TRANSCRIPTION, ((CheckBox) findViewById(R.id.printer_transcription)).isChecked())
				.apply();
		setResult(RESULT_OK, new Intent().putExtra(RESULT_EXTRA, on));
		finish();
	}

	/** The box in SetupActivity goes back to unchecked, so printing is switched off to match. */
	private void cancel() {
		prefs.edit().putBoolean(PREF_PRINTER, false).apply();
		setResult(RESULT_OK, new Intent().putExtra(RESULT_EXTRA, false));
		finish();
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	@Override
	public void onResume() {
		MenuActivity.writeLastActivity(getBaseContext(), PrinterSettingsDialog.class);
		super.onResume();
	}
}
