/*
 * Checks pieces of GameScreen on the screen of one canvas: the language list, text lookup by id,
 * BitmapFont wrapping and replacing, the loading steps, name input, and saving and loading through
 * the record store. languageIndex and the text tables are static, so a test sets the index
 * directly and calls loadStrings to switch language. The name input is driven through
 * canvas.keyPressed followed by handleNameInput.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest {
    static MainCanvas canvas;
    static GameScreen screen;

    @BeforeClass
    public static void makeScreen() throws Exception {
        canvas = Emulator.canvas();
        screen = canvas.gameWorld.screen;
    }

    @Test
    public void languagesAndStrings() {
        screen.loadLanguageList();
        assertEquals(2, GameScreen.languageCount);
        assertArrayEquals(new String[] {"English", "Deutsch"}, GameScreen.languageNames);
        GameScreen.languageIndex = 2;
        // The same id gives the text of whichever language loadStrings last read; index 1 gives
        // the English text and 2 the German, matching the order of languageNames.
        screen.loadStrings();
        assertEquals("Spielen", GameScreen.getText(2 * 65535));
        GameScreen.languageIndex = 1;
        screen.loadStrings();
        assertEquals("Play", GameScreen.getText(2 * 65535));
        assertEquals("Loading...", GameScreen.getText(65535));
        assertEquals("OK", GameScreen.getText(1));
        // An unknown id and a line beyond the section both give an empty string rather than null.
        assertEquals("", GameScreen.getText(-1));
        assertEquals("a line past the section", "", GameScreen.getText(2 * 65535 + 40));
        // The emulator sets no jad property, so the fallback addresses are used; buildUrl leaves a
        // plain address unchanged.
        assertEquals("jad: without the property takes the fallback", "http://localhost/games", GameScreen.portalUrl);
        assertEquals("http://localhost/community", GameScreen.communityUrl);
        assertEquals("http://x/y", GameScreen.buildUrl("http://x/y"));
    }

    @Test
    public void textWrapsAtSpacesAndBars() throws Exception {
        BitmapFont font = new BitmapFont();
        font.load("/sfont");
        // The width fits exactly "aa bb", so "aa bb aa" breaks before its last word, while '|'
        // forces a break of its own.
        int width = font.measure("aa bb");
        assertArrayEquals(new String[] {"aa bb", "aa"}, font.wrap("aa bb aa", width));
        assertArrayEquals(new String[] {"aa", "bb aa"}, font.wrap("aa|bb aa", width));
        // Every "<profile>" in the text is replaced, not only the first.
        assertEquals("AB, hi AB", BitmapFont.replace("AB", "<profile>", "<profile>, hi <profile>"));
    }

    @Test
    public void loadingRunsItsStepsThenStops() {
        screen.loadProgressBar();
        screen.setStage(0);
        int steps = 0;
        // advanceStage returns false after the last step, so the loop counts the true returns.
        while (screen.advanceStage()) {
            ++steps;
        }
        assertEquals(11, steps);
        assertNotNull(canvas.uiScreen);
        assertTrue(screen.getFontHeight() > 0);
    }

    /**
     * Each code is pressed and read by handleNameInput once, with no release; the name after the
     * last press is returned.
     */
    static String type(int... codes) {
        String name = null;
        for (int code : codes) {
            canvas.keyPressed(code);
            name = screen.handleNameInput();
        }
        return name;
    }

    @Test
    public void theNameInputTypesDeletesAndWraps() {
        screen.startNameInput("");
        assertEquals("left of A wraps to I", "I", type(-3, -5));
        assertEquals("up from I wraps to the delete key", "", type(-1, -5));
        // Seven FIRE presses give six letters: the name stops growing at six.
        assertEquals("ZZZZZZ", type(-3, -5, -5, -5, -5, -5, -5, -5));
        assertEquals("BackSpace clears one", "ZZZZZ", type(-8));
    }

    @Test
    public void stateIsSavedAndLoadedThroughTheRecordStore() throws Exception {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("state");
        } catch (Exception e) {
            // nothing saved yet
        }
        try {
            // read throws while no store exists.
            RecordStore.read();
            fail("nothing saved yet");
        } catch (Exception e) {
            // read throws
        }
        GameScreen.languageIndex = 2;
        screen.setSoundEnabled(false);
        screen.saveState();
        // The values are changed before loadState, so the asserts show that they came from the
        // store.
        GameScreen.languageIndex = 0;
        screen.setSoundEnabled(true);
        screen.loadState();
        assertEquals(2, GameScreen.languageIndex);
        assertFalse(screen.getSoundEnabled());
        // Deleting the store afterwards leaves no saved state for other tests.
        javax.microedition.rms.RecordStore.deleteRecordStore("state");
    }
}
