package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void midletStartsAndReachesTheMainMenu() {
        Phone.start();
        assertTrue(RankTable.getStage() > 0);
        Phone.toMainMenu();
        assertEquals(0, RankTable.getCurrentMenu());
        assertEquals(1, RankTable.getScreenMode());
    }
}
