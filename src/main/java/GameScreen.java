/**
 * Drives a level-map screen frame by frame: update(delta) runs a state machine over the constants
 * below, reading a queued key or direction bits, sliding the camera between cells and advancing
 * per-cell gauges. Cell data lives in GameState.cellStates and GameState.cursor, cellPositions
 * holds each cell's x and y at indices 2*cell and 2*cell+1, and Levels.links pairs cells joined
 * off the main row of cells 0 to 27. A state change is written to nextState and takes effect on
 * the next update call, which runs its entry actions and rebuilds the on-screen commands through
 * updateHint. update returns 0 to keep going, or a code such as 2 or 6 for the caller.
 */
public final class GameScreen {
    private static final int SCROLL_DELAY = 100;
    static final int STATE_PLAY = 0;
    static final int STATE_UNLOCK = 1;
    private static final int STATE_INTRO_PAN = 2;
    static final int STATE_RESOLVE = 3;
    private static final int STATE_SCRIPT = 4;
    private static final int STATE_MOVE = 5;
    private static final int STATE_BONUS_ENTER = 6;
    private static final int STATE_BONUS_WAIT = 7;
    /**
     * Means "no state": update returns 0 while in it, and resetting currentState to it makes any
     * queued state count as a change so its entry actions run.
     */
    private static final int STATE_INIT = -1;
    Overlay overlay;
    /**
     * Per-cell countdown in milliseconds, set to 1500 when a cell in state 2 or 4 is activated and
     * counted down only in STATE_PLAY.
     */
    int[] cooldowns;
    Dialog dialog;
    Gauge[] timers;
    String[] labels;
    Gauge[] bars;
    Gauge[] idleBars;
    Gauge[] markers;
    Gauge[] templates;

    /**
     * Its width and height bound the scroll range used by stepSlide and by the two panning states.
     */
    Gauge viewport;
    int scrollX;
    int scrollY;
    int delayTimer;

    /**
     * Linked neighbours of the cursor found by updateNeighbors, or -1; "left" is whichever linked
     * cell has the smaller y in cellPositions.
     */
    private byte leftLink;
    private byte rightLink;
    /**
     * Flat pairs: x at index 2*cell and y at 2*cell+1.
     */
    int[] cellPositions;

    /**
     * Key code waiting to be handled, -1 when none; clearPendingKey resets it together with
     * inputFlags.
     */
    int pendingKey = -1;
    /**
     * Direction bits read by update: 0x01 back a cell, 0x02 forward, 0x04 left link, 0x08 right
     * link, 0x10 activate the current cell.
     */
    int inputFlags;
    int pendingDirection;
    int pendingSlot;

    TextPanel textPanel;
    String label;

    /**
     * Static, so every GameScreen instance shares one current state.
     */
    static int currentState;
    int nextState;
    int phaseTimer;
    /**
     * Step inside STATE_SCRIPT: 1 slides to toCell, 2 runs that cell's bar, 4 slides back to the
     * cursor.
     */
    int subState;
    int fromCell;
    int toCell;
    /**
     * Shared by every slide; stepSlide resets it to 0 when a slide completes, so the next slide
     * starts from the beginning.
     */
    private int slideProgress;
    private boolean rising;
    /**
     * Set queuedState and stateChangePending together to force a switch on the next update, even
     * to the state already current.
     */
    int queuedState = STATE_INIT;
    boolean stateChangePending;

    final int margin = Display.getWidth() - 5;

    /**
     * Places the dialog at four fifths of the display width and half its height, with height/12 as
     * the fourth argument; on a 240x320 display that is x 192, y 160 and 26.
     */
    private void showStatusDialog(int level, int messageId) {
        int dialogX = (Display.getWidth() << 2) / 5;
        int dialogY = (Display.getHeight() << 2) / 8;
        int dialogWidth = Display.getHeight() / 12;
        dialog = new Dialog(dialogX, dialogY, 1, dialogWidth, -1, messageId);
        // Rebuilds the commands so the dialog's single command replaces the play hints.
        updateHint();
    }

    /**
     * Ends a completed move: the 100 ms delay must pass before the next move can slide, and
     * progress is set to the new cell's target.
     */
    private void resetAfterMove() {
        delayTimer = SCROLL_DELAY;
        nextState = STATE_PLAY;
        GameState.progress = GameState.targets[GameState.cursor];
        updateNeighbors();
    }

    /**
     * Scans Levels.links for the first pair holding the cursor and stores the other end as
     * leftLink or rightLink, so at most one of them is set per call.
     */
    final void updateNeighbors() {
        leftLink = -1;
        rightLink = -1;
        // Levels.links holds pairs of connected cells
        for (byte i = 0; i < Levels.links.length; i += 2) {
            if (GameState.cursor == Levels.links[i]) {
                byte slot = -1;
                for (byte j = 0; j < Levels.cells.length; j++) {
                    // This search only accepts the linked cell if it is a valid index into
                    // Levels.cells; otherwise slot stays -1 and neither link is set.
                    if (j == Levels.links[i + 1]) {
                        slot = j;
                        break;
                    }
                }
                if (slot != -1) {
                    if (cellPositions[(slot << 1) + 1] < cellPositions[(GameState.cursor << 1) + 1]) {
                        leftLink = slot;
                    } else {
                        rightLink = slot;
                    }
                }
                // Only the first matching pair counts; later pairs naming the cursor are ignored.
                return;
            }
            if (GameState.cursor == Levels.links[i + 1]) {
                byte slot = -1;
                for (byte j = 0; j < Levels.cells.length; j++) {
                    if (j == Levels.links[i]) {
                        slot = j;
                        break;
                    }
                }
                if (slot != -1) {
                    if (cellPositions[(slot << 1) + 1] < cellPositions[(GameState.cursor << 1) + 1]) {
                        leftLink = slot;
                    } else {
                        rightLink = slot;
                    }
                }
                return;
            }
        }
    }

    private static final int SLIDE_DURATION = 200;

    /**
     * Moves the camera a fraction of the way from one cell to another and returns true once
     * SLIDE_DURATION of time has built up. Example: delta 50, from-cell x 100, to-cell x 300,
     * display width 240 gives progress 50, stepX 50 and scrollX 100 - 120 + 50 = 30.
     */
    final boolean stepSlide(int delta, int from, int to) {
        slideProgress += delta;
        if (slideProgress >= SLIDE_DURATION) {
            slideProgress = SLIDE_DURATION;
        }
        int dx = cellPositions[to << 1] - cellPositions[from << 1];
        int stepX = slideProgress * dx / SLIDE_DURATION;
        // Starts from the view centred on the from-cell, then clamps so the view stays within 0
        // and viewport width minus display width.
        scrollX = cellPositions[from << 1] - (Display.getWidth() >> 1) + stepX;
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX + Display.getWidth() > viewport.getWidth()) {
            scrollX = viewport.getWidth() - Display.getWidth();
        }
        // Vertical scrolling only happens when the viewport is taller than the display;
        // viewport.getY() appears on both sides of dy and cancels out.
        if (Display.getHeight() < viewport.getHeight()) {
            int dy = cellPositions[(to << 1) + 1] + viewport.getY() - (cellPositions[(from << 1) + 1] + viewport.getY());
            int stepY = slideProgress * dy / SLIDE_DURATION;
            scrollY = cellPositions[(from << 1) + 1] + stepY;
            // Keeps scrollY within plus or minus half the viewport height.
            if (scrollY > viewport.getHeight() >> 1) {
                scrollY = viewport.getHeight() >> 1;
            } else if (scrollY < -(viewport.getHeight() >> 1)) {
                scrollY = -(viewport.getHeight() >> 1);
            }
        } else {
            scrollY = 0;
        }
        // Reaching the full duration resets progress for the next slide and reports completion
        // once.
        if (slideProgress == SLIDE_DURATION) {
            slideProgress = 0;
            return true;
        }
        return false;
    }

    /**
     * Advances the screen by delta milliseconds in a fixed order: apply a forced state change, run
     * entry actions for a new state, route input, run the current state, then tick the dialog.
     */
    public final int update(int delta) {
        // A forced change goes through STATE_INIT so the comparison below always sees a change,
        // even when queuedState equals the old state.
        if (stateChangePending) {
            currentState = STATE_INIT;
            nextState = queuedState;
            queuedState = STATE_INIT;
            stateChangePending = false;
        }
        // Entry actions run only on the frame where the state actually changes, before any state
        // logic below.
        if (nextState != currentState) {
            if (nextState == STATE_PLAY) {
                // Returning to play reports the current score each time, including after moves and
                // scripts.
                Engine.getInstance().submitScore(GameState.score());
                GameState.redraw = true;
            } else if (nextState == STATE_UNLOCK) {
                // STATE_UNLOCK starts with the view at the right edge and sets the 6000 ms that
                // STATE_INTRO_PAN counts down.
                phaseTimer = 6000;
                scrollX = viewport.getWidth() - Display.getWidth();
            } else if (nextState == STATE_INTRO_PAN) {
                GameState.finished = true;
                if (overlay != null) {
                    overlay.close();
                    overlay = null;
                }
            } else if (nextState == STATE_SCRIPT) {
                subState = 1;
            } else if (nextState == STATE_BONUS_ENTER) {
                GameState.bonusMode = true;
                GameState.redraw = true;
                phaseTimer = 40000;
                rising = true;
            }
            currentState = nextState;
            updateHint();
        }
        // Reached when the queued state was STATE_INIT itself; nothing else runs this frame.
        if (currentState == STATE_INIT) {
            return 0;
        }

        // Any overlay result other than 2 is passed straight to the caller. A result of 2 switches
        // to STATE_INTRO_PAN, and the rest of this frame still runs.
        if (currentState == STATE_UNLOCK) {
            int branch = overlay.update(delta);
            if (branch != 2) return branch;
            nextState = STATE_INTRO_PAN;
        }

        // While the text panel has focus it receives the key, and clearing it here keeps the map
        // from also reacting to it.
        if (textPanel.hasFocus()) {
            textPanel.handleKey(pendingKey, inputFlags);
            clearPendingKey();
        }

        // An open dialog swallows all input for this frame.
        if (dialog != null) {
            clearPendingKey();
            updateHint();
        }

        if (viewport != null) {
            viewport.update(delta);
        }

        if (pendingKey != -1) {
            // Codes 32, 39 and 46 are the same codes updateHint offers for cell states 0, 1 and
            // 2/4, so any of them acts on the current cell.
            if (pendingKey == 32 || pendingKey == 39 || pendingKey == 46) {
                if (currentState == STATE_PLAY) {
                    // Cells not in state 2 or 4 are handed to the caller with result 2; cells in
                    // state 2 or 4 instead start a 1500 ms cooldown and a status dialog.
                    if (GameState.cellStates[GameState.cursor] != 2 && GameState.cellStates[GameState.cursor] != 4) {
                        clearPendingKey();
                        Display.clearCommands();
                        return 2;
                    }
                    cooldowns[GameState.cursor] = 1500;
                    clearPendingKey();
                    // The message depends on the cell: 363 for cell 39, 362 for cells 28 and up,
                    // 360 for the main row.
                    if (GameState.cursor == 39) {
                        showStatusDialog(-1, 363);
                    } else if (GameState.cursor >= 28) {
                        showStatusDialog(-1, 362);
                    } else {
                        showStatusDialog(-1, 360);
                    }
                } else {
                    clearPendingKey();
                }
            } else if (pendingKey == 13) {
                clearPendingKey();
                Display.clearCommands();
                return 6;
            }
        } else if ((inputFlags & 0x10) != 0) {
            clearPendingKey();
            if (currentState == STATE_PLAY) {
                if (GameState.cellStates[GameState.cursor] == 2 || GameState.cellStates[GameState.cursor] == 4) {
                    cooldowns[GameState.cursor] = 1500;
                    if (GameState.cursor == 39) {
                        showStatusDialog(-1, 363);
                    } else if (GameState.cursor >= 28) {
                        showStatusDialog(-1, 362);
                    } else {
                        showStatusDialog(-1, 360);
                    }
                } else {
                    Display.clearCommands();
                    return 2;
                }
            }
        } else if ((inputFlags & 0x04) != 0) {
            if (currentState == STATE_PLAY) {
                if (leftLink != -1 && GameState.cursor != leftLink) {
                    pendingDirection = 0x04;
                    nextState = STATE_MOVE;
                }
            }
        } else if ((inputFlags & 0x08) != 0) {
            if (currentState == STATE_PLAY) {
                if (rightLink != -1 && GameState.cursor != rightLink) {
                    pendingDirection = 0x08;
                    nextState = STATE_MOVE;
                }
            }
        } else if ((inputFlags & 0x02) != 0) {
            if (currentState == STATE_PLAY) {
                // Forward stays on the row up to cell 27; from 27 the second test lets the move
                // continue, and STATE_MOVE then slides to cell 39.
                if (GameState.cursor + 1 < 28) {
                    pendingDirection = 0x02;
                    nextState = STATE_MOVE;
                } else if (GameState.cursor < 28) {
                    pendingDirection = 0x02;
                    nextState = STATE_MOVE;
                }
            }
        } else if ((inputFlags & 0x01) != 0) {
            if (currentState == STATE_PLAY) {
                // Back works on the row except at cell 0, and from cell 39 it returns to cell 27;
                // other cells above 27 cannot go back this way.
                if (GameState.cursor < 28) {
                    if (GameState.cursor - 1 >= 0) {
                        pendingDirection = 0x01;
                        nextState = STATE_MOVE;
                    }
                } else if (GameState.cursor == 39) {
                    pendingDirection = 0x01;
                    nextState = STATE_MOVE;
                }
            }
        }

        if (currentState == STATE_INTRO_PAN) {
            phaseTimer -= delta;
            if (phaseTimer < 0) {
                phaseTimer = 0;
            }
            // Pans from the right edge to 0 as the 6000 ms timer runs out; with 760 pixels of
            // slack and 3000 ms left, scrollX is 380.
            scrollX = (viewport.getWidth() - Display.getWidth()) * phaseTimer / 6000;
            if (phaseTimer <= 0) {
                nextState = STATE_RESOLVE;
            }
        } else if (currentState == STATE_RESOLVE) {
            // Decides what follows the pan or a move, based on the state of the cell under the
            // cursor.
            switch (GameState.cellStates[GameState.cursor]) {
                case 0, 4 -> {
                    nextState = STATE_PLAY;
                    // Looks from the cursor up to cell 39 for the first cell in state 3 and plays
                    // its script; without one, play resumes.
                    for (byte i = (byte) GameState.cursor; i < 40; i++) {
                        if (GameState.cellStates[i] == 3) {
                            fromCell = GameState.cursor;
                            toCell = i;
                            nextState = STATE_SCRIPT;
                            break;
                        }
                    }
                }
                case 1 -> {
                    // From cell 2, cells 3 and 4 that are in state 2 become state 3 with fresh
                    // bars.
                    if (GameState.cursor == 2) {
                        for (int i = GameState.cursor + 1; i <= GameState.cursor + 2; i++) {
                            if (GameState.cellStates[i] == 2) {
                                GameState.cellStates[i] = 3;
                                bars[i] = new Gauge(Resources.getImage(131278), false);
                            }
                        }
                    } else if (GameState.cursor > 2) {
                        // Scans the row from cell 3: hitting a cell in state 0 or 3 first cancels
                        // the batch, while the first cell in state 2 starts it.
                        int batchIdx = -1;
                        for (int i = 3; i < 28; i++) {
                            if (GameState.cellStates[i] == 0 || GameState.cellStates[i] == 3) {
                                batchIdx = -1;
                                break;
                            }
                            if (GameState.cellStates[i] == 2) {
                                batchIdx = i;
                                break;
                            }
                        }
                        if (batchIdx > -1) {
                            // Marks the batch cell and the one after it as state 3, whatever that
                            // next cell's state was, but never beyond cell 27.
                            for (int i = batchIdx; i < batchIdx + 2; i++) {
                                if (i < 28) {
                                    GameState.cellStates[i] = 3;
                                    bars[i] = new Gauge(Resources.getImage(131278), false);
                                }
                            }
                        }
                    }

                    // Nothing below runs until the cursor cell's bar animation finishes.
                    bars[GameState.cursor].update(delta);
                    if (bars[GameState.cursor].isFinished()) {
                        byte targetCell = -1;
                        // A cell already at its target just returns to play, moving to the first
                        // state-3 cell if there is one.
                        if (GameState.progress >= GameState.targets[GameState.cursor]) {
                            nextState = STATE_PLAY;
                            for (byte i = 0; i < 40; i++) {
                                if (GameState.cellStates[i] == 3) {
                                    targetCell = i;
                                    break;
                                }
                            }
                        } else {
                            // Each time the cell's timer finishes, progress rises by one until it
                            // reaches the cell's target.
                            timers[GameState.cursor].update(delta);
                            if (timers[GameState.cursor].isFinished()) {
                                GameState.progress++;
                                if (GameState.progress >= GameState.targets[GameState.cursor]) {
                                    GameState.progress = GameState.targets[GameState.cursor];
                                    nextState = STATE_PLAY;

                                    // Outside bonus mode, finishing cells 2 to 27 and cell 39 all
                                    // in state 1 queues the finale texts and starts the bonus pan
                                    // instead of choosing another cell.
                                    boolean allCompleted = true;
                                    if (!GameState.bonusMode) {
                                        for (byte i = 2; i < 28; i++) {
                                            if (GameState.cellStates[i] != 1) {
                                                allCompleted = false;
                                                break;
                                            }
                                        }

                                        if (allCompleted && GameState.cellStates[39] == 1) {
                                            // Levels.finaleTexts holds pairs of (target, text id)
                                            for (byte i = 0; i < Levels.finaleTexts.length; i += 2) {
                                                String msg;
                                                // The pairs at indices 4, 8 and 10 fill in the
                                                // score, the bonus, and the score minus the bonus;
                                                // the others are shown as plain strings.
                                                if (i == 4) {
                                                    msg = Display.format(Display.getString(Levels.finaleTexts[i + 1]), new String[]{ Text.formatNumber(GameState.score()) });
                                                } else if (i == 8) {
                                                    msg = Display.format(Display.getString(Levels.finaleTexts[i + 1]), new String[]{ Text.formatNumber(GameState.bonus) });
                                                } else if (i == 10) {
                                                    msg = Display.format(Display.getString(Levels.finaleTexts[i + 1]), new String[]{ Text.formatNumber(GameState.score() - GameState.bonus) });
                                                } else {
                                                    msg = Display.getString(Levels.finaleTexts[i + 1]);
                                                }
                                                textPanel.addMessage(msg, Levels.finaleTexts[i]);
                                            }

                                            nextState = STATE_BONUS_ENTER;
                                        }
                                    }

                                    // Picks the next cell: the first state-3 cell in index order
                                    // wins, since the loop stops there.
                                    if (nextState != STATE_BONUS_ENTER) {
                                        for (byte i = 0; i < 40; i++) {
                                            if (GameState.cellStates[i] == 3) {
                                                targetCell = i;
                                                break;
                                            }
                                            // On the row, a state-0 cell right beside the cursor
                                            // is taken, and the loop keeps going in case a later
                                            // state-3 cell overrides it.
                                            if (GameState.cursor < 28) {
                                                if (i >= 28 || GameState.cellStates[i] != 0) continue;
                                                if ((i == GameState.cursor - 1) || (i < 28 && i == GameState.cursor + 1)) {
                                                    targetCell = i;
                                                    continue;
                                                }
                                            } else if (targetCell == -1) {
                                                // Off the row, the right link is preferred over the
                                                // left; if that cell is completed, an unplayed row
                                                // neighbour is chosen, the lower one first.
                                                if (rightLink > -1) {
                                                    targetCell = rightLink;
                                                } else if (leftLink > -1) {
                                                    targetCell = leftLink;
                                                }
                                                if (targetCell > -1) {
                                                    if (targetCell < 28 && GameState.cellStates[targetCell] == 1) {
                                                        if (targetCell - 1 >= 0 && GameState.cellStates[targetCell - 1] == 0) {
                                                            targetCell--;
                                                        } else if (targetCell + 1 < 28 && GameState.cellStates[targetCell + 1] == 0) {
                                                            targetCell++;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Below the target, the timer is swapped for template 1 after
                                    // the first step and template 2 after later ones, restarted at
                                    // frame 0.
                                    if (GameState.progress == 1) {
                                        timers[GameState.cursor] = templates[1];
                                    } else {
                                        timers[GameState.cursor] = templates[2];
                                    }
                                    timers[GameState.cursor].setFrame(0);
                                }
                            }
                        }
                        // Any chosen cell moves the cursor there at once and plays the script
                        // sliding from the old cell.
                        if (targetCell > -1) {
                            fromCell = GameState.cursor;
                            toCell = targetCell;
                            GameState.cursor = targetCell;
                            updateNeighbors();
                            nextState = STATE_SCRIPT;
                        }
                    }
                }
                case 2 -> nextState = STATE_PLAY;
                // A state-3 cell under the cursor plays its script in place, since a slide from a
                // cell to itself does not move the camera.
                case 3 -> {
                    fromCell = GameState.cursor;
                    toCell = GameState.cursor;
                    nextState = STATE_SCRIPT;
                }
                default -> {
                }
            }
        } else if (currentState == STATE_SCRIPT) {
            if (subState == 1) {
                if (stepSlide(delta, fromCell, toCell)) {
                    subState = 2;
                }
            } else if (subState == 2) {
                // Only a state-3 target has a script; anything else ends the script at once.
                if (GameState.cellStates[toCell] == 3) {
                    bars[toCell].update(delta);
                    if (bars[toCell].isFinished()) {
                        // Queues the cell's text pairs as (value, text id) when Levels.cellTexts
                        // has an entry for this cell.
                        if (toCell < Levels.cellTexts.length) {
                            for (byte i = 0; i < Levels.cellTexts[toCell].length; i += 2) {
                                textPanel.addMessage(Display.getString(Levels.cellTexts[toCell][i + 1]), Levels.cellTexts[toCell][i]);
                            }
                        }
                        if (GameState.cellStates[toCell] != 1) {
                            GameState.cellStates[toCell] = 0;
                        }
                        // After one script, slides on to the next state-3 cell above it if there
                        // is one, otherwise back to the cursor through subState 4.
                        fromCell = toCell;
                        toCell = GameState.cursor;
                        subState = 4;
                        for (int i = fromCell + 1; i < 40; i++) {
                            if (GameState.cellStates[i] == 3) {
                                toCell = i;
                                subState = 1;
                                break;
                            }
                        }
                    }
                } else {
                    // Resets the script fields so a later script starts from subState 1 set by the
                    // entry action.
                    nextState = STATE_PLAY;
                    subState = 0;
                    toCell = -1;
                    fromCell = -1;
                    GameState.redraw = true;
                }
            } else if (subState == 4) {
                if (stepSlide(delta, fromCell, toCell)) {
                    nextState = STATE_PLAY;
                    subState = 0;
                    toCell = -1;
                    fromCell = -1;
                    GameState.redraw = true;
                }
            } else {
                // Any unexpected subState falls back to play.
                nextState = STATE_PLAY;
            }
        } else if (currentState == STATE_MOVE) {
            // The slide waits until the 100 ms set by resetAfterMove has run out.
            if (delayTimer <= 0) {
                if (pendingDirection == 0x02) {
                    // Forward from cell 27 jumps to cell 39 rather than to cell 28.
                    if (GameState.cursor + 1 >= 28) {
                        if (stepSlide(delta, GameState.cursor, 39)) {
                            GameState.cursor = 39;
                            resetAfterMove();
                        }
                    } else if (stepSlide(delta, GameState.cursor, GameState.cursor + 1)) {
                        GameState.cursor++;
                        resetAfterMove();
                    }
                } else if (pendingDirection == 0x01) {
                    // Back from cell 39 returns to cell 27.
                    if (GameState.cursor == 39) {
                        if (stepSlide(delta, GameState.cursor, 27)) {
                            GameState.cursor = 27;
                            resetAfterMove();
                        }
                    } else if (stepSlide(delta, GameState.cursor, GameState.cursor - 1)) {
                        GameState.cursor--;
                        resetAfterMove();
                    }
                } else if (pendingDirection == 0x04) {
                    if (leftLink >= 0) {
                        if (stepSlide(delta, GameState.cursor, leftLink)) {
                            GameState.cursor = leftLink;
                            resetAfterMove();
                        }
                    }
                } else if (pendingDirection == 0x08) {
                    if (rightLink >= 0) {
                        if (stepSlide(delta, GameState.cursor, rightLink)) {
                            GameState.cursor = rightLink;
                            resetAfterMove();
                        }
                    }
                }
            } else {
                // Clamped at 0 so the wait never goes negative.
                delayTimer = Math.max(delayTimer - delta, 0);
            }
        } else if (currentState == STATE_BONUS_ENTER) {
            // Sweeps phaseTimer down to 0 and back up to 40000 over and over, so the view pans
            // left and right while the finale text plays.
            if (rising) {
                phaseTimer -= delta;
                if (phaseTimer < 0) {
                    phaseTimer = 0;
                    rising = false;
                }
            } else {
                phaseTimer += delta;
                if (phaseTimer >= 40000) {
                    phaseTimer = 40000;
                    rising = true;
                }
            }
            // Same mapping as the intro pan but over 40000 ms; with 760 pixels of slack and
            // phaseTimer 20000 this gives 380.
            scrollX = (viewport.getWidth() - Display.getWidth()) * phaseTimer / 40000;

            // A result of 2 from the text panel ends the pan and starts a 500 ms wait.
            if (textPanel.update(delta) == 2) {
                nextState = STATE_BONUS_WAIT;
                phaseTimer = 0;
            }
        } else if (currentState == STATE_BONUS_WAIT) {
            // Returns before the dialog update below, then reports 6 once the wait is over.
            phaseTimer += delta;
            if (phaseTimer >= 500) {
                return 6;
            }
            return 0;
        } else if (currentState == STATE_PLAY) {
            // Every cooldown ticks down, but only cells in state 2 animate their bar, which is
            // reset to frame 0 when the cooldown ends.
            for (int i = 0; i < cooldowns.length; i++) {
                if (cooldowns[i] > 0) {
                    cooldowns[i] -= delta;
                    if (GameState.cellStates[i] == 2) {
                        if (cooldowns[i] <= 0) {
                            bars[i].setFrame(0);
                        } else {
                            bars[i].update(delta);
                        }
                    }
                }
            }

            // Text only advances while no dialog is open; once the panel becomes idle the play
            // commands are restored.
            if (!textPanel.isIdle() && dialog == null) {
                textPanel.update(delta);
                if (textPanel.isIdle()) {
                    updateHint();
                }
            }

            idleBars[0].update(delta);
        }

        // The dialog is removed once it reports state 0, and the commands are rebuilt for the
        // current state.
        if (dialog != null) {
            dialog.update(delta);
            if (dialog.getState() == 0) {
                dialog = null;
                updateHint();
            }
        }

        return 0;
    }

    private void clearPendingKey() {
        pendingKey = -1;
        inputFlags = 0;
    }

    /**
     * Rebuilds the command list for the current state; while the text panel has focus and no
     * dialog is open it leaves the existing commands in place.
     */
    private void updateHint() {
        if (dialog == null && textPanel.hasFocus()) {
            return;
        }
        Display.clearCommands();
        if (dialog != null) {
            Display.addCommand(1, 0);
        } else if (currentState == STATE_PLAY) {
            if (GameState.cellStates[GameState.cursor] == 1) {
                Display.addCommand(39, 0);
            } else if (GameState.cellStates[GameState.cursor] == 0) {
                Display.addCommand(32, 0);
            } else if (GameState.cellStates[GameState.cursor] == 2 || GameState.cellStates[GameState.cursor] == 4) {
                Display.addCommand(46, 0);
            }
            Display.addCommand(13, 0);
        } else if (currentState == STATE_UNLOCK && overlay != null) {
            overlay.addCommands();
        }
    }
}
