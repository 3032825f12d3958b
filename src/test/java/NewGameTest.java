import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New game, straight to the difficulty menu without progress, through the confirm with it. */
public class NewGameTest {

    @Test
    public void newGameReachesDifficultyMenu() throws Exception {
        Nav.toMainMenu(false);
        // no progress: no question
        Nav.select(2);
        Nav.expectMenu(12, 3000);
        assertEquals(1, Nav.num("unlockedLevels"));
        Nav.key(Nav.SOFT_RIGHT); // back
        Nav.expectMenu(0, 3000);

        // progress exists: menu 9 asks first
        Nav.unlockAll();
        Nav.select(2);
        Nav.expectMenu(9, 3000);
        Nav.key(Nav.FIRE); // the question has no items: fire does nothing
        Thread.sleep(300);
        assertEquals(9, Nav.num("gamePhase"));
        Nav.key(Nav.SOFT_RIGHT); // no
        Nav.expectMenu(0, 3000);
        assertEquals(9, Nav.num("unlockedLevels"));
        Nav.select(2);
        Nav.expectMenu(9, 3000);
        Nav.key(Nav.SOFT_LEFT); // yes: the progress starts over
        Nav.expectMenu(12, 3000);
        assertEquals(1, Nav.num("unlockedLevels"));
        assertEquals(1 + Nav.num("bestTime"), Nav.num("cursorPos"));
    }
}
