/*
 * Checks the manifest declarations by resolving each service's interface action inside this app's
 * package. It verifies the class name and bind permission of both services, then parses the
 * accessibility service's configuration for its capability, flags and package filter.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.autofill.AutofillService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesDeclaredTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setPackage limits the lookup to this app. GET_META_DATA keeps the meta-data that the
     * AccessibilityServiceInfo constructor below needs; an undeclared service gives null and fails
     * on first use.
     */
    private ResolveInfo resolve(String action) {
        return context.getPackageManager().resolveService(
                new Intent(action).setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA);
    }

    @Test
    public void bothServicesResolveWithBindPermissionsAndAccessibilityConfig() throws Exception {
        ResolveInfo autofill = resolve(AutofillService.SERVICE_INTERFACE);
        assertEquals(KeePassGOAutofillService.class.getName(), autofill.serviceInfo.name);
        assertEquals(Manifest.permission.BIND_AUTOFILL_SERVICE, autofill.serviceInfo.permission);

        ResolveInfo accessibility = resolve(AccessibilityService.SERVICE_INTERFACE);
        assertEquals(KeePassGOAccessibilityService.class.getName(),
                accessibility.serviceInfo.name);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE,
                accessibility.serviceInfo.permission);

        AccessibilityServiceInfo info = new AccessibilityServiceInfo(accessibility, context);
        assertTrue((info.getCapabilities()
                & AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT) != 0);
        // View ids must be reported, since the accessibility service looks for Chrome's url_bar
        // resource name.
        assertTrue((info.flags & AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS) != 0);
        // Chrome is expected as the first package filter, matching the test where other apps are
        // left alone.
        assertEquals("com.android.chrome", info.packageNames[0]);
    }
}
