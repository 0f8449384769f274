/*
 * Walks the world map with progress 1: cursor wrapping, a locked world refusing FIRE, the story
 * card for an open world and the way back, key 5 twice leading to the weapon list, and the right
 * soft key going back to the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The world map, the locked worlds and the story card. */
public class MapTest extends Phone {
    static int selection() throws Exception {
        return Phone.num(Phone.get("GameScreen", "instance"), "selection");
    }

    @Test
    public void picksAnOpenWorldAndGoesOnToTheWeaponList() throws Exception {
        Phone.set("GameScreen2", "progress", 1);
        Phone.toState(Phone.WORLD_MAP);
        Phone.press(Phone.LEFT);
        // Wrapping from 0 to 7 implies eight worlds.
        assertEquals("left from the first world wraps to the last", 7, selection());
        Phone.press(Phone.FIRE);
        // With progress 1, world 7 is past it, so FIRE leaves the state unchanged.
        assertEquals("a world past the progress is locked", Phone.WORLD_MAP, Phone.state());
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        assertEquals(1, selection());
        Phone.press(Phone.FIRE);
        assertEquals(Phone.STORY_CARD, Phone.state());
        assertEquals(1, Phone.num("GameScreen2", "world"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.WORLD_MAP, Phone.state());
        // Two presses of 5 lead from the map to the weapon list.
        Phone.press(Phone.KEY_5);
        Phone.press(Phone.KEY_5);
        assertEquals(Phone.WEAPONS, Phone.state());
        Phone.toState(Phone.WORLD_MAP);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.MAIN_MENU, Phone.state());
    }
}
