/**
 * The type of two spare fields in Sprite; nothing reads them.
 */
final class Entry {
}
