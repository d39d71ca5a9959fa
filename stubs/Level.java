/**
 * Stand-in for the level gameplay, which is not part of this program: playing a cell gives its
 * result at once, one more than the cell's target and at most 3.
 */
public final class Level {
    static int play(int cell) {
        return Math.min(GameState.targets[cell] + 1, 3);
    }
}
