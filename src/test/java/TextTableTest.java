/*
 * Checks that formatText fills percent marks with its two values in order and removes any marks
 * left unfilled.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextTableTest {

    @Test
    public void formatTextFillsTwoValuesInOrderSkipsMinusOneAndDropsExtraMarks() {
        assertEquals("STAGE 2 OF 3", TextTable.formatText("STAGE % OF %", 2, 3));
        assertEquals("3-2", TextTable.formatText("%-%", 3, 2));
        assertEquals("LEVEL 4", TextTable.formatText("LEVEL %", 4, -1));
        // The -1 is skipped, so 7 fills the first mark and the second mark vanishes.
        assertEquals("TROOPS 7 ", TextTable.formatText("TROOPS % %", -1, 7));
        assertEquals("12", TextTable.formatText("%%%", 1, 2));
    }
}
