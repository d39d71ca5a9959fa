/** The map's data. */
public final class Levels {
    /** Each cell's x on the map and its y from the map's middle: 0 to 27 the chain, 28 to 38 side cells, 39 the last. */
    static final int[][] cells = {
        {40, 0}, {65, 20}, {90, 40}, {115, 40}, {140, 20}, {165, 0}, {190, -20}, {215, -40},
        {240, -40}, {265, -20}, {290, 0}, {315, 20}, {340, 40}, {365, 40}, {390, 20}, {415, 0},
        {440, -20}, {465, -40}, {490, -40}, {515, -20}, {540, 0}, {565, 20}, {590, 40}, {615, 40},
        {640, 20}, {665, 0}, {690, -20}, {715, -40},
        {115, -60}, {165, 100}, {215, -140}, {265, 80}, {315, -80}, {365, 140}, {440, -120},
        {490, 60}, {565, -80}, {615, 140}, {665, -100},
        {760, -20},
    };
    /** Pairs of linked cells: each side cell and the chain cell below or above it. */
    static final int[] links = {28, 3, 29, 5, 30, 7, 31, 9, 32, 11, 33, 13, 34, 16, 35, 18, 36, 21, 37, 23, 38, 25};
    /** Pairs of target cell and text id; the 3rd, 5th and 6th texts take a number. */
    static final int[] finaleTexts = {39, 380, 2, 381, 0, 382, 27, 383, 39, 384, 0, 385};
    /** For the first cells, pairs of target cell and text id shown when that cell is revealed. */
    static final int[][] cellTexts = {{}, {}, {2, 370, 3, 371}, {3, 372}, {4, 373}};
}
