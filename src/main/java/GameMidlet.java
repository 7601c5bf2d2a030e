import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet base class for full screen games.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {

    public int screenWidth;
    public int bgColor = 0x00FFFFFF;
    public static String logPath = "guest/log.txt";
    public static String logUrl = "http://203.0.113.10/applogger/post.asp";
    public boolean paused = false;
    public int eventCount = 0;
    public int progress; // 0 to 100
    private static boolean debugMode = true;
    public GameCanvas screen;
    public volatile boolean destroyed = false;
    public volatile boolean active = true;
    public volatile boolean initialized = false;
    public volatile boolean switching = false;
    public boolean awaitingRelease = false;
    private static boolean busy;
    private int lastKey = -1;
    private GameCanvas nextScreen;
    public static final int TICK = 50;
    public static final int TRANSITION_SPLASH = 0;
    public static final int TRANSITION_MAIN_MENU = 1;
    public static final int TRANSITION_PAUSE = 2;
    public static final int TRANSITION_GAME_PLAY = 3;
    public static final int TRANSITION_QUIT = 4;

    /**
     * Called on game events. The default implementation does nothing.
     *
     * @param event event id, one of the TRANSITION_ constants in GameMidlet.
     */
    public void onEvent(int event) {
    }
    private static Random random = new Random();
    private boolean firstStart = true;
    private Thread gameThread;
    private Thread mainThread;
    private long startTime;
    private long pauseTime;
    private long[] eventQueue = new long[6];
    private int queueSize;

   
    /**
     * One shared player, created lazily on first use.
     */
    public static final SoundPlayer getSoundPlayer() {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer();
        }
        return soundPlayer;
    }
    private static SoundPlayer soundPlayer;

    public GameMidlet() {
        GameCanvas.midlet = this;
    }

    public final String getVersion() {
        // A Version-Tag of "1" selects the build property; otherwise the standard MIDlet-Version
        // is used. Either may be null if the property is absent.
        String buildTag = this.getAppProperty("Version-Tag");
        String version = null;
        if (buildTag != null && buildTag.equals("1")) {
            version = getAppProperty("JAMDAT-BUILD");
        } else {
            version = getAppProperty("MIDlet-Version");
        }
        return version;
    }

    public final void startApp() {
        // The same method handles start and resume. Resume queues event 4, which acts only if a
        // pause was processed.
        if (mainThread == null) { // Resume and start calls are managed by the same method.                    
            startTime = System.currentTimeMillis();
            mainThread = new Thread(this);
            GameCanvas.instance = new GameCanvas();
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
            mainThread.start();
        } else {
            // Resume event.
            queueEvent(-1, 4);
        }
    }

    public final void pauseApp() {
        // Pauses are ignored before the first main-menu switch and after destruction.
        if (!paused && !firstStart && !destroyed) {
            queueEvent(-1, TRANSITION_PAUSE);
        }
    }

    public final void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // The guard makes sure TRANSITION_QUIT is sent only once from here.
        if (!destroyed) {
            destroyed = true;
            onEvent(TRANSITION_QUIT);
        }
    }

    /**
     * Quits the application.
     */
    public void quit() {
        destroyed = true;
        onEvent(TRANSITION_QUIT);        
        System.gc();
        notifyDestroyed();
    }

    /**
     * Called once from the main thread before the game thread is created.
     */
    private final void init() {
    }

    /**
     * This method is called in both the main and game threads.
     */
    public final void run() {
        // One Runnable serves both threads. The main thread does the loading and splash work and
        // then returns, while the game thread runs everything after this block.
        if (Thread.currentThread() == mainThread) {
            // Main thread.
            init();
            // Start game thread.
            gameThread = new Thread(this);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
            GameCanvas.loadBlobs();
            GameCanvas.markFullDirty();
            // The game thread starts before the splash event, so it keeps ticking the canvas while
            // the splash work loads resources.
            gameThread.start();
            onEvent(TRANSITION_SPLASH);                    
            GameCanvas.finishRequested = true;
            initialized = true;
            return;
        }

        // Ticks the loading canvas until the main thread has set initialized and the canvas
        // reports stopped.
        while (!initialized || !GameCanvas.stopped) {
            GameCanvas.tick(System.currentTimeMillis() - startTime);
        }

        // The main-menu event must request a screen with setScreen, because switchScreen
        // dereferences nextScreen.
        onEvent(TRANSITION_MAIN_MENU);

        switchScreen();

        firstStart = false;

        while (!destroyed) {
            // First process all incoming events.
            while (queueSize > 0) {
                int param = Integer.MAX_VALUE;
                int message = Integer.MAX_VALUE;

                synchronized (eventQueue) {
                    // Decoding mirrors queueEvent: the low 32 bits give the parameter and the high
                    // 32 bits give the message type.
                    int value = (int) eventQueue[0];
                    int type = (int) (eventQueue[0] >> 32);
                    long[] array = eventQueue;
                    // Removes the head by shifting the fixed six-slot array down one place.
                    if (queueSize > 1) {
                        array[0] = array[1];
                        array[1] = array[2];
                        array[2] = array[3];
                        array[3] = array[4];
                        array[4] = array[5];
                    }
                    queueSize--;
                    param = value;
                    message = type;
                }

                switch (message) {
                    case 0: // key press
                        screen.onSlot(param);
                        break;
                    case 1: // command
                        screen.onMenu(param);
                        break;
                    case 2: // pause
                        paused = true;
                        active = false;
                        // Only pausing on this thread sets paused, so a resume queued without an
                        // earlier pause is ignored.
                        pauseTime = System.currentTimeMillis();
                        onEvent(TRANSITION_PAUSE);
                        awaitingRelease = true;
                        break;
                    case 4: // resume
                        if (paused) {
                            onEvent(TRANSITION_GAME_PLAY);
                            GameCanvas.markFullDirty();
                            paused = false;
                            active = true;
                        }
                        break;
                }
            }

            try {
                Thread.sleep(TICK);
            } catch (Exception ex) {
            }

            // While paused, events are still drained but nothing is ticked or painted.
            if (active) {

                long ellapsedTime = System.currentTimeMillis() - startTime;
                screen.onTick(ellapsedTime);

                // onTick may quit the application, so the frame stops here before painting or
                // switching.
                if (destroyed) {
                    return;
                }

                if (GameCanvas.dirty) {
                    ((Canvas) screen).repaint();
                    ((Canvas) screen).serviceRepaints();
                }

                if (nextScreen != screen) {
                    // Switch screens only after ticking and rendering the previous one.
                    switchScreen();
                }
            }
        }
    }

    public void queueEvent(int param, int message) {
        // Key presses and commands are dropped while paused, during a screen change or when the queue is full.
        if (message == 0 || message == 1) {
            // busy is cleared by setScreen. Input is dropped until setBusy(true) is called again.
            // Key presses stop being queued at 3 entries and commands at 4.
            if (paused || !busy || message == 0 && queueSize >= 3 || queueSize >= 4) {
                return;
            }

            // First event after a pause: a command is dropped unless the previous event was a key press.
            if (awaitingRelease) {
                awaitingRelease = false;
                // lastKey still records the dropped command, so the next command is accepted.
                if (message == 1 && lastKey != 0) {
                    lastKey = message;
                    return;
                }
            }
        }

        synchronized (eventQueue) {
            // The parameter is masked to 32 bits so that a negative value does not sign-extend
            // over the type. For example, message 1 with param -1 gives 0x00000001FFFFFFFF.
            eventQueue[queueSize++] = (((long) message) << 32) | (param & 0xffffffffL);
        }
        lastKey = message;
    }

    public static void setBusy(boolean b) {
        busy = b;
    }

    /**
     * Returns the time elapsed since the MIDlet was started.
     *
     * @return ellapsed time in ms.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Returns the current screen.
     */
    public GameCanvas getScreen() {
        return screen;
    }

    /**
     * Requests a screen change; the switch happens on the game thread after the
     * current frame. On switching, <code>onStateChanged</code> is called with
     * false on the old screen and with true on the new one.
     *
     * @param screen next screen
     */
    public void setScreen(GameCanvas screen) {
        // Requesting the current screen is a no-op and leaves input enabled.
        if (this.screen == screen) {
            return;
        }

        setBusy(false);
        this.nextScreen = screen;
    }

    /**
     * Called to switch the current screen if needed.
     */
    private void switchScreen() {
        switching = true;
        if (screen != null) {
            // The old screen's pending dirty state is discarded so none of it carries over to the
            // new screen, which is then fully marked dirty.
            GameCanvas.dirty = false;
            GameCanvas.dirtyRect[0] = 0;
            GameCanvas.dirtyRect[1] = 0;
            GameCanvas.dirtyRect[2] = 0;
            GameCanvas.dirtyRect[3] = 0;
            // The old screen is notified before the new one.
            screen.onStateChanged(false);
        }

        nextScreen.onStateChanged(true);
        screen = nextScreen;
        GameCanvas.markFullDirty();
        Display.getDisplay(this).setCurrent(screen);
        switching = false;
    }

    /**
     * Every character of delim counts as a delimiter. Adjacent delimiters give empty tokens, and a
     * trailing delimiter adds no empty token. For example, "a,,b" gives [a, "", b], "a," gives
     * [a], and "" gives [""].
     */
    public static final Vector split(String str, String delim) {
        Vector result = new Vector();

        int begin = 0;
        int end = 0;
        int length = str.length();

        if (length == 0) {
            result.addElement("");

            return result;
        }

        while (begin < length) {
            while ((end < length) && (delim.indexOf(str.charAt(end)) < 0)) {
                end++;
            }

            if (end < length) {
                result.addElement(str.substring(begin, end));
            } else {
                result.addElement(str.substring(begin));
            }

            end++;
            begin = end;
        }

        return result;
    }

    /**
     * Op 0 replaces the record store with the given data; op 1 reads its last
     * record. Returns the data read or the data passed in.
     */
    public static final byte[] accessRecordStore(byte op, String recordStoreName, byte[] store) {
        RecordStore rms = null;

        try {
            switch (op) {
                case 0:
                    try {
                        // Deleting first leaves exactly one record after the add. The delete fails
                        // when the store does not exist yet, and that failure is ignored.
                        RecordStore.deleteRecordStore(recordStoreName);
                    } catch (RecordStoreException rse) {
                    }

                    rms = RecordStore.openRecordStore(recordStoreName, true);

                    rms.addRecord(store, 0, store.length);
                    break;
                case 1:
                    rms = RecordStore.openRecordStore(recordStoreName, false);
                    // The last added record has ID getNextRecordID() - 1. If the store or that
                    // record is missing, the exception is swallowed and the passed-in array is
                    // returned.
                    store = rms.getRecord(rms.getNextRecordID() - 1);
            }
        } catch (RecordStoreException rse) {
        } finally {
            // The store is closed on every path, including failures.
            if (rms != null) {
                try {
                    rms.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
            }
        }
        return store;
    }
}
