package com.sylavo.app.appaconnect;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.sylavo.lib.ble.BLEFragment;

/**
 * The launcher: a toolbar, the navigation drawer, the instrument search list and below it one
 * DMMFragment per connected meter. The retained BLEFragment binds BLEService; everything that
 * concerns the instruments is done by the Instrument_FragController.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    static final int PERMISSIONS_REQUEST_LOCATION = 1002;

    private Instrument_FragController mDMM_FragController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProtocolString.setReadingInfo();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        mDMM_FragController = new Instrument_FragController(this);
        // Both fragments are restored by the fragment manager on recreation; the retained
        // BLEFragment only needs the new listener.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(BLEFragment.newInstance(mDMM_FragController), Instrument_FragController.TAG_BLE_FRAGMENT)
                    .add(R.id.search_layout, new SearchBLEFragment(), Instrument_FragController.TAG_SEARCH_FRAGMENT)
                    .commit();
        } else {
            BLEFragment bleFragment = (BLEFragment) getSupportFragmentManager().findFragmentByTag(Instrument_FragController.TAG_BLE_FRAGMENT);
            if (bleFragment != null) {
                bleFragment.setInteractionListener(mDMM_FragController);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A refresh speed changed in the settings applies to the meters already shown.
        mDMM_FragController.applyRefreshSpeed();
    }

    public Instrument_FragController getDMM_FragController() {
        return mDMM_FragController;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_search) {
            mDMM_FragController.showSearchList();
        } else if (id == R.id.nav_recordings) {
            startActivity(new Intent(this, RecordingActivity.class));
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.nav_demo) {
            item.setChecked(!item.isChecked());
            mDMM_FragController.setDemoMode(item.isChecked());
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scanning, refused for want of the location permission, starts once it is granted.
        if (requestCode == PERMISSIONS_REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mDMM_FragController.activateScan();
        }
    }
}
