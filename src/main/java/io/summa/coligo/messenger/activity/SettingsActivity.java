package io.summa.coligo.messenger.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.SettingsAdapter;
import io.summa.lib.SettingsManager;

/**
 * Lists the settings SettingsManager builds. The switches store their preferences through the
 * adapter; clear cache empties the app's cache directory.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_settings_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Nothing else builds the list, and it is rebuilt so it follows the current language.
        SettingsManager.setUpSettingsList(this);
        SettingsAdapter adapter = new SettingsAdapter(SettingsManager.getSettingsList());
        adapter.setClickListener(new SettingsAdapter.ClickListener() {
            @Override
            public void onClearCacheClick() {
                SettingsManager.settingClearCache();
                Toast.makeText(SettingsActivity.this, R.string.activity_settings_cache_cleared,
                        Toast.LENGTH_SHORT).show();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvSettings);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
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
