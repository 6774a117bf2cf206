/*
 * Drives the main menu by key presses into a sub-menu, switches the story option off, and checks
 * that a reload from storage brings back that saved value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void theSecondOptionTogglesAndIsSaved() throws Exception {
        MenuCanvas menu = Phone.startToMenu();
        Phone.press('6');
        Phone.press('5');
        assertEquals(2, menu.menuMode);
        Phone.press('6');
        Phone.press('5');
        assertFalse(TextStore.storyOn);
        // Setting the field true before loadAll shows that the false value comes back from
        // storage.
        TextStore.storyOn = true;
        TextStore.loadAll();
        assertFalse("saved", TextStore.storyOn);
        Phone.press('5');
        assertTrue(TextStore.storyOn);
        Phone.press('6');
        Phone.press('5');
        assertEquals("back to the main menu", 0, menu.menuMode);
        // The main menu keeps the entry that opened the sub-menu.
        assertEquals(2, menu.menuIndex);
    }
}
