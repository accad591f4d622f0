final class Sprite implements ScreenLayout, GameConstants, Updatable {

    int state;
    Sprite owner;
    private Sprite parent;
    private Sprite parent2;
    int serial;
    boolean dead = false;
    boolean hidden = false;
    int airTime = 0;
    int type;
    int posX;
    int posY;
    private int size;
    int drawX;
    int drawY;
    private static Sprite cachedSprite;
    int[] stats;
    private int[] hitBox;
    public LookupTables sprite;
    private int animId = -1;
    int animIndex2 = 0;
    private static Font fontTable[] = null;
    private static boolean[] loadedFlags = null;
    static Font[] frames = null;
    int flags2;
    private static Sprite allUnits[] = new Sprite[300];
    private static int[] idTable;
    static int coinCount;
    static Sprite defaultTarget;
    static int deathX;
    static int frameStep;
    static int screenHeight;
    private static Sprite alertTarget;
    private static boolean alarm = false;
    private boolean enabled;
    private static boolean suspended;
    private static int heightLimit;
    public static LookupTables sharedAnimation;
    private static int[][] gridTable;
    private ObjectList drawBuffer;
    private int drawColor;
    private int[] bounds2;
    private static ObjectList registry;
    private int phase2;
    private int nextIndex;

    /**
     * Event codes: 0 runs on entering a phase, 3 on leaving it, 1 each tick and 2 each draw;
     * setPhase sends 3 and then 0.
     */
    private void update(int i) {
        switch (phase2) {
            case 0:
                if (i == 1 && isDone2()) {
                    Sprite sprite;
                    ObjectList arraylist;
                    if ((sprite = (Sprite) (arraylist = drawBuffer).items[arraylist.size - 1]) != null && sprite.state == 1) {
                        ObjectList arraylist1;
                        // Runs once every member is spawned and the last one has reached state 1.
                        // It moves all members to state 2 and grows bounds2 around their pixel
                        // positions. Positions are shifted right by 8 to get pixels.
                        for (int j = 0; j < (arraylist1 = drawBuffer).size; j++) {
                            Sprite sprite1;
                            (sprite1 = getUnit(j)).changeState(2);
                            int k = sprite1.posX >> 8;
                            int l = sprite1.posY >> 8;
                            if (k < bounds2[0])
                                bounds2[0] = k;
                            if (l < bounds2[1])
                                bounds2[1] = l;
                            if (k > bounds2[2])
                                bounds2[2] = k;
                            if (l > bounds2[3])
                                bounds2[3] = l;
                        }

                        // Shift binds looser than minus, so this is half of (quarter screen width
                        // minus member span). With width 240 and a span of 20 pixels, (60 - 20) >>
                        // 1 = 20 is added on each side, giving a 60-pixel box.
                        int i1 = (Game.screenWidth >> 2) - (bounds2[2] - bounds2[0]) >> 1;
                        int j1 = (Game.screenHeight >> 2) - (bounds2[3] - bounds2[1]) >> 1;
                        if (i1 > 0) {
                            bounds2[0] -= i1;
                            bounds2[2] += i1;
                        }
                        if (j1 > 0) {
                            bounds2[1] -= j1;
                            bounds2[3] += j1;
                        }
                        setPhase(2);
                    }
                }
                break;

            case 2:
                if (i == 3)
                    releaseEvent();
                if (i == 1) {
                    ObjectList arraylist2;
                    // Members are handled one at a time in drawBuffer order. nextIndex only moves
                    // forward once the current member reaches state 4.
                    if (nextIndex < (arraylist2 = drawBuffer).size) {
                        Sprite sprite2;
                        if ((sprite2 = getUnit(nextIndex)).state == 2) {
                            Sprite sprite4;
                            // Holding key 11 or 5 while the player's hit box overlaps bounds2
                            // moves the member on. The camera is then pointed 3/4 of the way from
                            // the player to this sprite: a player at 1000 and this sprite at 2000
                            // gives 1750.
                            if ((Game.isKeyDown(11) || Game.isKeyDown(5)) && rectsOverlap(bounds2, (sprite4 = Game.player).computeHitBox(sprite4.posX >> 8, sprite4.posY >> 8, 1))) {
                                sprite2.changeState(3);
                                Game.triggerEffect(0, 32, true);
                                if (Game.player.state != 125) {
                                    Game.player.setState(125);
                                    Sprite sprite6;
                                    (sprite6 = new Sprite()).posX = Game.player.posX + (posX - Game.player.posX) * 3 / 4;
                                    sprite6.posY = Game.player.posY + (posY - Game.player.posY) * 3 / 4;
                                    Game.cameraTarget = sprite6;
                                    Game.cameraPath = null;
                                }
                            } else if (Game.player.state == 125) {
                                Game.player.setState(0);
                                Game.cameraTarget = Game.player;
                            }
                        } else if (sprite2.state == 4) {
                            nextIndex++;
                            ObjectList arraylist4;
                            if (nextIndex >= (arraylist4 = drawBuffer).size) {
                                setPhase(3);
                                // After the last member, state 125 is cleared so the player is not
                                // left stuck in it.
                                if (Game.player.state == 125) {
                                    Game.player.setState(0);
                                    Game.cameraTarget = Game.player;
                                }
                            }
                        }
                    }
                }
                if (i == 2) {
                    ObjectList arraylist3;
                    Sprite sprite3;
                    if (nextIndex < (arraylist3 = drawBuffer).size && (rectsOverlap(bounds2, (sprite3 = Game.player).computeHitBox(sprite3.posX >> 8, sprite3.posY >> 8, 1)) || Game.player.state == 125)) {
                        // In these player states the draw pass does nothing, so neither claimEvent
                        // nor releaseEvent is called.
                        if (Game.player.state == 134 || Game.player.state == 107 || Game.player.state == 5)
                            break;
                        claimEvent(5, 1, Game.player);
                        if (sharedAnimation.current == 5 && sharedAnimation.isFinished()) {
                            sharedAnimation.setAnimation(26, -1);
                            break;
                        }
                        break;
                    }
                    releaseEvent();
                }
                break;

            case 3:
                if (i == 0) {
                    // The finishing animation is set up here if spawnUnits never set one up.
                    if (sprite == null)
                        initAnimation();
                    sprite.setAnimation(1, 1);
                    ObjectList arraylist3;
                    for (int j = 0; j < (arraylist3 = drawBuffer).size; j++) {
                        Sprite sprite5;
                        (sprite5 = getUnit(j)).unlink();
                    }

                }
                if (i == 1) {
                    sprite.update(Game.frameTime);
                    if (sprite.isFinished())
                        setPhase(4);
                }
                if (i == 2) {
                    sprite.x = drawX;
                    sprite.y = drawY;
                    sprite.draw();
                }
                break;

            case 4:
                if (i == 0) {
                    sprite.setAnimation(animIndex2, -1);
                    // This undoes the dead flag set in linkUnits, so the group sprite only counts
                    // as live once every member is done.
                    dead = false;
                }
                break;

            default:
                break;
        }
    }

    private void setPhase(int i) {
        // Entering the current phase again is a no-op, so the leave and enter code does not run
        // twice.
        if (phase2 == i) {
            return;
        } else {
            update(3);
            phase2 = i;
            update(0);
        }
        return;
    }

    static void clearRegistry() {
        registry.clear();
    }

    // Each entry holds the group sprite id first, then (member sprite id << 16 | member count) values.
    static void addRegistryEntry(int i, int j, int k) {
        ObjectList arraylist;
        for (int l = 0; l < (arraylist = registry).size; l++) {
            ObjectList arraylist1;
            ObjectList arraylist2;
            if (((Integer) (arraylist1 = (ObjectList) (arraylist2 = registry).items[l]).items[0]).intValue() == i) {
                // A repeated group id adds another member entry and does not merge with an earlier
                // one. k must fit in 16 bits, because linkUnits reads the count back as the low 16
                // bits.
                arraylist1.add(new Integer(j << 16 | k));
                return;
            }
        }

        ObjectList arraylist3;
        (arraylist3 = new ObjectList()).add(new Integer(i));
        arraylist3.add(new Integer(j << 16 | k));
        registry.add(arraylist3);
    }

    static void linkUnits() {
        ObjectList arraylist;
        for (int i1 = 0; i1 < (arraylist = registry).size; i1++) {
            Sprite sprite;
            ObjectList arraylist1;
            ObjectList arraylist2;
            // Only group sprites of type 2 or 39 are set up. Other ids in the registry are
            // skipped.
            if ((sprite = findSprite(((Integer) (arraylist2 = (arraylist1 = (ObjectList) (arraylist = registry).items[i1])).items[0]).intValue())) != null && (sprite.type == 2 || sprite.type == 39)) {
                // The box starts inverted, so the first member position sets both edges of each
                // axis.
                sprite.bounds2 = new int[]{0x7fffffff, 0x7fffffff, 0x80000000, 0x80000000};
                sprite.flags2 |= 0x100;
                sprite.drawColor = 0;
                sprite.phase2 = 0;
                sprite.nextIndex = 0;
                sprite.dead = true;
                sprite.drawBuffer = new ObjectList();
                for (int j1 = 1; j1 < arraylist2.size; j1++) {
                    Sprite sprite1;
                    int j;
                    (sprite1 = findSprite((j = ((Integer) arraylist2.items[j1]).intValue()) >> 16)).parent2 = sprite;
                    for (int k = 0; k < (j & 0xffff); k++) {
                        ObjectList arraylist3;
                        if ((sprite1 = new Sprite()) != null) {
                            sprite.drawBuffer.add(sprite1);
                            sprite1.type = -12;
                            sprite1.animId = sprite.animId;
                            // animIndex2 is the member's index in drawBuffer. It is restored as
                            // the animation in phase 4.
                            sprite1.animIndex2 = (arraylist3 = sprite.drawBuffer).size - 1;
                            sprite1.size = 10;
                            sprite1.dead = false;
                            sprite1.hidden = false;
                            sprite1.serial = Game.nextSerial++;
                            sprite1.state = -1;
                            sprite1.stats = new int[6];
                            sprite1.stats[4] = sprite.posX;
                            sprite1.stats[5] = sprite.posY;
                        }
                    }

                }

            }
        }

    }

    private Sprite getUnit(int i) {
        return (Sprite) drawBuffer.items[i];
    }

    private boolean isDone2() {
        if (drawColor >= drawBuffer.size)
            return true;
        return false;
    }

    final void spawnUnits(int i, int j, int k, int l) {
        // drawColor counts members spawned so far. Once it reaches the member count, further calls
        // do nothing.
        if (isDone2())
            return;
        for (int i1 = 0; i1 < i; i1++) {
            Sprite sprite;
            (sprite = getUnit(drawColor)).stats[0] = drawColor;
            sprite.posX = j;
            sprite.posY = k + l;
            // A positive l lifts the spawn point and becomes the airTime. Zero or negative l gives
            // airTime 0.
            sprite.airTime = l <= 0 ? 0 : l;
            sprite.stats[1] = 0;
            sprite.stats[2] = 0;
            sprite.stats[3] = 0;
            sprite.launch(-20, 20, 25, heightLimit);
            if (sprite.sprite == null)
                sprite.initAnimation();
            sprite.changeState(0);
            insertIntoLayer(sprite, 0);
            if (++drawColor >= drawBuffer.size) {
                return;
            }
        }

    }

}
