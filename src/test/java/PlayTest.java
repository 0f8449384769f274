/*
 * Drives the hero through stage 0 of world 1 with the Phone helpers. Each test holds or presses
 * keys, then polls actor fields until the expected change shows. The @Before method parks actors 1
 * to 3 far away and puts the hero at 64,64, so each test starts from that spot and places only the
 * enemies it needs. The fourth argument of place sets hp, as the swing test shows: 8 minus a swing
 * of 5 leaves 3.
 */
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Walking, walls, aiming, shooting, the charged throw, the swing, items and drops. */
public class PlayTest extends Phone {
    /**
     * Actor 0 of the stage loaded in enterStage; the helpers below read its fields.
     */
    Object hero;

    /** Stage 0 of world 1 with its enemies out of the way: each test brings back what it needs. */
    @Before
    public void enterStage() throws Exception {
        Phone.play(1, 0);
        hero = Phone.actor(0);
        for (int i = 1; i < 4; i++) {
            // At 300,300 with 0 hp these enemies stay out of the way until a test places them
            // again.
            Phone.place(Phone.actor(i), 300, 300, 0);
        }
        Phone.place(hero, 64, 64, 30);
    }

    int x() throws Exception {
        return Phone.num(hero, "posX");
    }

    @Test
    public void theHeroWalksWhileTheKeyIsHeldAndTheWallStopsHim() throws Exception {
        Phone.hold(Phone.RIGHT);
        // Position checks pass at 70 or beyond, since a step can carry him past the exact number.
        waitFor("east to grow x", "posX", 70);
        Phone.release(Phone.RIGHT);
        waitFor("the walk to stop", "state", 0);
        int stopped = x();
        // The pause gives any leftover step time to show before x is compared again.
        Thread.sleep(300);
        assertEquals("he stops when the key is released", stopped, x());
        Phone.hold(Phone.RIGHT);
        // Walking right ends at 108, four short of the wall line at 112; holding for 300 ms more
        // proves he is pushed no further.
        waitFor("the wall at x 112", "posX", 112 - 4);
        Thread.sleep(300);
        Phone.release(Phone.RIGHT);
        assertEquals("the wall stops him", 112 - 4, x());
        Phone.place(hero, 64, 64, 30);
        Phone.hold(Phone.DOWN);
        waitFor("down to walk north, growing y", "posY", 70);
        Phone.release(Phone.DOWN);
    }

    /** Waits until the hero's field reaches the value (or passes it, for a position). */
    void waitFor(String what, final String name, final int value) throws Exception {
        Phone.waitFor(what, new Phone.Check() {
            public boolean holds() throws Exception {
                int v = Phone.num(hero, name);
                // Positions accept any value at or past the target, so a wait for 70 passes at 72;
                // other fields, such as state or facing, must match exactly.
                return name.startsWith("pos") ? v >= value : v == value;
            }
        });
    }

    @Test
    public void heAimsAtTheNearestEnemyAndHisHitsChargeHim() throws Exception {
        Object enemy = Phone.actor(1);
        Phone.place(enemy, 64, 96, 8);
        Phone.set(enemy, "cooldownTimer", 10000);
        // The enemy sits 32 below him on y; facing 4 is the direction the message calls north.
        waitFor("him to face north, toward it", "facing", 4);
        assertTrue((Boolean) Phone.get(enemy, "showAura"));
        Phone.waitFor("the enemy shot down", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(Phone.actor(1), "hp") <= 0;
            }
        });
        assertTrue("the hits charged him", Phone.num(hero, "chargeTime") > 0);
        // Only the last two digits are checked, so score held from earlier cannot break it: 120
        // and 20 both give 20.
        assertEquals("and its reward is scored", 20, Phone.num("GameScreen2", "score") % 100);
    }

    @Test
    public void fiveShootsAheadAndShotsBreakItems() throws Exception {
        short[][] items = (short[][]) Phone.get("GameScreen2", "itemTable");
        int item = 1;
        // Columns 1 and 2 of an item row hold its spot; the hero stands 24 to its left and 4
        // lower, where shots ahead reach it.
        Phone.place(hero, items[item][1] - 24, items[item][2] + 4, 30);
        final short[] target = items[item];
        Phone.waitFor("shots ahead to break the item", new Phone.Check() {
            public boolean holds() throws Exception {
                // Each poll fires one shot and waits 50 ms, so shots keep coming until column 6 of
                // the row drops to zero.
                Phone.press(Phone.KEY_5);
                Thread.sleep(50);
                return target[6] == 0;
            }
        });
    }

    @Test
    public void withChargeFiveThrowsAtUpToThreeEnemiesNearby() throws Exception {
        Phone.set(hero, "chargeLevel", 1);
        Phone.set(hero, "cooldownTimer", 10000);
        for (int i = 1; i < 4; i++) {
            // The enemies line up at x 76, 88 and 100, close to the hero at 64, each with 20 hp
            // and a moveStep of 0.
            Phone.place(Phone.actor(i), 64 + 12 * i, 56, 20);
            Phone.set(Phone.actor(i), "moveStep", 0);
            Phone.set(Phone.actor(i), "cooldownTimer", 10000);
        }
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the throw lands on all three", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(Phone.actor(1), "hp") <= 0 && Phone.num(Phone.actor(2), "hp") <= 0
                        && Phone.num(Phone.actor(3), "hp") <= 0;
            }
        });
        // The single press uses up the one charge level set above.
        assertEquals("the throw spends a charge", 0, Phone.num(hero, "chargeLevel"));
    }

    @Test
    public void zeroSwingsAndHurtsTheEnemyInFront() throws Exception {
        Object enemy = Phone.actor(1);
        Phone.set(hero, "cooldownTimer", 10000);
        Phone.place(enemy, 70, 64, 8);
        Phone.set(enemy, "cooldownTimer", 10000);
        Phone.set(enemy, "moveStep", 0);
        Phone.frames(2);
        Phone.press(Phone.KEY_0);
        final Object target = enemy;
        Phone.waitFor("the swing to land", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(target, "hp") < 8;
            }
        });
        // The wait lets any second hit land before the check, so 8 minus one swing of 5 must leave
        // exactly 3.
        Thread.sleep(300);
        assertEquals("one swing deals 5", 3, Phone.num(enemy, "hp"));
    }

    @Test
    public void dropsGiveScoreAndHealth() throws Exception {
        Phone.set("GameScreen2", "score", 0);
        Vector drops = (Vector) Phone.get("GameScreen2", "pickups");
        int[] first = (int[]) drops.elementAt(0);
        int[] second = (int[]) drops.elementAt(1);
        // Column 2 tells the drops apart: the one with 0 is taken as the score drop, the other as
        // the health drop; columns 0 and 1 give the spot.
        int[] scoreDrop = first[2] == 0 ? first : second;
        int[] healthDrop = first[2] == 0 ? second : first;
        // Score was reset to 0 above, so walking onto this drop must give exactly 100.
        Phone.place(hero, scoreDrop[0] - 2, scoreDrop[1] - 2, 30);
        Phone.waitFor("the score drop", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num("GameScreen2", "score") == 100;
            }
        });
        // The hero comes in with 10 hp, so the health drop must raise him to 20.
        Phone.place(hero, healthDrop[0] - 2, healthDrop[1] - 2, 10);
        waitFor("the health drop", "hp", 20);
        // Both drops leave the list once taken.
        assertEquals(0, drops.size());
    }
}
