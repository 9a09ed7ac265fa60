/*
 * Drives the game as a player would, pressing keys into the running MIDlet and checking the state
 * and sub-state it lands on after each step. It covers the logo and splash, the one-time language
 * choice, new game and continue, settings, help, about, exit, team and rider choice, the shop and
 * garage, pause, and what a restart keeps. Several tests first set fields by hand, such as
 * hasSaveSlot, cash in progress()[7] or the owned items, so that a menu branch can be reached
 * without playing. State 3 is the main menu the tests return to, and state 8 is where every
 * question and notice here appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The menus as a player goes through them, from the built JAD running in MicroEmulator
public class MenusIT {

    @Test
    public void startShowsTheLogoThenTheSplash() throws Exception {
        Game.launch();
        assertEquals(1, Game.state());
        assertNotNull(Game.stat("LevelRenderer", "logoImages"));
        Game.await(2, 26, 60);
        // The logo images are released by the time the splash is reached, and the menu images are
        // loaded, checked through slot 7.
        assertNull(Game.stat("LevelRenderer", "logoImages"));
        assertNotNull(((Object[]) Game.stat("LevelRenderer", "menuImages"))[7]);
    }

    @Test
    public void firstStartAsksForTheLanguageOnce() throws Exception {
        Game.launch();
        Game.await(2, 26, 60);
        // The first press on the splash opens the language list, state 51, because no language has
        // been chosen yet.
        Game.press(Game.FIRE);
        assertEquals(51, Game.state());
        // Two DOWN presses from the top pick the third entry, which sets languageIndex to 3.
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.await(3, 14, 10);
        assertEquals("Deutsch", 3, Game.num(Game.canvas(), "languageIndex"));
        assertEquals("Wählen", text(0));
        // After a restart the same press goes straight to the main menu and the German text is
        // still loaded, so the choice was stored.
        Game.restart();
        Game.await(2, 26, 60);
        Game.press(Game.FIRE);
        assertEquals(3, Game.state());
        assertEquals("Wählen", text(0));
    }

    /**
     * Decodes a row of the shared text as ISO-8859-1, the single-byte encoding of the text files,
     * so letters such as ä compare correctly.
     */
    private static String text(int row) throws Exception {
        byte[][] common = (byte[][]) Game.get(Game.get(Game.canvas(), "spriteRenderer"), "commonText");
        return new String(common[row], "ISO-8859-1");
    }

    @Test
    public void newGameAsksBeforeOverwritingASavedGame() throws Exception {
        Game.mainMenu();
        // A save slot and cash of 9999 are set by hand so the test can see that declining the new
        // game leaves them alone.
        Game.set(Game.canvas(), "hasSaveSlot", 1);
        Game.progress()[7] = 9999;
        Game.press(Game.FIRE);
        assertEquals(8, Game.state());
        Game.press(Game.NO);
        assertEquals(3, Game.state());
        assertEquals(9999, Game.progress()[7]);
        // FIRE asks again and YES accepts; the save slot is then cleared and the cash starts over
        // at 500.
        Game.press(Game.FIRE, Game.YES);
        Game.await(10, 15, 10);
        assertEquals(0, Game.num(Game.canvas(), "hasSaveSlot"));
        assertEquals(500, Game.progress()[7]);
    }

    @Test
    public void continueNeedsASavedGame() throws Exception {
        Game.mainMenu();
        // Without a save, Continue shows a notice at sub-state 14 that FIRE dismisses back to the
        // menu; with a save, it opens sub-state 17.
        Game.set(Game.canvas(), "hasSaveSlot", 0);
        Game.press(Game.DOWN, Game.FIRE);
        Game.await(8, 14, 10);
        Game.press(Game.FIRE);
        assertEquals(3, Game.state());
        Game.set(Game.canvas(), "hasSaveSlot", 1);
        Game.press(Game.DOWN, Game.FIRE);
        Game.await(10, 17, 10);
    }

    @Test
    public void settingsAreKeptAfterARestart() throws Exception {
        Game.mainMenu();
        Object canvas = Game.canvas();
        int sound = Game.num(canvas, "soundOn");
        int control = Game.num(canvas, "holdToSteer");
        int language = Game.num(canvas, "languageIndex");
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(5, Game.state());
        // RIGHT changes the highlighted setting and DOWN moves to the next one, so this flips
        // sound, flips steering, advances the language by one and confirms.
        Game.press(Game.RIGHT, Game.DOWN, Game.RIGHT, Game.DOWN, Game.RIGHT, Game.FIRE);
        assertEquals(3, Game.state());
        Game.restart();
        assertEquals(1 - sound, Game.num(canvas, "soundOn"));
        assertEquals(1 - control, Game.num(canvas, "holdToSteer"));
        // The language advances with wrap-around, so 3 becomes 4 and 6 becomes 1.
        assertEquals(language % 6 + 1, Game.num(canvas, "languageIndex"));
        Object reader = Game.reader(language % 6 + 1);
        byte[][] rows = new byte[26][];
        Game.call(reader, "loadText", rows, 0);
        // Row 0 read straight from the new language's file must match the canvas text, so the
        // restart reloaded the text and not only the index.
        assertEquals("the text is the language's", new String(rows[0], "ISO-8859-1"), text(0));
    }

    @Test
    public void helpShowsItsFourTopics() throws Exception {
        Game.mainMenu();
        Object canvas = Game.canvas();
        // The sub-states show that each BACK returns the cursor to the first topic: one DOWN then
        // gives 62, two give 63 and three give 64.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.await(6, 60, 5);
        Game.press(Game.FIRE);
        assertEquals(61, Game.subState());
        Game.press(Game.BACK, Game.DOWN, Game.FIRE);
        assertEquals(62, Game.subState());
        Game.press(Game.BACK, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(63, Game.subState());
        assertTrue("the tips page scrolls", Game.num(canvas, "scrollLimit") > 0);
        // On the tips page DOWN scrolls and each RIGHT turns a page, ending on page index 2.
        Game.press(Game.DOWN, Game.RIGHT, Game.RIGHT);
        assertEquals(2, Game.num(canvas, "menuIndex"));
        Game.press(Game.BACK, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN);
        assertEquals(64, Game.subState());
        assertEquals(1, Game.num(canvas, "optionIndex"));
        Game.press(Game.BACK, Game.BACK);
        assertEquals(3, Game.state());
    }

    @Test
    public void aboutHasThreePagesFromTheJad() throws Exception {
        Game.mainMenu();
        Object canvas = Game.canvas();
        // Four DOWN presses pick About; its name, version and vendor are the values carried by the
        // built JAD.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(7, Game.state());
        assertEquals("SnoCross", Game.get(canvas, "gameName"));
        assertEquals("1.0.0", Game.get(canvas, "version"));
        assertEquals("SnoCross Team", Game.get(canvas, "vendor"));
        // Three RIGHT presses stop at index 2, the last of three pages, instead of going past it.
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals(2, Game.num(canvas, "menuIndex"));
        Game.press(Game.BACK);
        assertEquals(3, Game.state());
    }

    @Test
    public void exitAsksThenQuits() throws Exception {
        Game.mainMenu();
        Object canvas = Game.canvas();
        Object midlet = Game.get(canvas, "midlet");
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(8, Game.state());
        Game.press(Game.NO);
        assertEquals(3, Game.state());
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        // The YES goes straight to keyPressed on the canvas; the loop then polls every 20 ms for
        // up to 5 seconds until MIDletBridge no longer reports this MIDlet.
        Game.call(canvas, "keyPressed", Game.YES);
        long until = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertTrue("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void teamSelectRiderPagesAndTeamMenu() throws Exception {
        Game.mainMenu();
        Object canvas = Game.canvas();
        Game.set(canvas, "hasSaveSlot", 0);
        // With one team unlocked, the team two RIGHT presses away answers with a prompt; after
        // FIRE closes it, one LEFT picks team 1 and opens the rider page, sub-state 16.
        Game.setStat("LevelRenderer", "unlockedCount", 1);
        Game.press(Game.FIRE);
        Game.await(10, 15, 5);
        Game.press(Game.RIGHT, Game.RIGHT, Game.FIRE);
        assertEquals("a locked team gives its prompt", 8, Game.state());
        Game.press(Game.FIRE, Game.LEFT, Game.FIRE);
        Game.await(10, 16, 5);
        assertEquals(1, Game.progress()[0]);
        Game.press(Game.DOWN);
        assertEquals("the rider's page scrolls", 1, Game.num(canvas, "optionIndex"));
        Game.press(Game.FIRE);
        // Leaving the rider page creates the save slot and opens the team menu, sub-state 17; FIRE
        // then BACK from there ends on team selection, 15.
        Game.await(10, 17, 10);
        assertEquals(1, Game.num(canvas, "hasSaveSlot"));
        Game.press(Game.FIRE, Game.BACK);
        assertEquals(15, Game.subState());
    }

    @Test
    public void shopBuysAndSellsAndTheGarageEquips() throws Exception {
        Game.mainMenu();
        Object canvas = Game.canvas();
        Game.set(canvas, "hasSaveSlot", 1);
        int[] owned = (int[]) Game.stat("LevelRenderer", "ownedItems");
        // Emptying every owned slot and setting cash to 1000 makes the purchase below land in slot
        // 0 at a known price.
        java.util.Arrays.fill(owned, 0);
        Game.progress()[7] = 1000;
        Game.press(Game.DOWN, Game.FIRE);
        Game.await(10, 17, 10);
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(21, Game.subState());
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(23, Game.subState());
        assertEquals(0, Game.num(canvas, "promptCode"));
        // The item bought costs 110, so 1000 becomes 890.
        assertEquals(890, Game.progress()[7]);
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals("already owned", 3, Game.num(canvas, "promptCode"));
        Game.press(Game.FIRE, Game.RIGHT, Game.FIRE);
        // Selling it returns half its price, 55, giving 945, and empties slot 0.
        assertEquals(945, Game.progress()[7]);
        assertEquals(0, owned[0]);
        // Item 5 is placed in slot 0 by hand so the garage has something to equip; equipping it
        // fills category 1.
        owned[0] = 5;
        Game.press(Game.FIRE, Game.BACK, Game.DOWN, Game.FIRE);
        assertEquals(22, Game.subState());
        Game.press(Game.FIRE);
        assertEquals(5, ((int[][]) Game.stat("LevelRenderer", "equipped"))[1][0]);
        Game.press(Game.FIRE, Game.RIGHT, Game.DOWN);
        assertEquals("the tricks known", 1, Game.num(canvas, "optionIndex"));
        Game.press(Game.BACK);
        assertEquals(17, Game.subState());
    }

    @Test
    public void pauseShowsThePausedScreenAndFiveResumes() throws Exception {
        Game.mainMenu();
        Game.call(Game.get(Game.canvas(), "midlet"), "pauseApp");
        // pauseApp brings up the paused screen, state 9 at sub-state 14; after two frames FIRE
        // returns to the main menu.
        Game.await(9, 14, 5);
        Game.frames(2);
        Game.press(Game.FIRE);
        assertEquals(3, Game.state());
    }

    @Test
    public void progressCashAndItemsSurviveARestart() throws Exception {
        Game.mainMenu();
        Game.progress()[7] = 1234;
        Game.progress()[3] = 5;
        ((int[]) Game.stat("LevelRenderer", "ownedItems"))[2] = 7;
        ((int[][]) Game.stat("LevelRenderer", "equipped"))[2][0] = 7;
        Game.setStat("LevelRenderer", "unlockedCount", 3);
        // The test relies on entering and leaving settings to write the save before the restart;
        // every value set above must come back.
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
        Game.restart();
        assertEquals(1234, Game.progress()[7]);
        assertEquals(5, Game.progress()[3]);
        assertEquals(7, ((int[]) Game.stat("LevelRenderer", "ownedItems"))[2]);
        assertEquals(7, ((int[][]) Game.stat("LevelRenderer", "equipped"))[2][0]);
        assertEquals(3, Game.stat("LevelRenderer", "unlockedCount"));
    }
}
