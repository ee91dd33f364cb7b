package me.evlerio.hijriwidget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class LatActivity extends AppCompatActivity
{

	private double longitude;
	private AdView adView;
	private EditText latlng;
	private boolean methodHasChosen;
	private FrameLayout adContainerView;
	private TextView lat_text;
	private TextView long_text;
	private boolean coordinatesParsed = false;
	private double latitude;
	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = outMetrics.density;
		float adWidthPixels = this.adContainerView.getWidth();

		// If the ad hasn't been laid out, default to the full screen width.
		if (adWidthPixels == 0) {
			adWidthPixels = outMetrics.widthPixels;
		}

		// Pixels are converted to dp, e.g. 1080 px at density 2.75 gives 392.
		int adWidth = (int) (adWidthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
	private void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
	private void loadAd(String admobAdbarConfig) {
		adView = new AdView(this);
		adView.setAdUnitId(admobAdbarConfig);
		// Clearing first keeps a single banner in the container if loading runs again.
		adContainerView.removeAllViews();
		adContainerView.addView(adView);
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);
		AdRequest adRequest;
		final SharedPreferences preference = getSharedPreferences("prefs_ads", MODE_PRIVATE);
		// Ads stay personalized unless the stored choice is explicitly false.
		if (PrefUtils.getBoolean(preference, "is_eu_ad_personalized", true)){
			adRequest = new AdRequest.Builder().build();
		} else {
			// request non-personalized ads
			Bundle extras = new Bundle();
			// "npa" set to "1" asks AdMob for non-personalized ads.
			extras.putString("npa", "1");
			final AdRequest.Builder builder = new AdRequest.Builder();
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			adRequest = builder.build();
		}
		adView.loadAd(adRequest);

	}

	private void showNoLocationDialog() {
		final SharedPreferences pref = getSharedPreferences("me.evlerio.hijriwidget.SunSet", MODE_PRIVATE);
		final AlertDialog.Builder builder = new AlertDialog.Builder(LatActivity.this,R.style.AlertDialogTheme);
		builder.setIcon(getResources().getDrawable(R.drawable.ic_warning_black_24dp));
		builder.setMessage(getString(R.string.lat_no_location));
		// The dialog cannot be dismissed by tapping outside, so one of the two buttons must be
		// used.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.back), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Cancel drops the chosen state entirely, while Back only closes the dialog and
				// keeps the user on this screen.
				PrefUtils.putBoolean(pref, "method_has_chosen", false);
				finish();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
    }

	void setAppLocale(String languageCode) {
		Locale myLocale = new Locale(languageCode);
		Locale.setDefault(myLocale);
		Configuration config = getBaseContext().getResources().getConfiguration();
		config.setLayoutDirection(myLocale);
		config.setLocale(myLocale);
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
	public void getLocationNow(View view){
		try
		{
			String input = latlng.getText().toString();
			String[] splitInput = input.split(",");
			if (splitInput.length > 2){
				throw new Exception("over numbers");
			}

			// Only "latitude,longitude" is accepted, e.g. "21.4,39.8" gives 21.4 and 39.8; a
			// single number fails on the missing second part and "1,2,3" is rejected above.
			// Latitude is kept until the longitude has parsed too, so a failure changes neither.
			double parsedLatitude = Double.parseDouble(splitInput[0]);
			longitude = Double.parseDouble(splitInput[1]);
			latitude = parsedLatitude;

			lat_text.setText(String.valueOf(latitude));
			long_text.setText(String.valueOf(longitude));
			coordinatesParsed = true;
			// Clearing the flag makes saveLocationNow store the newly parsed pair instead of just
			// closing.
			methodHasChosen = false;
			hideKeyboard(LatActivity.this);
		}
		catch (Exception e)
		{
			// On any parse failure the fields show the values held before this attempt, which come
			// from prefs or an earlier parse.
			lat_text.setText(String.valueOf(latitude));
			long_text.setText(String.valueOf(longitude));
			latlng.setError(getString(R.string.enter_correct_coordination));
		}
	}
	public void helpMe(View view){
		Intent intent = new Intent(this, PopUpImage.class);
		this.startActivity(intent);
	}
	@Override
	public void onBackPressed() {
		boolean isLang_rtl = getResources().getBoolean(R.bool.is_right_to_left);
		// Right-to-left languages reverse the slide animations to match the reading direction.
		if(isLang_rtl)
			overridePendingTransition(R.anim.enter,R.anim.enter2);
		else overridePendingTransition(R.anim.exit, R.anim.exit2);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set locale to we have or we have chosen before
		SharedPreferences setting = getSharedPreferences("app_language_locale",MODE_PRIVATE);
		String curr_lang = PrefUtils.getString(setting,"language_locale_code",Locale.getDefault().getLanguage());
		setAppLocale(curr_lang);
		setContentView(R.layout.activity_lat);
		Toolbar toolbar = findViewById(R.id.toolbar_lat);
		setSupportActionBar(toolbar);
		if (getSupportActionBar()  != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				boolean isLang_rtl = getResources().getBoolean(R.bool.is_right_to_left);
				if(isLang_rtl)
					overridePendingTransition(R.anim.enter,R.anim.enter2);
				else overridePendingTransition(R.anim.exit, R.anim.exit2);
			}
		});

		// set ads
		adContainerView = findViewById(R.id.adview_lat_activity);
		SharedPreferences ads = getSharedPreferences("prefs_ads",MODE_PRIVATE);
		// A missing height pref gives 0, which leaves the container collapsed until a height has
		// been saved.
		adContainerView.getLayoutParams().height = PrefUtils.getInt(ads,
				"key_adview_height",0); // set height to what saved in ads prefs.
		final String admobAdbarConfig = getString(R.string.admob_adbar_config);
		// Since we're loading the banner based on the adContainerView size, we need to wait until this
		// view is laid out before we can get the width.
		adContainerView.post(new Runnable() {
			@Override
			public void run() {
				loadAd(admobAdbarConfig);
			}
		});

		lat_text = findViewById(R.id.lat_textView);
		long_text = findViewById(R.id.long_textView);
		latlng = findViewById(R.id.latlng);
		final TextView lat_explain = findViewById(R.id.lat_explain);

		// restore saved coordinates
		SharedPreferences pref = getSharedPreferences("me.evlerio.hijriwidget.SunSet", MODE_PRIVATE);
		methodHasChosen = PrefUtils.getBoolean(pref,"method_has_chosen",false);
		latitude = PrefUtils.getDouble(pref,"m_sunset_latitude",0.0);
		longitude = PrefUtils.getDouble(pref,"m_sunset_longitude",0.0);

		if (methodHasChosen){
			lat_text.setText(String.valueOf(latitude));
			long_text.setText(String.valueOf(longitude));
			latlng.setText(latitude + "," +longitude);
		} else {
			lat_text.setText("0.0");
			long_text.setText("0.0");
			latlng.setHint(R.string.paste_lat_long_here);
		}
		// The explanation text is shown only below API 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			lat_explain.setVisibility(View.GONE);
		} else {
			lat_explain.setVisibility(View.VISIBLE);
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_frist, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// adView stays null until the posted load has run, so each lifecycle call checks it first.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_settings:
				Intent intent = new Intent(LatActivity.this,AboutSection.class);
				startActivity(intent);
				break;
			case R.id.action_tutorial:
				Intent fixProblemsIntent = new Intent(LatActivity.this, FixProblemsActivity.class);
				startActivity(fixProblemsIntent);
				break;
			case R.id.menu_item_share:
				Intent shareIntent = new Intent ();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id=me.evlerio.hijriwidget");
				shareIntent.setType("text/plain");
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
				break;
		}
		// Every item falls through to the superclass result after its own action.
		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}

	public void saveLocationNow(View view) {
		SharedPreferences pref = getSharedPreferences("me.evlerio.hijriwidget.SunSet", MODE_PRIVATE);
		// if method not chosen
		if (!methodHasChosen) {
			// if we did not getLocation (if he pressed on back button)
			if (!coordinatesParsed) {
				showNoLocationDialog();
			} else { // get location and save it then finished activating the widget
				// The flag is written together with both coordinates, so a stored "chosen" state
				// always has a saved pair.
				PrefUtils.putBoolean(pref, "method_has_chosen", true);
				PrefUtils.putDouble(pref,"m_sunset_longitude",longitude);
				PrefUtils.putDouble(pref,"m_sunset_latitude",latitude);
				finish();
			}
		} else { //method has chosen, get location and close activity
			finish();
		}
	}
}
