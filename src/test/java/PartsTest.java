/*
 * Checks the small parts one at a time: a gauge stopping or looping over its strip, a dialog
 * closing after 1500 ms, the text panel reading on and handing back the soft keys, and a grouped
 * number filled into a text.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class PartsTest {
    @Test
    void gaugeStopsOnItsLastFrameUnlessItLoops() {
        Gauge once = new Gauge(Resources.getImage(131278), false);
        // 650 ms makes six 100 ms steps, and the last frame is expected after the seventh.
        once.update(650);
        assertFalse(once.isFinished());
        once.update(50);
        assertTrue(once.isFinished());
        // More time leaves a gauge that does not loop on its last frame.
        once.update(1000);
        assertTrue(once.isFinished());
        once.setFrame(0);
        assertFalse(once.isFinished());

        Gauge looping = new Gauge(Resources.getImage(131278), true);
        for (int t = 0; t < 2000; t += 30) {
            // A looping gauge wraps to frame 0, so it never reports finished.
            looping.update(30);
            assertFalse(looping.isFinished());
        }
    }

    @Test
    void dialogClosesByItselfAfterItsTime() {
        Dialog dialog = new Dialog(192, 160, 1, 26, -1, 360);
        // 1470 ms leaves 30, so the dialog is still open; the next 30 bring the time to 0, and
        // only a positive time counts as open.
        dialog.update(1470);
        assertEquals(1, dialog.getState());
        dialog.update(30);
        assertEquals(0, dialog.getState());
    }

    @Test
    void textPanelReadsOnWithFireOrOk() {
        Display.clearCommands();
        TextPanel panel = new TextPanel();
        panel.addMessage("a", 2);
        panel.addMessage("b", 3);
        assertTrue(panel.hasFocus());
        assertEquals(List.of(1), Display.commands);
        // Neither OK nor fire, so the first message stays.
        panel.handleKey(-1, 0);
        assertEquals(0, panel.update(30));
        panel.handleKey(-1, 0x10);
        assertEquals(0, panel.update(30));
        assertEquals("b", panel.messages.get(0).text());
        panel.handleKey(1, 0);
        assertEquals(2, panel.update(30));
        assertTrue(panel.isIdle());
        assertFalse(panel.hasFocus());
    }

    @Test
    void numbersAreFilledInAndGrouped() {
        assertEquals("Score: 1,234,567", Display.format(Display.getString(382), new String[] {Text.formatNumber(1234567)}));
        assertEquals("12", Text.formatNumber(12));
    }
}
