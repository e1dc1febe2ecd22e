/*
 * Answers Android autofill framework requests with at most one dataset built from the cached login
 * entries. onFillRequest takes the view structure of the most recent fill context. It walks every
 * window to record the web domain and the first password and username autofill ids. It then asks
 * AutofillCacheStore.findBestMatch for an entry for that domain. When both a password field and a
 * match exist, it returns one dataset, labelled with the entry's title and username, that sets
 * those fields. Otherwise it reports success with a null response.
 */
package org.jaldefen.keepassgo;

import android.app.assist.AssistStructure;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Locale;

public final class KeePassGOAutofillService extends AutofillService {
    private static final String TAG = "KeePassGOAutofill";

    @Override
    public void onConnected() {
        super.onConnected();
        Log.i(TAG, "service connected");
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "service disconnected");
        super.onDisconnected();
    }

    @Override
    public void onFillRequest(
            FillRequest request,
            CancellationSignal cancellationSignal,
            FillCallback callback) {
        try {
            Log.i(TAG, "fill request flags=" + request.getFlags());
            List<FillContext> contexts = request.getFillContexts();
            // Each exit calls the callback once. onSuccess(null) tells the framework there are no
            // suggestions.
            if (contexts.isEmpty()) {
                Log.i(TAG, "fill request had no contexts");
                callback.onSuccess(null);
                return;
            }

            // The last context holds the current screen; earlier contexts belong to previous
            // requests in the same session.
            AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();
            ParsedFields fields = new ParsedFields();
            String domain = parseStructure(structure, fields);
            Log.i(TAG, "parsed domain=" + domain + " usernameId=" + fields.usernameId
                    + " passwordId=" + fields.passwordId);

            // A username field alone is not enough: a form without a detected password field gets
            // no dataset.
            if (fields.passwordId == null) {
                Log.i(TAG, "no password field found");
                callback.onSuccess(null);
                return;
            }

            // When no node reports a web domain, domain is empty and findBestMatch returns null
            // because the normalized host is empty.
            AutofillCacheStore.Entry match = AutofillCacheStore.findBestMatch(this, domain);
            if (match == null) {
                Log.i(TAG, "no autofill cache match");
                callback.onSuccess(null);
                return;
            }
            Log.i(TAG, "matched entry title=" + match.title + " user=" + match.username
                    + " host=" + match.host);

            // The suggestion row uses a stock platform list layout, so no layout resource of the
            // app is needed. Its text is the title followed by the username in parentheses.
            RemoteViews presentation = new RemoteViews(getPackageName(), android.R.layout.simple_list_item_1);
            presentation.setTextViewText(
                    android.R.id.text1,
                    match.title + " (" + match.username + ")");

            Dataset.Builder datasetBuilder = new Dataset.Builder(presentation);
            // The username is set only when a username field was found. The password is set
            // unconditionally because passwordId was already checked to be non-null.
            if (fields.usernameId != null) {
                datasetBuilder.setValue(fields.usernameId, AutofillValue.forText(match.username));
            }
            datasetBuilder.setValue(fields.passwordId, AutofillValue.forText(match.password));

            FillResponse response = new FillResponse.Builder()
                    .addDataset(datasetBuilder.build())
                    .build();
            Log.i(TAG, "returning dataset");
            callback.onSuccess(response);
        } catch (Exception error) {
            // The exception message passed to onFailure can be null.
            Log.e(TAG, "fill request failed", error);
            callback.onFailure(error.getMessage());
        }
    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        // Saving is not supported; the request is only acknowledged.
        Log.i(TAG, "save request");
        callback.onSuccess();
    }

    /**
     * Keeps the domain from the last window that reported one. Field ids accumulate in the shared
     * fields object across windows, so for each role the first qualifying node in window order
     * wins.
     */
    private static String parseStructure(AssistStructure structure, ParsedFields fields) {
        String domain = "";
        int windowCount = structure.getWindowNodeCount();
        for (int index = 0; index < windowCount; index++) {
            AssistStructure.WindowNode windowNode = structure.getWindowNodeAt(index);
            String windowDomain = parseNode(windowNode.getRootViewNode(), fields);
            if (!windowDomain.isEmpty()) {
                domain = windowDomain;
            }
        }
        return domain;
    }

    /**
     * Depth-first pre-order traversal. Any child subtree that reports a non-empty domain overrides
     * the node's own domain, and later children win over earlier ones.
     */
    private static String parseNode(AssistStructure.ViewNode node, ParsedFields fields) {
        String domain = "";
        if (node.getWebDomain() != null) {
            domain = node.getWebDomain();
        }

        AutofillId autofillId = node.getAutofillId();
        if (autofillId != null) {
            // Only nodes with an autofill id can be filled. A node becomes the username only if it
            // was not taken as the password and no username has been found yet.
            if (fields.passwordId == null && isPasswordNode(node)) {
                fields.passwordId = autofillId;
            } else if (fields.usernameId == null && isUsernameNode(node)) {
                fields.usernameId = autofillId;
            }
        }

        for (int index = 0; index < node.getChildCount(); index++) {
            String childDomain = parseNode(node.getChildAt(index), fields);
            if (!childDomain.isEmpty()) {
                domain = childDomain;
            }
        }
        return domain;
    }

    /**
     * Only text-type fields qualify. The input type's variation bits are masked out and compared
     * with the three text password variations. Failing those, the keyword check decides.
     */
    private static boolean isPasswordNode(AssistStructure.ViewNode node) {
        if (node.getAutofillType() != View.AUTOFILL_TYPE_TEXT) {
            return false;
        }
        int variation = node.getInputType() & InputType.TYPE_MASK_VARIATION;
        if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
            return true;
        }
        return nodeMatches(node, "password");
    }

    private static boolean isUsernameNode(AssistStructure.ViewNode node) {
        if (node.getAutofillType() != View.AUTOFILL_TYPE_TEXT) {
            return false;
        }
        if (isPasswordNode(node)) {
            return false;
        }
        return nodeMatches(node, "username")
                || nodeMatches(node, "email")
                || nodeMatches(node, "login")
                || nodeMatches(node, "user");
    }

    /**
     * Developer-supplied autofill hints are checked first; for example, the hint "emailAddress"
     * lowercases to contain "email". After that come the view hint, the resource id entry, the
     * text and the content description.
     */
    private static boolean nodeMatches(AssistStructure.ViewNode node, String word) {
        String needle = word.toLowerCase();

        String[] hints = node.getAutofillHints();
        if (hints != null) {
            for (String hint : hints) {
                if (hint != null && hint.toLowerCase(Locale.ROOT).contains(needle)) {
                    return true;
                }
            }
        }
        return containsLower(node.getHint(), needle)
                || containsLower(node.getIdEntry(), needle)
                || containsLower(node.getText(), needle)
                || containsLower(node.getContentDescription(), needle);
    }

    private static boolean containsLower(CharSequence value, String needle) {
        return value != null && value.toString().toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Accumulator shared by the whole traversal. Each id is set once, by the first qualifying
     * node.
     */
    private static final class ParsedFields {
        AutofillId usernameId;
        AutofillId passwordId;
    }
}
