/*
 * Checks what ends a stage: reaching the goal and pressing 5, the boss's death, the raise in
 * progress, and the last world's closing. The two static helpers end a stage either way; the last
 * test runs them over every stage that stageCounts lists, choosing the goal where goalBoxes has
 * one and the boss kill where the entry is empty.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The goal, the boss's death, the cleared world and the last world's end. */
public class StageEndTest extends Phone {
    /**
     * Stands the hero two pixels inside the goal box's corner and presses 5 on each poll until the
     * state leaves PLAY.
     */
    static void toTheGoalAndPressFive(int world, int stage) throws Exception {
        short[] goal = ((short[][][]) Phone.get("GameScreen2", "goalBoxes"))[world][stage];
        Phone.place(Phone.actor(0), goal[0] + 2, goal[1] + 2, 30);
        Phone.waitFor("the goal to end the stage", new Phone.Check() {
            public boolean holds() throws Exception {
                Phone.press(Phone.KEY_5);
                return Phone.state() != Phone.PLAY;
            }
        });
    }

    /** Kills the stage's boss, actor 1, with its last hit. */
    static void killTheBoss() throws Exception {
        Object boss = Phone.actor(1);
        // Damage equal to the current hp brings it exactly to zero.
        Phone.call(boss, "takeDamage", Phone.num(boss, "hp"));
    }

    @Test
    public void fiveAtTheGoalLoadsTheNextStage() throws Exception {
        Phone.play(1, 0);
        toTheGoalAndPressFive(1, 0);
        Phone.waitState(Phone.COUNTDOWN);
        // Stage 0 of world 1 leads on to stage 1 of the same world.
        assertEquals(1, Phone.num("GameScreen2", "stage"));
        Phone.waitState(Phone.PLAY);
    }

    @Test
    public void theLastStageOfTheNewestWorldRaisesTheProgress() throws Exception {
        // With progress at 1, world 1 is the newest reached, so clearing its last stage raises
        // progress to 2.
        Phone.set("GameScreen2", "progress", 1);
        Phone.play(1, 1);
        toTheGoalAndPressFive(1, 1);
        Phone.waitState(Phone.WORLD_MAP);
        assertEquals(2, Phone.num("GameScreen2", "progress"));
        Phone.play(0, 0);
        toTheGoalAndPressFive(0, 0);
        Phone.waitState(Phone.WORLD_MAP);
        assertEquals("an older world raises nothing", 2, Phone.num("GameScreen2", "progress"));
    }

    @Test
    public void theBossesDeathEndsABossStage() throws Exception {
        Phone.play(3, 2);
        // With 1 hp the boss falls to the hero's own aimed shots, with no key pressed.
        Phone.place(Phone.actor(1), 64, 96, 1);
        Phone.waitState(Phone.WORLD_MAP);
    }

    @Test
    public void theLastWorldEndsInTheClosingTextThenTheMainMenu() throws Exception {
        Phone.play(7, 0);
        Phone.set(Phone.actor(1), "hp", 12);
        // 12 hp taking 20 kills the last boss outright, which opens chapter 16 of the dialogue.
        Phone.call(Phone.actor(1), "takeDamage", 20);
        assertEquals(Phone.DIALOGUE, Phone.state());
        assertEquals(16, Phone.num("GameScreen", "chapter"));
        Phone.waitFor("the closing text", new Phone.Check() {
            public boolean holds() throws Exception {
                if (Phone.state() == Phone.DIALOGUE) {
                    Phone.press(Phone.FIRE);
                }
                return Phone.state() == Phone.CLOSING;
            }
        });
        Phone.waitState(Phone.MAIN_MENU);
    }

    @Test
    public void theLastBossUnderTenSetsOffItsExplosion() throws Exception {
        Phone.play(7, 0);
        Object boss = Phone.actor(1);
        Phone.set(boss, "hp", 15);
        // 15 minus 6 leaves 9, under 10, so the boss lives on and chapter 15 opens instead.
        Phone.call(boss, "takeDamage", 6);
        assertEquals(Phone.DIALOGUE, Phone.state());
        assertEquals(15, Phone.num("GameScreen", "chapter"));
        // Positions over 8 give the tile the boss stands on, e.g. posX 100 is tile column 12.
        final int x = Phone.num(boss, "posX") / 8, y = Phone.num(boss, "posY") / 8;
        Phone.waitFor("the explosion", new Phone.Check() {
            public boolean holds() throws Exception {
                if (Phone.state() == Phone.DIALOGUE) {
                    Phone.press(Phone.FIRE);
                }
                return Phone.state() != Phone.DIALOGUE;
            }
        });
        byte[] tiles = (byte[]) Phone.get("Camera", "tiles");
        // The tile array runs by column, mapSize[1] entries each: index x times mapSize[1] plus y;
        // bit 0x20 marks the broken ground.
        assertEquals("the ground broke under the boss", 0x20, tiles[x * ((int[]) Phone.get("Camera", "mapSize"))[1] + y] & 0x20);
        assertTrue(Phone.num(boss, "hp") <= 0);
    }

    @Test
    public void everyStageLoadsPlaysAndEnds() throws Exception {
        byte[] stages = (byte[]) Phone.get("GameScreen2", "stageCounts");
        short[][][] goals = (short[][][]) Phone.get("GameScreen2", "goalBoxes");
        for (int w = 0; w < stages.length; w++) {
            for (int s = 0; s < stages[w]; s++) {
                Phone.play(w, s);
                // A null from paint counts as the stage drawing into a 240 by 320 image without
                // error.
                assertNull("stage " + w + s + " paints", Phone.paint(javax.microedition.lcdui.Image.createImage(240, 320)));
                if (goals[w][s].length > 0) {
                    toTheGoalAndPressFive(w, s);
                } else {
                    killTheBoss();
                }
                int state = Phone.state();
                // Either state counts as the stage having ended.
                assertTrue("stage " + w + s + " ends", state == Phone.STAGE_END || state == Phone.DIALOGUE);
            }
        }
    }
}
