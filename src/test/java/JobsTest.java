/*
 * Plays the map end to end through Engine's frame and key, as the window's timer and key listener
 * would, and checks the cursor, scroll, cell states, messages, soft keys and best score. Each test
 * starts from a new game and a new engine. The helpers advance time in 30 ms frames, tap keys with
 * a pause after each, and pass through the intro and its messages to reach the ready map.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the map as the window does, through the GameScreen that Engine builds. */
class JobsTest {
    private Engine engine;
    private GameScreen screen;

    @BeforeEach
    void start() {
        // Resets the static game state first, since the engine reads the cell states to pick its
        // gauges and to choose between intro and play.
        GameState.newGame();
        engine = new Engine();
        screen = engine.screen;
        // One frame runs before any test looks at the screen.
        run(30);
    }

    /** Runs frames for the given time; false once the program has ended. */
    private boolean run(int ms) {
        // Rounds up to whole 30 ms frames: 600 runs 20 frames, and 1000 runs 34.
        for (int t = 0; t < ms; t += 30) {
            if (!engine.frame(30)) {
                return false;
            }
        }
        return true;
    }

    /** Presses and releases a key, then lets the map run. */
    private boolean tap(int code, int times) {
        boolean running = true;
        for (int i = 0; i < times && running; i++) {
            engine.key(code, true);
            // The key is held for exactly one frame, then released before the 600 ms pause.
            running = engine.frame(30);
            engine.key(code, false);
            // Tapping stops as soon as a frame reports the program's end.
            running = running && run(600);
        }
        return running;
    }

    private void intro() {
        tap(KeyEvent.VK_ENTER, 1);
        // Covers the pan back to cell 0 and the reveal of cell 2, which the first test shows done
        // within 6.9 s of the tap.
        run(7500);
    }

    /** Plays the intro and reads its messages: the cursor stands on cell 0 with cell 2 open. */
    private void ready() {
        intro();
        readMessages();
    }

    private void readMessages() {
        while (screen.textPanel.hasFocus()) {
            // F1 presses the panel's OK, the only command while messages show.
            tap(KeyEvent.VK_F1, 1);
        }
    }

    private void play() {
        // Enter plays the cursor's cell, and 4000 ms lets the result resolve before the new
        // messages are read.
        tap(KeyEvent.VK_ENTER, 1);
        run(4000);
        readMessages();
    }

    @Test
    void introPansRevealsCellTwoAndSubmitsTheScore() {
        // Set before the intro so that the best score submitted at the end of the reveal is this
        // target sum of 2.
        GameState.targets[39] = 2;
        assertEquals(560, screen.scrollX);
        assertNotNull(screen.overlay);
        assertEquals(List.of(13), Display.commands);
        // Without fire, the overlay holds the view at the far end.
        run(1000);
        assertEquals(560, screen.scrollX);
        tap(KeyEvent.VK_ENTER, 1);
        assertNull(screen.overlay);
        run(2400);
        // Halfway through the pan after 2.4 s, within 10 pixels of 280.
        assertTrue(Math.abs(screen.scrollX - 280) < 10);
        assertEquals(0, engine.bestScore);
        run(4500);
        assertEquals(0, screen.scrollX);
        assertTrue(GameState.finished);
        assertEquals(0, GameState.cellStates[2]);
        assertEquals(Display.getString(370), screen.textPanel.messages.get(0).text());
        assertEquals(2, screen.textPanel.messages.size());
        assertEquals(2, engine.bestScore);
    }

    @Test
    void walkingTheChainAndItsEnds() {
        ready();
        // The view follows cell 1's y of 20.
        tap(KeyEvent.VK_RIGHT, 1);
        assertEquals(1, GameState.cursor);
        assertEquals(20, screen.scrollY);
        // From cell 1, the second left finds nothing past cell 0, so the cursor stays there.
        tap(KeyEvent.VK_LEFT, 2);
        assertEquals(0, GameState.cursor);
        tap(KeyEvent.VK_RIGHT, 27);
        assertEquals(27, GameState.cursor);
        assertEquals(560, screen.scrollX);
        // From 27 the first right reaches cell 39, and the second has nowhere to go.
        tap(KeyEvent.VK_RIGHT, 2);
        assertEquals(39, GameState.cursor);
        tap(KeyEvent.VK_LEFT, 1);
        assertEquals(27, GameState.cursor);
        // Back on 27, scrollY follows its y of -40.
        assertEquals(-40, screen.scrollY);
    }

    @Test
    void upAndDownFollowTheLinkByItsY() {
        ready();
        tap(KeyEvent.VK_RIGHT, 3);
        // Cell 3 sits at y 40 and its linked cell 28 at y -60, above it, so down stays and up
        // moves.
        tap(KeyEvent.VK_DOWN, 1);
        assertEquals(3, GameState.cursor);
        tap(KeyEvent.VK_UP, 1);
        assertEquals(28, GameState.cursor);
        assertEquals(-60, screen.scrollY);
        tap(KeyEvent.VK_DOWN, 1);
        tap(KeyEvent.VK_RIGHT, 2);
        // Cell 5 at y 0 links to cell 29 at y 100, below it, so here up stays and down moves.
        tap(KeyEvent.VK_UP, 1);
        assertEquals(5, GameState.cursor);
        tap(KeyEvent.VK_DOWN, 1);
        assertEquals(29, GameState.cursor);
        assertEquals(100, screen.scrollY);
        tap(KeyEvent.VK_UP, 1);
        assertEquals(5, GameState.cursor);
    }

    @Test
    void softKeysFollowTheState() {
        ready();
        assertEquals(List.of(32, 13), Display.commands);
        tap(KeyEvent.VK_F1, 1);
        run(2000);
        tap(KeyEvent.VK_LEFT, 1);
        assertEquals(List.of(39, 13), Display.commands);
        tap(KeyEvent.VK_RIGHT, 3);
        assertEquals(List.of(46, 13), Display.commands);
        tap(KeyEvent.VK_F1, 1);
        assertEquals(List.of(1), Display.commands);
    }

    @Test
    void lockedCellShowsADialogThatClosesByItself() {
        ready();
        tap(KeyEvent.VK_RIGHT, 3);
        // Enter is pressed and held rather than tapped, and the dialog is checked 300 ms in.
        engine.key(KeyEvent.VK_ENTER, true);
        run(300);
        assertEquals(Display.getString(360), screen.dialog.text);
        // While the dialog shows, arrows leave the cursor in place.
        tap(KeyEvent.VK_RIGHT, 1);
        assertEquals(3, GameState.cursor);
        assertTrue(screen.bars[3].isFinished());
        // 300 + 630 + 700 ms passes the dialog's 1500 ms, so it has closed and the cell's gauge
        // has restarted.
        run(700);
        assertNull(screen.dialog);
        assertFalse(screen.bars[3].isFinished());
        assertEquals(List.of(46, 13), Display.commands);
    }

    @Test
    void lockedSideCellAndLastCellHaveTheirOwnTexts() {
        // Locking cell 39 before the intro lets its own locked text be checked.
        GameState.cellStates[39] = 4;
        ready();
        tap(KeyEvent.VK_RIGHT, 5);
        // Down from cell 5 follows its link to side cell 29, which is locked because it is odd.
        tap(KeyEvent.VK_DOWN, 1);
        tap(KeyEvent.VK_ENTER, 1);
        assertEquals(Display.getString(362), screen.dialog.text);
        run(1500);
        tap(KeyEvent.VK_UP, 1);
        // 22 rights reach cell 27, and the 23rd jumps to 39.
        tap(KeyEvent.VK_RIGHT, 23);
        assertEquals(39, GameState.cursor);
        tap(KeyEvent.VK_ENTER, 1);
        assertEquals(Display.getString(363), screen.dialog.text);
    }

    @Test
    void playingCellTwoOpensAndRevealsTheNextPair() {
        ready();
        tap(KeyEvent.VK_RIGHT, 2);
        // A fresh cell plays for 1, so cell 2 completes and cells 3 and 4 open, each with its text
        // from Levels.cellTexts.
        tap(KeyEvent.VK_ENTER, 1);
        run(4000);
        assertEquals(1, GameState.progress);
        assertEquals(1, GameState.targets[2]);
        assertEquals(1, GameState.cellStates[2]);
        assertEquals(0, GameState.cellStates[3]);
        assertEquals(0, GameState.cellStates[4]);
        assertEquals(3, GameState.cursor);
        assertEquals(List.of(Display.getString(372), Display.getString(373)),
            screen.textPanel.messages.stream().map(TextPanel.Message::text).toList());
    }

    @Test
    void nextPairOpensOnlyWhenNoOpenCellIsBeforeIt() {
        ready();
        tap(KeyEvent.VK_RIGHT, 2);
        // Plays cells 2 and 3; cell 5 stays locked while cell 4 is still open before it.
        play();
        play();
        assertEquals(2, GameState.cellStates[5]);
        assertEquals(4, GameState.cursor);
        play();
        assertEquals(0, GameState.cellStates[5]);
        assertEquals(0, GameState.cellStates[6]);
        assertEquals(5, GameState.cursor);
    }

    @Test
    void sideCellSendsTheCursorBackThroughItsLink() {
        ready();
        tap(KeyEvent.VK_RIGHT, 2);
        play();
        play();
        tap(KeyEvent.VK_LEFT, 1);
        tap(KeyEvent.VK_UP, 1);
        assertEquals(28, GameState.cursor);
        // Side cell 28 completes, and the cursor lands on chain cell 4.
        play();
        assertEquals(1, GameState.cellStates[28]);
        assertEquals(4, GameState.cursor);
    }

    @Test
    void messagesShowOneAtATimeAndHoldTheKeys() {
        intro();
        assertEquals(List.of(1), Display.commands);
        assertEquals(2, screen.textPanel.messages.get(0).target());
        // While messages hold focus, arrows leave the cursor in place.
        tap(KeyEvent.VK_RIGHT, 1);
        assertEquals(0, GameState.cursor);
        tap(KeyEvent.VK_ENTER, 1);
        assertEquals(3, screen.textPanel.messages.get(0).target());
        assertEquals(List.of(1), Display.commands);
        tap(KeyEvent.VK_F1, 1);
        assertTrue(screen.textPanel.isIdle());
        assertEquals(0, GameState.cursor);
        assertEquals(List.of(32, 13), Display.commands);
    }

    @Test
    void menuEndsTheProgram() {
        // In the intro F1 presses the overlay's Menu (13), which ends the program.
        assertFalse(tap(KeyEvent.VK_F1, 1));
        // A new game and engine check the same from the ready map, this time with F2.
        start();
        ready();
        assertFalse(tap(KeyEvent.VK_F2, 1));
    }

    @Test
    void finaleShowsTheScoresThenSweepsAndEnds() {
        ready();
        // Completes chain cells 2 to 27 and cell 39 with a result of 1 each, while side cells keep
        // their states.
        for (int i = 2; i < 40; i++) {
            GameState.cellStates[i] = i < 28 || i == 39 ? 1 : GameState.cellStates[i];
            GameState.targets[i] = 1;
        }
        // Enter plays cell 0 for a result of 1, so 38 ones plus that 1 give the score of 39, with
        // no bonus.
        tap(KeyEvent.VK_ENTER, 1);
        run(1500);
        List<String> texts = screen.textPanel.messages.stream().map(TextPanel.Message::text).toList();
        assertEquals(List.of(Display.getString(380), Display.getString(381), "Score: 39", Display.getString(383),
            "Bonus: 0", "Score without bonus: 39"), texts);
        assertTrue(GameState.bonusMode);
        int scrollX = screen.scrollX;
        run(300);
        assertTrue(screen.scrollX < scrollX);
        // Five of the six finale messages are read, and the program runs on until the last one is
        // read.
        tap(KeyEvent.VK_ENTER, 5);
        assertTrue(run(30));
        assertFalse(tap(KeyEvent.VK_ENTER, 1));
    }
}
