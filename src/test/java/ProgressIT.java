/*
 * Calls the rules behind the menus directly on the game's player object and reader while the game
 * sits on the main menu: buying, selling and equipping items, writing and reading the saved game,
 * and reading text records and wrapping pages. Before each test the setup empties every owned slot
 * and clears the item in use in every category, so prices and slot positions start from a known
 * state. Cash is progress()[7] throughout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

// The rules under the menus: the shop and garage, the saved game, the text reader
public class ProgressIT {
    private Object player;
    private int[] owned;
    private int[][] equipped;

    @Before
    public void parkOnTheMainMenu() throws Exception {
        Game.mainMenu();
        this.player = Game.player();
        this.owned = (int[]) Game.stat("LevelRenderer", "ownedItems");
        this.equipped = (int[][]) Game.stat("LevelRenderer", "equipped");
        Arrays.fill(this.owned, 0);
        for (int[] category : this.equipped) {
            category[0] = 0;
        }
    }

    /**
     * Returns buyUpgrade's answer code, which the shop test shows to be 0 for bought, 1 for not
     * enough cash, 2 for no empty slot and 3 for already owned.
     */
    private int buy(int item) throws Exception {
        return (Integer) Game.call(this.player, "buyUpgrade", item);
    }

    @Test
    public void theShopsFourAnswers() throws Exception {
        // With 100 cash item 4 is refused and nothing is charged; with 5000 it costs 110, leaving
        // 4890, and lands in slot 0.
        Game.progress()[7] = 100;
        assertEquals("not enough cash", 1, buy(4));
        assertEquals(100, Game.progress()[7]);
        Game.progress()[7] = 5000;
        assertEquals("bought", 0, buy(4));
        assertEquals(4890, Game.progress()[7]);
        assertEquals(4, this.owned[0]);
        assertEquals("already owned", 3, buy(4));
        // Item 1 goes to slot 1, the first still empty, and costs 2000: 4890 becomes 2890, as the
        // last check shows.
        assertEquals(0, buy(1));
        assertEquals("into the first empty slot", 1, this.owned[1]);
        for (int slot = 2; slot < 6; slot++) {
            this.owned[slot] = slot + 3;
        }
        // Slots 2 to 5 are filled by hand, so item 9 finds no room and the cash stays 2890.
        assertEquals("the six slots are full", 2, buy(9));
        assertEquals(2890, Game.progress()[7]);
    }

    @Test
    public void aSaleGivesHalfThePriceAndTakesTheItemOutOfUse() throws Exception {
        Game.progress()[7] = 0;
        this.owned[3] = 8;
        this.equipped[2][0] = 8;
        // Selling item 8 from slot 3 pays 2500 and records it as lastSold; because it was also in
        // use in category 2, that category is cleared too.
        Game.call(this.player, "sellItem", 3);
        assertEquals(2500, Game.progress()[7]);
        assertEquals(8, Game.stat("LevelRenderer", "lastSold"));
        assertEquals(0, this.owned[3]);
        assertEquals(0, this.equipped[2][0]);
        // A second sale on the now empty slot sets lastSold to 0 and pays nothing.
        Game.call(this.player, "sellItem", 3);
        assertEquals("an empty slot sells nothing", 0, Game.stat("LevelRenderer", "lastSold"));
        assertEquals(2500, Game.progress()[7]);
    }

    @Test
    public void equippingPutsTheItemInUseForItsCategory() throws Exception {
        // Slots 0 and 3 hold two items of one category; equipping runs in slot order, so 3
        // replaces 2 in category 0, and empty slot 4 changes nothing.
        int[] items = { 2, 6, 9, 3, 0, 0 };
        System.arraycopy(items, 0, this.owned, 0, 6);
        for (int slot = 0; slot < 5; slot++) {
            Game.call(Game.type("PlayerState"), "equipItem", slot);
        }
        assertEquals("the last engine equipped", 3, this.equipped[0][0]);
        assertEquals(6, this.equipped[1][0]);
        assertEquals(9, this.equipped[2][0]);
    }

    @Test
    public void theSavedGameComesBackAsItWasWritten() throws Exception {
        Object canvas = Game.canvas();
        Game.progress()[7] = 4321;
        Game.progress()[1] = 7;
        this.owned[5] = 6;
        this.equipped[1][0] = 6;
        // A race result, the unlocked count and the steering setting change along with cash and
        // race, so the save is shown to cover all of them.
        int[][] slots = (int[][]) Game.stat("LevelRenderer", "raceResults");
        slots[10][2] = 3;
        Game.setStat("LevelRenderer", "unlockedCount", 2);
        Game.set(canvas, "holdToSteer", 0);
        Game.call(this.player, "saveGame", canvas);
        // The progress is copied before it is wiped, and every value is then reset so that only
        // loadGame can bring it back.
        int[] saved = Game.progress().clone();
        Arrays.fill(Game.progress(), 0);
        this.owned[5] = 0;
        this.equipped[1][0] = 0;
        slots[10][2] = 0;
        Game.setStat("LevelRenderer", "unlockedCount", 0);
        Game.set(canvas, "holdToSteer", 1);
        assertTrue((Boolean) Game.call(this.player, "loadGame", canvas));
        assertArrayEquals(saved, Game.progress());
        assertEquals(6, this.owned[5]);
        assertEquals(6, this.equipped[1][0]);
        assertEquals(3, slots[10][2]);
        assertEquals(2, Game.stat("LevelRenderer", "unlockedCount"));
        assertEquals(0, Game.num(canvas, "holdToSteer"));
    }

    @Test
    public void withNoSavedGameTheProgressIsTheDefault() throws Exception {
        Object canvas = Game.canvas();
        // Deleting the snoSave record leaves loadGame nothing to read, so it answers false and
        // resets progress to defaultState and the unlocked count to 1; the closing saveGame puts a
        // save back into the record store.
        Game.call(this.player, "deleteRecord", "snoSave");
        Game.progress()[7] = 1;
        assertFalse((Boolean) Game.call(this.player, "loadGame", canvas));
        assertArrayEquals((int[]) Game.stat("LevelRenderer", "defaultState"), Game.progress());
        assertEquals(1, Game.stat("LevelRenderer", "unlockedCount"));
        Game.call(this.player, "saveGame", canvas);
    }

    @Test
    public void aTextRecordIsReadIntoItsRows() throws Exception {
        Object reader = Game.reader(1);
        byte[][] rows = (byte[][]) Game.get(reader, "menuText");
        // Record 1 fills seven rows of menuText; an unknown record number returns -1000 instead of
        // a count.
        assertEquals(7, Game.call(reader, "loadText", rows, 1));
        assertEquals("New game", new String(rows[0], "ISO-8859-1"));
        assertEquals("More games", new String(rows[6], "ISO-8859-1"));
        assertEquals("a record that is not there", -1000, Game.call(reader, "loadText", rows, 999));
    }

    @Test
    public void aPageIsWrappedAtWordsIntoLinesOfTwentyCharacters() throws Exception {
        Object reader = Game.reader(1);
        // Each line loadPage writes, once its NUL padding is stripped, holds 1 to 20 characters,
        // and joining the lines with spaces rebuilds the page word for word.
        int lines = (Integer) Game.call(reader, "loadPage", 24, 21);
        byte[][] page = (byte[][]) Game.get(reader, "pageText");
        StringBuffer text = new StringBuffer();
        for (int line = 0; line < lines; line++) {
            String row = new String(page[line], "ISO-8859-1").replace("\0", "").trim();
            assertTrue(row, row.length() > 0 && row.length() <= 20);
            text.append(line == 0 ? "" : " ").append(row);
        }
        assertEquals("Press 2 to speed up and 8 to slow down. Steer with 4 and 6. Curves push you outward, and the edge of the track makes you fall. Signs warn of curves and ramps ahead.", text.toString());
        // The row after the last line starts with 0, marking where the page ends.
        assertEquals(0, page[lines][0]);
    }

    /**
     * The timeout fails the test instead of letting it hang if wrapping makes no progress on a
     * word wider than a line.
     */
    @Test(timeout = 20000)
    public void aWordLongerThanALineIsBrokenAtTheLinesWidth() throws Exception {
        Object reader = Game.reader(3);
        // A one-page text is written over the reader's buffer and dataLength is set to its size,
        // so loadPage reads this text instead of the file.
        byte[] text = "<1+1\nDie Schneemobilweltmeisterschaften beginnen\n".getBytes("ISO-8859-1");
        System.arraycopy(text, 0, (byte[]) Game.get(reader, "dataBuffer"), 0, text.length);
        Game.set(reader, "dataLength", text.length);
        assertEquals(3, Game.call(reader, "loadPage", 1, 21));
        byte[][] page = (byte[][]) Game.get(reader, "pageText");
        // The 30-letter word does not fit after Die, so Die stands alone; the word is cut after 19
        // letters, and its last 11 share a 20-character line with beginnen.
        String[] expected = { "Die", "Schneemobilweltmeis", "terschaften beginnen" };
        for (int line = 0; line < 3; line++) {
            assertEquals(expected[line], new String(page[line], "ISO-8859-1").replace("\0", ""));
        }
    }
}
