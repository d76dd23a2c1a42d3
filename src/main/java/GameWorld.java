/*
 * Runs the splash, menu and play flow as a state machine. update reads input for the current state
 * and calls show to switch screens; show sets the GameScreen's title, list and soft-key labels for
 * the new state; render draws by the same state. Popups are drawn and read by the canvas's
 * uiScreen. When update runs with a popup recorded, closePopup reads the uiScreen's code and
 * returns to the opener's screen. Play (state 11) cycles a chosen object through World's touchable
 * objects and ends when no keys remain.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Drives canvas state 1: the flow from the splashes through the menus to play. Screens: 0 and 1
 * the splashes, 2 loading, 3 languages, 4 name input, 5 welcome, 6 main menu, 7 stages, 8 levels,
 * 9 task, 10 level loading, 11 play, 12 stats, 13 toolbox, 14 options, 15 profiles, 16 sound,
 * 17 music style, 18 help, 19 about.
 */
public final class GameWorld implements GameConstants {
   /**
    * Shared with the popup screen, which draws its list through it.
    */
   public GameScreen screen;

   private MainCanvas canvas;
   // the screen shown, as listed above
   int state;
   /**
    * Menu cursor kept per state, so going back to the main menu, options or profiles restores the
    * last row; only indices 6, 14 and 15 are written.
    */
   private int[] selections = new int[20];
   /**
    * The main menu's ids as shown, so a selected row maps back to its action by id % 65535 and not
    * by its row.
    */
   private int[] menuIds;
   // the open popup: 0 none, 1 exit, 2 pause
   private int popup;
   /**
    * The object the fire key touches in play; null until choose finds a touchable object, and it
    * stays null if there is none.
    */
   private GameObject chosen;

   public GameWorld(MainCanvas canvas) {
      this.canvas = canvas;
      this.screen = new GameScreen(canvas);
      this.screen.loadSplash(0);
   }

   // A text id: line of section.
   private static int id(int section, int line) {
      return section * 65535 + line;
   }

   private static String text(int section, int line) {
      return GameScreen.getText(id(section, line));
   }

   private void show(int state) {
      // The state is set and the menu enabled first; states 0 to 2 have no case and get only these
      // two steps.
      this.state = state;
      this.screen.menuEnabled = true;
      switch(state) {
      case 3:
         this.screen.setTitle("");
         this.screen.showListMenu(GameScreen.languageNames, GameScreen.languageIndex - 1, 2);
         this.screen.setSoftLabels(1, -1);
         break;
      case 4:
         this.screen.setTitle(text(1, 7));
         this.screen.startNameInput("");
         this.screen.setSoftLabels(-1, 2);
         break;
      case 5:
         this.screen.setTitle(text(1, 9));
         this.screen.showProfileList(id(1, 1), 0, 1);
         this.screen.setSoftLabels(1, -1);
         break;
      case 6:
         // The list with the link entries is used only when both links are known; actions are
         // picked by id, so both lists share update's switch.
         this.menuIds = null != GameScreen.communityUrl && null != GameScreen.portalUrl ? mainMenuLinkIds : mainMenuIds;
         this.screen.showMenu(text(2, 8), this.menuIds, this.selections[6], 1);
         this.screen.setSoftLabels(0, -1);
         break;
      case 7:
         // One title and one subtitle per stage, with the stage count taken from the last level
         // id's tens: a last id of 23 gives 3 stages and 6 strings.
         String[] stages = new String[2 * (World.levelIds[World.levelIds.length - 1] / 10 + 1)];
         for(int i = 0; i < stages.length; i += 2) {
            stages[i] = text(10, i / 2);
            stages[i + 1] = text(20, i / 2);
         }

         // The title is the line after the last stage's title; the cursor opens on the current
         // stage.
         this.screen.showMenu(text(10, stages.length / 2), stages, LevelProgress.worldIndex, 2);
         this.screen.setSoftLabels(0, 2);
         break;
      case 8:
         // Counts the consecutive ids from the stage's first level whose tens equal the stage:
         // with ids 10, 11, 12, 20 and stage 1 this gives first 0 and count 3.
         int first = this.levelText(0);
         int count = 0;
         while(first + count < World.levelIds.length && World.levelIds[first + count] / 10 == LevelProgress.worldIndex) {
            ++count;
         }

         String[] levels = new String[2 * count];
         for(int i = 0; i < levels.length; i += 2) {
            levels[i] = text(11, first + i / 2);
            levels[i + 1] = text(21, first + i / 2);
         }

         // Level texts are indexed by position in the level list, and the title sits after all of
         // them, at line World.levelIds.length.
         this.screen.showMenu(text(11, World.levelIds.length), levels, LevelProgress.levelInWorld[LevelProgress.worldIndex], 6);
         this.screen.setSoftLabels(0, 2);
         break;
      case 9:
         int level = this.levelText(LevelProgress.levelInWorld[LevelProgress.worldIndex]);
         this.screen.showProfile(id(11, level), id(12, level), 0);
         this.screen.setSoftLabels(4, 2);
         break;
      case 10:
         // Music stops and the loading text shows; update's case 10 then loads the level.
         this.screen.clearFlags();
         this.screen.stopMusic();
         this.screen.showLoadingText = true;
         this.screen.setSoftLabels(-1, -1);
         break;
      case 11:
         this.screen.clearFlags();
         this.screen.setSoftLabels(-1, 3);
         break;
      case 12:
         this.screen.setSoftLabels(1, -1);
         break;
      case 13:
         // Tools with id 0 are skipped, so the array is sized for all tools and copied down to the
         // rows filled.
         String[] tools = new String[2 * toolIds.length];
         int rows = 0;
         for(int i = 0; i < toolIds.length; ++i) {
            if(0 != toolIds[i]) {
               tools[rows++] = GameScreen.getText(toolIds[i]);
               tools[rows++] = GameScreen.getText(toolDescriptionIds[i]);
            }
         }

         String[] labels = new String[rows];
         System.arraycopy(tools, 0, labels, 0, rows);
         this.screen.showMenu(text(5, 7), labels, 0, 5);
         this.screen.setSoftLabels(-1, 2);
         break;
      case 14:
         this.screen.showMenu(text(3, 3), optionIds, this.selections[14], 1);
         this.screen.setSoftLabels(0, 2);
         break;
      case 15:
         int profiles = ProfileStore.count();
         // One row pair per profile plus a new-profile row, capped at SLOTS, so the new row is
         // left out once every slot is taken.
         String[] names = new String[2 * Math.min(profiles + 1, ProfileStore.SLOTS)];
         for(int i = 0; i < names.length; i += 2) {
            if(i / 2 < profiles) {
               names[i] = ProfileStore.get(i / 2).name;
               names[i + 1] = ProfileStore.get(i / 2).getProgress() + "%";
            } else {
               names[i] = text(1, 8);
               names[i + 1] = "";
            }
         }

         this.screen.showMenu(text(3, 0), names, this.selections[15], 4);
         this.screen.setSoftLabels(0, 2);
         break;
      case 16:
         this.screen.setTitle(text(3, 4));
         // Row 0 is on and row 1 is off, matching update's 0 == choice.
         this.screen.showListMenu(new int[]{id(3, 1), id(3, 2)}, this.screen.getSoundEnabled() ? 0 : 1, 2);
         this.screen.setSoftLabels(0, 2);
         break;
      case 17:
         this.screen.setTitle(text(3, 5));
         // The cursor opens on the current profile's music style.
         this.screen.showListMenu(new int[]{id(3, 6), id(3, 7), id(3, 8), id(3, 9), id(3, 10), id(3, 11)}, ProfileStore.current().mode, 2);
         this.screen.setSoftLabels(0, 2);
         break;
      case 18:
         this.screen.showProfile(id(2, 3), id(15, 0), 0);
         this.screen.setSoftLabels(-1, 2);
         break;
      case 19:
         this.screen.showTextList(text(2, 6), GameScreen.texts[17], 0);
         this.screen.setSoftLabels(-1, 2);
      }

   }

   // The text line of level row of the chosen stage: levels are numbered in /levels.txt order.
   private int levelText(int row) {
      int index = 0;
      // Finds the first position whose id is at least worldIndex * 10 + row: with ids 10, 11, 20,
      // stage 2 and row 0 it returns 2. The list must hold an id at least that large.
      while(World.levelIds[index] < LevelProgress.worldIndex * 10 + row) {
         ++index;
      }

      return index;
   }

   // After the language: the name input for the first profile, else the main menu.
   private void showStart() {
      this.show(0 == ProfileStore.count() ? 4 : 6);
   }

   private void openPopup(int popup, int[] textIds) {
      // Records which popup is open so closePopup knows how to read the code; the soft labels are
      // set before the canvas switches to the popup state.
      this.popup = popup;
      this.screen.setSoftLabels(0, 2);
      this.canvas.uiScreen.open(textIds, 6);
   }

   // The popup has closed: its opener acts on the code and shows its own screen again.
   private void closePopup() {
      // Exit popup: code 0 ends the game loop, any other code returns to the main menu. Pause
      // popup: 2 releases the sheet's images and goes to levels, 1 restarts the level, any other
      // code (-1 from the right key, 4 from a hide) resumes play.
      int code = this.canvas.uiScreen.code;
      int popup = this.popup;
      this.popup = 0;
      if(1 == popup) {
         if(0 == code) {
            this.canvas.running = false;
         }

         this.show(6);
      } else if(2 == code) {
         Sprite.cache.releaseImages();
         this.show(8);
      } else {
         if(1 == code) {
            World.reset();
         }

         this.show(11);
      }

   }

   // Chooses the next touchable object in direction step (1 or -1).
   private void choose(int step) {
      // Finds the chosen object's position, -1 when there is none. With no objects neither loop
      // runs, so the modulus never divides by zero; if nothing is touchable, chosen is left as it
      // was.
      int index = -1;
      for(int i = 0; i < World.objectCount; ++i) {
         if(World.objects[i] == this.chosen) {
            index = i;
         }
      }

      for(int i = 0; i < World.objectCount; ++i) {
         // Wraps in both directions: adding objectCount keeps the value non-negative for step -1,
         // and from -1 with step 1 the first index tried is 0.
         index = (index + step + World.objectCount) % World.objectCount;
         if(World.objects[index].isTouchable()) {
            this.chosen = World.objects[index];
            return;
         }
      }
   }

   public final void update() {
      // A recorded popup is handled before anything else and ends the frame.
      if(0 != this.popup) {
         this.closePopup();
         return;
      }

      switch(this.state) {
      case 0:
      case 1:
         if(this.screen.isSplashShowing()) {
            // the animation sheet loads while the first logo shows
            if(0 == this.state && this.screen.isSplashFrameReady()) {
               this.screen.loadProgressBar();
            }
         } else {
            this.screen.clearSplash();
            // Splash 0 leads to splash 1, and splash 1 leads to the loading stages.
            if(0 == this.state) {
               this.screen.loadSplash(1);
               this.state = 1;
            } else {
               this.screen.setStage(0);
               this.state = 2;
            }
         }
         break;
      case 2:
         if(!this.screen.advanceStage()) {
            // Once the loading stages are done, the saved state loads and a zero start time resets
            // it; then level data loads, and the language screen is skipped when initLanguage
            // succeeds.
            this.screen.loadState();
            if(0L == GameScreen.startTime) {
               this.screen.resetState();
            }

            try {
               World.loadData();
            } catch (Exception e) {
               // A failure is only printed, so the menus still open.
               e.printStackTrace();
            }

            if(this.screen.initLanguage()) {
               this.screen.loadStrings();
               this.showStart();
            } else {
               this.show(3);
            }
         }
         break;
      case 3:
         this.screen.updateAndGetSelection();
         if(this.canvas.consumeAction()) {
            // Language indices start at 1, hence the +1 here and the -1 in show.
            GameScreen.languageIndex = ScrollList.getSelected() + 1;
            this.screen.loadStrings();
            this.showStart();
         }
         break;
      case 4:
         String name = this.screen.handleNameInput();
         // A name is taken only when it is not empty; backing out goes to languages when there is
         // no profile yet, else to the profile list.
         if(0 < name.length() && this.canvas.consumeLeftSoft()) {
            ProfileStore.add(name);
            ProfileStore.select(ProfileStore.count() - 1);
            this.screen.saveState();
            this.show(5);
         } else if(this.canvas.consumeRightSoft()) {
            this.show(0 == ProfileStore.count() ? 3 : 15);
         }
         break;
      case 5:
         this.screen.updateAndGetSelection();
         if(this.canvas.consumeAction()) {
            this.show(6);
         }
         break;
      case 6:
         this.selections[6] = this.screen.pollSelection();
         if(this.canvas.consumeAction()) {
            // The action comes from the id's line and not the row, since the two menu lists
            // differ.
            switch(this.menuIds[this.selections[6]] % 65535) {
            case 0:
               this.show(7);
               break;
            case 1:
               this.show(13);
               break;
            case 2:
               this.show(14);
               break;
            case 3:
               this.show(18);
               break;
            case 4:
               this.screen.openUrl(GameScreen.communityUrl);
               break;
            case 5:
               this.screen.openUrl(GameScreen.portalUrl);
               break;
            case 6:
               this.show(19);
               break;
            case 7:
               this.openPopup(1, new int[]{id(1, 2), id(1, 3)});
            }
         }
         break;
      case 7:
         int stage = this.screen.pollSelection();
         if(this.canvas.consumeAction()) {
            // Stored in LevelProgress so the levels screen and level loading read it.
            LevelProgress.worldIndex = stage;
            this.show(8);
         } else if(this.canvas.consumeRightSoft()) {
            this.show(6);
         }
         break;
      case 8:
         int level = this.screen.pollSelection();
         if(this.canvas.consumeAction()) {
            LevelProgress.levelInWorld[LevelProgress.worldIndex] = level;
            this.show(9);
         } else if(this.canvas.consumeRightSoft()) {
            this.show(7);
         }
         break;
      case 9:
         this.screen.updateInput();
         if(this.canvas.consumeAction()) {
            this.show(10);
         } else if(this.canvas.consumeRightSoft()) {
            this.show(8);
         }
         break;
      case 10:
         this.screen.setProgress(0);
         // The level id is stage * 10 + row: stage 2, row 3 loads level 23. The first touchable
         // object is chosen before play starts.
         World.load(LevelProgress.worldIndex * 10 + LevelProgress.levelInWorld[LevelProgress.worldIndex]);
         this.screen.setProgress(5);
         this.chosen = null;
         this.choose(1);
         this.screen.setProgress(10);
         this.show(11);
         break;
      case 11:
         if(this.canvas.consumeRightSoft()) {
            this.openPopup(2, new int[]{id(1, 4), id(1, 5), id(1, 6)});
            // Returning skips this frame's input and World.update.
            return;
         }

         // Left and right cycle the chosen object; fire touches it and counts a move, and
         // World.update runs on the same frame.
         if(this.canvas.consumeLeft()) {
            this.choose(-1);
         } else if(this.canvas.consumeRight()) {
            this.choose(1);
         } else if(this.canvas.consumeFire() && null != this.chosen) {
            ((HitTarget)this.chosen).onHit();
            ++LevelProgress.moves;
         }

         World.update();
         // With no keys left the level ends: results shown, state saved, images released, then the
         // stats screen.
         if(0 == World.keysLeft()) {
            this.screen.finishLevel(text(8, 0));
            this.screen.saveState();
            Sprite.cache.releaseImages();
            this.show(12);
         }
         break;
      case 12:
         this.screen.refreshInput();
         if(this.canvas.consumeAction()) {
            this.show(8);
         }
         break;
      case 14:
         this.selections[14] = this.screen.pollSelection();
         if(this.canvas.consumeAction()) {
            // Option row r opens screen 15 + r: profiles, sound, music style.
            this.show(15 + this.selections[14]);
         } else if(this.canvas.consumeRightSoft()) {
            this.show(6);
         }
         break;
      case 15:
         this.selections[15] = this.screen.pollSelection();
         if(this.canvas.consumeAction()) {
            // A row past the existing profiles is the new-profile row, which opens name input.
            if(this.selections[15] < ProfileStore.count()) {
               ProfileStore.select(this.selections[15]);
               this.screen.saveState();
               this.show(14);
            } else {
               this.show(4);
            }
         } else if(this.canvas.consumeRightSoft()) {
            this.show(14);
         }
         break;
      case 16:
      case 17:
         int choice = this.screen.updateAndGetSelection();
         if(this.canvas.consumeAction()) {
            if(16 == this.state) {
               // Sound: row 0 turns sound and music on, row 1 turns both off. Music style: the
               // mode is stored and sound forced on before music restarts.
               this.screen.setSoundEnabled(0 == choice);
               this.screen.setMusic(0 == choice, false);
            } else {
               ProfileStore.current().mode = choice;
               this.screen.setSoundEnabled(true);
               this.screen.requestFirstTrack();
               this.screen.setMusic(true, true);
            }

            this.screen.saveState();
            this.show(14);
         } else if(this.canvas.consumeRightSoft()) {
            this.show(14);
         }
         break;
      default:
         // the toolbox, help and about: up and down scroll, the right soft key goes back
         this.screen.pollSelection();
         if(this.canvas.consumeRightSoft()) {
            this.show(6);
         }
      }

   }

   public final void render(Graphics g) {
      // Splash and loading screens return early, so they skip the bottom bar drawn in every other
      // state.
      switch(this.state) {
      case 0:
      case 1:
         this.screen.drawSplash(g);
         return;
      case 2:
      case 10:
         this.screen.drawLoadingScreen(g);
         return;
      case 3:
      case 5:
      case 16:
      case 17:
         this.screen.drawList(g);
         break;
      case 4:
         this.screen.drawNameInput(g);
         break;
      case 9:
      case 18:
      case 19:
         this.screen.drawTextList(g);
         break;
      case 11:
         World.paint(g);
         if(null != this.chosen) {
            HitBox box = this.chosen.getHitBox();
            g.setColor(16777215);
            // White outline with a 2-pixel margin: drawRect spans width + 1 pixels, so a 16-pixel
            // box is framed from x - 2 to x + 17.
            g.drawRect(FixedMath.toPixels(box.x) - 2, FixedMath.toPixels(box.y) - 2, FixedMath.toPixels(box.width) + 3, FixedMath.toPixels(box.height) + 3);
         }
         break;
      case 12:
         this.screen.drawStats(g);
         break;
      default:
         this.screen.drawMenu(g);
      }

      this.screen.drawBottomBar(g);
   }

   // Runs every frame in every canvas state.
   public final void lateUpdate() {
      this.screen.tryStartMusic();
   }

   public final void onHide() {
      this.screen.stopMusic();
      this.screen.saveState();
   }

   public final boolean ignoresVisibilityChange() {
      // True only for the splashes and loading, states 0 to 2.
      return this.state <= 2;
   }
}
