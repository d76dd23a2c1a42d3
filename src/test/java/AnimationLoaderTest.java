import static org.junit.Assert.*;

import org.junit.Test;

public class AnimationLoaderTest {
    @Test
    public void readsTablesAndDecodesImagesOnDemand() {
        Emulator.start();
        AnimationLoader sheet = new AnimationLoader("/GameAnimation.ani");
        assertEquals(46, sheet.frameX.length);
        assertEquals(2, sheet.frameX[7].length);
        assertEquals(5, sheet.frameIndex[7][1]);
        assertEquals(2, sheet.frameX[7][1]);
        assertEquals(2, sheet.frameY[7][1]);
        assertEquals(91, sheet.groupA.length);
        assertArrayEquals(new short[] {42, 43, 44}, sheet.groupA[89]);
        assertArrayEquals(new short[] {2, 2, 2}, sheet.groupB[89]);

        AnimationClip strip = sheet.getAnimation(2);
        assertEquals(3, strip.frameCount);
        assertArrayEquals(new int[] {10, 0, 10, 30}, strip.frames[1]);
        assertEquals(30, strip.image.getWidth());
        AnimationClip single = sheet.getAnimation(0);
        assertNull("one frame: the whole image", single.frames);
        assertEquals(16, single.image.getHeight());

        sheet.releaseImages();
        assertNull(strip.image);
        assertSame(strip, sheet.getAnimation(2));
        assertEquals("decoded again from its recorded offset", 30, strip.image.getHeight());
    }
}
