/*
 * Stores fixed color palettes as parallel tables indexed by theme position. Every lookup first
 * maps an id string through normalize and index, so null, unknown or legacy ids fall back safely.
 * The file also includes helpers that set alpha, blend two colors, and blend a semi-transparent
 * glass color over a theme background into one opaque color.
 */
package dev.norralia.noor;

/** The color palettes. Indexes follow IDS. */
final class Theme {
  /**
   * A theme's position here is its row in COLORS, GOLD_BRIGHT and GLASS2, and isLight tests the
   * fixed positions 1 and 5. Reordering or adding ids means updating all of these together.
   */
  static final String[] IDS = {"night", "cream", "emerald", "navy", "neon", "rose"};
  // [bg, ink, muted, gold, accent] per theme
  static final int[][] COLORS = {
      {0xFF07090C, 0xFFF3EFE7, 0xFF868D99, 0xFFD8B678, 0xFFD8B678}, // night
      {0xFFF6F0E3, 0xFF241E15, 0xFF6F6555, 0xFF8A6120, 0xFFB08434}, // cream
      {0xFF05100C, 0xFFF0EBE1, 0xFF93A196, 0xFFD8B678, 0xFFD8B678}, // emerald
      {0xFF060A14, 0xFFEDF1F8, 0xFF8B96AA, 0xFFC9D6E8, 0xFFC9D6E8}, // navy
      {0xFF03060B, 0xFFEAF2FF, 0xFF8494AE, 0xFF4D97FF, 0xFF4D97FF}, // neon
      {0xFFFBF1EE, 0xFF2A1B1F, 0xFF6E565A, 0xFF8A5A1E, 0xFFB08347}, // rose
  };
  // The brightest color per theme — used for the showpiece dhikr text (brighter than the
  // plain gold body color on dark themes).
  static final int[] GOLD_BRIGHT = {0xFFF1DCAE, 0xFF6F4B0C, 0xFFF1DCAE, 0xFFEDF3FC, 0xFF8FC0FF, 0xFF6B4312};
  /**
   * Each row is {r, g, b, alpha} and is used only by glass2.
   */
  static final int[][] GLASS2 = {{8,10,14,219}, {251,246,236,235}, {6,20,14,224}, {8,13,25,224}, {4,9,16,230}, {255,248,245,237}};

  private Theme() {}

  /** Color for the dhikr text. */
  static int goldBright(String id) { return GOLD_BRIGHT[index(id)]; }

  /** Strong, fully-opaque bubble glass. Blends the theme's near-opaque card glass over its bg. */
  static int glass2(String id) {
    int i = index(id); int g[] = GLASS2[i]; int bg = COLORS[i][0];
    // Each channel is bg * (1 - t) + glass * t. Example: bg 0, glass 200, alpha 204 gives t = 0.8,
    // so the channel is 160. The result is always fully opaque.
    float t = g[3] / 255f, it = 1f - t;
    int r = Math.round(((bg >> 16) & 0xFF) * it + g[0] * t);
    int gg = Math.round(((bg >> 8) & 0xFF) * it + g[1] * t);
    int b = Math.round((bg & 0xFF) * it + g[2] * t);
    return 0xFF000000 | (r << 16) | (gg << 8) | b;
  }

  static String normalize(String id) {
    if (id == null) return IDS[0];
    id = id.trim();
    // The legacy ids "light" and "dark" map to cream and night.
    if ("light".equals(id)) return "cream";
    if ("dark".equals(id)) return "night";
    for (String known : IDS) if (known.equals(id)) return known;
    // Null, unknown or padded-but-unknown ids fall back to the first theme.
    return IDS[0];
  }

  static int index(String id) {
    id = normalize(id);
    for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
    return 0;
  }

  static int bg(String id) { return COLORS[index(id)][0]; }
  static int ink(String id) { return COLORS[index(id)][1]; }
  static int muted(String id) { return COLORS[index(id)][2]; }
  static int gold(String id) { return COLORS[index(id)][3]; }
  static int accent(String id) { return COLORS[index(id)][4]; }
  /** The color's RGB with alpha a∈[0,1]. */
  static int alpha(int color, float a) {
    // Alpha is clamped to 0..1 and scaled: 0.26 becomes round(66.3) = 66 in the top byte,
    // replacing the original alpha.
    return (color & 0xFFFFFF) | (Math.round(Math.max(0f, Math.min(1f, a)) * 255f) << 24);
  }

  /** Linear blend a→b by t∈[0,1] (opaque). */
  static int mix(int a, int b, float t) {
    t = Math.max(0f, Math.min(1f, t));
    // Example: blending channel 0 toward 255 with t = 0.5 gives round(127.5) = 128. A t outside
    // 0..1 is clamped first.
    int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
    int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
    int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
    return 0xFF000000 | (r << 16) | (g << 8) | bl;
  }

  /** Light themes (cream, rose), so text/glass invert correctly. */
  static boolean isLight(int idx) { return idx == 1 || idx == 5; }
}
