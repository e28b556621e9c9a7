package com.smart.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi networks in reach; the one tapped is returned (INTENT_WIFI_KEY) as a place
 * where attendance may be checked in.
 */
public class ChooseWifiActivity extends GroupsBaseActivity {

	private final ArrayList<ScanResult> networks = new ArrayList<ScanResult>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_wifi);

		LinearLayout backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("选择WiFi");

		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> results = wifi.getScanResults();
		ArrayList<String> labels = new ArrayList<String>();
		if (results != null) {
			for (ScanResult result : results) {
				if (result.SSID != null && !result.SSID.equals("")) {
					networks.add(result);
					labels.add(result.SSID + "  (" + result.BSSID + ")");
				}
			}
		}
		TextView emptyHint = (TextView) findViewById(R.id.empty_hint);
		emptyHint.setVisibility(networks.isEmpty() ? View.VISIBLE : View.GONE);

		ListView wifiList = (ListView) findViewById(R.id.wifi_list);
		wifiList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("INTENT_WIFI_KEY", networks.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public void onUserChanged(boolean newUser) {
	}
}
