/*
 * Tests KeePassGOAccessibilityService against a fake Chrome window built from shadowed
 * AccessibilityNodeInfo objects. setUp seeds a one-entry cache for example.com and builds an
 * address bar showing a subdomain URL, an "Email" field and a password field. Each test sets the
 * root's package name, sends window-content-changed events and reads the actions Robolectric
 * recorded on each node.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeePassGOAccessibilityServiceTest {
    private KeePassGOAccessibilityService service;
    private AccessibilityNodeInfo root;
    private AccessibilityNodeInfo urlBar;
    private AccessibilityNodeInfo username;
    private AccessibilityNodeInfo password;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.setupService(KeePassGOAccessibilityService.class);
        // The service itself serves as the Context, so the cache lands in the same files directory
        // the service reads. Host example.com must match accounts.example.com from the address
        // bar.
        AutofillCacheStoreTest.writeCache(service, "keepassgo", "{\"entries\":["
                + AutofillCacheStoreTest.entry("alice", "example.com", "") + "]}");

        root = AccessibilityNodeInfo.obtain();
        urlBar = AccessibilityNodeInfo.obtain();
        urlBar.setViewIdResourceName("com.android.chrome:id/url_bar");
        urlBar.setEditable(true);
        urlBar.setText("https://accounts.example.com/signin");
        username = AccessibilityNodeInfo.obtain();
        username.setEditable(true);
        username.setHintText("Email");
        password = AccessibilityNodeInfo.obtain();
        password.setEditable(true);
        password.setPassword(true);
        shadowOf(root).addChild(urlBar);
        shadowOf(root).addChild(username);
        shadowOf(root).addChild(password);
        // The service sees this tree as its active window's root.
        shadowOf(service).setRootInActiveWindow(root);
    }

    private void sendEvent() {
        service.onAccessibilityEvent(
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
    }

    /**
     * This requires exactly one recorded action, a SET_TEXT carrying the given text, so any
     * repeated or extra action fails the size check.
     */
    private static void assertTyped(AccessibilityNodeInfo node, String text) {
        List<Pair<Integer, Bundle>> actions = shadowOf(node).getPerformedActionsWithArgs();
        assertEquals(1, actions.size());
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) actions.get(0).first);
        assertEquals(text, actions.get(0).second.getCharSequence(
                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
    }

    @Test
    public void fillsChromeLoginFormOnce() {
        root.setPackageName("com.android.chrome");

        // The second event must not type again, because assertTyped demands a single action per
        // field.
        sendEvent();
        sendEvent();

        assertTyped(username, "alice");
        assertTyped(password, "alice-secret");
    }

    @Test
    public void leavesOtherAppsAlone() {
        root.setPackageName("org.mozilla.firefox");

        sendEvent();

        assertTrue(shadowOf(password).getPerformedActionsWithArgs().isEmpty());
    }

    @Test
    public void fillsUsernameFieldNotAddressBar() {
        root.setPackageName("com.android.chrome");
        // Without the hint, the username field must still be chosen over the address bar, which is
        // also editable and comes first.
        username.setHintText(null);

        sendEvent();

        assertTyped(username, "alice");
        assertTrue(shadowOf(urlBar).getPerformedActionsWithArgs().isEmpty());
    }

    @Test
    public void fillsNothingWhileAddressIsEdited() {
        root.setPackageName("com.android.chrome");
        // A focused address bar means the user is typing a URL, and the test expects no filling.
        urlBar.setFocused(true);

        sendEvent();

        assertTrue(shadowOf(password).getPerformedActionsWithArgs().isEmpty());
    }
}
