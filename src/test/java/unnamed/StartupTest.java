/*
 * Checks that a static Phone.start() call leaves RankTable's stage greater than zero.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void midletStartsAndLeavesStageZero() {
        Phone.start();
        assertTrue(RankTable.getStage() > 0);
    }
}
