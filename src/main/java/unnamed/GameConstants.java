/*
 * Constant tables shared by every class that implements this interface, which can then use them by
 * their plain names. Each field is an implicitly public static final array, but the array contents
 * can still be changed by any implementer. BASE_SHORTS and TILE_PRICES are built by the static
 * factory methods at the end of the interface. The other tables are written out inline. Several
 * tables are read in parallel by index, or in fixed-size groups, as noted on each.
 */
package unnamed;

public interface GameConstants {
  short[] BASE_SHORTS = createBaseShorts();
  short[] LEVEL_PERCENTS = new short[]{75, 100, 150};
  short[] STARTER_ITEMS = new short[]{99, 146, 193, 194, 163};
  int[] SLOT_ICON_XY = new int[]{60, 80, 80, 20, 80, 80, 40, 80};
  int[] TILE_PRICES = createTilePrices();
  int[] DIR_OFFSETS = new int[]{0, 16, 0, 32};
  /**
   * Thirty-three rows of exactly five bytes each.
   */
  byte[][] FACE_PARTS = new byte[][]{{1, 1, 1, 1, 6}, {1, 1, 1, 1, 7}, {1, 1, 1, 1, 0}, {3, 3, 3, 3, 3}, {12, 5, 12, 5, 4}, {10, 6, 10, 6, 7}, {8, 7, 8, 7, 1}, {4, 7, 4, 7, 4}, {2, 8, 2, 8, 0}, {7, 8, 7, 8, 3}, {2, 6, 2, 6, 0}, {2, 2, 2, 2, 0}, {13, 6, 13, 6, 6}, {11, 2, 11, 2, 5}, {11, 1, 11, 1, 0}, {8, 8, 8, 8, 8}, {9, 1, 9, 1, 7}, {11, 3, 11, 3, 0}, {4, 2, 4, 2, 0}, {1, 2, 4, 1, 0}, {1, 2, 6, 4, 8}, {11, 2, 11, 6, 7}, {4, 3, 4, 6, 0}, {4, 2, 10, 6, 0}, {1, 1, 9, 2, 0}, {7, 1, 10, 4, 0}, {1, 4, 5, 6, 0}, {9, 1, 9, 6, 0}, {4, 6, 6, 6, 0}, {10, 2, 10, 7, 0}, {1, 2, 6, 2, 0}, {9, 2, 9, 4, 0}, {7, 8, 2, 2, 0}};
  /**
   * Thirty-two values, read as eight consecutive groups of four.
   */
  short[] MARK_RECTS = new short[]{96, 20, 9, 12, 105, 20, 10, 12, 115, 20, 7, 12, 122, 20, 7, 12, 129, 20, 6, 12, 135, 20, 11, 12, 146, 20, 9, 12, 155, 20, 5, 12};
  int[] KIND_SPRITES = new int[]{2, 28, 22, 24, 19, 32, 29, 21, 27, 23, 26, 25, 30, 20, 31, 28};
  /**
   * Sixteen weights in four consecutive groups of four, and each group sums to 100. For example,
   * 40+30+20+10 = 100 and 60+10+30+0 = 100.
   */
  int[] WEATHER_WEIGHTS = new int[]{40, 30, 20, 10, 60, 10, 30, 0, 30, 25, 40, 5, 30, 25, 10, 35};
  /**
   * Four entries, the same as the size of each WEATHER_WEIGHTS group.
   */
  int[] WEATHER_ICON_X = new int[]{0, 20, 60, 40};
  int[] NYA_LOOKS = new int[]{4, 1, 1, 3, 0, 3, 7, 2, 5, 7, 0, 7, 9, 0, 9, 2, 0, 2, 4, 0, 4, 3, 1, 6, 7, 1, 8, 9, 1, 10};
  byte[] LEVEL_CATS = new byte[]{1, 6, 4, 0, 3};
  int[] DAY_LIMITS = new int[]{30, 30, 30, 30, 50};
  byte[] PERSONALITY_LIKES = new byte[]{0, 2, 20, 6, 2, 15, 4, 1, 5, 1, 4, 15, 0, 3, 15, 5, 6, 15, 3, 5, 15};
  byte[] SIGNED_OFFSETS = new byte[]{-3, -2, 0, 1, 2};
  byte[] LOVE_LEVELS = new byte[]{10, 20, 30, 40, 50, 70, 90, 100};
  byte[] LEVEL_START_STOCK = new byte[]{3, 5, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
          0, 0, 0, 0, 5, 4, 0, 0, 0, 0, 2, 5, 4, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 1, 0, 0, 0, 3, 4, 3, 2,
          0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 3, 3, 3, 3, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 2, 2,
          2, 0, 0, 0, 5, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1};
  /**
   * Strictly ascending, so a linear scan can stop at the first entry above the score.
   */
  int[] SCORE_THRESHOLDS = new int[]{500, 1500, 3000, 6000, 10500, 16500, 24500, 34500, 46500, 71500, 121500, 221500, 421500, 821500};
  int[] PLACED_THRESHOLDS = new int[]{4, 6, 10, 14, 18, 22, 26, 30, 36};
  /**
   * Read in parallel with SPRITE_Y, with 15 entries each, so an index gives one x,y pair.
   */
  int[] SPRITE_X = new int[]{144, 0, 24, 48, 72, 96, 120, 0, 24, 48, 72, 96, 120, 0, 96};
  int[] SPRITE_Y = new int[]{0, 0, 0, 0, 0, 0, 0, 24, 24, 24, 24, 24, 24, 24, 0};
  /**
   * CELL_PATHS and CELL_EXITS match except for their last two entries.
   */
  int[] CELL_PATHS = new int[]{0, 5, 10, 15, 11, 14, 7, 13, 3, 6, 9, 12, 5, 29, 30};
  /**
   * Index 13 holds 21 against 29 in CELL_PATHS, and index 14 holds 22 against 30. Each is 8 less.
   */
  int[] CELL_EXITS = new int[]{0, 5, 10, 15, 11, 14, 7, 13, 3, 6, 9, 12, 5, 21, 22};
  /**
   * Two rows of 22 bytes each. The second row uses -1 in several positions.
   */
  byte[][] TERRAIN_SRC = new byte[][]{{0, 0, 0, 0, 0, 0, 64, 64, 48, 0, 16, 16, 48, 0, 16, 16, 0, 16, 32, 16, 32, 0}, {16, 64, 0, 64, -1, 0, -1, 0, -1, 0, -1, 0, 0, 48, 16, 48, -1, 0, -1, 0, -1, 0}};
  String[] LABEL_TOKENS = new String[]{"$x", "Pn", "Nn", "$m", "$y", "$e", "$?", "$!", "$t", "$s", "$g", "$w", "$n", "i1", "i2", "i3", "i4", "i5", "i6", "i7", "nd"};
  String[] GROUP_TOKENS = new String[]{"#1", "#2", "#3", "#4", "#5", "#6"};
  /**
   * Parallel to GROUP_TOKENS, so "#1" pairs with 15 and "#6" with 20.
   */
  int[] GROUP_SIZES = new int[]{15, 30, 40, 25, 25, 20};
  String[] NUMBER_TOKENS = new String[]{"n0", "nx", "ny", "nz"};

  /**
   * Static interface methods run during interface initialisation, so BASE_SHORTS is filled before
   * any implementer reads it.
   */
  static short[] createBaseShorts() {
    return new short[]{75, 25, 0, 100, 40, 50, 10, 80, 20, 60, 20, 60, 10, 50, 40, 40, 5, 35, 60, 20};
  }

  static int[] createTilePrices() {
    return new int[]{1800, 2000, 1500, 1700, 1700, 1600, 1600, 2100, 2100, 2200, 2200, 2500};
  }
}
