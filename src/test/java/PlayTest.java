/*
 * Drives the game through a phone emulator: each test sends keys through Phone, then reads the
 * game's fields, or calls its methods by name, to check the player's tile, map tiles, text shown,
 * score, flags and the saved record. The helpers build a starting point (a new game from the main
 * menu, and optionally an entered level) and wrap the reflective reads so the tests stay short.
 * Every test starts from its own Phone. Steps within a test must run in order, since each walk or
 * wait starts where the previous one left the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Play: keys in, the map's and the entities' state out. Levels that need a score to open their
 * door are entered as a door does it, through PuzzleCanvas.selectLevel.
 */
public class PlayTest {

    /**
     * Every play test builds on this new game from the main menu, where the player starts at tile
     * 6,2, as the first test checks.
     */
    private static Phone inHub() throws Exception {
        Phone phone = Phone.toMainMenu(true);
        phone.newGame();
        return phone;
    }

    /**
     * Enters the level through Phone.enter, so a test can start inside a level without walking to
     * its door.
     */
    private static Phone inLevel(int level) throws Exception {
        Phone phone = inHub();
        phone.enter(level);
        return phone;
    }

    /**
     * Reads one map cell by calling getTile with column, then row; the cast expects the call to
     * return a boxed int.
     */
    private static int tile(Phone phone, int x, int y) throws Exception {
        return (Integer) phone.call("getTile", x, y);
    }

    private static Object player(Phone phone) throws Exception {
        return phone.get("player");
    }

    private static void assertAt(Phone phone, Object entity, int x, int y) throws Exception {
        // Joins x and y into one string such as "6,2", so a failure shows both coordinates
        // together instead of only the first one that differs.
        assertEquals(x + "," + y, Phone.of(entity, "tileX") + "," + Phone.of(entity, "tileY"));
    }

    /** The runtime entity of a kind standing on a tile, or null. */
    private static Object runtimeAt(Phone phone, int kind, int x, int y) throws Exception {
        // Only pool slots from staticCount up to entityCount are searched, so entries below
        // staticCount are never returned; the first entry matching both kind and tile wins.
        Object[] pool = (Object[]) phone.get("entityPool");
        for (int i = phone.num("staticCount"); i < phone.num("entityCount"); i++) {
            if (Phone.of(pool[i], "kind") == kind && Phone.of(pool[i], "tileX") == x && Phone.of(pool[i], "tileY") == y) {
                return pool[i];
            }
        }
        return null;
    }

    private static String panelText(Phone phone) throws Exception {
        // The panel's private text field is read directly, so tests can compare the whole
        // formatted string against formatText's result.
        java.lang.reflect.Field text = phone.get("infoPanel").getClass().getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(phone.get("infoPanel"));
    }

    @Test
    public void walkingInTheHubStopsAtWallsFollowsWithTheViewAndReadsSigns() throws Exception {
        Phone phone = inHub();
        assertAt(phone, player(phone), 6, 2);
        // Both keypad digits and the named direction keys are sent here; the sleeps let the held
        // keys act before the position is checked, and it must be the start tile again.
        phone.walk("4", 1);
        phone.hold("RIGHT", 80);
        Thread.sleep(300);
        phone.walk("8", 1);
        phone.hold("UP", 80);
        Thread.sleep(300);
        assertAt(phone, player(phone), 6, 2);
        phone.walk("8", 1);
        // The player's state must reach 1 while this step happens, and the position then shows the
        // move went from row 2 to row 3.
        assertTrue(phone.seen("8", player(phone), "state", 1));
        assertAt(phone, player(phone), 6, 3);
        // viewX is sampled before walking five tiles right, so the comparison proves the view
        // moved with the player.
        int viewX = phone.num("viewX");
        phone.walk("6", 5);
        assertTrue(phone.num("viewX") > viewX);
        phone.walk("8", 3);
        phone.walk("6", 1);
        phone.walk("2", 1);
        // This sign leaves screenState at 66 with textId 2, the same screenState the ending test
        // waits for before it dismisses the text with SOFT2.
        assertEquals(66, phone.num("screenState"));
        assertEquals(2, phone.num("textId"));
    }

    @Test
    public void doorsOpenWithTheScoreAndTellHowManyGoalsAreMissing() throws Exception {
        Phone phone = inHub();
        phone.walk("4", 3);
        phone.walk("2", 1);
        assertEquals(1, phone.num("textId"));
        // The expected text is built with the game's own formatText, filling %skulls% in text 23
        // with 7, so the wording is not hard-coded.
        assertEquals(phone.call("formatText", phone.text(23), new String[]{"%skulls%"}, new int[]{7}), panelText(phone));
        // SOFT2 dismisses the panel; the next door opens, level 1 runs until waitPlay sees it, and
        // then level 3 is entered directly.
        phone.press("SOFT2");
        phone.walk("4", 2);
        phone.walk("2", 1);
        phone.waitFor("screenState", 88, 5000);
        phone.waitPlay(1);
        phone.enter(3);
        phone.walk("4", 1);
        phone.walk("2", 2);
        // Another door gives text 22, with the count filled as 1 instead of 7.
        assertEquals(phone.call("formatText", phone.text(22), new String[]{"%skulls%"}, new int[]{1}), panelText(phone));
    }

    @Test
    public void goalsOpenTheExitWhichScoresTheLevelOnce() throws Exception {
        Phone phone = inHub();
        phone.walk("4", 5);
        phone.walk("2", 1);
        phone.waitPlay(1);
        // The level is finished twice; in the second round totalScore must still be 7, so a
        // cleared level is not scored again, while a best time is still shown.
        for (int round = 0; round < 2; round++) {
            phone.walk("4", 6);
            assertEquals(6, phone.num("goalsDone"));
            // With all six goals done, tile 10,1 reads 48; it reads 47 only after the step left
            // fills the queue and waitPlay lets it run.
            assertEquals(48, tile(phone, 10, 1));
            phone.walk("4", 1);
            assertTrue(phone.num("queueTop") > 0);
            phone.waitPlay(1);
            assertEquals(47, tile(phone, 10, 1));
            phone.walk("6", 7);
            phone.walk("2", 1);
            phone.waitFor("screenState", 88, 5000);
            assertEquals(phone.text(24), new String(((char[][]) phone.get("textLines"))[1]));
            phone.waitPlay(0);
            assertAt(phone, player(phone), 1, 2);
            assertEquals(7, phone.num("totalScore"));
            assertTrue(((boolean[]) phone.get("levelCleared"))[1]);
            phone.walk("2", 1);
            phone.waitFor("screenState", 88, 5000);
            // The best time must be positive, and the shown line must be text 27 with %time%
            // replaced by that same stored value.
            int best = ((int[]) phone.get("bestTimes"))[1];
            assertTrue(best > 0);
            String bestLine = new String(((char[][]) phone.get("textLines"))[1]);
            assertEquals(phone.call("formatText", phone.text(27), new String[]{"%time%"}, new int[]{best}), bestLine);
            phone.waitPlay(1);
        }
        // Record 1 of the puzzle store holds a boolean, then an int that must equal the total
        // score of 7, so the score reaches storage as well as memory.
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("puzzle", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(save));
        saved.readBoolean();
        assertEquals(7, saved.readInt());
    }

    @Test
    public void theKeyOpensTheLockAndTheLampLightsTheDark() throws Exception {
        Phone phone = inLevel(4);
        phone.walk("2", 2);
        assertAt(phone, player(phone), 4, 6);
        phone.walk("8", 1);
        phone.walk("6", 4);
        assertEquals(1, phone.num("iconCount"));
        phone.walk("4", 4);
        phone.walk("2", 1);
        assertTrue(phone.seen("2", player(phone), "state", 2));
        // Stepping down into the lock sets the player's state to 2, tile 4,4 to 62 and iconCount
        // from 1 back to 0.
        assertEquals(62, tile(phone, 4, 4));
        assertEquals(0, phone.num("iconCount"));
        phone.walk("2", 3);
        assertAt(phone, player(phone), 4, 3);

        phone.enter(5);
        phone.walk("2", 3);
        // After three steps in level 5, the diagonal tiles 4,4, 3,3 and 2,2 read 11, 12 and 13,
        // and iconStack[0] holds 4.
        assertEquals(11, tile(phone, 4, 4));
        assertEquals(12, tile(phone, 3, 3));
        assertEquals(13, tile(phone, 2, 2));
        assertEquals(4, ((int[]) phone.get("iconStack"))[0]);
    }

    @Test
    public void potionsMakeFastReversedAndNormalControls() throws Exception {
        Phone phone = inLevel(16);
        phone.walk("6", 1);
        assertEquals(5, phone.num("textId"));
        phone.press("SOFT2");
        // SOFT2 accepts the text with textId 5, which sets reversedControls; the two steps that
        // follow end at 1,6.
        assertTrue(phone.flag("reversedControls"));
        phone.walk("6", 1);
        phone.walk("8", 1);
        assertAt(phone, player(phone), 1, 6);

        phone.enter(15);
        phone.walk("6", 2);
        assertEquals(7, phone.num("textId"));
        phone.press("SOFT2");
        assertTrue(phone.flag("fastMode"));
        phone.walk("6", 7);
        phone.walk("2", 5);
        // Walking on reaches the text with textId 6, and fastMode is cleared again.
        assertEquals(6, phone.num("textId"));
        assertFalse(phone.flag("fastMode"));
    }

    @Test
    public void cratesMoveOneAtATimeNeverOntoItemsAndHeavyOnesOnlyForThePlayer() throws Exception {
        Phone phone = inLevel(2);
        phone.walk("6", 3);
        phone.walk("2", 1);
        assertAt(phone, player(phone), 5, 6);
        phone.walk("6", 1);
        // Pushing right from 5,6 leaves the player where it stood, so the crate there did not
        // move.
        assertAt(phone, player(phone), 5, 6);
        phone.walk("4", 3);
        phone.walk("2", 2);
        phone.walk("6", 2);
        phone.walk("2", 1);
        assertAt(phone, player(phone), 4, 3);
        assertTrue(runtimeAt(phone, 13, 4, 2) != null);
        // The two canMoveTo calls differ only in the third argument: at 4,3 kind 16 is refused and
        // kind 15 is allowed, which checks the rule without walking.
        assertFalse((Boolean) phone.call("canMoveTo", 4, 3, 16, 0, false));
        assertTrue((Boolean) phone.call("canMoveTo", 4, 3, 15, 0, false));
        phone.walk("2", 1);
        phone.walk("6", 1);
        phone.walk("2", 1);
        phone.walk("4", 1);
        assertTrue(runtimeAt(phone, 13, 4, 1) != null);
        assertAt(phone, player(phone), 5, 1);

        phone.enter(19);
        // Level 19 runs for four seconds with no input; then no kind 13 entity may stand on 5,5,
        // and a kind 14 entity must stand on 6,2.
        Thread.sleep(4000);
        assertTrue(runtimeAt(phone, 13, 5, 5) == null);
        Object[] walkers = (Object[]) phone.get("walkers");
        for (int i = 0; i < 2; i++) {
            // Only walkers on row 2 are checked, and none of them may be left of column 7.
            if (Phone.of(walkers[i], "tileY") == 2) {
                assertTrue(Phone.of(walkers[i], "tileX") >= 7);
            }
        }
        assertTrue(runtimeAt(phone, 14, 6, 2) != null);
    }

    @Test
    public void platesActUndoAndCanBeSkipped() throws Exception {
        Phone phone = inLevel(6);
        phone.walk("2", 1);
        phone.walk("4", 1);
        phone.hold("4", 80);
        Thread.sleep(400);
        // queueTop is sampled after holding 4; holding 5 must bring it below that count before
        // waitPlay lets the level settle.
        int queued = phone.num("queueTop");
        assertTrue(queued > 0);
        phone.hold("5", 150);
        assertTrue(phone.num("queueTop") < queued);
        phone.waitPlay(6);
        assertTrue(runtimeAt(phone, 9, 10, 4) != null);

        phone.enter(7);
        phone.walk("6", 3);
        phone.walk("2", 1);
        // Tile 5,3 reads 0 while the player stands on this tile and 20 once the player steps off.
        assertEquals(0, tile(phone, 5, 3));
        phone.walk("4", 1);
        assertEquals(20, tile(phone, 5, 3));

        phone.enter(8);
        phone.walk("4", 5);
        assertEquals(14, tile(phone, 8, 3));

        phone.enter(10);
        phone.walk("4", 1);
        phone.walk("2", 3);
        // The entity found by findEntityOfType(10, 1) has arg 3 here, and arg 2 after one more
        // step right.
        assertEquals(3, Phone.of(phone.call("findEntityOfType", 10, 1), "arg"));
        phone.walk("6", 1);
        assertEquals(2, Phone.of(phone.call("findEntityOfType", 10, 1), "arg"));

        phone.enter(17);
        phone.walk("4", 1);
        phone.walk("2", 1);
        // After waitPlay, one step up leaves tile 5,3 at 0.
        phone.waitPlay(17);
        phone.walk("8", 1);
        assertEquals(0, tile(phone, 5, 3));
    }

    @Test
    public void teleportersCarryToTheirTwinAndHoldWhileInside() throws Exception {
        Phone phone = inLevel(9);
        phone.walk("2", 3);
        // heldTile must take the value 6 + 1 * 12 during the walk; 600 ms later the player stands
        // at 6,2 and heldEntity is null.
        assertTrue(phone.seen("2", null, "heldTile", 6 + 1 * 12));
        Thread.sleep(600);
        assertAt(phone, player(phone), 6, 2);
        assertNull(phone.get("heldEntity"));
    }

    @Test
    public void theCompanionFollowsAndHoldsAPlate() throws Exception {
        Phone phone = inLevel(12);
        // The companion reference is read once, so the later asserts follow that same object.
        Object companion = phone.get("companion");
        phone.walk("2", 1);
        phone.walk("4", 2);
        phone.walk("2", 2);
        assertAt(phone, companion, 4, 6);
        phone.walk("2", 3);
        assertAt(phone, player(phone), 4, 2);
        // The player goes on to 4,2 while the companion stays at 4,6, and tile 4,3 reads 0.
        assertAt(phone, companion, 4, 6);
        assertEquals(0, tile(phone, 4, 3));
    }

    @Test
    public void walkersPatrolTurnAndMeetingOneRestartsTheLevel() throws Exception {
        Phone phone = inLevel(14);
        // Twenty checks about 200 ms apart: the first walker must never pass column 3.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(200);
            assertTrue(Phone.of(((Object[]) phone.get("walkers"))[0], "tileX") <= 3);
        }
        phone.enter(13);
        phone.walk("2", 1);
        assertEquals(6, Phone.of(player(phone), "targetY"));
        // the restart's fade is too quick to watch for, but it puts the player back on its start
        for (long end = System.currentTimeMillis() + 15000; Phone.of(player(phone), "targetY") != 7; Thread.sleep(20)) {
            // The assert fails the test once 15 seconds pass, so the poll cannot hang if targetY
            // never returns to 7.
            assertTrue(System.currentTimeMillis() < end);
        }
        phone.waitPlay(13);
        assertAt(phone, player(phone), 1, 7);
        assertEquals(0, Phone.of(player(phone), "state"));
    }

    @Test
    public void inPlayKeysShowThePanelAndTheMapAndPauseOffersRestartHubAndMenu() throws Exception {
        Phone phone = inLevel(1);
        phone.press("3");
        Thread.sleep(500);
        // Half a second after key 3, swayOffset must be positive; key 5 then shows the panel with
        // textId 4.
        assertTrue(phone.num("swayOffset") > 0);
        phone.press("5");
        phone.waitFor("textId", 4, 3000);
        phone.press("SOFT2");
        phone.walk("4", 2);
        phone.press("SOFT2");
        phone.waitFor("screenState", 2, 3000);
        // The pause menu offers four items. SELECT restarts level 1 with no goals done; reopening
        // the menu and pressing DOWN, then SELECT, reaches the hub at 1,2; the same again from the
        // hub reaches the main menu.
        assertEquals(4, phone.menuItems().length);
        phone.press("SELECT");
        phone.waitPlay(1);
        assertAt(phone, player(phone), 10, 2);
        assertEquals(0, phone.num("goalsDone"));
        phone.press("SOFT2");
        phone.waitFor("screenState", 2, 3000);
        phone.press("DOWN");
        phone.press("SELECT");
        phone.waitPlay(0);
        assertAt(phone, player(phone), 1, 2);
        phone.press("SOFT2");
        phone.waitFor("screenState", 2, 3000);
        phone.press("DOWN");
        phone.press("SELECT");
        phone.waitMenu(0);
    }

    @Test
    public void theEndingMirrorsTheWorldAndTheSaveKeepsIt() throws Exception {
        Phone phone = inHub();
        // selectLevel is called directly, as a door does it, so level 21 opens without the score;
        // the 20 second limit covers the time before textId 9 appears.
        phone.call("selectLevel", 21);
        phone.waitFor("textId", 9, 20000);
        phone.waitFor("screenState", 66, 3000);
        phone.press("SOFT2");
        phone.waitMenu(0);
        assertTrue(phone.flag("mirrored"));

        // The flag must still be set on the Phone built by toMainMenu(false), and SELECT from that
        // menu reaches the shown text again.
        phone = Phone.toMainMenu(false);
        assertTrue(phone.flag("mirrored"));
        phone.press("SELECT");
        phone.waitFor("screenState", 66, 20000);
        phone.press("SOFT2");
        phone.waitPlay(0);
        // After this run the player starts at 7,2 instead of 6,2, and the walk to a sign ends on
        // textId 8.
        assertAt(phone, player(phone), 7, 2);
        phone.walk("4", 5);
        phone.walk("8", 4);
        phone.walk("4", 1);
        phone.walk("2", 1);
        assertEquals(8, phone.num("textId"));
    }
}
