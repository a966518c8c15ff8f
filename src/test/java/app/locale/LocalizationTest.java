/*
 * Tests the string table and text loading of the MIDlet's Localization class, all through
 * reflection calls from the Phone harness. The tests rewrite its static language and country
 * fields and the microedition.locale property, so each test sets the values it relies on before
 * making a call.
 */
package app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

import unnamed.Phone;

/** Runs on the MIDlet's own Localization, whose resources the phone's class loader serves. */
public class LocalizationTest {
    private static Class<?> localization;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        localization = Phone.type("app.locale.Localization");
    }

    private static String string(String key) throws Exception {
        return (String) Phone.call(localization, "getString", key);
    }

    private static String text(String name) throws Exception {
        return (String) Phone.call(localization, "readText", name);
    }

    @Test
    public void propertiesSplitAtTheFirstEqualsAndSkipLinesWithoutKeyOrValue() throws Exception {
        // The string table is static and may already hold entries from init or from other tests,
        // so only its growth is checked.
        int before = (Integer) Phone.get(localization, "count");
        Phone.call(localization, "load", "rules");
        // Values keep their inner and trailing spaces, and x=1=2 splits at its first equals sign.
        assertEquals("value with  spaces ", string("akey"));
        assertEquals("1=2", string("x"));
        // Both dup lines are counted, yet the lookup returns the first one's value.
        assertEquals("first", string("dup"));
        assertEquals("kept", string("last"));
        // A line with no equals sign is dropped, and any missing key reads as the empty string
        // rather than null.
        assertEquals("", string("noequals"));
        assertEquals("", string("unknown"));
        // akey, x, both dup lines and last; noequals, =novalue and emptyvalue= are dropped
        assertEquals(before + 5, Phone.get(localization, "count"));
    }

    @Test
    public void resourcesFallBackFromCountryToLanguageToThePlainName() throws Exception {
        // With language xx and country YY, the country resource of fb is found. Under ZZ there is
        // none, so the language resource is used, and under qq neither exists and the plain name
        // is read.
        Phone.set(localization, "language", "xx");
        Phone.set(localization, "country", "YY");
        assertEquals("country", text("fb"));
        Phone.set(localization, "country", "ZZ");
        assertEquals("lang", text("fb"));
        Phone.set(localization, "language", "qq");
        assertEquals("plain", text("fb"));
    }

    @Test
    public void withoutALocaleInitLoadsThePlainStrings() throws Exception {
        String locale = MIDletSystemProperties.getProperty("microedition.locale");
        // The earlier value is put back in finally, so later tests see the same locale even if
        // init throws.
        MIDletSystemProperties.setProperty("microedition.locale", null); // a phone that names no locale
        try {
            Phone.call(localization, "init");
        } finally {
            MIDletSystemProperties.setProperty("microedition.locale", locale);
        }
        // With no locale, init leaves language null and loads the plain strings, where BACK reads
        // Back.
        assertNull(Phone.get(localization, "language"));
        assertEquals("Back", string("BACK"));
    }

    @Test
    public void readTextDropsCarriageReturns() throws Exception {
        String rules = text("rules");
        // Line breaks survive as single newlines, so the text from the rules resource still holds
        // each line's end followed by the next line.
        assertFalse(rules.contains("\r"));
        assertTrue(rules.contains(" spaces \nx=1=2\n"));
    }
}
