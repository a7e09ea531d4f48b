/*
 * Key events arrive from the canvas thread and are stored, under one lock, in shared arrays that
 * the game loop reads either as held keys or as a queue of presses. Every key code is turned into
 * a game key number once, so held, unseen and pressed all share that numbering. Saving goes to a
 * single record store, opened and closed on each call. Sound calls are passed to the MidiPlayer
 * that loadSounds creates.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class Platform {
    private static final Object lock = new Object();
    /**
     * Indexed by game key number; 19 slots cover keys 0 to 18.
     */
    private static boolean[] held = new boolean[19];
    // pressed since the game last looked, so a press shorter than a frame still counts as held
    private static boolean[] unseen = new boolean[19];
    /**
     * Presses in arrival order, at most 16; later presses are left out of the queue but still mark
     * the key held.
     */
    private static int[] pressed = new int[16];
    private static int pressedCount;
    private static MidiPlayer midiPlayer;

    // turns a MIDP key code into the game's key number, or -1
    private static int gameKey(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            // Key codes '0' to '9' become keys 0 to 9.
            return keyCode - '0';
        }
        switch (keyCode) {
            case -1:
                return 10;
            case -2:
                return 11;
            case -3:
                return 12;
            case -4:
                return 13;
            // the left soft key, also sent by the command under the left label
            case -6:
                return 14;
            // the right soft key, also sent by the command under the right label
            case -7:
                return 15;
            case -5:
                return 18;
        }
        return -1;
    }

    public static void keyDown(int keyCode) {
        int key = gameKey(keyCode);
        if (key < 0) {
            return;
        }
        synchronized (lock) {
            held[key] = true;
            unseen[key] = true;
            if (pressedCount < pressed.length) {
                pressed[pressedCount++] = key;
            }
        }
    }

    public static void keyUp(int keyCode) {
        int key = gameKey(keyCode);
        if (key >= 0) {
            synchronized (lock) {
                held[key] = false;
            }
        }
    }

    public static boolean isKeyDown(int key) {
        synchronized (lock) {
            // Reading clears unseen, so a press released before this call reports true once and
            // false after that.
            boolean down = held[key] || unseen[key];
            unseen[key] = false;
            return down;
        }
    }

    // -66 means no key is waiting
    public static int pollKey() {
        synchronized (lock) {
            if (pressedCount == 0) {
                return -66;
            }
            int key = pressed[0];
            pressedCount--;
            // The head is removed by shifting the rest down one place.
            System.arraycopy(pressed, 1, pressed, 0, pressedCount);
            return key;
        }
    }

    /**
     * Empties the queue and forgets unseen presses but keeps held keys; flushKeys also clears
     * held.
     */
    public static void clearKeys() {
        synchronized (lock) {
            pressedCount = 0;
            for (int ki = 0; ki < unseen.length; ki++) {
                unseen[ki] = false;
            }
        }
    }

    public static void flushKeys() {
        synchronized (lock) {
            pressedCount = 0;
            for (int ki = 0; ki < held.length; ki++) {
                held[ki] = false;
                unseen[ki] = false;
            }
        }
    }

    // index 0 is the store's first record
    public static byte[] loadRecord(int index) {
        try {
            RecordStore store = RecordStore.openRecordStore("puzzle", true);
            byte[] data = null;
            // Record ids in a record store start at 1, so index n is id n + 1; a store with fewer
            // records returns null, as does any failure.
            if (store.getNumRecords() > index) {
                data = store.getRecord(index + 1);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean saveRecord(int index, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("puzzle", true);
            // When no record exists at this index, addRecord appends the data as the next record.
            if (store.getNumRecords() > index) {
                store.setRecord(index + 1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void loadSounds(DataInputStream stream) {
        midiPlayer = new MidiPlayer();
        // playNote and stopSound work on the player assigned here, so loadSounds must run first.
        midiPlayer.load(stream);
    }

    public static void playNote(int sound, int count) {
        midiPlayer.play(sound, count);
    }

    public static void stopSound() {
        midiPlayer.stop();
    }
}
