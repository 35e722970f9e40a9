/*
 * Checks under Robolectric that the label and icon recorded in the app's ApplicationInfo resolve
 * through the packaged resources: the label equals the app_name string, and the icon id is the
 * app_icon mipmap entry.
 */
package com.branenor.workspace.quest;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void labelAndIconResolveThroughPackedResources() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo info = context.getApplicationInfo();
        // getApplicationLabel reads the label the manifest names, so this line and the next tie
        // the manifest to the string resource.
        assertEquals("Workspace", context.getPackageManager().getApplicationLabel(info).toString());
        assertEquals("Workspace", context.getString(R.string.app_name));
        assertEquals(R.mipmap.app_icon, info.icon);
        assertEquals("app_icon", context.getResources().getResourceEntryName(info.icon));
    }
}
