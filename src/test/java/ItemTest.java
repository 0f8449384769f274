/*
 * Checks stage 0 of world 0: item drawing, a type 7 item that breaks the ground and hurts what
 * stands on it, and the signs painted at their place. @Before runs per test, so each test starts
 * from a freshly entered stage with actors 1 to 3 moved away at 0 health. The item rows are the
 * game's own arrays, so changes the game makes are visible to the checks.
 */
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Items, the ground they break, and the level's signs, in stage 0 of world 0. */
public class ItemTest extends Phone {
    Object hero;
    short[][] items;

    @Before
    public void enterStage() throws Exception {
        Phone.play(0, 0);
        hero = Phone.actor(0);
        items = (short[][]) Phone.get("GameScreen2", "itemTable");
        for (int i = 1; i < 4; i++) {
            Phone.place(Phone.actor(i), 300, 300, 0);
        }
    }

    @Test
    public void itemTwentyOneDrawsBothItsFrames() throws Exception {
        assertEquals(21, items[1][0]);
        Image image = Image.createImage(240, 320);
        for (int frame = 0; frame < 2; frame++) {
            // Painting with frameCount at 0 and then at 1 covers both frames. A null result means
            // paint threw nothing.
            Phone.set("GameMIDlet", "frameCount", frame);
            assertNull(Phone.paint(image));
        }
    }

    @Test
    public void aBrokenItemOfTypeSevenBreaksTheGroundAndHurtsWhatStandsThere() throws Exception {
        final short[] item = items[2];
        assertEquals(7, item[0]);
        Object enemy = Phone.actor(1);
        // The enemy stands 2 units inside the item's corner with 20 health. A moveStep of 0 keeps
        // it in place, and the long cooldown keeps it from firing.
        Phone.place(enemy, item[1] + 2, item[2] + 2, 20);
        Phone.set(enemy, "moveStep", 0);
        Phone.set(enemy, "cooldownTimer", 100000);
        // The hero stands 24 units west, facing east from place, with the item in his line of
        // fire.
        Phone.place(hero, item[1] - 24, item[2] + 4, 30);
        Phone.waitFor("shots to break the item", new Phone.Check() {
            public boolean holds() throws Exception {
                // Each pass presses 5 to fire, then sleeps so a frame can run before the item is
                // checked again.
                Phone.press(Phone.KEY_5);
                Thread.sleep(50);
                return item[6] == 0;
            }
        });
        byte[] tiles = (byte[]) Phone.get("Camera", "tiles");
        int rows = ((int[]) Phone.get("Camera", "mapSize"))[1];
        // Tiles are stored column by column, so the cell index is tx * rows + ty. Broken ground
        // carries 0x20.
        assertEquals("the ground under it broke", 0x20, tiles[(item[1] / 8) * rows + item[2] / 8] & 0x20);
        assertTrue("what stood there took 20", Phone.num(enemy, "hp") <= 0);
    }

    @Test
    public void theSignsAreDrawn() throws Exception {
        short[][] signs = (short[][]) Phone.get("GameScreen2", "signTable");
        assertNotNull("the signs load", signs);
        Phone.place(hero, 304, 96, 30);
        Phone.waitFor("the view to settle beside the signs", new Phone.Check() {
            public boolean holds() throws Exception {
                int viewX = Phone.num("Camera", "x");
                Thread.sleep(100);
                // The view counts as settled when x is past 400 and has not moved over 100 ms.
                return viewX > 400 && viewX == Phone.num("Camera", "x");
            }
        });
        Image image = Image.createImage(240, 320);
        assertNull(Phone.paint(image));
        int[] pixel = new int[1];
        // The sign's coordinates minus the view origin give its pixel in the frame. That pixel, 4
        // right and 4 up of the sign's point, must equal the top-left pixel of image 22.
        image.getRGB(pixel, 0, 1, signs[0][1] + 4 - Phone.num("Camera", "x"), signs[0][2] - 4 - Phone.num("Camera", "y"), 1, 1);
        int[] sign = new int[1];
        Image.createImage("/img/22.png").getRGB(sign, 0, 1, 0, 0, 1, 1);
        assertEquals(sign[0], pixel[0]);
    }
}
