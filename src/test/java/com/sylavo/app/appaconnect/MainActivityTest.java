/*
 * Starts MainActivity through TestHost and checks in one test the toolbar, action bar, drawer
 * layout and visible search list, the sizes of three ReadingInfo resource tables, and that the
 * BLEFragment has bound the service.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sylavo.lib.ble.BLEFragment;
import com.sylavo.lib.protocol.ReadingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsToolbarDrawerAndSearchListAndBindsTheService() {
        TestHost.prepare();
        MainActivity activity = TestHost.startMain().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(TestHost.searchList(activity).isShown());

        // Fixed counts: adding or removing an entry in one of these tables fails here until the
        // count is changed too.
        assertEquals(73, ReadingInfo.APPACMD_FUNCTION_RESOURCE.length);
        assertEquals(28, ReadingInfo.APPACMD_UNIT_RESOURCE.length);
        assertEquals(57, ReadingInfo.APPACMD_READING_WORD_RESOURCE.length);

        BLEFragment bleFragment = (BLEFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(Instrument_FragController.TAG_BLE_FRAGMENT);
        // A non-null boundLeService right after startMain shows the binding has finished by the
        // time the activity is returned.
        assertNotNull(bleFragment.boundLeService);
    }
}
