/*
 * Builds the map screen from the level data and the player's state, then runs it in a fixed-size
 * Swing window. A Swing timer calls frame every 30 ms and repaints. frame steps the screen, plays
 * the cursor's cell when the screen returns 2, and returns false after a 6, which makes main exit.
 * Key events go through key into the screen's input bits and pending soft-key command. paint reads
 * the screen's scroll, gauges, dialog, text panel and overlay, so the constructor fills these
 * before the first frame or paint.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** The program's start: builds the map screen, runs it in a window and acts on its results. */
public final class Engine {
    private static final int FRAME_TIME = 30;
    private static final int CELL_SIZE = 16;
    /** A cell's colour by its state: open, completed, locked, being revealed, locked. */
    private static final Color[] STATE_COLORS = {Color.GREEN, Color.BLUE, Color.GRAY, Color.ORANGE, Color.DARK_GRAY};
    /**
     * Set by each construction, so getInstance returns the engine built most recently, and null
     * before the first.
     */
    private static Engine instance;
    final GameScreen screen = new GameScreen();
    /**
     * Only ever raised: a submitted 5 and then a 3 leave it at 5.
     */
    int bestScore;

    static Engine getInstance() {
        return instance;
    }

    /** Fills every field of the map screen that it reads and queues its first state. */
    Engine() {
        instance = this;
        screen.viewport = new Gauge(Resources.getImage(131270), true);
        screen.bars = new Gauge[40];
        screen.timers = new Gauge[40];
        screen.cooldowns = new int[40];
        // Flat x, y pairs copied from Levels.cells, with cell i's x at 2i and its y at 2i + 1, so
        // paint and the link lines index them with i << 1.
        screen.cellPositions = new int[80];
        BufferedImage unlockBar = Resources.getImage(131278);
        BufferedImage cellBar = Resources.getImage(131271);
        BufferedImage timer = Resources.getImage(131272);
        for (int i = 0; i < 40; i++) {
            // A cell already in state 3 (being revealed) gets the unlock strip, and every other
            // cell gets the plain one.
            screen.bars[i] = new Gauge(GameState.cellStates[i] == 3 ? unlockBar : cellBar, false);
            screen.timers[i] = new Gauge(timer, false);
            screen.cellPositions[i << 1] = Levels.cells[i][0];
            screen.cellPositions[(i << 1) + 1] = Levels.cells[i][1];
        }
        screen.templates = new Gauge[3];
        for (int i = 0; i < 3; i++) {
            screen.templates[i] = new Gauge(timer, false);
        }
        screen.idleBars = new Gauge[] {new Gauge(Resources.getImage(131273), true)};
        screen.textPanel = new TextPanel();
        screen.updateNeighbors();
        // A finished game skips the intro and queues play; otherwise the overlay goes up and the
        // unlock state is queued behind it.
        if (GameState.finished) {
            screen.queuedState = GameScreen.STATE_PLAY;
        } else {
            screen.overlay = new Overlay(screen);
            screen.queuedState = GameScreen.STATE_UNLOCK;
        }
        screen.stateChangePending = true;
    }

    void submitScore(int score) {
        bestScore = Math.max(bestScore, score);
    }

    /**
     * Runs one frame of the map and acts on its result: 2 plays the cursor's cell, 6 leaves the
     * map. Returns false once the program is to end.
     */
    boolean frame(int delta) {
        int result = screen.update(delta);
        if (result == 2) {
            int cell = GameState.cursor;
            // The cell's old result plus one, capped at 3: a fresh cell gives 1, and a cell
            // already at 3 stays at 3.
            int score = Level.play(cell);
            // Progress takes the cell's result from before this play; the new result then replaces
            // it.
            GameState.progress = GameState.targets[cell];
            GameState.targets[cell] = score;
            // The cell becomes completed (1) whatever its earlier state, and the resolve state is
            // queued.
            GameState.cellStates[cell] = 1;
            screen.queuedState = GameScreen.STATE_RESOLVE;
            screen.stateChangePending = true;
        }
        return result != 6;
    }

    /** Arrows hold their bit while down, Enter or Space sets fire, F1 and F2 press the soft keys. */
    void key(int code, boolean down) {
        int bit = switch (code) {
            case KeyEvent.VK_LEFT -> 0x01;
            case KeyEvent.VK_RIGHT -> 0x02;
            case KeyEvent.VK_UP -> 0x04;
            case KeyEvent.VK_DOWN -> 0x08;
            default -> 0;
        };
        // F1 gives 0 and F2 gives 1, the indexes of the first two commands; every other key falls
        // outside both.
        int softKey = code - KeyEvent.VK_F1;
        if (bit != 0) {
            // Pressing an arrow sets its bit and releasing clears it, so a held arrow stays on.
            screen.inputFlags = down ? screen.inputFlags | bit : screen.inputFlags & ~bit;
        } else if (down && (code == KeyEvent.VK_ENTER || code == KeyEvent.VK_SPACE)) {
            // Fire is only ever set here; releasing Enter or Space leaves the bit as it is.
            screen.inputFlags |= 0x10;
        } else if (down && (softKey == 0 || softKey == 1) && softKey < Display.commands.size()) {
            // The size check keeps F2 from reading past a one-command list, such as the text
            // panel's lone OK.
            screen.pendingKey = Display.commands.get(softKey);
        }
    }

    /** Paints plainly: a map point (x, y) stands at (x - scrollX, height / 2 + y - scrollY). */
    void paint(Graphics g) {
        int width = Display.getWidth();
        int height = Display.getHeight();
        // With both scrolls at 0, cell 0 at (40, 0) lands at (40, 160) on the 240 by 320 screen.
        int left = -screen.scrollX;
        int middle = (height >> 1) - screen.scrollY;
        int[] at = screen.cellPositions;
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width, height);
        screen.viewport.paint(g, left, middle + screen.viewport.getY());
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < Levels.links.length; i += 2) {
            // Links hold cell numbers, and doubling gives each cell's x index: link 28 to 3 reads
            // at[56], at[57] and at[6], at[7].
            int a = Levels.links[i] << 1;
            int b = Levels.links[i + 1] << 1;
            g.drawLine(at[a] + left, at[a + 1] + middle, at[b] + left, at[b + 1] + middle);
        }
        // Cells are 16-pixel circles centred on their map point, so each corner moves back by 8.
        int half = CELL_SIZE >> 1;
        for (int i = 0; i < 40; i++) {
            int x = at[i << 1] + left - half;
            int y = at[(i << 1) + 1] + middle - half;
            // The colour table is indexed by cell state, so the states must stay within 0 to 4.
            g.setColor(STATE_COLORS[GameState.cellStates[i]]);
            g.fillOval(x, y, CELL_SIZE, CELL_SIZE);
            screen.bars[i].paint(g, x, y);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(i), x + 2, y + 12);
            if (i == GameState.cursor) {
                screen.idleBars[0].paint(g, x, y);
                g.setColor(Color.YELLOW);
                g.drawOval(x - 3, y - 3, CELL_SIZE + 6, CELL_SIZE + 6);
                g.drawString(GameState.progress + "/" + GameState.targets[i], x, y - 6);
            }
        }
        if (screen.dialog != null) {
            text(g, screen.dialog.text, screen.dialog.x, screen.dialog.y);
        }
        if (!screen.textPanel.isIdle()) {
            // Only the first queued message shows, and its target cell is circled in red.
            TextPanel.Message message = screen.textPanel.messages.get(0);
            g.setColor(Color.RED);
            g.drawOval(at[message.target() << 1] + left - half - 5, at[(message.target() << 1) + 1] + middle - half - 5, CELL_SIZE + 10, CELL_SIZE + 10);
            text(g, message.text(), width >> 1, height - 30);
        }
        if (screen.overlay != null) {
            text(g, screen.overlay.text, width >> 1, height >> 1);
        }
        // At most two soft keys get a label: the first near the left edge and the second near the
        // right.
        for (int i = 0; i < Math.min(2, Display.commands.size()); i++) {
            text(g, Display.getString(Display.commands.get(i)), i == 0 ? 20 : width - 20, height - 6);
        }
        text(g, "Best " + Text.formatNumber(bestScore), width >> 1, 14);
    }

    /** Draws a line of text on a dark box, centred on x and kept on the screen. */
    private static void text(Graphics g, String line, int x, int y) {
        FontMetrics metrics = g.getFontMetrics();
        int lineWidth = metrics.stringWidth(line);
        // Centres the line on x, then clamps it to a 2-pixel margin: a 100-pixel line at x = 20
        // would start at -30 and moves to 2, and at x = 220 it would start at 170 and moves to
        // 138.
        int lineX = Math.max(2, Math.min(x - (lineWidth >> 1), Display.getWidth() - lineWidth - 2));
        g.setColor(Color.BLACK);
        // y is the baseline, so the box starts at the ascent's top, spans the font height and
        // reaches 2 pixels past each side.
        g.fillRect(lineX - 2, y - metrics.getAscent(), lineWidth + 4, metrics.getHeight());
        g.setColor(Color.WHITE);
        g.drawString(line, lineX, y);
    }

    public static void main(String[] args) {
        // Setup, the timer's ticks, key events and painting all run on the Swing event thread, so
        // frame, key and paint never overlap.
        SwingUtilities.invokeLater(() -> {
            Engine engine = new Engine();
            JPanel panel = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    engine.paint(g);
                }
            };
            panel.setPreferredSize(new Dimension(Display.getWidth(), Display.getHeight()));
            // A focusable panel, with focus requested once the window shows, receives the key
            // events.
            panel.setFocusable(true);
            panel.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    engine.key(e.getKeyCode(), true);
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    engine.key(e.getKeyCode(), false);
                }
            });
            JFrame window = new JFrame("World map");
            window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            window.setResizable(false);
            window.add(panel);
            window.pack();
            window.setVisible(true);
            panel.requestFocusInWindow();
            // Each tick advances a fixed 30 ms whatever time has really passed.
            new Timer(FRAME_TIME, e -> {
                if (!engine.frame(FRAME_TIME)) {
                    System.exit(0);
                }
                panel.repaint();
            }).start();
        });
    }
}
