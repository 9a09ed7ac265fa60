/*
 * Plays races in the running game and calls the race rules directly, checking speed, time, laps,
 * crashes, tricks, ramps, places, the score tally, track data and the road projection. The first
 * group of tests drives a real race from the track screen and sets points and the track position
 * by hand so that the finish comes quickly. The second group uses raceOnRoad to freeze the game on
 * a loaded track, calls single methods of the player or canvas, and reads the fields they change.
 * Every test ends with thaw, which undoes the freeze. State 10 is the race and sub-state 26 is
 * riding.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

// A race through GameScreen's state 10, and the rules it rests on
public class RaceIT {

    @After
    public void thaw() throws Exception {
        Game.thaw();
    }

    private static Object player() throws Exception {
        return Game.player();
    }

    private static int trackLength() throws Exception {
        // trackLength is the step count of one lap; the laps test shows lap 1 reached just past it
        // and the race over at twice it.
        return Game.num(Game.get(Game.canvas(), "stageData"), "trackLength");
    }

    // Waits for the rider to leave a ramp
    private static void awaitJump() throws Exception {
        for (int frame = 0; !(Boolean) Game.get(Game.cursor(), "inAir"); frame++) {
            // Fails after 600 frames, so a ramp that is never reached stops the test instead of
            // looping forever.
            assertTrue("no ramp reached", frame < 600);
            Game.frames(1);
        }
    }

    // Finishes the race: the last steps of the last lap
    private static void finish(int points) throws Exception {
        Game.set(player(), "points", points);
        // trackLength * 2 is the goal after two laps, so the rider starts two steps short of it,
        // and the race can then run on to the results at sub-state 32.
        Game.set(player(), "trackStep", trackLength() * 2 - 2);
        Game.await(10, 32, 200);
    }

    @Test
    public void aRaceRunsFromItsTrackScreenToTheResultsAndTheNextRace() throws Exception {
        Game.startRace(1);
        Game.await(10, 26, 60);
        int time = Game.num(player(), "timeLeft");
        Game.hold(Game.UP);
        Game.frames(10);
        Game.release(Game.UP);
        // A speed value under 9 after ten frames of UP counts here as speeding up; the next ten
        // frames must move the rider forward and take more than 20 off timeLeft.
        assertTrue("the rider speeds up", Game.num(player(), "speed") < 9);
        Game.frames(10);
        assertTrue(Game.num(player(), "trackStep") > 0);
        assertTrue("the time runs down", Game.num(player(), "timeLeft") < time - 20);
        int cash = Game.progress()[7];
        finish(100);
        assertEquals("first place", 1, Game.num(player(), "place"));
        assertEquals(0, Game.num(player(), "outcome"));
        // The bonus is read before FIRE starts the tally; frames run until points and bonus both
        // reach 0, and the score then holds 100 plus that bonus.
        int left = Game.num(player(), "bonus");
        assertTrue(left > 0);
        Game.press(Game.FIRE);
        while (Game.num(player(), "points") + Game.num(player(), "bonus") > 0) {
            Game.frames(1);
        }
        assertEquals(100 + left, Game.num(player(), "score"));
        Game.press(Game.FIRE);
        // The last FIRE adds the score to the cash, moves progress()[1] on to the next race and
        // opens sub-state 19.
        assertEquals(cash + 100 + left, Game.progress()[7]);
        assertEquals("the next race", 2, Game.progress()[1]);
        assertEquals(19, Game.subState());
    }

    @Test
    public void aFailedRaceOffersARetry() throws Exception {
        Game.startRace(1);
        Game.await(10, 26, 60);
        Game.press(Game.UP);
        // Finishing with 0 points gives fourth place and outcome 1, a failed race; FIRE then
        // returns to the track screen, sub-state 20, with the same race still to run.
        finish(0);
        assertEquals(4, Game.num(player(), "place"));
        assertEquals(1, Game.num(player(), "outcome"));
        Game.press(Game.FIRE);
        assertEquals("the track screen again", 20, Game.subState());
        assertEquals(1, Game.progress()[1]);
    }

    @Test
    public void theEleventhRaceWonUnlocksTheNextTeams() throws Exception {
        // With team 2 chosen and two teams unlocked, winning race 11 with 5000 points shows the
        // team's ending, sub-state 24, and unlocks a third team; the team is set back to 0 at the
        // end so that later tests do not start with it.
        Game.progress()[0] = 2;
        Game.setStat("LevelRenderer", "unlockedCount", 2);
        Game.startRace(11);
        Game.await(10, 26, 60);
        Game.press(Game.UP);
        finish(5000);
        Game.press(Game.FIRE);
        while (Game.num(player(), "points") + Game.num(player(), "bonus") > 0) {
            Game.frames(1);
        }
        Game.press(Game.FIRE);
        assertEquals("the team's ending", 24, Game.subState());
        assertEquals(3, Game.stat("LevelRenderer", "unlockedCount"));
        Game.progress()[0] = 0;
    }

    @Test
    public void theEleventhRaceRunRaisesTheLastRacesMarksOnceByTheTeamsFactor() throws Exception {
        int[][] marks = (int[][]) Game.stat("LevelRenderer", "trackInfo");
        // With boostFactor 1, the results raise race 11's mark in column 4 to 2250, and starting
        // the same race again must not raise it a second time.
        Game.setStat("LevelRenderer", "boostFactor", 1);
        Game.startRace(11);
        Game.await(10, 26, 60);
        Game.press(Game.UP);
        finish(800);
        assertEquals("second place", 2, Game.num(player(), "place"));
        Game.press(Game.FIRE);
        while (Game.num(player(), "points") + Game.num(player(), "bonus") > 0) {
            Game.frames(1);
        }
        Game.press(Game.FIRE);
        assertEquals("the first team's factor", 2250, marks[11][4]);
        Game.startRace(11);
        assertEquals("raised once", 2250, marks[11][4]);
        assertEquals(750, marks[11][6]);
        // Starting race 10 sets its own marks, 1080 and 360, and returns race 11's column 4 to
        // 1125, half the raised value.
        Game.startRace(10);
        assertEquals("the race to be run", 1080, marks[10][4]);
        assertEquals(360, marks[10][6]);
        assertEquals(1125, marks[11][4]);
        // Resetting boostFactor to 1 and calling applyBoost again leaves the marks as the other
        // tests expect them.
        Game.setStat("LevelRenderer", "boostFactor", 1);
        Game.call(Game.type("LevelRenderer"), "applyBoost");
    }

    @Test
    public void ridingOffTheEdgeCrashesAndCostsPoints() throws Exception {
        Game.startRace(1);
        Game.await(10, 26, 60);
        // With 100 points, steering right until the crash screen, sub-state 28, and riding again
        // leaves 60, so this crash costs 40, and the rider is put back at the screen's centre.
        Game.set(player(), "points", 100);
        Game.hold(Game.UP);
        Game.release(Game.UP);
        Game.hold(Game.RIGHT);
        Game.await(10, 28, 200);
        Game.release(Game.RIGHT);
        Game.await(10, 26, 60);
        assertEquals(60, Game.num(player(), "points"));
        assertEquals("back on the track", Game.num(Game.canvas(), "centerX"), Game.num(Game.cursor(), "posX"));
    }

    @Test
    public void aComboInTheAirScoresItsTrickAndFiveLandsIt() throws Exception {
        Game.startRace(1);
        // Two tricks are known in progress()[3] and item 8 is in use in category 2, as in the ramp
        // test, before riding starts.
        Game.progress()[3] = 2;
        ((int[][]) Game.stat("LevelRenderer", "equipped"))[2][0] = 8;
        Game.await(10, 26, 60);
        Game.hold(Game.UP);
        Game.frames(8);
        Game.release(Game.UP);
        awaitJump();
        // UP, DOWN, DOWN in the air enter the Can-Can, worth 10 points; FIRE then shows the
        // trick-landed screen, sub-state 30, and starts a streak of 1 before riding resumes.
        Game.press(Game.UP, Game.DOWN, Game.DOWN);
        assertEquals("the Can-Can's points", 10, Game.num(player(), "points"));
        Game.press(Game.FIRE);
        assertEquals("the trick-landed screen", 30, Game.subState());
        assertEquals(1, Game.num(player(), "streak"));
        Game.await(10, 26, 40);
        ((int[][]) Game.stat("LevelRenderer", "equipped"))[2][0] = 0;
    }

    @Test
    public void poundPausesTheRaceAndItsMenuQuitsAfterAsking() throws Exception {
        Game.startRace(1);
        Game.await(10, 26, 60);
        // POUND opens the race's pause menu, state 12, which FIRE closes; four DOWN presses then
        // reach its quit entry, which asks first (state 8), and YES returns to the menus.
        Game.press(Game.POUND);
        assertEquals(12, Game.state());
        Game.press(Game.FIRE);
        Game.await(10, 26, 5);
        Game.press(Game.POUND, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(8, Game.state());
        Game.press(Game.YES);
        Game.await(3, 14, 10);
    }

    // The rules, called on the frozen game

    private static void raceOnRoad(int race) throws Exception {
        // Parks on the main menu, freezes the game, chooses the race, loads the stage, forces the
        // riding state and resets the rider, so that each rule can be called without frames
        // running between the calls.
        Game.mainMenu();
        Game.freeze();
        Game.setStat("PlayerState", "selectedTrack", race);
        Game.call(Game.get(Game.canvas(), "stageData"), "loadStage", 4);
        Game.set(Game.canvas(), "state", 10);
        Game.set(Game.canvas(), "subState", 26);
        Game.call(player(), "resetRider", Game.cursor());
    }

    @Test
    public void aRowIsProjectedNarrowerAndHigherWithDistanceAndBentByTheCurve() throws Exception {
        Object p = Game.type("PlayerState").getConstructors()[0].newInstance(65, 65);
        // project calls projectSegment for one row and returns leftX, leftY and rightX; row 15
        // comes out higher and narrower than row 3, row 2 lands below the 130 passed in, and a
        // straight row is centred on 65.
        int[] far = project(p, 15, 0);
        int[] near = project(p, 3, 0);
        int[] below = project(p, 2, 0);
        assertTrue(far[1] < near[1] && near[1] < 130 && below[1] > 130);
        assertTrue(far[2] - far[0] < near[2] - near[0]);
        assertEquals(65, (far[0] + far[2]) / 2);
        // A slope of 3 moves the centre of row 15 to the right of 80, while row 1 is placed the
        // same with or without the slope.
        int[] bent = project(p, 15, 3);
        assertTrue("a right curve bends the far rows right", (bent[0] + bent[2]) / 2 > 80);
        assertEquals(project(p, 1, 0)[0], project(p, 1, 3)[0]);
    }

    private static int[] project(Object p, int row, int slope) throws Exception {
        Game.call(p, "projectSegment", 65, 130, 60, slope, 3, null, row, null, 65, 0);
        return new int[] { Game.num(p, "leftX"), Game.num(p, "leftY"), Game.num(p, "rightX") };
    }

    @Test
    public void aRampLaunchesTheRiderWhenItReachesTheRidersRow() throws Exception {
        raceOnRoad(1);
        int[][] road = (int[][]) Game.stat("LevelRenderer", "trackData");
        int ramp = 0;
        // The first segment whose column 0 is 3 or more is taken as the ramp.
        while (road[ramp][0] < 3) {
            ramp++;
        }
        Object rider = Game.cursor();
        // checkRamp takes a track step: at ramp + 10 the ramp has not yet reached the rider's row,
        // and at ramp + 11 it has, so the rider leaves the ground; with item 8 in category 2,
        // airTime is column 0 times 6 plus 12, so a ramp value of 3 gives 30.
        Game.call(player(), "checkRamp", ramp + 10);
        assertFalse("the ramp is not at the rider's row yet", (Boolean) Game.get(rider, "inAir"));
        ((int[][]) Game.stat("LevelRenderer", "equipped"))[2][0] = 8;
        Game.call(player(), "checkRamp", ramp + 11);
        assertTrue((Boolean) Game.get(rider, "inAir"));
        assertEquals("air time from the ramp and the shocks", road[ramp][0] * 6 + 2 * 6, Game.num(player(), "airTime"));
        ((int[][]) Game.stat("LevelRenderer", "equipped"))[2][0] = 0;
    }

    @Test
    public void trickPointsGrowWithTheStreak() throws Exception {
        raceOnRoad(1);
        Object canvas = Game.canvas();
        Game.set(player(), "points", 0);
        Game.set(player(), "lastGain", 0);
        Game.set(player(), "streak", 0);
        // With streak 0, scoreTrick(2) adds 20 and leaves lastGain at 0; with streak 2 it adds 40,
        // making 60, and lastGain holds that 40.
        Game.call(canvas, "scoreTrick", 2);
        assertEquals(20, Game.num(player(), "points"));
        assertEquals(0, Game.num(player(), "lastGain"));
        Game.set(player(), "streak", 2);
        Game.call(canvas, "scoreTrick", 2);
        assertEquals(60, Game.num(player(), "points"));
        assertEquals("what a crash takes back", 40, Game.num(player(), "lastGain"));
    }

    @Test
    public void touchingDownWithAComboNotLandedCrashesAndCostsItsPointsOrForty() throws Exception {
        raceOnRoad(1);
        Object canvas = Game.canvas();
        Object rider = Game.cursor();
        Game.set(rider, "inAir", true);
        // Landing with no combo entered returns to riding; with two inputs pending the rider
        // crashes to sub-state 28 and is back on the ground.
        Game.call(player(), "land");
        assertEquals("a clean touchdown", 26, Game.subState());
        Game.set(rider, "inAir", true);
        Game.set(player(), "inputCount", 2);
        Game.set(player(), "lastGain", 30);
        Game.set(player(), "points", 100);
        Game.call(player(), "land");
        assertEquals(28, Game.subState());
        assertFalse((Boolean) Game.get(rider, "inAir"));
        // The first penalty takes lastGain, 30 (100 to 70); the next takes 40 (70 to 30), and the
        // third stops at 0 instead of going negative (30 to 0).
        Game.call(canvas, "applyCrashPenalty");
        assertEquals(70, Game.num(player(), "points"));
        Game.call(canvas, "applyCrashPenalty");
        assertEquals(30, Game.num(player(), "points"));
        Game.call(canvas, "applyCrashPenalty");
        assertEquals(0, Game.num(player(), "points"));
    }

    @Test
    public void theRaceEndsWhenTheLapsAreRunOrTheTimeIsOut() throws Exception {
        raceOnRoad(1);
        Object p = player();
        Game.set(p, "lap", 0);
        Game.set(p, "timeLeft", 10);
        // Passing trackLength counts lap 1 and sets lapMessage to 30 without ending the race;
        // reaching twice trackLength counts lap 2, sets no message and ends it, and running out of
        // time ends it on lap 1 as well.
        Game.set(p, "trackStep", trackLength() + 1);
        Game.call(p, "updateRider", Game.cursor());
        assertEquals(1, Game.num(p, "lap"));
        assertEquals("the lap message", 30, Game.num(p, "lapMessage"));
        assertFalse((Boolean) Game.call(p, "reachedGoal"));
        Game.set(p, "trackStep", trackLength() * 2);
        Game.call(p, "updateRider", Game.cursor());
        assertEquals(2, Game.num(p, "lap"));
        assertEquals("none past the last lap", 0, Game.num(p, "lapMessage"));
        assertTrue((Boolean) Game.call(p, "reachedGoal"));
        Game.set(p, "lap", 1);
        Game.set(p, "timeLeft", 0);
        assertTrue((Boolean) Game.call(p, "reachedGoal"));
    }

    @Test
    public void thePlaceComesFromThePointsAgainstTheMarks() throws Exception {
        raceOnRoad(1);
        Object p = player();
        // Each row gives points, expected place and expected outcome: 60 gives first, 59 second,
        // 20 third, and 19 fourth with outcome 1, so on this track the marks fall between each
        // pair.
        int[][] marks = { { 60, 1, 0 }, { 59, 2, 0 }, { 20, 3, 0 }, { 19, 4, 1 } };
        for (int[] mark : marks) {
            Game.set(p, "locked", false);
            Game.set(p, "lap", 2);
            Game.set(p, "points", mark[0]);
            Game.call(p, "settlePlace");
            assertEquals(mark[1], Game.num(p, "place"));
            assertEquals(mark[2], Game.num(p, "outcome"));
        }
        // Once settled, the place stays locked, so 100 points leave it at 4 until locked is
        // cleared; with the time run out on lap 1 the outcome is 1.
        Game.set(p, "points", 100);
        Game.call(p, "settlePlace");
        assertEquals("worked out once", 4, Game.num(p, "place"));
        Game.set(p, "locked", false);
        Game.set(p, "lap", 1);
        Game.set(p, "timeLeft", 0);
        Game.call(p, "settlePlace");
        assertEquals("the time ran out", 1, Game.num(p, "outcome"));
    }

    @Test
    public void theResultsTallyThePointsAndTheTimeIntoTheScore() throws Exception {
        raceOnRoad(1);
        Object p = player();
        Game.set(p, "points", 25);
        Game.set(p, "bonus", 300);
        Game.set(p, "score", 0);
        // One call with timer 0 takes points from 25 to 15 and raises the score to 20; after 40
        // calls both points and bonus are empty and the score is their sum, 25 + 300 = 325.
        Game.call(p, "tallyScore", 0);
        assertEquals(15, Game.num(p, "points"));
        assertEquals(20, Game.num(p, "score"));
        for (int timer = 1; timer < 40; timer++) {
            Game.call(p, "tallyScore", timer);
        }
        assertEquals(0, Game.num(p, "points") + Game.num(p, "bonus"));
        assertEquals(325, Game.num(p, "score"));
    }

    @Test
    public void aRoadFileIsReadAsSignedSegmentsOfFourWithTheFirstFifteenAgainAtTheEnd() throws Exception {
        raceOnRoad(3);
        // Each signed byte of the road file is one value, and every four bytes form a segment; a
        // 400-byte file, for example, gives 100 segments and a trackLength of 85, and column 3 of
        // the last 15 segments repeats that of the first 15.
        byte[] file = Files.readAllBytes(Paths.get("src/main/resources/data/road3.txt"));
        int[][] road = (int[][]) Game.stat("LevelRenderer", "trackData");
        assertEquals(file.length / 4 - 15, trackLength());
        boolean downhill = false;
        for (int i = 0; i < file.length; i++) {
            assertEquals(file[i], road[i / 4][i % 4]);
            downhill |= file[i] < 0;
        }
        assertTrue(downhill);
        for (int i = 0; i < 15; i++) {
            assertEquals(road[i][3], road[trackLength() + i][3]);
        }
    }
}
