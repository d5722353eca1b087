package io.summa.coligo.messenger.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.summa.coligo.messenger.R;

import java.util.List;
import java.util.Locale;

/**
 * Finds the device's location and, on Send, returns it as RESULT_OK with the extra LOCATION,
 * "latitude,longitude" (e.g. "45.815011,15.981919"). Cancel, Back or a refused permission give
 * RESULT_CANCELED.
 */
public class MapsActivity extends AppCompatActivity implements View.OnClickListener, LocationListener {

    public static final String LOCATION = "location";

    private LocationManager mLocationManager;
    private TextView mLocationText;
    private Button mSend;
    private String mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        mLocationText = (TextView) findViewById(R.id.tvLocation);
        mSend = (Button) findViewById(R.id.btnSendLocation);
        mSend.setOnClickListener(this);
        // Enabled once a location is known.
        mSend.setEnabled(false);
        findViewById(R.id.btnCancelLocation).setOnClickListener(this);

        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermissions(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        findLocation();
                    } else {
                        showPermissionDeniedDialog();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnSendLocation) {
            Intent data = new Intent();
            data.putExtra(LOCATION, mLocation);
            setResult(RESULT_OK, data);
            finish();
        } else if (id == R.id.btnCancelLocation) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The newest last known location of the enabled providers; without one, a single update is
     * asked from GPS, or else from the network.
     */
    @SuppressWarnings("MissingPermission")
    private void findLocation() {
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location newest = null;
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) {
            onLocationChanged(newest);
        } else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
        } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
        } else {
            mLocationText.setText(R.string.location_unavailable);
        }
    }

    /**
     * Locale.US keeps the decimal point, so the comma only separates the two numbers.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLocation = String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
        mLocationText.setText(mLocation);
        mSend.setEnabled(true);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void showPermissionDeniedDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_location_title)
                .setMessage(R.string.permission_location_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Without the permission there is nothing to send.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }
}
