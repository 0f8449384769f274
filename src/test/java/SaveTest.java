/*
 * Clears world 0 with a score of 600, then wipes progress, score and the weapon flags in memory
 * and checks that fire on the main menu brings them back from the save. The world must be cleared
 * before the wipe, or there is nothing saved to load.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Progress, score and the unlocked weapons are saved and loaded again. */
public class SaveTest extends Phone {
    @Test
    public void clearingAWorldSavesWhatTheMainMenuLoads() throws Exception {
        Phone.set("GameScreen2", "score", 600);
        Phone.toState(Phone.WEAPONS);
        Phone.frames(2);
        Phone.play(0, 0);
        short[] goal = ((short[][][]) Phone.get("GameScreen2", "goalBoxes"))[0][0];
        Phone.place(Phone.actor(0), goal[0] + 2, goal[1] + 2, 30);
        Phone.press(Phone.KEY_5);
        Phone.waitState(Phone.WORLD_MAP);

        Phone.set("GameScreen2", "progress", 0);
        Phone.set("GameScreen2", "score", 0);
        Phone.set("GameScreen2", "saveFlags", new byte[]{1, 0, 0, 0});
        Phone.toState(Phone.MAIN_MENU);
        Phone.press(Phone.FIRE);
        assertEquals(Phone.WORLD_MAP, Phone.state());
        assertEquals(1, Phone.num("GameScreen2", "progress"));
        assertEquals(600, Phone.num("GameScreen2", "score"));
        // 600 is at or above 500, so flag 1 comes back set.
        assertEquals("the weapon unlocked at 500", 1, ((byte[]) Phone.get("GameScreen2", "saveFlags"))[1]);
    }
}
