/*
 * Plays levels through World's static state: after a patrol is hit, updates run until its strip
 * collects every key. The tests then check the drawing, the strip's scroll direction and where it
 * stops, and that reset restores the objects and the LevelProgress counters. The level data is
 * loaded once for the class, and each test starts by loading its own level.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {
    @BeforeClass
    public static void loadLevels() throws Exception {
        Emulator.canvas();
        World.loadData();
    }

    // Updates until no key is left, for at most 200 frames.
    static void play() {
        for (int i = 0; i < 200 && 0 < World.keysLeft(); ++i) {
            World.update();
        }
    }

    @Test
    public void aTouchedPatrolsStripCollectsTheKey() {
        World.load(0);
        assertEquals(2, World.objectCount);
        PatrolSprite patrol = (PatrolSprite) World.objects[0];
        assertTrue(patrol.isTouchable());
        assertFalse(World.objects[1].isTouchable());
        patrol.onHit();
        play();
        assertEquals("the level ends", 0, World.keysLeft());
        assertEquals(1, LevelProgress.keys);
        // One of the 2 objects is gone once the key is collected.
        assertEquals(1, World.objectCount);
        assertTrue(patrol.scrollX > 0);
        assertEquals("the hit box follows the strip", patrol.location[0] + patrol.position[0] + patrol.scrollX, patrol.getHitBox().x);
        Image image = Image.createImage(240, 320);
        World.paint(image.getGraphics());
        int[] pixel = new int[1];
        // The pixel at (42, 162) is read, and the mask drops the alpha byte before the colour is
        // compared.
        image.getRGB(pixel, 0, 1, 42, 162, 1, 1);
        assertEquals("the patrol is drawn", 0x3050c0, pixel[0] & 0xffffff);
    }

    @Test
    public void aFlippedPatrolRunsLeftAndTheStripStopsPastTheView() {
        World.load(1);
        PatrolSprite patrol = (PatrolSprite) World.objects[0];
        patrol.onHit();
        play();
        assertEquals(0, World.keysLeft());
        assertTrue(patrol.scrollX < 0);
        for (int i = 0; i < 200; ++i) {
            World.update();
        }
        // After 200 more frames the strip has passed the view, so one more update leaves scrollX
        // unchanged while the patrol still counts as moving.
        int stopped = patrol.scrollX;
        World.update();
        assertEquals(stopped, patrol.scrollX);
        assertTrue(patrol.moving);
    }

    @Test
    public void restartPutsEveryObjectBack() {
        World.load(10);
        PatrolSprite patrol = (PatrolSprite) World.objects[0];
        patrol.onHit();
        // The extra move checks that reset also zeroes the LevelProgress counters.
        ++LevelProgress.moves;
        play();
        World.reset();
        assertEquals(4, World.objectCount);
        assertEquals(2, World.keysLeft());
        assertFalse(patrol.moving);
        assertEquals(0, patrol.scrollX);
        assertEquals(0, LevelProgress.moves);
        assertEquals(0, LevelProgress.keys);
        assertEquals(0L, LevelProgress.runTime);
        assertEquals(patrol.location[0], patrol.getHitBox().x);
        assertFalse(((GameSprite) World.objects[1]).update());
    }
}
