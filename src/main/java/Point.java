/**
 * Holds the single int that SaveManager.loadData returns to the menu.
 */
public final class Point {
    public int value;
}
