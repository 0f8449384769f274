/*
 * Checks which music track each screen starts. Track 0 plays from the main menu and the world map,
 * track 1 plays in a stage, and starting one stops the other. The answer to the sound prompt
 * decides whether any player starts at all. playing reads a player's state from the MusicPlayer
 * players array. answerAndReachTheMenu gives the prompt's answer and steps through to the main
 * menu, checking the banner on the way.
 */
import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Track 0 on the menus and the map, track 1 in play; with sound off nothing plays. */
public class MusicTest extends Phone {
    static boolean playing(int track) throws Exception {
        // A track counts as playing only in the STARTED state.
        return ((Player) Array.get(Phone.get("MusicPlayer", "players"), track)).getState() == Player.STARTED;
    }

    static void answerAndReachTheMenu(int key) throws Exception {
        Phone.toState(Phone.PROMPT);
        // The right soft key leaves soundEnabled false. The test uses the left soft key for sound
        // on.
        Phone.press(key);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(Phone.BANNER, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(Phone.MAIN_MENU, Phone.state());
    }

    @Test
    public void menusPlayTrackZeroAndPlayTrackOne() throws Exception {
        answerAndReachTheMenu(Phone.SOFT_LEFT);
        assertTrue(playing(0));
        assertFalse(playing(1));
        Phone.play(0, 0);
        assertTrue(playing(1));
        assertFalse("the other track stops", playing(0));
        // The game menu opens, and up wraps to its last entry, which leaves to the world map.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(Phone.WORLD_MAP, Phone.state());
        assertTrue(playing(0));
        assertFalse(playing(1));
    }

    @Test
    public void withSoundOffNoPlayerStarts() throws Exception {
        // Releasing every player first means none is left started from the earlier test.
        Phone.call("MusicPlayer", "releaseAll");
        answerAndReachTheMenu(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.get("MusicPlayer", "soundEnabled"));
        assertFalse(playing(0));
        Phone.play(0, 0);
        assertFalse(playing(0));
        assertFalse(playing(1));
    }
}
