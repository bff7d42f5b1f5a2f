/*
 * Runs the front end of a MIDP game as one shared instance. A screen number picks what paint,
 * update and keyPressed do: 5 is the language list, 0 the sound prompt, 1 the title, 2 the menus,
 * 3 play and 4 loading. Inside screen 2, boolean flags pick the open submenu. Screen changes are
 * only requested through changeScreen. The next update switches to screen 4 and starts run on a
 * loader thread, which frees what the old screen held and loads what the new one needs; update
 * then moves on once run sets loadFinished. Progress, settings and four ten-row record tables live
 * in one record store as numbered text slots. A yes/no dialog can take over painting and keys
 * until it is answered, and one MIDI player loops the current track.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as the Runnable for each loader thread that update starts, and as the PlayerListener of
 * every music player that playMusic creates. commandAction is empty, so commands attached to this
 * object have no effect. Almost all state is static, so it outlives any one screen.
 */
public final class Game implements Runnable, CommandListener, PlayerListener {
   /**
    * Set by the constructor. nextLevel reaches the game board through it, and playMusic registers
    * it as the player listener, so a Game must be constructed before either of those runs.
    */
   public static Game instance;
   /**
    * Shared work vector. Most parsers clear it and then rebind it to the new Vector returned by
    * splitString, so its contents only last until the next such call in this class.
    */
   private static Vector scratchVector = new Vector();
   /**
    * Value in the tenth, last row of each record table, filled in by parseRecords. Tables 0 and 3
    * hold scores; tables 1 and 2 hold minutes and seconds. A finished run is offered name entry
    * only if it beats the matching value.
    */
   public static int table0LastScore;
   public static int table1LastMinutes;
   public static int table2LastMinutes;
   public static int table3LastScore;
   public static int table2LastSeconds;
   private static int table1LastSeconds;
   /**
    * Set when a mode runs out of levels, either in nextLevel or in the level-complete paint for
    * mode 1. It gates the mode 1 best-time check, and both mode 1 exit paths clear it once the
    * result is handled.
    */
   private static boolean levelFinished = false;
   /**
    * The four record tables as displayed. Each has ten newline-separated rows, and each row is a
    * dot-padded name, one space and a value. Index 0 holds mode 0 scores, 1 mode 1 times, 2 mode 2
    * times and 3 mode 3 scores.
    */
   private String[] recordLines = new String[]{"", "", "", ""};
   private Vector rowVector = new Vector();
   /**
    * Scratch arrays for applyRecords. topLines receives the ten raw rows, and topNames and
    * topTimes receive the two halves of each row.
    */
   private String[] topLines = new String[]{" ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
   private String[] topNames = new String[]{" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
   private String[] topTimes = new String[]{" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
   /**
    * One-element arrays, because showScrollable takes a String array. Each holds a whole column,
    * joined by newlines.
    */
   private String[] namesColumn = new String[]{" "};
   private String[] valuesColumn = new String[]{" "};
   /**
    * The four tables as last read from or written to the store. parseRecords copies them into
    * recordLines before reading thresholds from them.
    */
   private static String[] recordStrings = new String[]{"", "", "", ""};
   /**
    * 0 means sound is off. The sound prompt and the sound toggles set 1, and level selection and
    * nextLevel set 2 to 4 by stage, but only while soundOn is true.
    */
   public static int soundState = 0;
   /**
    * Highest stage reached, kept in record slot 1. nextLevel raises it to 2, 3 and 4 at levels 6,
    * 10 and 14. buildMenus turns a stored 0 into 1, and the progress reset sets it back to 1.
    */
   public static int unlockedStage = 3;
   public int counter = 0;
   /**
    * Values 1 to 6 match languageItems[1] to [6], choose the strings file in loadLanguage, and are
    * saved in record slot 7.
    */
   public static int language;
   private static int offset = 0;
   private static String eventLog = "";
   /**
    * update copies the screen being left into previousScreen, which tells run what to free. It
    * also copies the requested screen into nextScreen, which tells run what to load and tells
    * update where to go once loading ends. screen starts at 4, the loading screen.
    */
   public static int previousScreen = -1;
   public static int screen = 4;
   private int nextScreen = -1;
   public static boolean levelWon = false;
   /**
    * Written by the loader thread and read by paint, which is why it is volatile. Each unit is
    * three pixels of the loading bar.
    */
   public static volatile int loadProgress = 0;
   /**
    * Set when the level list cursor rests on, or selects, an entry beyond Field.maxLevelIndex().
    * While it is set, paint blinks strings[81] and strings[61] over the list.
    */
   private boolean lockedLevelSelected = false;
   /**
    * Screen size and centre. They must be assigned before a Game is constructed, because barY,
    * barWidth and the constructor's menu sizes read them at that moment.
    */
   public static int width;
   public static int height;
   public static int centerX;
   public static int centerY;
   public static Font font;
   public static boolean vibrationOn = false;
   public static boolean soundOn = false;
   public static int volume = 100;
   private static MenuList mainMenu;
   private static String[] mainMenuItems;
   public static String[] optionsItems;
   /**
    * Height kept free below the menus. buildMenus sets it to three soft-key heights; the value of
    * 10 only holds until then.
    */
   private int menuOffset = 10;
   // 1 draws text with the system font, 2 with the bitmap font sprite
   public static int textMode = 1;
   /**
    * Read modulo 8 to make text blink. Blinking text is drawn when the remainder is 3 to 7, so it
    * shows in 5 of every 8 counts.
    */
   public static long frameCount;
   /**
    * Entries 0 and 7 are headings and entries 1 to 6 are languages, whose positions match the
    * language values. Both language menus list only entries 1 to 5.
    */
   private static String[] languageItems = new String[]{"Language", "English", "Italiano", "Fran\u00e7ais", "Espa\u00f1ol", "Deutsch", "\u010cesky", "Settings"};
   public static String[] strings;
   private static final Random random = new Random();
   private Sprite titleSprite;
   private Sprite barSprite;
   /**
    * Five groups, five variants and three sizes. Each triple holds imageNames indexes whose
    * imageSizes are 50×50, 35×35 and 20×20. For example, frameMap[0][0] is {39, 70, 103}.
    */
   static int[][][] frameMap;
   private Application game;
   private static boolean hidden = false;
   private static boolean resumeMusic = false;
   private static boolean wasPaused = false;
   /**
    * -1 means off. During play, each update while not paused lowers it by one. On reaching 0 it
    * returns to -1, and in mode 0 it hides the hint except on level 4.
    */
   static int countdown = -1;
   /**
    * -1 when no game is running. Mode 0 has 16 levels and uses score table 0. Mode 1 has 12 levels
    * and ranks lower times in table 1. Modes 2 and 3 never run out of levels in nextLevel; they
    * rank longer times in table 2 and higher scores in table 3.
    */
   static int gameMode = -1;
   /**
    * Set once the quit dialog is answered yes. paint also treats it as an open submenu, so the
    * main menu stops drawing.
    */
   private static boolean quitting = false;
   /**
    * Flags for the submenus and pages of screen 2. paint draws the first set flag in its fixed
    * order, and draws the main menu only when every flag is clear.
    */
   private static boolean optionsOpen = false;
   private static boolean recordsOpen = false;
   private static boolean table0Open = false;
   private static boolean table1Open = false;
   private static boolean table2Open = false;
   private static boolean table3Open = false;
   private boolean aboutOpen = false;
   private boolean helpOpen = false;
   private static boolean playMenuOpen = false;
   private static boolean levelSelectOpen = false;
   private static boolean helpPage1Open = false;
   private static boolean helpPage2Open = false;
   private static boolean helpPage3Open = false;
   private static boolean languageOpen = false;
   private static MenuList recordNamesList;
   private static MenuList helpPage1;
   private static MenuList helpPage2;
   private static MenuList helpPage3;
   private static MenuList aboutPage;
   private MenuList recordValuesList;
   /**
    * The four tables joined by '@'. It is only used while tables are built or saved, and is set to
    * null after a new entry has been stored.
    */
   private static String recordsData;
   /**
    * Sixteen space-separated integers, one per mode 0 level, kept in record slot 0.
    */
   public static String levelScores;
   /**
    * Parsed form of levelScores. The initial tens are replaced by parseLevelData, and nextLevel
    * writes the finished level's score into it.
    */
   public static int[] levelScoreValues = new int[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
   /**
    * Current level number, counted from 1. It is reset to 0 when play returns to the menus.
    */
   static int level = 0;
   static boolean showHint = true;
   static boolean levelCompleteShown = false;
   static String statusText;
   /**
    * The title screen adds one particle per painted frame at x = 1, 13, 25, and so on until x
    * reaches the width. On a 240-pixel screen that gives 20 particles.
    */
   private int particleTimer = 0;
   private int particleX = 1;
   /**
    * Integer arithmetic with height: 320 gives 320 / 7 = 45, then 45 × 5 = 225. This is evaluated
    * when the object is built.
    */
   private final int barY = height / 7 * 5;
   private final int barWidth = width;
   /**
    * Counts update ticks after loading ends, when the screen being left was 1, 2 or 3. The switch
    * happens on the sixth tick.
    */
   private int transitionTicks = 0;
   /**
    * Background handed to Field.setBackground when update leaves the loading screen. update sets
    * it to 0, and run can replace it for screens 1, 2 and 3.
    */
   private int background = -1;
   /**
    * Single-element argument array for showScrollable, reused for whatever page text is being
    * loaded.
    */
   private String[] textBuffer = new String[1];
   /**
    * True while run's body executes. onHide reads it so it does not pause during a load on screen
    * 4.
    */
   private boolean loading = false;
   /**
    * Background number 0 to 4, chosen by selectTheme.
    */
   private static int theme = 0;
   /**
    * Set by changeScreen and consumed by the next update. That update starts the loading screen,
    * so every screen change takes effect one tick later.
    */
   private static boolean screenChangeRequested = false;
   private static int requestedScreen = 0;
   private Thread loaderThread = null;
   private boolean loadFinished = false;
   /**
    * Bitmap font used by drawText when textMode is 2. Most characters use frame number = character
    * code − 32. run loads it on the way to screen 0.
    */
   static Sprite fontSprite;
   /**
    * Each splitString call replaces it with a new Vector, so earlier results held by callers are
    * not disturbed.
    */
   private static Vector splitResult;
   private static Player player;
   private static int currentTrack = 0;
   /**
    * Set by stopMusic so that playerUpdate does not restart a track that was stopped on purpose.
    * The next non-STOPPED player event clears it.
    */
   private static boolean stoppingMusic = false;
   private static boolean musicMuted = false;
   /**
    * Index is the track number passed to playMusic. Track 2, "0.mid", is what the menus and title
    * start.
    */
   private static String[] musicFiles = new String[]{"bg1.mid", "2.mid", "0.mid", "4.mid", "5.mid"};
   private static int requestedTrack;
   static boolean active = true;
   /**
    * Parallel tables indexed by the numbers passed to loadSprite and releaseImage. Each imageSizes
    * row holds frame width and frame height. loadSprite does not read the third column.
    */
   static String[] imageNames;
   private static int[][] imageSizes;
   private static String dialogText;
   // 0 while the dialog is shown, 1 once it was answered, 2 when no dialog is active
   private static int dialogState;
   private static boolean dialogAnswer;
   private static MenuList dialogBox;
   static Sprite softKeys;

   static {
      // imageNames and imageSizes must stay the same length and in the same order, since a single
      // index selects an entry from both.
      imageNames = new String[]{"s_titles_150x42", "s_pass_11x13", "g_tloz_240x320", "g_tlop_240x320", "g_tlon_240x320", "g_tlof_240x320", "g_tloc_240x320", "g_fontgraf_17x18", "g_kulki_21x21", "g_b1_56x57", "g_wybuch_32x34", "g_ez1_50x50", "g_ep1_50x50", "g_en1_50x50", "g_ef1_50x50", "g_ec1_50x50", "g_e1_50x50", "g_dz1_50x50", "g_dp1_50x50", "g_dn1_50x50", "g_df1_50x50", "g_dc1_50x50", "g_d1_50x50", "g_cz1_50x50", "g_cp1_50x50", "g_cn1_50x50", "g_cf1_50x50", "g_cc1_50x50", "g_c1_50x50", "g_bz1_50x50", "g_bp1_50x50", "g_bn1_50x50", "g_bf1_50x50", "g_bc1_50x50", "g_b1_50x50", "g_az1_50x50", "g_ap1_50x50", "g_an1_50x50", "g_af1_50x50", "g_ac1_50x50", "g_b2_40x40", "g_wybuch_24x28", "g_ez2_35x35", "g_ep2_35x35", "g_en2_35x35", "g_ef2_35x35", "g_ec2_35x35", "g_e2_35x35", "g_dz2_35x35", "g_dp2_35x35", "g_dn2_35x35", "g_df2_35x35", "g_dc2_35x35", "g_d2_35x35", "g_cz2_35x35", "g_cp2_35x35", "g_cn2_35x35", "g_cf2_35x35", "g_cc2_35x35", "g_c2_35x35", "g_bz2_35x35", "g_bp2_35x35", "g_bn2_35x35", "g_bf2_35x35", "g_bc2_35x35", "g_b2_35x35", "g_az2_35x35", "g_ap2_35x35", "g_an2_35x35", "g_af2_35x35", "g_ac2_35x35", "g_babelki_39x13", "g_ind2_23x28", "g_icons_30x31", "g_skey_45x18", "g_ez3_20x20", "g_ep3_20x20", "g_en3_20x20", "g_ef3_20x20", "g_ec3_20x20", "g_e3_20x20", "g_dz3_20x20", "g_dp3_20x20", "g_dn3_20x20", "g_df3_20x20", "g_dc3_20x20", "g_d3_20x20", "g_cz3_20x20", "g_cp3_20x20", "g_cn3_20x20", "g_cf3_20x20", "g_cc3_20x20", "g_c3_20x20", "g_bz3_20x20", "g_bp3_20x20", "g_bn3_20x20", "g_bf3_20x20", "g_bc3_20x20", "g_b3_20x20", "g_az3_20x20", "g_ap3_20x20", "g_an3_20x20", "g_af3_20x20", "g_ac3_20x20", "g_strzp_17x13", "g_strz_21x22", "g_obwz_21x21", "g_obwp_21x21", "g_obwn_21x21", "g_obwf_21x21", "g_obwc_21x21", "g_strzp_11x9", "g_strzd_19x15", "g_ind1_15x10", "g_strzalka_5x3_41", "g_strzalka_5x3"};
      imageSizes = new int[][]{{150, 42, -1}, {11, 13, -1}, {240, 320, -1}, {240, 320, -1}, {240, 320, -1}, {240, 320, -1}, {240, 320, -1}, {17, 18, -1}, {21, 21, -1}, {56, 57, -1}, {32, 34, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {40, 40, -1}, {24, 28, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {35, 35, -1}, {39, 13, -1}, {23, 28, -1}, {30, 31, -1}, {45, 18, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {20, 20, -1}, {17, 13, -1}, {21, 22, -1}, {21, 21, -1}, {21, 21, -1}, {21, 21, -1}, {21, 21, -1}, {21, 21, -1}, {11, 9, -1}, {19, 15, -1}, {15, 10, -1}, {5, 3, 41}, {5, 3, -1}};
      dialogText = "";
      dialogState = 2;
   }

   /**
    * Replaces strings with the file for the current language. Values outside 1 to 6 leave strings
    * unchanged. Any failure while reading is swallowed, so strings then keeps its previous
    * contents.
    */
   public static void loadLanguage() {
      try {
         switch (language) {
            case 1:
               strings = Main.readLanguage("/strings_en.mas");
               break;
            case 2:
               strings = Main.readLanguage("/strings_it.mas");
               break;
            case 3:
               strings = Main.readLanguage("/strings_fr.mas");
               break;
            case 4:
               strings = Main.readLanguage("/strings_es.mas");
               break;
            case 5:
               strings = Main.readLanguage("/strings_de.mas");
               break;
            case 6:
               strings = Main.readLanguage("/strings_cz.mas");
               return;
            default:
               return;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Builds the four default record tables and pads each name with dots so the values line up near
    * the right edge. It stores them in record slots 3, 9, 10 and 11 and in recordStrings. textMode
    * is forced to 1 first, so textWidth measures with the system font.
    */
   private static void buildRecordTable() {
      textMode = 1;
      String[] tables = new String[]{"", "", "", ""};
      String[] lines = new String[]{"", "", "", "", "", "", "", "", "", ""};
      String name = "";
      String value = "";
      // Four tables separated by '@', rows separated by newlines, and one space between name and
      // value. The value is always the last word of a row, which parseRecords relies on.
      recordsData = "OSKAR 10000\nNINA 9000\nFELIX 8000\nVERA 7000\nHUGO 6000\nIRIS 5000\nOTTO 4000\nEDNA 3000\nMILO 2000\nRUTH 1000@OSKAR 30:00\nNINA 32:00\nFELIX 34:00\nVERA 36:00\nHUGO 37:00\nIRIS 40:00\nOTTO 42:00\nEDNA 44:00\nMILO 46:00\nRUTH 48:00@OSKAR 05:30\nNINA 05:15\nFELIX 05:00\nVERA 04:45\nHUGO 04:30\nIRIS 04:15\nOTTO 04:00\nEDNA 03:45\nMILO 03:30\nRUTH 03:15@OSKAR 1000\nNINA 900\nFELIX 800\nVERA 700\nHUGO 600\nIRIS 500\nOTTO 400\nEDNA 300\nMILO 200\nRUTH 100";

      for (int table = 0; table < 4; ++table) {
         // The unchanged default string is split again on each pass, and entry number `table` is
         // taken. Splitting that table on newlines gives exactly ten rows, because splitString
         // keeps the text after the last separator.
         scratchVector.removeAllElements();
         scratchVector = splitString(recordsData, "@");
         tables[table] = String.valueOf(scratchVector.elementAt(table));
         scratchVector.removeAllElements();
         scratchVector = splitString(tables[table], "\n");

         for (int row = 0; row < 10; ++row) {
            lines[row] = String.valueOf(scratchVector.elementAt(row));
            Vector parts;
            // splitString returns an empty vector for a row without a space. name and value then
            // keep the previous row's text.
            if ((parts = splitString(lines[row], " ")).size() > 0) {
               name = String.valueOf(parts.elementAt(0));
            }

            if (parts.size() > 1) {
               value = String.valueOf(parts.elementAt(1));
            }

            String joined = (new StringBuffer()).append(name).append(value).toString();
            // A pixel count that only caps the number of loop passes. Each pass adds one dot, and
            // the real stop is the width test below.
            int dots = width - 20 - font.stringWidth(joined);

            // pad the name with dots until the line fills the available width
            for (int i = 0; i < dots; ++i) {
               name = (new StringBuffer()).append(name).append(".").toString();
               joined = (new StringBuffer()).append(joined).append(".").toString();
               // Padding stops once name plus value reach width − 67. On a 240-pixel screen that
               // is 173 pixels, so shorter names get more dots than longer ones.
               if (textWidth(name) + textWidth(value) >= width - 50 - 17) {
                  i = dots;
               }
            }

            if (row == 0) {
               tables[table] = (new StringBuffer()).append(name).append(" ").append(value).toString();
            } else {
               tables[table] = (new StringBuffer()).append(tables[table]).append("\n").append(name).append(" ").append(value).toString();
            }
         }
      }

      // The rejoined form ends with '@'. Every reader splits by '@', and splitString drops the
      // empty tail after the last separator.
      recordsData = (new StringBuffer()).append(tables[0]).append("@").append(tables[1]).append("@").append(tables[2]).append("@").append(tables[3]).append("@").toString();
      // Table 0 goes to slot 3 and tables 1 to 3 to slots 9 to 11. run reads the same slots into
      // recordStrings.
      saveRecord(tables[0], 3);
      saveRecord(tables[1], 9);
      saveRecord(tables[2], 10);
      saveRecord(tables[3], 11);
      recordStrings[0] = tables[0];
      recordStrings[1] = tables[1];
      recordStrings[2] = tables[2];
      recordStrings[3] = tables[3];
      scratchVector.removeAllElements();
      Runtime.getRuntime().gc();
   }

   /**
    * Copies recordStrings into recordLines and reads the last row's value from each table.
    * Splitting a whole table on spaces makes the final piece the tenth value. For example, a last
    * row "RUTH…… 1000" gives 1000, and "…… 48:00" gives 48 minutes and 0 seconds.
    */
   private void parseRecords() {
      scratchVector.removeAllElements();

      for (int i = 0; i < 4; ++i) {
         this.recordLines[i] = recordStrings[i];
      }

      String table = this.recordLines[0];
      scratchVector.removeAllElements();
      table0LastScore = Integer.valueOf(String.valueOf((scratchVector = splitString(table, " ")).lastElement()));
      table = this.recordLines[1];
      scratchVector.removeAllElements();
      // Minutes and seconds come from splitting the last value on ':', so a time must contain
      // exactly one colon.
      String time = String.valueOf((scratchVector = splitString(table, " ")).lastElement());
      scratchVector.removeAllElements();
      table1LastMinutes = Integer.valueOf(String.valueOf((scratchVector = splitString(time, ":")).firstElement()));
      table1LastSeconds = Integer.valueOf(String.valueOf(scratchVector.lastElement()));
      table = this.recordLines[2];
      scratchVector.removeAllElements();
      time = String.valueOf((scratchVector = splitString(table, " ")).lastElement());
      scratchVector.removeAllElements();
      table2LastMinutes = Integer.valueOf(String.valueOf((scratchVector = splitString(time, ":")).firstElement()));
      table2LastSeconds = Integer.valueOf(String.valueOf(scratchVector.lastElement()));
      table = this.recordLines[3];
      scratchVector.removeAllElements();
      table3LastScore = Integer.valueOf(String.valueOf((scratchVector = splitString(table, " ")).lastElement()));
   }

   /**
    * Fills levelScoreValues from the space-separated levelScores. A string with fewer than 16
    * numbers makes elementAt throw, and this method does not catch that.
    */
   private static void parseLevelData() {
      scratchVector.removeAllElements();
      scratchVector = splitString(levelScores, " ");

      for (int i = 0; i < 16; ++i) {
         String value = String.valueOf(scratchVector.elementAt(i));
         levelScoreValues[i] = Integer.valueOf(value);
      }
   }

   /**
    * Rebuilds every menu from the current strings, so it must run after loadLanguage and after
    * softKeys is loaded. run calls it when the title screen is left, and a language change calls
    * it again to redraw the labels. It also stops the music, which is why callers that change the
    * language restart the track afterwards.
    */
   private void buildMenus() {
      String about = strings[36];
      // Only the first "xx.xx.xx" in the about text is replaced by Main.VERSION. Text without the
      // placeholder is stored unchanged.
      String placeholder = "xx.xx.xx";
      int index = about.indexOf(placeholder);
      StringBuffer buffer = new StringBuffer(about);
      if (index != -1) {
         buffer.delete(index, index + placeholder.length());
         buffer.insert(index, Main.VERSION);
      }

      strings[36] = buffer.toString();
      stopMusic(true);
      // readRecordInt gives 0 when slot 1 is missing or not a number, so that case counts as stage
      // 1.
      if ((unlockedStage = readRecordInt(1)) == 0) {
         unlockedStage = 1;
      }

      this.menuOffset = softKeys.getHeight() * 3;
      (Application.playMenu = new MenuList(width - 50, height - softKeys.getHeight() * 3, 1, 2, strings[52], true, 1, 0)).showSelectable(new String[]{strings[37], strings[38], strings[39], strings[42]}, 1);
      (Application.languageMenu = new MenuList(width - 50, height - 20, 1, 2, strings[52], true, 1, 0)).showSelectable(new String[]{languageItems[1], languageItems[2], languageItems[3], languageItems[4], languageItems[5]}, 1);
      Application.languageMenu.titleLines[0] = strings[102];
      Application.languageMenu.titleWrap = true;
      Application.playMenu.itemEnabled[3] = true;
      (Application.helpMenu = new MenuList(width - 50, height - this.menuOffset, 1, 2, strings[3], true, 1, 0)).showSelectable(new String[]{strings[86], strings[87], strings[88]}, 1);
      Application.helpMenu.itemEnabled[3] = true;
      (Application.recordsMenu = new MenuList(width - 50, height - this.menuOffset, 1, 2, strings[2], true, 1, 0)).showSelectable(new String[]{strings[37], strings[38], strings[39], strings[42]}, 1);
      Application.recordsMenu.itemEnabled[3] = true;
      Application.levelMenu = new MenuList(width - 50, height - this.menuOffset, 1, 2, strings[37], true, 1, 0);
      String[] levelNames;
      (levelNames = new String[16])[0] = strings[40];
      levelNames[4] = strings[41];
      levelNames[8] = strings[41];
      levelNames[12] = strings[41];

      for (int i = 1; i <= 3; ++i) {
         levelNames[i] = (new StringBuffer()).append(strings[54]).append(" ").append(i).toString();
      }

      for (int i = 5; i <= 7; ++i) {
         levelNames[i] = (new StringBuffer()).append(strings[54]).append(" ").append(i - 1).toString();
      }

      for (int i = 9; i <= 11; ++i) {
         levelNames[i] = (new StringBuffer()).append(strings[54]).append(" ").append(i - 2).toString();
      }

      for (int i = 13; i <= 15; ++i) {
         levelNames[i] = (new StringBuffer()).append(strings[54]).append(" ").append(i - 3).toString();
      }

      Application.levelMenu.showSelectable(levelNames, 1);

      for (int i = 0; i < 16; ++i) {
         Application.levelMenu.itemEnabled[i] = true;
      }

      (mainMenuItems = new String[6])[0] = strings[52];
      mainMenuItems[1] = strings[2];
      mainMenuItems[2] = strings[103];
      mainMenuItems[3] = strings[3];
      mainMenuItems[4] = strings[4];
      mainMenuItems[5] = strings[7];
      (mainMenu = new MenuList(width - 50, height - this.menuOffset, 1, 2, strings[34], true, 1, 0)).showSelectable(new String[]{strings[52], strings[2], strings[103], strings[3], strings[4], strings[7]}, 1);
      (optionsItems = new String[4])[0] = strings[53];
      optionsItems[3] = strings[102];
      if (soundOn) {
         optionsItems[1] = (new StringBuffer()).append(strings[5]).append(" ").append(strings[8]).toString();
      } else {
         optionsItems[1] = (new StringBuffer()).append(strings[5]).append(" ").append(strings[9]).toString();
      }

      // Entry 2 was never filled. Removing it leaves three options: strings[53], the sound label
      // and strings[102].
      optionsItems = removeArrayItem(optionsItems, 2);
      (Application.optionsMenu = new MenuList(width - 50, height - this.menuOffset, 1, 2, strings[103], true, 1, 0)).showSelectable(optionsItems, 1);
      Application.optionsMenu.itemEnabled[3] = true;
      // On first start run writes "0" into slot 3, and any string shorter than 10 characters is
      // treated as no saved table. In that case the default tables are built and saved before
      // parsing.
      if (recordStrings[0].length() < 10) {
         buildRecordTable();
      }

      this.parseRecords();
      parseLevelData();
   }

   /**
    * In mode 2, wraps the text to the screen width and draws each character as a frame of
    * fontSprite. In mode 1, draws with the system font and the given anchor. The system font path
    * takes no wrapping, and any other mode draws nothing.
    */
   public static void drawText(Graphics graphics, String text, int x, int y, boolean ignoredFlag, int anchor) {
      if (textMode == 2 && text.length() > 0) {
         String[] lines = MenuList.wrapText(text, width, 2, font, fontSprite);

         for (int line = 0; line < lines.length; ++line) {
            String lineText = lines[line];
            // Lines stack by glyph height with a 3-pixel top offset. With 18-pixel frames, the
            // second line starts at y + 21.
            int lineY = y + line * fontSprite.getHeight() + 3;
            boolean digitsOnly = false;
            // digitsOnly is always false here, so this test only requires fontSprite. With no font
            // sprite loaded, every line is skipped.
            if ((fontSprite != null || digitsOnly) && !digitsOnly) {
               Sprite sprite = digitsOnly ? null : fontSprite;
               MenuList.wrapText(lineText, width, 2, font, fontSprite);
               // n glyphs plus one-pixel gaps between them. Five 17-pixel glyphs give 5 × 17 + 4 =
               // 89 pixels.
               int lineWidth = lineText.length() * sprite.getWidth() + lineText.length() - 1;
               int charX = x;
               int charY = lineY;
               // The anchor is applied here by hand to the glyph origin.
               if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
                  charX -= lineWidth;
               }

               if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
                  charX -= lineWidth / 2;
               }

               if (anchor == (Graphics.BASELINE | Graphics.HCENTER)) {
                  charX -= lineWidth / 2;
                  charY -= sprite.getHeight() / 2;
               }

               if (anchor == (Graphics.BOTTOM | Graphics.LEFT)) {
                  charY -= sprite.getHeight();
               }

               if (anchor == (Graphics.BOTTOM | Graphics.RIGHT)) {
                  charX -= lineWidth;
                  charY -= sprite.getHeight();
               }

               for (int i = 0; i < lineText.length(); ++i) {
                  // Lowercase letters are folded to uppercase, and most characters map to code −
                  // 32. For example, 'a' becomes 'A' (65), which maps to frame 33, and a space
                  // maps to frame 0. Ä, ä, Ü and ü have their own frames, 64 and 65.
                  int glyph = lineText.charAt(i);
                  if (digitsOnly) {
                     glyph -= '0';
                     if (glyph < 0 || glyph > 9) {
                        continue;
                     }
                  } else {
                     if (glyph >= 'a' && glyph <= 'z') {
                        glyph -= 'a' - 'A';
                     }

                     // umlauts have their own frames in the bitmap font
                     int special;
                     switch (glyph) {
                        case '\u00c4':
                        case '\u00e4':
                           special = 64;
                           break;
                        case '\u00dc':
                        case '\u00fc':
                           special = 65;
                           break;
                        default:
                           special = -1;
                           break;
                     }

                     if (special == -1) {
                        glyph -= 32;
                     } else {
                        glyph = special;
                     }

                     // Only frames 0 to 66 exist. A character such as '{' (123 − 32 = 91) is
                     // skipped without moving the pen.
                     if (glyph < 0 || glyph > 66) {
                        continue;
                     }
                  }

                  sprite.setPosition(charX, charY);
                  sprite.setFrame(glyph);
                  sprite.paint(graphics);
                  // Each glyph advances by the frame width plus a 1-pixel gap, matching the
                  // lineWidth used for anchoring.
                  charX += sprite.getWidth() + 1;
               }
            }
         }
         return;
      }

      if (textMode == 1) {
         graphics.setFont(font);
         graphics.drawString(text, x, y, anchor);
      }
   }

   /**
    * Width of a string in the current text mode. In mode 2 it counts frame widths only, without
    * the 1-pixel gaps drawText adds, so five 17-pixel glyphs measure 85 while they draw 89 wide.
    * Any other mode throws IllegalArgumentException.
    */
   public static final int textWidth(String text) {
      switch (textMode) {
         case 1:
            return font.stringWidth(text);
         case 2:
            return fontSprite.getWidth() * text.length();
         default:
            throw new IllegalArgumentException("Niepoprawny argument");
      }
   }

   /**
    * Requires the static width and height to be set already. It loads the soft-key, bar and
    * indicator sprites, fills frameMap and creates the Application. It builds the language menu
    * used by screen 5 with a literal "Language" title, because it does not read strings.
    */
   public Game() {
      softKeys = loadSprite(73);
      instance = this;
      (frameMap = new int[5][5][3])[0] = new int[][]{{39, 70, 103}, {38, 69, 102}, {37, 68, 101}, {36, 67, 100}, {35, 66, 99}};
      frameMap[1] = new int[][]{{33, 64, 97}, {32, 63, 96}, {31, 62, 95}, {30, 61, 94}, {29, 60, 93}};
      frameMap[2] = new int[][]{{27, 58, 91}, {26, 57, 90}, {25, 56, 89}, {24, 55, 88}, {23, 54, 87}};
      frameMap[3] = new int[][]{{21, 52, 85}, {20, 51, 84}, {19, 50, 83}, {18, 49, 82}, {17, 48, 81}};
      frameMap[4] = new int[][]{{15, 46, 79}, {14, 45, 78}, {13, 44, 77}, {12, 43, 76}, {11, 42, 75}};
      Assets.getImage(imageNames[7]);
      (Application.languageMenu = new MenuList(width - 50, height - 93, 1, 2, "Language", false, 1, 0)).showSelectable(new String[]{languageItems[1], languageItems[2], languageItems[3], languageItems[4], languageItems[5]}, 1);
      Application.languageMenu.itemEnabled[5] = true;
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.game = new Application(0);
      this.barSprite = loadSprite(1);
      this.barSprite.setFrame(0);
      // Initial bar position, one tenth of the width in. run repositions the bar when the title
      // screen loads, and paint does so again on the loading screen.
      this.barSprite.setPosition(width / 10, this.barY - this.barSprite.getHeight());
      Field.smallIndicator = loadSprite(113);
      Field.largeIndicator = loadSprite(72);
   }

   public final void commandAction(Command command, Displayable displayable) {
   }

   /**
    * Called when the display goes into the background. It stops music and drops held direction and
    * fire keys. It marks that the next key press should restart the track, and it remembers
    * whether play was already paused before pausing it.
    */
   public final void onHide() {
      eventLog = (new StringBuffer()).append(eventLog).append("hide_").toString();
      stopMusic(true);
      eventLog = (new StringBuffer()).append(eventLog).append("audioOff_").toString();
      hidden = true;
      Application.leftPressed = false;
      Application.rightPressed = false;
      Application.firePressed = false;
      resumeMusic = true;
      if (Application.paused) {
         wasPaused = true;
      } else {
         // Overlay 0 on a paused game is the plain pause state. paint shows the left soft key for
         // it on screen 3.
         Application.overlay = 0;
         wasPaused = false;
      }

      // Pauses unless a load is running on the loading screen. The loader thread keeps going
      // either way.
      if (!this.loading || screen != 4) {
         Application.paused = true;
      }
   }

   /**
    * Pauses again on return, but only if a hide was seen. A show without a preceding hide leaves
    * the pause state alone.
    */
   public static void onShow() {
      eventLog = (new StringBuffer()).append(eventLog).append("show_").toString();
      if (hidden) {
         Application.paused = true;
         hidden = false;
      }
   }

   /**
    * One game tick. It handles a dialog answer, updates the current screen, and runs the two-step
    * screen change: start a load when one is requested, then switch screens when the load ends.
    * Exceptions are printed and swallowed, so a failing tick does not stop the loop.
    */
   public final void update() {
      try {
         // The answer is matched by the dialog text. Yes to strings[13] stops the application, and
         // yes to strings[55] resets progress. Either way the dialog closes and the rest of the
         // tick is skipped.
         if (dialogState == 1) {
            if (dialogText.indexOf(strings[13]) != -1 && dialogAnswer) {
               Config.stopped = dialogAnswer;
               quitting = true;
            } else if (dialogText.indexOf(strings[55]) != -1 && dialogAnswer) {
               // Writes the same values as the first-start block in run into slots 0 to 6,
               // rebuilds and saves the default tables, then reparses them. Slots 7 (language) and
               // 8 (vibration) are kept.
               levelScores = "0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0";
               saveRecord("0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0", 0);
               unlockedStage = 1;
               saveRecord("1", 1);
               saveRecord("1", 2);
               saveRecord("0", 3);
               saveRecord("1", 4);
               saveRecord("0", 5);
               saveRecord("0", 6);
               buildRecordTable();
               this.parseRecords();
               parseLevelData();
               Field.skill = readRecordInt(2);
            }

            dialogState = 2;
            return;
         }

         switch (screen) {
            case 1:
            case 2:
            case 4:
               Field.update();
               break;
            case 3:
               // The decrement only happens while the countdown is running and play is not paused.
               // Paused time therefore does not count down.
               if (countdown != -1 && !Application.paused && --countdown == 0) {
                  countdown = -1;
                  if (gameMode == 0 && level != 4) {
                     showHint = false;
                  }
               }

               Field.update();
               this.game.update();
               break;
            default:
               break;
         }

         // Moves to the loading screen and starts a loader thread. Leaving the title or play shows
         // background 0 while loading. Leaving the menus shows the theme of the game about to
         // start, because the play choices set gameMode and level together with the change
         // request. Other screens keep the current background.
         if (screenChangeRequested) {
            this.loadFinished = false;
            this.transitionTicks = 0;
            loadProgress = 0;
            previousScreen = screen;
            screen = 4;
            this.background = 0;
            Field.transitioning = true;
            if (previousScreen != 1 && previousScreen != 3) {
               if (previousScreen == 2) {
                  selectTheme();
                  Field.setBackground(theme);
               }
            } else {
               Field.setBackground(0);
            }

            this.nextScreen = requestedScreen;
            // A new thread per change. run ends by setting loadFinished, which the block below
            // waits for.
            this.loaderThread = new Thread(this);
            this.loaderThread.start();
            screenChangeRequested = false;
         }

         // From screens other than 1, 2 and 3 the switch is immediate. From those three, update
         // waits six ticks after loading ends, so the loading screen stays visible for a moment.
         // In both cases the background chosen by run is applied.
         if (this.loadFinished) {
            if (previousScreen != 2 && previousScreen != 3 && previousScreen != 1) {
               Field.transitioning = false;
               this.loadFinished = false;
               Field.setBackground(this.background);
               screen = this.nextScreen;
            } else {
               ++this.transitionTicks;
               if (this.transitionTicks == 6) {
                  Field.transitioning = false;
                  this.loadFinished = false;
                  Field.setBackground(this.background);
                  screen = this.nextScreen;
                  return;
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Called when a level is won. It saves the mode 0 score for that level, or the mode 1 resume
    * point and score. Then it either starts the next level or, when the mode has no more levels,
    * shows the end overlay.
    */
   private static void nextLevel() {
      if (gameMode == 0) {
         int slot;
         // A level of 3 writes index 2. Any level above 15 is clamped to 15, so it writes index
         // 14.
         if (level > 15) {
            slot = 15;
         } else {
            slot = level;
         }

         levelScoreValues[slot - 1] = Progress.levelScore;
         levelScores = String.valueOf(levelScoreValues[0]);

         for (int i = 1; i < 16; ++i) {
            levelScores = (new StringBuffer()).append(levelScores).append(" ").append(String.valueOf(levelScoreValues[i])).toString();
         }

         saveRecord(levelScores, 0);
      }

      if (gameMode == 1) {
         int next;
         // Slot 4 stores the level to resume from, one past the current level and at most 12. Slot
         // 5 stores the running score.
         if (level > 12) {
            next = 12;
         } else {
            next = level + 1;
         }

         saveRecord(String.valueOf(next), 4);
         saveRecord(String.valueOf(Progress.score), 5);
      }

      // Mode 0 advances while level < 16, and mode 1 while level < 12. Other modes always advance.
      // For example, in mode 0 level 15 goes on to 16, and winning level 16 leads to the end
      // overlay.
      if (gameMode == 0 && level < 16 || gameMode == 1 && level < 12 || gameMode != 0 && gameMode != 1) {
         ++level;
         Field.loadLayout(Field.layout);
         selectTheme();
         Field.setBackground(theme);
         if (gameMode != 1 && gameMode != 0) {
            instance.game.board.reset();
         } else {
            instance.game.board.reset();
            // In mode 0, arriving at level 6, 10 or 14 selects music state 2, 3 or 4 and raises
            // and saves unlockedStage if it is lower. Application.stageUnlocked then runs for each
            // of these levels.
            if (gameMode == 0 && (level == 6 || level == 10 || level == 14 || level == 18)) {
               if (level == 6) {
                  if (soundOn) {
                     soundState = 2;
                  }

                  if (unlockedStage < 2) {
                     unlockedStage = 2;
                     saveRecord(Integer.toString(2), 1);
                     Application.pauseItems[2] = (new StringBuffer()).append(strings[5]).append(" Rock").toString();
                  }
               }

               if (level == 10) {
                  if (soundOn) {
                     soundState = 3;
                  }

                  if (unlockedStage < 3) {
                     unlockedStage = 3;
                     saveRecord(Integer.toString(3), 1);
                  }
               }

               if (level == 14) {
                  if (soundOn) {
                     soundState = 4;
                  }

                  if (unlockedStage < 4) {
                     unlockedStage = 4;
                     saveRecord(Integer.toString(4), 1);
                  }
               }

               Application.stageUnlocked();
            }
         }

         levelCompleteShown = false;
         levelWon = false;
         if (gameMode == 0 || gameMode == 1) {
            // Message 62 announces a bonus level and 61 any other level. The timer and state are
            // reset so the message starts from the beginning.
            if (isBonusLevel()) {
               Application.messageIndex = 62;
            } else {
               Application.messageIndex = 61;
            }

            Application.messageTimer = 0;
            Application.messageState = -1;
            return;
         }
      } else {
         // No levels remain. Overlay 18 shows the end message, and levelFinished lets the mode 1
         // time check run when the player moves on.
         Application.overlay = 18;
         levelFinished = true;
         Application.paused = true;
         levelCompleteShown = false;
         levelWon = false;
      }
   }

   /**
    * True only in mode 0 on levels 5, 9 and 13. selectTheme gives those same levels theme 4.
    */
   static final boolean isBonusLevel() {
      if (gameMode == 0 && (level == 5 || level == 9 || level == 13)) {
         return true;
      }
      return false;
   }

   /**
    * Draws one frame. An open dialog replaces everything except the game background. Otherwise the
    * current screen is drawn, then the soft keys. textMode is reset to 1 before each screen,
    * because several branches switch it to 2.
    */
   public final void paint(Graphics graphics) {
      try {
         Field.prepare(graphics);
         // While the dialog is shown, the soft-key labels strings[11] and [12] sit in the bottom
         // corners. The box is centred horizontally a quarter of the way down.
         if (dialogState == 0) {
            textMode = 1;
            if (screen == 3 || screen == 2) {
               Field.drawBackground(graphics);
            }

            graphics.setColor(0xffffffff);
            drawText(graphics, strings[11], 1, height - 1, false, Graphics.BOTTOM | Graphics.LEFT);
            drawText(graphics, strings[12], width - 1, height - 1, false, Graphics.BOTTOM | Graphics.RIGHT);
            dialogBox.paint(graphics, (width - dialogBox.getFullWidth()) / 2, height / 4);
            return;
         }

         graphics.setFont(font);
         graphics.setColor(0xffffff);
         textMode = 1;
         switch (screen) {
            case 0:
               graphics.setColor(0xffffffff);
               graphics.fillRect(0, 0, width, height);
               graphics.setColor(0xff000000);
               textMode = 1;
               drawText(graphics, strings[11], 1, height - 1, false, Graphics.BOTTOM | Graphics.LEFT);
               drawText(graphics, strings[12], width - 1, height - 1, false, Graphics.BOTTOM | Graphics.RIGHT);
               textMode = 1;
               drawText(graphics, strings[14], centerX, height / 3, false, Graphics.BASELINE | Graphics.HCENTER);
               break;
            case 1: {
               Field.drawBackground(graphics);
               this.titleSprite.paint(graphics);
               graphics.setColor(0xffffffff);
               // The white rectangles mask the background everywhere except the title picture and
               // a strip around the loading bar. The same masks are repeated on the loading screen
               // below.
               graphics.fillRect(0, this.barY, this.barWidth, 40);
               graphics.fillRect(0, 0, width, height / 8);
               graphics.fillRect(0, 0, 5, 50);
               graphics.fillRect(width - 5, 0, 5, 50);
               graphics.fillRect(0, height / 8 + this.titleSprite.getHeight(), width, 20);
               graphics.fillRect(0, height / 8, (width - this.titleSprite.getWidth()) / 2, this.barY + this.barSprite.getHeight() - height / 8);
               graphics.fillRect(width - (width - this.titleSprite.getWidth()) / 2, height / 8, width, this.barY + this.barSprite.getHeight() - height / 8);
               graphics.fillRect((width - this.titleSprite.getWidth()) / 2, height / 8 + this.titleSprite.getHeight(), width, this.barY + this.barSprite.getHeight() - (height / 8 + this.titleSprite.getHeight()));
               graphics.fillRect(0, this.barY + this.barSprite.getHeight(), width / 5 - this.barSprite.getWidth(), height);
               graphics.fillRect(4 * width / 5 + this.barSprite.getWidth(), this.barY + this.barSprite.getHeight(), width, height);
               graphics.fillRect(width / 5 - this.barSprite.getWidth(), this.barY + (this.barSprite.getHeight() << 1), width, height);
               ++this.particleTimer;
               // particleTimer is raised just before this test, so it is at least 1 on every
               // frame. One particle is therefore added per frame until particleX reaches the
               // width.
               if (this.particleX < width && this.particleTimer >= 1) {
                  this.particleTimer = 0;
                  Application.particles.addElement(new Particle(this.particleX, 30));
                  this.particleX += 12;
               }

               for (int i = 0; i < Application.particles.size(); ++i) {
                  Particle particle;
                  (particle = (Particle) Application.particles.elementAt(i)).draw(graphics);
                  if (particle.life == 0) {
                     Application.particles.removeElementAt(i);
                     --i;
                  }
               }

               String[] lines = MenuList.wrapText(strings[92], width - 40, 1, font, fontSprite);
               if (frameCount % 8L > 2L) {
                  graphics.setColor(0xff000000);

                  for (int i = 0; i < lines.length; ++i) {
                     drawText(graphics, lines[i], width - 4, height - font.getHeight() * (lines.length - i) - 6, false, Graphics.TOP | Graphics.RIGHT);
                  }
               }
               break;
            }
            case 2:
               Field.drawBackground(graphics);
               graphics.setColor(0xffffffff);
               // The main menu shows only when no submenu flag is set. Otherwise the checks below
               // draw the first open one.
               if (!optionsOpen && !languageOpen && !quitting && !this.helpOpen && !this.aboutOpen && !recordsOpen && !playMenuOpen && !levelSelectOpen && !helpPage1Open && !helpPage2Open && !helpPage3Open && !table0Open && !table1Open && !table2Open && !table3Open) {
                  mainMenu.paint(graphics, width / 2 - mainMenu.getFullWidth() / 2, Application.menuY);
                  break;
               }

               if (recordsOpen) {
                  Application.recordsMenu.paint(graphics, width / 2 - Application.recordsMenu.getFullWidth() / 2, Application.menuY);
                  break;
               }

               if (optionsOpen) {
                  Application.optionsMenu.paint(graphics, width / 2 - Application.recordsMenu.getFullWidth() / 2, Application.menuY);
                  break;
               }

               if (this.aboutOpen) {
                  aboutPage.paint(graphics, width / 2 - recordNamesList.getFullWidth() / 2, Application.menuY);
                  break;
               }

               // Both record lists are drawn at the same position. Each table flag draws the same
               // pair, whose contents applyRecords last loaded.
               if (table0Open) {
                  recordNamesList.paint(graphics, width / 2 - recordNamesList.getFullWidth() / 2, Application.menuY);
                  this.recordValuesList.paint(graphics, width / 2 - recordNamesList.getFullWidth() / 2, Application.menuY);
                  break;
               }

               if (table1Open) {
                  recordNamesList.paint(graphics, width / 2 - recordNamesList.getFullWidth() / 2, Application.menuY);
                  this.recordValuesList.paint(graphics, width / 2 - recordNamesList.getFullWidth() / 2, Application.menuY);
                  break;
               }

               if (table2Open) {
                  recordNamesList.paint(graphics, width / 2 - recordNamesList.getFullWidth() / 2, Application.menuY);
                  this.recordValuesList.paint(graphics, width / 2 - recordNamesList.getFullWidth() / 2, Application.menuY);
                  break;
               }

               if (table3Open) {
                  recordNamesList.paint(graphics, width / 2 - recordNamesList.getFullWidth() / 2, Application.menuY);
                  this.recordValuesList.paint(graphics, width / 2 - recordNamesList.getFullWidth() / 2, Application.menuY);
                  break;
               }

               if (helpPage1Open) {
                  helpPage1.paint(graphics, width / 2 - recordNamesList.getFullWidth() / 2, Application.menuY);
                  break;
               }

               if (helpPage3Open) {
                  helpPage3.paint(graphics, width / 2 - recordNamesList.getFullWidth() / 2, Application.menuY);
                  break;
               }

               if (helpPage2Open) {
                  helpPage2.paint(graphics, width / 2 - recordNamesList.getFullWidth() / 2, Application.menuY);
                  break;
               }

               if (this.helpOpen) {
                  Application.helpMenu.paint(graphics, width / 2 - Application.helpMenu.getFullWidth() / 2, Application.menuY);
                  break;
               }

               if (languageOpen) {
                  Application.languageMenu.paint(graphics, width / 2 - Application.languageMenu.getFullWidth() / 2, Application.menuY);
                  break;
               }

               if (playMenuOpen) {
                  Application.playMenu.paint(graphics, width / 2 - mainMenu.getFullWidth() / 2, Application.menuY);
                  break;
               }

               if (levelSelectOpen) {
                  Application.levelMenu.paint(graphics, width / 2 - mainMenu.getFullWidth() / 2, Application.menuY);
                  // The locked-level lines blink between the list and the bottom. messageIndex is
                  // only used here to pick strings 81 and then 61.
                  if (this.lockedLevelSelected) {
                     textMode = 2;
                     Application.messageIndex = 81;
                     String firstLine = strings[Application.messageIndex];
                     if (frameCount % 8L > 2L) {
                        drawText(graphics, firstLine, width / 2, height / 2 - 20, false, Graphics.TOP | Graphics.HCENTER);
                     }

                     Application.messageIndex = 61;
                     String secondLine = strings[Application.messageIndex];
                     if (frameCount % 8L > 2L) {
                        drawText(graphics, secondLine, width / 2, height / 2 - 40, false, Graphics.TOP | Graphics.HCENTER);
                     }
                  }
               }
               break;
            case 3:
               Field.drawBackground(graphics);
               // statusText is drawn in the bitmap font at the bottom left while play runs, and
               // hidden while paused.
               if (screen != 4 && statusText != null && (!Application.paused || screen == 2)) {
                  textMode = 2;
                  drawText(graphics, statusText, 1, height - fontSprite.getHeight() - 4, false, Graphics.TOP | Graphics.LEFT);
               }

               // A won level stops and pauses the game. It picks strings[46] for levels below 16,
               // strings[100] at 16, and strings[101] for mode 1 at level 12. Overlay 20 is used
               // when more levels follow. Otherwise overlay 18 is used and the flag is cleared
               // here, since no next level will be started.
               if (levelCompleteShown) {
                  Application.running = false;
                  Application.finished = true;
                  Application.paused = true;
                  if (level < 16) {
                     Application.messageBox.setItems(new String[]{strings[46]});
                  } else if (level == 16) {
                     Application.messageBox.setItems(new String[]{strings[100]});
                  }

                  if (gameMode == 1 && level == 12) {
                     Application.messageBox.setItems(new String[]{strings[101]});
                  }

                  if (gameMode == 0 && level < 16 || gameMode == 1 && level < 12 || gameMode != 0 && gameMode != 1) {
                     Application.overlay = 20;
                  } else {
                     if (gameMode == 1) {
                        levelFinished = true;
                     }

                     Application.overlay = 18;
                     levelCompleteShown = false;
                  }

                  if (gameMode == 0 && level < 16 || gameMode == 1 && level < 12 || gameMode != 0 && gameMode != 1) {
                     Application.overlay = 20;
                  } else {
                     if (gameMode == 1) {
                        levelFinished = true;
                     }

                     Application.overlay = 18;
                     levelCompleteShown = false;
                  }
               }

               this.game.paint(graphics);
               break;
            case 4: {
               // The loading screen draws only when heading to the menus or to play. Other
               // transitions leave the previous frame on screen.
               if (requestedScreen != 2 && requestedScreen != 3) {
                  break;
               }

               // loadProgress × 3 pixels are revealed. Leaving the title on first start, run adds
               // up to 31 units (93 pixels), or 22 units (66 pixels) once records exist. For other
               // loads the value stays 0, so the bar stays covered until loading finishes.
               int progressWidth = loadProgress * 3;
               Field.drawBackground(graphics);
               this.titleSprite.paint(graphics);
               this.barSprite.setFrame(0);
               this.barSprite.setPosition(width / 5 - this.barSprite.getWidth(), this.barY + this.barSprite.getHeight());
               this.barSprite.paint(graphics);
               this.barSprite.setFrame(2);
               this.barSprite.setPosition(4 * width / 5, this.barY + this.barSprite.getHeight());
               this.barSprite.paint(graphics);
               // Number of whole middle pieces between the caps. With a 240-pixel width and
               // 11-pixel frames: (240 − 2 × 37 − 22) / 11 = 13. The extra piece drawn after the
               // loop closes the gap before the right cap.
               int pieces = (width - (width / 5 - this.barSprite.getWidth() << 1) - 2 * this.barSprite.getWidth()) / this.barSprite.getWidth();

               for (int i = 0; i < pieces; ++i) {
                  this.barSprite.setFrame(1);
                  this.barSprite.setPosition(width / 5 + this.barSprite.getWidth() * i, this.barY + this.barSprite.getHeight());
                  this.barSprite.paint(graphics);
               }

               this.barSprite.setFrame(1);
               this.barSprite.setPosition(4 * width / 5 - this.barSprite.getWidth(), this.barY + this.barSprite.getHeight());
               this.barSprite.paint(graphics);
               if (!this.loadFinished) {
                  // Covers the unrevealed part of the bar with the colour last set, which is white
                  // from the start of paint.
                  graphics.fillRect(progressWidth, this.barY, width - progressWidth, 40);
               }

               graphics.setColor(0xffffffff);
               graphics.fillRect(0, 0, width, height / 8);
               graphics.fillRect(0, height / 8, (width - this.titleSprite.getWidth()) / 2, this.barY + this.barSprite.getHeight() - height / 8);
               graphics.fillRect(width - (width - this.titleSprite.getWidth()) / 2, height / 8, width, this.barY + this.barSprite.getHeight() - height / 8);
               graphics.fillRect((width - this.titleSprite.getWidth()) / 2, height / 8 + this.titleSprite.getHeight(), width, this.barY + this.barSprite.getHeight() - (height / 8 + this.titleSprite.getHeight()));
               graphics.fillRect(0, this.barY + this.barSprite.getHeight(), width / 5 - this.barSprite.getWidth(), height);
               graphics.fillRect(4 * width / 5 + this.barSprite.getWidth(), this.barY + this.barSprite.getHeight(), width, height);
               graphics.fillRect(width / 5 - this.barSprite.getWidth(), this.barY + (this.barSprite.getHeight() << 1), width, height);
               break;
            }
            case 5:
               graphics.setColor(0xffffffff);
               graphics.fillRect(0, 0, width, height);
               // Screen 5 draws black text on white. The menu's text colour is restored to white
               // afterwards, because the same menu object is reused elsewhere.
               Application.languageMenu.textColor = 0xff000000;
               Application.languageMenu.paint(graphics, width / 2 - Application.languageMenu.getFullWidth() / 2, Application.menuY);
               Application.languageMenu.textColor = 0xffffffff;
               break;
            default:
               break;
         }

         // Frame 2 at the bottom right is shown whenever a submenu or page of screen 2 is open.
         if (screen == 2 && (languageOpen || this.helpOpen || this.aboutOpen || recordsOpen || optionsOpen || playMenuOpen || levelSelectOpen || helpPage1Open || helpPage2Open || helpPage3Open || table0Open || table1Open || table2Open || table3Open)) {
            textMode = 2;
            softKeys.setFrame(2);
            softKeys.setPosition(width - softKeys.getWidth(), height - softKeys.getHeight());
            softKeys.paint(graphics);
         }

         // Frame 0 at the bottom left is shown on screen 5, on screen 2 unless a record table,
         // help page or about page is open, and during play while paused with overlay 0.
         if (screen == 5 || screen == 2 && !table0Open && !table1Open && !table2Open && !table3Open && !this.aboutOpen && !helpPage3Open && !helpPage2Open && !helpPage1Open || screen == 3 && Application.paused && Application.overlay == 0) {
            textMode = 2;
            softKeys.setFrame(0);
            softKeys.setPosition(0, height - softKeys.getHeight());
            softKeys.paint(graphics);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Routes keys by screen and open submenu. Codes 15 and 17 and the keypad's 2 and 8 scroll, 19,
    * 21 and keypad 5 select, and 20 goes back.
    */
   public final void keyPressed(int key) {
      try {
         // Keypad 1 and 3 shift offset by 10.
         if (key == Canvas.KEY_NUM1) {
            offset -= 10;
         }

         if (key == Canvas.KEY_NUM3) {
            offset += 10;
         }

         // The first key after onHide restarts the last track.
         if (resumeMusic) {
            resumeMusic = false;
            playMusic(-1);
         }

         // While the dialog is shown, 19 and 21 answer yes and leave the result for update to act
         // on. Key 20 closes it at once as no. Other keys are ignored.
         if (dialogState == 0) {
            if (key == 21 || key == 19) {
               dialogAnswer = true;
               dialogState = 1;
               return;
            }

            if (key == 20) {
               dialogAnswer = false;
               dialogState = 2;
               return;
            }
         } else {
            screens:
            switch (screen) {
               // Select keys turn sound on and back turns it off. Both then request the title
               // screen, and any other key is ignored.
               case 0:
                  switch (key) {
                     case 19:
                     case 21:
                     case Canvas.KEY_NUM5:
                        soundOn = true;
                        soundState = 1;
                        changeScreen(1);
                        break;
                     case 20:
                        soundState = 0;
                        soundOn = false;
                        changeScreen(1);
                        return;
                     default:
                        return;
                  }
                  break;
               case 1:
                  // Any key on the title requests the menus.
                  changeScreen(2);
                  return;
               case 2:
                  if (!languageOpen && !this.helpOpen && !this.aboutOpen && !recordsOpen && !optionsOpen && !playMenuOpen && !levelSelectOpen && !helpPage1Open && !helpPage2Open && !helpPage3Open && !table0Open && !table1Open && !table2Open && !table3Open) {
                     switch (key) {
                        case 15:
                        case Canvas.KEY_NUM2:
                           mainMenu.handleKey(key);
                           break;
                        case 17:
                        case Canvas.KEY_NUM8:
                           mainMenu.handleKey(key);
                           break;
                        case 19:
                        case 21:
                        case Canvas.KEY_NUM5:
                           // The selected entry is identified by searching its text for each
                           // localized label in turn. Changing a menu label or the order of these
                           // tests changes which action runs.
                           if (mainMenu.getSelectedText().indexOf(strings[52]) != -1) {
                              playMenuOpen = true;
                              Application.playMenu.setPosition(0);
                              break;
                           }

                           if (mainMenu.getSelectedText().indexOf(strings[103]) != -1) {
                              optionsOpen = true;
                              Application.optionsMenu.setPosition(0);
                              break;
                           }

                           if (mainMenu.getSelectedText().indexOf(strings[1]) != -1) {
                              if (mainMenu.itemEnabled[mainMenu.selectedItem]) {
                                 break;
                              }
                              return;
                           }

                           if (mainMenu.getSelectedText().indexOf(strings[2]) != -1) {
                              this.textBuffer[0] = this.recordLines[0];
                              recordNamesList.showScrollable(this.textBuffer, 1);
                              recordNamesList.titleLines[0] = strings[2];
                              recordsOpen = true;
                              break;
                           }

                           if (mainMenu.getSelectedText().indexOf(strings[3]) != -1) {
                              this.textBuffer[0] = strings[35];
                              recordNamesList.titleLines[0] = strings[3];
                              recordNamesList.showScrollable(this.textBuffer, 4);
                              this.helpOpen = true;
                              break;
                           }

                           if (mainMenu.getSelectedText().indexOf(strings[102]) != -1) {
                              Application.languageMenu.setPosition(0);
                              languageOpen = true;
                              break;
                           }

                           if (mainMenu.getSelectedText().indexOf(strings[4]) != -1) {
                              this.textBuffer[0] = strings[36];
                              aboutPage.titleLines[0] = strings[4];
                              aboutPage.showScrollable(this.textBuffer, 4);
                              this.aboutOpen = true;
                              break;
                           }

                           if (mainMenu.getSelectedText().indexOf(strings[5]) != -1) {
                              // soundState toggles between 0 and 1. Turning sound on stops any
                              // player and starts track 2. The selection is saved and restored
                              // around setItems.
                              if (++soundState > 1) {
                                 soundState = 0;
                              }

                              if (soundState == 0) {
                                 soundOn = false;
                                 mainMenuItems[3] = (new StringBuffer()).append(strings[5]).append(" ").append(strings[9]).toString();
                                 stopMusic(true);
                              }

                              if (soundState == 1) {
                                 soundOn = true;
                                 stopMusic(true);
                                 playMusic(2);
                                 mainMenuItems[3] = (new StringBuffer()).append(strings[5]).append(" On").toString();
                              }

                              int selected = mainMenu.selectedItem;
                              mainMenu.setItems(mainMenuItems);
                              mainMenu.setPosition(selected);
                              break;
                           }

                           if (mainMenu.getSelectedText().indexOf(strings[6]) != -1) {
                              vibrationOn = !vibrationOn;
                              mainMenuItems = removeArrayItem(mainMenuItems, 4);
                              int selected = mainMenu.selectedItem;
                              mainMenu.setItems(mainMenuItems);
                              mainMenu.setPosition(selected);
                              break;
                           }

                           // Opens the yes/no dialog with the quit question. The answer is acted
                           // on in update.
                           if (mainMenu.getSelectedText().indexOf(strings[7]) != -1) {
                              dialogText = strings[13];
                              dialogState = 0;
                              dialogBox.setItems(new String[]{strings[13]});
                              break;
                           }

                           if (mainMenu.getSelectedText().indexOf(strings[53]) != -1) {
                              dialogText = strings[55];
                              dialogState = 0;
                              dialogBox.setItems(new String[]{strings[55]});
                              dialogText = strings[55];
                              dialogState = 0;
                              dialogBox.setItems(new String[]{strings[55]});
                           }
                           return;
                        default:
                           return;
                     }
                     break;
                  }

                  if (playMenuOpen) {
                     switch (key) {
                        case 15:
                        case Canvas.KEY_NUM2:
                           Application.playMenu.handleKey(key);
                           break;
                        case 17:
                        case Canvas.KEY_NUM8:
                           Application.playMenu.handleKey(key);
                           break;
                        case 19:
                        case 21:
                        case Canvas.KEY_NUM5:
                           switch (Application.playMenu.selectedItem) {
                              case 0: {
                                 // Enables entries while levelIds[n] − 1 is within
                                 // Field.maxLevelIndex(), then disables from that count onward,
                                 // but never before entry 2. For example, if three ids qualify,
                                 // entries 3 to 15 are disabled. If only one does, entry 1 keeps
                                 // whatever state it had.
                                 int maxLevel = Field.maxLevelIndex();
                                 Application.levelMenu.selectedItem = maxLevel;
                                 int enabled;
                                 for (enabled = 0; Application.levelIds[enabled] - 1 <= maxLevel && enabled < Application.levelMenu.itemEnabled.length; ++enabled) {
                                    Application.levelMenu.itemEnabled[enabled] = true;
                                 }

                                 for (int i = enabled >= 2 ? enabled : 2; i < Application.levelMenu.itemEnabled.length; ++i) {
                                    Application.levelMenu.itemEnabled[i] = false;
                                 }

                                 int selected = Application.levelMenu.selectedItem;
                                 Application.levelMenu.setPosition(selected);
                                 levelSelectOpen = true;
                                 playMenuOpen = false;
                                 break;
                              }
                              // Mode 1 resumes from Field.savedLevel(), capped at 12. changeScreen
                              // only raises a flag, so setting level afterwards still happens
                              // before run or update use it.
                              case 1:
                                 gameMode = 1;
                                 Progress.score = 0;
                                 changeScreen(3);
                                 if ((level = Field.savedLevel()) > 12) {
                                    level = 12;
                                 }

                                 statusText = strings[56];
                                 Application.playMenu.selectedItem = 3;
                                 playMenuOpen = false;
                                 break;
                              case 2:
                                 gameMode = 2;
                                 changeScreen(3);
                                 level = 1;
                                 statusText = strings[56];
                                 playMenuOpen = false;
                                 break;
                              case 3:
                                 gameMode = 3;
                                 changeScreen(3);
                                 level = 1;
                                 statusText = strings[56];
                                 playMenuOpen = false;
                                 return;
                              default:
                                 return;
                           }
                           break;
                        case 20:
                           playMenuOpen = false;
                           break;
                        default:
                           return;
                     }
                     break;
                  }

                  if (levelSelectOpen) {
                     switch (key) {
                        case 15:
                        case Canvas.KEY_NUM2:
                           Application.levelMenu.handleKey(key);
                           // Moving onto an unlocked entry clears the locked message. Moving onto
                           // a locked one falls through to set it.
                           if (Application.levelMenu.selectedItem <= Field.maxLevelIndex()) {
                              this.lockedLevelSelected = false;
                              break screens;
                           }
                           break;
                        case 17:
                        case Canvas.KEY_NUM8:
                           Application.levelMenu.handleKey(key);
                           if (Application.levelMenu.selectedItem <= Field.maxLevelIndex()) {
                              this.lockedLevelSelected = false;
                              break screens;
                           }
                           break;
                        case 19:
                        case 21:
                        case Canvas.KEY_NUM5:
                           if (Application.levelMenu.selectedItem <= Field.maxLevelIndex()) {
                              if (soundOn) {
                                 // Music state follows the four groups of the level list: entries
                                 // 0–4 give 1, 5–8 give 2, 9–12 give 3 and 13–15 give 4.
                                 if (Application.levelMenu.selectedItem < 5) {
                                    soundState = 1;
                                 }

                                 if (Application.levelMenu.selectedItem < 9 && Application.levelMenu.selectedItem > 4) {
                                    soundState = 2;
                                 }

                                 if (Application.levelMenu.selectedItem < 13 && Application.levelMenu.selectedItem > 8) {
                                    soundState = 3;
                                 }

                                 if (Application.levelMenu.selectedItem < 16 && Application.levelMenu.selectedItem > 12) {
                                    soundState = 4;
                                 }
                              }

                              gameMode = 0;
                              changeScreen(3);
                              // The level number comes from Application.levelIds, not from the
                              // list position.
                              level = Application.levelIds[Application.levelMenu.selectedItem];
                              Application.resumed = false;
                              statusText = strings[56];
                              levelSelectOpen = false;
                              break screens;
                           }
                           break;
                        case 20: {
                           (Application.levelMenu = new MenuList(width - 50, height - this.menuOffset, 1, 2, strings[37], true, 1, 0)).showSelectable(new String[]{"@"}, 1);
                           String[] levelNames;
                           (levelNames = new String[16])[0] = strings[40];
                           levelNames[4] = strings[41];
                           levelNames[8] = strings[41];
                           levelNames[12] = strings[41];

                           for (int i = 1; i <= 3; ++i) {
                              levelNames[i] = (new StringBuffer()).append(strings[54]).append(" ").append(i).toString();
                           }

                           for (int i = 5; i <= 7; ++i) {
                              levelNames[i] = (new StringBuffer()).append(strings[54]).append(" ").append(i - 1).toString();
                           }

                           for (int i = 9; i <= 11; ++i) {
                              levelNames[i] = (new StringBuffer()).append(strings[54]).append(" ").append(i - 2).toString();
                           }

                           for (int i = 13; i <= 15; ++i) {
                              levelNames[i] = (new StringBuffer()).append(strings[54]).append(" ").append(i - 3).toString();
                           }

                           Application.levelMenu.setItems(levelNames);

                           for (int i = 0; i < 16; ++i) {
                              Application.levelMenu.itemEnabled[i] = true;
                           }

                           levelSelectOpen = false;
                           playMenuOpen = true;
                           this.lockedLevelSelected = false;
                           break screens;
                        }
                        default:
                           return;
                     }

                     // Reached after an up or down move onto a locked entry, or a select on one.
                     // In both cases paint then shows the locked message.
                     this.lockedLevelSelected = true;
                     return;
                  }

                  if (this.helpOpen) {
                     switch (key) {
                        case 15:
                        case Canvas.KEY_NUM2:
                           Application.helpMenu.handleKey(key);
                           break;
                        case 17:
                        case Canvas.KEY_NUM8:
                           Application.helpMenu.handleKey(key);
                           break;
                        case 19:
                        case 21:
                        case Canvas.KEY_NUM5:
                           switch (Application.helpMenu.selectedItem) {
                              case 0:
                                 this.textBuffer[0] = strings[89];
                                 helpPage1.titleLines[0] = strings[86];
                                 helpPage1.showScrollable(this.textBuffer, 4);
                                 this.helpOpen = false;
                                 helpPage1Open = true;
                                 break;
                              case 1:
                                 this.textBuffer[0] = strings[90];
                                 helpPage2.titleLines[0] = strings[87];
                                 helpPage2.showScrollable(this.textBuffer, 4);
                                 this.helpOpen = false;
                                 helpPage2Open = true;
                                 break;
                              case 2:
                                 this.textBuffer[0] = strings[91];
                                 helpPage3.titleLines[0] = strings[88];
                                 helpPage3.showScrollable(this.textBuffer, 4);
                                 this.helpOpen = false;
                                 helpPage3Open = true;
                                 return;
                              default:
                                 return;
                           }
                           break;
                        case 20:
                           this.helpOpen = false;
                           mainMenu.setPosition(0);
                           break;
                        default:
                           return;
                     }
                     break;
                  }

                  if (languageOpen) {
                     switch (key) {
                        case 15:
                        case Canvas.KEY_NUM2:
                           Application.languageMenu.handleKey(key);
                           break;
                        case 17:
                        case Canvas.KEY_NUM8:
                           Application.languageMenu.handleKey(key);
                           break;
                        case 19:
                        case 21:
                        case Canvas.KEY_NUM5:
                           // The highlighted language is matched by name. The choice reloads the
                           // strings, saves it in slot 7, rebuilds the menus, and restarts the
                           // track that buildMenus stopped.
                           if (Application.languageMenu.getSelectedText().indexOf(languageItems[1]) != -1) {
                              language = 1;
                              loadLanguage();
                              saveRecord("1", 7);
                              this.buildMenus();
                              playMusic(-1);
                              languageOpen = false;
                           }

                           if (Application.languageMenu.getSelectedText().indexOf(languageItems[2]) != -1) {
                              language = 2;
                              loadLanguage();
                              saveRecord("2", 7);
                              this.buildMenus();
                              playMusic(-1);
                              languageOpen = false;
                           }

                           if (Application.languageMenu.getSelectedText().indexOf(languageItems[3]) != -1) {
                              language = 3;
                              loadLanguage();
                              saveRecord("3", 7);
                              this.buildMenus();
                              playMusic(-1);
                              languageOpen = false;
                           }

                           if (Application.languageMenu.getSelectedText().indexOf(languageItems[4]) != -1) {
                              language = 4;
                              loadLanguage();
                              saveRecord("4", 7);
                              this.buildMenus();
                              playMusic(-1);
                              languageOpen = false;
                           }

                           if (Application.languageMenu.getSelectedText().indexOf(languageItems[5]) != -1) {
                              language = 5;
                              loadLanguage();
                              saveRecord("5", 7);
                              this.buildMenus();
                              playMusic(-1);
                              languageOpen = false;
                           }

                           if (Application.languageMenu.getSelectedText().indexOf(languageItems[6]) != -1) {
                              language = 6;
                              loadLanguage();
                              saveRecord("6", 7);
                              this.buildMenus();
                              playMusic(-1);
                              languageOpen = false;
                           }
                           return;
                        case 20:
                           languageOpen = false;
                           optionsOpen = true;
                           mainMenu.setPosition(0);
                           break;
                        default:
                           return;
                     }
                     break;
                  }

                  if (optionsOpen) {
                     switch (key) {
                        case 15:
                        case Canvas.KEY_NUM2:
                           Application.optionsMenu.handleKey(key);
                           break;
                        case 17:
                        case Canvas.KEY_NUM8:
                           Application.optionsMenu.handleKey(key);
                           break;
                        case 19:
                        case 21:
                        case Canvas.KEY_NUM5:
                           // Each test below looks at the selected text, so one key press can
                           // trigger more than one test only if a label contains another label's
                           // text.
                           if (Application.optionsMenu.getSelectedText().indexOf(strings[53]) != -1) {
                              dialogText = strings[55];
                              dialogState = 0;
                              dialogBox.setItems(new String[]{strings[55]});
                              dialogText = strings[55];
                              dialogState = 0;
                              dialogBox.setItems(new String[]{strings[55]});
                           }

                           if (Application.optionsMenu.getSelectedText().indexOf(strings[5]) != -1) {
                              if (++soundState > 1) {
                                 soundState = 0;
                              }

                              if (soundState == 0) {
                                 soundOn = false;
                                 optionsItems[1] = (new StringBuffer()).append(strings[5]).append(" ").append(strings[9]).toString();
                                 stopMusic(true);
                              }

                              if (soundState == 1) {
                                 soundOn = true;
                                 stopMusic(true);
                                 playMusic(2);
                                 optionsItems[1] = (new StringBuffer()).append(strings[5]).append(" ").append(strings[8]).toString();
                              }

                              int selected = Application.optionsMenu.selectedItem;
                              Application.optionsMenu.setItems(optionsItems);
                              Application.optionsMenu.setPosition(selected);
                           }

                           if (Application.optionsMenu.getSelectedText().indexOf(strings[6]) != -1) {
                              vibrationOn = !vibrationOn;
                              optionsItems = removeArrayItem(optionsItems, 2);
                              int selected = Application.optionsMenu.selectedItem;
                              Application.optionsMenu.setItems(optionsItems);
                              Application.optionsMenu.setPosition(selected);
                           }

                           if (Application.optionsMenu.getSelectedText().indexOf(strings[102]) != -1) {
                              languageOpen = true;
                              optionsOpen = false;
                           }
                           return;
                        case 20:
                           optionsOpen = false;
                           mainMenu.setPosition(0);
                           break;
                        default:
                           return;
                     }
                     break;
                  }

                  if (recordsOpen) {
                     switch (key) {
                        case 15:
                        case Canvas.KEY_NUM2:
                           Application.recordsMenu.handleKey(key);
                           break;
                        case 17:
                        case Canvas.KEY_NUM8:
                           Application.recordsMenu.handleKey(key);
                           break;
                        case 19:
                        case 21:
                        case Canvas.KEY_NUM5:
                           switch (Application.recordsMenu.selectedItem) {
                              case 0:
                                 this.recordValuesList.titleLines[0] = strings[2];
                                 this.applyRecords(this.recordLines[0]);
                                 recordsOpen = false;
                                 table0Open = true;
                                 break;
                              case 1:
                                 this.recordValuesList.titleLines[0] = strings[2];
                                 this.applyRecords(this.recordLines[1]);
                                 recordsOpen = false;
                                 table1Open = true;
                                 break;
                              case 2:
                                 this.recordValuesList.titleLines[0] = strings[2];
                                 this.applyRecords(this.recordLines[2]);
                                 recordsOpen = false;
                                 table2Open = true;
                                 break;
                              case 3:
                                 this.recordValuesList.titleLines[0] = strings[2];
                                 this.applyRecords(this.recordLines[3]);
                                 recordsOpen = false;
                                 table3Open = true;
                                 return;
                              default:
                                 return;
                           }
                           break;
                        case 20:
                           recordsOpen = false;
                           mainMenu.setPosition(0);
                           break;
                        default:
                           return;
                     }
                     break;
                  }

                  // Back from a page. The "k" text replaces the content of the about and help
                  // pages as they close. Help pages return to the help list, record tables return
                  // to the records list, and everything else returns to the main menu.
                  if (key == 20) {
                     this.textBuffer[0] = "k";
                     if (this.aboutOpen) {
                        this.aboutOpen = false;
                        aboutPage.showScrollable(this.textBuffer, 4);
                     }

                     recordsOpen = false;
                     this.helpOpen = false;
                     playMenuOpen = false;
                     levelSelectOpen = false;
                     mainMenu.setPosition(0);
                     if (helpPage1Open || helpPage2Open || helpPage3Open) {
                        this.helpOpen = true;
                        helpPage1Open = false;
                        helpPage2Open = false;
                        helpPage3Open = false;
                        helpPage1.showScrollable(this.textBuffer, 4);
                        helpPage2.showScrollable(this.textBuffer, 4);
                        helpPage3.showScrollable(this.textBuffer, 4);
                        Application.helpMenu.setPosition(0);
                     }

                     if (!table0Open && !table1Open && !table2Open && !table3Open) {
                        return;
                     }

                     recordsOpen = true;
                     table0Open = false;
                     table1Open = false;
                     table2Open = false;
                     table3Open = false;
                     Application.recordsMenu.setPosition(0);
                     return;
                  }

                  // Other keys scroll whichever page is open. Both record columns receive the same
                  // key, so they scroll together.
                  if (table0Open || table1Open || table2Open || table3Open) {
                     recordNamesList.handleKey(key);
                     this.recordValuesList.handleKey(key);
                  }

                  if (helpPage1Open) {
                     helpPage1.handleKey(key);
                  }

                  if (helpPage2Open) {
                     helpPage2.handleKey(key);
                  }

                  if (helpPage3Open) {
                     helpPage3.handleKey(key);
                  }

                  if (this.aboutOpen) {
                     aboutPage.handleKey(key);
                     return;
                  }
                  break;
               case 3:
                  if (levelCompleteShown) {
                     // While the level-complete message is up, only 21, 17 and keypads 5 and 8
                     // act. They start the next level, and play is unpaused when the game
                     // continues.
                     if (key != 21 && key != Canvas.KEY_NUM5 && key != 17 && key != Canvas.KEY_NUM8) {
                        break;
                     }

                     levelCompleteShown = !levelCompleteShown;
                     nextLevel();
                     if (gameMode == 0 && level < 16 || gameMode == 1 && level < 13 || gameMode != 0 && gameMode != 1) {
                        Application.paused = false;
                        Application.paused = false;
                        return;
                     }
                     break;
                  }

                  // overlay 18 shows the end message, 19 the name entry for a new record
                  if (Application.paused && Application.overlay == 18 || Application.paused && Application.overlay == 19) {
                     if (Application.overlay == 18 && (key == 17 || key == Canvas.KEY_NUM8 || key == 15 || key == Canvas.KEY_NUM2)) {
                        Application.messageBox.handleKey(key);
                     } else if (Application.overlay == 19 && (key == 17 || key == Canvas.KEY_NUM8 || key == 15 || key == Canvas.KEY_NUM2 || key == 16 || key == Canvas.KEY_NUM6 || key == 18 || key == Canvas.KEY_NUM4)) {
                        this.game.nameEntry.handleKey(key);
                     }

                     // On the end message, only 21 or keypad 5 in modes 0 to 3 moves on to the
                     // record check below. Every other case stays here, where overlay 19 handles
                     // name entry.
                     if (key != 21 && key != Canvas.KEY_NUM5 || Application.overlay != 18 || gameMode != 3 && gameMode != 2 && gameMode != 0 && gameMode != 1) {
                        if (Application.overlay == 19) {
                           // Selecting while the cursor is on confirmPosition completes name
                           // entry. The entered name is then ranked into the table for the current
                           // mode and saved.
                           if ((key == 19 || key == 21 || key == Canvas.KEY_NUM5) && this.game.nameEntry.cursor == this.game.nameEntry.confirmPosition) {
                              this.game.nameEntry.done = true;
                           }

                           if (this.game.nameEntry.done) {
                              try {
                                 String table = this.recordLines[0];
                                 if (gameMode == 2) {
                                    table = this.recordLines[2];
                                 }

                                 if (gameMode == 3) {
                                    table = this.recordLines[3];
                                 }

                                 if (gameMode == 1) {
                                    table = this.recordLines[1];
                                 }

                                 scratchVector.removeAllElements();
                                 Vector parts;
                                 (parts = new Vector()).removeAllElements();
                                 scratchVector = splitString(table, "\n");
                                 // A table must split into at least ten rows, each with at least
                                 // one space. Otherwise elementAt throws and the catch below
                                 // abandons the save.
                                 String[] rows = new String[]{"", "", "", "", "", "", "", "", "", ""};

                                 for (int i = 0; i < 10; ++i) {
                                    rows[i] = String.valueOf(scratchVector.elementAt(i));
                                 }

                                 scratchVector.removeAllElements();

                                 for (int i = 0; i < 10; ++i) {
                                    parts = splitString(rows[i], " ");
                                    scratchVector.addElement(parts.elementAt(0));
                                    scratchVector.addElement(parts.elementAt(1));
                                    parts.removeAllElements();
                                 }

                                 int count = 0;
                                 // Eleven slots, so an insertion can shift the old tenth row into
                                 // index 10. Only indexes 0 to 9 are written back, so that row
                                 // drops out.
                                 int[] values = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                                 int[] seconds = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                                 String[] names = new String[]{"", "", "", "", "", "", "", "", "", "", ""};
                                 String[] times = new String[]{"", "", "", "", "", "", "", "", "", "", ""};

                                 for (int i = 1; i < 20; i += 2) {
                                    String value = String.valueOf(scratchVector.elementAt(i));
                                    names[count] = String.valueOf(scratchVector.elementAt(i - 1));
                                    if (gameMode != 2 && gameMode != 1) {
                                       values[count] = Integer.valueOf(value);
                                    } else {
                                       times[count] = value;
                                    }

                                    ++count;
                                 }

                                 int timeCount = 0;
                                 // Time tables store minutes in values and seconds in seconds. For
                                 // example, "05:30" gives 5 and 30.
                                 if (gameMode == 2 || gameMode == 1) {
                                    scratchVector.removeAllElements();

                                    for (int i = 0; i < 10; ++i) {
                                       parts = splitString(times[i], ":");
                                       scratchVector.addElement(parts.elementAt(0));
                                       scratchVector.addElement(parts.elementAt(1));
                                       parts.removeAllElements();
                                    }

                                    for (int i = 1; i < 20; i += 2) {
                                       values[timeCount] = Integer.valueOf(String.valueOf(scratchVector.elementAt(i - 1)));
                                       seconds[timeCount] = Integer.valueOf(String.valueOf(scratchVector.elementAt(i)));
                                       ++timeCount;
                                    }
                                 }

                                 int newValue = Progress.score;
                                 int newSeconds = 0;
                                 if (gameMode == 2 || gameMode == 1) {
                                    newValue = Field.minutes;
                                    newSeconds = Field.seconds;
                                 }

                                 String newEntry;
                                 if (gameMode != 2 && gameMode != 1) {
                                    newEntry = String.valueOf(newValue);
                                 } else {
                                    newEntry = (new StringBuffer()).append(String.valueOf(newValue)).append(":").append(String.valueOf(newSeconds)).toString();
                                 }

                                 textMode = 1;
                                 String enteredName = this.game.nameEntry.getText();
                                 // The trailing space makes splitString return the first word even
                                 // when the name has no space. Without it the split would be
                                 // empty.
                                 String padded = (new StringBuffer()).append(enteredName).append(" ").toString();
                                 scratchVector.removeAllElements();
                                 String name = String.valueOf((scratchVector = splitString(padded, " ")).elementAt(0));
                                 // Same dot padding as buildRecordTable. Mode 2 stops at width −
                                 // 65 and other modes at width − 58, so on a 240-pixel screen a
                                 // mode 0 line reaches 182 pixels.
                                 int dots = width - 50 - (textWidth(name) + textWidth(newEntry));

                                 for (int i = 0; i < dots; ++i) {
                                    if (textWidth(name = (new StringBuffer()).append(name).append(".").toString()) + textWidth(newEntry) >= width - 50 - 15 && gameMode == 2) {
                                       i = dots;
                                    }

                                    if (textWidth(name) + textWidth(newEntry) >= width - 50 - 8 && gameMode != 2) {
                                       i = dots;
                                    }
                                 }

                                 // Mode 2 ranks longer times first, and mode 1 shorter times
                                 // first. The new entry goes in front of the first row it beats,
                                 // and the rows below move down one place.
                                 if (gameMode == 2) {
                                    for (int i = 0; i < 10; ++i) {
                                       if (newValue > values[i] || newValue == values[i] && newSeconds > seconds[i]) {
                                          for (int j = 10; j > i; --j) {
                                             values[j] = values[j - 1];
                                             seconds[j] = seconds[j - 1];
                                             names[j] = names[j - 1];
                                          }

                                          values[i] = newValue;
                                          seconds[i] = newSeconds;
                                          names[i] = name;
                                          i = 10;
                                       }
                                    }
                                 } else if (gameMode == 1) {
                                    for (int i = 0; i < 10; ++i) {
                                       if (newValue < values[i] || newValue == values[i] && newSeconds < seconds[i]) {
                                          for (int j = 10; j > i; --j) {
                                             values[j] = values[j - 1];
                                             seconds[j] = seconds[j - 1];
                                             names[j] = names[j - 1];
                                          }

                                          values[i] = newValue;
                                          seconds[i] = newSeconds;
                                          names[i] = name;
                                          i = 10;
                                       }
                                    }
                                 } else {
                                    // Scores must be strictly higher. For example, with 10000,
                                    // 9000, 8000, …, 1000, a new 8500 goes in at index 2 and the
                                    // 1000 row drops out. An equal score does not displace the row
                                    // it ties with.
                                    for (int i = 0; i < 10; ++i) {
                                       if (newValue > values[i]) {
                                          for (int j = 10; j > i; --j) {
                                             values[j] = values[j - 1];
                                             names[j] = names[j - 1];
                                          }

                                          values[i] = newValue;
                                          names[i] = name;
                                          i = 10;
                                       }
                                    }
                                 }

                                 if (gameMode != 2 && gameMode != 1) {
                                    this.textBuffer[0] = (new StringBuffer()).append(names[0]).append(" ").append(String.valueOf(values[0])).toString();

                                    for (int i = 1; i < 10; ++i) {
                                       this.textBuffer[0] = (new StringBuffer()).append(this.textBuffer[0]).append("\n").append(names[i]).append(" ").append(String.valueOf(values[i])).toString();
                                    }
                                 } else {
                                    String minutesText;
                                    // Minutes and seconds are zero-padded to two digits, so 5 and
                                    // 3 are written as "05:03".
                                    if ((minutesText = String.valueOf(values[0])).length() == 1) {
                                       minutesText = (new StringBuffer()).append("0").append(minutesText).toString();
                                    }

                                    String secondsText;
                                    if ((secondsText = String.valueOf(seconds[0])).length() == 1) {
                                       secondsText = (new StringBuffer()).append("0").append(secondsText).toString();
                                    }

                                    this.textBuffer[0] = (new StringBuffer()).append(names[0]).append(" ").append(minutesText).append(":").append(secondsText).toString();

                                    for (int i = 1; i < 10; ++i) {
                                       if ((minutesText = String.valueOf(values[i])).length() == 1) {
                                          minutesText = (new StringBuffer()).append("0").append(minutesText).toString();
                                       }

                                       if ((secondsText = String.valueOf(seconds[i])).length() == 1) {
                                          secondsText = (new StringBuffer()).append("0").append(secondsText).toString();
                                       }

                                       this.textBuffer[0] = (new StringBuffer()).append(this.textBuffer[0]).append("\n").append(names[i]).append(" ").append(minutesText).append(":").append(secondsText).toString();
                                    }
                                 }

                                 if (gameMode == 2) {
                                    this.recordLines[2] = this.textBuffer[0];
                                 } else if (gameMode == 3) {
                                    this.recordLines[3] = this.textBuffer[0];
                                 } else if (gameMode == 1) {
                                    this.recordLines[1] = this.textBuffer[0];
                                 } else {
                                    this.recordLines[0] = this.textBuffer[0];
                                 }

                                 // Table 0 goes to slot 3 and tables 1 to 3 to slots 9 to 11, the
                                 // same slots run reads at start.
                                 recordsData = (new StringBuffer()).append(this.recordLines[0]).append("@").append(this.recordLines[1]).append("@").append(this.recordLines[2]).append("@").append(this.recordLines[3]).toString();
                                 saveRecord(this.recordLines[0], 3);
                                 saveRecord(this.recordLines[1], 9);
                                 saveRecord(this.recordLines[2], 10);
                                 saveRecord(this.recordLines[3], 11);
                                 recordStrings[0] = this.recordLines[0];
                                 recordStrings[1] = this.recordLines[1];
                                 recordStrings[2] = this.recordLines[2];
                                 recordStrings[3] = this.recordLines[3];
                                 recordsData = null;
                                 scratchVector.removeAllElements();
                                 parts.removeAllElements();
                                 this.game.nameEntry.done = false;
                                 Application.paused = false;
                                 // Returns to the menu that started the mode, shows the updated
                                 // table, and then clears the game state. In mode 1, slots 4 and 6
                                 // are reset so the next run starts at level 1.
                                 if (gameMode == 2) {
                                    Application.playMenu.selectedItem = 2;
                                    int selected = Application.playMenu.selectedItem;
                                    Application.playMenu.setPosition(selected);
                                    playMenuOpen = true;
                                    this.applyRecords(this.recordLines[2]);
                                 } else if (gameMode == 3) {
                                    Application.playMenu.selectedItem = 3;
                                    int selected = Application.playMenu.selectedItem;
                                    Application.playMenu.setPosition(selected);
                                    playMenuOpen = true;
                                    this.applyRecords(this.recordLines[3]);
                                 } else if (gameMode == 1) {
                                    levelFinished = false;
                                    saveRecord("1", 4);
                                    saveRecord("0", 6);
                                    Application.playMenu.selectedItem = 1;
                                    int selected = Application.playMenu.selectedItem;
                                    Application.playMenu.setPosition(selected);
                                    playMenuOpen = true;
                                    this.applyRecords(this.recordLines[1]);
                                 } else {
                                    int maxLevel = Field.maxLevelIndex();
                                    Application.levelMenu.selectedItem = maxLevel;

                                    for (int i = 0; Application.levelIds[i] - 1 <= maxLevel && i < Application.levelMenu.itemEnabled.length; ++i) {
                                       Application.levelMenu.itemEnabled[i] = true;
                                    }

                                    int selected = Application.levelMenu.selectedItem;
                                    Application.levelMenu.setPosition(selected);
                                    levelSelectOpen = true;
                                    this.applyRecords(this.recordLines[0]);
                                 }

                                 Progress.reset();
                                 gameMode = -1;
                                 changeScreen(2);
                                 statusText = null;
                                 level = 0;
                                 if (soundOn) {
                                    optionsItems[1] = (new StringBuffer()).append(strings[5]).append(" ").append(strings[8]).toString();
                                 } else {
                                    optionsItems[1] = (new StringBuffer()).append(strings[5]).append(" ").append(strings[9]).toString();
                                 }

                                 Application.optionsMenu.setItems(optionsItems);
                                 this.parseRecords();
                                 return;
                              } catch (Exception recordError) {
                                 recordError.printStackTrace();
                                 return;
                              }
                           }
                        }
                        break;
                     }

                     // Name entry opens only when the result beats the last row of its table. Mode
                     // 2 needs a strictly longer time, mode 3 and mode 0 a higher score, and mode
                     // 1 a completed run with a strictly shorter time.
                     if (gameMode == 2 && (Field.minutes > table2LastMinutes || Field.minutes == table2LastMinutes && Field.seconds > table2LastSeconds)) {
                        if (this.game.nameEntry == null) {
                           // The name entry is created once per game. Graphics are released and
                           // memory is collected first, and run discards it again when play is
                           // left.
                           Application.releaseGraphics();
                           Runtime.getRuntime().gc();
                           this.game.nameEntry = new Dialog(6, loadSprite(7), loadSprite(111), loadSprite(73));
                        }

                        Application.overlay = 19;
                        this.game.nameEntry.confirmPosition = 2;
                        // The first slot starts at 0 and the other five at 26. Mode 2 puts the
                        // confirm position at 2; the other modes put it at 0.
                        this.game.nameEntry.slots[0] = 0;

                        for (int i = 1; i < 6; ++i) {
                           this.game.nameEntry.slots[i] = 26;
                        }
                        return;
                     }

                     if (gameMode == 3 && Progress.score > table3LastScore) {
                        if (this.game.nameEntry == null) {
                           Application.releaseGraphics();
                           Runtime.getRuntime().gc();
                           this.game.nameEntry = new Dialog(6, loadSprite(7), loadSprite(111), loadSprite(73));
                        }

                        Application.overlay = 19;
                        this.game.nameEntry.confirmPosition = 0;
                        this.game.nameEntry.slots[0] = 0;

                        for (int i = 1; i < 6; ++i) {
                           this.game.nameEntry.slots[i] = 26;
                        }
                        return;
                     }

                     if (levelFinished && gameMode == 1 && (Field.minutes < table1LastMinutes || Field.minutes == table1LastMinutes && Field.seconds < table1LastSeconds)) {
                        if (this.game.nameEntry == null) {
                           Application.releaseGraphics();
                           Runtime.getRuntime().gc();
                           this.game.nameEntry = new Dialog(6, loadSprite(7), loadSprite(111), loadSprite(73));
                        }

                        Application.overlay = 19;
                        this.game.nameEntry.confirmPosition = 0;
                        this.game.nameEntry.slots[0] = 0;

                        for (int i = 1; i < 6; ++i) {
                           this.game.nameEntry.slots[i] = 26;
                        }
                        return;
                     }

                     if (gameMode == 0 && Progress.score > table0LastScore) {
                        if (this.game.nameEntry == null) {
                           Application.releaseGraphics();
                           Runtime.getRuntime().gc();
                           this.game.nameEntry = new Dialog(6, loadSprite(7), loadSprite(111), loadSprite(73));
                        }

                        Application.overlay = 19;
                        this.game.nameEntry.confirmPosition = 0;
                        this.game.nameEntry.slots[0] = 0;

                        for (int i = 1; i < 6; ++i) {
                           this.game.nameEntry.slots[i] = 26;
                        }
                        return;
                     }

                     // No new record, so the player returns to the play menu or the level list,
                     // and the game state is cleared. A completed mode 1 run also resets its
                     // resume slots.
                     if (gameMode == 2) {
                        playMenuOpen = true;
                        Application.playMenu.selectedItem = 2;
                        int selected = Application.playMenu.selectedItem;
                        Application.playMenu.setPosition(selected);
                     } else if (gameMode == 3) {
                        Application.playMenu.selectedItem = 3;
                        int selected = Application.playMenu.selectedItem;
                        Application.playMenu.setPosition(selected);
                        playMenuOpen = true;
                     } else if (gameMode == 1) {
                        if (levelFinished) {
                           saveRecord("1", 4);
                           saveRecord("0", 6);
                           levelFinished = false;
                        }

                        Application.playMenu.selectedItem = 1;
                        int selected = Application.playMenu.selectedItem;
                        Application.playMenu.setPosition(selected);
                        playMenuOpen = true;
                     } else {
                        int maxLevel = Field.maxLevelIndex();
                        Application.levelMenu.selectedItem = maxLevel;

                        for (int i = 0; Application.levelIds[i] - 1 <= maxLevel && i < Application.levelMenu.itemEnabled.length; ++i) {
                           Application.levelMenu.itemEnabled[i] = true;
                        }

                        int selected = Application.levelMenu.selectedItem;
                        Application.levelMenu.setPosition(selected);
                        levelSelectOpen = true;
                     }

                     Progress.reset();
                     Application.overlay = -1;
                     gameMode = -1;
                     changeScreen(2);
                     statusText = null;
                     level = 0;
                     Field.setBackground(0);
                     if (soundOn) {
                        optionsItems[1] = (new StringBuffer()).append(strings[5]).append(" ").append(strings[8]).toString();
                     } else {
                        optionsItems[1] = (new StringBuffer()).append(strings[5]).append(" ").append(strings[9]).toString();
                     }

                     Application.optionsMenu.setItems(optionsItems);
                     return;
                  }

                  this.game.keyPressed(key);
                  break;
               // Select sets the language of the highlighted entry, loads its strings and requests
               // the sound prompt. Every other key moves the list.
               case 5:
                  switch (key) {
                     case 19:
                     case 21:
                     case Canvas.KEY_NUM5:
                        if (Application.languageMenu.getSelectedText().indexOf(languageItems[1]) != -1) {
                           language = 1;
                        }

                        if (Application.languageMenu.getSelectedText().indexOf(languageItems[2]) != -1) {
                           language = 2;
                        }

                        if (Application.languageMenu.getSelectedText().indexOf(languageItems[3]) != -1) {
                           language = 3;
                        }

                        if (Application.languageMenu.getSelectedText().indexOf(languageItems[4]) != -1) {
                           language = 4;
                        }

                        if (Application.languageMenu.getSelectedText().indexOf(languageItems[5]) != -1) {
                           language = 5;
                        }

                        if (Application.languageMenu.getSelectedText().indexOf(languageItems[6]) != -1) {
                           language = 6;
                        }

                        loadLanguage();
                        changeScreen(0);
                        return;
                     default:
                        Application.languageMenu.handleKey(key);
                        return;
                  }
               default:
                  break;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Key releases only matter during play, where Application tracks held keys.
    */
   public final void keyReleased(int key) {
      if (screen == 3) {
         Application.keyReleased(key);
      }
   }

   /**
    * Chooses the background for the current mode and level. In mode 0, levels 5, 9 and 13 use
    * theme 4, and the others compare against the levelIds at list positions 3, 7, 11 and 15. Modes
    * 2 and 3 pick a random theme from 0 to 4.
    */
   private static void selectTheme() {
      switch (gameMode) {
         case 0:
            if (level != 5 && level != 9 && level != 13) {
               if (level >= 1 && level <= Application.levelIds[3]) {
                  theme = 0;
                  return;
               }

               if (level >= 1 && level <= Application.levelIds[7]) {
                  theme = 1;
                  return;
               }

               if (level >= 1 && level <= Application.levelIds[11]) {
                  theme = 2;
                  return;
               }

               if (level >= 1 && level <= Application.levelIds[15]) {
                  theme = 3;
                  return;
               }
               break;
            }

            theme = 4;
            return;
         case 2:
            if (level >= 1) {
               theme = randomUpTo(4);
               return;
            }
            break;
         case 3:
            if (level >= 1) {
               theme = randomUpTo(4);
               return;
            }
            break;
         default:
            // Used for mode 1 and when no game is set: levels 1–3 give 0, 4–6 give 1, 7–9 give 2
            // and 10–12 give 3. For example, level 8 gives theme 2, and levels above 12 leave the
            // theme unchanged.
            if (level <= 3) {
               theme = 0;
               return;
            }

            if (level <= 6) {
               theme = 1;
               return;
            }

            if (level <= 9) {
               theme = 2;
               return;
            }

            if (level <= 12) {
               theme = 3;
            }
            break;
      }
   }

   /**
    * Only records the request. The next update moves to the loading screen, and the target screen
    * appears after run finishes.
    */
   public static void changeScreen(int target) {
      screenChangeRequested = true;
      requestedScreen = target;
   }

   /**
    * Body of the loader thread. First it frees what the screen being left held; the title case
    * also reads or creates the stored data. Then it loads what the next screen needs. loadFinished
    * is set after the try, so update moves on even if loading threw.
    */
   public final void run() {
      try {
         this.loading = true;
         switch (previousScreen) {
            case 1:
               loadProgress += 10;
               // On first start, slots 0 to 11 are written in index order. saveRecord appends
               // missing slots, so each record gets id index + 1 only when they are created in
               // this order.
               if (isNoRecordsSaved()) {
                  saveRecord("0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0", 0);
                  ++loadProgress;
                  saveRecord("1", 1);
                  ++loadProgress;
                  saveRecord("1", 2);
                  ++loadProgress;
                  saveRecord("0", 3);
                  ++loadProgress;
                  saveRecord("1", 4);
                  ++loadProgress;
                  saveRecord("0", 5);
                  ++loadProgress;
                  saveRecord("0", 6);
                  ++loadProgress;
                  saveRecord(String.valueOf(language), 7);
                  ++loadProgress;
                  saveRecord("0", 8);
                  ++loadProgress;
                  saveRecord("0", 9);
                  saveRecord("0", 10);
                  saveRecord("0", 11);
               }

               // Read in the same slot order that saveRecord and buildRecordTable use for the
               // tables.
               recordStrings[0] = readRecord(3);
               recordStrings[1] = readRecord(9);
               recordStrings[2] = readRecord(10);
               recordStrings[3] = readRecord(11);
               loadProgress += 4;
               levelScores = readRecord(0);
               loadProgress += 3;
               unlockedStage = readRecordInt(1);
               ++loadProgress;
               language = readRecordInt(7);
               ++loadProgress;
               Field.skill = readRecordInt(2);
               ++loadProgress;
               // Only a stored 1 turns vibration on. A missing or other value leaves it off.
               if (readRecordInt(8) == 1) {
                  vibrationOn = true;
               } else {
                  vibrationOn = false;
               }

               ++loadProgress;
               this.buildMenus();
               ++loadProgress;
               break;
            // Leaving the menus drops the pages that screen 2's load creates. It also drops the
            // dialog box, so the dialog can only open on the menus.
            case 2:
               helpPage1 = null;
               helpPage2 = null;
               helpPage3 = null;
               aboutPage = null;
               dialogBox = null;
               stopMusic(true);
               break;
            // Leaving play frees the game sprites, images and message objects, so they can be
            // collected before the next screen loads.
            case 3:
               releaseImage(105);
               Application.pointerSprite = null;
               releaseImage(8);
               releaseImage(71);
               Field.bubbleSprite = null;
               Field.bubbleImage = null;
               Application.releaseGraphics();
               this.game.nameEntry = null;
               Application.messageBox = null;
               Application.stageData = null;
               Application.stageBuffer = null;
               stopMusic(true);
               break;
            default:
               break;
         }

         Runtime.getRuntime().gc();
         switch (this.nextScreen) {
            case 0:
               // Heading to the sound prompt loads the bitmap font and centres the title picture
               // an eighth of the way down. The title screen draws that picture later.
               fontSprite = loadSprite(7);
               this.titleSprite = loadSprite(0);
               this.titleSprite.setPosition((width - this.titleSprite.getWidth()) / 2, height / 8);
               Field.loadImages();
               Progress.init();
               break;
            case 1: {
               this.barSprite = loadSprite(1);
               this.barSprite.setFrame(0);
               this.barSprite.setPosition(width / 10, this.barY + this.barSprite.getHeight());
               int randomBackground;
               // A random background from 0 to 4, kept so update can apply it when the title
               // appears.
               Field.setBackground(randomBackground = Math.abs(random.nextInt() % 5));
               this.background = randomBackground;
               stopMusic(true);
               playMusic(2);
               break;
            }
            case 2:
               Field.init();
               stopMusic(true);
               playMusic(2);
               // Pages are recreated on every visit to the menus, because leaving the menus sets
               // them to null.
               recordNamesList = new MenuList(width - 50, height - softKeys.getHeight() * 3, 1, 2, strings[2], true, 1, 0);
               this.recordValuesList = new MenuList(width - 50, height - softKeys.getHeight() * 3, 1, 2, strings[2], true, 1, 0);
               helpPage1 = new MenuList(width - 50, height - softKeys.getHeight() * 3, 1, 2, strings[86], true, 1, 0);
               this.textBuffer[0] = " ";
               helpPage1.titleLines[0] = strings[86];
               helpPage2 = new MenuList(width - 50, height - softKeys.getHeight() * 3, 1, 2, strings[87], true, 1, 0);
               this.textBuffer[0] = " ";
               helpPage2.titleLines[0] = strings[87];
               helpPage3 = new MenuList(width - 50, height - softKeys.getHeight() * 3, 1, 2, strings[88], true, 1, 0);
               this.textBuffer[0] = " ";
               helpPage3.titleLines[0] = strings[88];
               aboutPage = new MenuList(width - 50, height - softKeys.getHeight() * 3, 1, 2, strings[4], true, 1, 0);
               this.textBuffer[0] = strings[36];
               aboutPage.titleLines[0] = strings[4];
               (dialogBox = new MenuList(width - 50, height, 1, 2, null, false, 1, 0)).showScrollable(new String[]{"hj"}, 1);
               this.background = 0;
               break;
            case 3:
               (Field.bubbleSprite = loadSprite(71)).setFrame(0);
               Assets.getImage(imageNames[8]);
               Field.bubbleImage = Assets.load(imageNames[71]);
               Application.pointerSprite = loadSprite(105);
               // Centres five bubbles with four gaps between them. For example, with a 39-pixel
               // image, spacing 2 and a 240-pixel width: (240 − 195 − 8) / 2 = 18.
               Field.offsetX = (width - 5 * Field.bubbleImage.getWidth() - 4 * Field.spacing) / 2;
               Field.init();
               this.game.nameEntry = null;
               Application.messageBox = new MenuList(width - 10, height / 4, 1, 2, null, false, 1, 0);
               this.textBuffer[0] = strings[31];
               Application.messageBox.blinkCounter = 0;
               Application.messageBox.showScrollable(this.textBuffer, 4);
               this.game.init();
               this.background = theme;
               break;
            default:
               break;
         }

         Runtime.getRuntime().gc();
         this.loading = false;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.loadFinished = true;
      this.loaderThread = null;
   }

   /**
    * Writes into the given array and returns that same array.
    */
   public static String[] setArrayItem(String[] items, String item, int index) {
      items[index] = item;
      return items;
   }

   /**
    * Returns a new array one shorter with the item at index removed. ["a","b","c","d"] with index
    * 2 gives ["a","b","d"]. index must be within the array.
    */
   public static String[] removeArrayItem(String[] items, int index) {
      String[] result = new String[items.length - 1];
      System.arraycopy(items, 0, result, 0, index);
      System.arraycopy(items, index + 1, result, index, items.length - index - 1);
      return result;
   }

   /**
    * Splits a table into a name column and a value column, each joined by newlines. It loads them
    * into the two record lists and sets the names list title to strings[37]. The table must have
    * ten rows, each with a space.
    */
   private void applyRecords(String table) {
      scratchVector.removeAllElements();
      this.rowVector.removeAllElements();
      scratchVector = splitString(table, "\n");

      for (int i = 0; i < 10; ++i) {
         this.topLines[i] = String.valueOf(scratchVector.elementAt(i));
      }

      scratchVector.removeAllElements();

      for (int i = 0; i < 10; ++i) {
         this.rowVector = splitString(this.topLines[i], " ");
         scratchVector.addElement(this.rowVector.elementAt(0));
         scratchVector.addElement(this.rowVector.elementAt(1));
         this.rowVector.removeAllElements();
      }

      int count = 0;

      for (int i = 1; i < 20; i += 2) {
         this.topNames[count] = String.valueOf(scratchVector.elementAt(i - 1));
         this.topTimes[count] = String.valueOf(scratchVector.elementAt(i));
         ++count;
      }

      this.namesColumn[0] = this.topNames[0];
      this.valuesColumn[0] = this.topTimes[0];

      for (int i = 1; i < 10; ++i) {
         this.namesColumn[0] = (new StringBuffer()).append(this.namesColumn[0]).append("\n").append(this.topNames[i]).toString();
         this.valuesColumn[0] = (new StringBuffer()).append(this.valuesColumn[0]).append("\n").append(this.topTimes[i]).toString();
      }

      recordNamesList.titleLines[0] = strings[37];
      recordNamesList.showScrollable(this.namesColumn, 4);
      this.recordValuesList.showScrollable(this.valuesColumn, 8);
   }

   /**
    * Splits text on a one-character separator. A separator at the very end gives no empty last
    * piece. For example, "a b" gives ["a","b"], and "a@b@" gives ["a","b"]. Text with no separator
    * gives an empty vector.
    */
   private static Vector splitString(String text, String separator) {
      splitResult = new Vector();
      int start = 0;
      int index = text.indexOf(separator);

      while (index >= 0 && start < text.length()) {
         String part = text.substring(start, index);
         splitResult.addElement(part);
         start = index + 1;
         if ((index = text.indexOf(separator, start)) == -1) {
            index = text.length();
         }
      }

      return splitResult;
   }

   /**
    * Writes value into slot index, which is record id index + 1. A slot beyond the current count
    * is appended, taking the next free id, so slots must first be created in order. Errors are
    * swallowed after trying to close the store.
    */
   public static void saveRecord(String value, int index) {
      RecordStore store = null;

      try {
         int count = (store = RecordStore.openRecordStore("expltqm1", true)).getNumRecords();
         byte[] bytes = value.getBytes();
         if (index + 1 > count) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(index + 1, bytes, 0, bytes.length);
         }

         store.closeRecordStore();
         store = null;
      } catch (RecordStoreException e) {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException closeError) {
               closeError.printStackTrace();
            }
         }
      }
   }

   /**
    * Returns the text in slot index, or null when the slot does not exist yet or the store fails.
    * The store is created on first access, so a fresh install reads null.
    */
   private static String readRecord(int index) {
      String value = null;

      try {
         RecordStore store;
         byte[] record;
         if (index + 1 <= (store = RecordStore.openRecordStore("expltqm1", true)).getNumRecords() && (record = store.getRecord(index + 1)) != null) {
            value = new String(record);
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      return value;
   }

   /**
    * Returns 0 for a missing slot or text that is not a number, so callers cannot tell those cases
    * from a stored 0.
    */
   static int readRecordInt(int index) {
      String value;
      if ((value = readRecord(index)) == null) {
         return 0;
      }

      try {
         return Integer.parseInt(value);
      } catch (NumberFormatException e) {
         e.printStackTrace();
         return 0;
      }
   }

   /**
    * True when slot 0 has never been written, which run treats as a first start.
    */
   public static final boolean isNoRecordsSaved() {
      if (readRecord(0) == null) {
         return true;
      }
      return false;
   }

   /**
    * Remainder of a random int, made non-negative, giving 0 to max inclusive. For example,
    * randomUpTo(4) gives 0 to 4.
    */
   public static int randomUpTo(int max) {
      return Math.abs(random.nextInt() % (max + 1));
   }

   /**
    * Inclusive at both ends. randomRange(2, 5) calls randomUpTo(3) and adds 2, giving 2 to 5.
    */
   public static int randomRange(int min, int max) {
      return randomUpTo(max - min) + min;
   }

   /**
    * Gives min to max inclusive, cast to byte. For example, (3, 7) gives 3 plus 0 to 4.
    */
   public static byte randomByte(int min, int max) {
      return (byte) (min + Math.abs(random.nextInt()) % (max + 1 - min));
   }

   /**
    * Resource names are looked up from the root of the jar.
    */
   public static String resourcePath(String name) {
      return (new StringBuffer()).append("/").append(name).toString();
   }

   /**
    * Starts the given track, or the current one for -1, looping as a MIDI player. The track number
    * is remembered even with sound off, so a later playMusic(-1) plays it once sound is on. Any
    * existing player is stopped first. A failure to create or start the player is printed, and
    * play continues without music.
    */
   public static void playMusic(int track) {
      requestedTrack = track;
      if (track == 0) {
         switch (Field.stage) {
            case 0:
               track = 0;
               break;
            case 1:
               track = 0;
               break;
            case 2:
               track = 0;
               break;
            case 3:
               track = 0;
               break;
            case 4:
               track = 0;
               break;
            default:
               break;
         }
      }

      // -1 replays the last track
      if (track == -1) {
         track = currentTrack;
      }

      currentTrack = track;
      if (soundOn) {
         stopMusic(true);

         try {
            (player = Manager.createPlayer(musicFiles.getClass().getResourceAsStream(resourcePath(musicFiles[track])), "audio/midi")).realize();
            player.prefetch();
            player.addPlayerListener(instance);
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
            player.start();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Restarts the same track when a player reaches its end, unless stopMusic set stoppingMusic
    * since the last event. Any event other than STOPPED clears that flag again.
    */
   public final void playerUpdate(Player source, String event, Object data) {
      if (event == STOPPED) {
         return;
      }

      try {
         if (event == END_OF_MEDIA && !stoppingMusic) {
            stopMusic(true);
            playMusic(-1);
         }

         stoppingMusic = false;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Stops, releases and closes the current player, and marks the stop as intended. The argument
    * is not read.
    */
   public static void stopMusic(boolean ignoredFlag) {
      stoppingMusic = true;

      try {
         if (player != null) {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Vibrates for 500 ms whenever vibration is on. The duration argument is not read.
    */
   public static void vibrate(int duration) {
      try {
         if (vibrationOn) {
            Main.display.vibrate(500);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Fills a vertical gradient in 10 bands using fixed point with 10 fractional bits. Band i takes
    * i/10 of the way from the top colour to the bottom colour, so the last band reaches 90%. For
    * example, h = 25 gives bands starting 0, 2, 5, 7, … 22, each 3 pixels tall, so together they
    * cover all 25 rows.
    */
   static void fadeBar(Graphics graphics, int x, int y, int w, int h, int topColor, int bottomColor, int ignoredX, int ignoredY, boolean ignoredFlag) {
      int topRed = topColor >> 16 & 0xff;
      int topGreen = topColor >> 8 & 0xff;
      int topBlue = topColor & 0xff;
      int bottomRed = bottomColor >> 16 & 0xff;
      int bottomGreen = bottomColor >> 8 & 0xff;
      int bottomBlue = bottomColor & 0xff;
      // fixed point with 10 fractional bits, drawn in 10 bands
      int bandY = y << 10;
      int bandHeight = (h << 10) / 10;

      for (int i = 0; i < 10; ++i) {
         graphics.setColor(topRed + (i * (bottomRed - topRed) << 10) / 10240, topGreen + (i * (bottomGreen - topGreen) << 10) / 10240, topBlue + (i * (bottomBlue - topBlue) << 10) / 10240);
         // The extra pixel covers rounding gaps between bands; neighbouring bands may overlap by
         // one row.
         graphics.fillRect(x, bandY >> 10, w, (bandHeight >> 10) + 1);
         bandY += bandHeight;
      }
   }

   /**
    * Drops the named image from Assets by its imageNames entry.
    */
   public static void releaseImage(int index) {
      Assets.remove(imageNames[index]);
   }

   /**
    * Builds a sprite from the image and frame size at this index, with its reference pixel at the
    * frame centre.
    */
   public static Sprite loadSprite(int index) {
      Sprite sprite;
      (sprite = new Sprite(Assets.getImage(imageNames[index]), imageSizes[index][0], imageSizes[index][1])).setRefPixelPosition(sprite.getWidth() / 2, sprite.getHeight() / 2);
      return sprite;
   }
}
