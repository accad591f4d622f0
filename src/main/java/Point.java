final class Point {
    int x;
    int y;

    public Point() {
    }

    public Point(int i, int j) {
        x = i;
        y = j;
    }

    // Converts 8.8 fixed-point world coordinates to screen coordinates.
    public final void toScreen() {
        // Shifting by 8 drops the fraction, then the offset makes the point relative to the view
        // (layer 1's camera x and y), below the 24 px HUD bar.
        x = (x >> 8) - LookupTables.tables[1][13];
        y = (y >> 8) - LookupTables.getViewY(1) + 24;
    }
}
