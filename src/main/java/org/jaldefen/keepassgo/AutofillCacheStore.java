/*
 * Looks up saved login entries for a requested site by reading a JSON cache file from the app's
 * storage and choosing at most one entry. findBestMatch finds the first existing cache file among
 * fixed candidate paths and parses its "entries" array into Entry objects. It then normalizes the
 * requested address to a host and a path. Entries whose host equals the target host are preferred
 * over entries whose host is a parent domain of it. Within either group, chooseEntry narrows first
 * by full URL and then by the longest path prefix. The file is reread on every call, and any
 * ambiguity gives null rather than a guess.
 */
package org.jaldefen.keepassgo;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class AutofillCacheStore {
    private static final String TAG = "KeePassGOAutofill";

    private AutofillCacheStore() {
    }

    /**
     * Returns the single best entry for requestDomain, or null when the cache is missing,
     * unreadable or empty, when the request has no host, or when the choice is ambiguous. For a
     * target host a.example.com with entries for a.example.com and example.com, the result comes
     * from the exact group. The subdomain group is consulted only when chooseEntry returns null
     * for the exact group, and an ambiguous exact group also returns null.
     */
    static Entry findBestMatch(Context context, String requestDomain) {
        File cacheFile = findCacheFile(context);
        if (cacheFile == null) {
            Log.i(TAG, "autofill cache file not found");
            return null;
        }

        List<Entry> entries;
        try {
            entries = readEntries(cacheFile);
        } catch (IOException error) {
            Log.e(TAG, "failed to read autofill cache", error);
            return null;
        }
        if (entries.isEmpty()) {
            return null;
        }

        NormalizedTarget target = normalizeURL(requestDomain);
        // A null or blank request normalizes to an empty host. Stopping here also keeps entries
        // with an empty host from matching it by equality.
        if (target.host.isEmpty()) {
            return null;
        }

        List<Entry> exactMatches = new ArrayList<>();
        List<Entry> subdomainMatches = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.host.equals(target.host)) {
                exactMatches.add(entry);
                continue;
            }
            // The leading dot requires a whole-label boundary, so example.com matches
            // login.example.com but not badexample.com. Empty entry hosts are skipped so they
            // never count as a parent domain.
            if (!entry.host.isEmpty() && target.host.endsWith("." + entry.host)) {
                subdomainMatches.add(entry);
            }
        }

        Entry exactMatch = chooseEntry(target, exactMatches);
        if (exactMatch != null) {
            return exactMatch;
        }
        return chooseEntry(target, subdomainMatches);
    }

    /**
     * Probes six fixed relative paths, three under the files directory and three under the data
     * directory's files subfolder, and returns the first one that is a regular file. The list
     * order decides which copy wins when several exist. When none exists, it logs the candidate
     * list and returns null.
     */
    private static File findCacheFile(Context context) {
        List<File> candidates = new ArrayList<>();
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            candidates.add(new File(filesDir, "keepassgo/autofill-cache.json"));
            candidates.add(new File(filesDir, ".config/keepassgo/autofill-cache.json"));
            candidates.add(new File(filesDir, "config/keepassgo/autofill-cache.json"));
        }
        File dataDir = context.getDataDir();
        if (dataDir != null) {
            candidates.add(new File(dataDir, "files/keepassgo/autofill-cache.json"));
            candidates.add(new File(dataDir, "files/.config/keepassgo/autofill-cache.json"));
            candidates.add(new File(dataDir, "files/config/keepassgo/autofill-cache.json"));
        }
        for (File candidate : candidates) {
            if (candidate.isFile()) {
                Log.i(TAG, "using autofill cache " + candidate.getAbsolutePath());
                return candidate;
            }
        }
        Log.i(TAG, "no autofill cache file in " + candidates);
        return null;
    }

    /**
     * Expects a top-level JSON object. Only the "entries" array is read, and every other key is
     * skipped. JSON syntax errors reach findBestMatch as IOException, which it logs and turns into
     * null. The try-with-resources closes the reader and the underlying stream even when parsing
     * fails.
     */
    private static List<Entry> readEntries(File cacheFile) throws IOException {
        List<Entry> entries = new ArrayList<>();
        try (JsonReader reader = new JsonReader(
                new InputStreamReader(new FileInputStream(cacheFile), StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("entries".equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        entries.add(readEntry(reader));
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        return entries;
    }

    /**
     * Absent or null fields stay empty strings, so Entry fields are never null. The host is
     * normalized at load time so findBestMatch can compare it directly with the normalized target
     * host. The url is kept raw and is normalized later in chooseEntry. Unknown keys are skipped.
     */
    private static Entry readEntry(JsonReader reader) throws IOException {
        String title = "";
        String username = "";
        String password = "";
        String host = "";
        String url = "";

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "title":
                    title = nextString(reader);
                    break;
                case "username":
                    username = nextString(reader);
                    break;
                case "password":
                    password = nextString(reader);
                    break;
                case "host":
                    host = normalizeHost(nextString(reader));
                    break;
                case "url":
                    url = nextString(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return new Entry(title, username, password, host, url);
    }

    /**
     * Maps a JSON null to an empty string so callers never see null.
     */
    private static String nextString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }
        return reader.nextString();
    }

    private static String normalizeHost(String domain) {
        return normalizeURL(domain).host;
    }

    private static NormalizedTarget normalizeURL(String domain) {
        if (domain == null) {
            return new NormalizedTarget("", "", "");
        }
        String value = domain.trim().toLowerCase(Locale.US);
        if (value.startsWith("http://")) {
            value = value.substring("http://".length());
        } else if (value.startsWith("https://")) {
            value = value.substring("https://".length());
        }
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
        int colon = value.indexOf(':');
        if (colon >= 0) {
            value = value.substring(0, colon);
        }
        String host = value;
        String path = "/";
        int schemeIndex = domain.indexOf("://");
        String parseable = domain.trim();
        if (schemeIndex < 0) {
            parseable = "https://" + parseable;
        }
        // URI.create throws IllegalArgumentException on characters such as spaces. In that case
        // the host keeps the hand-cut value and the path stays "/".
        try {
            URI uri = URI.create(parseable);
            // getHost can be null, for example for host names with underscores, and then the
            // hand-cut host is kept.
            if (uri.getHost() != null) {
                host = uri.getHost().toLowerCase(Locale.US);
            }
            path = cleanPath(uri.getPath());
        } catch (IllegalArgumentException ignored) {
            // Fall back to host-only matching for malformed strings.
        }
        return new NormalizedTarget(host, path, host + path);
    }

    /**
     * Canonicalizes a path so trailing slashes do not affect comparisons. Null, blank and "/" all
     * become "/". "/a/b//" becomes "/a/b", "//" becomes "/", and a path without a leading slash
     * gets one.
     */
    private static String cleanPath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "/";
        }
        String value = path.trim();
        if ("/".equals(value)) {
            return "/";
        }
        while (value.endsWith("/") && value.length() > 1) {
            value = value.substring(0, value.length() - 1);
        }
        if (!value.startsWith("/")) {
            value = "/" + value;
        }
        return value;
    }

    /**
     * A single candidate is returned without looking at its url. Otherwise, an entry whose
     * normalized url equals the target's host+path wins only if it is the only such entry; two or
     * more exact hits give null. Failing that, entries whose non-root path equals the target path,
     * or is a whole-segment prefix of it, compete on path length.
     */
    private static Entry chooseEntry(NormalizedTarget target, List<Entry> matches) {
        if (matches.isEmpty()) {
            return null;
        }
        if (matches.size() == 1) {
            return matches.get(0);
        }

        List<Entry> exactURLMatches = new ArrayList<>();
        List<Entry> prefixMatches = new ArrayList<>();
        for (Entry entry : matches) {
            NormalizedTarget entryURL = normalizeURL(entry.url);
            // Entries without a usable url take no part in the path-based choice.
            if (entryURL.host.isEmpty()) {
                continue;
            }
            if (entryURL.url.equals(target.url)) {
                exactURLMatches.add(entry);
                continue;
            }
            // Root paths are excluded because they would prefix every target. The "/" suffix keeps
            // /log from matching /login, while /login still matches /login/reset.
            if (!"/".equals(entryURL.path) && (target.path.equals(entryURL.path)
                    || target.path.startsWith(entryURL.path + "/"))) {
                prefixMatches.add(entry);
            }
        }
        if (exactURLMatches.size() == 1) {
            return exactURLMatches.get(0);
        }
        if (exactURLMatches.size() > 1) {
            return null;
        }
        // With several candidates and no path evidence for any of them, no entry is guessed.
        if (prefixMatches.isEmpty()) {
            return null;
        }

        // For a target path /a/b/c with prefixes /a (length 2) and /a/b (length 4), the /a/b entry
        // is returned. Two entries that both have length 4 leave tie true and return null. A
        // later, longer path clears an earlier tie.
        Entry bestPrefix = null;
        int bestPrefixLength = -1;
        boolean tie = false;
        for (Entry entry : prefixMatches) {
            NormalizedTarget entryURL = normalizeURL(entry.url);
            int length = entryURL.path.length();
            if (length > bestPrefixLength) {
                bestPrefix = entry;
                bestPrefixLength = length;
                tie = false;
            } else if (length == bestPrefixLength) {
                tie = true;
            }
        }
        return tie ? null : bestPrefix;
    }

    /**
     * Result of normalizeURL. Its url is the host followed directly by the path, such as
     * example.com/login, and it is the value compared by exact-url matching.
     */
    private static final class NormalizedTarget {
        final String host;
        final String path;
        final String url;

        NormalizedTarget(String host, String path, String url) {
            this.host = host;
            this.path = path;
            this.url = url;
        }
    }

    /**
     * One cached login. As built by readEntry, every field is non-null, host is already normalized
     * and url is raw.
     */
    static final class Entry {
        final String title;
        final String username;
        final String password;
        final String host;
        final String url;

        Entry(String title, String username, String password, String host, String url) {
            this.title = title;
            this.username = username;
            this.password = password;
            this.host = host;
            this.url = url;
        }
    }
}
