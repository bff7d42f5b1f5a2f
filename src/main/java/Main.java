/*
 * MIDlet entry point: each start copies the Vibration and Sound-Volume-Percentage application
 * properties into Game's static settings. On the first start only, it publishes itself and the
 * display in static fields, picks the language from the record store and builds one Config canvas;
 * later starts just show that same canvas again. The static loaders read a resource string table,
 * either into Game.strings or returned to the caller, and any failure comes out unchecked.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main
extends MIDlet {
    /**
     * Guards the one-time setup, so a restart after pauseApp reuses the existing canvas and
     * language.
     */
    private boolean initialized;
    public static Display display;
    public static Main main;
    public static Config canvas;
    public static final String VERSION = "1.26.1";

    public Main() {
        this.initialized = false;
    }

    public void startApp() {
        String string;
        if ((string = this.getAppProperty("Vibration")) != null) {
            Game.vibrationOn = Game.soundOn = string.toLowerCase().compareTo("on") == 0;
            // Whatever the property says, vibration ends up off; only soundOn keeps the parsed
            // "on" value.
            Game.vibrationOn = false;
        }
        if ((string = this.getAppProperty("Sound-Volume-Percentage")) != null) {
            try {
                int n;
                // Clamps to 10..90; for example "5" becomes 10, "95" becomes 90 and "60" stays 60.
                if ((n = Integer.parseInt(string.toLowerCase())) <= 10) {
                    n = 10;
                } else if (n >= 90) {
                    n = 90;
                }
                Game.volume = n;
            }
            catch (Exception exception) {
                // A non-numeric value such as "loud" falls back to 50.
                Game.volume = 50;
                exception.printStackTrace();
            }
        }
        if (!this.initialized) {
            main = this;
            // With nothing saved yet, language index 0 is the default; otherwise record 7 holds
            // the stored choice.
            if (Game.isNoRecordsSaved()) {
                Game.language = 0;
            } else {
                Game.language = Game.readRecordInt(7);
            }
            display = Display.getDisplay(this);
            canvas = new Config();
            this.initialized = true;
        }
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    /**
     * Reads a count followed by that many UTF strings into Game.strings, replacing any
     * previous table, and returns the count.
     */
    public static int initStrings(String string) {
        DataInputStream dataInputStream = null;
        InputStream inputStream = null;
        try {
            // If the resource is missing, the null stream makes readInt throw, which rethrow
            // passes on.
            inputStream = string.getClass().getResourceAsStream(string);
            dataInputStream = new DataInputStream(inputStream);
            int n;
            // The layout is a big-endian int count followed by that many length-prefixed modified
            // UTF-8 strings.
            Game.strings = new String[n = dataInputStream.readInt()];
            for (int i = 0; i < n; ++i) {
                Game.strings[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            return n;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Same format as initStrings, but returns the array without touching Game.strings.
     */
    public static String[] readLanguage(String string) {
        DataInputStream dataInputStream = null;
        InputStream inputStream = null;
        try {
            inputStream = string.getClass().getResourceAsStream(string);
            dataInputStream = new DataInputStream(inputStream);
            int n;
            String[] stringArray = new String[n = dataInputStream.readInt()];
            for (int i = 0; i < n; ++i) {
                stringArray[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            return stringArray;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void destroyApp(boolean forced) {
        this.notifyDestroyed();
    }

    public void exitMidlet() {
        this.destroyApp(true);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
