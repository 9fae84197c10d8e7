/*
 * Keeps HTTP header lines as an ordered list of key/value entries, filled one at a time by add and
 * set or in bulk by parse, which unfolds continuation lines and splits each line at its first
 * colon. Lookups by name ignore case and return the first match in list order. getAll groups
 * values by name into a cached read-only map that add, set, parse and clear discard, and
 * normalizedKeys makes each group use the first spelling seen for that name.
 */
package com.fenralia.platform.connectors.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

/**
 * <p>
 * Ordered list of header lines with case-insensitive lookup by header name.
 * </p>
 * 
 */
public class HeaderMap implements Iterable<Entry<String, String>> {
    private static final String CRLF = "\r\n";

    /**
     * Entries in arrival order; a key is null for a line without a colon, and names may repeat.
     */
    private final List<Entry<String, String>> entries = new ArrayList<Entry<String, String>>();
    /**
     * Case-insensitive header names
     */
    private final Map<String, String> normalizedKeys = new HashMap<String, String>();
    /**
     * getAll() cache
     */
    private transient Map<String, List<String>> getAllCache;

    //
    // Forward Map-like methods
    //

    public String toString() {
        // Keyless entries print with the literal key null, since StringBuilder appends a null
        // String that way.
        StringBuilder buffer = new StringBuilder();
        for (Entry<String, String> entry : entries) {
            appendLine(buffer, entry.getKey(), entry.getValue());
        }
        return buffer.toString();
    }

    public void clear() {
        entries.clear();
        normalizedKeys.clear();
        getAllCache = null;
    }

    /**
     * Entry iteration order
     */
    public Iterator<Entry<String, String>> iterator() {
        return entries.iterator();
    }

    //
    // Indexed methods
    //

    public String getKey(int i) {
        // Out-of-range indexes give null, as does an in-range entry whose key is null, so null
        // alone does not mean the index is invalid.
        if (i >= 0 && i < entries.size()) {
            return entries.get(i).getKey();
        }
        return null;
    }

    public String getValue(int i) {
        if (i >= 0 && i < entries.size()) {
            return entries.get(i).getValue();
        }
        return null;
    }

    //
    // Map-API methods
    //

    /**
     * The first value associated to the specified header
     */
    public String get(String key) {
        // A linear scan in list order, so with repeated names the earliest entry wins; a null key
        // matches only keyless entries.
        for (int i = 0; i < entries.size(); i++) {
            Entry<String, String> entry = entries.get(i);
            if (equalsKey(key, entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * All values associated to each header
     */
    public Map<String, List<String>> getAll() {
        if (getAllCache == null) {
            Map<String, List<String>> newMap = new LinkedHashMap<String, List<String>>();

            // Entries are grouped under normalizeKey's spelling; e.g. Set-Cookie: a then
            // set-cookie: b gives one key Set-Cookie with [a, b], keys in order of first
            // appearance.
            for (int i = 0; i < entries.size(); i++) {
                Entry<String, String> entry = entries.get(i);
                String key = entry.getKey();
                String normalizedKey = normalizeKey(key);
                List<String> values = newMap.get(normalizedKey);
                if (values == null) {
                    values = new ArrayList<String>();
                    newMap.put(normalizedKey, values);
                }
                values.add(entry.getValue());
            }

            getAllCache = Collections.unmodifiableMap(newMap);
        }
        return getAllCache;
    }

    /**
     * Add a new header
     */
    public void add(String key, String value) {
        entries.add(newEntry(key, value));
        // Any change to entries must clear the cache, or getAll would return stale groups.
        getAllCache = null;
    }

    /**
     * Replace all values of a header with a single one
     */
    public void set(String key, String value) {
        // Removes every entry with this name in any case, then appends the new one, so the header
        // moves to the end of the list.
        for (Iterator<Entry<String, String>> iterator = entries.iterator(); iterator
                .hasNext();) {
            Entry<String, String> entry = iterator.next();
            if (equalsKey(key, entry.getKey())) {
                iterator.remove();
            }
        }
        add(key, value);
    }

    /**
     * Parse header lines
     */
    public void parse(String headers) {
        // Both CR and LF act as delimiters and empty tokens are never returned, so blank lines
        // vanish and CRLF, lone CR and lone LF all end a line.
        StringTokenizer tokenizer = new StringTokenizer(headers, CRLF);
        String current = null;
        while (tokenizer.hasMoreTokens()) {
            String next = tokenizer.nextToken();
            // current holds the line being built; it is added only once the next non-continuation
            // line shows it is complete.
            if (current != null) {
                if (next.length() > 0) {
                    String folded = trimLeft(next);
                    // A line starting with whitespace is a continuation: its trimmed text joins
                    // current with one space, e.g. X: a then '  b' gives X: a b; an all-whitespace
                    // line is dropped.
                    if (folded.length() < next.length()) {
                        if (folded.length() > 0) {
                            current = current + ' ' + folded;
                        }
                        continue;
                    }
                }
                addLine(current);
            }
            // The first line is taken as is even if it begins with whitespace, since there is
            // nothing to fold it into.
            current = next;
        }
        if (current != null) {
            addLine(current);
        }
        // addLine bypasses add, so the cache is cleared once here.
        getAllCache = null;
    }

    //
    // Parser
    //

    private void addLine(String line) {
        String key = null;
        String value = line;

        // Only the first colon splits, so X: a:b has value a:b; the key keeps its spelling and any
        // spaces before the colon.
        int separator = value.indexOf(':');
        if (separator >= 0) {
            key = value.substring(0, separator);
            value = trimLeft(value.substring(separator + 1));
        }

        entries.add(newEntry(key, value));
    }

    /**
     * Strip leading whitespace
     */
    private String trimLeft(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i))) {
                return value.substring(i);
            }
        }
        return "";
    }

    //
    // Helpers
    //

    private String normalizeKey(String key) {
        // In theory, should be toUpperCase(Locale.US)
        String newKey = (key == null) ? null : key.toUpperCase();
        // The first spelling seen for a name is kept and shared by later spellings until clear();
        // a null key maps to null.
        String normalized = normalizedKeys.get(newKey);
        if (normalized == null) {
            normalizedKeys.put(newKey, key);
            normalized = key;
        }
        return normalized;
    }

    private Entry<String, String> newEntry(String key, String value) {
        return new EntryImpl(key, value);
    }

    private boolean equalsKey(String key1, String key2) {
        if (key1 == key2) {
            return true;
        }
        if (key1 == null) {
            return false;
        }
        return key1.equalsIgnoreCase(key2);
    }

    static void appendLine(StringBuilder buffer, String key, String value) {
        buffer.append(key);
        buffer.append(": ");
        buffer.append(value);
        buffer.append(CRLF);
    }

    //
    // Entry implementation
    //

    private static class EntryImpl implements Entry<String, String> {
        private final String key;
        private String value;

        public EntryImpl(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String setValue(String newValue) {
            String oldValue = value;
            value = newValue;
            return oldValue;
        }
    }
}
