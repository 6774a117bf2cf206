/*
 * Answers the intro with sound off, then sets the field on and reloads, so the assert reads the
 * choice kept in the record store.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class IntroTest {

    @Test
    public void theSoundChoiceIsSaved() throws Exception {
        Phone.startToMenu();
        assertFalse(TextStore.soundOn);
        TextStore.soundOn = true;
        TextStore.loadAll();
        assertFalse("the record store keeps sound off", TextStore.soundOn);
    }
}
