final class MenuHelper {
  /** The menu item whose label was drawn last, and the palette it was drawn in. */
  static int selectedItem;
  static int selectedPalette;

  /**
   * Item and palette are always set as a pair, and the last call wins.
   */
  static void selectMenuItem(int item, int palette) {
    selectedItem = item;
    selectedPalette = palette;
  }
}
