import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game from its start, driven by keys frame by frame as the phone's loop drives it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    /**
     * Negative key codes as handed to keyPressed; codes used only once elsewhere are written out
     * inline.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, LEFT_SOFT = -21, RIGHT_SOFT = -22;
    static MainCanvas canvas;

    @BeforeClass
    public static void firstStart() throws Exception {
        Emulator.start();
        try {
            // With no saved record store the game starts as on a first run; a store that is absent
            // makes delete throw, which is ignored.
            javax.microedition.rms.RecordStore.deleteRecordStore("state");
        } catch (Exception e) {
            // nothing saved yet
        }
        canvas = Emulator.canvas();
    }

    static void key(int... codes) {
        for (int code : codes) {
            Emulator.key(canvas, code);
        }
    }

    static int state() {
        return canvas.gameWorld.state;
    }

    static Image render() {
        Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        canvas.gameWorld.render(image.getGraphics());
        return image;
    }

    @Test
    public void a_firstStartAsksLanguageAndNameThenShowsMenu() throws Exception {
        // runTo gives up after ten seconds, so the following assert is what reports a screen that
        // never comes.
        Emulator.runTo(canvas, 3);
        assertEquals("splashes and loading lead to the languages", 3, state());
        assertNotNull("loading made the popup", canvas.uiScreen);
        assertEquals("OK", canvas.getSoftLabel(21));
        render();
        // Picks the second language; from then on the labels are German, and the last test expects
        // languageIndex 2 to have been saved.
        key(DOWN, FIRE);
        assertEquals(4, state());
        assertEquals("Zurück", canvas.getSoftLabel(22));
        // These keys type the name "AB" checked below, and LEFT_SOFT then leads to state 5.
        key(FIRE, -4, FIRE, LEFT_SOFT);
        assertEquals("welcome", 5, state());
        assertEquals(1, ProfileStore.count());
        assertEquals("AB", ProfileStore.current().name);
        assertNotNull("the profile is saved", RecordStore.read());
        render();
        key(FIRE);
        assertEquals(6, state());
        assertEquals("Auswählen", canvas.getSoftLabel(21));
        render();
    }

    // A gold pixel in the tick column beside the first level of the list.
    static boolean firstLevelTicked() {
        int[] column = new int[30];
        // Reads a column 1 pixel wide and 30 high at x 210 from y 25, with scanlength 1; alpha is
        // masked off before the gold colour is compared.
        render().getRGB(column, 0, 1, 210, 25, 1, 30);
        for (int pixel : column) {
            if ((pixel & 0xffffff) == 0xffd700) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void b_aLevelIsPlayedToItsStatsAndTicked() throws Exception {
        key(FIRE, FIRE);
        assertEquals("levels", 8, state());
        key(DOWN);
        // The tick is checked with the selection moved off the first row; UP returns to it before
        // FIRE opens the first level.
        assertFalse(firstLevelTicked());
        key(UP, FIRE, FIRE);
        assertEquals("level loading", 10, state());
        // Loading takes exactly one frame.
        canvas.update();
        assertEquals(11, state());
        assertTrue(World.objects[0] instanceof PatrolSprite);
        render();
        key(FIRE);
        // After one FIRE the level finishes without further keys, collecting its key in one move.
        Emulator.runTo(canvas, 12);
        assertEquals("the level ends with its key", 12, state());
        assertEquals(1, LevelProgress.keys);
        assertEquals(1, LevelProgress.moves);
        assertTrue(LevelProgress.runTime > 0);
        assertTrue(ProfileStore.current().isLevelDone(0));
        assertEquals(3, ProfileStore.current().getStars(0));
        render();
        key(FIRE);
        assertEquals(8, state());
        key(DOWN);
        assertTrue(firstLevelTicked());
        // Two right soft presses lead back to state 6, where the next test starts.
        key(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(6, state());
    }

    @Test
    public void c_thePauseMenuRestartsAndQuits() throws Exception {
        key(FIRE, FIRE, FIRE, FIRE);
        canvas.update();
        assertEquals("the second level plays", 11, state());
        // The same object survives the restart below, because World.reset puts the laid-out
        // objects back instead of making new ones.
        PatrolSprite patrol = (PatrolSprite) World.objects[0];
        key(FIRE);
        assertTrue(patrol.moving);
        key(RIGHT_SOFT);
        // MainCanvas.state is separate from gameWorld.state: the popup leaves the world's screen
        // unchanged.
        assertEquals("the popup is open", 2, MainCanvas.state);
        render();
        key(DOWN, FIRE);
        canvas.update();
        assertEquals(11, state());
        // Restart clears the patrol's motion, and World.reset sets the move count back to 0.
        assertFalse("restart", patrol.moving);
        assertEquals(0, LevelProgress.moves);
        key(RIGHT_SOFT, DOWN, DOWN, FIRE);
        canvas.update();
        assertEquals("quit goes to the levels", 8, state());
        key(RIGHT_SOFT, RIGHT_SOFT);
    }

    @Test
    public void d_aNewProfileIsMadeAndChosen() throws Exception {
        key(DOWN, DOWN, FIRE, FIRE);
        assertEquals("profiles", 15, state());
        render();
        key(DOWN, FIRE);
        assertEquals(4, state());
        key(FIRE, LEFT_SOFT, FIRE);
        assertEquals(2, ProfileStore.count());
        assertEquals("A", ProfileStore.current().name);
        // One finished level gives the first profile 25; the new one has 0.
        assertEquals(25, ProfileStore.get(0).getProgress());
        assertEquals(0, ProfileStore.get(1).getProgress());
        // UP then FIRE picks the first profile again, so "AB" is current once more.
        key(FIRE, FIRE, UP, FIRE);
        assertEquals("back in the options", 14, state());
        assertEquals("AB", ProfileStore.current().name);
    }

    @Test
    public void e_theMusicStyleChoosesTheTrack() throws Exception {
        key(DOWN, DOWN, FIRE);
        assertEquals(17, state());
        int cursor = ProfileStore.current().trackCursor;
        key(DOWN, DOWN, DOWN, FIRE);
        assertEquals(3, ProfileStore.current().mode);
        // With mode 3 the track cursor steps by one each time, wrapping at 3.
        assertEquals("all in turn plays the next track", (cursor + 1) % 3, ProfileStore.current().trackCursor);
        key(FIRE, DOWN, DOWN, FIRE);
        assertTrue("no music", GameScreen.silenced);
        // Five UP presses reach the top choice, mode 0, which turns the music back on.
        key(FIRE, UP, UP, UP, UP, UP, FIRE);
        assertFalse(GameScreen.silenced);
        assertEquals(0, ProfileStore.current().mode);
    }

    @Test
    public void f_soundGoesOffAndOn() throws Exception {
        key(UP, FIRE, DOWN, FIRE);
        assertFalse(canvas.gameWorld.screen.getSoundEnabled());
        // Music time follows the sound switch.
        assertFalse(GameScreen.hasMusicTime());
        key(FIRE, UP, FIRE);
        assertTrue(canvas.gameWorld.screen.getSoundEnabled());
        assertTrue(GameScreen.hasMusicTime());
        key(RIGHT_SOFT);
        assertEquals(6, state());
    }

    @Test
    public void g_theExitPopupClosesWithItsCodes() throws Exception {
        canvas.running = true; // the canvas's own loop has ended already
        key(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertTrue(canvas.uiScreen.active);
        key(RIGHT_SOFT);
        // Right soft closes the exit popup with code -1 and MainCanvas.state 1; the next frame
        // stays in state 6.
        assertEquals(-1, canvas.uiScreen.code);
        assertEquals(1, MainCanvas.state);
        canvas.update();
        assertEquals("no exit", 6, state());
        key(FIRE);
        canvas.hideNotify();
        // Hiding the canvas while the popup is open closes it with code 4.
        assertEquals("closed by the system", 4, canvas.uiScreen.code);
        canvas.showNotify();
        canvas.update();
        assertTrue(canvas.running);
        key(FIRE, FIRE);
        assertEquals(0, canvas.uiScreen.code);
        canvas.update();
        // Code 0 from the popup ends the loop on the next frame.
        assertFalse("yes ends the game", canvas.running);
    }

    @Test
    public void h_aSecondStartGoesStraightToTheMenu() throws Exception {
        // Cleared first, so the value 2 below can only come from the saved state.
        GameScreen.languageIndex = 0;
        MainCanvas second = Emulator.canvas();
        Emulator.runTo(second, 6);
        assertEquals(6, second.gameWorld.state);
        assertEquals(2, GameScreen.languageIndex);
        assertEquals(2, ProfileStore.count());
        // The second canvas reads the same in-memory store: both profiles and the finished level
        // remain.
        assertTrue(ProfileStore.current().isLevelDone(0));
    }
}
