package io.summa.coligo.messenger.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import io.summa.coligo.messenger.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_about_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView appName = (TextView) findViewById(R.id.tvAboutAppName);
        TextView version = (TextView) findViewById(R.id.tvAboutVersion);

        PackageManager packageManager = getPackageManager();
        appName.setText(packageManager.getApplicationLabel(getApplicationInfo()));
        try {
            String versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
            version.setText(getString(R.string.activity_about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // The own package is always installed.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
