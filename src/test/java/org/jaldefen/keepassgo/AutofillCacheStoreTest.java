/*
 * Tests how AutofillCacheStore.findBestMatch picks an entry for a site string. Each test writes a
 * JSON cache file into the app's files directory, then checks which entry's username comes back,
 * or that nothing does. The static helpers writeCache and entry are also used by the two service
 * tests to seed their caches.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AutofillCacheStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates the folder under getFilesDir, ignoring the mkdirs result because the folder may
     * already exist. It then writes autofill-cache.json as UTF-8, replacing any earlier file, so a
     * second call switches the cache.
     */
    static void writeCache(Context context, String folder, String json) throws IOException {
        File directory = new File(context.getFilesDir(), folder);
        directory.mkdirs();
        Files.write(new File(directory, "autofill-cache.json").toPath(),
                json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the JSON by plain concatenation with no escaping, so the arguments must not contain
     * quotes or backslashes. Title and username both equal the argument, and the password appends
     * "-secret", so entry("alice", …) gives password "alice-secret".
     */
    static String entry(String username, String host, String url) {
        return "{\"title\":\"" + username + "\",\"username\":\"" + username
                + "\",\"password\":\"" + username + "-secret\",\"host\":\"" + host
                + "\",\"url\":\"" + url + "\"}";
    }

    /**
     * Maps a missing match to null so tests can use assertNull.
     */
    private String usernameFor(String site) {
        AutofillCacheStore.Entry entry = AutofillCacheStore.findBestMatch(context, site);
        return entry == null ? null : entry.username;
    }

    @Test
    public void exactHostWinsOverParentDomainWhichStillMatchesSubdomains() throws IOException {
        // The parent host is stored with a scheme and a capital letter, yet the test expects it to
        // match as example.com.
        writeCache(context, "keepassgo", "{\"entries\":["
                + entry("parent", "https://Example.com", "")
                + "," + entry("exact", "login.example.com", "") + "]}");

        assertEquals("exact", usernameFor("https://login.example.com/signin"));
        assertEquals("parent", usernameFor("www.example.com"));
        // This name ends in "example.com" but is not a subdomain, so a plain suffix test would
        // wrongly match it.
        assertNull(usernameFor("notexample.com"));
    }

    @Test
    public void amongOneHostExactUrlThenLongestPrefixWinsAndTiesOrBareHostGiveNothing()
            throws IOException {
        writeCache(context, "keepassgo", "{\"entries\":["
                + entry("app", "example.com", "https://example.com/app")
                + "," + entry("admin", "example.com", "https://example.com/app/admin/")
                + "," + entry("login", "example.com", "https://example.com/login")
                + "," + entry("cart1", "shop.com", "https://shop.com/cart")
                + "," + entry("cart2", "shop.com", "https://shop.com/cart") + "]}");

        assertEquals("app", usernameFor("https://example.com/app"));
        // Both the app and admin URLs are prefixes of this address, and the longer admin prefix is
        // expected to win.
        assertEquals("admin", usernameFor("https://example.com/app/admin/users"));
        // With no path given, three entries share the host and none can be preferred.
        assertNull(usernameFor("example.com"));
        // Entries cart1 and cart2 share the same prefix, so the tie is expected to yield no entry.
        assertNull(usernameFor("https://shop.com/cart/pay"));
    }

    @Test
    public void readsCacheUnderDotConfigWithNullValuesAsEmpty() throws IOException {
        // This checks the second cache folder. It also checks null values and unknown keys such as
        // version and notes.
        writeCache(context, ".config/keepassgo", "{\"version\":1,\"entries\":[{\"title\":null,"
                + "\"username\":\"alice\",\"password\":null,\"host\":\"example.com\","
                + "\"url\":null,\"notes\":\"x\"}]}");

        AutofillCacheStore.Entry entry = AutofillCacheStore.findBestMatch(context, "example.com");

        assertEquals("alice", entry.username);
        assertEquals("", entry.password);
        assertEquals("", entry.title);
    }
}
