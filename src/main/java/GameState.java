/** The player's progress on the map's 40 cells. */
public final class GameState {
    static int cursor;
    /** 0 open, 1 completed, 2 locked (the map opens these), 3 being revealed, 4 locked. */
    static int[] cellStates;
    /** Each cell's best result. */
    static int[] targets;
    static int progress;
    static int bonus;
    static boolean redraw;
    static boolean finished;
    static boolean bonusMode;

    static {
        newGame();
    }

    /**
     * Cells 0, 1 and 39 and every other side cell open, cell 2 to be revealed, 3 to 27 locked
     * until the map opens them, the other side cells locked.
     */
    static void newGame() {
        cursor = 0;
        progress = 0;
        bonus = 0;
        finished = false;
        bonusMode = false;
        targets = new int[40];
        cellStates = new int[40];
        for (int i = 2; i < 40; i++) {
            cellStates[i] = i == 2 ? 3 : i < 28 ? 2 : i == 39 || i % 2 == 0 ? 0 : 4;
        }
    }

    static int score() {
        int sum = bonus;
        for (int target : targets) {
            sum += target;
        }
        return sum;
    }
}
