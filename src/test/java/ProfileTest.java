/*
 * Checks that Profile keeps each level's best time, stars and keys, and derives medal icons,
 * finished levels, unlocked items and overall progress from what was recorded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ProfileTest {
    /**
     * recordScore takes only the time, so moves and keys are first put in the static LevelProgress
     * fields.
     */
    static void run(Profile profile, int levelId, int time, int moves, int keys) {
        LevelProgress.moves = moves;
        LevelProgress.keys = keys;
        profile.recordScore(levelId, time);
    }

    @Test
    public void recordScoreKeepsTheBestTimeStarsAndKeys() {
        Profile profile = new Profile();
        assertEquals("no medal before", 0, profile.getIconIndex(10));
        run(profile, 10, 80, 4, 2);
        assertEquals("moves at most twice the keys", 2, profile.getStars(10));
        run(profile, 10, 50, 5, 2);
        assertEquals("the best run keeps its stars", 2, profile.getStars(10));
        // A slower run with 1 move raises the stars to 3, while keys stay at 2 and the best time
        // stays at 50, so each value keeps its own best.
        run(profile, 10, 90, 1, 1);
        assertEquals(3, profile.getStars(10));
        assertEquals(2, profile.getKeys(10));
        assertEquals(50, profile.bestTimes[10]);
        assertEquals(3, profile.getIconIndex(10));
        assertTrue(profile.isLevelDone(10));
    }

    @Test
    public void levelsDoneUnlockToolsAndMakeTheProgress() throws Exception {
        Emulator.start();
        World.loadData();
        Profile profile = new Profile();
        assertFalse(profile.isItemUnlocked(0));
        assertEquals(0, profile.getProgress());
        run(profile, 0, 10, 3, 1);
        run(profile, 11, 10, 3, 1);
        assertTrue(profile.isItemUnlocked(1));
        assertFalse(profile.isItemUnlocked(2));
        assertEquals(50, profile.getProgress());
    }
}
