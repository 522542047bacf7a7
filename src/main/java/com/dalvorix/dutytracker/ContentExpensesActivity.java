/*
 * Inflates the content_expenses layout, caches its swipe-to-refresh container, recycler view,
 * empty-state panel and two labels in fields, then starts the Google Mobile Ads SDK with a
 * configuration that lists no test devices. The order in onCreate is layout, lookup, ads, then
 * initializeLogic.
 */
package com.dalvorix.dutytracker;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;
import java.util.List;

public class ContentExpensesActivity extends AppCompatActivity {
	
	private SwipeRefreshLayout swipeRefresh;
	private FrameLayout frame_layout2;
	private RecyclerView recyclerView;
	private LinearLayout emptyState;
	private TextView textview3;
	private TextView textview4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_expenses);
		initialize(savedInstanceState);
		com.google.android.gms.ads.MobileAds.initialize(this);
		List<String> testDeviceIds = Arrays.asList();
		RequestConfiguration configuration =
			new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
		MobileAds.setRequestConfiguration(configuration);
		initializeLogic();
	}
	
	/**
	 * The lookups need the content view set earlier in onCreate. Any id absent from
	 * content_expenses leaves its field null.
	 */
	private void initialize(Bundle savedInstanceState) {
		swipeRefresh = findViewById(R.id.swipeRefresh);
		frame_layout2 = findViewById(R.id.frame_layout2);
		recyclerView = findViewById(R.id.recyclerView);
		emptyState = findViewById(R.id.emptyState);
		textview3 = findViewById(R.id.textview3);
		textview4 = findViewById(R.id.textview4);
	}
	
	private void initializeLogic() {
	}
}
