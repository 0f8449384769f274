/*
 * Checks the map rules behind walking, shooting and sight, the isometric projection round trip,
 * and where a drag clamps the view. JUnit runs the superclass's BeforeClass start before
 * enterStage, so the game is up before the stage loads. One stage load serves all three tests.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The map's rules that walking, shooting, aiming and the camera rest on, in stage 0 of world 1. */
public class CameraTest extends Phone {
    @BeforeClass
    public static void enterStage() throws Exception {
        Phone.play(1, 0);
    }

    static boolean is(String rule, int x, int y) throws Exception {
        // Invokes the named static Camera check on the event thread and unboxes its Boolean
        // result.
        return ((Boolean) Phone.call("Camera", rule, x, y)).booleanValue();
    }

    @Test
    public void eachGroundLetsPassWhatItsTypeAllows() throws Exception {
        assertTrue(is("isFree", 20, 20) && is("isPassable", 20, 20) && is("isClear", 20, 20));
        // 113 and 64 fall in tile (14, 8), since tileOf shifts right by 3.
        int wallX = 14 * 8 + 1, wallY = 8 * 8;
        assertFalse(is("isFree", wallX, wallY) || is("isPassable", wallX, wallY) || is("isClear", wallX, wallY));
        int poolX = 31 * 8, poolY = 9 * 8;
        assertFalse("water stops walking", is("isFree", poolX, poolY));
        assertTrue("but not shots or sight", is("isPassable", poolX, poolY) && is("isClear", poolX, poolY));
        // x -1 fails the bounds check before any tile is read. y 352 must lie at or past the map's
        // rows * 8.
        assertFalse("outside the map nothing holds", is("isFree", -1, 20) || is("isPassable", 20, 44 * 8));
        Object hero = Phone.actor(0);
        // Two frames give the game time to update the box that isFree tests against.
        Phone.frames(2);
        assertFalse("no actor walks into the hero", is("isFree", Phone.num(hero, "posX") + 1, Phone.num(hero, "posY") + 1));
    }

    @Test
    public void theProjectionTurnsBackAndEastIsDownRight() throws Exception {
        int sx = (Integer) Phone.call("Camera", "toScreenX", 100, 60);
        int sy = (Integer) Phone.call("Camera", "toScreenY", 100, 60);
        // With rows R: toScreenX(100, 60) = 40 + 8R and toScreenY = 80. cellX = (40 + 160) >> 1 =
        // 100, and cellY = (160 - 40) >> 1 = 60.
        assertEquals(100, Phone.call("Camera", "cellX", sx, sy));
        assertEquals(60, Phone.call("Camera", "cellY", sx, sy));
        assertTrue((Integer) Phone.call("Camera", "toScreenX", 108, 60) > sx);
        assertTrue((Integer) Phone.call("Camera", "toScreenY", 108, 60) > sy);
        assertTrue("north is down-left", (Integer) Phone.call("Camera", "toScreenX", 100, 68) < sx);
        // The arithmetic shift floors: -3 >> 3 is -1, where -3 / 8 would be 0.
        assertEquals(-1, Phone.call("Camera", "tileOf", -3));
    }

    @Test
    public void aDragPastTheMapsEdgeEndsThereAndTheViewReturns() throws Exception {
        // Slower frames slow the view's return to the hero, so the corner position can still be
        // read after the drag ends.
        Phone.set("GameMIDlet", "frameDelay", 100);
        Phone.call(Phone.game(), "startDrag", 5000, 5000);
        Phone.waitFor("the drag to end at the map's corner", new Phone.Check() {
            public boolean holds() throws Exception {
                return !((Boolean) Phone.get("GameScreen2", "dragging"));
            }
        });
        // viewLeft clamps to (columns + rows) * 8 - 240. Here that is 88 * 8 - 240 = 464, and y is
        // 88 * 4 - 320 = 32. followTarget snaps to the target once a quarter step rounds to 0, so
        // the values are exact.
        assertEquals(88 * 8 - 240, Phone.num("Camera", "x"));
        assertEquals(88 * 4 - 320, Phone.num("Camera", "y"));
        Phone.set("GameMIDlet", "frameDelay", 20);
        Phone.waitFor("the view back on the hero", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num("Camera", "x") < 88 * 8 - 240;
            }
        });
    }
}
