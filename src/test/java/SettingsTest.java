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
        assertFalse(TextStore.musicOn);
        TextStore.musicOn = true;
        TextStore.loadAll();
        assertFalse("saved", TextStore.musicOn);
        Phone.press('5');
        assertTrue(TextStore.musicOn);
        Phone.press('6');
        Phone.press('5');
        assertEquals("back to the main menu", 0, menu.menuMode);
        assertEquals(2, menu.menuIndex);
    }
}
