/*
 * Checks every language file against the indexOf lookup Game uses for menu choices. Each file is
 * read inside the MIDlet through Main.readLanguage and must hold 104 strings. firstFound stands in
 * for Game: it returns the first index in a check list whose string occurs in an entry. Main
 * entries, option entries and the sound toggle texts built from s[8] and s[9] must each resolve to
 * their own index.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Game finds menu choices by indexOf, in a fixed order: in every language each entry must be
 * found as itself.
 */
public class LanguagesTest {

    /**
     * The order in which entries are tried. An earlier string contained in a later entry would
     * claim that entry.
     */
    private static final int[] MAIN_CHECKS = {52, 103, 1, 2, 3, 102, 4, 5, 6, 7, 53};
    private static final int[] OPTION_CHECKS = {53, 5, 6, 102};

    @Test
    public void everyMenuEntryOfEveryLanguageOpensItsOwnScreen() throws Exception {
        Phone phone = Phone.start("memory");
        try {
            phone.inside(LanguagesTest.class, "checkAll");
        } finally {
            phone.stop();
        }
    }

    static void checkAll() {
        String[] codes = {"en", "it", "fr", "es", "de"};
        for (int l = 0; l < codes.length; l++) {
            String[] s = Main.readLanguage("/strings_" + codes[l] + ".mas");
            assertEquals(104, s.length);
            int[] main = {52, 2, 103, 3, 4, 7};
            for (int i = 0; i < main.length; i++) {
                assertEquals(codes[l] + " " + s[main[i]], main[i], firstFound(s[main[i]], s, MAIN_CHECKS));
            }
            assertEquals(codes[l], 53, firstFound(s[53], s, OPTION_CHECKS));
            assertEquals(codes[l], 5, firstFound(s[5] + " " + s[8], s, OPTION_CHECKS));
            assertEquals(codes[l], 5, firstFound(s[5] + " " + s[9], s, OPTION_CHECKS));
            assertEquals(codes[l], 102, firstFound(s[102], s, OPTION_CHECKS));
            assertEquals(codes[l], -1, s[55].indexOf(s[13]));
        }
    }

    /**
     * Returns -1 when no listed string occurs in entry.
     */
    private static int firstFound(String entry, String[] s, int[] checks) {
        for (int i = 0; i < checks.length; i++) {
            if (entry.indexOf(s[checks[i]]) != -1) {
                return checks[i];
            }
        }
        return -1;
    }
}
