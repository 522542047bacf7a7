/*
 * Shows the reports screen. It inflates the reports layout, binds each of its views to a field,
 * starts the Google Mobile Ads SDK, and then sets a request configuration with an empty list of
 * test device ids. initializeLogic runs last and has no statements, so nothing here sets text,
 * chart data or button listeners, and the views show what the layout defines.
 */
package com.dalvorix.dutytracker;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.Arrays;
import java.util.List;

/**
 * Extends AppCompatActivity directly, not BaseActivity, so it does not use the applyWindowInsets
 * or showToast helpers the other screens call.
 */
public class ReportsActivity extends AppCompatActivity {

	private LinearLayout linear80;
	private TextView textview116;
	private MaterialCardView cardview19;
	private MaterialCardView cardview20;
	private TextView textview123;
	private LinearLayout linear89;
	private TextView textview124;
	private LinearLayout linear90;
	private LinearLayout linear81;
	private TextView textview117;
	private LinearLayout linear82;
	private LinearLayout linear85;
	private LinearLayout linear83;
	private LinearLayout linear84;
	private TextView textview118;
	private TextView tvReportHours;
	private TextView textview119;
	private TextView tvReportEarning;
	private LinearLayout linear86;
	private LinearLayout linear87;
	private TextView textview120;
	private TextView tvReportExpense;
	private TextView textview121;
	private TextView tvReportNet;
	private LinearLayout linear88;
	private TextView textview122;
	/**
	 * The chart bound from lineChart. No entries are added to it in this code.
	 */
	private LineChart lineChart;
	private MaterialButton btnExportDutyPdf;
	private MaterialButton btnExportDutyCsv;
	private MaterialButton btnExportExpensePdf;
	private MaterialButton btnExportExpenseCsv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reports);
		initialize(savedInstanceState);
		// The SDK is started before the configuration is applied. The configuration governs ad
		// requests made after this point.
		MobileAds.initialize(this);
		// Arrays.asList over an empty array gives a fixed-size empty list, so this call adds no
		// test device ids.
		final List<String> testDeviceIds = Arrays.asList(new String[0]);
		RequestConfiguration configuration =
				new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
		MobileAds.setRequestConfiguration(configuration);
		// Runs after initialize, so every bound field is already set when it is called.
		initializeLogic();
	}

	/**
	 * Each id must exist in the reports layout with its field's type, otherwise the assignment throws
	 * ClassCastException. A missing id leaves its field null.
	 */
	private void initialize(Bundle savedInstanceState) {
		linear80 = findViewById(R.id.linear80);
		textview116 = findViewById(R.id.textview116);
		cardview19 = findViewById(R.id.cardview19);
		cardview20 = findViewById(R.id.cardview20);
		textview123 = findViewById(R.id.textview123);
		linear89 = findViewById(R.id.linear89);
		textview124 = findViewById(R.id.textview124);
		linear90 = findViewById(R.id.linear90);
		linear81 = findViewById(R.id.linear81);
		textview117 = findViewById(R.id.textview117);
		linear82 = findViewById(R.id.linear82);
		linear85 = findViewById(R.id.linear85);
		linear83 = findViewById(R.id.linear83);
		linear84 = findViewById(R.id.linear84);
		textview118 = findViewById(R.id.textview118);
		tvReportHours = findViewById(R.id.tvReportHours);
		textview119 = findViewById(R.id.textview119);
		tvReportEarning = findViewById(R.id.tvReportEarning);
		linear86 = findViewById(R.id.linear86);
		linear87 = findViewById(R.id.linear87);
		textview120 = findViewById(R.id.textview120);
		tvReportExpense = findViewById(R.id.tvReportExpense);
		textview121 = findViewById(R.id.textview121);
		tvReportNet = findViewById(R.id.tvReportNet);
		linear88 = findViewById(R.id.linear88);
		textview122 = findViewById(R.id.textview122);
		lineChart = findViewById(R.id.lineChart);
		btnExportDutyPdf = findViewById(R.id.btnExportDutyPdf);
		btnExportDutyCsv = findViewById(R.id.btnExportDutyCsv);
		btnExportExpensePdf = findViewById(R.id.btnExportExpensePdf);
		btnExportExpenseCsv = findViewById(R.id.btnExportExpenseCsv);
	}

	/**
	 * Has no statements, so calling it changes nothing.
	 */
	private void initializeLogic() {}
}
