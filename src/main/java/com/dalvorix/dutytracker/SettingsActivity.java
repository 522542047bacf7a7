/*
 * Shows the settings screen: it inflates the settings layout, binds every view in it to a field,
 * then initialises the Google Mobile Ads SDK and sets a request configuration before running
 * initializeLogic. The binding must come after setContentView because findViewById searches the
 * view hierarchy that call creates. The fields are the only state, and the shown code reads none
 * of them after binding.
 */
package com.dalvorix.dutytracker;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Arrays;
import java.util.List;

/**
 * A standalone AppCompatActivity, unlike ReportsFragment, which is driven by MainActivity.
 */
public class SettingsActivity extends AppCompatActivity {
	
	private LinearLayout linear54;
	private TextView textview82;
	/**
	 * Field names match the layout ids one for one, so renaming an id in the settings layout means
	 * renaming it in initialize too.
	 */
	private MaterialCardView profileSection;
	private TextView textview84;
	private MaterialCardView cardview13;
	private TextView textview87;
	private MaterialCardView cardview14;
	private TextView textview94;
	private MaterialCardView cardview15;
	private TextView textview100;
	private MaterialCardView settingPremium;
	private MaterialCardView cardview16;
	private MaterialButton btnLogout;
	private TextView tvVersion;
	private LinearLayout linear55;
	private FrameLayout frame_layout56;
	private LinearLayout linear57;
	private TextView textview83;
	private TextView tvSettingsAvatarIcon;
	private ShapeableImageView ivSettingsAvatar;
	private TextView tvUserName;
	private TextView tvUserEmail;
	private LinearLayout linear58;
	private LinearLayout linear59;
	private TextView textview85;
	private TextView textview86;
	/**
	 * The three switches and the language and currency rows are only bound here, with no listeners
	 * or saved state attached in this class.
	 */
	private MaterialSwitch switchDarkMode;
	private LinearLayout linear60;
	private LinearLayout settingLanguage;
	private View view61;
	private LinearLayout settingCurrency;
	private TextView textview88;
	private TextView textview89;
	private TextView tvCurrentLanguage;
	private TextView textview90;
	private TextView textview91;
	private TextView textview92;
	private TextView tvCurrentCurrency;
	private TextView textview93;
	private LinearLayout linear62;
	private LinearLayout linear63;
	private View view64;
	private LinearLayout linear65;
	private TextView textview95;
	private TextView textview96;
	private MaterialSwitch switchNotifications;
	private TextView textview97;
	private LinearLayout linear66;
	private MaterialSwitch switchAppLock;
	private TextView textview98;
	private TextView textview99;
	private LinearLayout linear67;
	private TextView textview101;
	private LinearLayout linear68;
	/**
	 * Bound with the other profile and status views; nothing in the shown code sets its text.
	 */
	private TextView tvPremiumStatus;
	private TextView textview102;
	private TextView textview103;
	private LinearLayout settingBackup;
	private TextView textview104;
	private TextView textview105;
	private TextView textview106;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass call has to come first for AppCompatActivity to set up its window and
		// theme before the layout is inflated.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// Runs before the ads setup, so the views are available to anything that follows in
		// onCreate.
		initialize(savedInstanceState);
		// Starts the Mobile Ads SDK with this activity as context; later ad requests use the
		// configuration set just below.
		MobileAds.initialize(SettingsActivity.this);
		// An empty list, so no device is registered as a test device in the configuration built
		// here.
		final List<String> testDeviceIds = Arrays.asList();
		RequestConfiguration configuration =
		new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
		// Sets the global request configuration used by ad requests made after this call.
		MobileAds.setRequestConfiguration(configuration);
		// Called last so that it runs after views are bound and the ads SDK is configured.
		initializeLogic();
	}
	
	/**
	 * Every lookup returns null if the id is missing from R.layout.settings, and the field then
	 * stays null without any error at this point.
	 */
	private void initialize(Bundle savedInstanceState) {
		linear54 = findViewById(R.id.linear54);
		textview82 = findViewById(R.id.textview82);
		profileSection = findViewById(R.id.profileSection);
		textview84 = findViewById(R.id.textview84);
		cardview13 = findViewById(R.id.cardview13);
		textview87 = findViewById(R.id.textview87);
		cardview14 = findViewById(R.id.cardview14);
		textview94 = findViewById(R.id.textview94);
		cardview15 = findViewById(R.id.cardview15);
		textview100 = findViewById(R.id.textview100);
		settingPremium = findViewById(R.id.settingPremium);
		cardview16 = findViewById(R.id.cardview16);
		btnLogout = findViewById(R.id.btnLogout);
		tvVersion = findViewById(R.id.tvVersion);
		linear55 = findViewById(R.id.linear55);
		frame_layout56 = findViewById(R.id.frame_layout56);
		linear57 = findViewById(R.id.linear57);
		textview83 = findViewById(R.id.textview83);
		tvSettingsAvatarIcon = findViewById(R.id.tvSettingsAvatarIcon);
		// The avatar image and the icon text view are bound separately because the layout holds
		// both.
		ivSettingsAvatar = findViewById(R.id.ivSettingsAvatar);
		tvUserName = findViewById(R.id.tvUserName);
		tvUserEmail = findViewById(R.id.tvUserEmail);
		linear58 = findViewById(R.id.linear58);
		linear59 = findViewById(R.id.linear59);
		textview85 = findViewById(R.id.textview85);
		textview86 = findViewById(R.id.textview86);
		switchDarkMode = findViewById(R.id.switchDarkMode);
		linear60 = findViewById(R.id.linear60);
		settingLanguage = findViewById(R.id.settingLanguage);
		view61 = findViewById(R.id.view61);
		settingCurrency = findViewById(R.id.settingCurrency);
		textview88 = findViewById(R.id.textview88);
		textview89 = findViewById(R.id.textview89);
		tvCurrentLanguage = findViewById(R.id.tvCurrentLanguage);
		textview90 = findViewById(R.id.textview90);
		textview91 = findViewById(R.id.textview91);
		textview92 = findViewById(R.id.textview92);
		// Pairs with tvCurrentLanguage as the value labels shown in the currency and language
		// rows.
		tvCurrentCurrency = findViewById(R.id.tvCurrentCurrency);
		textview93 = findViewById(R.id.textview93);
		linear62 = findViewById(R.id.linear62);
		linear63 = findViewById(R.id.linear63);
		view64 = findViewById(R.id.view64);
		linear65 = findViewById(R.id.linear65);
		textview95 = findViewById(R.id.textview95);
		textview96 = findViewById(R.id.textview96);
		switchNotifications = findViewById(R.id.switchNotifications);
		textview97 = findViewById(R.id.textview97);
		linear66 = findViewById(R.id.linear66);
		switchAppLock = findViewById(R.id.switchAppLock);
		textview98 = findViewById(R.id.textview98);
		textview99 = findViewById(R.id.textview99);
		linear67 = findViewById(R.id.linear67);
		textview101 = findViewById(R.id.textview101);
		linear68 = findViewById(R.id.linear68);
		tvPremiumStatus = findViewById(R.id.tvPremiumStatus);
		textview102 = findViewById(R.id.textview102);
		textview103 = findViewById(R.id.textview103);
		// The last group of bindings in layout order; together with the fields above it covers
		// every view this activity holds.
		settingBackup = findViewById(R.id.settingBackup);
		textview104 = findViewById(R.id.textview104);
		textview105 = findViewById(R.id.textview105);
		textview106 = findViewById(R.id.textview106);
	}
	
	private void initializeLogic() {
	}
	

}
