/*
 * Loads every shipped resource through the game's own loaders after a launch to the main menu: the
 * images and strings of resources.pak and the eleven level files, checking sizes and rules all
 * levels share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The shipped resources, read through the game's own loaders. */
public class ResourcesTest {

    @Test
    public void pakTextAndEveryLevelFileLoadInTheirLoaders() throws Exception {
        Game game = GameHarness.atMenu(false).game;

        game.openResourceFile("/resources.pak");
        // Startup leaves images[loadStageCount] empty, so this call loads the images from there
        // on.
        game.loadImageRange(Game.loadStageCount, 200);
        for (int i = 2; i < 135; i++) {
            assertNotNull("image " + i, game.images[i]);
        }
        assertEquals(16, game.images[7].getWidth());

        for (int id = 9; id < 141; id++) {
            if (id != 50 && id != 51 && id != 81) {
                assertTrue("string " + id, game.spriteWidth(id) > 0);
            }
        }

        Set<Integer> objectives = new HashSet<Integer>();
        // n 0 loads "/levelm" with multiplayer set; the four distinct objective types match the
        // four objective checks in CampaignTest.
        for (int n = 0; n <= 10; n++) {
            game.multiplayer = n == 0;
            game.loadLevel(n == 0 ? "/levelm" : "/level" + n, (byte) 16, (byte) 16);
            assertEquals(12, game.mapWidth);
            assertTrue(game.unitCount > game.unitsOnMap);
            objectives.add((int) game.objectiveType);
            if (n > 0) {
                assertEquals(-2, game.levelTable[game.levelCount - 1][0]);
                assertTrue(game.teams[1] instanceof UnitAi);
            }
        }
        assertEquals(4, objectives.size());
    }
}
