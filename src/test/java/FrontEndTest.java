/*
 * Runs the whole MIDlet in the emulator through Phone and checks the front end: the startup
 * screens, the language choice, the main menu, dialogs, saving, exiting, pausing and sound. Each
 * test starts the MIDlet afresh, mostly with the record stores wiped. Only the second half of the
 * save test restarts without wiping, so it can see the save made before. State is read from
 * PuzzleCanvas and MidiPlayer fields by name, so renaming those fields breaks these tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/** The start, the menus, dialogs, saving and sound, driven through the phone's buttons. */
public class FrontEndTest {

    @Test
    public void startShowsCopyrightLegalSplashThenLanguageMenu() throws Exception {
        Phone phone = Phone.start(true);
        StringBuilder seen = new StringBuilder();
        // Polls every 10 ms and records each change of screenState until menu 5 is open in state
        // 2, or for at most 20 s; a state that lasts less than one poll could go unrecorded.
        int last = -1;
        long end = System.currentTimeMillis() + 20000;
        while (!(phone.num("screenState") == 2 && phone.num("menuId") == 5) && System.currentTimeMillis() < end) {
            int state = phone.num("screenState");
            if (state != last) {
                seen.append(state).append(' ');
                last = state;
            }
            Thread.sleep(10);
        }
        seen.append(phone.num("screenState"));
        assertEquals("0 15 11 2", seen.toString());
        assertTrue(phone.flag("splashDone"));
        assertEquals(null, phone.get("rightLabel"));
        assertEquals("Select", phone.get("leftLabel"));
    }

    @Test
    public void eachLanguageLoadsItsTablesAndPlaysItsSound() throws Exception {
        String[] codes = {"en", "fr", "it", "de", "es"};
        Set<String> newGameItems = new HashSet<String>();
        for (int language = 0; language < codes.length; language++) {
            Phone phone = Phone.start(true);
            phone.waitMenu(5);
            // Language n is picked by moving down n times from the first entry, so codes must
            // follow the menu's order.
            for (int i = 0; i < language; i++) {
                phone.press("DOWN");
            }
            phone.press("SELECT");
            phone.waitFor("menuId", 0, 3000);
            assertEquals(codes[language], phone.get("locale"));
            // Each language must load 43 menu strings and 22 names; five distinct values of text
            // 13 show that five different tables were loaded.
            assertEquals(43, ((String[]) phone.get("menuText")).length);
            assertEquals(22, ((String[]) phone.get("namesText")).length);
            newGameItems.add(phone.text(13));
            // Once the main menu is open, MidiPlayer's currentIndex must be 12 for every language.
            assertEquals(12, sound(phone, "currentIndex"));
        }
        assertEquals(5, newGameItems.size());
    }

    @Test
    public void newGameWithoutSaveEntersTheHubAndInfoGoesBack() throws Exception {
        Phone phone = Phone.toMainMenu(true);
        // Without a save the main menu has two items; the second opens menu 4, which shows text 4
        // on the right label and which SOFT2 closes back to menu 0.
        assertEquals(2, phone.menuItems().length);
        phone.press("DOWN");
        phone.press("SELECT");
        assertEquals(4, phone.num("menuId"));
        assertEquals(phone.text(4), phone.get("rightLabel"));
        phone.press("SOFT2");
        assertEquals(0, phone.num("menuId"));
        phone.newGame();
        assertEquals(0, phone.num("currentLevel"));
        assertEquals(6, phone.num("screenState"));
    }

    @Test
    public void aSaveBringsBackContinueSoundAndAsksBeforeANewGame() throws Exception {
        Phone phone = Phone.toMainMenu(true);
        phone.newGame();
        // Walking left five tiles and up one must take the player into level 1, which is what
        // leaves the save found after the restart below.
        phone.walk("4", 5);
        phone.walk("2", 1);
        phone.waitPlay(1);
        // SOFT2 opens a menu during play, and its third item must clear soundOn.
        phone.press("SOFT2");
        phone.waitFor("screenState", 2, 3000);
        phone.press("DOWN");
        phone.press("DOWN");
        phone.press("SELECT");
        assertFalse(phone.flag("soundOn"));

        // Restarting without wiping keeps the record store, so both the save and the sound setting
        // must come back.
        phone = Phone.toMainMenu(false);
        assertTrue(phone.flag("hasSave"));
        assertFalse(phone.flag("soundOn"));
        assertEquals(3, phone.menuItems().length);
        phone.press("DOWN");
        phone.press("SELECT");
        // With a save, the second item opens menu 3 with its second entry selected; choosing that
        // returns to menu 0, and its first item then resumes play in the hub at tile (1, 2).
        assertEquals(3, phone.num("menuId"));
        assertEquals(1, Phone.of(phone.get("menu"), "selected"));
        phone.press("SELECT");
        assertEquals(0, phone.num("menuId"));
        phone.press("SELECT");
        phone.waitPlay(0);
        Object player = phone.get("player");
        assertEquals(1, Phone.of(player, "tileX"));
        assertEquals(2, Phone.of(player, "tileY"));
    }

    @Test
    public void aSaveThatCannotBeWrittenShowsDialog3AndIsNotTriedAgain() throws Exception {
        Phone.start(true);
        Common host = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager kept = host.getRecordStoreManager();
        final int[] opened = new int[1];
        // Every attempt to open a store throws, and opened counts the attempts.
        host.setRecordStoreManager(new MemoryRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
                opened[0]++;
                throw new RecordStoreNotFoundException("no room for a store on this phone");
            }
        });
        try {
            Phone phone = Phone.toMainMenu(false);
            assertTrue(phone.flag("saveFailed"));
            // Exactly two failed opens happen on the way to the main menu, and saveFailed must
            // then be set.
            assertEquals(2, opened[0]);
            phone.press("SELECT");
            phone.waitFor("textId", 3, 3000);
            phone.waitFor("screenState", 66, 3000);
            assertEquals(phone.text(17), phone.get("rightLabel"));
            phone.press("SOFT2");
            phone.waitPlay(0);
            // The count is still 2 after play has started, so no further store access was
            // attempted.
            assertEquals(2, opened[0]);
        } finally {
            // The emulator's own manager is restored so that later tests get a working store.
            host.setRecordStoreManager(kept);
        }
    }

    @Test
    public void exitPromptGoesBackOrEndsTheMidlet() throws Exception {
        Phone phone = Phone.toMainMenu(true);
        assertEquals(phone.text(11), phone.get("rightLabel"));
        phone.press("SOFT2");
        assertEquals(2, phone.num("menuId"));
        phone.press("SELECT");
        assertEquals(0, phone.num("menuId"));
        phone.press("SOFT2");
        phone.press("DOWN");
        phone.press("SELECT");
        Thread.sleep(500);
        // stopRequested must be true, and the emulator must no longer hold this MIDlet as current.
        assertTrue((Boolean) phone.canvas.getClass().getField("stopRequested").get(phone.canvas));
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void menuKeysMoveChooseAndGoBack() throws Exception {
        Phone phone = Phone.start(true);
        phone.waitMenu(5);
        phone.press("SOFT2");
        assertEquals(5, phone.num("menuId"));
        // Digits 8 and 2 must leave the selection alone while the arrows move it, wrapping from 0
        // to 4 over five entries; digit 5 then picks the highlighted language, es.
        phone.press("8");
        phone.press("DOWN");
        phone.press("2");
        assertEquals(1, Phone.of(phone.get("menu"), "selected"));
        phone.press("UP");
        phone.press("UP");
        assertEquals(4, Phone.of(phone.get("menu"), "selected"));
        phone.press("5");
        assertEquals("es", phone.get("locale"));
        phone.press("DOWN");
        // SOFT1 chooses the highlighted second item as SELECT does, opening menu 4 with text 2 on
        // the left label.
        phone.press("SOFT1");
        assertEquals(4, phone.num("menuId"));
        assertEquals(phone.text(2), phone.get("leftLabel"));
        phone.press("SOFT2");
        assertEquals(0, phone.num("menuId"));
    }

    @Test
    public void longDialogsPageWithMoreAndCloseWithSkip() throws Exception {
        Phone phone = Phone.toMainMenu(true);
        phone.newGame();
        // Walking right six tiles and up one must open dialog 0 in state 66, labelled with text 15
        // on the right and text 16 on the left. SOFT2 turns to a page labelled with text 4. There
        // SOFT1 changes nothing, and SOFT2 closes the dialog. After one more step, SOFT1 must
        // leave play in state 6.
        phone.walk("6", 6);
        phone.walk("2", 1);
        assertEquals(66, phone.num("screenState"));
        assertEquals(0, phone.num("textId"));
        assertEquals(phone.text(15), phone.get("rightLabel"));
        assertEquals(phone.text(16), phone.get("leftLabel"));
        phone.press("SOFT2");
        assertEquals(66, phone.num("screenState"));
        assertEquals(phone.text(4), phone.get("rightLabel"));
        phone.press("SOFT1");
        assertEquals(66, phone.num("screenState"));
        phone.press("SOFT2");
        assertEquals(6, phone.num("screenState"));
        phone.walk("2", 1);
        phone.press("SOFT1");
        assertEquals(6, phone.num("screenState"));
    }

    @Test
    public void soundPlaysThroughMidiPlayerAndTurnsOff() throws Exception {
        Phone phone = Phone.toMainMenu(true);
        Object[] players = (Object[]) sound(phone, "players");
        // MidiPlayer holds 14 players; player 12 is STARTED (400) at the main menu and must drop
        // to PREFETCHED (300) once the first item of the in-play menu is chosen.
        assertEquals(14, players.length);
        assertNotNull(players[13]);
        assertEquals(400, state(players[12]));
        phone.newGame();
        phone.press("SOFT2");
        phone.waitFor("screenState", 2, 3000);
        phone.press("SELECT");
        assertEquals(300, state(players[12]));
        phone.call("playSound", 13, 1);
        // In that state, playSound 13 must leave currentIndex at 12; after the same menu choice is
        // made again, it must start player 13.
        assertEquals(12, sound(phone, "currentIndex"));
        phone.press("SOFT2");
        phone.waitFor("screenState", 2, 3000);
        phone.press("SELECT");
        phone.call("playSound", 13, 1);
        assertEquals(400, state(players[13]));
        // This machine has no audio line, so the phone's player of clip 11 gets an unconnected
        // sequencer with a minute-long clip: a clip played again starts from its beginning.
        Sequencer sequencer = MidiSystem.getSequencer(false);
        sequencer.open();
        // At 24 ticks per beat, the note-off at tick 2880 comes 120 beats in, so the sequence is
        // still running when the test reads it.
        Sequence clip = new Sequence(Sequence.PPQ, 24);
        clip.createTrack().add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 60, 0), 24 * 120));
        sequencer.setSequence(clip);
        Field device = players[11].getClass().getDeclaredField("sequencer");
        device.setAccessible(true);
        // The sequencer is set into player 11's private field, so getMediaTime reports the
        // sequencer's real position.
        device.set(players[11], sequencer);
        phone.call("playSound", 11, 1);
        Thread.sleep(500);
        long heard = ((Player) players[11]).getMediaTime();
        phone.call("playSound", 11, 1);
        long replayed = ((Player) players[11]).getMediaTime();
        sequencer.close();
        // The media time after the second playSound must be less than the time read after 500 ms,
        // which shows that the replay started over.
        assertTrue(heard + " then " + replayed, replayed < heard);
    }

    @Test
    public void interruptingPlayOpensThePauseMenu() throws Exception {
        Phone phone = Phone.toMainMenu(true);
        phone.newGame();
        Display display = Display.getDisplay(phone.midlet);
        // Covering the canvas with a Form for 300 ms and then showing it again must leave the game
        // in state 2 with menu 1 open.
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        display.setCurrent((javax.microedition.lcdui.Displayable) phone.canvas);
        phone.waitFor("screenState", 2, 3000);
        assertEquals(1, phone.num("menuId"));
    }

    private static Object sound(Phone phone, String field) throws Exception {
        // MidiPlayer is loaded through the game's class loader, since a class from the test's
        // loader would have separate statics.
        ClassLoader loader = phone.game.getClassLoader();
        Field f = loader.loadClass("MidiPlayer").getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int state(Object player) throws Exception {
        return ((Player) player).getState();
    }
}
