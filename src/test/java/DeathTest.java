import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 8: the hero falls at zero health; the failed screen retries or gives up. */
public class DeathTest extends Phone {
    static void die() throws Exception {
        Object hero = Phone.actor(0);
        Phone.call(hero, "takeDamage", Phone.num(hero, "hp"));
        assertEquals("he falls", 1, Phone.num(hero, "nextState"));
        Phone.waitState(Phone.FAILED);
    }

    @Test
    public void confirmRetriesTheStageAndRightSoftGivesUp() throws Exception {
        Phone.play(1, 1);
        die();
        Phone.press(Phone.FIRE);
        assertEquals(Phone.COUNTDOWN, Phone.state());
        Phone.waitState(Phone.PLAY);
        assertEquals(1, Phone.num("GameScreen2", "stage"));
        assertEquals(30, Phone.num(Phone.actor(0), "hp"));
        Phone.waitFor("hits to count", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(Phone.actor(0), "hitDelay") == 0;
            }
        });
        die();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.WORLD_MAP, Phone.state());
    }

    @Test
    public void aHitBelowZeroStillPaintsTheFailedScreenAndRetries() throws Exception {
        Phone.play(1, 1);
        Object hero = Phone.actor(0);
        Phone.set(hero, "hp", 2);
        Phone.set(hero, "hitDelay", 0);
        Phone.call(hero, "takeDamage", 5);
        assertEquals(-3, Phone.num(hero, "hp"));
        Phone.waitState(Phone.FAILED);
        assertNull(Phone.paint(javax.microedition.lcdui.Image.createImage(240, 320)));
        Phone.press(Phone.FIRE);
        assertEquals(Phone.COUNTDOWN, Phone.state());
        Phone.waitState(Phone.PLAY);
        assertEquals(30, Phone.num(Phone.actor(0), "hp"));
    }
}
