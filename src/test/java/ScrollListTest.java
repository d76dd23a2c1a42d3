/*
 * Checks ScrollList in two configurations: in the first, each navigate moves a selection that the
 * view follows, and in the second, each navigate shifts the offset by a step of 40, clamped at
 * both ends so navigate returns false when nothing is left to reach.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScrollListTest {
    @Test
    public void choicesMoveTheSelectionAndKeepItInView() {
        ScrollList.configure(10, 1, 0, 0, 3, 5);
        assertFalse("nothing above the first row", ScrollList.navigate(true, false));
        for (int i = 0; i < 3; ++i) {
            assertTrue(ScrollList.navigate(false, true));
        }
        assertEquals(3, ScrollList.getSelected());
        // 20 is the selected row's 3 * 10 minus the 10 scrolled, and 75 is 3 of the 4 steps to the
        // last of 5 rows.
        assertEquals("the view followed", -10, ScrollList.getScrollOffset());
        assertEquals(20, ScrollList.getListTop());
        assertEquals(75, ScrollList.getScrollPercent());
        assertTrue(ScrollList.navigate(false, true));
        assertFalse("nothing below the last row", ScrollList.navigate(false, true));
        assertEquals(100, ScrollList.getScrollPercent());
        assertTrue(ScrollList.isScrollable());
    }

    @Test
    public void textScrollsByStepWithinItsRows() {
        ScrollList.configure(10, 4, 1, 0, 3, 10);
        assertTrue(ScrollList.navigate(false, true));
        assertEquals(-40, ScrollList.getScrollOffset());
        assertTrue(ScrollList.navigate(false, true));
        // -70 equals -(10 - 3) * 10 with these arguments, so the second 40 step is cut short.
        assertEquals("stops at the last full view", -70, ScrollList.getScrollOffset());
        assertEquals(100, ScrollList.getScrollPercent());
        assertFalse(ScrollList.navigate(false, true));
        assertTrue(ScrollList.navigate(true, false));
        assertEquals(-30, ScrollList.getScrollOffset());
        ScrollList.configure(10, 4, 1, 0, 3, 3);
        assertFalse(ScrollList.isScrollable());
    }
}
