/*
 * Fills login forms through accessibility APIs, acting only when the active window's root reports
 * exactly the package name "com.android.chrome". On each accessibility event it walks the node
 * tree to find the address-bar text and the password and username inputs. It passes the address to
 * AutofillCacheStore.findBestMatch and writes the chosen entry's username and password with
 * ACTION_SET_TEXT. A signature built from the url, the username and the password node's key is
 * kept in lastFilledSignature. It stops the same form from being refilled on every later event.
 */
package org.jaldefen.keepassgo;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class KeePassGOAccessibilityService extends AccessibilityService {
    private static final String TAG = "KeePassGOA11y";

    /**
     * Set only after at least one set-text action succeeds. It belongs to this service instance
     * and is never cleared, so the same url, account and field key are not filled again later in
     * the instance's life.
     */
    private String lastFilledSignature = "";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Every exception is caught and logged, so a failure while handling one event does not
        // propagate out of the callback.
        try {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root == null) {
                return;
            }
            CharSequence packageName = root.getPackageName();
            if (packageName == null || !"com.android.chrome".contentEquals(packageName)) {
                return;
            }

            ChromeForm form = inspectChrome(root);
            // Without a password field nothing is filled, even when a username-like field exists.
            if (form == null || form.passwordField == null) {
                return;
            }

            AutofillCacheStore.Entry entry =
                    AutofillCacheStore.findBestMatch(this, form.url);
            if (entry == null) {
                Log.i(TAG, "no accessibility-fill match for " + form.url);
                return;
            }

            // nodeKey separates different password fields, so another form on the same url and
            // account is still filled once.
            String signature = form.url + "|" + entry.username + "|" + nodeKey(form.passwordField);
            if (signature.equals(lastFilledSignature)) {
                return;
            }

            // Bitwise |= runs both actions even when the first one succeeds. The signature is
            // stored if either action changed text, so when both fail the fill is retried on the
            // next event.
            boolean changed = false;
            if (form.usernameField != null) {
                changed |= setNodeText(form.usernameField, entry.username);
            }
            changed |= setNodeText(form.passwordField, entry.password);
            if (changed) {
                lastFilledSignature = signature;
                Log.i(TAG, "filled login form for " + form.url + " with " + entry.username);
            }
        } catch (Exception error) {
            Log.e(TAG, "accessibility fill failed", error);
        }
    }

    @Override
    public void onInterrupt() {
        Log.i(TAG, "accessibility service interrupted");
    }

    /**
     * Returns null when no address-bar text was captured, for instance while the bar is focused.
     * If no node looks like a username, the first editable node in tree order that is not the
     * password field is taken as the username.
     */
    private static ChromeForm inspectChrome(AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> editableNodes = new ArrayList<>();
        ChromeForm form = new ChromeForm();
        walk(root, editableNodes, form);

        if (form.url.isEmpty()) {
            return null;
        }

        if (form.passwordField == null) {
            for (AccessibilityNodeInfo node : editableNodes) {
                if (isPasswordNode(node)) {
                    form.passwordField = node;
                    break;
                }
            }
        }

        if (form.usernameField == null && form.passwordField != null) {
            for (AccessibilityNodeInfo node : editableNodes) {
                if (node.equals(form.passwordField)) {
                    continue;
                }
                if (isUsernameNode(node)) {
                    form.usernameField = node;
                    break;
                }
            }
            if (form.usernameField == null) {
                for (AccessibilityNodeInfo node : editableNodes) {
                    if (node.equals(form.passwordField)) {
                        continue;
                    }
                    form.usernameField = node;
                    break;
                }
            }
        }

        return form;
    }

    private static void walk(
            AccessibilityNodeInfo node, List<AccessibilityNodeInfo> editableNodes, ChromeForm form) {
        if (node == null) {
            return;
        }
        // A node whose resource id ends in :id/url_bar is treated as the address bar and never as
        // a form field. Its text is read only while it is unfocused, so text being edited is not
        // taken as the page address. A later address-bar node overwrites an earlier one.
        CharSequence viewIdName = node.getViewIdResourceName();
        if (viewIdName != null && viewIdName.toString().endsWith(":id/url_bar")) {
            CharSequence text = node.getText();
            if (text != null && !node.isFocused()) {
                form.url = text.toString().trim();
            }
        } else if (node.isEditable()) {
            editableNodes.add(node);
            // For each role, the first matching node in depth-first pre-order wins. A node that
            // looks like a password is never taken as the username.
            if (form.passwordField == null && isPasswordNode(node)) {
                form.passwordField = node;
            } else if (form.usernameField == null && isUsernameNode(node)) {
                form.usernameField = node;
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                walk(child, editableNodes, form);
            }
        }
    }

    private static boolean isPasswordNode(AccessibilityNodeInfo node) {
        if (node.isPassword()) {
            return true;
        }
        return nodeMatches(node, "password");
    }

    /**
     * Password-like nodes are excluded first, so a hint such as "user password" counts only as a
     * password field.
     */
    private static boolean isUsernameNode(AccessibilityNodeInfo node) {
        if (isPasswordNode(node)) {
            return false;
        }
        return nodeMatches(node, "username")
                || nodeMatches(node, "email")
                || nodeMatches(node, "login")
                || nodeMatches(node, "user");
    }

    /**
     * Case-insensitive substring test over the hint, text, content description, resource id and
     * pane title. Any one of them containing the word is enough, so "email" also matches an id
     * like user_email_input.
     */
    private static boolean nodeMatches(AccessibilityNodeInfo node, String word) {
        String needle = word.toLowerCase();
        return containsLower(node.getHintText(), needle)
                || containsLower(node.getText(), needle)
                || containsLower(node.getContentDescription(), needle)
                || containsLower(node.getViewIdResourceName(), needle)
                || containsLower(node.getPaneTitle(), needle);
    }

    private static boolean containsLower(CharSequence value, String needle) {
        return value != null && value.toString().toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Returns the result of performAction, or false when the node is not editable or the value is
     * null. An empty string is still sent and clears the field.
     */
    private static boolean setNodeText(AccessibilityNodeInfo node, String value) {
        if (node == null || !node.isEditable() || value == null) {
            return false;
        }
        Bundle arguments = new Bundle();
        arguments.putCharSequence(
                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value);
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
    }

    /**
     * Prefers the resource id, then getUniqueId on API 33 and later, then the hint, and finally
     * hashCode. The key is compared across events through lastFilledSignature, so it only helps
     * while it stays the same for the same field.
     */
    private static String nodeKey(AccessibilityNodeInfo node) {
        CharSequence viewIdName = node.getViewIdResourceName();
        if (viewIdName != null) {
            return viewIdName.toString();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return String.valueOf(node.getUniqueId());
        }
        CharSequence hint = node.getHintText();
        if (hint != null) {
            return hint.toString();
        }
        return String.valueOf(node.hashCode());
    }

    /**
     * Mutable accumulator filled by walk. url stays empty when no unfocused address bar was seen,
     * and inspectChrome treats that as no form.
     */
    private static final class ChromeForm {
        String url = "";
        AccessibilityNodeInfo usernameField;
        AccessibilityNodeInfo passwordField;
    }
}
