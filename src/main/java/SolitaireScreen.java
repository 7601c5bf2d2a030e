/*
 * Runs the menu screens of a solitaire game on a 128-pixel-wide canvas: the main menu, the
 * save-slot list and slot menus, score tables, options, help, about, credits, the exit prompt and
 * the win screen. setScreen is the hub. Apart from the loading screen, a change first parks in
 * transition state 24 with the target in pendingState. paintContent then draws one frame and sets
 * painted, and onTick either starts a game for pendingAction or calls setScreen again, which frees
 * the previous screen and builds the new one. Each screen picks a layout in mode2 (0 scrolling
 * centred list, 1 option rows, 3 paged text, 4 framed box), and updateCursor, paintContent and
 * onMenu all switch on it. onStateChanged(true) must run before ticks and paints, because it
 * creates drawPos and both timers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SolitaireScreen extends GameCanvas {

  /**
   * Shared game state read and written here: slot flags, per-slot times, counts, the sound and
   * vibration switches, and app.game with its scores and settings.
   */
  private JAMDATSolitaire2        app;
  /**
   * Frame set from group 6 drawn beside option rows and page numbers; frames 0 and 1 are drawn
   * offset by animFrame, frames 2 and 3 at fixed spots.
   */
  private Object[]    cards;
  private Object[]    scrollArrows;
  /**
   * Loaded once from group 3 and drawn with different frame indices as panels; its height also
   * places the two soft-key bounds.
   */
  private Object[]    background;
  private Object[]    cursorImages;
  /**
   * Tiled behind most screens in steps of 26 pixels across and 34 down.
   */
  private Image       tileImage;
  private Object[]    titleText, logo, tempItems, rowItems;
  private Object[]    menuItems, digitImages;
  public Object[]     loadingImage;
  private Object[]    footerImages,titleBanner, labels;
  private Object[]    strings;

  /**
   * Save slot index 0..4, used with app.selected, app.cards, rowYs, slotIndices and loadRows; the
   * help screen reuses it to pick its text.
   */
  private int         selectedSlot;
  /**
   * Current screen number; 23 means nothing is drawn or ticked, and 24 is the transition frame
   * that waits for paintContent.
   */
  public int          screenState;
  /**
   * rowBase is a frame index and itemStep/itemY a position for a header sprite; mode2 selects the
   * layout and is 2 until a screen is built.
   */
  private int         rowBase, cursor, mode2, itemStep, itemY;

  /**
   * Result of wrapText, used as a Vector of pages where each page is a Vector of line strings;
   * mode 3 shows the page at cursor and mode 4 shows page 0.
   */
  private Vector choices;

  private int         titleIdx;
  private Object[]    titleStrings;
  /**
   * subtitleIdx indexes titleStrings for the right soft-key label, or is -1 for none; pageCount is
   * the number of wrapped pages in mode 3.
   */
  private int         subtitleIdx, pageCount;
  private String      headerText;
  private Object[]    options;
  /**
   * rowOffset is the number of blank line rows before mode-4 text, offsetY shifts the whole mode-4
   * box, and itemCount is the number of rows in itemLabels.
   */
  private int         rowOffset, offsetY, itemCount;
  private String[]    itemLabels;
  /**
   * y of the first list row and the spacing between rows.
   */
  private int         listTop, rowHeight;
  /**
   * Per-slot y values read once from group 3 (values 14 and 13), indexed by selectedSlot.
   */
  private int[] rowYs, slotIndices;

  /**
   * scrollTop is the index of the first list row shown; mode-0 lists show at most visibleRows
   * rows.
   */
  private int         arrowWidth = 0, scrollTop = 0, visibleRows = 0;
  private Object[]    texts;
  /**
   * Swatch fill colours indexed by app.game.colorIndex, which wraps over 0..2.
   */
  private int[]       colors;
  /**
   * On the Appearance screen this holds colours; on Options it holds indices into texts for each
   * row's current value.
   */
  private int[] highlightColors;
  /**
   * Options screen: the x at which each row's value text is centred.
   */
  private int[]       columnX;
  /**
   * animFrame counts from 0 to animPeriod - 1, advanced by onTick each time shortTimer expires.
   */
  private int         animFrame, cursorWidth;
  private int         rightEdge, cursorX, cursorY;
  /**
   * cursorBounds[0][i] is the x of the left marker for row i and cursorBounds[1][i] the x of the
   * right one.
   */
  private int[][] cursorBounds;
  private int         animPeriod;

  /**
   * Ids returned by the sound player's load: soundId plays on cursor moves and option changes,
   * effectId on the loading screen, winSoundId on the win screen.
   */
  public int                    effectId, soundId, winSoundId;
  /**
   * sprites comes from group 1 in the first-init block and survives screen changes; it is used for
   * soft-key labels. font and smallFont are reloaded per screen.
   */
  public Object[]     font, sprites, smallFont;

  /**
   * Set from getStepCount(font) on the Prewin screen; wrapped lines there are drawn lineSpacing -
   * 3 pixels apart.
   */
  private int lineSpacing;
  /**
   * Number of Options rows that show a value (rows 0..3); the row after them opens the Appearance
   * screen.
   */
  private int menuCount;
  private Object[] messages;
  /**
   * Two columns of six rows for the score tables, or a single cell holding the Prewin score or
   * time text.
   */
  private String[][] detailLines;

  /**
   * Created in onStateChanged(true): longTimer with 2500 for the loading screen, shortTimer with
   * 150 for the animation tick.
   */
  private CountdownTimer        longTimer,shortTimer;
  /**
   * While set, the next setScreen to any screen but 12 first loads and reads the shared groups.
   */
  private boolean     firstInit;
  /**
   * Reused [x, y] pair passed to drawTextIn; allocated in onStateChanged(true) and dropped in
   * onStateChanged(false).
   */
  public int[] drawPos;

  /**
   * Static left and right soft-key rectangles, filled in the first-init block and read by
   * paintOverlay for their x.
   */
  private static int[][] bounds = new int[2][];

  /**
   * Screen to build once the transition frame has been painted.
   */
  private int pendingState;
  /**
   * Set by paintContent in state 24; onTick acts only after it is set.
   */
  private boolean painted;
  /**
   * 0 for no action, 1 for startGame(selectedSlot, true), 2 for startGame(selectedSlot, false),
   * carried out by onTick after the transition frame.
   */
  private int pendingAction;
  /**
   * Prewin texts from group 19: [0] is drawn as the title and [1] is wrapped as the body.
   */
  private Object[] infoRow;

  /**
   * Set after a screen is built; the next onTick clears it and calls GameMidlet.setBusy(true).
   */
  private boolean dirty2 = false;

//************** Method: SolitaireScreen
  public SolitaireScreen(JAMDATSolitaire2 app) {
    // Nothing is loaded here; firstInit makes the first setScreen load the shared groups, and
    // mode2 2 matches no layout until a screen is built.
    painted = false;
    pendingAction = 0;
    this.app = app;
    menuCount = 4;
    firstInit = true;
    mode2 = 2;
    // With four visible rows, the six-row main menu and Scores lists scroll.
    visibleRows = 4;
  }

//************** Method: chooseSlot
  public void chooseSlot(int slot) {
    selectedSlot = slot;
    // A slot whose flag is set opens the slot menu. Otherwise a new game is queued: pendingAction
    // 1 with screen 23 goes through the transition frame, and onTick then calls startGame(slot,
    // true) instead of building screen 23.
    if (app.selected[selectedSlot])
      setScreen(11);
    else {
      pendingAction = 1;
      setScreen(23);
    }
  }

//************** Method: setScreen
  public void setScreen(int screen) {
    // Shared groups are loaded on the first call after construction or after
    // onStateChanged(false), but not for the loading screen (12), which builds alone; the next
    // call to another screen does the work.
    if (firstInit && screen != 12) {
      short[] groups = new short[3];
      groups[0] = JAMDATSolitaire2.cardSpriteId;
      groups[1] = JAMDATSolitaire2.tableSpriteId;
      groups[2] = 18;
      loadGroup(JAMDATSolitaire2.cardSpriteId, null);
      loadGroup(JAMDATSolitaire2.tableSpriteId, null);
      loadGroup((short)18, null);
      // groups holds the three ids loaded just above and is passed along with group 3, which then
      // supplies titleStrings, slotIndices, rowYs, colors, the tile image, background and strings.
      loadGroup((short)3, groups);
      loadGroup((short)1, null);

      selectGroup((short)3);
      titleStrings = (Object[]) getValue((short)9);
      slotIndices = (int[])getValue((short)13);
      rowYs = (int[])getValue((short)14);
      colors = (int[])getValue((short)10);
      tileImage = getImage((short)1);
      background = spriteFromFrame((short)0);
      strings = (Object[]) getValue((short)4);

      Object[] frameSet = getFrameSet((short)15);
      // soundId is registered once here and reused by moveCursor and the Options toggles.
      soundId = GameMidlet.getSoundPlayer().load(getBytes(frameSet), getMimeType(frameSet));
      scrollArrows = spriteFromFrame((short)16);
      arrowWidth = getFrameWidth(scrollArrows, 0);

      selectGroup((short)1);
      sprites = getAnimation((short)0);

      // The left soft key starts at x 0 and the right at x 64 (half of 128); both sit at 128 minus
      // the background height, so they reach the bottom of a 128-pixel screen.
      bounds[0] = makeRect(0, 128 - getSpriteHeight(background), getSpriteWidth(background), getSpriteHeight(background));
      bounds[1] = makeRect((128 / 2), 128 - getSpriteHeight(background), getSpriteWidth(background), getSpriteHeight(background));
      firstInit = false;
    }

    // Build path: taken once the transition frame is painted, or at once for the loading screen;
    // otherwise the else branch parks in state 24.
    if (painted || screen == 12) {
      painted = false;
      // Per-screen fields are cleared first, so paint code never draws resources of the previous
      // screen; the shared ones from the first-init block (background, tileImage, strings,
      // titleStrings, sprites, scrollArrows, colors) are kept.
      infoRow = null;
      subtitleIdx = -1;
      titleIdx = -1;
      titleText = tempItems = null;
      logo = null;
      cursorBounds = null;
      itemLabels = null;
      digitImages = null;
      highlightColors = null;
      columnX = null;
      choices = null;
      detailLines = null;
      titleBanner = footerImages = options = menuItems = rowItems = loadingImage = rowItems = labels = messages = null;
      smallFont = font = null;
      scrollTop = cursor = offsetY = 0;

      // Groups 1, 3, 18 and the card and table groups are left loaded, which lets the cases below
      // select group 3 without loading it again.
      unloadGroup((short)0);
      unloadGroup((short)2);
      unloadGroup((short)4);
      unloadGroup((short)6);
      unloadGroup((short)7);
      unloadGroup((short)8);
      unloadGroup((short)9);
      unloadGroup((short)10);
      unloadGroup((short)14);
      unloadGroup((short)15);
      unloadGroup(JAMDATSolitaire2.tickSpriteId);
      unloadGroup(JAMDATSolitaire2.letterSpriteId);
      unloadGroup((short)14);
      unloadGroup((short)19);
      unloadGroup(JAMDATSolitaire2.winSpriteId);
      System.gc();

      int[] rect = new int[4];
      rect[0] = 0; rect[1] = 0;

      // animFrame and cursor restart at 0; screenState is set before the switch so updateCursor
      // and paintContent see the new screen.
      animFrame = 0;
      screenState = screen;
      cursor = 0;
      int savedMode = mode2;
      switch (screenState) {

        case 1:  // Game
          loadGroup((short)0, null);
          loadGroup((short)7, null);
          loadGroup((short)9, null);
          selectGroup((short)3);
          labels = (Object[]) getValue((short)3);
          selectGroup((short)0);
          font = getAnimation((short)0);
          selectGroup((short)7);
          cursorImages = spriteFromFrame((short)0);
          menuItems = loadLabels(0);
          rowBase = 0;
          itemStep = 9;
          itemY = 8;
          // Rows read "1 " to "5 " plus labels[0..4], matching the digit keys 49..53 that onMenu
          // maps to slots 0..4.
          itemLabels = new String[5];
          for (int i = 0; i < 5; i++)
            itemLabels[i] = (i + 1) + " " + (String)labels[i];
          itemCount = 5;
          listTop = 50;
          rowHeight = 13;
          mode2 = 0;
          // Left soft key shows titleStrings[7] and the right one titleStrings[0].
          titleIdx = 7;
          subtitleIdx = 0;
          break;

        case 0: // About
          loadGroup((short)0, null);
          loadGroup((short)2, null);
          loadGroup((short)6, null);
          short[] groups = new short[1];
          groups[0] = JAMDATSolitaire2.tickSpriteId;
          loadGroup(JAMDATSolitaire2.tickSpriteId, null);
          loadGroup((short)22, groups);
          selectGroup((short)0);
          font = getAnimation((short)0);
          selectGroup((short)2);
          smallFont = getAnimation((short)0);
          selectGroup((short)6);
          cards = spriteFromFrame((short)0);
          selectGroup((short)22);
          options = (Object[]) getValue((short)0);
          mode2 = 3;
          headerText = (String)options[0];
          rect[2] = 120; rect[3] = 80;
          // Wrapped into 120 by 80 pages, with the app version spliced between options[1] and
          // options[2].
          choices = wrapText((String)options[1] + ((GameMidlet)app).getVersion() + (String)options[2], rect, smallFont);
          break;

        case 2:  // Scores
          loadGroup((short)0, null);
          loadGroup((short)7, null);
          selectGroup((short)3);
          labels = (Object[]) getValue((short)3);
          messages = (Object[])getValue((short)6);
          selectGroup((short)0);
          font = getAnimation((short)0);
          selectGroup((short)7);
          cursorImages = spriteFromFrame((short)0);
          mode2 = 0;
          itemLabels = new String[6];
          for (int i = 0; i < 5; i++)
            itemLabels[i] = (i + 1) + " " + (String)labels[i];
          // A sixth row from messages[0] leads to screen 20; six rows with four visible makes this
          // list scroll.
          itemLabels[5] = (String)messages[0];
          itemCount = 6;
          listTop = 50;
          rowHeight = 13;
          titleIdx = 7;
          subtitleIdx = 0;
          break;

        case 3: // PlayGame
          loadGroup((short)10, null);
          // Group 10 is loaded only long enough for loadRows to select it and take the slot's
          // frame set, then unloaded; only the returned array is kept.
          rowItems = loadRows(selectedSlot);
          unloadGroup((short)10);
          loadGroup((short)2, null);
          loadGroup((short)7, null);
          loadGroup((short)8, null);
          selectGroup((short)2);
          smallFont = getAnimation((short)0);
          selectGroup((short)7);
          cursorImages = spriteFromFrame((short)0);
          selectGroup((short)8);
          footerImages = spriteFromFrame((short)0);
          rowBase = 0; itemStep = 9; itemY = 8;
          rowOffset = 1;
          rect[2] = 95; rect[3] = 70;
          // strings[8] is wrapped into a 95 by 70 box; mode 4 draws only its first page.
          choices = wrapText((String)strings[8], rect, smallFont);
          mode2 = 4;
          titleIdx = 9;
          subtitleIdx = 3;
          break;

        case 4: // Help
          mode2 = 3;
          loadGroup((short)0, null);
          loadGroup((short)2, null);
          loadGroup((short)6, null);
          groups = new short[1];
          groups[0] = JAMDATSolitaire2.letterSpriteId;
          loadGroup(JAMDATSolitaire2.letterSpriteId, null);
          loadGroup((short)23, groups);
          selectGroup((short)0);
          font = getAnimation((short)0);
          selectGroup((short)2);
          smallFont = getAnimation((short)0);
          selectGroup((short)6);
          cards = spriteFromFrame((short)0);
          selectGroup((short)23);
          options = (Object[]) getValue((short)1);
          headerText = (String)options[0];
          rect[2] = 120; rect[3] = 80;
          // Help text is picked by selectedSlot, so options needs a header at 0 plus one entry for
          // each slot index that reaches here.
          choices = wrapText((String)options[selectedSlot + 1], rect, smallFont);
          break;

        case 5:  // Credits
          loadGroup((short)0, null);
          loadGroup((short)2, null);
          loadGroup((short)6, null);
          groups = new short[1];
          groups[0] = JAMDATSolitaire2.letterSpriteId;
          loadGroup(JAMDATSolitaire2.letterSpriteId, null);
          loadGroup((short)23, groups);
          selectGroup((short)0);
          font = getAnimation((short)0);
          selectGroup((short)2);
          smallFont = getAnimation((short)0);
          selectGroup((short)6);
          cards = spriteFromFrame((short)0);
          selectGroup((short)23);
          options = (Object[]) getValue((short)0);
          headerText = (String)options[0];
          // The wrapped pages are copied one by one into a fresh Vector, giving the same pages as
          // wrapText returned.
          choices = new Vector();
          mode2 = 3;
          rect[2] = 120; rect[3] = 80;
          Vector temp = wrapText((String)options[1], rect, smallFont);
          int m = temp.size();
          for (int k = 0; k < m; k++)
            choices.addElement(temp.elementAt(k));
          break;

        case 6:  // Slot scores
          loadGroup((short)10, null);
          rowItems = loadRows(selectedSlot);
          unloadGroup((short)10);
          loadGroup((short)2, null);
          loadGroup((short)7, null);
          loadGroup((short)8, null);
          selectGroup((short)3);
          messages = (Object[])getValue((short)6);
          selectGroup((short)2);
          smallFont = getAnimation((short)0);
          selectGroup((short)7);
          cursorImages = spriteFromFrame((short)0);
          selectGroup((short)8);
          footerImages = spriteFromFrame((short)0);
          // itemY takes the slot's y from slotIndices, where paint case 6 draws rowItems frame
          // rowBase (the slot).
          rowBase = selectedSlot; itemStep = 4; itemY = slotIndices[selectedSlot];
          // A zero first time means the slot has no scores: a message replaces the table, and the
          // left soft key is hidden (titleIdx -1).
          if (app.cards[selectedSlot][0] == 0) {
            rowOffset = 1;
            rect[2] = 95; rect[3] = 70;
            choices = wrapText((String)messages[2], rect, smallFont);
          } else {
            // Row 0 is a header; rows 1..5 show "i." and the formatted time for each nonzero
            // entry. Example: entries {t1, t2, 0, 0, 0} give rows "1." and "2." with their times
            // and three blank rows. Each entry is tested on its own, so a zero between nonzero
            // entries leaves a blank row.
            detailLines = new String[2][6];
            detailLines[0][0] = "";
            detailLines[1][0] = (String)messages[1];
            for (int i = 1; i < 6; i++) {
              if (app.cards[selectedSlot][i - 1] != 0) {
                detailLines[0][i] = i + ".";
                detailLines[1][i] = JAMDATSolitaire2.formatTime(app.cards[selectedSlot][i - 1]);
              } else {
                detailLines[0][i] = "";
                detailLines[1][i] = "";
              }
            }
          }
          mode2 = 4;
          if (app.cards[selectedSlot][0] != 0)
            titleIdx = 6;
          else
            titleIdx = -1;
          subtitleIdx = 0;
          break;

        case 7: // Clear
          loadGroup((short)10, null);
          rowItems = loadRows(selectedSlot);
          unloadGroup((short)10);
          loadGroup((short)2, null);
          loadGroup((short)7, null);
          loadGroup((short)8, null);
          selectGroup((short)3);
          messages = (Object[])getValue((short)6);
          labels = (Object[])getValue((short)3);
          selectGroup((short)2);
          smallFont = getAnimation((short)0);
          selectGroup((short)7);
          cursorImages = spriteFromFrame((short)0);
          selectGroup((short)8);
          footerImages = spriteFromFrame((short)0);
          rowBase = selectedSlot; itemStep = 4; itemY = slotIndices[selectedSlot];
          rowOffset = 1;
          rect[2] = 95; rect[3] = 70;
          // Prompt built from messages[3], the slot name labels[slot + 5], then messages[4].
          choices = wrapText((String)messages[3] + " " + (String)labels[(selectedSlot + 5)] + " " + (String)messages[4], rect, smallFont);
          mode2 = 4;
          titleIdx = 9;
          subtitleIdx = 3;
          break;

        case 8: // Appearance options
          loadGroup((short)9, null);
          menuItems = loadLabels(0);
          unloadGroup((short)9);
          loadGroup((short)0, null);
          loadGroup((short)6, null);
          loadGroup((short)4, null);
          selectGroup((short)0);
          font = getAnimation((short)0);
          selectGroup((short)6);
          cards = spriteFromFrame((short)0);
          selectGroup((short)3);
          texts = (Object[])getValue((short)5);
          selectGroup((short)4);
          logo = spriteFromFrame((short)0);
          rowBase = 0; itemStep = 9; itemY = 8;
          // Three rows labelled from texts[13..15]; every row has its left marker at 77 and right
          // marker at 114.
          itemLabels = new String[3];
          itemLabels[0] = (String)texts[13];
          itemLabels[1] = (String)texts[14];
          itemLabels[2] = (String)texts[15];
          itemCount = 3;
          listTop = 52;
          rowHeight = 19;
          rightEdge = 51;
          cursorBounds = new int[2][3];
          for (int i = 0; i < 3; i++) {
            cursorBounds[0][i] = 77;
            cursorBounds[1][i] = 114;
          }

          mode2 = 1;
          subtitleIdx = 0;
          // Here highlightColors holds colours, filled by updateCursor.
          highlightColors = new int[4];
          break;

        case 9: // Main menu
          loadGroup((short)0, null);
          loadGroup((short)7, null);
          loadGroup((short)9, null);
          selectGroup((short)0);
          font = getAnimation((short)0);
          selectGroup((short)7);
          cursorImages = spriteFromFrame((short)0);
          menuItems = loadLabels(0);
          rowBase = 0; itemStep = 9; itemY = 8;
          itemLabels = new String[6];
          // Six entries from strings[0..5], in the order of digit keys 49..54 and cursor cases
          // 0..5 in onMenu.
          for (int i = 0; i < 6; i++)
            itemLabels[i] = (String)strings[i];
          itemCount = 6;
          listTop = 50;
          rowHeight = 13;
          mode2 = 0;
          titleIdx = 7;
          subtitleIdx = -1;
          break;

        case 10: // Options
          loadGroup((short)9, null);
          menuItems = loadLabels(0);
          unloadGroup((short)9);
          loadGroup((short)0, null);
          loadGroup((short)6, null);
          selectGroup((short)0);
          font = getAnimation((short)0);
          selectGroup((short)6);
          cards = spriteFromFrame((short)0);
          selectGroup((short)3);
          texts = (Object[])getValue((short)5);
          mode2 = 1;
          rowBase = 0; itemStep = 9; itemY = 8;
          itemLabels = new String[5];
          for (int i = 0; i < 5; i++)
            itemLabels[i] = (String)texts[i];
          // Row 2's label comes from texts[20] instead of texts[2].
          itemLabels[2] = (String)texts[20];
          cursorBounds = new int[2][5];
          columnX = new int[4];

          // Each value is centred on 114 - Diff, where Diff is half the wider of the row's two
          // possible value texts plus 1, and the left marker sits Diff + 12 further left. Example:
          // widths 30 and 24 give Diff 16, columnX 98 and left marker 70; the right marker stays
          // at 114.
          int Diff = Math.max(getTextWidth(font, (String)texts[5]), getTextWidth(font, (String)texts[6])) / 2 + 1;
          columnX[0] = 114 - Diff;
          cursorBounds[0][0] = columnX[0] - Diff - 11 - 1;
          cursorBounds[1][0] = 114;

          Diff = Math.max(getTextWidth(font, (String)texts[7]),getTextWidth(font, (String)texts[8])) / 2 + 1;
          columnX[1] = 114 - Diff;
          cursorBounds[0][1] = columnX[1] - Diff - 11 - 1;
          cursorBounds[1][1] = 114;

          Diff = Math.max(getTextWidth(font, (String)texts[9]), getTextWidth(font, (String)texts[10])) / 2 + 1;
          // Row 2 has four possible values, texts[16..19], one per sound and vibration
          // combination, so its column uses the widest of those four.
          int Diff2 = Math.max(getTextWidth(font, (String)texts[16]), getTextWidth(font, (String)texts[19]));
          int Diff3 = Math.max(getTextWidth(font, (String)texts[17]), getTextWidth(font, (String)texts[18]));
          Diff2 = Math.max(Diff2, Diff3);
          Diff2 = Diff2 / 2 + 1;
          columnX[2] = 114 - Diff2;
          cursorBounds[0][2] = columnX[2] - Diff2 - 11 - 1;
          cursorBounds[1][2] = 114;

          Diff = Math.max(getTextWidth(font, (String)texts[11]), getTextWidth(font, (String)texts[12])) / 2 + 1;
          columnX[3] = 114 - Diff;
          cursorBounds[0][3] = columnX[3] - Diff - 11 - 1;
          cursorBounds[1][3] = 114;

          // Row 4 has no value; its left marker starts at x 129, past the 128-pixel width, and
          // updateCursor moves cursorX to the right bound when the row is selected.
          cursorBounds[0][4] = 129;
          cursorBounds[1][4] = 114;

          itemCount = 5;
          listTop = 50;
          rowHeight = 13;
          subtitleIdx = 0;
          // Here highlightColors holds indices into texts, not colours.
          highlightColors = new int[4];
          break;

        case 11: // Slot menu
          loadGroup((short)9, null);
          menuItems = loadLabels(0);
          unloadGroup((short)9);
          loadGroup((short)10, null);
          rowItems = loadRows(selectedSlot);
          unloadGroup((short)10);
          loadGroup((short)0, null);
          loadGroup((short)7, null);
          selectGroup((short)0);
          font = getAnimation((short)0);
          selectGroup((short)7);
          cursorImages = spriteFromFrame((short)0);
          rowBase = 0; itemStep = 9; itemY = 8;
          itemLabels = new String[2];
          itemLabels[0] = (String)strings[6];
          itemLabels[1] = (String)strings[7];
          itemCount = 2;
          // Rows start at y 88, 12 apart, below the slot sprite drawn at rowYs[slot].
          listTop = 88;
          rowHeight = 12;

          mode2 = 0;
          titleIdx = 7;
          subtitleIdx = 0;
          break;

        case 12:  // Loading
          // The loading screen builds at once; onTick returns to the main menu when longTimer
          // expires.
          loadGroup((short)14, null);
          selectGroup((short)14);
          loadingImage = spriteFromFrame((short)0);
          Object[] frameSet2 = getFrameSet((short)1);
          effectId = GameMidlet.getSoundPlayer().load(getBytes(frameSet2), getMimeType(frameSet2));

          // Sound plays only when app.soundOn is set. Exceptions from the player are ignored so a
          // sound failure cannot stop the screen from loading.
          try {
            if (app.soundOn)
              GameMidlet.getSoundPlayer().play(effectId, 1, 1);
          } catch (Exception er) {}

          break;

        case 13: // Exit
          unloadGroup((short)10);
          loadGroup((short)2, null);
          loadGroup((short)7, null);
          loadGroup((short)8, null);
          selectGroup((short)2);
          smallFont = getAnimation((short)0);
          selectGroup((short)7);
          cursorImages = spriteFromFrame((short)0);
          selectGroup((short)8);
          footerImages = spriteFromFrame((short)0);

          rowOffset = 1;
          rect[2] = 95; rect[3] = 70;
          choices = wrapText((String)strings[9], rect, smallFont);
          // offsetY -16 raises the box, its corners and its text by 16 pixels; rowOffset 1 starts
          // the text one line down.
          offsetY = -16;
          mode2 = 4;
          titleIdx = 9;
          subtitleIdx = 3;
          break;

        case 20:  // Won
          loadGroup((short)9, null);
          menuItems = loadLabels(2);
          unloadGroup((short)9);
          loadGroup((short)2, null);
          loadGroup((short)7, null);
          loadGroup((short)8, null);
          selectGroup((short)3);
          messages = (Object[])getValue((short)6);
          labels = (Object[])getValue((short)3);
          selectGroup((short)2);
          smallFont = getAnimation((short)0);
          selectGroup((short)7);
          cursorImages = spriteFromFrame((short)0);
          selectGroup((short)8);
          footerImages = spriteFromFrame((short)0);
          mode2 = 4; rowBase = 2; itemStep = 4; itemY = 15;

          // Rows 0..4 pair labels[5..9] with app.counts[0..4], and row 5 pairs messages[5] with
          // app.counts[5]; each count is wrapped in getString(7) and getString(8), read after
          // selecting group 3. choices stays null, so mode 4 draws this table.
          detailLines = new String[2][6];
          selectGroup((short)3);
          for (int i = 0; i < 5; i++) {
            detailLines[0][i] = (String)labels[i + 5];
            detailLines[1][i] = getString((short)7) + app.counts[i] + getString((short)8);
          }
          detailLines[0][5] = (String)messages[5];
          detailLines[1][5] = getString((short)7) + app.counts[5] + getString((short)8);
          titleIdx = 6;
          subtitleIdx = 0;
          break;

        case 21:  // Clear Score
          loadGroup((short)9, null);
          menuItems = loadLabels(2);
          unloadGroup((short)9);
          loadGroup((short)2, null);
          loadGroup((short)7, null);
          loadGroup((short)8, null);
          selectGroup((short)3);
          messages = (Object[])getValue((short)6);
          selectGroup((short)2);
          smallFont = getAnimation((short)0);
          selectGroup((short)7);
          cursorImages = spriteFromFrame((short)0);
          selectGroup((short)8);
          footerImages = spriteFromFrame((short)0);
          rowBase = 2; itemStep = 4; itemY = 15;
          rowOffset = 1;
          rect[2] = 95; rect[3] = 70;
          choices = wrapText((String)messages[6], rect, smallFont);
          mode2 = 4;
          titleIdx = 9;
          subtitleIdx = 3;
          break;

        case 22:  // Prewin
          loadGroup((short)0, null);
          groups = new short[3];
          groups[0] = 15;
          groups[1] = 4;
          groups[2] = JAMDATSolitaire2.winSpriteId;
          loadGroup((short)15, null);
          loadGroup((short)4, null);
          loadGroup(JAMDATSolitaire2.winSpriteId, null);
          // groups holds ids 15, 4 and the win group, all loaded just above, and is passed along
          // with group 19.
          loadGroup((short)19, groups);
          selectGroup((short)0);
          font = getAnimation((short)0);
          selectGroup((short)19);
          titleText = spriteFromFrame((short)2);
          logo = spriteFromFrame((short)3);
          titleBanner = spriteFromFrame((short)1);
          digitImages = spriteFromFrame((short)0);
          rect[2] = 105; rect[3] = 55;
          infoRow = (Object[]) getValue((short)5);
          choices = wrapText((String)infoRow[1], rect, font);
          itemStep = 4; itemY = 13;
          // logo shows frame app.moveCount, the value cycled on the Appearance screen, and is
          // centred on x 64.
          setFrame(logo, app.moveCount);
          setSpritePos(logo, (64 - getSpriteWidth(logo) / 2), 75);
          setSpritePos(titleBanner, (64 - getSpriteWidth(titleBanner) / 2), 69);
          Object[] frameSet3 = getFrameSet((short)4);
          winSoundId = GameMidlet.getSoundPlayer().load(getBytes(frameSet3), getMimeType(frameSet3));
          try {
            if (app.soundOn)
              GameMidlet.getSoundPlayer().play(winSoundId, 1, 1);
          } catch (Exception er) {}

          lineSpacing = getStepCount(font);
          detailLines = new String[1][1];
          // Only the time form of this cell is drawn character by character in paintContent; with
          // scoring on, other digit frames are drawn.
          if (app.game.scoringEnabled)
            detailLines[0][0] = Integer.toString(app.game.score);
          else {
            // elapsedTime is clamped to 6000 inside app.game itself, so the stored value changes
            // too, not just the text.
            if (app.game.elapsedTime >= 6000L)
              app.game.elapsedTime = 6000L;
            detailLines[0][0] = JAMDATSolitaire2.formatTime(app.game.elapsedTime);
          }

          try {
            if (app.vibrationOn)
              GameMidlet.getSoundPlayer().vibrate(100, 600, GameCanvas.midlet);
          } catch (Exception er) {}
          break;
        // Screen 23 loads nothing; with screenState 23, paintContent draws nothing and onTick
        // returns at once.
        case 23:
      }
      switch (mode2) {
        case 0:
          // Markers bracket each label: left at 64 - Diff - 11, right at 64 + Diff, where Diff is
          // half the label width plus 1. Example: a label 40 wide gives Diff 21, with markers at
          // 32 and 85.
          cursorBounds = new int[2][itemCount];
          for (int i = 0; i < itemCount; i++) {
            int Diff = getTextWidth(font, itemLabels[i]) / 2 + 1;
            cursorBounds[0][i] = 64 - Diff - 11;
            cursorBounds[1][i] = 64 + Diff;
          }
          cursorX = 0;
          rightEdge = 128;
          cursorWidth = 9;
          animPeriod = 20;
          break;

        case 1:
          cursorWidth = 10;
          animPeriod = 2;
          break;

        case 3:
          // Every mode-3 screen (0, 4, 5) sets choices above; pageCount is its page count, and the
          // right soft key is forced to titleStrings[0].
          pageCount = choices.size();
          if (pageCount > 0) {
            cursorX = 0;
            cursorY = 117;
            rightEdge = 128;
            cursorWidth = 10;
            animPeriod = 2;
          }
          subtitleIdx = 0;
          break;

        case 4:
          cursorX = (128 / 32);
          cursorY = 41;
          rightEdge = 120;
          cursorWidth = 76;
          animPeriod = 20;
          break;
      }
      // Each soft key gets 5 with a label and 0 without one.
      int num12 = 0;
      if (titleIdx != -1)
        num12 = 5;
      int num13 = 0;
      if (subtitleIdx != -1) num13 = 5;

      setSoftKey(0, titleIdx != -1 ? (String)titleStrings[titleIdx] : null, bounds[0], num12);
      setSoftKey(1, subtitleIdx != -1 ? (String)titleStrings[subtitleIdx] : null, bounds[1], num13);

      // Scores (2) has no menuItems, so the header sprite is positioned only for the other list
      // screens.
      if (mode2 == 0 && screenState != 2)
        setSpritePos(menuItems, itemStep, itemY);
      // updateCursor derives the marker positions for the new screen and marks the canvas dirty.
      updateCursor();
      dirty2 = true;
    } else {
      // paint a transition frame first; the requested screen is built on the next tick
      dirty2 = false;
      // Busy is cleared for the transition, and both soft keys are set with null labels and 0.
      GameMidlet.setBusy(false);
      screenState = 24;
      pendingState = screen;
      setSoftKey(0, null, bounds[0], 0);
      setSoftKey(1, null, bounds[1], 0);
      markFullDirty();
    }
  }

//************** Method: updateCursor
  public void updateCursor() {
   switch (mode2) {
    case 0:
      // Row position is counted from scrollTop. Example: listTop 50, rowHeight 13, cursor 5 and
      // scrollTop 2 give row 3 and cursorY 50 + 39 + 4 = 93.
      cursorY = (listTop + (rowHeight * (cursor - scrollTop))) + 4;
      break;

    case 1:
      // Marker sits just left of the row's left bound; cursorY ignores scrollTop because mode-1
      // rows are drawn unscrolled.
      cursorX = cursorBounds[0][cursor] - 1;
      cursorY = (listTop + (rowHeight * cursor)) + 3;
      rightEdge = 128 - cursorX;

      switch (screenState) {
        case 8:
          // The selected row's swatch outline gets one colour and the others another;
          // highlightColors[3] is the card-style swatch fill, chosen by cardStyle 0 or 1.
          for (int num1 = 0; num1 < 3; num1++)
            if (cursor == num1)
              highlightColors[num1] = 14998050;
            else
              highlightColors[num1] = 9605778;
          if (app.game.cardStyle == 0)
            highlightColors[3] = 3223708;
          else
            highlightColors[3] = 10223616;
          break;

        case 10:
          // Each entry is an index into texts that paintContent draws. Example: threeCardDeal true
          // shows texts[5], false shows texts[6].
          if (app.threeCardDeal)
            highlightColors[0] = 5;
          else
            highlightColors[0] = 6;
          if (app.vegasScoring)
            highlightColors[1] = 7;
          else
            highlightColors[1] = 8;
          // Two flags are packed into one number so one switch covers all four combinations: soundOn
          // adds 10 and vibrationOn adds 1, giving 0, 1, 10 or 11. The result picks one of texts[16..19]
          // as the label for this row.
          switch ((app.soundOn ? 10 : 0) + (app.vibrationOn ? 1 : 0)) {
            case 0:
              highlightColors[2] = 19;
              break;
            case 1:
              highlightColors[2] = 18;
              break;
            case 10:
              highlightColors[2] = 17;
              break;
            case 11:
              highlightColors[2] = 16;
              break;
          }
          if (app.game.fastMode)
            highlightColors[3] = 11;
          else
            highlightColors[3] = 12;
          // Row 4 has no value, so when it is selected the left soft key shows titleStrings[7] and
          // cursorX moves to the right bound; on any other row that soft key is removed.
          if (cursor == 4) {
            titleIdx = 7;
            setSoftKey(0, (String)titleStrings[titleIdx], bounds[0], 5);

            cursorX = cursorBounds[1][cursor];
            rightEdge = 128 - cursorX;
          } else {
            titleIdx = -1;
            setSoftKey(0, null, bounds[0], 0);
          }
          break;
      }
      break;
    }
    GameCanvas.markFullDirty();
  }

//************** Method: paintStripes
  public void paintStripes(Graphics g) {
    // Twelve bands of 13 lines: band i has 12 - i lines of the first colour, then i + 1 of the
    // second, so the second grows from 1 line to 12. The bands total 156 lines, y 0 to 155, each
    // spanning x 0 to 128.
    int num1 = 12;
    int num2 = 12 - num1 + 1;
    int num4 = 0;
    for (int num3 = 0; num3 < 12; num3++) {
      g.setColor(13369344);
      for (int num5 = 0; num5 < num1; num5++) {
        g.drawLine(0, num4, 128, num4);
        num4++;
      }
      g.setColor(6684672);
      for (int num5 = 0; num5 < num2; num5++) {
        g.drawLine(0, num4, 128, num4);
        num4++;
      }
      num1--;
      num2 = 12 - num1 + 1;
    }
  }

//************** Method: paintContent
  public void paintContent(Graphics g) {
    // State 23 draws nothing at all.
    if (screenState == 23) {
      return;
    }
    // Tiles at x 0, 26, 52, 78, 104 and y 0, 34, 68, 102 with anchor 20 (TOP|LEFT); skipped on the
    // loading screen and while app.game.screenId is 22.
    if (screenState != 12 && app.game.screenId != 22) {
      for (int num1 = 0; num1 < 128; num1 += 34) {
        for(int num2 = 0; num2 < 128; num2 += 26) {
          g.drawImage(tileImage, num2, num1, 20);
        }
      }
    }

    // Transition frame: draws JAMDATSolitaire2.sprites and sets painted, which onTick waits for.
    // When screenId is 22 the stripes are drawn once and screenId moves to 23, so later frames get
    // tiles again.
    if (screenState == 24) {
      if (app.game.screenId == 22) {
        paintStripes(g);
        app.game.screenId = 23;
      }
      drawSprite(g, JAMDATSolitaire2.sprites);
      painted = true;
      return;
    } else
    if (screenState != 12 && screenState != 13 && screenState != 2)
      drawSpriteAt(g, background, 16, 0, 0);
    else
    if (screenState == 12)
      drawSprite(g, loadingImage);

    // Prewin: stripes, the title infoRow[0] centred at y 13, then page 0 of the wrapped body from
    // y 25 in steps of lineSpacing - 3.
    if (screenState == 22) {
      paintStripes(g);
      drawSpriteAt(g, background, 16, 0, 0);
      drawText(g, font, (String)infoRow[0], (128 / 2), 13, 17);
      Vector temp = (Vector)choices.elementAt(0);
      int num10 = temp.size();
      for (int num11 = 0; num11 < num10; num11++) {
        drawPos[0] = 64;
        drawPos[1] = (25 + ((lineSpacing - 3) * num11));
        drawTextIn(g, font, (String)temp.elementAt(num11), drawPos, 17);
      }

      drawSpriteAt(g, background, 16, 53, 2);

      g.setColor(11974326);
      g.setColor(11974326);
      // Filled area behind the banner, centred on the canvas and 10 pixels shorter than the banner
      // sprite.
      g.fillRect((getWidth() / 2) - (getSpriteWidth(titleBanner) / 2), 74, getSpriteWidth(titleBanner), getSpriteHeight(titleBanner) - 10);
      drawSprite(g, titleBanner);
      drawSprite(g, logo);
      drawSpriteAt(g, titleText, 0, 115, 1);
      // With scoring on, the digits are not read from the score: one of two fixed three-frame runs
      // is drawn, chosen by whether the score equals 240. The run starts two digit-widths left of
      // centre, with frame 10 before it and after it when getString(7) and getString(8) are
      // non-empty.
      if (app.game.scoringEnabled) {
        int num13 = (getWidth() / 2) - (2 * getSpriteWidth(digitImages));
        selectGroup((short)3);
        if (!getString((short)7).equals("")) {
          drawSpriteAt(g, digitImages, num13, 116, 10);

          num13 += getSpriteWidth(digitImages);
        }

        if (app.game.score == 240) {
          drawSpriteAt(g, digitImages, num13, 116, 1);
          num13 += getSpriteWidth(digitImages);
          drawSpriteAt(g, digitImages, num13, 116, 9);
          num13 += getSpriteWidth(digitImages);
          drawSpriteAt(g, digitImages, num13, 116, 2);
          num13 += getSpriteWidth(digitImages);
        } else {
          drawSpriteAt(g, digitImages, num13, 116, 2);
          num13 += getSpriteWidth(digitImages);
          drawSpriteAt(g, digitImages, num13, 116, 0);
          num13 += getSpriteWidth(digitImages);
          drawSpriteAt(g, digitImages, num13, 116, 8);
          num13 += getSpriteWidth(digitImages);
        }

        if (!getString((short)8).equals(""))
          drawSpriteAt(g, digitImages, num13, 116, 10);
      } else {
        // The time is drawn character by character from x 42 (128/3) in 9-pixel steps; a colon
        // uses frame 11 one pixel further right, and any other character uses frame ch - '0'.
        // Example: "3:05" lands at x 42, 52, 60 and 69.
        int num12 = 128/3;
        char ch = '\0';
        for (int num8 = 0; num8 < detailLines[0][0].length(); num8++) {
          ch = detailLines[0][0].charAt(num8);
          if (ch == ':')
            drawSpriteAt(g, digitImages, num12 + 1, 116, 11);
          else
            drawSpriteAt(g, digitImages, num12, 116, ch - '0');

          num12 += 9;
        }
      }

      drawText(g, sprites, (String)titleStrings[10], 20, 117, 17);
    }

    switch (mode2) {
      case 0:
        // Scores has no header sprite, so labels[10] is drawn as its title; drawPos is replaced by
        // a fresh array here.
        if (screenState == 2) {
          drawPos = new int[2];
          drawPos[0] = 64;
          drawPos[1] = 20;
          drawTextIn(g, font, (String)labels[10], drawPos, 17);
        } else {
          drawSprite(g, menuItems);
        }
        if (screenState == 9 || screenState == 11 || screenState == 1)
          drawSpriteAt(g, background, 16, 36, 1);
        else if (screenState == 2) {
          drawSpriteAt(g, background, 16, 39, 2);
          drawSpriteAt(g, background, 16, 9, 3);
        } else {
          drawSpriteAt(g, background, 16, 41, 2);
        }
        // The slot menu shows the slot's sprite at rowYs[slot] plus an extra panel.
        switch (screenState) {
          case 11:
            drawSpriteAt(g, rowItems, 4, rowYs[selectedSlot], selectedSlot);
            drawSpriteAt(g, background, 16, 80, 2);
            break;
        }

        // At most visibleRows labels are drawn, starting from itemLabels[scrollTop].
        int num7 = (itemCount < visibleRows) ? itemCount : visibleRows;

        for (int num8 = 0; num8 < num7; num8++) {
          drawPos[0] = 64;
          drawPos[1] = listTop + (rowHeight * num8);
          drawTextIn(g, font, itemLabels[scrollTop + num8], drawPos, 17);
        }
        break;
      case 1:
        drawSpriteAt(g, menuItems, itemStep, itemY, rowBase);
        if (screenState == 10 || screenState == 8)
          drawSpriteAt(g, background, 16, 36, 1);
        else
          drawSpriteAt(g, background, 16, 41, 3);

        // Labels are left-aligned at x 2 (anchor 20); rows other than the cursor row get static
        // markers (frames 2 and 3), and the cursor row's moving markers come later.
        for (int num3 = 0; num3 < itemCount; num3++) {
          drawPos[0] = 2;
          drawPos[1] = listTop + (rowHeight * num3);
          drawTextIn(g, font, itemLabels[num3], drawPos, 20);
        }

        for (int num3 = 0; num3 < itemCount; num3++) {
          if (num3 != cursor) {
            drawSpriteAt(g, cards, cursorBounds[0][num3], (listTop + (rowHeight * num3)) + 3, 2);
            drawSpriteAt(g, cards, cursorBounds[1][num3], (listTop + (rowHeight * num3)) + 3, 3);
          }
        }

        // Options values: texts[highlightColors[row]] centred on columnX for the first menuCount
        // rows.
        if (screenState == 10) {
          for (int num3 = 0; num3 < menuCount; num3++) {
            drawPos[0] = columnX[num3];
            drawPos[1] = listTop + (rowHeight * num3);
            drawTextIn(g, font, (String)texts[highlightColors[num3]], drawPos, 17);
          }
        }
        break;
      case 3:
          drawPos[0] = 64;
          drawPos[1] = (itemY);
          drawTextIn(g, font, headerText, drawPos, 17);
          Vector temp = (Vector)choices.elementAt(cursor);
          int num6 = temp.size();
          for (int num2 = 0; num2 < num6; num2++) {
            drawPos[0] = 2;
            drawPos[1] = 25 + (12 * num2);
            drawTextIn(g, smallFont, (String)temp.elementAt(num2), drawPos, 20);
          }
        break;
      case 4:
        switch (screenState) {
          case 3:
            drawSpriteAt(g, rowItems, itemStep, slotIndices[selectedSlot], selectedSlot);
            break;

          case 6:
          case 7:
            drawSpriteAt(g, rowItems, itemStep + 0, itemY, rowBase);
            break;

          case 13:
            break;

          case 20:
          case 21:
            drawSpriteAt(g, menuItems, itemStep, itemY, rowBase);
            break;

          default:
            drawSpriteAt(g, rowItems, itemStep, slotIndices[selectedSlot], selectedSlot);
            break;
        }
        break;
    }
    switch (mode2) {
        case 0:
          // The selected label is drawn again between two cursor sprites at its bounds, with
          // animFrame as the frame; its y uses cursor - scrollTop to match the scrolled row.
          drawSpriteAt(g, cursorImages, cursorBounds[0][cursor], cursorY, animFrame);
          drawPos[0] = 64;
          drawPos[1] = listTop + (rowHeight * (cursor - scrollTop));
          drawTextIn(g, font, itemLabels[cursor], drawPos, 17);
          drawSpriteAt(g, cursorImages, cursorBounds[1][cursor], cursorY, animFrame);
          // Scroll indicators appear only when the list is longer than visibleRows, at y 50 + 4 *
          // 13 + 3 = 105. On the first row the left one is drawn still as frame 2 and on the last
          // row the right one as frame 3; otherwise frames 0 and 1 rise one pixel on odd
          // animFrame.
          int num9 = visibleRows;
          if (itemCount > num9) {
            int num10 = ((50 + (num9 * 13)) + 3);
            if (cursor == 0) {
              drawSpriteAt(g, scrollArrows, 64 - (0 + arrowWidth), num10, 2);
            } else
              drawSpriteAt(g, scrollArrows, 64 - (0 + arrowWidth), num10 - (animFrame % 2), 0);
            if (cursor == (itemCount - 1))
              drawSpriteAt(g, scrollArrows, 64, num10, 3);
            else
              drawSpriteAt(g, scrollArrows, 64, num10 - (animFrame % 2), 1);
          }
          break;

        case 1:
          switch (screenState) {
            case 8:
              // Appearance swatches: colour fill from colors[colorIndex], card-style fill from
              // highlightColors[3], and the logo frame app.moveCount on a grey box; the outlines
              // from highlightColors[0..2] mark the selected row.
              g.setColor(colors[app.game.colorIndex]);
              g.fillRect(90, 52, 22, 14);
              g.setColor(11974326);
              g.fillRect(89, 90, 24, 25);
              g.setColor(highlightColors[3]);
              g.fillRect(90, 71, 22, 14);
              drawSpriteAt(g, logo, 89, 90, app.moveCount);

              g.setColor(highlightColors[0]);
              g.drawRoundRect(90, 52, 22, 14, 2, 2);

              g.setColor(highlightColors[1]);
              g.drawRoundRect(90, 71, 22, 14, 2, 2);

              g.setColor(highlightColors[2]);
              g.drawRoundRect(89, 90, 24, 25, 2, 2);
              break;
          }

          // The selected row's markers move outward by animFrame, which is 0 or 1 since animPeriod
          // is 2 in this mode.
          cursorY = (listTop + (rowHeight * cursor)) + 3;
          drawSpriteAt(g, cards, cursorBounds[0][cursor] - animFrame, cursorY, 0);
          drawSpriteAt(g, cards, cursorBounds[1][cursor] + animFrame, cursorY, (1));
          break;

        case 3:
          // Page number only with more than one page: "n" right-aligned at x 30 (anchor 24) and
          // "/N" left-aligned at x 31, so they read as one "n/N". Example: cursor 1 of 3 pages
          // shows "2/3".
          if (pageCount > 1) {
            if (cursor > 0)
              drawSpriteAt(g, cards, 3 - animFrame, 117, 0);
            else
              drawSpriteAt(g, cards, 3, 117, 2);

            drawPos[0] = 30;
            drawPos[1] = 115;
            drawTextIn(g, smallFont, "" + (cursor + 1), drawPos, 24);

            drawPos[0] = 31;
            drawPos[1] = 115;
            drawTextIn(g, smallFont, "/" + (pageCount), drawPos, 20);

            if (cursor < (pageCount - 1))
              drawSpriteAt(g, cards, 50 + animFrame, 117, 1);
            else
              drawSpriteAt(g, cards, 50, 117, 3);
          }
          break;

        case 4:
          // Box frame at (4, 41 + offsetY) with four corner sprites whose frames are shifted by 0,
          // 2, 4 and 6, modulo 20, so they animate out of step.
          drawSpriteAt(g, footerImages, 4, 41 + offsetY, 0);
          drawSpriteAt(g, cursorImages, 12, 41 + offsetY, animFrame);
          drawSpriteAt(g, cursorImages, 12, 107 + offsetY, ((animFrame + 2) % 20));
          drawSpriteAt(g, cursorImages, 106, 41 + offsetY, ((animFrame + 4) % 20));
          drawSpriteAt(g, cursorImages, 106, 107 + offsetY, ((animFrame + 6) % 20));
          // A wrapped message (page 0) is centred from rowOffset lines down; without one, the six
          // detailLines rows are drawn 10 pixels apart, the left column left-aligned at x 21 and
          // the right column right-aligned at x 107.
          if (choices != null) {
            Vector temp = (Vector)choices.elementAt(0);
            int num1 = temp.size();
            for (int num2 = 0; num2 < num1; num2++) {
              drawPos[0] = 64;
              drawPos[1] = 47 + offsetY + (12 * (num2 + rowOffset));
              drawTextIn(g, smallFont, (String)temp.elementAt(num2), drawPos, 17);
            }
          } else {
            for (int num2 = 0; num2 < 6; num2++) {
              drawPos[0] = 21;
              drawPos[1] = 47 + offsetY + (10 * num2);
              drawTextIn(g, smallFont, (String)detailLines[0][num2], drawPos, 20);

              drawPos[0] = 107;
              drawPos[1] = 47 + offsetY + (10 * num2);
              drawTextIn(g, smallFont, (String)detailLines[1][num2], drawPos, 24);
            }
          }
          break;
    }
  }

//************** Method: onMenu
  public void onMenu(int key) {
    // Codes of digit keys 4 and 5, used by the Options case.
    int key4 = 52, key5 = 53;

    // Keys are handled per screen: digits a screen does not use return at once, -9997 leads back
    // to a parent screen, and -9996 acts on the highlighted row.
    switch (screenState)  {
      case 0: //About
        if (key >= 48 && key <= 57)
          return;
        else
          if (key == -9997)
            setScreen(9);
        else
          handlePaging(key);
      break;

      case 1: //Game
        // Digits 1..5 pick a slot directly; 6 and 8 are ignored, and other keys go to moveCursor.
        if (key >= 49 && key <= 53)
          chooseSlot(key - 49);
        else
          if (key == 56 || key == 54)
          return;
        else {
          switch (key) {
            case -9997:
              setScreen(9);
              return;

            case -9996:
              chooseSlot(cursor);
              return;

            default:
              moveCursor(key);
            break;
          }
        }
      break;

      case 2: //Scores
        // Digits 1..5 open that slot's times and 6 opens the totals screen 20, mirroring rows 0..5
        // under -9996.
        if (key >= 49 && key <= 53) {
          selectedSlot = key - 49;
          setScreen(6);
          return;
        } else
          if (key == 54) {
            setScreen(20);
            return;
          }
        if (key == 56)
          return;
        else {
          switch (key) {
            case -9997:
              setScreen(9);
              return;

            case -9996:
              if (cursor < 5) {
                selectedSlot = cursor;
                setScreen(6);
                return;
              } else  {
                if (cursor == 5) {
                  setScreen(20);
                  return;
                }
              }
              break;
          }
        }
        moveCursor(key);
      break;

      case 3: //Play Solitaire
        switch (key) {
          case -9997:
            setScreen(11);
            return;

          // Confirm queues a new game for the slot through pendingAction 1, as chooseSlot does.
          case -9996:
            pendingAction = 1;
            setScreen(23);
          break;
        }
        break;

      case 4: //Help
        if (key >= 48 && key <= 57)
          return;
        else
          if (key == -9997) {
            // Leaving Help queues startGame(slot, false) through pendingAction 2 instead of
            // building a menu.
            pendingAction = 2;
            setScreen(23);
            return;
          }
        handlePaging(key);
      break;

      case 5: //Credits
        if (key >= 48 && key <= 57)
          return;
        else
          if (key == -9997) {
            setScreen(9);
            return;
          }
        handlePaging(key);
      break;

      case 6: // Slot scores
        switch (key) {
          case -9997:
            setScreen(2);
            return;

          case -9996:
            // Clearing is reachable only when the slot has a first time.
            if (app.cards[selectedSlot][0] != 0)
              setScreen(7);
          return;
        }
      break;

      case 7: // Clear slot scores
        switch (key) {
          case -9997:
            // Both soft keys return to the slot's times, but only -9996 zeroes the five times and
            // saves first; other keys return without changing screen.
            break;

          case -9996:
            for (int num1 = 0; num1 < 5; num1++)
              app.cards[selectedSlot][num1] = 0;
            app.game.saveGame(false);
          break;
          default:
            return;
        }
        setScreen(6);
      break;

      case 8: // Appearance options
        // Digits 1..3 first select a row; pressing the digit of the row already selected advances
        // its value like the right arrow. Values wrap: colorIndex 0..2, cardStyle 0..1,
        // app.moveCount 0..5.
        if (key >= 49 && key <= 51) {
          if (cursor != (key - 49)) {
            cursor = key - 49;
            updateCursor();
            return;
          } else {
            switch (key) {
              case 49:
                app.game.colorIndex++;
                if (app.game.colorIndex == 3)
                  app.game.colorIndex = 0;
                updateCursor();
                return;

              case 50:
                app.game.cardStyle++;
                if (app.game.cardStyle == 2)
                  app.game.cardStyle = 0;
                updateCursor();
                return;

              case 51:
                app.moveCount++;
                if (app.moveCount == 6)
                  app.moveCount = 0;
                updateCursor();
                return;
            }
          }
        } else
          if (key > 51 && key <= 57)
            return;
        else {
          switch (key) {
            case -9997:
              // Settings are saved before going back to Options.
              app.game.saveGame(false);
              setScreen(10);
              return;

            case 2:// left arrow
              switch (cursor) {
                case 0:// Color Scheme
                  app.game.colorIndex--;
                  if (app.game.colorIndex == -1)
                    app.game.colorIndex = 2;
                  updateCursor();
                  return;

                case 1:// Card Style
                  app.game.cardStyle--;
                  if (app.game.cardStyle == -1)
                    app.game.cardStyle = 1;
                  updateCursor();
                  return;

                case 2:
                  app.moveCount--;
                  if (app.moveCount == -1)
                    app.moveCount = 5;
                  updateCursor();
                  return;
              }
            break;

            case 5:// right arrow
              switch (cursor) {
                case 0:// Color Scheme
                  app.game.colorIndex++;
                  if (app.game.colorIndex == 3)
                    app.game.colorIndex = 0;
                  updateCursor();
                  return;

                case 1:// Card Style
                  app.game.cardStyle++;
                  if (app.game.cardStyle == 2)
                    app.game.cardStyle = 0;
                  updateCursor();
                  return;

                case 2:
                  app.moveCount++;
                  if (app.moveCount == 6)
                    app.moveCount = 0;
                  updateCursor();
                  return;
              }
            break;
          }
          moveCursor(key);
        }
      break;

      case 9: // Main menu
        switch (key) {
          case 49:// 1
            setScreen(1);
            return;

          case 50:// 2
            setScreen(2);
            return;

          case 51:// 3
            setScreen(10);
            return;

          case 52:// 4
            setScreen(0);
            return;

          case 53:// 5
            setScreen(5);
            return;

          case 54:// 6
            setScreen(13);
            return;

          default:
            if (key > 54 && key <= 57)
              return;
            else {
              switch (key) {
                case -9996:
                  switch (cursor) {
                    case 0:
                      setScreen(1);
                    return;

                    case 1:
                      setScreen(2);
                    return;

                    case 2:
                      setScreen(10);
                    return;

                    case 3:
                      setScreen(0);
                    return;

                    case 4:
                      setScreen(5);
                    return;

                    case 5:
                      setScreen(13);
                    return;
                  }
                 break;
              }
            }
            moveCursor(key);
          }
        break;

      case 10: // Options
        // Digit 5 opens Appearance; digits 1..4 select a row or, if it is already selected, change
        // its value.
        if (key == key5) {
          setScreen(8);
          return;
        } else
          if (key >= 49 && key <= key4) {
            if (cursor != (key - 49)) {
              cursor = key - 49;
              updateCursor();
              return;
            } else {
              switch (key) {
                case 49:
                  app.threeCardDeal = !app.threeCardDeal;
                  updateCursor();
                  return;

                case 50:
                  app.vegasScoring = !app.vegasScoring;
                  updateCursor();
                  return;

                case 51:
                  // A digit press steps through the four soundOn/vibrationOn combinations in a fixed
                  // cycle: 0 to 11, 11 to 10, 10 to 1, 1 to 0. Throughout this class app.soundOn gates sound
                  // playback and app.vibrationOn gates vibration. The sound and vibration after the
                  // change preview the new setting.
                  switch ((app.soundOn ? 10 : 0) + (app.vibrationOn ? 1 : 0)) {
                    case 0:
                      app.soundOn = true;
                      app.vibrationOn = true;
                      break;
                    case 1:
                      app.vibrationOn = false;
                      break;
                    case 10:
                      app.soundOn = false;
                      app.vibrationOn = true;
                      break;
                    case 11:
                      app.vibrationOn = false;
                      break;
                  }
                  try {
                    if (app.soundOn)
                      GameMidlet.getSoundPlayer().play(soundId, 1, 2);
                    if (app.vibrationOn)
                      GameMidlet.getSoundPlayer().vibrate(100, 300, GameCanvas.midlet);
                  } catch (Exception er) {}
                  updateCursor();
                  return;

                case 52:
                  app.game.fastMode = !app.game.fastMode;
                  updateCursor();
                  return;
              }
            }
          } else
            if (key > 52 && key <= 57)
              return;
          else {
            switch (key) {
              case -9997:
                app.game.saveGame(false);
                setScreen(9);
                return;

              // Confirm acts only on the row after the value rows (index menuCount), opening
              // Appearance.
              case -9996:
                if (cursor == menuCount) {
                  setScreen(8);
                  return;
                }
                break;

              // Left and right both toggle the two-state rows, and both open Appearance from row
              // 4.
              case 5:// right arrow
              case 2:// left arrow
                switch (cursor) {
                  case 0:
                    app.threeCardDeal = !app.threeCardDeal;
                    updateCursor();
                    return;

                  case 1:
                    app.vegasScoring = !app.vegasScoring;
                    updateCursor();
                    return;

                  case 2:
                    // Right (5) follows the digit-key cycle 0, 11, 10, 1, 0; left (2) runs it
                    // backwards: 0, 1, 10, 11, 0. The new setting is then previewed with a sound
                    // and a vibration.
                    switch ((app.soundOn ? 10 : 0) + (app.vibrationOn ? 1 : 0)) {
                      case 0:
                        if (key == 5) {
                          app.soundOn = true;
                          app.vibrationOn = true;
                        } else
                          app.vibrationOn = true;
                      break;
                      case 1:
                        if (key == 5) {
                          app.vibrationOn = false;
                        } else {
                          app.soundOn = true;
                          app.vibrationOn = false;
                        }
                        break;
                    case 10:
                        if (key == 5) {
                          app.soundOn = false;
                          app.vibrationOn = true;
                        } else
                          app.vibrationOn = true;
                        break;
                    case 11:
                        if (key == 5) {
                          app.vibrationOn = false;
                        } else {
                          app.soundOn = false;
                          app.vibrationOn = false;
                        }
                        break;
                    }
                    try {
                      if (app.soundOn)
                        GameMidlet.getSoundPlayer().play(soundId, 1, 2);
                      if (app.vibrationOn)
                        GameMidlet.getSoundPlayer().vibrate(100, 300, GameCanvas.midlet);
                    } catch (Exception er) {}
                    updateCursor();
                    return;

                  case 3:
                    app.game.fastMode = !app.game.fastMode;
                    updateCursor();
                    return;

                  case 4:
                    setScreen(8);
                    return;
                }
              break;
            }
            moveCursor(key);
          }
        break;

      case 11:
        switch (key) {
          case 49:
            // Digit 1 drops rowItems, footerImages and app.game's card arrays and requests a gc
            // before queueing startGame(slot, false) through pendingAction 2.
            footerImages = rowItems = null;
            app.game.cards = app.game.cardX = app.game.cardY = null;
            System.gc();
            pendingAction = 2;
            setScreen(23);
          return;

          case 50:
            setScreen(3);
          return;
        }
        if (key > 50 && key <= 57)
          return;
        else {
          switch (key) {
            case -9997:
              setScreen(1);
            return;

            case -9996:
              switch (cursor) {
                case 0:
                  pendingAction = 2;
                  setScreen(23);
                return;

                case 1:
                  setScreen(3);
                return;
              }
            break;
          }
        }
        moveCursor(key);
      break;

      case 13: // Exit
        switch (key) {
          case -9997:
            setScreen(9);
            return;

          case -9996:
            ((GameMidlet)app).quit();
          break;
        }
      break;

      case 20: // Won
        switch (key) {
          case -9997:
            setScreen(2);
          return;

          case -9996:
            setScreen(21);
          return;
        }
      break;

      case 21: // Clear Score
        switch (key) {
          case -9997:
            break;

          case -9996:
            // All six counts and both scores are zeroed and saved, then the totals screen is
            // rebuilt with the zeroed counts.
            for (int num1 = 0; num1 < 6; num1++)
              app.counts[num1] = 0;
            app.game.lastScore = app.game.score = 0;
            app.game.saveGame(false);
          break;
          default:
            return;
        }
        setScreen(20);
      break;

      case 22: // Prewin
        // Confirm or key 8 leaves the win screen for the main menu.
        if (key == -9996) {
          setScreen(9);
          return;
        } else
          if (key == 8) {
          setScreen(9);
        }
      break;
      // Keys are ignored while the transition frame is pending.
      case 24:
        return;

      default:
      break;
    }
  }

  private void moveCursor(int key) {
    // Key 1 moves up and key 6 down, and scrollTop follows when the cursor leaves the visible
    // window. Example: six items, four visible, cursor 3 and scrollTop 0: key 6 gives cursor 4 and
    // scrollTop 1. At either end the cursor stays but the sound still plays; other keys do
    // nothing.
    switch (key) {
      case 1:
        if (cursor - 1 != -1) {
          if (cursor - 1 >= scrollTop)
            cursor--;
          else {
            if (cursor - 1 < scrollTop && cursor - 1 >= 0) {
              cursor--;
              scrollTop--;
            }
          }
        }
        try {
          if (app.soundOn)
            GameMidlet.getSoundPlayer().play(soundId, 1, 2);
        } catch (Exception er) {}
        updateCursor();
      break;

      case 6:
        if (cursor + 1 != itemCount) {
          if (cursor + 1 < (scrollTop + visibleRows))
            cursor++;
          else {
            if (cursor + 1 >= (scrollTop + visibleRows) && cursor + 1 < itemCount) {
              cursor++;
              scrollTop++;
            }
          }
        }
        try {
          if (app.soundOn)
            GameMidlet.getSoundPlayer().play(soundId, 1, 2);
        } catch (Exception er) {}
        updateCursor();
    }
  }

  private void handlePaging(int key) {
    // Paging only with more than one page; left and right keep cursor within 0..pageCount - 1 and
    // repaint, and other keys do nothing.
    if (pageCount > 1) {
      switch (key)
      {
        case 2://left arrow
          if (cursor > 0) {
            cursor--;
            markFullDirty();
          }
        break;

        case 5://right arrow
          if (cursor < (pageCount - 1))
          {
            cursor++;
            markFullDirty();
          }
        break;
      }
    }
  }

//************** Method: onTick
public void onTick(long currentTimeMillis) {
  // First tick after a screen is built: busy is set once.
  if (dirty2) {
    dirty2 = false;
    GameMidlet.setBusy(true);
  }
  switch (screenState) {
    case 12://loading
      // The timer starts on the first tick in state 12; when it expires the main menu is built
      // without a key press.
      if (longTimer.running == false)
        longTimer.start(currentTimeMillis);
      else if (longTimer.update(currentTimeMillis)) {
        longTimer.stop();
        setScreen(9);
      }
      break;
    case 23://painting...
      return;
    case 24: // post-paint
      // Acts once per painted transition frame: pendingAction 1 or 2 starts a new or resumed game
      // for selectedSlot; otherwise setScreen(pendingState) now takes the build path because
      // painted is set.
      if (painted) {
        if (pendingAction == 1) {
          app.game.startGame(selectedSlot, true);
          pendingAction = 0;
        } else if (pendingAction == 2) {
          app.game.startGame(selectedSlot, false);
          pendingAction = 0;
        } else {
          setScreen(pendingState);
        }
        painted = false;
      }
      break;
    default:
      // Each expiry of the 150 timer advances animFrame, wrapping at animPeriod, and repaints;
      // elapsed is zeroed to restart the count.
      if(shortTimer.running == false)
        shortTimer.start(currentTimeMillis);
      if (shortTimer.update(currentTimeMillis)) {
        shortTimer.elapsed = 0;
        animFrame++;
        if (animFrame == animPeriod)
          animFrame = 0;
        markFullDirty();
      }
    break;
  }
}

//************** Method: onStateChanged
public void onStateChanged(boolean start) {
  if (start) {
    // app.game.screenId picks the first screen: game list (1), help (4) or prewin (22). For 1 and
    // 4, screenId becomes 23 at once; for 22 it stays, so the transition frame paints the stripes.
    drawPos = new int[2];
    switch (app.game.screenId) {
      case 1:
        setScreen(1); //game
        app.game.screenId = 23;
      break;
      case 4:
        setScreen(4); //help
        app.game.screenId = 23;
      break;
      case 22:
        setScreen(22); //prewin
      break;
    }
    // The timers are created after setScreen, which does not use them; onTick does, so ticks must
    // come after this method.
    longTimer = new CountdownTimer(2500);
    shortTimer = new CountdownTimer(150);
    dirty2 = true;
  } else {
    // Leaving drops references, releases all sounds and unloads the groups, then resets mode2,
    // screenState 23 and firstInit so the next setScreen reloads the shared groups.
    drawPos = null;
    cards = scrollArrows = background = menuItems = cursorImages = null;
    tileImage = null;
    titleStrings = labels = strings = options = rowItems = null;
    choices = null;
    footerImages = font = sprites = smallFont = null;
    slotIndices = rowYs = colors = null;

    GameMidlet.getSoundPlayer().releaseAll();

    unloadGroup((short)0);
    unloadGroup((short)1);
    unloadGroup((short)2);
    unloadGroup((short)3);
    unloadGroup((short)4);
    unloadGroup((short)6);
    unloadGroup((short)7);
    unloadGroup((short)8);
    unloadGroup((short)9);
    unloadGroup((short)10);
    unloadGroup(JAMDATSolitaire2.cardSpriteId);
    unloadGroup(JAMDATSolitaire2.tableSpriteId);
    unloadGroup((short)14);
    unloadGroup((short)15);
    unloadGroup(JAMDATSolitaire2.tickSpriteId);
    unloadGroup(JAMDATSolitaire2.letterSpriteId);
    unloadGroup((short)18);
    mode2 = 2;
    screenState = 23;
    firstInit = true;
  }
}

//************** Method: paintOverlay
public void paintOverlay(Graphics g) {
  for (int num1 = 0; num1 < 2; num1++) {
    // A soft key is drawn when bit 1 of its id is set; the background frame 4 or 5 goes behind it
    // only when bit 4 is set and bit 2 is clear. Labels sit at y 116, left-aligned at x 2 or
    // right-aligned at x 126.
    if ((softKeyIds[num1] & 1) != 0) {
      if ((softKeyIds[num1] & 4) != 0 &&
          (softKeyIds[num1] & 2) == 0)
        drawSpriteAt(g, background, bounds[num1][0], 117, 4 + num1);

      int x = num1 == 0 ? 2 : 126; int anchor = num1 == 0 ? g.LEFT : g.RIGHT;
      drawText(g, sprites, softKeyLabels[num1], x, 116, g.TOP | anchor);
    }
  }
}

//************** Method: loadLabels
  private Object[] loadLabels(int type) {
    // Group 9 must already be loaded, since it is selected here; type 0 gives frame set 0, type 2
    // frame set 1, and anything else null.
    selectGroup((short)9);
    switch (type) {
      case 0:
        return spriteFromFrame((short)0);
      case 2:
        return spriteFromFrame((short)1);
    }
    return null;
  }

//************** Method: loadRows
  private Object[] loadRows(int slotIndex) {
    // Group 10 must already be loaded; slots 0..4 map to frame sets 2..6 (slot + 2), and any other
    // value gives null.
    selectGroup((short)10);
    switch (slotIndex) {
      case 0:
        return spriteFromFrame((short)2);
      case 1:
        return spriteFromFrame((short)3);
      case 2:
        return spriteFromFrame((short)4);
      case 3:
        return spriteFromFrame((short)5);
      case 4:
        return spriteFromFrame((short)6);
    }
    return null;
  }

}
