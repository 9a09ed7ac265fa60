/*
 * Loads each of the six language files through the game's reader and checks four things per file:
 * the whole file fits under 9000 bytes and is read completely, every listed text record yields its
 * expected row count, every listed page wraps to a line count within its screen's limit, and
 * scenery records 100 to 105 and 112 to 113 hold whole triples of values. Each failure message
 * names the file and the record or page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

// The six language files, each read by the game's own reader
public class LanguagesIT {
    // Each text record and the rows GameScreen draws from it
    private static final int[][] RECORDS = { { 0, 26 }, { 1, 7 }, { 2, 7 }, { 3, 9 }, { 4, 12 }, { 5, 7 }, { 6, 11 }, { 7, 3 }, { 8, 3 },
            { 9, 7 }, { 11, 8 }, { 12, 9 }, { 14, 2 }, { 15, 6 }, { 16, 11 }, { 17, 6 }, { 18, 7 }, { 20, 5 }, { 21, 4 }, { 22, 5 },
            { 23, 4 }, { 39, 7 }, { 71, 6 }, { 77, 24 } };

    // Each page and the most lines its screen shows where it cannot scroll
    private static final int[][] PAGES = { { 19, 4 }, { 24, 50 }, { 25, 50 }, { 26, 50 }, { 27, 4 }, { 28, 4 }, { 29, 4 }, { 31, 6 }, { 32, 6 },
            { 33, 6 }, { 34, 6 }, { 35, 6 }, { 36, 6 }, { 37, 6 }, { 38, 6 }, { 40, 50 }, { 70, 3 }, { 72, 2 }, { 80, 50 }, { 81, 50 }, { 82, 50 },
            { 83, 50 }, { 84, 50 }, { 85, 50 }, { 86, 50 }, { 87, 50 }, { 90, 50 }, { 91, 50 }, { 92, 50 }, { 93, 50 }, { 94, 50 }, { 95, 50 },
            { 96, 50 }, { 97, 50 } };

    @Test
    public void everyLanguageFileHoldsEveryRecordAndFitsTheReadersBuffer() throws Exception {
        // Thirty row slots, more than the 26 that record 0 fills, the largest count listed.
        byte[][] rows = new byte[30][];
        for (int language = 1; language <= 6; language++) {
            String name = "uiTitle" + language;
            Object reader = Game.reader(language);
            int missing = Game.num(reader, "missingValue");
            // The file is measured on disk so that the reader's dataLength can be compared with
            // it; equal values mean the reader read the file to its end.
            long size = new File("src/main/resources/data/" + name + ".txt").length();
            assertTrue(name, size < 9000);
            assertEquals(name + " read whole", size, Game.num(reader, "dataLength"));
            for (int[] record : RECORDS) {
                assertEquals(name + " record " + record[0], record[1], Game.call(reader, "loadText", rows, record[0]));
            }
            for (int[] page : PAGES) {
                // The same 21 is passed here as in the page-wrapping tests, where it gives lines
                // of at most 20 characters.
                int lines = (Integer) Game.call(reader, "loadPage", page[0], 21);
                assertTrue(name + " page " + page[0] + ": " + lines, lines > 0 && lines <= page[1]);
            }
            for (int scenery = 100; scenery <= 113; scenery++) {
                if (scenery > 105 && scenery < 112) {
                    continue;
                }
                // seekRecord fills values, and missingValue marks where the list ends, so count is
                // the number of values read; nine triples give 27, the most allowed.
                Game.call(reader, "seekRecord", scenery);
                int[] values = (int[]) Game.get(reader, "values");
                int count = 0;
                while (values[count] != missing) {
                    count++;
                }
                assertTrue(name + " scenery " + scenery, count > 0 && count % 3 == 0 && count <= 27);
            }
        }
    }
}
