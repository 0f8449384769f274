/*
 * Walks the menus into a stage and checks what loads: the weapon list refuses a locked entry until
 * the score reaches 500, then world 0 stage 0 loads with its map, actors and tables. The second
 * test turns the dialogue pages with fire and follows the camera from the goal back to the hero.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The weapon list, the loading countdown and the stage's dialogue. */
public class StageTest extends Phone {
    @Test
    public void aLockedWeaponIsRefusedAndAnOpenOneLoadsTheStage() throws Exception {
        Phone.set("GameScreen2", "score", 0);
        Phone.set("GameScreen2", "world", 0);
        Phone.set("GameScreen2", "stage", 0);
        Phone.toState(Phone.STORY_CARD);
        Phone.press(Phone.FIRE);
        assertEquals(Phone.WEAPONS, Phone.state());
        Phone.frames(2);
        // Down moves to entry 1, which a score of 0 leaves locked.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("entry 1 is locked below 500", Phone.WEAPONS, Phone.state());
        // At 500 entry 1 opens; the cursor is still on it, so one fire picks it.
        Phone.set("GameScreen2", "score", 500);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        assertEquals(Phone.COUNTDOWN, Phone.state());
        assertEquals(1, Phone.num("GameScreen2", "weaponLevel"));
        Phone.waitState(Phone.REVEAL);
        assertEquals(44, ((int[]) Phone.get("Camera", "mapSize"))[0]);
        assertEquals(4, ((Object[]) Phone.get("GameScreen2", "actors")).length);
        assertEquals("the hero comes first", 0, Phone.num(Phone.actor(0), "type"));
        // The hero's attackMode follows the chosen weapon level, 1.
        assertEquals(1, Phone.num(Phone.actor(0), "attackMode"));
        assertEquals(3, ((short[][]) Phone.get("GameScreen2", "itemTable")).length);
        assertEquals(1, ((short[][]) Phone.get("GameScreen2", "boardTable")).length);
        assertEquals(2, ((Vector) Phone.get("GameScreen2", "pickups")).size());
        assertEquals("the level's signs load", 2, ((short[][]) Phone.get("GameScreen2", "signTable")).length);
    }

    @Test
    public void theDialogueTurnsItsPagesThenPlayStarts() throws Exception {
        Phone.set("GameScreen2", "world", 1);
        Phone.set("GameScreen2", "stage", 0);
        Phone.toState(Phone.COUNTDOWN);
        Phone.waitState(Phone.DIALOGUE);
        Phone.set("GameMIDlet", "frameDelay", 100); // the page must not fill on its own before the press
        String line = (String) Phone.get("GameScreen", "currentLine");
        assertTrue(line.length() > 32);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        // A page is 16 characters: the first fire fills it to 16 and the second moves its start to
        // 16, so a line over 32 characters needs at least three pages.
        assertEquals("fire completes the page", 16, Phone.num("GameScreen", "lineEnd"));
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        assertEquals("the next press turns it", 16, Phone.num("GameScreen", "lineStart"));
        // Frames run faster again for the rest of the text.
        Phone.set("GameMIDlet", "frameDelay", 20);
        while (Phone.state() == Phone.DIALOGUE) {
            Phone.press(Phone.FIRE);
            Phone.frames(1);
        }
        assertEquals(Phone.PLAY, Phone.state());
        assertTrue("the camera first shows the goal", (Boolean) Phone.get("GameScreen2", "dragging"));
        Phone.waitFor("the camera back on the hero", new Phone.Check() {
            public boolean holds() throws Exception {
                return !((Boolean) Phone.get("GameScreen2", "dragging"));
            }
        });
        int heroY = Phone.num(Phone.actor(0), "screenY");
        Phone.frames(30);
        int viewY = Phone.num("Camera", "y");
        // After 30 frames the hero's screenY lies inside the 320-pixel tall view that starts at
        // the camera's y.
        assertTrue(heroY > viewY && heroY < viewY + 320);
    }
}
