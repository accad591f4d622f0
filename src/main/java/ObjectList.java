/**
 * A growable list of objects, as CLDC has no collection with public storage.
 */
final class ObjectList {
    Object[] items = new Object[8];
    int size;

    final void add(Object o) {
        if (this.size == this.items.length) {
            // Doubles the capacity when full: 8, 16, 32 and so on.
            Object[] grown = new Object[this.size * 2];
            System.arraycopy(this.items, 0, grown, 0, this.size);
            this.items = grown;
        }
        this.items[this.size++] = o;
    }

    final void clear() {
        // Clears only the used slots, so the list keeps no references. The array keeps its grown
        // capacity.
        for (int i = 0; i < this.size; i++) {
            this.items[i] = null;
        }
        this.size = 0;
    }
}
