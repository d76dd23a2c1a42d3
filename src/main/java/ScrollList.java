/**
 * The one list on screen. With scrollOnly 0 its rows are choices and the selection moves; with 1
 * they are text and the view scrolls by step rows.
 */
public final class ScrollList {
   private static int rowHeight;
   private static int step;
   private static int scrollOnly;
   private static int selected;
   private static int top;
   private static int visibleRows;
   private static int count;

   public static final void configure(int rowHeight, int step, int scrollOnly, int selected, int visibleRows, int count) {
      ScrollList.rowHeight = rowHeight;
      ScrollList.step = step;
      ScrollList.scrollOnly = scrollOnly;
      // Keeps the selection within 0 to count-1; an empty list still yields 0.
      ScrollList.selected = Math.max(0, Math.min(selected, count - 1));
      ScrollList.visibleRows = visibleRows;
      ScrollList.count = count;
      // Scrolls just far enough that the selection is on the last visible row. With selected 7,
      // visibleRows 5 and count 10, min(3, 5) gives 3, so rows 3 to 7 show. A list that fits gives
      // 0.
      ScrollList.top = Math.max(0, Math.min(ScrollList.selected - visibleRows + 1, count - visibleRows));
   }

   // Returns true when the selection or the view moved.
   public static final boolean navigate(boolean up, boolean down) {
      int oldSelected = selected;
      int oldTop = top;
      if(0 == scrollOnly) {
         if(up && 0 < selected) {
            --selected;
         } else if(down && selected < count - 1) {
            ++selected;
         }

         // Moves the view only when the new selection would leave it, so the selection stays on
         // screen.
         if(selected < top) {
            top = selected;
         } else if(top + visibleRows <= selected) {
            top = selected - visibleRows + 1;
         }
      } else if(up) {
         top = Math.max(0, top - step);
      } else if(down) {
         // Caps top so the last page ends on the last row; the outer max gives 0 when the list is
         // shorter than the view.
         top = Math.max(0, Math.min(top + step, count - visibleRows));
      }

      return oldSelected != selected || oldTop != top;
   }

   public static final int getSelected() {
      return selected;
   }

   public static final int getScrollOffset() {
      // A negative pixel offset: top 3 with rowHeight 12 gives -36, to shift the rows up.
      return -top * rowHeight;
   }

   public static final int getVisibleCount() {
      return visibleRows;
   }

   public static final int getListTop() {
      // The selection's y in pixels within the view, counted from the first visible row.
      return (selected - top) * rowHeight;
   }

   public static final boolean isScrollable() {
      return visibleRows < count;
   }

   public static final int getScrollPercent() {
      if(0 == scrollOnly) {
         // Position of the selection across the list: selected 3 of 7 rows gives 300 / 6 = 50.
         return selected * 100 / (count - 1);
      }

      // Position of the view across its scroll range: top 3 with count 10 and visibleRows 5 gives
      // 300 / 5 = 60.
      return top * 100 / (count - visibleRows);
   }
}
