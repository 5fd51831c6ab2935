/*
 * Holds dp and sp sizes for panel rows and buttons, plus six fixed ARGB palettes, and picks one
 * palette from a tone and the enabled and selected flags.
 */
package ar.com.pelbefen.app;

/** Framework-free appearance constants and palettes for the movement panel. */
final class MovementPanelAppearance {
  enum Tone { PRIMARY, NEUTRAL, PIN, DANGER }

  static final int CORNER_RADIUS_DP = 12;
  static final int TOUCH_TARGET_DP = 48;
  static final int ICON_SIZE_DP = 18;
  static final int ROW_TITLE_SP = 13;
  static final int ROW_LABEL_SP = 10;
  static final int ROW_ACTION_DP = 32;
  static final int ROW_ACTION_GAP_DP = 4;
  static final int ROW_GAP_DP = 8;
  static final int ROW_DATE_COLUMN_DP = 62;
  static final int ROW_PADDING_DP = 10;

  /**
   * Colors are packed ARGB ints, and every palette defined here is fully opaque.
   */
  static final class Palette {
    final int fill;
    final int border;
    final int text;

    Palette(int fill, int border, int text) {
      this.fill = fill; this.border = border; this.text = text;
    }
  }

  private static final Palette PRIMARY = new Palette(0xFF216946, 0xFF216946, 0xFFFFFFFF);
  private static final Palette NEUTRAL = new Palette(0xFFFFFFFF, 0xFFD5E1D9, 0xFF344E41);
  private static final Palette SELECTED = new Palette(0xFFE2F1E8, 0xFF8EBBA1, 0xFF174C34);
  private static final Palette PINNED = new Palette(0xFFFFF3CE, 0xFFD5B65C, 0xFF735610);
  private static final Palette DANGER = new Palette(0xFFFFFBFA, 0xFFE7D9D6, 0xFF83554D);
  private static final Palette DISABLED = new Palette(0xFFEDF1EE, 0xFFD9E1DC, 0xFF5F6F65);

  private MovementPanelAppearance() {}

  /**
   * The order of checks matters. Disabled overrides everything, PRIMARY ignores selection, a
   * selected PIN gets the pinned colors, and any other selected tone gets SELECTED. Example: an
   * enabled, unselected PIN falls through to NEUTRAL, while a selected DANGER gets SELECTED.
   */
  static Palette palette(Tone tone, boolean enabled, boolean selected) {
    if (!enabled) return DISABLED;
    if (tone == Tone.PRIMARY) return PRIMARY;
    if (tone == Tone.PIN && selected) return PINNED;
    if (selected) return SELECTED;
    return tone == Tone.DANGER ? DANGER : NEUTRAL;
  }

  /** Label for the selection control; negative counts are shown as zero. */
  static String selectionLabel(int selected) {
    // Example: -3 gives "Selección (0)". The accented letter is written as a Unicode escape.
    return "Selecci" + "\u00F3n (" + Math.max(0, selected) + ")";
  }
}
