/*
 * Works through a permission, settings and location-request flow to get one position fix. onCreate
 * asks for fine location if it is missing and wires the buttons. Refresh calls requestLocation,
 * which checks location settings with the SettingsClient and, on success, starts repeating
 * high-accuracy updates delivered to locationCallback. Unmet settings open a resolution dialog
 * (request code 1). A denied permission leads either to a rationale dialog or to the app settings
 * screen (request code 2055), and both results come back through onActivityResult into
 * requestLocation. The locationRequested flag stops a second check from starting. Save stops
 * updates, writes the last fix and finishes.
 */
package me.evlerio.hijriwidget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Gets the device position from the fused location provider, shows latitude and longitude rounded
 * to 5 decimals, and saves the position to the "me.evlerio.hijriwidget.SunSet" preferences.
 */
public class GpsActivity extends AppCompatActivity {

    // UI Widgets.
    private TextView latitudeView;
    private TextView longitudeView;
    private Button refreshButton;
    private ProgressBar progressBar;
    private Button saveLocationButton;

    // Location request
    private Location lastLocation;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;
    private LocationSettingsRequest settingsRequest;
    private SettingsClient settingsClient;
    /**
     * True from requestLocation until the settings check fails or the removal of updates
     * completes; while true, requestLocation does nothing. The Refresh button clears it first, so
     * a tap always starts a new check.
     */
    private Boolean locationRequested;
    /**
     * Turns true on the first delivered fix, and saveLocation stores it as "method_has_chosen".
     */
    private boolean locationReceived;
    /**
     * Starts from the stored "method_has_chosen" value and is set false once a settings check
     * succeeds; saveLocation writes only while it is false.
     */
    private boolean methodChosen;


    // Define a LocationCallback. This object is used by FusedLocationProviderClient to monitor the device location.
    private LocationCallback locationCallback;

    private AdView adView;
    private FrameLayout adContainer;

    private void buildSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // Needs locationRequest to exist, which is why onCreate calls configureLocationRequest
        // just before this. The settings check then asks whether the device can serve that
        // high-accuracy request.
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    private boolean hasLocationPermission() {
        // Only fine location is checked, so a grant of coarse location alone counts as missing.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void createLocationCallback() {
        locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // getLastLocation is the newest fix in the batch. Each delivery, about every 10 s,
                // overwrites the previous one, so Save stores whichever fix came last.
                lastLocation = locationResult.getLastLocation();

                locationReceived = true;


                // Remove progress bar display and enable save & refresh buttons.
                progressBar.setVisibility(View.GONE);
                // Save is enabled only here, so it cannot be tapped before a fix has been
                // delivered.
                saveLocationButton.setEnabled(true);
                refreshButton.setEnabled(true);


                updateCoordinateViews();
            }
        };
    }


    // Sets up the location request.
    private void configureLocationRequest() {
        // Asks for an update every 10 s, accepts them no faster than every 5 s even when other
        // apps request more often, and at high accuracy.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Calculate ad size.
     */
    private AdSize createAdSize() {
        float density;
        int adWidth;

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        // Pixels over density gives dp, truncated: a 720 px container at density 2.0 requests a
        // 360 dp banner.
        adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);


    }

    private void loadAd(String bannerId) {
        // Create a new ad view.
        adView = new AdView(this);
        // A new AdView replaces the container's content on every call, so the container never
        // shows two banners.
        adView.setAdUnitId(bannerId);
        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);

        AdRequest adRequest;
        // Create an ad request.

        SharedPreferences sharedPreferences = getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        // With nothing stored the flag is true and the request is personalized. False adds the
        // AdMob "npa" extra set to "1" for non-personalized ads.
        Boolean isEuAdPersonalized = PrefUtils.getBoolean(sharedPreferences, "is_eu_ad_personalized", true);
        if (isEuAdPersonalized) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

        }

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

    }

    private double roundCoordinate(double coordinate) {

        // new BigDecimal(double) keeps the exact binary value, then HALF_UP at 5 places gives
        // about one-metre resolution. For example, 21.4225149 becomes 21.42251.
        return new BigDecimal(coordinate).setScale(5, RoundingMode.HALF_UP).doubleValue();
    }


    private void disableRefreshButton() {
        refreshButton.setEnabled(false);

    }

    private void showGpsDisabledDialog() {
        // Create that dialog that request the user to turn on GPS.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.ic_warning_black_24dp));
        // Not cancelable, so back and outside taps do nothing; the user must choose OK or Cancel.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(R.string.enable_location_salat);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // OK requests the location again, settings check included; Cancel closes the
                    // screen, since no coordinates can be obtained without location.
                    case DialogInterface.BUTTON_POSITIVE:
                        requestLocation();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        finish();
                        break;
                }
            }
        };

        // Set the Material dialog box Cancel/OK buttons.
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), dialogClickListener);
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), dialogClickListener);

        AlertDialog dialog = alertDialogBuilder.create();

        dialog.show();

    }

    private void showPermissionDeniedDialog() {
        // Build a dialog that informs the user that they need to change the settings for location
        // permission.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setCancelable(false);
        builder.setIcon(getResources().getDrawable(R.drawable.ic_warning_black_24dp));
        builder.setMessage(getString(R.string.go_to_permission_location_msg));

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", "me.evlerio.hijriwidget", null));
                        // Request code 2055 brings the user back through onActivityResult. There
                        // the permission is checked again, and the flow either requests a location
                        // or shows this dialog again.
                        startActivityForResult(intent, 2055);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        finish();
                        break;
                }
            }
        };
        builder.setPositiveButton(getString(R.string.ok), clickListener);
        builder.setNegativeButton(getString(R.string.cancel), clickListener);
        builder.create().show();

    }

    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setIcon(getResources().getDrawable(R.drawable.ic_warning_black_24dp));
        builder.setCancelable(false);
        builder.setMessage(R.string.access_location);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        // Asks again for fine location with request code 34. The answer arrives in
                        // onRequestPermissionsResult and can lead back to this dialog or to the
                        // settings dialog.
                        ActivityCompat.requestPermissions(GpsActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                34);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        finish();
                        break;
                }
            }
        };
        builder.setPositiveButton(getString(R.string.ok), dialogClickListener);
        builder.setNegativeButton(getString(R.string.cancel), dialogClickListener);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void startLocationChecks() {
        Task<LocationSettingsResponse> locationTask = settingsClient.checkLocationSettings(settingsRequest);
        // Both listeners are registered against this activity, so the task library drops them if
        // the activity stops before the check finishes.
        locationTask.addOnSuccessListener(GpsActivity.this, new OnSuccessListener<LocationSettingsResponse>() {

            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                // Initiate location requests here.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                // Clearing methodChosen here is what lets saveLocation write the new fix, even
                // when a choice was stored earlier.
                methodChosen = false;
                // The progress bar stays visible until locationCallback receives the first fix and
                // hides it.
                progressBar.setVisibility(View.VISIBLE);
                refreshDisplay();
            }
        });

        locationTask.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Uh oh! The Settings API has determined that certain settings needed to request
                // location updates are not available.

                refreshButton.setEnabled(true);

                // Clearing the flag lets requestLocation run again after the resolution dialog
                // returns or after a Refresh tap.
                locationRequested = false;

                int statusCode = ((ApiException) e).getStatusCode();
                // RESOLUTION_REQUIRED opens the system dialog that can turn location on, answered
                // in onActivityResult under request code 1. SETTINGS_CHANGE_UNAVAILABLE and any
                // other code leave the screen with Refresh enabled and no request running.
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        // Attempt to upgrade the location settings.
                        try {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(GpsActivity.this, 1);
                        } catch (IntentSender.SendIntentException sie) {
                            sie.printStackTrace();
                        }

                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings cannot be changed.
                        locationRequested = false;
                }

                refreshDisplay();
            }
        });

    }

    private void stopLocationUpdates() {
        // If a location request is in progress, stop location detection.
        if (!locationRequested) {
            return;
        }

        // The flag is cleared only when removal completes, and the completion listener is tied to
        // this activity. If nothing was requested, the method returns before touching the client.
        locationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                locationRequested = false;

            }
        });
    }


    private void updateCoordinateViews() {
        //  Refresh the longitude and latitude views with the last known lon/lat.
        //  The views should be blank if there is no last known lon/lat.

        if (lastLocation != null) {
            // When lastLocation is null nothing is written, so the views keep the stored
            // coordinates shown by onCreate.
            latitudeView.setText(String.valueOf(roundCoordinate(lastLocation.getLatitude())));
            longitudeView.setText(String.valueOf(roundCoordinate(lastLocation.getLongitude())));
        }
    }

    private void refreshDisplay() {
        updateCoordinateViews();
    }

    /**
     * Sets language and updates the configuration
     *
     * @param langCode The desired language code
     */
    void setAppLocale(String langCode) {
        // Changes the JVM default and the base resources, including layout direction, so it has to
        // run before setContentView in onCreate.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

    }

    public void saveLocation() {
        // Writing happens only while methodChosen is false, which a successful settings check
        // ensures; the activity finishes either way.
        if (!methodChosen) {
            SharedPreferences sharedPref = getSharedPreferences(
                    "me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
            // Stores locationReceived as the flag, followed by the three coordinates of
            // lastLocation. getAltitude reports 0.0 when the fix carries no altitude.
            PrefUtils.putBoolean(sharedPref, "method_has_chosen", locationReceived);
            PrefUtils.putDouble(sharedPref, "m_sunset_longitude", lastLocation.getLongitude());
            PrefUtils.putDouble(sharedPref, "m_sunset_latitude", lastLocation.getLatitude());
            PrefUtils.putDouble(sharedPref, "m_sunset_altitude", lastLocation.getAltitude());
        }
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 1:
                // Request code 1 is the settings resolution started in startLocationChecks. OK
                // starts a new request; cancel leads to the dialog that retries or closes the
                // screen.
                if (Activity.RESULT_OK == resultCode) {
                    // Turn on location.
                    // Turning on location succeeded so initiate a location request.
                    requestLocation();

                } else if (Activity.RESULT_CANCELED == resultCode) {
                    // It's impossible to obtain lon/lat without location.

                    locationRequested = false;
                    showGpsDisabledDialog();
                }
                break;
            case 2055:
                // Code 2055 returns from the app details screen, whose result code says nothing
                // about the permission, so the permission is read again.
                boolean hasPermission = hasLocationPermission();
                if (hasPermission) {
                    // Request location
                    requestLocation();
                } else {
                    // Show the "go to permission settings screen" display that lets the user
                    // grant the location permission the Settings app.
                    showPermissionDeniedDialog();
                }

                break;

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SharedPreferences localePrefs = getSharedPreferences("app_language_locale", Context.MODE_PRIVATE);
        // With no saved choice the current default language is used, so the language stays as it
        // is.
        String currentLang = PrefUtils.getString(localePrefs, "language_locale_code", Locale.getDefault().getLanguage());
        setAppLocale(currentLang);

        setContentView(R.layout.activity_gps);
        Toolbar toolbar = findViewById(R.id.toolbar_gps);
        setSupportActionBar(toolbar);
        SharedPreferences sunsetPrefs = getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);


        //Initiate the UI widgets.
        longitudeView = findViewById(R.id.long_view);
        latitudeView = findViewById(R.id.lat_view);

        refreshButton = findViewById(R.id.refresh_location);
        saveLocationButton = findViewById(R.id.save_location);
        saveLocationButton.setEnabled(false);
        // Before any fix, the views show the stored coordinates, or 0.0 for both when nothing was
        // saved yet.
        longitudeView.setText(String.valueOf(roundCoordinate(PrefUtils.getDouble(sunsetPrefs, "m_sunset_longitude", 0))));
        latitudeView.setText(String.valueOf(roundCoordinate(PrefUtils.getDouble(sunsetPrefs, "m_sunset_latitude", 0))));
        locationRequested = false;
        methodChosen = PrefUtils.getBoolean(sunsetPrefs, "method_has_chosen", false);

        progressBar = findViewById(R.id.gps_progress);
        progressBar.setVisibility(View.GONE);

        //Create the location client
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);

        // Asks once at start. A grant does not start a request on its own; the user taps Refresh
        // to get a fix.
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 34);

        }

        // Set the listeners for the refresh and save buttons.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag lets a tap restart the settings check even while earlier
                // updates are still arriving.
                locationRequested = false;
                requestLocation();
            }
        });

        saveLocationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopAndSave();
            }
        });

        adContainer = findViewById(R.id.adview_gps);
        SharedPreferences prefs = getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        int adviewHeight = PrefUtils.getInt(prefs, "key_adview_height", 0);
        adContainer.getLayoutParams().height = adviewHeight;
        final String bannerId = getString(R.string.admob_adbar_config);
        // Posting defers the banner load until after layout, so createAdSize sees the container's
        // measured width.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadAd(bannerId);
            }
        });


        // Built last in onCreate but still before any click can reach requestLocation, since click
        // handlers run only after onCreate returns.
        createLocationCallback();
        configureLocationRequest();
        buildSettingsRequest();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_frist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent aboutSection = new Intent(this, AboutSection.class);
                startActivity(aboutSection);
                break;
                // The tutorial entry opens the help screen in FixProblemsActivity.
                case R.id.action_tutorial:
                Intent tutorialIntent = new Intent(this, FixProblemsActivity.class);
                startActivity(tutorialIntent);
                break;

            case R.id.menu_item_share:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=me.evlerio.hijriwidget");
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }


    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 34:
                // An interrupted request delivers empty results and counts as cancelled.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    // No rationale after a denial means the system will not show the request
                    // again, so only the settings screen can grant it. Otherwise the rationale
                    // dialog explains and asks again.
                    if (!showRationale) {
                        showPermissionDeniedDialog();
                    } else {
                        showPermissionRationale();
                    }
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        // Updates end whenever the screen is hidden; nothing restarts them on return, so the user
        // taps Refresh for a new fix.
        stopLocationUpdates();
    }

    public void requestLocation() {
        if (!locationRequested) {
            // The flag is set before the asynchronous check starts, so repeated calls, for example
            // from a dialog and onActivityResult, start only one check.
            locationRequested = true;
            disableRefreshButton();
            startLocationChecks();
        }
    }

    public void stopAndSave() {
        // Stop receiving location updates if a location has already been found.
        stopLocationUpdates();
        // saveLocation reads lastLocation at once; it does not wait for the removal task to
        // finish.
        saveLocation();
    }

}
