/**
 * Main MIDlet.
 */
public class JAMDATSolitaire2 extends GameMidlet {

    public SolitaireGame game;
    public SolitaireScreen menu;
    private static short pendingKey = -1;

    /**
     * Row 0 holds language codes and row 1 their display names at the same index.
     */
    private static final String[][] languages = {{"en","fr"},{"English","French"}};

    public int moveCount;
    public boolean threeCardDeal;
    public boolean[] selected;
    public boolean vegasScoring;
    public boolean vibrationOn;
    public long[][] cards;
    public boolean locked;
    public int[] counts;
    public boolean soundOn = true;

    public static short cardSpriteId = 0;
    public static short tableSpriteId = 0;
    public static short tickSpriteId = 0;
    public static short letterSpriteId = 0;
    public static short backSpriteId = 0;
    public static short winSpriteId = 0;
    public static Object[] sprites;
    private boolean gameStarted = false;

    public JAMDATSolitaire2() {
        screenWidth = 0;
        bgColor = 0x00FFFFFF;
    }

    /**
     * The splash case builds the screens and state arrays and loads sprites, raising progress to
     * 30, 60 and 100 as it goes; the other cases react to menu, pause, resume and quit
     * transitions.
     */
    public void onEvent(int evt) {
        switch (evt) {
            case TRANSITION_SPLASH:
                GameCanvas.openArchive();
                backSpriteId = 21;
                cardSpriteId = 12;
                tableSpriteId = 13;
                tickSpriteId = 16;
                letterSpriteId = 17;
                winSpriteId = 5;
                menu = new SolitaireScreen(this);
                game = new SolitaireGame(this);

                progress = 30;
                selected = new boolean[5];
                cards = new long[5][5];
                counts = new int[6];

                game.resetProgress();
                game.loadState(false);
                gameStarted = true;
                progress = 60;

                short[] xdDependencies =  new short[1];
                xdDependencies[0] = backSpriteId; 

                // The group for backSpriteId is loaded first, with no dependencies, then group 20
                // is loaded listing backSpriteId as its one dependency.
                GameCanvas.loadGroup(backSpriteId, null);
                GameCanvas.loadGroup((short) 20, xdDependencies);
                GameCanvas.selectGroup((short) 20);
                sprites = GameCanvas.spriteFromFrame((short) 2);
                // Centres the sprite on (64, 64); a sprite 40 wide and 20 high is placed at x 44,
                // y 54.
                GameCanvas.setSpritePos(sprites,
                        64 - GameCanvas.getSpriteWidth(sprites) / 2, 64 - GameCanvas.getSpriteHeight(sprites) / 2);
                progress = 100;
                break;
            case TRANSITION_MAIN_MENU:
                // setScreen only records the menu as the next screen, and the game thread performs
                // the switch after the current frame.
                setScreen(menu);
                menu.setScreen(12);
                break;

            case TRANSITION_PAUSE:
                GameCanvas c = getScreen();
                // Mode 2 is set on the game screen when pausing, and mode 3 when play resumes.
                if (c != null && c instanceof SolitaireGame) {
                    ((SolitaireGame) c).setMode(2);
                }
                getSoundPlayer().stopAll();
                break;

            case TRANSITION_GAME_PLAY:
                c = getScreen();
                if (c != null && c instanceof SolitaireGame) {
                    ((SolitaireGame) c).setMode(3);
                }
                break;

            // A game screen saves with true, and the menu saves with false only once the splash
            // setup has set gameStarted; afterwards both screens are dropped and the archive is
            // closed.
            case TRANSITION_QUIT:
                c = getScreen();
                if (c != null && c instanceof SolitaireGame) {
                    game.saveGame(true);
                } else if (c != null && (c instanceof SolitaireScreen) && gameStarted) {
                    game.saveGame(false);
                }
                menu = null;
                game = null;
                GameCanvas.closeArchive();
                break;
        }
    }

    /**
     * Turns seconds into mm:ss with two-digit minutes, so 125 gives m 2 and s 5, "02:05"; 5999
     * gives "99:59" and anything from 6000 up is capped at "99:99".
     */
    public static String formatTime(long s) {
        if (s >= 6000) {
            return "99:99";
        }
        long m = s / 60;
        s = s % 60;
        String str = ((m <= 9) ? "0" : "") + m + ":";
        if (s <= 9) {
            str += "0";
        }
        return str + s;
    }
}
