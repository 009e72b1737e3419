/*
 * Loads the packaged resources under Robolectric and checks that ids compiled into the R classes
 * match those the resource table gives by name, including a string whose constant sits in another
 * package's R class.
 */
package com.mivivan.sdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources answer at the ids the committed R classes hold, by constant and by name. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void committedIdsResolve() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(app.getString(R.string.yxd_update_app_store).isEmpty());
        // getIdentifier looks the name up in the app's package at run time, so equality shows the
        // committed constant matches the table.
        assertEquals(R.string.yl_accountCenter,
                app.getResources().getIdentifier("yl_accountCenter", "string", app.getPackageName()));
        assertEquals(com.veltetra.onegws.R.string.facebook_app_id,
                app.getResources().getIdentifier("facebook_app_id", "string", app.getPackageName()));
        assertEquals("yxd_ball", app.getResources().getResourceEntryName(R.drawable.yxd_ball));
    }
}
