/*
 * Walks the MIDlet from first start, through the language and sound questions, to the main menu.
 * From there it opens Records, Options, Help, About and Exit, checking screens, list texts and
 * saved records. Each test starts its own Phone, mostly on an in-memory store; the restart test
 * uses the file store so that values survive a stop. Static helpers run inside the MIDlet through
 * Phone.inside to plant records or build a MenuList directly, and records are read through Game's
 * private methods by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

/**
 * The screens up to and through the main menu, driven by keys as a player presses them.
 */
public class MenusTest {

    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    private Object mainMenu() throws Exception {
        return phone.get("Game", "mainMenu");
    }

    /**
     * From the main menu: moves down to entry index and picks it.
     */
    private void open(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    private Object record(String method, int index) throws Exception {
        // Calls a private static Game reader, readRecord or readRecordInt, for one record index.
        Method read = phone.loader.loadClass("Game").getDeclaredMethod(method, int.class);
        read.setAccessible(true);
        return read.invoke(null, index);
    }

    @Test
    public void firstStartAsksLanguageThenSoundThenShowsTitleAndMainMenu() throws Exception {
        phone = Phone.start("memory");
        // Screen 5 is the language list, 0 the sound question, 1 the title and 2 the main menu.
        assertEquals(5, phone.get("Game", "screen"));
        assertEquals("English", phone.selected(phone.menu("languageMenu")));
        phone.press(Phone.FIRE);
        phone.waitFor("Game", "screen", 0);
        assertEquals("Enable sound?", phone.string(14));
        phone.press(Phone.FIRE);
        phone.waitFor("Game", "screen", 1);
        assertEquals(true, phone.get("Game", "soundOn"));
        assertTrue(((java.util.Vector) phone.get("Application", "particles")).size() > 0);
        phone.press(Phone.FIRE);
        phone.waitFor("Game", "screen", 2);
        assertEquals("Play", phone.selected(mainMenu()));
    }

    @Test
    public void noToTheSoundQuestionKeepsSoundOff() throws Exception {
        phone = Phone.start("memory");
        // The right soft key answers no to the sound question.
        phone.toMainMenu(Phone.RIGHT_SOFT);
        assertEquals(false, phone.get("Game", "soundOn"));
    }

    @Test
    public void recordsShowFourTablesOfTenDefaultRows() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        open(1);
        Object tables = phone.menu("recordsMenu");
        // Expected first and last default values for each table, in menu order; names are checked
        // only by prefix.
        String[] first = {"10000", "30:00", "05:30", "1000"};
        String[] last = {"1000", "48:00", "03:15", "100"};
        for (int table = 0; table < 4; table++) {
            // Table titles are strings 37, 38, 39 and 42.
            assertEquals(phone.string(new int[]{37, 38, 39, 42}[table]), phone.selected(tables));
            phone.press(Phone.FIRE);
            String[] names = phone.selected(phone.get("Game", "recordNamesList")).split("\n");
            String[] values = phone.selected(phone.get(phone.get("Game", "instance"), "recordValuesList")).split("\n");
            assertEquals(10, names.length);
            assertEquals(10, values.length);
            assertTrue(names[0].startsWith("OSKAR"));
            assertEquals(first[table], values[0].trim());
            assertEquals(last[table], values[9].trim());
            // The right soft key returns to the table list with its top entry selected, so table +
            // 1 DOWN presses reach the next table.
            phone.press(Phone.RIGHT_SOFT);
            for (int i = 0; i <= table; i++) {
                phone.press(Phone.DOWN);
            }
        }
    }

    @Test
    public void optionsToggleSoundChangeLanguageAndResetProgress() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        open(2);
        Object options = phone.menu("optionsMenu");
        // The second option is the sound toggle; each FIRE flips both its label and Game.soundOn.
        phone.press(Phone.DOWN);
        assertEquals("Sound On", phone.selected(options));
        phone.press(Phone.FIRE);
        assertEquals("Sound Off", phone.selected(options));
        assertEquals(false, phone.get("Game", "soundOn"));
        phone.press(Phone.FIRE);
        assertEquals("Sound On", phone.selected(options));

        phone.inside(MenusTest.class, "spoilProgress");
        // UP and FIRE on the first option open the reset dialog with dialogState 0. The right soft
        // key declines, and record 4 stays 5.
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(0, phone.get("Game", "dialogState"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("5", record("readRecord", 4));
        // Confirming resets record 4 to 1, zeroes the sixteen level scores in record 0 and puts
        // the default table back in record 3.
        phone.press(Phone.FIRE, Phone.FIRE);
        Thread.sleep(300);
        assertEquals("1", record("readRecord", 4));
        assertEquals("0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0", record("readRecord", 0));
        assertTrue(((String) record("readRecord", 3)).startsWith("OSKAR"));

        // The fourth option opens the language list. One DOWN and FIRE pick language 2, whose
        // first main entry reads Gioca, and record 7 saves that choice.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(true, phone.get("Game", "languageOpen"));
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(2, phone.get("Game", "language"));
        assertEquals("Gioca", phone.string(52));
        assertEquals(2, record("readRecordInt", 7));
    }

    /**
     * Writes non-default values into records 4, 0 and 3, so a reset or a restart can be told apart
     * from fresh data.
     */
    static void spoilProgress() {
        Game.saveRecord("5", 4);
        Game.saveRecord("100 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0", 0);
        Game.saveRecord("NOBODY 20000\nNINA 9000\nFELIX 8000\nVERA 7000\nHUGO 6000\nIRIS 5000\nOTTO 4000\nEDNA 3000\nMILO 2000\nRUTH 1000", 3);
    }

    @Test
    public void helpOpensItsThreePages() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        open(3);
        String[] pages = {"helpPage1", "helpPage2", "helpPage3"};
        // Help has three entries, for pages 1 to 3 with texts 89 to 91. After each page the right
        // soft key returns to the top of the list, so page + 1 DOWNs reach the next entry.
        for (int page = 0; page < 3; page++) {
            phone.press(Phone.FIRE);
            assertEquals(true, phone.get("Game", pages[page] + "Open"));
            assertEquals(phone.string(89 + page), phone.selected(phone.get("Game", pages[page])));
            phone.press(Phone.RIGHT_SOFT);
            for (int i = 0; i <= page; i++) {
                phone.press(Phone.DOWN);
            }
        }
    }

    @Test
    public void upToAFirstItemOfSeveralLinesShowsItFromItsFirstLine() throws Exception {
        phone = Phone.start("memory");
        Object list = phone.inside(MenusTest.class, "scrolledList");
        // Moving down to item 1 left itemOffset at 1. Key 15 back to item 0 must show that item
        // from its first line, with firstItem and itemOffset both 0.
        assertEquals(1, phone.get(list, "itemOffset"));
        list.getClass().getMethod("handleKey", int.class).invoke(list, 15);
        assertEquals(0, phone.get(list, "selectedItem"));
        assertEquals(0, phone.get(list, "firstItem"));
        assertEquals(0, phone.get(list, "itemOffset"));
    }

    /**
     * A list six lines high whose first item takes four lines, moved down to the second item.
     */
    static Object scrolledList() {
        // Six rows of the small system font plus one pixel each, so the first item's four lines
        // take up most of the list.
        int height = 6 * (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 1);
        MenuList list = new MenuList(190, height, 1, 2, null, false, 1, 0);
        list.showSelectable(new String[]{"One\nTwo\nThree\nFour", "Five", "Six", "Seven"}, 1);
        list.handleKey(17);
        return list;
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        open(4);
        assertEquals("Drop the balls. Version 1.26.1", phone.selected(phone.get("Game", "aboutPage")));
    }

    @Test
    public void exitAsksAndYesClosesTheMidlet() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        open(5);
        // Yes stops the MIDlet: Config.stopped is set, and frameCount no longer grows over 300 ms.
        // phone is cleared so @After does not stop it a second time.
        assertEquals("Exit the game?", phone.get("Game", "dialogText"));
        phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertEquals(true, phone.get("Config", "stopped"));
        long frames = (Long) phone.get("Game", "frameCount");
        Thread.sleep(300);
        assertEquals(frames, phone.get("Game", "frameCount"));
        phone = null;
    }

    @Test
    public void restartKeepsTheLanguageAndTheTables() throws Exception {
        // The file store lives under ~/.microemulator, so deleting it makes this a first start.
        // The second start then reads back what the first one wrote.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        phone = Phone.start("file");
        phone.toMainMenu(Phone.FIRE);
        phone.inside(MenusTest.class, "spoilProgress");
        phone.stop();
        phone = Phone.start("file");
        Thread.sleep(500);
        // The restart skips the language list and opens on the sound question (screen 0), keeping
        // language 1 from the English choice.
        assertEquals(0, phone.get("Game", "screen"));
        assertEquals(1, phone.get("Game", "language"));
        phone.press(Phone.FIRE);
        phone.waitFor("Game", "screen", 1);
        phone.press(Phone.FIRE);
        phone.waitFor("Game", "screen", 2);
        open(1);
        // The first table shows the NOBODY row planted by spoilProgress.
        phone.press(Phone.FIRE);
        assertTrue(phone.selected(phone.get("Game", "recordNamesList")).startsWith("NOBODY"));
    }

    private static void deleteAll(File file) {
        // listFiles returns null for a plain file or a missing path, which the loop guards
        // against. Children are therefore deleted before their directory.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }
}
