/*
 * Checks that damage past the hero's health makes him fall and the failed screen appears, that
 * FIRE there restarts the same stage through the countdown with 30 health, and that the right soft
 * key returns to the world map.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The hero falls at zero health or below; the failed screen retries or gives up. */
public class DeathTest extends Phone {
    static void die(int damage) throws Exception {
        Object hero = Phone.actor(0);
        Phone.call(hero, "takeDamage", damage);
        // A nextState of 1 is what the game sets when he falls.
        assertEquals("he falls", 1, Phone.num(hero, "nextState"));
        Phone.waitState(Phone.FAILED);
    }

    @Test
    public void confirmRetriesTheStageAndRightSoftGivesUp() throws Exception {
        Phone.play(1, 1);
        Phone.set(Phone.actor(0), "hp", 2);
        die(5);
        // 2 - 5 = -3, so health is not clamped at zero.
        assertEquals("a hit can take him below zero", -3, Phone.num(Phone.actor(0), "hp"));
        // paint hands back null when nothing was thrown.
        assertNull("and the failed screen still paints", Phone.paint(javax.microedition.lcdui.Image.createImage(240, 320)));
        Phone.press(Phone.FIRE);
        assertEquals(Phone.COUNTDOWN, Phone.state());
        Phone.waitState(Phone.PLAY);
        assertEquals(1, Phone.num("GameScreen2", "stage"));
        assertEquals(30, Phone.num(Phone.actor(0), "hp"));
        // Until hitDelay returns to 0 a second hit would not count, so the second death waits for
        // it.
        Phone.waitFor("hits to count", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(Phone.actor(0), "hitDelay") == 0;
            }
        });
        die(30);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.WORLD_MAP, Phone.state());
    }
}
