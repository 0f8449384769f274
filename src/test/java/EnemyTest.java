/*
 * Checks each enemy type's behaviour by isolating one actor with the hero and waiting for a
 * visible effect: a move, damage, or an entry in the bullets or projectiles lists. alone must run
 * first. It enters the stage, moves every other actor to (300, 300) with 0 health, and parks the
 * hero at (64, 128) with 30 health and a cooldown too long for him to fire. The helpers poll the
 * game state through Phone.waitFor until the effect appears or the wait times out.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each enemy type acts as its code says. */
public class EnemyTest extends Phone {
    Object hero;

    /** Enters the stage and leaves the hero, who holds his fire, alone with actor i. */
    Object alone(int world, int stage, int i) throws Exception {
        Phone.play(world, stage);
        hero = Phone.actor(0);
        Object[] actors = (Object[]) Phone.get("GameScreen2", "actors");
        for (int j = 1; j < actors.length; j++) {
            if (j != i) {
                // place also sets hp, here to 0, so the moved actors count as down.
                Phone.place(actors[j], 300, 300, 0);
            }
        }
        Phone.place(hero, 64, 128, 30);
        // A cooldown this long keeps the hero from shooting during the test.
        Phone.set(hero, "cooldownTimer", 100000);
        return actors[i];
    }

    void waitForMove(final Object actor, final String axis, final int from) throws Exception {
        Phone.waitFor(axis + " to change", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(actor, axis) != from;
            }
        });
    }

    void waitForHeroHurt() throws Exception {
        Phone.waitFor("the hero hurt", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(hero, "hp") < 30;
            }
        });
    }

    void waitFor(final String list, final int kind) throws Exception {
        Phone.waitFor(list + " of kind " + kind, new Phone.Check() {
            public boolean holds() throws Exception {
                Vector v = (Vector) Phone.get("GameScreen2", list);
                for (int i = 0; i < v.size(); i++) {
                    int[] e = (int[]) v.elementAt(i);
                    // Bullet entries keep their kind at index 11, projectile entries at index 8.
                    if (e[list.equals("bullets") ? 11 : 8] == kind) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void typeOneChasesThenShoots() throws Exception {
        Object enemy = alone(1, 0, 1);
        // 60 units east of the hero with 8 health. The move is seen as posX leaving 124.
        Phone.place(enemy, 64 + 60, 128, 8);
        waitForMove(enemy, "posX", 124);
        waitForHeroHurt();
    }

    @Test
    public void typeTwoSwingsAtTheHeroBesideIt() throws Exception {
        Object enemy = alone(1, 0, 2);
        // 8 units east, one tile beside him.
        Phone.place(enemy, 72, 128, 4);
        waitForHeroHurt();
        // 30 - 5 = 25.
        assertEquals("its swing deals 5", 25, Phone.num(hero, "hp"));
    }

    @Test
    public void typeThreeThrows() throws Exception {
        Object enemy = alone(1, 0, 3);
        Phone.place(enemy, 64 + 40, 128, 6);
        waitFor("bullets", 1);
        waitForHeroHurt();
    }

    @Test
    public void typeFourWalksInLineThenFires() throws Exception {
        Object boss = alone(2, 2, 1);
        Phone.place(boss, 120, 200, 60);
        // Both states are set to 0 so the boss starts from its first behaviour.
        Phone.set(boss, "state", 0);
        Phone.set(boss, "nextState", 0);
        waitForMove(boss, "posY", 200);
        // posY changed while posX stayed at 120.
        assertEquals("it walks north or south only", 120, Phone.num(boss, "posX"));
        waitForHeroHurt();
    }

    @Test
    public void typeFiveThrowsAReturningShot() throws Exception {
        Object boss = alone(3, 2, 1);
        Phone.place(boss, 120, 120, 50);
        waitFor("projectiles", 1);
    }

    @Test
    public void aShotStillOutWhenTheHeroFallsIsGoneOnRetry() throws Exception {
        Object boss = alone(3, 2, 1);
        Phone.place(boss, 300, 128, 50);
        Phone.set(hero, "hp", 10);
        Phone.waitState(Phone.FAILED);
        // The test keeps the game's own Vector, so the later size check sees the same list the
        // game empties.
        final Vector shots = (Vector) Phone.get("GameScreen2", "projectiles");
        assertEquals("the shot that felled him is still on its way back", 1, shots.size());
        // Slow frames let the countdown be seen before play resumes.
        Phone.set("GameMIDlet", "frameDelay", 100);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the countdown to reload the stage", new Phone.Check() {
            public boolean holds() throws Exception {
                // menuIndex passing 4 marks the countdown's progress to the stage reload.
                return Phone.num("GameScreen", "menuIndex") > 4;
            }
        });
        assertEquals(Phone.COUNTDOWN, Phone.state());
        assertEquals(0, shots.size());
        Phone.set("GameMIDlet", "frameDelay", 20);
    }

    @Test
    public void typeSixThrowsThreeShots() throws Exception {
        Object boss = alone(4, 2, 1);
        Phone.place(boss, 120, 120, 80);
        waitFor("projectiles", 0);
        // Three entries, all of projectile kind 0.
        assertEquals(3, ((Vector) Phone.get("GameScreen2", "projectiles")).size());
    }

    @Test
    public void typeSevenStaysPutAndShoots() throws Exception {
        Object boss = alone(7, 0, 1);
        Phone.place(boss, 100, 80, 100);
        waitForHeroHurt();
        assertEquals(100, Phone.num(boss, "posX"));
        assertEquals(80, Phone.num(boss, "posY"));
    }

    @Test
    public void typeEightStaysPutAndLobs() throws Exception {
        Object boss = alone(5, 2, 1);
        Phone.place(boss, 100, 80, 70);
        waitFor("bullets", 2);
        assertEquals(100, Phone.num(boss, "posX"));
    }
}
