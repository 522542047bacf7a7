/*
 * Inflates the content_dashboard layout, caches its cards, rows, text views and two MPAndroidChart
 * charts (a bar chart and a pie chart) in fields, then starts the Google Mobile Ads SDK and
 * applies a request configuration. onCreate fixes the order of these steps: layout first, view
 * lookup second, ads setup third, and initializeLogic last. The fields are assigned only inside
 * initialize.
 */
package com.dalvorix.dutytracker;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.card.MaterialCardView;

import java.util.Arrays;
import java.util.List;

/**
 * Extends AppCompatActivity directly, so it does not get the applyWindowInsets and showToast
 * helpers that DutyDetailActivity inherits through BaseActivity.
 */
public class ContentDashboardActivity extends AppCompatActivity {
	
	/**
	 * Each view field stays null until initialize runs. It also stays null when the layout has no
	 * view with the matching id, because findViewById returns null in that case.
	 */
	private LinearLayout dashContent;
	private LinearLayout linear131;
	private MaterialCardView cardview29;
	private LinearLayout linear138;
	private MaterialCardView cardview32;
	private MaterialCardView cardview33;
	private MaterialCardView cardview34;
	private View view144;
	private LinearLayout linear132;
	private TextView btnCalendar;
	private TextView tvMonthYear;
	private TextView tvGreeting;
	private TextView tvUserName;
	private LinearLayout linear133;
	private TextView textview166;
	private LinearLayout linear134;
	private LinearLayout linear135;
	private LinearLayout linear136;
	private LinearLayout linear137;
	private TextView tvTodayHours;
	private TextView textview167;
	private TextView tvTodayEarning;
	private TextView textview168;
	private TextView tvTodaySpent;
	private TextView textview169;
	private MaterialCardView cardview30;
	private MaterialCardView cardview31;
	private LinearLayout linear139;
	private TextView textview170;
	private TextView tvMonthEarning;
	private TextView tvMonthDutyCount;
	private LinearLayout linear140;
	private TextView textview171;
	private TextView tvMonthExpense;
	private TextView tvMonthExpenseCount;
	private LinearLayout linear141;
	private TextView textview172;
	private TextView tvProfitLoss;
	private LinearLayout linear142;
	private TextView textview173;
	private BarChart weekChart;
	private LinearLayout linear143;
	private TextView textview174;
	private PieChart pieChart;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initialize, because findViewById searches the current
		// content view and finds nothing before one is set.
		setContentView(R.layout.content_dashboard);
		initialize(savedInstanceState);
		// Starts the ads SDK with this activity as the context. It runs after the views are bound,
		// so view lookup does not depend on it.
		com.google.android.gms.ads.MobileAds.initialize(this);
		// Arrays.asList with no arguments yields an empty, fixed-size list, so the configuration
		// built below registers no test devices.
		List<String> testDeviceIds = Arrays.asList();
		RequestConfiguration configuration =
			new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
		// The request configuration is global to the SDK, so it applies to every later ad request
		// in the process, not only to this screen.
		MobileAds.setRequestConfiguration(configuration);
		// Runs last, so code placed here can rely on every view field being assigned and the ads
		// configuration being in place.
		initializeLogic();
	}
	
	/**
	 * Looks up each view once and keeps it in a field, so later code can reach the views without
	 * repeating the lookup.
	 */
	private void initialize(Bundle savedInstanceState) {
		dashContent = findViewById(R.id.dashContent);
		linear131 = findViewById(R.id.linear131);
		cardview29 = findViewById(R.id.cardview29);
		linear138 = findViewById(R.id.linear138);
		cardview32 = findViewById(R.id.cardview32);
		cardview33 = findViewById(R.id.cardview33);
		cardview34 = findViewById(R.id.cardview34);
		view144 = findViewById(R.id.view144);
		linear132 = findViewById(R.id.linear132);
		btnCalendar = findViewById(R.id.btnCalendar);
		tvMonthYear = findViewById(R.id.tvMonthYear);
		tvGreeting = findViewById(R.id.tvGreeting);
		tvUserName = findViewById(R.id.tvUserName);
		linear133 = findViewById(R.id.linear133);
		textview166 = findViewById(R.id.textview166);
		linear134 = findViewById(R.id.linear134);
		linear135 = findViewById(R.id.linear135);
		linear136 = findViewById(R.id.linear136);
		linear137 = findViewById(R.id.linear137);
		tvTodayHours = findViewById(R.id.tvTodayHours);
		textview167 = findViewById(R.id.textview167);
		tvTodayEarning = findViewById(R.id.tvTodayEarning);
		textview168 = findViewById(R.id.textview168);
		tvTodaySpent = findViewById(R.id.tvTodaySpent);
		textview169 = findViewById(R.id.textview169);
		cardview30 = findViewById(R.id.cardview30);
		cardview31 = findViewById(R.id.cardview31);
		linear139 = findViewById(R.id.linear139);
		textview170 = findViewById(R.id.textview170);
		tvMonthEarning = findViewById(R.id.tvMonthEarning);
		tvMonthDutyCount = findViewById(R.id.tvMonthDutyCount);
		linear140 = findViewById(R.id.linear140);
		textview171 = findViewById(R.id.textview171);
		tvMonthExpense = findViewById(R.id.tvMonthExpense);
		tvMonthExpenseCount = findViewById(R.id.tvMonthExpenseCount);
		linear141 = findViewById(R.id.linear141);
		textview172 = findViewById(R.id.textview172);
		tvProfitLoss = findViewById(R.id.tvProfitLoss);
		linear142 = findViewById(R.id.linear142);
		textview173 = findViewById(R.id.textview173);
		weekChart = findViewById(R.id.weekChart);
		linear143 = findViewById(R.id.linear143);
		textview174 = findViewById(R.id.textview174);
		pieChart = findViewById(R.id.pieChart);
	}
	
	private void initializeLogic() {
	}
}
