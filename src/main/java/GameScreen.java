/*
 * Drives the front-end layer of a MIDP game. It loads fonts, menu images and sprites one step at a
 * time behind a progress bar, then draws scrolling menus, text pages, pop-up lists, a letter
 * keyboard for names and a level statistics page over a shared moving-particle backdrop. Each list
 * view sets up the shared ScrollList in its show method and reads offset, selection and scroll
 * percent back while drawing, so a show call must come before the matching poll and draw calls.
 * Localised strings sit in the static texts table and are looked up by packed ids through getText.
 * Settings and profiles are written to and read from RecordStore as one byte stream in a fixed
 * field order, and music tracks are chosen per profile mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScreen implements GameConstants {

   /**
    * startTime, seed and salt are set by resetState and round-trip through saveState and
    * loadState.
    */
   public static long startTime = 0L;
   public static int seed = 0;
   public static int salt = 0;

   /**
    * The three URLs hold buildUrl results taken from lang.txt by loadLanguage; they stay null when
    * the section or key is missing.
    */
   public static String communityUrl = null;
   public static String demoUrl;
   public static boolean hasDemoMessage;
   public static String demoMessage;
   public static String portalUrl;
   /**
    * Indexed as [section][entry], with sections in the order loadStrings reads them; getText
    * unpacks a single int id into these two indexes.
    */
   public static String[][] texts;
   public static ResourceReader textResource;
   /**
    * One-based index into languageCodes; 0 means no language has been chosen, which makes
    * initLanguage fall back to locale detection.
    */
   public static int languageIndex;
   /**
    * Counts only the languages whose text file was found by loadLanguageList.
    */
   public static int languageCount;
   public static String[] languageCodes;
   public static String[] languageNames;
   public static boolean optionFlag;
   private static SoundPlayer soundPlayer;
   private static boolean soundEnabled;
   /**
    * Music counts as allowed only while this is positive; setMusic stores 60 or 0, resetState
    * stores 60, and the value is saved with the other settings.
    */
   private static int musicTimer;
   /**
    * Set by playNextTrack when the profile mode is 5 and checked by tryStartMusic so music is not
    * restarted; playNextTrack clears it again at its start.
    */
   public static boolean silenced;

   private Image splashImage;
   private long splashStartTime;
   /**
    * Number of isSplashShowing calls since loadSplash; isSplashFrameReady looks for the second
    * one.
    */
   private int splashTick;
   private int splashIndex;

   public MainCanvas canvas;
   private BitmapFont mediumFont;
   private BitmapFont smallFont;
   /**
    * stage picks what advanceStage does (only 0 is handled); loadingStep is the next step
    * loadNextAsset will run.
    */
   private int stage;
   private int loadingStep;
   private Image[] menuImages;
   private Sprite listCursorSprite;
   private Sprite menuMarkSprite;
   private Sprite rowBarSprite;
   private Sprite progressBar;
   private Sprite meterSprite;
   private Sprite scrollIndicatorSprite;
   private Sprite nameFieldSprite;
   /**
    * items feed showListMenu and drawList, optionLabels feed showMenu and drawMenu, textLines feed
    * showTextList and drawTextList.
    */
   private String[] items;
   public String[] optionLabels;
   private String[] textLines;
   private String title;
   /**
    * Layout selectors for drawList, drawMenu and drawTextList respectively, stored by the matching
    * show methods.
    */
   private int listType;
   private int menuMode;
   private int textListMode;
   public boolean uiDirty;
   /**
    * cursor is an index into the keyboard string "ABCDEFGHIJKLMNOPQRSTUVWXYZ<"; playerName is the
    * name being typed.
    */
   private int cursor;
   private String playerName;
   public Random random;
   /**
    * Ten particles, each {x offset, y offset, direction}, where direction 0 marks a slot to
    * respawn.
    */
   private int[][] particles;
   /**
    * One of the conditions tryStartMusic requires before starting a track; clearFlags resets it.
    */
   public boolean menuEnabled;
   /**
    * When set, the next playlist pick in playNextTrack takes the playlist's first entry instead of
    * a random one.
    */
   private boolean firstTrack;
   /**
    * Frames since the list selection last moved; it drives the marquee of the selected row, so
    * resetting it restarts that marquee from the start.
    */
   private int scrollTick;

   /**
    * Clip rectangle captured by saveClip; restoreClip puts it back and intersectClip uses it as
    * the outer bound.
    */
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   /**
    * Marquee tick for the title bar; setTitle resets it so a new title starts unscrolled.
    */
   private int titleTick;

   /**
    * Marquee tick for the stats labels; finishLevel resets it.
    */
   private int infoTick;

   /**
    * When true the loading screen also prints text id 65535, which getText maps to texts[1][0].
    */
   public boolean showLoadingText;


   static {
      // Static defaults: sound on, no language chosen (index 0) and no demo message until
      // loadLanguage finds one.
      hasDemoMessage = false;
      textResource = null;
      languageIndex = 0;
      languageCodes = null;
      languageNames = null;
      optionFlag = false;
      soundEnabled = true;
      silenced = false;
   }

   /**
    * The canvas must already know its screen size, because the compact layout choice is made once
    * here.
    */
   public GameScreen(MainCanvas canvas) {
      this.splashIndex = 0;
      this.menuImages = null;
      this.uiDirty = false;
      this.random = new Random();
      this.particles = new int[10][3];
      this.menuEnabled = false;
      this.showLoadingText = false;
      this.canvas = canvas;
      // Screens 270 pixels tall or less keep compactLayout, and drawStats then leaves out the
      // title bar.
      this.compactLayout = true;
      if(270 < MainCanvas.screenHeight) {
         this.compactLayout = false;
      }

   }

   /**
    * Resets uiDirty and menuEnabled; with menuEnabled false, tryStartMusic will not start music.
    */
   public void clearFlags() {
      this.uiDirty = false;
      this.menuEnabled = false;
   }

   /**
    * Sets the title and labels and configures ScrollList for the given mode. Modes 0 and 1 use
    * one-line rows of font height plus 2; modes 2 to 7 use two-line rows (title plus detail), so
    * the row count is half the label count. For example, with a 320 pixel screen, a 30 pixel
    * bottom bar and a 14 pixel font, mode 0 shows (320 - 30) / 16 = 18 rows.
    */
   public final void showMenu(String title, String[] labels, int selected, int mode) {
      this.canvas.clearKeys();
      this.setTitle(title);
      this.optionLabels = labels;
      this.menuMode = mode;
      int visibleRows = 0;
      switch(this.menuMode) {
      case 0:
         visibleRows = (MainCanvas.screenHeight - this.getBottomBarHeight()) / (this.getFontHeight() + 2);
         break;
      case 1:
         visibleRows = (MainCanvas.screenHeight - (this.getTopOffset() + this.getTitleBarHeight() + this.getBottomBarHeight())) / (this.getFontHeight() + 2);
         break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 7:
         visibleRows = (MainCanvas.screenHeight - (this.getTopOffset() + this.getTitleBarHeight() + this.getBottomBarHeight())) / (this.getFontHeight() + this.getSmallFontHeight() + 3);
         break;
      case 6:
         visibleRows = (MainCanvas.screenHeight - this.getTitleBarHeight() - this.getBottomBarHeight()) / (this.getFontHeight() + this.getSmallFontHeight() + 3);
      }

      // The row heights passed here must match the per-row advance in drawMenu, or the selection
      // bar and the text drift apart.
      switch(this.menuMode) {
      case 0:
         visibleRows = (MainCanvas.screenHeight - this.getBottomBarHeight()) / (this.getFontHeight() + 2);
         ScrollList.configure(this.getFontHeight() + 2, 1, 0, selected, visibleRows, this.optionLabels.length);
         break;
      case 1:
         ScrollList.configure(this.getFontHeight() + 2, 1, 0, selected, visibleRows, this.optionLabels.length);
         break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 7:
         // Labels come in pairs, so 8 labels make 4 selectable rows.
         ScrollList.configure(this.getFontHeight() + this.getSmallFontHeight() + 3, 1, 0, selected, visibleRows, this.optionLabels.length / 2);
         break;
      case 6:
         ScrollList.configure(this.getFontHeight() + this.getSmallFontHeight() + 3, 1, 0, selected, visibleRows, this.optionLabels.length / 2);
      }

   }

   /**
    * Resolves each id through getText, so an unknown id becomes an empty label rather than an
    * exception.
    */
   public final void showMenu(String title, int[] textIds, int selected, int mode) {
      String[] labels = new String[textIds.length];

      for(int i = 0; i < textIds.length; ++i) {
         labels[i] = getText(textIds[i]);
      }

      this.showMenu(title, labels, selected, mode);
   }

   /**
    * Moves the selection with the consumed up and down presses and returns the selected row; the
    * marquee tick restarts whenever navigate reports true.
    */
   public final int pollSelection() {
      if(ScrollList.navigate(this.canvas.consumeUp(), this.canvas.consumeDown())) {
         this.scrollTick = 0;
      } else {
         ++this.scrollTick;
         // After Integer.MAX_VALUE frames the increment wraps negative; resetting to 0 keeps the
         // marquee modulo arithmetic non-negative.
         if(this.scrollTick < 0) {
            this.scrollTick = 0;
         }
      }

      return ScrollList.getSelected();
   }

   /**
    * Draws the frame for the current mode, then the rows from the current ScrollList offset, then
    * the scroll indicator when the list can scroll.
    */
   public final void drawMenu(Graphics g) {
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      int top = 0;
      int height = 0;
      switch(this.menuMode) {
      case 0:
         height = MainCanvas.screenHeight;
         this.drawFrame(g, 0, height);
         break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 7:
         int headerBottom = this.getHeaderHeight(g);
         top = headerBottom + this.drawTitleBar(g, this.title, headerBottom, true);
         height = MainCanvas.screenHeight - top;
         this.drawFrame(g, top, height);
         break;
      case 6:
         top = this.drawTitleBar(g, this.title, 0, true);
         height = MainCanvas.screenHeight - top;
         this.drawFrame(g, top, height);
      }

      String[] labels = this.optionLabels;
      // Rows above the visible window have a negative offset; they are skipped but still advance
      // the offset so later rows land in the right place.
      int offset = ScrollList.getScrollOffset();
      int textX = 48;
      int textY = 10 + top;
      int drawn = 0;
      switch(this.menuMode) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
         textX = 50;
         textY = 9 + top;
      }

      switch(this.menuMode) {
      case 0:
      case 1:
         // The highlight sprite follows ScrollList.getListTop and is right-aligned to the screen
         // edge.
         this.menuMarkSprite.draw(g, MainCanvas.screenWidth - this.getSpriteWidth(this.menuMarkSprite), top + ScrollList.getListTop());

         for(int i = 0; i < labels.length; ++i) {
            if(0 <= offset) {
               this.drawScrollingText(g, labels[i], textX, textY + offset, 150, ScrollList.getSelected() == i, this.scrollTick, Graphics.TOP | Graphics.LEFT);
               ++drawn;
               // Drawing stops once one row more than the visible count has been drawn, so a
               // partly visible bottom row still shows.
               if(ScrollList.getVisibleCount() < drawn) {
                  break;
               }
            }

            offset += this.getFontHeight() + 2;
         }
         break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
         this.rowBarSprite.draw(g, MainCanvas.screenWidth - this.getSpriteWidth(this.rowBarSprite), top + ScrollList.getListTop());

         // labels alternate between a title line and a detail line
         for(int i = 0; i < labels.length; ++i) {
            // Even labels are row titles in the medium font and odd labels are details in the
            // small font, both belonging to row i / 2. The two advances (font height minus 2, then
            // small height plus 5) add up to font plus small height plus 3, the row height passed
            // to ScrollList in showMenu.
            if(0 == i % 2) {
               if(0 <= offset) {
                  this.drawScrollingText(g, labels[i], textX, textY + offset, 150, ScrollList.getSelected() == i / 2, this.scrollTick, Graphics.TOP | Graphics.LEFT);
               }

               offset += this.getFontHeight() - 2;
            } else {
               if(0 <= offset) {
                  this.drawSmallScrollingText(g, labels[i], textX, textY + offset, 150, ScrollList.getSelected() == i / 2, this.scrollTick, Graphics.TOP | Graphics.LEFT);
                  switch(this.menuMode) {
                  case 4:
                     // Mode 4 shows a meter for profile i / 2 whose frame comes from that
                     // profile's progress and the selection state.
                     this.setMeterFrame(ProfileStore.get(i / 2).getProgress(), ScrollList.getSelected() == i / 2);
                     this.meterSprite.update();
                     this.meterSprite.draw(g, MainCanvas.screenWidth - 100, textY + offset - 9);
                     break;
                  case 5:
                     // Mode 5 marks unlocked items of the current profile with menu image 12 to
                     // the right of the text.
                     if(ProfileStore.current().isItemUnlocked(i / 2)) {
                        g.drawImage(this.menuImages[12], textX + 154, textY + offset - 10, Graphics.TOP | Graphics.LEFT);
                     }
                     break;
                  case 6:
                     // Level ids are world index times 10 plus the row, so row 3 in world 1 checks
                     // level 13.
                     if(ProfileStore.current().isLevelDone(LevelProgress.worldIndex * 10 + i / 2)) {
                        g.drawImage(this.menuImages[12], textX + 154, textY + offset - 10, Graphics.TOP | Graphics.LEFT);
                     }
                  }

                  ++drawn;
                  if(ScrollList.getVisibleCount() < drawn) {
                     break;
                  }
               }

               offset += this.getSmallFontHeight() + 5;
            }
         }
      }

      // Indicator frame 2 shows at the top of the list, 4 at the bottom and 3 anywhere between.
      if(ScrollList.isScrollable()) {
         if(ScrollList.getScrollPercent() == 0) {
            this.scrollIndicatorSprite.setFrame(2, false);
         } else if(ScrollList.getScrollPercent() == 100) {
            this.scrollIndicatorSprite.setFrame(4, false);
         } else {
            this.scrollIndicatorSprite.setFrame(3, false);
         }

         // The indicator track is 48 pixels shorter than the frame when soft label 21 has text and
         // 37 pixels shorter otherwise.
         if(this.canvas.getSoftLabel(21).length() <= 0) {
            height -= 37;
         } else {
            height -= 48;
         }

         // For example, a 250 pixel frame with no label 21 gives a 213 pixel track, and 40 percent
         // puts the indicator 85 pixels down.
         int indicatorY = height * ScrollList.getScrollPercent() / 100;
         this.scrollIndicatorSprite.update();
         this.scrollIndicatorSprite.draw(g, 15, textY + indicatorY - 17);
      }

   }

   /**
    * Values up to 100 map to even frames 0 to 20 in steps of ten, with the odd frame right after
    * for the selected row: 45 gives step 4, so frame 8 or 9. Values above 100 use frame value / 10
    * + 10, so 120 gives 22.
    */
   private void setMeterFrame(int value, boolean selected) {
      int frame;
      if(value <= 100) {
         int step = (value + 1) / 10;
         if(selected) {
            frame = step * 2 + 1;
         } else {
            frame = step * 2;
         }
      } else {
         frame = (value + 1) / 10 + 10;
      }

      this.meterSprite.setFrame(frame, false);
   }

   /**
    * Only mode 0 configures ScrollList (small-font rows between the title and bottom bars); any
    * other mode leaves the previous ScrollList setup in place.
    */
   public final void showTextList(String title, String[] lines, int mode) {
      this.setTitle(title);
      this.textLines = lines;
      this.textListMode = mode;
      int visibleRows = 0;
      switch(this.textListMode) {
      case 0:
         visibleRows = (MainCanvas.screenHeight - this.getTitleBarHeight() - this.getBottomBarHeight()) / this.getSmallFontHeight();
         break;
      }

      switch(this.textListMode) {
      case 0:
         ScrollList.configure(this.getSmallFontHeight(), 4, 1, 0, visibleRows, this.textLines.length);
      }

   }

   /**
    * Replaces the placeholder "<profile>" in the text with the current profile's name, or with an
    * empty string when there are no profiles, and wraps it to 195 pixels for a text page.
    */
   public final void showProfile(int titleId, int textId, int mode) {
      this.canvas.clearKeys();
      String[] lines;
      if(0 < ProfileStore.count()) {
         lines = this.wrapText(BitmapFont.replace(ProfileStore.current().name, "<profile>", getText(textId)), 195);
      } else {
         lines = this.wrapText(BitmapFont.replace("", "<profile>", getText(textId)), 195);
      }

      if(-1 == titleId) {
         this.showTextList("", lines, mode);
      } else {
         this.showTextList(getText(titleId), lines, mode);
      }

   }

   /**
    * Scrolls the text page with the consumed up and down presses.
    */
   public final void updateInput() {
      ScrollList.navigate(this.canvas.consumeUp(), this.canvas.consumeDown());
   }

   /**
    * Draws the title bar, a frame without the right border and one small-font line per row at x
    * 30, then the same scroll indicator logic as drawMenu with a slightly different vertical
    * offset.
    */
   public final void drawTextList(Graphics g) {
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      int top = 0;
      int height = 0;
      switch(this.textListMode) {
      case 0:
         top = this.drawTitleBar(g, this.title, 0, true);
         height = MainCanvas.screenHeight - top;
         this.drawFrame(g, top, height, false);
      }

      String[] lines = this.textLines;
      int offset = ScrollList.getScrollOffset();
      int textY = top + 6;
      int drawn = 0;

      for(int i = 0; i < lines.length; ++i) {
         if(0 <= offset) {
            this.drawSmallText(g, lines[i], 30, textY + offset, Graphics.TOP | Graphics.LEFT);
            ++drawn;
            if(ScrollList.getVisibleCount() < drawn) {
               break;
            }
         }

         offset += this.getSmallFontHeight();
      }

      if(ScrollList.isScrollable()) {
         if(ScrollList.getScrollPercent() == 0) {
            this.scrollIndicatorSprite.setFrame(2, false);
         } else if(ScrollList.getScrollPercent() == 100) {
            this.scrollIndicatorSprite.setFrame(4, false);
         } else {
            this.scrollIndicatorSprite.setFrame(3, false);
         }

         if(this.canvas.getSoftLabel(21).length() <= 0) {
            height -= 37;
         } else {
            height -= 48;
         }

         int indicatorY = height * ScrollList.getScrollPercent() / 100;
         this.scrollIndicatorSprite.update();
         this.scrollIndicatorSprite.draw(g, 15, textY + indicatorY - 13);
      }

   }

   /**
    * Lists with more than 3 items use 6 visible rows and the tall panel, shorter ones 3 rows and
    * the short panel. Types 2 and 6, which drawList gives a cursor sprite, pass different
    * ScrollList settings from the other types.
    */
   public final void showListMenu(String[] items, int selected, int type) {
      this.canvas.clearKeys();
      this.listType = type;
      this.items = items;
      int count = this.items.length;
      boolean large = 3 < count;
      if(2 != type && 6 != type) {
         ScrollList.configure(this.getSmallFontHeight(), 4, 1, selected, large?6:3, count);
      } else {
         ScrollList.configure(this.getSmallFontHeight(), 1, 0, selected, large?6:3, count);
      }

   }

   public final void showListMenu(int[] textIds, int selected, int type) {
      String[] labels = new String[textIds.length];

      for(int i = 0; i < textIds.length; ++i) {
         labels[i] = getText(textIds[i]);
      }

      this.showListMenu(labels, selected, type);
   }

   /**
    * Like showProfile, but wraps to 150 pixels and shows the lines as a pop-up list.
    */
   public final void showProfileList(int textId, int selected, int type) {
      String[] lines;
      if(0 < ProfileStore.count()) {
         lines = this.wrapText(BitmapFont.replace(ProfileStore.current().name, "<profile>", getText(textId)), 150);
      } else {
         lines = this.wrapText(BitmapFont.replace("", "<profile>", getText(textId)), 150);
      }

      this.showListMenu(lines, selected, type);
   }

   /**
    * Shows the list as showListMenu does; the variant only decides how the shared generator is
    * advanced.
    */
   public final void showListRandom(String[] items, int selected, int type, int variant) {
      this.showListMenu(items, selected, type);
      // the drawn value is discarded; only the generator advances
      switch(variant) {
      case 0:
      case 1:
      case 2:
         Math.abs(this.random.nextInt());
         break;
      case 3:
      case 4:
         Math.abs(this.random.nextInt());
      }

   }

   /**
    * Fills the panel body inset 18 by 32 pixels from (x, y), draws a double border around it and a
    * one-pixel divider 25 pixels in from its left edge.
    */
   private void drawPanel(Graphics g, boolean large, int x, int y) {
      g.setColor(9818499);
      g.fillRect(x + 18, y + 32, this.getPanelWidth(large) - 18, this.getPanelHeight(large) - 32);
      g.setColor(12094029);
      g.drawRect(x + 18, y + 32, this.getPanelWidth(large) - 18, this.getPanelHeight(large) - 32);
      g.drawRect(x + 18 - 1, y + 32 - 1, this.getPanelWidth(large) - 18 + 2, this.getPanelHeight(large) - 32 + 2);
      g.drawRect(x + 18 + 25, y + 32, 1, this.getPanelHeight(large) - 32);
   }

   /**
    * Tall panels are 176 pixels high, short ones 110; the width is 218 in both cases.
    */
   private int getPanelHeight(boolean large) {
      return large?176:110;
   }

   private int getPanelWidth(boolean large) {
      return 218;
   }

   /**
    * Moves the list selection with the consumed up and down presses and returns the selected
    * index.
    */
   public final int updateAndGetSelection() {
      ScrollList.navigate(this.canvas.consumeUp(), this.canvas.consumeDown());
      return ScrollList.getSelected();
   }

   /**
    * Also restarts the title marquee.
    */
   public final void setTitle(String title) {
      this.titleTick = 0;
      this.title = title;
   }

   /**
    * Types 3, 4 and 6 float a centred panel with no title bar or frame; all other types draw the
    * title, the frame and the panel at the top.
    */
   public final void drawList(Graphics g) {
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      boolean large = 3 < this.items.length;
      int panelY;
      if(3 != this.listType && 4 != this.listType && 6 != this.listType) {
         int headerBottom = this.getHeaderHeight(g);
         int top = headerBottom + this.drawTitleBar(g, this.title, headerBottom, false);
         this.drawFrame(g, top, MainCanvas.screenHeight - top);
         panelY = this.getTopOffset() - 1;
      } else if(large) {
         // For a 320 pixel screen, the tall panel gives (320 - 176) / 2 - 12 = 60.
         panelY = (MainCanvas.screenHeight - this.getPanelHeight(true)) / 2 - 12;
      } else {
         panelY = (MainCanvas.screenHeight - this.getPanelHeight(false)) / 2 - 12;
      }

      this.drawPanel(g, large, 2, panelY);
      int panelHeight = this.getPanelHeight(large);
      // The clip stops 4 pixels short of the panel height, so rows past the panel are cut off.
      g.setClip(0, panelY, MainCanvas.screenWidth, panelHeight - 4);
      String[] labels = this.items;
      int offset = ScrollList.getScrollOffset();
      int textX = 62;
      int textY = panelY + 44;
      int drawn = 0;
      if(2 == this.listType || 6 == this.listType) {
         textX = 78;
      }

      for(int i = 0; i < labels.length; ++i) {
         if(0 <= offset) {
            // Rows past the visible count plus one are not drawn, but the loop keeps going and
            // offsets keep advancing.
            if(drawn <= ScrollList.getVisibleCount()) {
               this.drawSmallText(g, labels[i], textX, textY + offset, Graphics.TOP | Graphics.LEFT);
            }

            ++drawn;
         }

         offset += this.getSmallFontHeight();
      }

      if(2 == this.listType || 6 == this.listType) {
         int listTop = ScrollList.getListTop();
         // The cursor sprite sits 18 pixels left of the text, at the ScrollList list top.
         this.listCursorSprite.draw(g, textX - 18, textY + listTop + 1);
      }

      // Restores the full clip so the indicator can draw outside the panel.
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      if(ScrollList.isScrollable()) {
         if(ScrollList.getScrollPercent() == 0) {
            this.scrollIndicatorSprite.setFrame(2, false);
         } else if(ScrollList.getScrollPercent() == 100) {
            this.scrollIndicatorSprite.setFrame(4, false);
         } else {
            this.scrollIndicatorSprite.setFrame(3, false);
         }

         // The indicator track is 63 pixels shorter than the panel: 113 pixels for the tall panel,
         // 47 for the short one.
         panelHeight -= 63;
         int indicatorY = panelHeight * ScrollList.getScrollPercent() / 100;
         this.scrollIndicatorSprite.update();
         this.scrollIndicatorSprite.draw(g, 39, textY + indicatorY - 23);
      }

   }

   /**
    * Records the start time for isSplashShowing and loads the image at the given index; a failed
    * load is ignored and leaves the field as it was.
    */
   public final void loadSplash(int index) {
      try {
         this.splashIndex = index;
         this.splashTick = 0;
         this.splashStartTime = System.currentTimeMillis();
         this.splashImage = Image.createImage(GameConstants.splashImagePaths[index]);
      } catch (Exception e) {
      }

   }

   /**
    * Counts a frame and reports whether fewer than 3000 ms have passed since loadSplash.
    */
   public final boolean isSplashShowing() {
      ++this.splashTick;
      return System.currentTimeMillis() - this.splashStartTime < 3000L;
   }

   /**
    * True only on the second isSplashShowing call after loadSplash.
    */
   public final boolean isSplashFrameReady() {
      return 2 == this.splashTick;
   }

   public final void drawSplash(Graphics g) {
      // Splash 0 gets a black background, the others a fixed colour.
      if(0 == this.splashIndex) {
         g.setColor(0);
      } else {
         g.setColor(2377373);
      }

      g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.drawImage(this.splashImage, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
   }

   /**
    * Drops the splash image so the collector can reclaim it.
    */
   public final void clearSplash() {
      this.splashImage = null;
      System.gc();
   }

   /**
    * The resource starts with an int that is read and discarded, so the stream comes back
    * positioned at the first record.
    */
   public final DataInputStream openResource(String path) throws Exception {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
      stream.readInt();
      return stream;
   }

   /**
    * Each image is stored as an int byte count followed by that many bytes of image data.
    */
   public final Image readImage(DataInputStream stream) throws Exception {
      byte[] data = new byte[stream.readInt()];
      stream.readFully(data);
      return Image.createImage(data, 0, data.length);
   }

   public final void closeStream(DataInputStream stream) throws Exception {
      if(null != stream) {
         stream.close();
      }

   }

   /**
    * Hides the canvas and stops music before handing the URL to the platform after a 100 ms pause.
    * A null URL only hides and stops, and a failed request is ignored.
    */
   public final void openUrl(String url) {
      this.canvas.hidden = true;
      this.stopMusic();

      try {
         if(null != url) {
            Thread.sleep(100L);
            MainCanvas.midlet.platformRequest(url);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Ids 1 and -1 are fixed as "OK" and the empty string. Other ids split into section id / 65535
    * and entry id % 65535; 131074 gives texts[2][4]. A bad index or unloaded table yields "".
    */
   public static final String getText(int id) {
      if(1 == id) {
         return "OK";
      }

      if(-1 == id) {
         return "";
      }

      try {
         return GameScreen.texts[id / 65535][id % 65535];
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * Needs languageIndex of at least 1 and languageCodes filled by loadLanguageList. If a section
    * fails, the error is printed, later sections stay null, and loadLanguage still runs.
    */
   public final void loadStrings() {
      try {
         String code = GameScreen.languageCodes[GameScreen.languageIndex - 1];

         try {
            // The old table and reader are released with a collection between steps, so two
            // language tables are never held at the same time.
            GameScreen.texts = null;
            System.gc();
            GameScreen.textResource = new ResourceReader("/text__" + code + ".txt");
            System.gc();
            // The order below fixes the section part of every text id: softkeys is section 0,
            // messages section 1, and so on.
            GameScreen.texts = new String[23][];
            System.gc();
            GameScreen.texts[0] = GameScreen.textResource.readLines("softkeys");
            GameScreen.texts[1] = GameScreen.textResource.readLines("messages");
            GameScreen.texts[2] = GameScreen.textResource.readLines("menu");
            GameScreen.texts[3] = GameScreen.textResource.readLines("options");
            GameScreen.texts[4] = GameScreen.textResource.readLines("community");
            GameScreen.texts[5] = GameScreen.textResource.readLines("toolbox");
            GameScreen.texts[6] = GameScreen.textResource.readLines("toolbox_info");
            GameScreen.texts[7] = GameScreen.textResource.readLines("award");
            GameScreen.texts[8] = GameScreen.textResource.readLines("profile");
            GameScreen.texts[9] = GameScreen.textResource.readLines("mirror_mode");
            GameScreen.texts[10] = GameScreen.textResource.readLines("stages");
            GameScreen.texts[11] = GameScreen.textResource.readLines("levels");
            GameScreen.texts[12] = GameScreen.textResource.readLines("tasks");
            GameScreen.texts[13] = GameScreen.textResource.readLines("tools");
            GameScreen.texts[14] = GameScreen.textResource.readLines("tools_descriptions");
            GameScreen.texts[15] = GameScreen.textResource.readLines("tutorials");
            GameScreen.texts[16] = GameScreen.textResource.readLines("bio");
            GameScreen.texts[17] = GameScreen.textResource.readLines("about");
            GameScreen.texts[18] = GameScreen.textResource.readLines("demo");
            GameScreen.texts[19] = GameScreen.textResource.readLines("medals");
            GameScreen.texts[20] = GameScreen.textResource.readLines("stage_2nd_row");
            GameScreen.texts[21] = GameScreen.textResource.readLines("level_2nd_row");
            GameScreen.texts[22] = GameScreen.textResource.readLines("einsteins_help_over");
            GameScreen.textResource.close();
            GameScreen.textResource = null;
            System.gc();
         } catch (Exception e) {
            System.out.println("loadStrings " + e);
         }

         loadLanguage(GameScreen.languageIndex - 1);
      } catch (Exception e) {
         System.out.println("loadStrings " + e);
      }

   }

   /**
    * Reads lang.txt for the demo message and demo URL of the language at the given zero-based
    * index, then the portal and community URLs, and frees the reader at the end.
    */
   public static final void loadLanguage(int index) {
      try {
         GameScreen.textResource = new ResourceReader("/lang.txt");
      } catch (Exception e) {
         return;
      }

      GameScreen.demoUrl = null;

      try {
         String[] lines = GameScreen.textResource.readLines("demo");

         for(int i = 0; i < lines.length; ++i) {
            // A line matches when it contains "msg__" plus the language code anywhere;
            // hasDemoMessage is set only for a non-empty value.
            if(lines[i].indexOf("msg__" + GameScreen.languageCodes[index]) != -1) {
               GameScreen.demoMessage = valueAfterEquals(lines[i]);
               if(GameScreen.demoMessage.length() > 0) {
                  GameScreen.hasDemoMessage = true;
               }
            }

            if(lines[i].indexOf("url__" + GameScreen.languageCodes[index]) != -1) {
               GameScreen.demoUrl = buildUrl(valueAfterEquals(lines[i]));
            }
         }
      } catch (Exception e) {
         // The built-in demo message is used only when reading the section throws and no message
         // was set earlier.
         if(GameScreen.demoMessage == null) {
            GameScreen.demoMessage = "Demo is over";
         }
      }

      GameScreen.portalUrl = null;
      GameScreen.communityUrl = null;

      try {
         String[] lines = GameScreen.textResource.readLines("urls");
         if(lines != null) {
            for(int i = 0; i < lines.length; ++i) {
               // An indexOf result of 0 means the line starts with the key.
               if(lines[i].indexOf("portal=") == 0) {
                  GameScreen.portalUrl = buildUrl(valueAfterEquals(lines[i]));
               }

               if(lines[i].indexOf("community=") == 0) {
                  GameScreen.communityUrl = buildUrl(valueAfterEquals(lines[i]));
               }
            }
         }
      } catch (Exception e) {
      }

      releaseLanguageFile();
   }

   /**
    * Clears the reader's entries and drops it; calling it again with no reader does nothing.
    */
   public static final void releaseLanguageFile() {
      if(GameScreen.textResource != null) {
         GameScreen.textResource.entries.clear();
         GameScreen.textResource = null;
         System.gc();
      }

   }

   // Resolves "jad:<property>|<fallback>" against the application properties.
   public static final String buildUrl(String value) {
      // Values not starting with "jad:" are returned unchanged. Otherwise the text between the
      // prefix and the first '|' names an application property, and the text after '|' is the
      // fallback.
      int prefixIndex;
      if((prefixIndex = value.indexOf("jad:")) != 0) {
         return value;
      } else {
         int separator = value.indexOf('|');
         String propertyName = value.substring(prefixIndex + "jad:".length(), separator);
         String fallback = value.substring(separator + 1);
         String result;
         if((result = MainCanvas.midlet.getAppProperty(propertyName)) == null) {
            result = fallback;
         } else {
            String combined;
            // For "jad:P|F" with property P set to V, the result is "F&url=V", or just V when that
            // would be longer than 128 characters; with P unset it is F.
            if((combined = fallback + "&url=" + result).length() > 128) {
               combined = result;
            }

            result = combined;
         }

         return result;
      }
   }

   /**
    * Returns everything after the first '=': "a=b=c" gives "b=c", and a line with no '=' is
    * returned whole because indexOf gives -1.
    */
   public static final String valueAfterEquals(String line) {
      return line.substring(line.indexOf("=") + 1, line.length());
   }

   /**
    * Returns true when the language is settled: with one language or none, index 1 is forced.
    * Returns false when several exist and none was chosen, after detectLocale has set a default
    * for the chooser.
    */
   public final boolean initLanguage() {
      this.loadLanguageList();
      if(GameScreen.languageCount <= 1) {
         GameScreen.languageIndex = 1;
         return true;
      } else if(GameScreen.languageIndex == 0) {
         this.detectLocale();
         return false;
      } else {
         return true;
      }
   }

   /**
    * Reads "code,name" lines from the lang section and keeps only languages whose text file opens.
    * A skipped language is overwritten in place because found does not advance, so valid codes sit
    * at indexes 0 to found - 1.
    */
   public final void loadLanguageList() {
      ResourceReader reader = null;

      try {
         try {
            reader = new ResourceReader("/lang.txt");
         } catch (Exception e) {
            System.out.println("file lang.txt not found");
         }

         String[] lines = reader.readLines("lang");
         GameScreen.languageCodes = new String[lines.length];
         GameScreen.languageNames = new String[lines.length];
         int found = 0;
         Vector names = new Vector();

         for(int i = 0; i < lines.length; ++i) {
            int comma = lines[i].indexOf(",");
            // For "en,English" this stores code "en" and name "English".
            GameScreen.languageCodes[found] = lines[i].substring(0, comma);
            GameScreen.languageNames[found] = lines[i].substring(comma + 1, lines[i].length());

            try {
               DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/text__" + GameScreen.languageCodes[found] + ".txt"));
               stream.close();
            } catch (Exception e) {
               System.out.println("/text__" + GameScreen.languageCodes[found] + ".txt NOT FOUND");
               continue;
            }

            names.addElement(GameScreen.languageNames[found]);
            ++found;
         }

         GameScreen.languageCount = found;
         // languageNames is rebuilt to exactly the found entries; languageCodes keeps its full
         // length, and only its first languageCount entries are used.
         GameScreen.languageNames = new String[GameScreen.languageCount];
         int index = 0;

         for(Enumeration elements = names.elements(); elements.hasMoreElements(); ++index) {
            GameScreen.languageNames[index] = (String)elements.nextElement();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Picks the first language whose code is a prefix of the device locale, one-based: with codes
    * {"en","de"} a "de-DE" locale gives index 2. No match, or no locale property, gives 1.
    */
   public final void detectLocale() {
      String locale;
      if((locale = System.getProperty("microedition.locale")) == null) {
         GameScreen.languageIndex = 1;
      } else {
         for(GameScreen.languageIndex = 1; GameScreen.languageIndex <= GameScreen.languageCount && !locale.startsWith(GameScreen.languageCodes[GameScreen.languageIndex - 1]); ++GameScreen.languageIndex) {
         }

         // The loop ends at languageCount + 1 when nothing matched.
         if(GameScreen.languageIndex >= GameScreen.languageCount + 1) {
            GameScreen.languageIndex = 1;
         }
      }

   }

   /**
    * Restarts the step counter so advanceStage begins again from the first asset.
    */
   public final void setStage(int stage) {
      this.loadingStep = 0;
      this.stage = stage;
   }

   /**
    * Returns true while more loading steps remain; stages other than 0 report no work.
    */
   public final boolean advanceStage() {
      boolean more = false;
      switch(this.stage) {
      case 0:
         more = this.loadNextAsset();
      }

      return more;
   }

   /**
    * Draws a plain background, optional loading text at mid-screen, and the progress bar 20 pixels
    * below it, centred by its sprite width.
    */
   public final void drawLoadingScreen(Graphics g) {
      g.setColor(1268568);
      g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      int y = MainCanvas.screenHeight / 2;
      if(this.showLoadingText) {
         this.drawSmallText(g, getText(65535), MainCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
      }

      y += 20;
      this.progressBar.draw(g, (MainCanvas.screenWidth - this.getSpriteWidth(this.progressBar)) / 2, y);
      this.progressBar.update();
   }

   /**
    * loadNextAsset and setProgress call setFrame on the progress bar, so this must run first.
    */
   public final void loadProgressBar() {
      try {
         if(Sprite.cache == null) {
            Sprite.loadCache();
         }

         this.progressBar = this.createSprite(0, 6);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void collectGarbage() {
      System.gc();
   }

   /**
    * Clamps progress to 0 to 10 and shows frames 6 to 16: 15 shows frame 16, and -3 shows frame 6.
    */
   public final void setProgress(int progress) {
      this.progressBar.setFrame(Math.min(Math.max(0, progress), 10) + 6, false);
      this.progressBar.update();
      this.canvas.requestRepaint();
   }

   /**
    * Runs one loading step per call and moves the progress bar one frame forward. Fonts come first
    * because layout code measures with them, then the 13 menu images, sprites, sound and the popup
    * screen. Steps 8 to 10 only pause. The call after step 10 returns false, as does any
    * exception.
    */
   public final boolean loadNextAsset() {
      boolean more = true;

      try {
         switch(this.loadingStep) {
         case 0:
            this.mediumFont = new BitmapFont();
            this.mediumFont.load("/mfont");
            this.progressBar.setFrame(7, true);
            break;
         case 1:
            this.smallFont = new BitmapFont();
            this.smallFont.load("/sfont");
            this.progressBar.setFrame(8, true);
            break;
         case 2:
            this.menuImages = new Image[13];
            // menu.bin holds the 13 menu images in order; drawing code refers to them by index,
            // such as 0 for the title bar and 1 and 2 for the frame borders.
            DataInputStream stream = this.openResource("/menu.bin");

            for(int i = 0; i < 13; ++i) {
               this.menuImages[i] = this.readImage(stream);
            }

            this.closeStream(stream);
            this.progressBar.setFrame(9, true);
            break;
         case 3:
            if(Sprite.cache == null) {
               Sprite.loadCache();
            }

            this.menuMarkSprite = this.createSprite(0, 0);
            this.rowBarSprite = this.createSprite(0, 1);
            this.listCursorSprite = this.createSprite(0, 5);
            this.nameFieldSprite = this.createSprite(0, 17);
            this.meterSprite = this.createSprite(1, 0);
            this.scrollIndicatorSprite = this.createSprite(0, 2);
            this.progressBar.setFrame(10, true);
            break;
         case 4:
            this.initSound();
            this.progressBar.setFrame(11, true);
            break;
         case 5:
            this.canvas.uiScreen = new PopupScreen(this.canvas);
            this.progressBar.setFrame(12, true);
            break;
         case 6:
            this.progressBar.setFrame(13, true);
            break;
         case 7:
            this.progressBar.setFrame(14, true);
            break;
         case 8:
            Thread.sleep(100L);
            this.progressBar.setFrame(15, true);
            break;
         case 9:
            Thread.sleep(100L);
            this.progressBar.setFrame(16, true);
            break;
         case 10:
            Thread.sleep(100L);
            break;
         default:
            more = false;
         }

         // The step advances even on the last call, so each later call keeps returning false until
         // setStage resets it.
         ++this.loadingStep;
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("loadingCount=" + this.loadingStep);
         more = false;
      }

      return more;
   }

   public final void drawText(Graphics g, String text, int x, int y, int anchor) {
      this.mediumFont.draw(g, text, x, y, anchor);
   }

   /**
    * Text narrower than maxWidth is drawn plainly. Wider text is clipped to maxWidth and, when
    * scrolling, drawn twice with a gap of maxWidth / 2, so the marquee loops with period width +
    * maxWidth / 2.
    */
   public final void drawScrollingText(Graphics g, String text, int x, int y, int maxWidth, boolean scrolling, int tick, int anchor) {
      int width;
      if((width = this.getTextWidth(text)) < maxWidth) {
         this.mediumFont.draw(g, text, x, y, anchor);
      } else {
         this.saveClip(g);
         this.intersectClip(g, x, 0, maxWidth, MainCanvas.screenHeight);
         if(scrolling) {
            // With width 200 and maxWidth 150 the period is 275: at tick 50 the copies start at x
            // - 50 and x + 225.
            this.mediumFont.draw(g, text, x - tick % (width + maxWidth / 2), y, anchor);
            this.mediumFont.draw(g, text, x + width + maxWidth / 2 - tick % (width + maxWidth / 2), y, anchor);
         } else {
            this.mediumFont.draw(g, text, x, y, anchor);
         }

         // Restores the clip saved before the marquee, which intersectClip narrowed.
         this.restoreClip(g);
      }

   }

   public final void drawSmallText(Graphics g, String text, int x, int y, int anchor) {
      this.smallFont.draw(g, text, x, y, anchor);
   }

   /**
    * Small-font version of drawScrollingText with the same clipping and two-copy marquee.
    */
   public final void drawSmallScrollingText(Graphics g, String text, int x, int y, int maxWidth, boolean scrolling, int tick, int anchor) {
      int width;
      if((width = this.getSmallTextWidth(text)) < maxWidth) {
         this.smallFont.draw(g, text, x, y, anchor);
      } else {
         this.saveClip(g);
         this.intersectClip(g, x, 0, maxWidth, MainCanvas.screenHeight);
         if(scrolling) {
            this.smallFont.draw(g, text, x - tick % (width + maxWidth / 2), y, anchor);
            this.smallFont.draw(g, text, x + width + maxWidth / 2 - tick % (width + maxWidth / 2), y, anchor);
         } else {
            this.smallFont.draw(g, text, x, y, anchor);
         }

         this.restoreClip(g);
      }

   }

   public final int getFontHeight() {
      return this.mediumFont.getHeight();
   }

   public final int getSmallTextWidth(String text) {
      return this.smallFont.measure(text);
   }

   public final int getTextWidth(String text) {
      return this.mediumFont.measure(text);
   }

   public final int getSmallFontHeight() {
      return this.smallFont.getHeight();
   }

   /**
    * Splits text into small-font lines no wider than width.
    */
   public final String[] wrapText(String text, int width) {
      return this.smallFont.wrap(text, width);
   }

   /**
    * Draws a white head pixel and a 14-pixel fading trail that starts 2 pixels away, to the right
    * when toRight is set and to the left otherwise.
    */
   private void drawGradientBar(Graphics g, int x, int y, boolean toRight) {
      g.setColor(16777215);
      g.drawLine(x, y, x, y);
      int[] colors = new int[]{16777215, 16776184, 15988723, 15660269, 15200997, 14610651, 14020305, 13429959, 12839357, 12379573, 12050607, 11721386, 11326884, 11260048};
      int i;
      if(toRight) {
         for(i = 0; i < 14; ++i) {
            g.setColor(colors[i]);
            g.drawLine(x + 2 + i, y, x + 2 + i, y);
         }
      } else {
         for(i = 0; i < 14; ++i) {
            g.setColor(colors[i]);
            g.drawLine(x - 2 - i, y, x - 2 - i, y);
         }
      }

   }

   /**
    * Moves each particle 6 pixels per call inside the clipped area and respawns it once it leaves.
    * Direction 1 starts right of the area and moves left; direction 2 starts left of it and moves
    * right.
    */
   private void drawParticles(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);

      // each particle holds x offset, y offset and direction (0 = inactive)
      int i;
      for(i = 0; i < this.particles.length; ++i) {
         if(this.particles[i][2] == 0) {
            this.particles[i][1] = Math.abs(this.random.nextInt()) % height;
            this.particles[i][2] = Math.abs(this.random.nextInt()) % 2 + 1;
            if(1 == this.particles[i][2]) {
               this.particles[i][0] = x + width + Math.abs(this.random.nextInt()) % width;
            } else {
               // Negating before the modulo gives a start in the range from -(width - 1) to 0,
               // left of the area.
               this.particles[i][0] = -Math.abs(this.random.nextInt()) % width;
            }
         }

         if(1 == this.particles[i][2]) {
            this.particles[i][0] -= 6;
            // A particle is freed 14 pixels past the edge, which is the length of its trail.
            if(this.particles[i][0] < -14) {
               this.particles[i][2] = 0;
            }
         } else {
            this.particles[i][0] += 6;
            if(width + 14 < this.particles[i][0]) {
               this.particles[i][2] = 0;
            }
         }

         // Left-moving particles draw their trail to the right, behind the head.
         this.drawGradientBar(g, x + this.particles[i][0], y + this.particles[i][1], 1 == this.particles[i][2]);
      }

      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
   }

   /**
    * Draws the frame with both side borders.
    */
   public final void drawFrame(Graphics g, int top, int height) {
      this.drawFrame(g, top, height, true);
   }

   public final void drawFrame(Graphics g, int top, int height, boolean rightBorder) {
      this.drawFrame(g, top, height, rightBorder, true);
   }

   /**
    * Fills the area, animates the particles in a box inset 3 pixels at the sides, 10 at the top
    * and 20 at the bottom, then draws the chosen borders: a top cap image followed by repeated
    * segments.
    */
   public final void drawFrame(Graphics g, int top, int height, boolean rightBorder, boolean leftBorder) {
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.setColor(3127337);
      g.fillRect(0, top, MainCanvas.screenWidth, height);
      this.drawParticles(g, 3, top + 10, MainCanvas.screenWidth - 6, height - 30);
      if(leftBorder) {
         g.drawImage(this.menuImages[1], 20, top, Graphics.TOP | Graphics.LEFT);
      }

      if(rightBorder) {
         g.drawImage(this.menuImages[1], MainCanvas.screenWidth - 24, top, Graphics.TOP | Graphics.RIGHT);
      }

      int capHeight = this.menuImages[1].getHeight();
      int segmentHeight = this.menuImages[2].getHeight();

      // Segments repeat until they pass the bottom of the frame, so the last one may extend beyond
      // it.
      for(int y = top + capHeight; y < top + height + segmentHeight; y += segmentHeight) {
         if(leftBorder) {
            g.drawImage(this.menuImages[2], 20, y, Graphics.TOP | Graphics.LEFT);
         }

         if(rightBorder) {
            g.drawImage(this.menuImages[2], MainCanvas.screenWidth - 24, y, Graphics.TOP | Graphics.RIGHT);
         }
      }

   }

   /**
    * Resolves both ids, so -1 clears a label and 1 shows "OK".
    */
   public final void setSoftLabels(int leftId, int rightId) {
      this.canvas.setSoftLabels(getText(leftId), getText(rightId));
   }

   /**
    * Lays a background strip across the bottom, then for each soft label with text builds a tab:
    * an end piece, middle pieces repeated until the tab fits the text plus 20 pixels, and a cap,
    * with the label centred inside. Label 21 sits at the left edge and label 22 at the right.
    */
   public final void drawBottomBar(Graphics g) {
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.drawImage(this.menuImages[9], MainCanvas.screenWidth / 2, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
      if(this.canvas.getSoftLabel(22).length() <= 0) {
         g.drawImage(this.menuImages[9], MainCanvas.screenWidth, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
      }

      int textWidth;
      int x;
      int capWidth;
      if(0 < this.canvas.getSoftLabel(21).length()) {
         textWidth = this.getTextWidth(this.canvas.getSoftLabel(21));
         g.drawImage(this.menuImages[5], 0, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
         x = this.menuImages[5].getWidth();
         capWidth = this.menuImages[3].getWidth();

         // Middle pieces repeat until the tab, including its cap, is at least the text width plus
         // 20 pixels.
         for(; x < textWidth + 20 - capWidth; x += this.menuImages[4].getWidth()) {
            g.drawImage(this.menuImages[4], x, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
         }

         g.drawImage(this.menuImages[3], x, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
         x += this.menuImages[3].getWidth();
         // Centres the text within the finished tab width x, shifted 2 pixels toward the screen
         // edge.
         this.drawText(g, this.canvas.getSoftLabel(21), (x - textWidth) / 2 - 2, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
      } else {
         g.drawImage(this.menuImages[9], 0, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
      }

      if(0 < this.canvas.getSoftLabel(22).length()) {
         textWidth = this.getTextWidth(this.canvas.getSoftLabel(22));
         g.drawImage(this.menuImages[8], MainCanvas.screenWidth, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
         x = this.menuImages[8].getWidth();
         capWidth = this.menuImages[6].getWidth();

         for(; x < textWidth + 20 - capWidth; x += this.menuImages[7].getWidth()) {
            g.drawImage(this.menuImages[7], MainCanvas.screenWidth - x, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
         }

         g.drawImage(this.menuImages[6], MainCanvas.screenWidth - x, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
         x += this.menuImages[6].getWidth();
         this.drawText(g, this.canvas.getSoftLabel(22), MainCanvas.screenWidth - (x - textWidth) / 2 + 2, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
      }

   }

   /**
    * Always 0, so layouts that add a header height begin at the top of the screen.
    */
   public final int getHeaderHeight(Graphics g) {
      return 0;
   }

   /**
    * Always 0, so panels placed relative to it start at y = -1.
    */
   private int getTopOffset() {
      return 0;
   }

   private int getTitleBarHeight() {
      return this.menuImages[0].getHeight();
   }

   /**
    * Height of menu image 3 plus a 6 pixel margin, used to reserve space for the soft-key bar.
    */
   private int getBottomBarHeight() {
      return this.menuImages[3].getHeight() + 6;
   }

   /**
    * Draws the title image at y and the title over it, centred when narrower than 150 pixels and
    * otherwise scrolling within a 150 pixel box; returns the bar height so callers can stack
    * content below it.
    */
   public final int drawTitleBar(Graphics g, String text, int y, boolean unused) {
      ++this.titleTick;
      if(this.titleTick < 0) {
         this.titleTick = 0;
      }

      int height = this.menuImages[0].getHeight();
      g.drawImage(this.menuImages[0], 0, y, Graphics.TOP | Graphics.LEFT);
      int textX = (MainCanvas.screenWidth - 150) / 2;
      int textWidth;
      if((textWidth = this.getTextWidth(text)) < 150) {
         textX = (MainCanvas.screenWidth - textWidth) / 2;
      }

      this.drawScrollingText(g, text, textX, y + height / 2, 150, true, this.titleTick, Graphics.VCENTER | Graphics.LEFT);
      return height;
   }

   /**
    * Width from the sprite's left and right bounds.
    */
   public final int getSpriteWidth(Sprite sprite) {
      return sprite.getRight() - sprite.getLeft();
   }

   /**
    * Offsets each sprite by its own left and top bounds, so drawing at (x, y) puts its top-left
    * corner exactly there.
    */
   private Sprite createSprite(int sheet, int index) {
      Sprite sprite = Sprite.create(sheet, index);
      sprite.setOffset(-sprite.getLeft(), -sprite.getTop());
      return sprite;
   }

   /**
    * Sets the defaults for a first run: no language, sound on, music allowed, new start time and
    * new seed values.
    */
   public final void resetState() {
      GameScreen.languageIndex = 0;
      GameScreen.startTime = System.currentTimeMillis();
      Random generator = new Random(System.currentTimeMillis());
      GameScreen.salt = generator.nextInt();
      // The seed mixes the clock, a random value below 10000 and a constant of 12345.
      GameScreen.seed = (int)System.currentTimeMillis() + Math.abs(generator.nextInt() % 10000) + 12345;
      GameScreen.soundEnabled = true;
      musicTimer = 60;
   }

   /**
    * Reads fields in exactly the order saveState writes them, then the profiles. On error the
    * message is printed and fields already read keep their new values.
    */
   public final void loadState() {
      ByteArrayInputStream byteStream = null;
      DataInputStream in = null;

      try {
         byte[] data = RecordStore.read();
         byteStream = new ByteArrayInputStream(data);
         in = new DataInputStream(byteStream);
         GameScreen.languageIndex = in.readInt();
         GameScreen.startTime = in.readLong();
         GameScreen.seed = in.readInt();
         GameScreen.salt = in.readInt();
         musicTimer = in.readInt();
         GameScreen.soundEnabled = in.readBoolean();
         ProfileStore.load(in);
      } catch (Exception e) {
         System.out.println("load rms error!!!");
         e.printStackTrace();
      } finally {
         try {
            if(null != in) {
               in.close();
            }

            if(null != byteStream) {
               byteStream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * Writes language, start time, seed, salt, music timer, sound flag and then the profiles into
    * one byte array stored as a single record; loadState depends on this order.
    */
   public final void saveState() {
      ByteArrayOutputStream byteStream = null;
      DataOutputStream out = null;

      try {
         byteStream = new ByteArrayOutputStream();
         out = new DataOutputStream(byteStream);
         out.writeInt(GameScreen.languageIndex);
         out.writeLong(GameScreen.startTime);
         out.writeInt(GameScreen.seed);
         out.writeInt(GameScreen.salt);
         out.writeInt(musicTimer);
         out.writeBoolean(GameScreen.soundEnabled);
         ProfileStore.save(out);
         byte[] data = byteStream.toByteArray();
         RecordStore.write(data, 0, data.length);
      } catch (Exception e) {
         System.out.println("save rms error!!!");
         e.printStackTrace();
      } finally {
         try {
            if(null != out) {
               out.close();
            }

            if(null != byteStream) {
               byteStream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * Creates the player and loads the sound files listed in GameConstants; called from loading
    * step 4.
    */
   private void initSound() {
      soundPlayer = new SoundPlayer();
      soundPlayer.load(GameConstants.soundFiles);
   }

   public static final boolean hasMusicTime() {
      return 0 < musicTimer;
   }

   /**
    * Enabling sets the music timer to 60, stops any track and optionally starts the next one right
    * away; disabling zeroes the timer and stops playback. Does nothing before initSound has run.
    */
   public final void setMusic(boolean enabled, boolean playNow) {
      if(null == soundPlayer) {
         return;
      }

      if(enabled) {
         musicTimer = 60;
         soundPlayer.stop();
         if(playNow) {
            this.playNextTrack();
         }
      } else {
         musicTimer = 0;
         soundPlayer.stop();
      }

   }

   public final void stopMusic() {
      if(null != soundPlayer) {
         soundPlayer.stop();
      }

   }

   /**
    * Starts a track only when music is allowed, the menu is enabled, the canvas is visible, a
    * profile exists, nothing is playing, the profile is not silenced and no popup is active.
    */
   public final void tryStartMusic() {
      if(hasMusicTime() && this.menuEnabled && null != soundPlayer && !this.canvas.hidden && 0 < ProfileStore.count() && Player.STARTED != soundPlayer.getState() && !silenced && (null == this.canvas.uiScreen || !this.canvas.uiScreen.active)) {
         this.playNextTrack();
      }

   }

   public final void requestFirstTrack() {
      this.firstTrack = true;
   }

   /**
    * Chooses a track by the current profile's mode: modes 0 to 2 draw from their own playlists,
    * mode 3 cycles through all tracks, mode 4 picks any track at random, and mode 5 silences
    * music. Any other mode value plays track 0.
    */
   private void playNextTrack() {
      if(!hasMusicTime()) {
         return;
      } else if(ProfileStore.count() <= 0) {
         return;
      } else {
         int track = 0;
         silenced = false;
         switch(ProfileStore.current().mode) {
         case 0:
            if(this.firstTrack) {
               track = GameConstants.firstPlaylist[0];
            } else {
               track = GameConstants.firstPlaylist[Math.abs(this.random.nextInt()) % GameConstants.firstPlaylist.length];
            }
            break;
         case 1:
            if(this.firstTrack) {
               track = GameConstants.secondPlaylist[0];
            } else {
               track = GameConstants.secondPlaylist[Math.abs(this.random.nextInt()) % GameConstants.secondPlaylist.length];
            }
            break;
         case 2:
            if(this.firstTrack) {
               track = GameConstants.thirdPlaylist[0];
            } else {
               track = GameConstants.thirdPlaylist[Math.abs(this.random.nextInt()) % GameConstants.thirdPlaylist.length];
            }
            break;
         case 3:
            // Mode 3 advances the profile's cursor first and wraps to 0 at the end, so it starts
            // from the second track when the cursor begins at 0.
            ProfileStore.current().trackCursor++;
            if(GameConstants.allTracks.length <= ProfileStore.current().trackCursor) {
               ProfileStore.current().trackCursor = 0;
            }

            track = GameConstants.allTracks[ProfileStore.current().trackCursor];
            break;
         case 4:
            track = GameConstants.allTracks[Math.abs(this.random.nextInt()) % GameConstants.allTracks.length];
            break;
         case 5:
            silenced = true;
         }

         if(!silenced && hasMusicTime() && null != soundPlayer) {
            soundPlayer.play(track);
         }

         // Only the first pick after requestFirstTrack uses the playlist's first entry.
         this.firstTrack = false;
      }
   }

   public final boolean getSoundEnabled() {
      return GameScreen.soundEnabled;
   }

   public final void setSoundEnabled(boolean enabled) {
      GameScreen.soundEnabled = enabled;
   }

   /**
    * Puts the key cursor back on the first key, 'A'.
    */
   public final void startNameInput(String name) {
      this.cursor = 0;
      this.playerName = name;
   }

   /**
    * Moves the key cursor, then on fire appends the selected letter (up to 6 characters) or, on
    * the '<' key, removes the last one. The left soft label shows "OK" while the name has text and
    * is cleared when it becomes empty. Returns the current name.
    */
   public final String handleNameInput() {
      this.cursor = this.moveCursor(this.cursor, GameConstants.keyboardRowLengths, this.canvas.consumeUp(), this.canvas.consumeDown(), this.canvas.consumeLeft(), this.canvas.consumeRight());
      if(this.canvas.consumeFire()) {
         if('<' == "ABCDEFGHIJKLMNOPQRSTUVWXYZ<".charAt(this.cursor)) {
            if(0 < this.playerName.length()) {
               this.playerName = this.playerName.substring(0, this.playerName.length() - 1);
               if(this.playerName.length() <= 0) {
                  this.setSoftLabels(-1, 2);
               }
            }
         } else if(this.playerName.length() < 6) {
            this.playerName += "ABCDEFGHIJKLMNOPQRSTUVWXYZ<".charAt(this.cursor);
            this.setSoftLabels(1, 2);
         }
      } else if(MainCanvas.consumePressed(524288)) {
         if(0 < this.playerName.length()) {
            this.playerName = this.playerName.substring(0, this.playerName.length() - 1);
            if(this.playerName.length() <= 0) {
               this.setSoftLabels(-1, 2);
            }
         }
      }

      return this.playerName;
   }

   // Moves the cursor over a keyboard whose rows hold the given number of keys.
   private int moveCursor(int position, int[] rowLengths, boolean up, boolean down, boolean left, boolean right) {
      // Finds the row and column of position, moves one step with wrap-around and turns the result
      // back into an index. With rows of 10, 10 and 7 keys, position 25 is row 2, column 5: up
      // gives 15 and down wraps to 5. From 19, down skips the 7-key row because it has no column 9
      // and lands on 9.
      if(up || down || left || right) {
         int index = 0;
         boolean found = false;
         int column = 0;
         int row = 0;

         while(row < rowLengths.length) {
            for(column = 0; column < rowLengths[row]; ++column) {
               if(index == position) {
                  if(up) {
                     --row;
                     if(row < 0) {
                        row = rowLengths.length - 1;
                     }

                     // Rows too short for the current column are skipped, at most once around all
                     // rows.
                     for(int tries = 0; tries < rowLengths.length && column >= rowLengths[row]; ++tries) {
                        --row;
                        if(row < 0) {
                           row = rowLengths.length - 1;
                        }
                     }
                  } else if(down) {
                     ++row;
                     if(rowLengths.length <= row) {
                        row = 0;
                     }

                     for(int tries = 0; tries < rowLengths.length && column >= rowLengths[row]; ++tries) {
                        ++row;
                        if(rowLengths.length <= row) {
                           row = 0;
                        }
                     }
                  } else if(left) {
                     --column;
                     if(column < 0) {
                        column = rowLengths[row] - 1;
                     }
                  } else if(right) {
                     ++column;
                     if(rowLengths[row] <= column) {
                        column = 0;
                     }
                  }

                  found = true;
                  break;
               }

               ++index;
            }

            if(found) {
               break;
            }

            ++row;
         }

         // The new index is the sum of the lengths of the rows above plus the column.
         int rowStart = 0;

         for(int i = 0; i < row; ++i) {
            rowStart += rowLengths[i];
         }

         position = rowStart + column;
      }

      return position;
   }

   /**
    * Draws the keyboard grid 15 pixels per key and 19 per row, with '<' shown as menu image 11,
    * underlines the selected key, and then draws the name one letter every 16 pixels over the name
    * field sprite.
    */
   public final void drawNameInput(Graphics g) {
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      int top = this.getHeaderHeight(g);
      top += this.drawTitleBar(g, this.title, top, false);
      this.drawFrame(g, top, MainCanvas.screenHeight - top);
      int panelY = this.getTopOffset() - 1;
      this.drawPanel(g, true, 2, panelY);
      int keysY = panelY + 60;
      int selected = this.cursor;

      int keyIndex = 0;
      for(int row = 0; row < GameConstants.keyboardRowLengths.length; ++row) {
         int y = keysY + 19 * row;

         for(int column = 0; column < GameConstants.keyboardRowLengths[row]; ++column) {
            int x = 68 + 15 * column;
            if(keyIndex == selected) {
               g.setColor(0);
               g.fillRect(x - 7, y + 9, 15, 1);
            }

            if('<' == "ABCDEFGHIJKLMNOPQRSTUVWXYZ<".charAt(keyIndex)) {
               g.drawImage(this.menuImages[11], x, y, Graphics.VCENTER | Graphics.HCENTER);
            } else {
               this.drawText(g, String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ<".charAt(keyIndex)), x, y, Graphics.VCENTER | Graphics.HCENTER);
            }

            ++keyIndex;
         }
      }

      int nameX = 54;
      int nameY = panelY + 140;
      this.nameFieldSprite.draw(g, 54, nameY);

      for(int i = 0; i < this.playerName.length(); ++i) {
         this.drawText(g, String.valueOf(this.playerName.charAt(i)), nameX + 34, nameY - 8, Graphics.TOP | Graphics.HCENTER);
         nameX += 16;
      }

   }

   /**
    * Records the run time for level id world index times 10 plus the level in that world, so world
    * 2, level 3 is id 23. It also restarts the stats marquee.
    */
   public final void finishLevel(String title) {
      this.title = title;
      int levelId = LevelProgress.worldIndex * 10 + LevelProgress.levelInWorld[LevelProgress.worldIndex];
      ProfileStore.current().recordScore(levelId, (int)LevelProgress.runTime);
      this.infoTick = 0;
   }

   public final void refreshInput() {
      ScrollList.navigate(this.canvas.consumeUp(), this.canvas.consumeDown());
   }

   /**
    * Set in the constructor from the screen height; when true, drawStats leaves out the title bar.
    */
   private boolean compactLayout = false;

   /**
    * For each label id draws a centred or scrolling label, then its value beneath in the small
    * font: stars, run time, keys and moves. Then the row bar and the medal text for the current
    * level.
    */
   public final void drawStats(Graphics g) {
      int top = 0;
      if(!this.compactLayout) {
         top = this.drawTitleBar(g, this.title, 0, false);
      }

      this.drawFrame(g, top, MainCanvas.screenHeight - top, false, false);
      ++this.infoTick;
      if(this.infoTick < 0) {
         this.infoTick = 0;
      }

      int levelId = LevelProgress.worldIndex * 10 + LevelProgress.levelInWorld[LevelProgress.worldIndex];
      int textY = top + 6;
      int offset = 0;

      for(int i = 0; i < GameConstants.statsLabelIds.length; ++i) {
         String label = getText(GameConstants.statsLabelIds[i]);
         int labelX = 4;
         int labelWidth;
         // Labels at least screen width minus 4 wide start at x 4 and scroll; narrower ones are
         // centred.
         if((labelWidth = this.getTextWidth(label)) < MainCanvas.screenWidth - 4) {
            labelX = (MainCanvas.screenWidth - labelWidth) / 2;
         }

         this.drawScrollingText(g, label, labelX, textY + offset, MainCanvas.screenWidth - 4, true, this.infoTick, Graphics.TOP | Graphics.LEFT);
         int valueOffset = offset + (this.getFontHeight() + 2);
         switch(i) {
         case 0:
            this.drawSmallText(g, String.valueOf(ProfileStore.current().getStars(levelId)) + "x", MainCanvas.screenWidth / 2, textY + valueOffset, Graphics.TOP | Graphics.HCENTER);
            break;
         case 1:
            // Run time is shown in tenths: 1234 displays as "123.4".
            this.drawSmallText(g, String.valueOf(LevelProgress.runTime / 10L) + "." + LevelProgress.runTime % 10L, MainCanvas.screenWidth / 2, textY + valueOffset, Graphics.TOP | Graphics.HCENTER);
            break;
         case 2:
            this.drawSmallText(g, String.valueOf(ProfileStore.current().getKeys(levelId)) + "x", MainCanvas.screenWidth / 2, textY + valueOffset, Graphics.TOP | Graphics.HCENTER);
            break;
         case 3:
            this.drawSmallText(g, String.valueOf(LevelProgress.moves) + "x", MainCanvas.screenWidth / 2, textY + valueOffset, Graphics.TOP | Graphics.HCENTER);
         }

         offset = valueOffset + this.getSmallFontHeight();
      }

      offset += 6;
      this.rowBarSprite.draw(g, MainCanvas.screenWidth - this.getSpriteWidth(this.rowBarSprite), top + offset);
      int medalX = MainCanvas.screenWidth - this.getSpriteWidth(this.rowBarSprite) + 26 + 28;
      this.drawText(g, getText(GameConstants.medalTextIds[ProfileStore.current().getIconIndex(levelId)]), medalX, top + offset + 18 + 2, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Must come before intersectClip and restoreClip, which both use the stored rectangle.
    */
   private void saveClip(Graphics g) {
      this.clipX = g.getClipX();
      this.clipY = g.getClipY();
      this.clipWidth = g.getClipWidth();
      this.clipHeight = g.getClipHeight();
   }

   private void restoreClip(Graphics g) {
      g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
   }

   /**
    * Narrows the clip to the overlap of the given box and the saved clip: with saved clip (0, 0,
    * 240, 320) and box (48, 0, 150, 320) the result is (48, 0, 150, 320). Returns false and leaves
    * the clip unchanged when they do not overlap.
    */
   private boolean intersectClip(Graphics g, int x, int y, int width, int height) {
      int left = Math.max(x, this.clipX);
      int topEdge = Math.max(y, this.clipY);
      int right = Math.min(x + width, this.clipX + this.clipWidth);
      int bottom = Math.min(y + height, this.clipY + this.clipHeight);
      int clippedWidth = right - left;
      int clippedHeight = bottom - topEdge;
      if(clippedWidth >= 0 && clippedHeight >= 0) {
         g.setClip(left, topEdge, clippedWidth, clippedHeight);
         return true;
      } else {
         return false;
      }
   }
}
