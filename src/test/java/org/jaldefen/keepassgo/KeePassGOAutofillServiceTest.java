/*
 * Tests KeePassGOAutofillService through its binder, the way the system calls it. setUp binds with
 * the autofill action, and loginPage builds a real view tree whose root reports web domain
 * accounts.example.com, then wraps its AssistStructure in a FillRequest. fill sends the request
 * and idles the main looper until the callback fires. The tests check the dataset returned and the
 * cases where the service answers null.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.content.IntentSender;
import android.os.ICancellationSignal;
import android.os.Looper;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IAutoFillService;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KeePassGOAutofillServiceTest {
    private KeePassGOAutofillService service;
    private IAutoFillService binder;
    private EditText username;
    private EditText password;

    @Before
    public void setUp() {
        service = Robolectric.setupService(KeePassGOAutofillService.class);
        // Calls go through the binder stub, not straight to onFillRequest, and results arrive only
        // after the main looper is idled.
        binder = IAutoFillService.Stub.asInterface(
                service.onBind(new Intent(AutofillService.SERVICE_INTERFACE)));
    }

    /**
     * Each call rewrites the cache with a single "alice" entry for the given host, replacing the
     * previous one.
     */
    private void writeCache(String host) throws Exception {
        AutofillCacheStoreTest.writeCache(service, "keepassgo", "{\"entries\":["
                + AutofillCacheStoreTest.entry("alice", host, "") + "]}");
    }

    private FillRequest loginPage(boolean withPassword) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The anonymous subclass adds a web domain to the root's structure, as a browser page
        // would.
        LinearLayout page = new LinearLayout(activity) {
            @Override
            public void onProvideAutofillStructure(ViewStructure structure, int flags) {
                super.onProvideAutofillStructure(structure, flags);
                structure.setWebDomain("accounts.example.com");
            }
        };
        username = new EditText(activity);
        username.setHint("Email");
        page.addView(username);
        // A visible "Password" label sits before the second field. With withPassword false, that
        // label alone must not make the field count as a password field.
        TextView label = new TextView(activity);
        label.setText("Password");
        page.addView(label);
        password = new EditText(activity);
        if (withPassword) {
            password.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        page.addView(password);
        // Marks the root important for autofill so it and its children are captured in the
        // structure.
        page.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        activity.setContentView(page);
        // Idling lets the activity finish layout before the AssistStructure snapshots the views.
        shadowOf(Looper.getMainLooper()).idle();

        FillContext context = new FillContext(
                1, new AssistStructure(activity, true, 0), page.getAutofillId());
        // Uses request id 1 with the single fill context; the remaining arguments are empty or
        // null.
        return new FillRequest(1, new ArrayList<>(Collections.singletonList(context)),
                new ArrayList<>(), null, 0, null, null);
    }

    private FillResponse fill(FillRequest request) throws Exception {
        // One-element arrays let the anonymous callback write results out. answered tells a null
        // response apart from a callback that never ran.
        FillResponse[] answer = new FillResponse[1];
        boolean[] answered = new boolean[1];
        // onFailure records nothing, so a failure leaves answered false and the assertTrue below
        // fails.
        binder.onFillRequest(request, new IFillCallback.Stub() {
            @Override
            public void onCancellable(ICancellationSignal cancellation) {
            }

            @Override
            public void onSuccess(FillResponse response) {
                answer[0] = response;
                answered[0] = true;
            }

            @Override
            public void onFailure(int requestId, CharSequence message) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered[0]);
        return answer[0];
    }

    @Test
    public void fillsUsernameAndPasswordOfMatchingEntry() throws Exception {
        writeCache("example.com");

        FillResponse response = fill(loginPage(true));

        assertEquals(1, response.getDatasets().size());
        Dataset dataset = response.getDatasets().get(0);
        // Field ids must come in the order username, then password, matching the values below.
        assertEquals(Arrays.asList(username.getAutofillId(), password.getAutofillId()),
                dataset.getFieldIds());
        assertEquals(Arrays.asList(AutofillValue.forText("alice"),
                AutofillValue.forText("alice-secret")), dataset.getFieldValues());
    }

    @Test
    public void answersNothingWithoutPasswordFieldMatchOrCache() throws Exception {
        // No cache has been written yet at this point.
        assertNull(fill(loginPage(true)));

        writeCache("example.com");
        // The cache matches, but the page has no password-type field.
        assertNull(fill(loginPage(false)));

        // This replaces the cache with a host that does not match the page's domain.
        writeCache("other.org");
        assertNull(fill(loginPage(true)));
    }

    @Test
    public void acknowledgesSaveRequest() throws Exception {
        boolean[] saved = new boolean[1];
        // Uses an empty SaveRequest and only checks that the service reports success.
        binder.onSaveRequest(new SaveRequest(new ArrayList<>(), null, null),
                new ISaveCallback.Stub() {
                    @Override
                    public void onSuccess(IntentSender intentSender) {
                        saved[0] = true;
                    }

                    @Override
                    public void onFailure(CharSequence message) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(saved[0]);
    }
}
