/*
 * Loads, holds and frees the game's images, road data and progress tables, mostly in static fields
 * that other classes read directly. loadStage is the entry point: stages 0 to 5 fill the image
 * arrays from numbered PNG resources, set up the logo, or parse a road file into per-segment rows.
 * Image arrays are allocated lazily and released by dropping them and calling System.gc. moveLogo
 * places the logo pieces frame by frame, and loadScenery copies two sprite-renderer records.
 * setupBikeTheme can rewrite the colour palette inside each bike PNG, recomputing its CRC, before
 * the image is decoded.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class LevelRenderer {

	/**
     * @category image data
     */
    public LevelRenderer () {
        // Every construction replaces the static arrays progress, raceResults, ownedItems and
        // equipped with zeroed ones, so a second instance wipes any values held there.
        // allocateImages only fills arrays that are still null.
        hudImages = new Image[0xe];
        faceImages = new Image[8];
        sledImages = new Image[3];
        riderImages = new Image[29]; // total 29 frames
        allocateImages();
        // Eight slots, the same as defaultState's length, so resetProgress can copy defaultState
        // in whole.
        progress = new int[8];
        raceResults = new int[11][4];
        // "/img/" is exactly five characters; buildImagePath deletes everything from index 5 on,
        // so this prefix must keep that length.
        imagePathBuffer = new StringBuffer("/img/");
        ownedItems = new int[6];
        equipped = new int[3][2];
        sceneryLayerA = new int[30];
        sceneryLayerB = new int[30];
    }

    /**
     * Only acts once progress[1] is above 8. It makes that value the selected track, undoes the
     * previous boost, records the new track's unboosted marks, and then scales columns 4 to 6 by
     * boostFactor.
     */
    public static void applyBoost() {
		if (progress[1] > 8) {
			syncLevel();
			// restoreMarks must run before saveMarks. If the same track is boosted twice, its row
			// is first put back to the saved values, so saveMarks records unboosted marks and the
			// boost does not compound.
			restoreMarks();
			saveMarks();
			// For track 9 (marks 180, 120, 60) with boostFactor 2, the row becomes 360, 240, 120.
			// With the default boostFactor of 1, the marks are unchanged.
			trackInfo[PlayerState.selectedTrack][4] = trackInfo[PlayerState.selectedTrack][4] * boostFactor;
			trackInfo[PlayerState.selectedTrack][5] = trackInfo[PlayerState.selectedTrack][5] * boostFactor;
			trackInfo[PlayerState.selectedTrack][6] = trackInfo[PlayerState.selectedTrack][6] * boostFactor;
		}
	}

    /**
     * Records the selected track and its columns 4 to 6 so that restoreMarks can undo a later
     * boost.
     */
    private static void saveMarks() {
		// In trackInfo, rows 22, 23 and 24 have a third mark above 800 (840, 1215, 1350), so these
		// tracks are not recorded and savedTrack keeps its earlier value.
		if (trackInfo[PlayerState.selectedTrack][6] <= 800) {
			savedTrack = PlayerState.selectedTrack;
			savedFirstMark = trackInfo[PlayerState.selectedTrack][4];
			savedSecondMark = trackInfo[PlayerState.selectedTrack][5];
			savedThirdMark = trackInfo[PlayerState.selectedTrack][6];
		}
	}

    // Puts back the marks of the track last boosted, so that only one track is boosted at a time
    private static void restoreMarks() {
		trackInfo[savedTrack][4] = savedFirstMark;
		trackInfo[savedTrack][5] = savedSecondMark;
		trackInfo[savedTrack][6] = savedThirdMark;
	}

    /**
     * @category image data
     */
    private static void ensureIntroImages() {
        // Allocates the eight intro slots only on first use or after releaseIntroImages;
        // loadStage(1) then fills them.
        if (menuImages == null)
            menuImages = new Image[8];
    }

    /**
     * @category image data
     */
    public static void releaseIntroImages() {
        // Dropping the array reference lets its images be collected; System.gc is only a request
        // to the VM. A later loadStage(1) reallocates the array through ensureIntroImages.
        if (menuImages != null)
            menuImages = null;
        System.gc();
    }

    /**
     * @category image data
     */
    private static void allocateImages() {
        // Each array is created only when null, so calling this again keeps images that are
        // already loaded. After releaseImages, it rebuilds all seven arrays empty.
        if (flagImages == null)
            flagImages = new Image[4];
        if (guardImages == null)
            guardImages = new Image[4];
        if (markerImages == null)
            markerImages = new Image[4];
        if (bannerImages == null)
            bannerImages = new Image[4];
        if (jumpImages == null)
            jumpImages = new Image[4];
        if (effectImages == null)
            effectImages = new Image[15];
        if (bgImages == null)
            bgImages = new Image[7];
    }

    /**
     * @category image data
     */
    public static void releaseImages() {
        // Nulls all seven in-game image arrays so their images can be collected. loadGameImages
        // reallocates them before reloading.
        if (flagImages != null)
            flagImages = null;
        if (guardImages != null)
            guardImages = null;
        if (markerImages != null)
            markerImages = null;
        if (bannerImages != null)
            bannerImages = null;
        if (jumpImages != null)
            jumpImages = null;
        if (effectImages != null)
            effectImages = null;
        if (bgImages != null)
            bgImages = null;
        System.gc();
    }

    /**
     * @category image data
     */
    private void loadGameImages() {
        // Must come first so that loading also works after releaseImages has nulled the arrays.
        allocateImages();
        loadImageSet(bgImages, "bg");
        loadImageSet(markerImages, "patch");
        loadImageSet(effectImages, "effect");
        loadImageSet(jumpImages, "jump");
        loadImageSet(bannerImages, "flagX");
        loadImageSet(flagImages, "flag");
        loadImageSet(guardImages, "guard");
    }

    /**
     * @category image data
     */
    private static void initOffsets() {
        // Thirteen slots, one per logo piece, matching slots 0 to 0xc filled by loadLogoImages and
        // positioned by moveLogo.
        logoImages = new Image[0xd];
        offsetsX = new int[0xd];
        offsetsY = new int[0xd];
        for (int i = 0; i < 13; i++) {
            // Each piece starts at (-20, -20) until moveLogo assigns it a position for a later
            // frame.
            offsetsX[i] = -20;
            offsetsY[i] = -20;
        }
    }

    /**
     * @category image data
     */
    private static void clearOffsets() {
        // Also drops the logo images, so releaseLogo frees both the images and their positions.
        logoImages = null;
        offsetsX = null;
        offsetsY = null;
        System.gc();
    }

    /**
     * @category image data
     */
    private void loadLogoImages() {
        InputStream inputstream = null;
        try {
            // The whole resource is read into one array sized by available(), and the pieces are
            // then cut from it in memory.
            byte data[] = new byte[(inputstream = getClass().getResourceAsStream("/img/logo.dat")).available()];
            new DataInputStream(inputstream).readFully(data);
            inputstream.close();
            // Each call decodes the bytes at (offset, length) as one image; for example, slot 1
            // uses bytes 176 to 361. Slots 9 and 10 decode the same range, so they show identical
            // images.
            logoImages[0] = Image.createImage(data, 0, 176);
            logoImages[1] = Image.createImage(data, 176, 186);
            logoImages[2] = Image.createImage(data, 828, 178);
            logoImages[3] = Image.createImage(data, 1006, 189);
            logoImages[4] = Image.createImage(data, 1195, 159);
            logoImages[5] = Image.createImage(data, 1354, 152);
            logoImages[6] = Image.createImage(data, 1506, 165);
            logoImages[7] = Image.createImage(data, 1671, 170);
            logoImages[8] = Image.createImage(data, 605, 223);
            logoImages[9] = Image.createImage(data, 2054, 188);
            logoImages[0xa] = Image.createImage(data, 2054, 188);
            logoImages[0xb] = Image.createImage(data, 1841, 213);
            logoImages[0xc] = Image.createImage(data, 362, 243);
            return;
        } catch (Exception ignored) {
            return;
        } finally {
            // Closes the stream even when an exception left it open.
            try {
                if (inputstream != null)
                    inputstream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * @category image data
     */
    private void initLogo() {
        // initOffsets allocates logoImages, so it has to run before loadLogoImages writes into it.
        initOffsets();
        loadLogoImages();
    }

    /**
     * @category image data
     */
    public final void releaseLogo() {
        clearOffsets();
    }


    /**
     * @category image data
     */
    public static void moveLogo(GameScreen screen, int frame) {
        // Keyframe table: each listed frame writes the positions of some pieces relative to the
        // screen centre, and pieces not written keep their last position. Frames not listed change
        // nothing.
        switch (frame) {
            default:
                break;
            case 2:
                // With centerX 88 and centerY 104, frame 2 puts piece 0 at (84, 93).
                offsetsX[0] = screen.centerX - 4;
                offsetsY[0] = screen.centerY - 11;
                break;
            case 3:
                offsetsX[1] = screen.centerX - 13;
                offsetsY[1] = screen.centerY - 5;
                break;
            case 4:
                offsetsX[2] = screen.centerX - 21;
                offsetsY[2] = screen.centerY + 3;
                break;
            case 5:
                offsetsX[3] = screen.centerX - 30;
                offsetsY[3] = screen.centerY + 11;
                break;
            case 8:
                offsetsX[4] = screen.centerX - 15;
                offsetsY[4] = screen.centerY - 12;
                break;
            case 9:
                offsetsX[5] = screen.centerX - 14;
                offsetsY[5] = screen.centerY - 7;
                break;
            case 10:
                offsetsX[6] = screen.centerX - 11;
                offsetsY[6] = screen.centerY - 2;
                break;
            case 11:
                offsetsX[7] = screen.centerX - 4;
                offsetsY[7] = screen.centerY + 4;
                break;
            case 12:
                // Across frames 12 to 16, piece 8 moves up step by step, its y going from
                // centerY+69 to +41, +17, -6, and then staying at -6.
                offsetsX[8] = screen.centerX - 57;
                offsetsY[8] = screen.centerY + 69;
                break;
            case 13:
                offsetsX[8] = screen.centerX - 50;
                offsetsY[8] = screen.centerY + 41;
                offsetsX[9] = screen.centerX - 6;
                offsetsY[9] = screen.centerY - 72;
                break;
            case 14:
                offsetsX[8] = screen.centerX - 44;
                offsetsY[8] = screen.centerY + 17;
                offsetsX[9] = screen.centerX - 12;
                offsetsY[9] = screen.centerY - 43;
                offsetsX[0xa] = screen.centerX - 18;
                offsetsY[0xa] = screen.centerY + 69;
                break;
            case 15:
                offsetsX[8] = screen.centerX - 38;
                offsetsY[8] = screen.centerY - 6;
                offsetsX[9] = screen.centerX - 18;
                offsetsY[9] = screen.centerY - 19;
                offsetsX[0xa] = screen.centerX - 11;
                offsetsY[0xa] = screen.centerY + 41;
                offsetsX[0xb] = screen.centerX + 26;
                offsetsY[0xb] = screen.centerY - 90;
                break;
            case 16:
                offsetsX[8] = screen.centerX - 38;
                offsetsY[8] = screen.centerY - 6;
                offsetsX[9] = screen.centerX - 24;
                offsetsY[9] = screen.centerY - 6;
                offsetsX[0xa] = screen.centerX - 5;
                offsetsY[0xa] = screen.centerY + 17;
                offsetsX[0xb] = screen.centerX + 20;
                offsetsY[0xb] = screen.centerY - 54;
                break;
            case 17:
                offsetsX[9] = screen.centerX - 24;
                offsetsY[9] = screen.centerY - 6;
                offsetsX[0xa] = screen.centerX + 1;
                offsetsY[0xa] = screen.centerY - 6;
                offsetsX[0xb] = screen.centerX + 14;
                offsetsY[0xb] = screen.centerY - 30;
                break;
            case 18:
                offsetsX[0xa] = screen.centerX + 1;
                offsetsY[0xa] = screen.centerY - 6;
                offsetsX[0xb] = screen.centerX + 12;
                offsetsY[0xb] = screen.centerY - 6;
                break;
            case 19:
                offsetsX[0xb] = screen.centerX + 8;
                offsetsY[0xb] = screen.centerY - 6;
                break;
            case 20:
                // Frame 20 places piece 12. Frame 21 moves only its x, from +55 to +29, so its y
                // stays at centerY-6.
                offsetsX[0xc] = screen.centerX + 55;
                offsetsY[0xc] = screen.centerY - 6;
                break;
            case 21:
                offsetsX[0xc] = screen.centerX + 29;
                break;
            case 22:
                // Frames 22, 23 and 34 shift all 13 pieces horizontally and leave y alone; for
                // example, piece 0 goes to centerX-7, then -5, then -4.
                offsetsX[0] = screen.centerX - 7;
                offsetsX[1] = screen.centerX - 16;
                offsetsX[2] = screen.centerX - 24;
                offsetsX[3] = screen.centerX - 33;
                offsetsX[4] = screen.centerX - 18;
                offsetsX[5] = screen.centerX - 17;
                offsetsX[6] = screen.centerX - 14;
                offsetsX[7] = screen.centerX - 7;
                offsetsX[8] = screen.centerX - 41;
                offsetsX[9] = screen.centerX - 27;
                offsetsX[0xa] = screen.centerX - 2;
                offsetsX[0xb] = screen.centerX + 5;
                offsetsX[0xc] = screen.centerX + 18;
                break;
            case 23:
                offsetsX[0] = screen.centerX - 5;
                offsetsX[1] = screen.centerX - 14;
                offsetsX[2] = screen.centerX - 22;
                offsetsX[3] = screen.centerX - 31;
                offsetsX[4] = screen.centerX - 16;
                offsetsX[5] = screen.centerX - 15;
                offsetsX[6] = screen.centerX - 12;
                offsetsX[7] = screen.centerX - 5;
                offsetsX[8] = screen.centerX - 39;
                offsetsX[9] = screen.centerX - 25;
                offsetsX[0xa] = screen.centerX;
                offsetsX[0xb] = screen.centerX + 7;
                offsetsX[0xc] = screen.centerX + 20;
                break;
            case 34:
                offsetsX[0] = screen.centerX - 4;
                offsetsX[1] = screen.centerX - 13;
                offsetsX[2] = screen.centerX - 21;
                offsetsX[3] = screen.centerX - 30;
                offsetsX[4] = screen.centerX - 15;
                offsetsX[5] = screen.centerX - 14;
                offsetsX[6] = screen.centerX - 11;
                offsetsX[7] = screen.centerX - 4;
                offsetsX[8] = screen.centerX - 37;
                offsetsX[9] = screen.centerX - 23;
                offsetsX[0xa] = screen.centerX + 1;
                offsetsX[0xb] = screen.centerX + 8;
                offsetsX[0xc] = screen.centerX + 21;
                break;
        }

    }

    /**
     * @category image data
     */
    private void loadImageSet(Image images[], String prefix) {
        // Fills every slot of the given array from /img/<prefix>_<n>.png, where n runs from 0 to
        // length-1.
        int count = images.length;
        // index is an instance field shared with parseRoadData, so these two loops must not run
        // inside one another.
        for (index = 0; index < count; index++) {
            try {
                // bg frames 1 and 2 are not loaded
                if (!prefix.equals("bg") || index != 1 && index != 2)
                    images[index] = Image.createImage(buildImagePath(prefix, index));
            } catch (IOException ioexception) {
                // An IOException leaves that slot as it was (null if never loaded), and the loop
                // goes on to the next one. Other exceptions are not caught here.
                ioexception.printStackTrace();
            }
        }

    }

    /**
     * @category image data
     */
    private String buildImagePath(String prefix, int number) {
        // Reuses one buffer: everything after "/img/" is cut off and the new name appended, so
        // ("flag", 2) gives "/img/flag_2.png". The returned String is a separate copy, so the next
        // call does not change it.
        imagePathBuffer.delete(5, imagePathBuffer.length());
        imagePathBuffer.append(prefix);
        imagePathBuffer.append("_");
        imagePathBuffer.append(number);
        imagePathBuffer.append(".png");
        return imagePathBuffer.toString();
    }

    /**
     * Reads a whole classpath resource into an array sized by available(). If opening fails, null
     * is returned; if reading fails after allocation, the array is returned as far as it was
     * filled.
     */
    private byte[] readResource(String path) {
        byte data[] = null;
        try {
            InputStream inputstream;
            data = new byte[(inputstream = getClass().getResourceAsStream(path)).available()];
            new DataInputStream(inputstream).readFully(data);
            inputstream.close();
        } catch (Exception ex) {
        }
        return data;
    }

    private void loadRoadFile(int road) {
        // Road 3, for example, reads "/data/road3.txt".
        parseRoadData((new StringBuffer()).append("/data/road").append(road).append(".txt").toString());
    }

    /**
     * Turns the file into rows of four bytes, one row per segment, and replaces any previous
     * trackData.
     */
    private void parseRoadData(String path) {
        byte data[] = readResource(path);
        // Integer division drops up to three trailing bytes that do not form a whole segment.
        int segments = data.length / 4;
        // 100 bytes give 25 segments and a trackLength of 10; the last 15 segments are not counted
        // in the length.
        trackLength = segments - 15;
        if (trackData != null)
            trackData = null;
        trackData = new int[segments][4];
        // Bytes are copied with their sign, so each stored value lies in -128..127.
        for (index = 0; index < segments; index++) {
            for (column = 0; column < 4; column++)
                trackData[index][column] = data[index * 4 + column];

        }

    }

    /**
     * @category load data
     */
    public final void loadStage(int stage) {
        // Stage numbers select which resources to load; any other value does nothing.
        switch (stage) {
            default:
                break;

            case 0:
                // Logo setup comes together with the HUD images ("ui"), filling all 14 hudImages
                // slots.
                initLogo();
                loadImageSet(hudImages, "ui");
                break;

            case 1:
                ensureIntroImages();
                loadImageSet(menuImages, "intro");
                break;

            case 2:
                loadImageSet(riderImages, "bike");
                loadImageSet(faceImages, "face");
                loadImageSet(sledImages, "icon");
                break;

            case 3:
                loadGameImages();
                break;

            case 4: //load road
                // Reads the road for PlayerState.selectedTrack, so the track must be selected (for
                // example by syncLevel) before this stage.
                loadRoadFile(PlayerState.selectedTrack);
                break;

            case 5: //load road
                // Stage 5 always loads road file 30, whatever track is selected.
                loadRoadFile(30);
                break;
        }
    }


    public static void syncLevel() {
        // Makes the selected track follow progress[1]; applyBoost calls this before it touches
        // trackInfo.
        PlayerState.selectedTrack = progress[1];
    }

    public static void updateBoostFactor() {

        // Has an effect only when progress[1] is 11 or more. progress[0] values 0 to 1 give a
        // factor of 2, 2 to 3 give 3, and 4 to 7 give 4.
        if (progress[1] >= 11) {
            switch (progress[0]) {
                case 0:
                case 1:
                    boostFactor = 2;
                    break;

                case 2:
                case 3:
                    boostFactor = 3;
                    break;

                case 4:
                case 5:
                    boostFactor = 4;
                    break;

                case 6:
                case 7:
                    boostFactor = 4;
                    break;

                default:
                    // Any other progress[0] returns and keeps the current factor, which starts at
                    // 1.
                    return;
            }
        }
    }

    // A new game: the default progress and no items
    public static void resetProgress() {
        // progress is allocated only by the constructor, so an instance must exist before this is
        // called.
        System.arraycopy(defaultState, 0, progress, 0, defaultState.length);
        resetItems();
    }

    public static void resetItems() {
        // Zeroes both values of each of the three equipped pairs, then all six owned items.
        for (int i = 0; i < 3; i++) {
            equipped[i][0] = 0;
            equipped[i][1] = 0;
        }
        for (int i = 0; i < 6; i++)
            ownedItems[i] = 0;
    }

    public final void loadScenery(GameScreen screen, int stage) {
        // Stages come in groups of four that share one pair of records: 1 to 4 use 0x64 and 0x65,
        // 5 to 8 use 0x66 and 0x67, and so on.
        int record = 0;
        switch (stage) {
            default:
                // Stage 0, stages above 27 and stages 25 to 27 all use the last pair, 0x70 and
                // 0x71.
                record = 0x70;
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                record = 0x64;
                break;

            case 5:
            case 6:
            case 7:
            case 8:
                record = 0x66;
                break;

            case 9:
            case 10:
            case 11:
            case 12:
                record = 0x68;
                break;

            case 13:
            case 14:
            case 15:
            case 16:
                record = 0x6a;
                break;

            case 17:
            case 18:
            case 19:
            case 20:
                record = 0x6c;
                break;

            case 21:
            case 22:
            case 23:
            case 24:
                record = 0x6e;
                break;

            case 25:
            case 26:
            case 27:
                record = 0x70;
                break;
        }
        // Each record's values are copied right after seeking, because the second seek reuses the
        // same values array. The values must fit in the 30 slots of each layer.
        screen.spriteRenderer.seekRecord(record);
        System.arraycopy(screen.spriteRenderer.values, 0, sceneryLayerA, 0, screen.spriteRenderer.values.length);
        screen.spriteRenderer.seekRecord(record + 1);
        System.arraycopy(screen.spriteRenderer.values, 0, sceneryLayerB, 0, screen.spriteRenderer.values.length);
    }

    /**
     * @category image data
     */
    public final void setupBikeTheme(GameScreen screen, int mode) {
        // A capacity of 3 matches the three entries added by either mode.
        initPalette(3);
        switch (mode) {
            default:
                break;

            case 0:
                // Mode 0 maps the three fixed RGB values to the screen's colours, and mode 1 maps
                // them back. Any other mode adds no entry, so pendingCount stays 0 and the frames
                // load unchanged.
                addPaletteEntry(5975058, screen.backgroundColor);
                addPaletteEntry(11872266, screen.highlightColor);
                addPaletteEntry(16729651, screen.accentColor);
                break;

            case 1:
                addPaletteEntry(screen.backgroundColor, 5975058);
                addPaletteEntry(screen.highlightColor, 11872266);
                addPaletteEntry(screen.accentColor, 16729651);
                break;
        }
        // The 29 frames match the size of riderImages. The counter lives in screen.loopIndex, so
        // that field holds 29 afterwards.
        for (screen.loopIndex = 0; screen.loopIndex < 29; screen.loopIndex++) {
            byte data[] = readResource((new StringBuffer()).append("/img/bike_").append(screen.loopIndex).append(".png").toString());
            // The bytes are patched before createImage, because the decoded image cannot be
            // recoloured afterwards.
            if (pendingCount > 0)
                recolorPng(data);
            riderImages[screen.loopIndex] = Image.createImage(data, 0, data.length);
        }

        // Frees the colour map and the CRC table once all frames are decoded.
        clearPalette();
    }


    /**
     * PNG color replacement utility
     */
   
    public int paletteSize;

    /**
     * Colours to find, as 24-bit RGB; this is parallel to pendingColorValues, with entries 0 to
     * pendingCount-1 in use.
     */
    public int pendingColorKeys[];

    public int pendingColorValues[];

    /**
     * Number of entries added since the last clearPalette; also the next free slot.
     */
    public int pendingCount;

    /**
     * Lookup table for the byte-wise CRC-32 that PNG requires on each chunk.
     */
    public int crcTable[];

    /**
     * clearPalette nulls crcTable, so the table has to be built after it.
     */
    private void initPalette(int size) {
        paletteSize = size;
        clearPalette();
        buildCrcTable();
    }

    /**
     * The arrays are allocated on the first entry with the capacity set by initPalette; adding
     * more than paletteSize entries runs past their end.
     */
    private void addPaletteEntry(int from, int to) {
        if (pendingColorKeys == null) {
            pendingColorKeys = new int[paletteSize];
            pendingColorValues = new int[paletteSize];
        }
        pendingColorKeys[pendingCount] = from;
        pendingColorValues[pendingCount++] = to;
    }

    private void clearPalette() {
        pendingColorKeys = null;
        pendingColorValues = null;
        pendingCount = 0;
        crcTable = null;
    }

    /**
     * @category image data
     */
    private void recolorPng(byte data[]) {
        int offset = findChunk(data, "PLTE");
        int palette = offset;
        // The four bytes before the chunk type "PLTE" are its data length, and every three bytes
        // of data are one entry. For example, with 16 entries the length is 48, the CRC covers 52
        // bytes starting at the type, and it is written at palette+52.
        int entries = readBigEndianInt(data, offset - 4) / 3;
        offset += 4;
        for (int entry = 0; entry < entries; entry++) {
            // Four bytes are read and the lowest one is shifted out, leaving the entry's RGB;
            // bytes 12 34 56 xx give 0x123456.
            int color = readBigEndianInt(data, offset) >>> 8;
            for (int key = 0; key < pendingCount; key++)
                if (color == pendingColorKeys[key]) {
                    // Only the first matching key is applied, then the inner loop stops.
                    data[offset] = (byte) (pendingColorValues[key] >>> 16 & 0xff);
                    data[offset + 1] = (byte) (pendingColorValues[key] >>> 8 & 0xff);
                    data[offset + 2] = (byte) (pendingColorValues[key] & 0xff);
                    break;
                }

            offset += 3;
        }

        // rewrite the PLTE chunk CRC after the palette data
        writeBigEndianInt(data, palette + entries * 3 + 4, computeCrc(data, palette, entries * 3 + 4));
    }

    private static int readBigEndianInt(byte data[], int i) {
        // Bytes 00 00 00 30 read as 48. Masking with 0xff stops negative bytes from
        // sign-extending.
        return ((data[i] & 0xff) << 24) + ((data[i + 1] & 0xff) << 16) + ((data[i + 2] & 0xff) << 8)
                + (data[i + 3] & 0xff);
    }

    private static void writeBigEndianInt(byte data[], int offset, int value) {
        // Writes the most significant byte first, the byte order PNG uses; 48 becomes 00 00 00 30.
        data[offset + 3] = (byte) (value & 0xff);
        data[offset + 2] = (byte) (value >> 8 & 0xff);
        data[offset + 1] = (byte) (value >> 16 & 0xff);
        data[offset + 0] = (byte) (value >> 24 & 0xff);
    }

    private int findChunk(byte data[], String name) {
        // Returns the first place where the name's bytes appear anywhere in the data, not only at
        // chunk boundaries.
        return indexOfBytes(data, name.getBytes());
    }

    private static int indexOfBytes(byte data[], byte pattern[]) {
        // Tries each start position in turn, growing the match one byte at a time, and returns the
        // first full match; returns -1 when there is none.
        for (int i = 0; i < data.length; i++) {
            int j = 0;
            while (data[i + j] == pattern[j]) {
                j++;
                if (j == pattern.length)
                    return i;
            }
        }

        return -1;
    }

    private void buildCrcTable() {
        // The standard CRC-32 table built with the reflected polynomial 0xedb88320: each entry is
        // its index, run through eight shift-and-xor steps.
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++)
                if ((c & 1) == 1)
                    c = 0xedb88320 ^ c >>> 1;
                else
                    c >>>= 1;

            crcTable[n] = c;
        }

    }

    private int updateCrc(int crc, byte data[], int offset, int length) {
        int value = crc;
        // Sign extension of the byte only touches the high bits, which & 0xff removes, so negative
        // bytes give the right table index.
        for (int i = 0; i < length; i++)
            value = crcTable[(value ^ data[i + offset]) & 0xff] ^ value >>> 8;

        return value;
    }

    private int computeCrc(byte data[], int offset, int length) {
        // Starts with all bits set and inverts the result, as CRC-32 requires; this is the value
        // stored after each PNG chunk.
        return ~updateCrc(-1, data, offset, length);
    }

    /**
     * Holds "/img/" followed by the last path built by buildImagePath.
     */
    public StringBuffer imagePathBuffer;

	/**
	 * @category image
	 */
    public static Image hudImages[];

	/**
	 * @category image
	 */
    public static Image riderImages[];

	/**
	 * @category image
	 */
    public static Image faceImages[];

	/**
	 * @category image
	 */
    public static Image bannerImages[];

	/**
	 * @category image
	 */
    public static Image flagImages[];

	/**
	 * @category image
	 */
    public static Image guardImages[];

	/**
	 * @category image
	 */
    public static Image jumpImages[];

	/**
	 * @category image
	 */
    public static Image markerImages[];

	/**
	 * @category image
	 */
    public static Image effectImages[];

	/**
	 * @category image
	 */
    public static Image bgImages[];

	/**
	 * @category image
	 */
    public static Image sledImages[];

	/**
	 * @category image
	 */
    public static Image menuImages[];

	/**
	 * @category image
	 */
    public static Image logoImages[];

    /**
     * X positions of the 13 logo pieces, set by initOffsets and moveLogo; null after clearOffsets.
     */
    public static int offsetsX[];

    public static int offsetsY[];

    /**
     * Ten pairs of values, with a first pair of zeros.
     */
    public static int upgradeStats[][] = {
	    {
	        0, 0
	    }, {
	        2, 2000
	    }, {
	        3, 4000
	    }, {
	        4, 8000
	    }, {
	        1, 110
	    }, {
	        2, 150
	    }, {
	        3, 200
	    }, {
	        1, 3000
	    }, {
	        2, 5000
	    }, {
	        3, 7000
	    }
	};

    /**
     * Nine rows of eight values each.
     */
    public static int challenges[][] = {
	    {
	        2, 0, 1, 0, 100, 0, 40, 0
	    }, {
	        3, 0, 1, 1, 100, 0, 45, 200
	    }, {
	        4, 0, 1, 2, 100, 0, 50, 500
	    }, {
	        5, 0, 1, 3, 150, 0, 60, 800
	    }, {
	        0, 0, 1, 4, 150, 0, 70, 1000
	    }, {
	        1, 0, 1, 5, 150, 0, 80, 1500
	    }, {
	        6, 0, 1, 6, 200, 0, 100, 3000
	    }, {
	        7, 0, 1, 7, 200, 0, 100, 4000
	    }, {
	        4, 0, 1, 8, 200, 0, 100, 5000
	    }
	};

    /**
     * Eight values. Index 1 selects the track in syncLevel and gates the boost, and index 0
     * chooses boostFactor.
     */
    public static int progress[];

    /**
     * Copied into progress by resetProgress, so progress[1] starts at 1 and progress[0] starts at
     * 0.
     */
    public static int defaultState[] = {
	    0, 1, 1, 2, 200, 0, 100, 500
	};

    /**
     * Eleven values rising from 10 to 60 in steps of 5.
     */
    public static int trickPoints[] = {
	    10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 
	    60
	};

    /**
     * Nine rows of four bytes; each row has two or three nonzero values followed by zeros.
     */
    public static byte trickCombos[][] = {
	    {
	        -59, -60, -60, 0
	    }, {
	        -59, -59, -59, 0
	    }, {
	        -59, -62, 0, 0
	    }, {
	        -62, -61, -60, 0
	    }, {
	        -62, -62, -60, 0
	    }, {
	        -60, -59, -59, 0
	    }, {
	        -60, -60, -60, 0
	    }, {
	        -60, -61, -62, 0
	    }, {
	        -61, -62, 0, 0
	    }
	};

    /**
     * Rows 1 to 27 hold their own number in column 1. Columns 4 to 6 are the marks scaled by
     * applyBoost, and column 7 goes up by one every four rows, like the stage groups in
     * loadScenery.
     */
    public static int trackInfo[][] = {
	    {
	        1, 0, 0, 0, 0, 0, 0, 0
	    }, {
	        2, 1, 1300, 1200, 60, 40, 20, 0
	    }, {
	        2, 2, 1250, 1200, 180, 120, 60, 0
	    }, {
	        2, 3, 1400, 1200, 375, 250, 125, 0
	    }, {
	        2, 4, 1420, 1200, 450, 300, 150, 0
	    }, {
	        2, 5, 1300, 1200, 120, 80, 40, 1
	    }, {
	        2, 6, 1280, 1200, 360, 240, 120, 1
	    }, {
	        2, 7, 1400, 1200, 750, 500, 250, 1
	    }, {
	        2, 8, 1400, 1200, 900, 600, 300, 1
	    }, {
	        2, 9, 1300, 1200, 180, 120, 60, 2
	    }, {
	        2, 10, 1280, 1200, 540, 360, 180, 2
	    }, {
	        2, 11, 1400, 1200, 1125, 750, 375, 2
	    }, {
	        2, 12, 1400, 1200, 1350, 900, 450, 2
	    }, {
	        2, 13, 1300, 1200, 300, 200, 100, 3
	    }, {
	        2, 14, 1280, 1200, 900, 600, 300, 3
	    }, {
	        2, 15, 1400, 1200, 1875, 1250, 625, 3
	    }, {
	        2, 16, 1400, 1200, 2250, 1500, 750, 3
	    }, {
	        2, 17, 1470, 1200, 735, 490, 245, 4
	    }, {
	        2, 18, 1420, 1200, 840, 560, 280, 4
	    }, {
	        2, 19, 1350, 1200, 1215, 810, 405, 4
	    }, {
	        2, 20, 1380, 1200, 1350, 900, 450, 4
	    }, {
	        2, 21, 1550, 1200, 2205, 1470, 735, 5
	    }, {
	        2, 22, 1550, 1200, 2520, 1680, 840, 5
	    }, {
	        2, 23, 1350, 1200, 3645, 2430, 1215, 5
	    }, {
	        2, 24, 1380, 1200, 4050, 2700, 1350, 5
	    }, {
	        2, 25, 1440, 1200, 1800, 1200, 600, 6
	    }, {
	        2, 26, 1440, 1200, 1900, 1300, 700, 6
	    }, {
	        2, 27, 1420, 1200, 1950, 1400, 800, 6
	    }
	};

    /**
     * Six slots, all zeroed by resetItems.
     */
    public static int ownedItems[];

    /**
     * Three pairs, all zeroed by resetItems.
     */
    public static int equipped[][];

    /**
     * One row of four signed byte values per road segment, replaced on each road load.
     */
    public static int trackData[][];

    public static int raceResults[][];

    public int sceneryLayerA[];

    public int sceneryLayerB[];

    /**
     * Segment count of the loaded road minus 15.
     */
    public int trackLength;
    /**
     * Loop counter shared by loadImageSet and parseRoadData.
     */
    private int index;
    private int column;

    public static int unlockedCount;

    // the item last sold in the shop
    public static int lastSold;

    // the track whose marks savedFirstMark, savedSecondMark and savedThirdMark hold; row 0's marks are 0 like them
    public static int savedTrack;

    /**
     * Saved marks start at 0, like the marks in trackInfo row 0.
     */
    public static int savedFirstMark;

    public static int savedSecondMark;

    public static int savedThirdMark;
    /**
     * Multiplier for applyBoost; it stays 1 until updateBoostFactor changes it.
     */
    public static int boostFactor = 1;

}
