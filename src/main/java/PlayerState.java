/*
 * Runs one race or challenge for the player frame by frame, and moves the saved progress between
 * the live LevelRenderer tables, the GameScreen settings and a single record store. loadGame and
 * saveGame read and write the same layout, built by savedRows. startRace or startChallenge calls
 * begin, which sets the screen field, loads the road and resets the rider. After that the
 * per-frame methods take over: ride, reached through updateRider or updateChallenge, moves the
 * rider; checkRamp launches jumps; land ends them; the draw methods show the rider and messages.
 * Results go back to GameScreen as subState values such as 26, 28, 29 and 44.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

// The player: the race and the challenge as they run, and the saved progress
public final class PlayerState {
    // the track row the rider stands on
    private static final int RIDER_ROW = 3;

    // the challenge clock of each turn, in frames
    private static final int CHALLENGE_TIME = 400;

    // the track of the race
    public static int selectedTrack;

    // the rival chosen for the challenge
    public static int selectedRival;

    /**
     * Set by loadGame or begin; canContinue, ride, checkRamp, land and the challenge methods reach
     * the game through it, so one of those two must run first.
     */
    public GameScreen screen;

    public int centerX;

    public int centerY;

    /**
     * The rider's y on the snow and the shadow's row; the jump arc in ride rises from it.
     */
    public int groundY;

    /**
     * projectSegment measures the far end of the road from it.
     */
    public int horizon;

    /**
     * Eased one unit a frame in ride toward six times the hill value of the segment at row 15.
     */
    public int pitch;

    /**
     * Sums the curve pushes that ride applies, equal and opposite to the rider's shift.
     */
    public int scrollX;

    // the view's sideways offset; it does not pan
    public int shiftX;

    /**
     * The corners from the last projectSegment call; both sides share one y.
     */
    public int leftX;

    public int leftY;

    public int rightX;

    public int rightY;

    /**
     * Copied only from the row-3 projection; drawRider crashes a grounded rider outside
     * edgeLeft..edgeRight.
     */
    public int edgeLeft;

    public int edgeRight;

    // a frame divisor: 1 fastest, 9 standing
    public int speed;

    /**
     * Divided by trackLength it gives the lap, and its remainder is the segment under the rider.
     */
    public int trackStep;

    public int lap;

    /**
     * Frames left to show the lap message: 30 on a new lap, counted down by drawRider.
     */
    public int lapMessage;

    // tenths, one a frame
    public int timeLeft;

    public int points;

    /**
     * The time left at settlePlace, paid into score by tallyScore.
     */
    public int bonus;

    /**
     * 1 to 4, set once a race by settlePlace.
     */
    public int place;

    public int score;

    /**
     * 0 when all laps were ridden at place 3 or better, else 1.
     */
    public int outcome;

    /**
     * Keeps settlePlace to one run per race; begin clears it.
     */
    public boolean locked;

    /**
     * Frames left in the air, counting down from airMax.
     */
    public int airTime;

    public int airMax;

    /**
     * Up to four combo inputs of the current jump; finishJump zeroes them.
     */
    public int[] inputSequence;

    public int inputCount;

    public boolean trickDone;

    public boolean landPressed;

    /**
     * Set by updateRider when a land press follows a done trick; drawTrickResult clears it.
     */
    public boolean landed;

    public boolean spotlight;

    /**
     * Multiplies the trick's points shown by drawTrickResult.
     */
    public int streak;

    public int bestStreak;

    public int lastGain;

    public int trickTimer;

    /**
     * 1 only on the first frame of the trick result screen.
     */
    public int sparkleState;

    // false on the rival's turn of a challenge, true on the player's
    public boolean playersTurn;

    public boolean challengeWon;

    /**
     * In frames; drawRider shows it divided by 20, so 400 reads 20.
     */
    public int challengeTimer;

    /**
     * For example, centerY 160 gives groundY 300 and horizon 145; speed 9 means standing.
     */
    public PlayerState(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.groundY = centerY * 2 - 20;
        this.horizon = centerY - 15;
        this.speed = 9;
        this.inputSequence = new int[4];
    }

    // Saved progress

    public final boolean loadGame(GameScreen screen) {
        // Returns true only when a whole record was read; an empty store resets progress, sets
        // unlockedCount to 1 and returns false.
        this.screen = screen;
        byte[] data = null;
        try {
            // Opened with create set, so a first start makes an empty store rather than failing.
            RecordStore store = RecordStore.openRecordStore("snoSave", true);
            if (store.getNumRecords() > 0) {
                // The game keeps a single record, id 1, the id the first addRecord gives.
                data = store.getRecord(1);
            }
            store.closeRecordStore();
            if (data == null) {
                LevelRenderer.resetProgress();
                LevelRenderer.unlockedCount = 1;
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The rows are the live tables themselves, so each readInt writes straight into
            // LevelRenderer; the layout must match saveGame field for field, and the table lengths
            // fix the record's size.
            int[][] rows = savedRows();
            for (int row = 0; row < rows.length; row++) {
                for (int i = 0; i < rows[row].length; i++) {
                    rows[row][i] = in.readInt();
                }
            }
            LevelRenderer.unlockedCount = in.readInt();
            screen.languageIndex = in.readInt();
            screen.languageChosen = in.readInt();
            screen.soundOn = in.readInt();
            screen.holdToSteer = in.readInt();
            screen.hasSaveSlot = in.readInt();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public final void saveGame(GameScreen screen) {
        try {
            // Written in the order loadGame reads: the savedRows tables, then unlockedCount and
            // the five screen settings.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int[][] rows = savedRows();
            for (int row = 0; row < rows.length; row++) {
                for (int i = 0; i < rows[row].length; i++) {
                    out.writeInt(rows[row][i]);
                }
            }
            out.writeInt(LevelRenderer.unlockedCount);
            out.writeInt(screen.languageIndex);
            out.writeInt(screen.languageChosen);
            out.writeInt(screen.soundOn);
            out.writeInt(screen.holdToSteer);
            out.writeInt(screen.hasSaveSlot);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("snoSave", true);
            try {
                // Record 1 is overwritten once it exists, so saving keeps one record.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                // Closed in finally so a failed write still releases the store.
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    // The saved tables, in the record's order
    private static int[][] savedRows() {
        // Five fixed rows plus one per race result: with four race results the record holds nine
        // rows.
        int[][] rows = new int[5 + LevelRenderer.raceResults.length][];
        rows[0] = LevelRenderer.progress;
        rows[1] = LevelRenderer.ownedItems;
        for (int i = 0; i < 3; i++) {
            rows[2 + i] = LevelRenderer.equipped[i];
        }
        for (int i = 0; i < LevelRenderer.raceResults.length; i++) {
            rows[5 + i] = LevelRenderer.raceResults[i];
        }
        return rows;
    }

    public final void deleteRecord(String name) {
        try {
            // Errors, such as no store of that name, are ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    // Continue is possible once a game has been saved with progress
    public final boolean canContinue() {
        // Calling this before loadGame or begin set the screen throws NullPointerException.
        return this.screen.hasSaveSlot == 1;
    }

    public static void resetChallenges() {
        selectedRival = 0;
        for (int i = 0; i < LevelRenderer.challenges.length; i++) {
            // Column 5 of each rival's row is its bar, which startChallenge and updateRival also
            // use.
            LevelRenderer.challenges[i][5] = 0;
        }
    }

    // Leaving a race, challenge, shop or garage: the race values go and the progress is saved
    public final void leaveAndSave(GameScreen screen) {
        clearRace();
        // On subState 24 the count rises to progress[0]/2 + 2, capped at 4: progress[0] 3 gives 3,
        // and progress[0] 6 gives 5, capped to 4.
        if (screen.subState == 24 && LevelRenderer.unlockedCount < LevelRenderer.progress[0] / 2 + 2) {
            LevelRenderer.unlockedCount = Math.min(LevelRenderer.progress[0] / 2 + 2, 4);
        }
        // canContinue reads this flag.
        screen.hasSaveSlot = 1;
        saveGame(screen);
    }

    // Shop and garage; progress[7] is the cash

    public final int buyUpgrade(int item) {
        // Returns 0 bought, 1 too little cash, 2 all six slots full, 3 owned already; the owned
        // check returns inside the scan, so it wins over the others.
        int free = -1;
        // Scanning down from slot 5 leaves free at the lowest empty slot.
        for (int slot = 5; slot >= 0; slot--) {
            if (LevelRenderer.ownedItems[slot] == item) {
                return 3;
            }
            if (LevelRenderer.ownedItems[slot] == 0) {
                free = slot;
            }
        }
        if (free < 0) {
            return 2;
        }
        // Column 1 is the price: price 300 with 250 cash returns 1 and changes nothing.
        if (LevelRenderer.progress[7] < LevelRenderer.upgradeStats[item][1]) {
            return 1;
        }
        LevelRenderer.progress[7] -= LevelRenderer.upgradeStats[item][1];
        LevelRenderer.ownedItems[free] = item;
        return 0;
    }

    // Sells the item in the slot for half its price
    public final int sellItem(int slot) {
        int item = LevelRenderer.ownedItems[slot];
        // lastSold is set even for an empty slot, which then sells nothing.
        LevelRenderer.lastSold = item;
        if (item > 0) {
            // Half price rounds down: 75 pays 37.
            LevelRenderer.progress[7] += LevelRenderer.upgradeStats[item][1] / 2;
            LevelRenderer.ownedItems[slot] = 0;
            // The category's equipped entry is cleared only when it is this item.
            if (LevelRenderer.equipped[(item - 1) / 3][0] == item) {
                LevelRenderer.equipped[(item - 1) / 3][0] = 0;
            }
        }
        return 0;
    }

    // Items 1-3, 4-6 and 7-9 are the three categories
    public static void equipItem(int slot) {
        int item = LevelRenderer.ownedItems[slot];
        if (item > 0) {
            // Item 5, for example, goes to row 1; an empty slot (0) is ignored.
            LevelRenderer.equipped[(item - 1) / 3][0] = item;
        }
    }

    // The level of the item in use in a category: 0 top speed, 1 steering, 2 air time
    private static int itemLevel(int category) {
        // Column 0 of the equipped item's stats; with nothing equipped the category reads row 0 of
        // upgradeStats.
        return LevelRenderer.upgradeStats[LevelRenderer.equipped[category][0]][0];
    }

    // The race

    public final void startRace(GameScreen screen) {
        // Road stage 4; the clock then comes from column 2 of the track's trackInfo row.
        begin(screen, 4, selectedTrack);
        this.timeLeft = LevelRenderer.trackInfo[selectedTrack][2];
    }

    private void begin(GameScreen screen, int road, int stage) {
        this.screen = screen;
        // Stage 3 is loaded before the road stage: 4 for a race, 5 for a challenge.
        screen.stageData.loadStage(3);
        screen.stageData.loadStage(road);
        LevelRenderer.releaseIntroImages();
        screen.setSkyGradient(LevelRenderer.progress[0] / 2);
        screen.loadScenery(stage);
        screen.recolorBikes(0);
        screen.centerCursor();
        screen.keysReleased = true;
        resetRider(screen.cursor);
        clearRace();
        this.lapMessage = 0;
        this.trackStep = 0;
        this.pitch = 0;
        this.scrollX = 0;
        // Speed 9 keeps ride from steering until the speed drops.
        this.speed = 9;
        this.locked = false;
    }

    /**
     * Zeroes the tallies only; the clock, the rider and the challenge values are left alone.
     */
    private void clearRace() {
        this.points = 0;
        this.bonus = 0;
        this.place = 0;
        this.score = 0;
        this.outcome = 0;
        this.lap = 0;
        this.streak = 0;
        this.bestStreak = 0;
    }

    // The screen corners of track row 'row' (15 at the horizon, 1 below the screen)
    public final void projectSegment(int x, int y, int width, int slope, int depth, int[][] data, int row, Cursor cursor, int centerY, int step) {
        // When y is the screen's bottom (2 * centerY), far is the horizon.
        int far = this.horizon + y - centerY * 2;
        // Size in 256ths, falling as 1/row: with depth 6, row 1 gives 1242 and row 15 gives 47;
        // row must be at least 1.
        int scale = 256 * depth * 5 / (6 * row) - 38;
        // The curve moves the centre by the square of the distance: row 1 not at all, row 15 by
        // slope*196/20, which is 9 for slope 1.
        int middle = x + slope * (row - 1) * (row - 1) / 20;
        int half = width * scale / 256 + 2;
        this.leftX = middle - half;
        this.rightX = middle + half;
        // Scale 256 puts the row at y and scale 0 at far, so smaller scales climb toward the
        // horizon.
        this.leftY = far + (y - far) * scale / 256;
        this.rightY = this.leftY;
        if (row == RIDER_ROW) {
            this.edgeLeft = this.leftX;
            this.edgeRight = this.rightX;
        }
    }

    public final void updateRider(Cursor cursor) {
        ride(cursor);
        // A land press with no trick done yet is dropped, so the press must come after the trick.
        if (this.landPressed) {
            if (this.trickDone) {
                this.landed = true;
            } else {
                this.landPressed = false;
            }
        }
        // Lap is whole track lengths ridden: trackLength 200 and trackStep 430 give lap 2; the
        // message is skipped once lap reaches the lap count.
        if (this.trackStep / this.screen.stageData.trackLength != this.lap) {
            this.lap = this.trackStep / this.screen.stageData.trackLength;
            this.lapMessage = this.lap < LevelRenderer.trackInfo[selectedTrack][0] ? 30 : 0;
        }
    }

    // One frame of the rider: in the air, or steering on the snow where curves push it outward
    private void ride(Cursor rider) {
        // A lower divisor is faster: top-speed level 0 or 1 allows 3, level 2 or 3 allows 2.
        int fastest = 3 - itemLevel(0) / 2;
        if (this.speed < fastest) {
            this.speed = fastest;
        }
        // trackData is read up to 15 rows past step, so it needs that many rows beyond
        // trackLength.
        int step = this.trackStep % this.screen.stageData.trackLength;
        int hill = LevelRenderer.trackData[step + 15][1] * 6;
        // One unit a frame, so a hill change of 12 takes 12 frames.
        if (this.pitch < hill) {
            this.pitch++;
        } else if (this.pitch > hill) {
            this.pitch--;
        }
        if (rider.inAir) {
            this.airTime--;
            // A parabola over airMax frames peaking airMax pixels up at half time: airMax 24 and
            // airTime 12 give 4*12*12/24 = 24; the return keeps steering off in the air.
            if (this.airTime >= 0) {
                rider.posY = this.groundY - 4 * this.airTime * (this.airMax - this.airTime) / this.airMax;
            }
            return;
        }
        if (this.speed == 9) {
            return;
        }
        // Lean 3 is neutral; lean 6 with steering level 1 moves 3*3/2 = 4 pixels, and lean 0 moves
        // -4 since division truncates toward zero.
        rider.posX += (rider.lean - 3) * (2 + itemLevel(1)) / 2;
        // Curves act only every speed-th frame, so at speed 3 the rider is pushed every third
        // frame.
        if (this.screen.frameCounter % this.speed == 0) {
            // Column 2 is 7 on a straight; the rider moves opposite the curve and scrollX takes
            // the same amount.
            int curve = LevelRenderer.trackData[step + RIDER_ROW][2] - 7;
            rider.posX -= curve;
            this.scrollX += curve;
        }
    }

    // Called once a step for the row-14 segment; the ramp at the rider's row launches it
    public final void checkRamp(int index) {
        // index - 14 + 3 moves from row 14 to the rider's row; column 0 is the ramp height, which
        // launches only above 2 and only while riding (subState 26) on the ground.
        int ramp = LevelRenderer.trackData[index - 14 + RIDER_ROW][0];
        if (ramp > 2 && !this.screen.cursor.inAir && this.screen.subState == 26) {
            this.screen.cursor.inAir = true;
            // Six frames per ramp unit and per air-time level: ramp 4 with level 2 gives 36 frames
            // and a 36-pixel peak.
            this.airMax = ramp * 6 + itemLevel(2) * 6;
            this.airTime = this.airMax;
            this.trickDone = false;
            this.landPressed = false;
            finishJump();
        }
    }

    // 1 curve left, 2 curve right, 3 ramp ahead, else 0
    public static int signAt(int[][] data, int row, int step) {
        // A curve is reported before a ramp on the same segment.
        int[] segment = data[row + step];
        if (segment[2] < 7) {
            return 1;
        }
        if (segment[2] > 7) {
            return 2;
        }
        if (segment[0] > 2) {
            return 3;
        }
        return 0;
    }

    public final void finishJump() {
        this.inputCount = 0;
        for (int i = 0; i < 4; i++) {
            this.inputSequence[i] = 0;
        }
    }

    // Touchdown: a combo begun and not landed crashes; in a challenge the trick counts once done
    public final void land() {
        // With a trick done, touchdown is a fall only in state 10; with none done, any combo input
        // begun is a fall.
        boolean fallen = this.trickDone ? this.screen.state == 10 : this.inputCount > 0;
        this.screen.cursor.inAir = false;
        this.screen.cursor.posY = this.groundY;
        if (!fallen) {
            // A clean touchdown only clears lastGain.
            this.lastGain = 0;
        } else if (this.screen.state == 10) {
            crash();
        } else if (this.playersTurn) {
            endChallenge(false);
        }
    }

    private void crash() {
        // Sub-state 28 with its timer at 0; the device vibrates 400 ms when vibrateOn is 1.
        this.screen.subState = 28;
        this.screen.stateTimer = 0;
        if (this.screen.vibrateOn == 1) {
            Display.getDisplay(this.screen.midlet).vibrate(400);
        }
    }

    public final void resetRider(Cursor cursor) {
        cursor.posX = this.centerX;
        cursor.posY = this.groundY;
        cursor.lean = 3;
        cursor.inAir = false;
        this.airTime = 0;
        this.trickDone = false;
        this.landPressed = false;
        this.landed = false;
        finishJump();
    }

    // The rider's shadow; riding off the road's edge crashes
    public final void drawRider(GameScreen screen, Cursor rider) {
        screen.screenGraphics.setColor(8949917);
        // The shadow stays at groundY while the rider is in the air, 20 by 6 centred on posX plus
        // shiftX.
        screen.screenGraphics.fillArc(rider.posX + this.shiftX - 10, this.groundY - 3, 20, 6, 0, 360);
        // The row-3 edges come from the last projectSegment call, so they must be current; posX is
        // compared without shiftX.
        if (screen.subState == 26 && !rider.inAir && (rider.posX < this.edgeLeft || rider.posX > this.edgeRight)) {
            crash();
        }
        if (screen.state == 11) {
            // Two digits: 400 frames read 20.
            screen.spriteRenderer.drawNumber(this.challengeTimer / 20, 2, screen.screenWidth - 10, 4, 0);
        } else if (this.lapMessage > 0) {
            // The lap message counts down only here, outside state 11.
            this.lapMessage--;
            screen.drawLapMessage();
        }
    }

    // The trick-landed screen: its result, then back to riding
    public final void drawTrickResult(GameScreen screen) {
        BitmapFontRenderer text = screen.spriteRenderer;
        // sparkleState is 1 only on the first call of each result screen.
        this.sparkleState = this.trickTimer == 0 ? 1 : 0;
        text.drawText(text.commonText, screen.centerX, 20, 1, 15 + screen.cursor.trickIndex);
        text.drawLabel(screen.centerX - 40, screen.screenHeight - 20, 0);
        // Points times streak: 50 points at streak 3 shows 150.
        text.drawNumber(LevelRenderer.trickPoints[screen.cursor.trickIndex] * this.streak, 3, screen.centerX + 30, screen.screenHeight - 20, 2);
        // trickTimer runs 1 to 21, so the screen lasts 21 calls; resetting it lets the next result
        // sparkle again.
        if (++this.trickTimer > 20) {
            this.trickTimer = 0;
            this.landed = false;
            screen.subState = 26;
        }
    }

    // The lap message
    public final void drawLapMessage(GameScreen screen, int timer) {
        BitmapFontRenderer text = screen.spriteRenderer;
        // On the last lap, text 3 alone; otherwise text 2 and the one-based lap number, so lap 1
        // shows 2.
        if (this.lap == LevelRenderer.trackInfo[selectedTrack][0] - 1) {
            text.drawText(text.commonText, screen.centerX, screen.centerY - 30, 1, 3);
        } else {
            text.drawText(text.commonText, screen.centerX - 6, screen.centerY - 30, 1, 2);
            text.drawNumber(this.lap + 1, 1, screen.centerX + 18, screen.centerY - 30, 1);
        }
    }

    public final boolean reachedGoal() {
        return this.lap >= LevelRenderer.trackInfo[selectedTrack][0] || this.timeLeft <= 0;
    }

    // The place from the points against the marks, once
    public final void settlePlace() {
        if (this.locked) {
            return;
        }
        this.locked = true;
        this.place = 4;
        // The scan ends at column 4, so the lowest column met wins: marks 500, 300, 100 in columns
        // 4 to 6 with 350 points give place 2; below every mark leaves 4.
        for (int mark = 6; mark >= 4; mark--) {
            if (this.points >= LevelRenderer.trackInfo[selectedTrack][mark]) {
                this.place = mark - 3;
            }
        }
        this.bonus = this.timeLeft;
        // A place of 3 or better loses if the laps were not all ridden, as when the clock ran out.
        this.outcome = this.lap >= LevelRenderer.trackInfo[selectedTrack][0] && this.place <= 3 ? 0 : 1;
    }

    // Brakes to a stop
    public final void brake(int frame) {
        // One step every third frame: from speed 3, stopping at 9 takes 18 frames.
        if (frame % 3 == 0 && this.speed < 9) {
            this.speed++;
        }
    }

    // Moves a slice of the points and of the time left into the score
    public final void tallyScore(int timer) {
        // Each call moves up to 10 + timer from each pot: timer 5 moves at most 15 from points and
        // 15 from bonus; score ends as their sum.
        int slice = Math.min(this.points, 10 + timer);
        this.points -= slice;
        this.score += slice;
        slice = Math.min(this.bonus, 10 + timer);
        this.bonus -= slice;
        this.score += slice;
    }

    // The challenge

    public final void startChallenge(GameScreen screen) {
        // Road stage 5 and scenery 30; the rival rides first.
        begin(screen, 5, 30);
        this.playersTurn = false;
        this.challengeWon = false;
        this.challengeTimer = CHALLENGE_TIME;
        // Both bars start empty: the rival's in column 5 of its row, the player's in progress[5].
        LevelRenderer.challenges[selectedRival][5] = 0;
        LevelRenderer.progress[5] = 0;
    }

    // The rival's turn: it rides, feeds its trick's combo in the air and fills its bar
    public final void updateRival(GameScreen screen) {
        int[] rival = LevelRenderer.challenges[selectedRival];
        byte[] combo = LevelRenderer.trickCombos[rival[3]];
        // Forced every frame, so the rival always rides at 3.
        this.speed = 3;
        // While in the air with no trick done, one combo entry every third frame; a zero entry or
        // four inputs stop it, so a three-entry combo fills on frames 3, 6 and 9.
        if (screen.cursor.inAir && !this.trickDone && this.inputCount < 4 && combo[this.inputCount] != 0 && screen.frameCounter % 3 == 0) {
            this.inputSequence[this.inputCount] = combo[this.inputCount];
            this.inputCount++;
        }
        if (this.trickDone) {
            // Column 6 is the rival's mark: 2 a frame from 0 reaches 45 in 23 frames.
            rival[5] = Math.min(rival[5] + 2, rival[6]);
        }
        // The turn passes on a full bar or when the clock runs out; column 5 then holds the mark
        // the player must reach in updateChallenge.
        if (rival[5] == rival[6] || this.challengeTimer <= 0) {
            this.playersTurn = true;
            this.speed = 9;
            // trackStep 0 and resetRider start the player's turn from the line.
            this.trackStep = 0;
            this.challengeTimer = CHALLENGE_TIME;
            resetRider(screen.cursor);
            screen.stateTimer = 0;
            screen.subState = 29;
        }
    }

    // The challenge clock; on the player's turn the trick done fills the bar to the rival's mark
    public final void updateChallenge(GameScreen screen, int frame) {
        // The rider moves and the clock runs on both turns; only the player's turn is judged.
        ride(screen.cursor);
        this.challengeTimer--;
        if (!this.playersTurn) {
            return;
        }
        if (this.trickDone) {
            // Rises 2 a frame while a trick is done, up to the rival's bar: a rival at 45 is
            // matched after 23 frames, and a rival bar of 0 is matched on the first such frame.
            LevelRenderer.progress[5] = Math.min(LevelRenderer.progress[5] + 2, LevelRenderer.challenges[selectedRival][5]);
            if (LevelRenderer.progress[5] == LevelRenderer.challenges[selectedRival][5]) {
                endChallenge(true);
            }
        } else if (this.challengeTimer <= 0) {
            endChallenge(false);
        }
    }

    private void endChallenge(boolean won) {
        // Speed 9 stops the rider; sub-state 44 shows the result.
        this.challengeWon = won;
        this.speed = 9;
        this.screen.subState = 44;
    }
}
