/*
 * Drives challenges through the running game and checks their rules on a frozen one. challenge
 * walks the menus to the rival list, picks a rival, watches the rival's turn end with a full bar,
 * and waits for the player's first jump; the two flow tests then key UP, DOWN, DOWN in the air and
 * read the result and the cash. The rule tests set up a frozen challenge with onRoad30 and call
 * updateRival, updateChallenge and handleChallengeResult directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// A challenge through GameScreen's state 11: the rival shows a trick, the player must match it
public class ChallengeIT {

    /**
     * Runs after each test, so the next one finds the game moving on the main menu.
     */
    @After
    public void thaw() throws Exception {
        Game.thaw();
    }

    /**
     * The live row, so writes here change the running game.
     */
    private static int[] rival(int slot) throws Exception {
        return ((int[][]) Game.stat("LevelRenderer", "challenges"))[slot];
    }

    // From the team menu to the list of rivals, the rival chosen, and its turn watched to the player's
    private static void challenge(int slot) throws Exception {
        Game.mainMenu();
        Object canvas = Game.canvas();
        // hasSaveSlot 1 makes Continue available, and progress[3] sets the tricks known to two.
        Game.set(canvas, "hasSaveSlot", 1);
        Game.set(canvas, "holdToSteer", 1);
        Game.progress()[3] = 2;
        // Continue leads to the team menu, state 10, sub-state 17.
        Game.press(Game.DOWN, Game.FIRE);
        Game.await(10, 17, 10);
        Game.set(canvas, "menuIndex", 0);
        Game.set(canvas, "optionIndex", 0);
        // The team menu's second entry opens the rival list, sub-state 42 of state 11.
        Game.press(Game.DOWN, Game.FIRE);
        Game.await(11, 42, 5);
        // Three presses right stop at index 3, one past the two tricks known.
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals("the rivals up to one past the tricks known", 3, Game.num(canvas, "menuIndex"));
        while (Game.num(canvas, "menuIndex") > slot) {
            Game.press(Game.LEFT);
        }
        Game.press(Game.FIRE);
        // A turn opens on sub-state 29 and rides on 26.
        Game.await(11, 29, 10);
        Game.await(11, 26, 60);
        assertFalse("the rival's turn", (Boolean) Game.get(Game.player(), "playersTurn"));
        // 400 frames is one challenge clock; the rival's bar must still be full when the turn
        // passes.
        Game.await(11, 29, 400);
        assertEquals("the rival's bar is full", rival(slot)[6], rival(slot)[5]);
        assertTrue("the player's turn", (Boolean) Game.get(Game.player(), "playersTurn"));
        Game.await(11, 26, 60);
        // The loop fails if no ramp lifts the rider within 300 frames.
        Game.hold(Game.UP);
        Game.frames(8);
        Game.release(Game.UP);
        for (int frame = 0; !(Boolean) Game.get(Game.cursor(), "inAir"); frame++) {
            assertTrue("no ramp reached", frame < 300);
            Game.frames(1);
        }
    }

    @Test
    public void theSameTrickWinsTheReward() throws Exception {
        challenge(0);
        int cash = Game.progress()[7];
        // The test takes UP, DOWN, DOWN as rival 0's combo; the result, sub-state 44, must follow
        // within 60 frames.
        Game.press(Game.UP, Game.DOWN, Game.DOWN);
        Game.await(11, 44, 60);
        assertTrue((Boolean) Game.get(Game.player(), "challengeWon"));
        // FIRE returns to the rival list, and a win adds the rival's column 4 reward to the cash
        // in progress[7].
        Game.press(Game.FIRE);
        assertEquals(42, Game.subState());
        assertEquals(cash + rival(0)[4], Game.progress()[7]);
    }

    @Test
    public void anotherTrickLoses() throws Exception {
        challenge(3);
        int cash = Game.progress()[7];
        // The same keys are not rival 3's combo, so the turn ends lost.
        Game.press(Game.UP, Game.DOWN, Game.DOWN);
        Game.await(11, 44, 100);
        assertFalse((Boolean) Game.get(Game.player(), "challengeWon"));
        Game.press(Game.FIRE);
        assertEquals(42, Game.subState());
        assertEquals(cash, Game.progress()[7]);
        assertEquals("no trick learned", 2, Game.progress()[3]);
    }

    // The rules, called on the frozen game

    private static Object onRoad30(int slot) throws Exception {
        // With the game thread frozen, the stage-5 road, riding sub-state 26 in state 11, the
        // rival's turn, a 100-frame clock and two empty bars are set by hand, so only the calls
        // below move anything.
        Game.mainMenu();
        Game.freeze();
        Object canvas = Game.canvas();
        Game.call(Game.get(canvas, "stageData"), "loadStage", 5);
        Game.set(canvas, "state", 11);
        Game.set(canvas, "subState", 26);
        Game.setStat("PlayerState", "selectedRival", slot);
        Object player = Game.player();
        Game.call(player, "resetRider", Game.cursor());
        Game.set(player, "playersTurn", false);
        Game.set(player, "challengeTimer", 100);
        rival(slot)[5] = 0;
        Game.progress()[5] = 0;
        return player;
    }

    @Test
    public void theRivalFeedsItsCombo() throws Exception {
        // Five calls on frames divisible by 3 with the rider in the air; rival 7's combo has three
        // entries before a zero, so input stops at 3.
        Object player = onRoad30(7);
        Object canvas = Game.canvas();
        Game.set(Game.cursor(), "inAir", true);
        for (int frame = 3; frame <= 15; frame += 3) {
            Game.set(canvas, "frameCounter", frame);
            Game.call(player, "updateRival", canvas);
        }
        assertEquals(3, Game.num(player, "inputCount"));
        assertArrayEquals("Kiss of Death: 8 4 6", new int[] { -60, -61, -62, 0 }, (int[]) Game.get(player, "inputSequence"));
    }

    @Test
    public void theRivalsBarFillsThenThePlayersToTheRivalsMark() throws Exception {
        Object player = onRoad30(1);
        Object canvas = Game.canvas();
        // With trickDone set, one call fills 2; the 30 more reach rival 1's mark of 45 on the 23rd
        // fill and pass the turn.
        Game.set(player, "trickDone", true);
        Game.call(player, "updateRival", canvas);
        assertEquals(2, rival(1)[5]);
        for (int frame = 0; frame < 30; frame++) {
            Game.call(player, "updateRival", canvas);
        }
        assertEquals(45, rival(1)[5]);
        assertTrue((Boolean) Game.get(player, "playersTurn"));
        assertEquals(29, Game.subState());
        // Back on 26 with a done trick, the player's bar needs 23 calls to reach 45: after 22 it
        // is at 44 and the turn still runs.
        Game.set(canvas, "subState", 26);
        Game.set(player, "trickDone", true);
        for (int frame = 0; frame < 22; frame++) {
            Game.call(player, "updateChallenge", canvas, frame);
        }
        assertEquals(26, Game.subState());
        Game.call(player, "updateChallenge", canvas, 22);
        assertEquals(45, Game.progress()[5]);
        assertEquals("won", 44, Game.subState());
        assertTrue((Boolean) Game.get(player, "challengeWon"));
    }

    @Test
    public void theClockEndsEachTurn() throws Exception {
        Object player = onRoad30(2);
        Object canvas = Game.canvas();
        // Clock 0 passes the rival's turn with its bar empty; then a clock of 2 ends the player's
        // turn on the second call, since resetRider cleared trickDone.
        Game.set(player, "challengeTimer", 0);
        Game.call(player, "updateRival", canvas);
        assertTrue("the rival's time is up: the player's turn", (Boolean) Game.get(player, "playersTurn"));
        Game.set(canvas, "subState", 26);
        Game.set(player, "challengeTimer", 2);
        Game.call(player, "updateChallenge", canvas, 0);
        assertEquals(26, Game.subState());
        Game.call(player, "updateChallenge", canvas, 1);
        assertEquals("lost", 44, Game.subState());
        assertFalse((Boolean) Game.get(player, "challengeWon"));
    }

    @Test
    public void aWinPaysItsRewardAndTeachesTheTrickOnce() throws Exception {
        Object player = onRoad30(3);
        Object canvas = Game.canvas();
        // A FIRE on the result for rival 3 raises the tricks known from 2 to 3 and pays 150; rival
        // 1's win then pays 100 more but leaves the count at 3.
        Game.progress()[3] = 2;
        Game.progress()[7] = 0;
        Game.set(player, "challengeWon", true);
        Game.set(canvas, "lastKey", Game.FIRE);
        Game.call(canvas, "handleChallengeResult");
        assertEquals(3, Game.progress()[3]);
        assertEquals(150, Game.progress()[7]);
        Game.setStat("PlayerState", "selectedRival", 1);
        Game.call(canvas, "handleChallengeResult");
        assertEquals("a trick known already is not learned again", 3, Game.progress()[3]);
        assertEquals(250, Game.progress()[7]);
    }
}
