/*
 * Checks the in-game menu opened by the right soft key and the pause that follows hiding the
 * canvas. The first test walks the menu in one sequence: entry 0 resumes, the weapon list applies
 * a choice and returns to the menu, help returns on the right soft key, and a final entry leaves
 * to the world map. The second test puts a Form over the canvas and expects play to stay paused,
 * even once the canvas is shown again, until the right soft key resumes it.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The in-game menu, and the pause when the game is hidden. */
public class GameMenuTest extends Phone {
    @Test
    public void theMenuResumesChangesTheWeaponShowsHelpAndLeaves() throws Exception {
        Phone.play(1, 0);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.GAME_MENU, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals("entry 0 resumes", Phone.PLAY, Phone.state());

        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Phone.WEAPONS, Phone.state());
        // The score is raised and two frames pass before the cursor moves, so the pick below is
        // made with it in place.
        Phone.set("GameScreen2", "score", 2500);
        Phone.frames(2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("the choice returns to the menu", Phone.GAME_MENU, Phone.state());
        // After the pick, the hero's attack mode and burst count are already 2 and 2.
        assertEquals("and applies at once", 2, Phone.num(Phone.actor(0), "attackMode"));
        assertEquals(2, Phone.num(Phone.actor(0), "burstCount"));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Phone.HELP, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.GAME_MENU, Phone.state());

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("entry 3 leaves to the world map", Phone.WORLD_MAP, Phone.state());
    }

    @Test
    public void hidingThePlayPausesItAndRightSoftResumes() throws Exception {
        Phone.play(1, 0);
        final javax.microedition.lcdui.Display display = Phone.display.getDisplay();
        final Object canvas = Phone.get("GameScreen", "instance");
        // Making a Form current hides the canvas, which pauses play.
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        Phone.waitState(Phone.PAUSED);
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Phone.frames(3);
        // After three frames on the canvas again, it is still paused and waits for a key.
        Phone.waitState(Phone.PAUSED);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.PLAY, Phone.state());
    }
}
