/*
 * Checks the main menu's four entries in one sequence: the cursor wraps both ways, the help pages
 * stop at their ends, the info screen returns on the right soft key, entry 0 opens the world map,
 * and entry 3 ends the MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The main menu's four entries, the help pages and the info screen. */
public class MenuTest extends Phone {
    static int cursor() throws Exception {
        return Phone.num("GameScreen", "menuIndex");
    }

    @Test
    public void entriesWrapAndOpenTheirScreens() throws Exception {
        Phone.toState(Phone.MAIN_MENU);
        Phone.press(Phone.UP);
        // Wrapping from 0 to 3 shows four entries.
        assertEquals("up from the first entry wraps to the last", 3, cursor());
        Phone.press(Phone.DOWN);
        assertEquals(0, cursor());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Phone.HELP, Phone.state());
        Phone.frames(2);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Three presses right from page 0 stop at page 2, so the pages do not wrap.
        assertEquals("three help pages", 2, cursor());
        Phone.press(Phone.LEFT);
        assertEquals(1, cursor());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(Phone.MAIN_MENU, Phone.state());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Phone.INFO, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.MAIN_MENU, Phone.state());

        Phone.press(Phone.FIRE);
        assertEquals("entry 0 opens the world map", Phone.WORLD_MAP, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.MAIN_MENU, Phone.state());

        Phone.press(Phone.UP);
        // Only the key press is sent. The test then waits for GameMIDlet's instance to become
        // null.
        Phone.hold(Phone.FIRE);
        Phone.waitFor("entry 3 exits the MIDlet", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.get("GameMIDlet", "instance") == null;
            }
        });
    }
}
