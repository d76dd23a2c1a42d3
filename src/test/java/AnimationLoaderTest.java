/*
 * Checks AnimationLoader against the packaged /GameAnimation.ani. It checks table sizes and sample
 * entries and checks that clip images are decoded when asked for. It checks that releaseImages
 * drops the images but keeps the clip objects for decoding again. Last, it checks that loading
 * still works when the resource stream reads and skips at most 5 bytes a call. Emulator.start runs
 * first in each test so Image can be created in-process.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class AnimationLoaderTest {
    @Test
    public void readsTablesAndDecodesImagesOnDemand() {
        Emulator.start();
        AnimationLoader sheet = new AnimationLoader("/GameAnimation.ani");
        assertEquals(46, sheet.frameX.length);
        assertEquals(2, sheet.frameX[7].length);
        assertEquals(5, sheet.clipIndex[7][1]);
        assertEquals(2, sheet.frameX[7][1]);
        assertEquals(2, sheet.frameY[7][1]);
        assertEquals(91, sheet.groupParts.length);
        assertArrayEquals(new short[] {42, 43, 44}, sheet.groupParts[89]);
        assertArrayEquals(new short[] {2, 2, 2}, sheet.groupTicks[89]);

        AnimationClip strip = sheet.getAnimation(2);
        assertEquals(3, strip.frameCount);
        // Frame 1 of this strip starts at x 10 and is 10 by 30; the image is 30 wide and 30 high.
        assertArrayEquals(new int[] {10, 0, 10, 30}, strip.frames[1]);
        assertEquals(30, strip.image.getWidth());
        AnimationClip single = sheet.getAnimation(0);
        // A clip of a single frame keeps no rectangles, and Sprite.frame then uses the whole
        // image.
        assertNull("one frame: the whole image", single.frames);
        assertEquals(16, single.image.getHeight());

        sheet.releaseImages();
        // Releasing clears only the image; the clip object stays cached.
        assertNull(strip.image);
        assertSame(strip, sheet.getAnimation(2));
        // The same object is decoded again on the next getAnimation.
        assertEquals("decoded again from its recorded offset", 30, strip.image.getHeight());
    }

    @Test
    public void readsTheFileFromAStreamThatGivesFewerBytesThanAsked() throws Exception {
        Emulator.start();
        // Loads its own AnimationLoader, whose resource streams read and skip at most 5 bytes a call.
        ClassLoader shortReads = new ClassLoader(AnimationLoaderTest.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only AnimationLoader is defined again. AnimationClip and all other classes come
                // from the parent, so the cast of the returned clip to the test's AnimationClip
                // works.
                if (!"AnimationLoader".equals(name)) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                // A class can be defined only once per loader, so a second request returns the
                // class already made.
                if (null != loaded) {
                    return loaded;
                }
                try {
                    // Uses the parent's compiled bytes, so this loader's copy behaves the same and
                    // differs only in where its resource streams come from.
                    byte[] code = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
                    return defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] bytes, int offset, int length) throws IOException {
                        // Capping each read at 5 bytes means the loader must loop until it has
                        // every byte it needs.
                        return super.read(bytes, offset, Math.min(length, 5));
                    }

                    public long skip(long count) throws IOException {
                        // skip is capped the same way, so offsets reached by skipping must also be
                        // looped for.
                        return super.skip(Math.min(count, 5));
                    }
                };
            }
        };
        // The returned class is not the test's AnimationLoader type, so it is built and called
        // through reflection.
        Object sheet = shortReads.loadClass("AnimationLoader").getConstructor(String.class).newInstance("/GameAnimation.ani");
        AnimationClip strip = (AnimationClip) sheet.getClass().getMethod("getAnimation", int.class).invoke(sheet, 2);
        assertArrayEquals(new int[] {10, 0, 10, 30}, strip.frames[1]);
        assertEquals(30, strip.image.getWidth());
    }
}
