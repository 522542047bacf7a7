/*
 * Inflates the content_duties layout and caches a horizontal scroller, a swipe-to-refresh
 * container, a chip group with four chips, a recycler view and an empty-state panel in fields. It
 * then starts the Google Mobile Ads SDK and applies a configuration with an empty test-device
 * list. onCreate uses the same order as the dashboard screen: layout, view lookup, ads setup, then
 * initializeLogic.
 */
package com.dalvorix.dutytracker;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Arrays;
import java.util.List;

public class ContentDutiesActivity extends AppCompatActivity {
	
	private HorizontalScrollView hscroll3;
	private SwipeRefreshLayout swipeRefresh;
	private ChipGroup chipGroup;
	private Chip chipAll;
	private Chip chipScheduled;
	private Chip chipInProgress;
	private Chip chipCompleted;
	private FrameLayout frame_layout90;
	private RecyclerView recyclerView;
	private LinearLayout emptyState;
	private TextView textview129;
	private TextView textview130;
	private TextView textview131;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initialize, because the lookups search this content view.
		setContentView(R.layout.content_duties);
		initialize(savedInstanceState);
		com.google.android.gms.ads.MobileAds.initialize(this);
		// An empty list, so the configuration built from it marks no device as a test device.
		List<String> testDeviceIds = Arrays.asList();
		RequestConfiguration configuration =
			new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
		MobileAds.setRequestConfiguration(configuration);
		initializeLogic();
	}
	
	/**
	 * Every lookup depends on the content view set in onCreate. An id that is missing from
	 * content_duties leaves its field null.
	 */
	private void initialize(Bundle savedInstanceState) {
		hscroll3 = findViewById(R.id.hscroll3);
		swipeRefresh = findViewById(R.id.swipeRefresh);
		chipGroup = findViewById(R.id.chipGroup);
		chipAll = findViewById(R.id.chipAll);
		chipScheduled = findViewById(R.id.chipScheduled);
		chipInProgress = findViewById(R.id.chipInProgress);
		chipCompleted = findViewById(R.id.chipCompleted);
		frame_layout90 = findViewById(R.id.frame_layout90);
		recyclerView = findViewById(R.id.recyclerView);
		emptyState = findViewById(R.id.emptyState);
		textview129 = findViewById(R.id.textview129);
		textview130 = findViewById(R.id.textview130);
		textview131 = findViewById(R.id.textview131);
	}
	
	/**
	 * Called after the ads setup, so code here sees all chip, list and empty-state fields
	 * assigned.
	 */
	private void initializeLogic() {
	}
}
