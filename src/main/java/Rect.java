/**
 * The type of a few spare fields in Sprite; nothing reads them.
 */
final class Rect {
}
