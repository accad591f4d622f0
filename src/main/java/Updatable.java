/**
 * Marks the game's world objects; it declares nothing.
 */
interface Updatable {
}
