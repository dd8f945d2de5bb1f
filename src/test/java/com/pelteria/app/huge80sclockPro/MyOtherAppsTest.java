/*
 * Drives the list of other apps the way a user reaches it: the settings row's click yields an
 * intent, which then builds the list screen. The test checks the row count and the first row's
 * title, description and image. It then clicks that row twice, first with any activity accepted
 * and then with activity checks on, so that only a registered browser can take the link.
 */
package com.pelteria.app.huge80sclockPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * "My other apps", opened from its row in the general settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MyOtherAppsTest {

    @Test
    public void listsTheAppsAndOpensTheStoreOrTheWebPage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.otherAppsRow).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        MyOtherAppsActivity apps = Robolectric.buildActivity(MyOtherAppsActivity.class, intent).setup().get();
        ListView list = apps.findViewById(R.id.listApp);
        // Thirteen rows are expected, so adding or removing an app in the list changes this count.
        assertEquals(13, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(apps.getString(R.string.analogTitle), ((TextView) row.findViewById(R.id.AppTitle)).getText());
        assertEquals(apps.getString(R.string.analogDesc), ((TextView) row.findViewById(R.id.AppDescription)).getText());
        assertNotNull(((ImageView) row.findViewById(R.id.AppImage)).getDrawable());

        row.performClick();
        assertEquals("market://details?id=com.pelteria.hugeanalogclock",
                shadowOf(apps).getNextStartedActivity().getDataString());

        // No store app: only a browser takes the link.
        String web = "https://play.google.com/store/apps/details?id=com.pelteria.hugeanalogclock";
        // The browser is registered before checks are turned on. With checks on, an intent that no
        // registered activity resolves makes startActivity throw. The store link's intent then
        // fails, and the click is expected to fall back to the web address.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(apps.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(apps.getApplication()).checkActivities(true);
        row.performClick();
        assertEquals(web, shadowOf(apps).getNextStartedActivity().getDataString());
    }
}
