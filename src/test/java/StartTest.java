/*
 * Follows the game from launch to the main menu: the sound prompt, where fire chooses sound on,
 * then the splash, the title that fire skips, and the banner that any key, here 7, closes. Each
 * state is checked right after the press that should change it.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sound prompt, then the splash, title and banner screens, then the main menu. */
public class StartTest extends Phone {
    @Test
    public void opensOnThePromptAndRunsTheTitleScreensToTheMainMenu() throws Exception {
        Phone.frames(5);
        assertEquals("the game opens on the sound prompt", Phone.PROMPT, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(Phone.SPLASH, Phone.state());
        assertTrue("是 turns sound on", (Boolean) Phone.get("MusicPlayer", "soundEnabled"));
        Phone.waitState(Phone.TITLE);
        Phone.press(Phone.FIRE);
        assertEquals("a key skips the title", Phone.BANNER, Phone.state());
        Phone.press(Phone.KEY_7);
        assertEquals("any key opens the main menu", Phone.MAIN_MENU, Phone.state());
    }
}
