/*
 * Loads key=value string tables from resources chosen by the device locale into two parallel
 * arrays filled up to a shared count, and answers lookups from them. init must run first: it
 * creates the arrays, reads the locale, then loads CommonStrings and Strings; getString and
 * openResource throw IllegalStateException before that. Each load appends, so later tables add
 * entries instead of replacing earlier ones.
 */
package app.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import javax.microedition.midlet.MIDlet;

public class Localization {
	   /**
     * Language code such as "en" or "ja". May be null.
     */
    public static String language;

    /**
     * Country code such as "NL" or "US". May be null.
     */
    public static String country;
    
    private static String[] keys;
    private static String[] values;
    private static int count;
    private static MIDlet midlet = null;

    public static final void init() {
        // Both tables append to the same arrays and getString returns the first match, so a key in
        // both resolves to its CommonStrings value; a missing resource is skipped.
        reset();
        try {
            load("CommonStrings");
        }
        catch (Exception e) {
        }
        try {
            load("Strings");
        }
        catch (Exception e) {
        }
        // loadProperties grows the arrays whenever count reaches their length, so trimming to
        // count + 1 keeps one free slot for a later load; 45 pairs grow the arrays from 40 to 50,
        // then cut them to 46.
        if (count < keys.length - 1) {
            resize(count + 1);
        }
    }

    /**
     * "en-US" gives language "en" and country "US". "ja" gives country null. A null locale gives
     * both null.
     */
    protected static final void parseLocale(String locale) {
        int i = locale == null ? -1 : locale.indexOf('-');
        language = (i < 0 ? locale : locale.substring(0, i));
        country   = (i < 0 ? null   : locale.substring(i + 1));
    }

    private static final void reset() {
        keys = new String[40];
        values = new String[40];
        count = 0;
        parseLocale(System.getProperty("microedition.locale"));
    }

    private static final void resize(int newHint) {
        String[] newKeys = new String[newHint];
        String[] newValues = new String[newHint];
        // Copies the smaller of the old length and the new size, so shrinking drops trailing
        // entries and growing leaves null slots.
        System.arraycopy(keys, 0, newKeys, 0, newHint > keys.length ? keys.length : newHint);
        System.arraycopy(values, 0, newValues, 0, newHint > values.length ? values.length : newHint);
        keys = newKeys;
        values = newValues;
    }

    private Localization() {
    }

   

    /**
     * One entry per line; '\n' and '\r' both end a line, so CRLF yields an empty, skipped line.
     * Text before the first '=' is the key; spaces are dropped from the key and before the value
     * but kept inside and after it. "  title = Hello World " gives key "title" and value "Hello
     * World ".
     */
    private static void loadProperties(Reader in) throws IOException {
        StringBuffer key = new StringBuffer();
        StringBuffer value = new StringBuffer();
        boolean seenEquals = false;
        while (true) {
            // Always start with a cleared buffer.
            key.setLength(0);
            value.setLength(0);
            seenEquals = false;
            int c = in.read();
            while (c != '\n' && c != '\r' && c != -1) {
                if (c == 0 || (key.length() == 0 && c == 0xFEFF)) {
                    // Skip NUL characters and a byte order mark before the key.
                }
                else if (c == ' ') {
                    if (seenEquals && value.length() > 0) {
                        value.append((char)c);
                    }
                }
                else if (c == '=') {
                    if (!seenEquals) {
                        seenEquals = true;
                    }
                    else {
                        value.append((char)c);
                    }
                }
                else {
                    if (!seenEquals) {
                        key.append((char)c);
                    }
                    else {
                        value.append((char)c);
                    }
                }
                c = in.read();
            }
            // If we have a key and value, push the new pair to the table
            if (key.length() > 0 && value.length() > 0) {
                keys[count] = key.toString();
                values[count++] = value.toString();
                // Grows by ten as soon as the arrays are full, so keys[count] has room for the
                // next pair.
                if (count == keys.length) {
                    resize(keys.length + 10);
                }
            }
            // The pair check runs first, so a last line without a newline is still stored.
            if (c == -1) {
                break;
            }
        }
    }

    /**
     * Decodes as UTF-8, or the platform default if UTF-8 is unsupported, and closes the reader
     * even when parsing fails; a missing resource raises IOException.
     */
    public static final void load(String prefix) throws IOException {
        InputStream in = openResource(prefix);
        if (in == null) {
            throw new IOException("cannot find " + prefix);
        }
        Reader r;
        try {
            r = new InputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            r = new InputStreamReader(in);
        }
        try {
            loadProperties(r);
        } finally {
            r.close();
        }
    }

    public static final String getString(String key) {
        if (keys == null || values == null) {
            throw new IllegalStateException("Language has not been initialized");
        }
        // Linear search in load order; an unknown or null key yields the empty string.
        for (int i = 0; i < count; i++) {
            if (keys[i].equals(key)) {
                return values[i];
            }
        }
        return "";
    }

    /**
     * Returns the whole resource with NUL and '\r' characters and a leading byte order mark
     * removed; a read error returns what was read so far.
     */
    public static final String readText(String key) {
        InputStream in = openResource(key);
        if (in == null) {
            return "";
        }
        Reader r;
        try {
            r = new InputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            r = new InputStreamReader(in);
        }
        if (r == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        int c = -1;
        try {
            while ((c = r.read()) != -1) {
                if (c != 0 && c != '\r' && (buf.length() != 0 || c != 0xFEFF)) {
                    buf.append((char)c);
                }
            }
        }
        catch (IOException ex1) {
        }
        try {
            r.close();
        }
        catch (IOException ex1) {
        }
        return buf.toString();
    }

    public static final InputStream openResource(String prefix) {
        if (prefix == null) {
            return null;
        }
        if (keys == null) {
            throw new IllegalStateException("Language has not been initialized");
        }
        InputStream in = null;
        // For prefix "Strings" and locale en-US the tries are "/Strings_en-US", "/Strings_en",
        // then "/Strings"; the leading '/' makes each an absolute resource name.
        if (language != null) {
            if (country != null) {
                in = keys.getClass().getResourceAsStream('/' + prefix + '_' + language + '-' + country);
            }
            if (in == null) {
                in = keys.getClass().getResourceAsStream('/' + prefix + '_' + language);
            }
        }
        if (in == null) {
            in = keys.getClass().getResourceAsStream('/' + prefix);
        }
        return in;
    }
}
