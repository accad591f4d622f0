/**
 * Tuning values that GameConstants inherits. Distances, heights and speeds are 8.8 fixed point;
 * speeds are per 1024 ms.
 */
interface BaseConstants {
    // walk back to the spawn point: 80 pixels a second
    int walkSpeed = 80 << 8;
    // a carried object bounces when it lands faster than this
    int bounceThreshold = 1536;
    // random extra speed of a bounce on each axis
    int bounceRangeX = 5120;
    /**
     * Same as bounceRangeX: 5120 / 256 is 20 pixels per 1024 ms in 8.8 fixed point, so a bounce
     * adds at most that much speed on each axis.
     */
    int bounceRangeY = 5120;
    // height above which a fall becomes the high fall (40 pixels)
    int MEDIUM_AIRTIME = 40 << 8;
    // attacker and target closer than 20 pixels are pushed apart
    int PATHFIND_RANGE = 20 << 8;
    // a drop deeper than 32 pixels is a ledge leap
    int LONG_FALL_TIME = 32 << 8;
    // the sprite pool size, also the small margin a battle zone's left edge moves out by
    int MAX_SPRITES = 300;
    // upward speed of flung drops
    int DEBRIS_WEIGHT = 5120;
}
