/**
 * One map object or actor. Positions are kept in 8.8 fixed point, so posX >> 8 is the whole-pixel
 * world coordinate. The contents of stats, bounds and hitBox depend on type.
 */
final class Sprite implements ScreenLayout, GameConstants, Updatable {

   int facing = 0;
   int health;
   int maxHealth;
   int state;
   Sprite next;
   private Sprite parent;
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
   private static Sprite lastSpawned;
   int flags;
   int[] stats;
   int[] bounds;
   private int[] hitBox;
   public LookupTables sprite;
   private static int nextId;
   private int animId = -1;
   private int animIndex = 0;
   int animIndex2 = 0;
   private int actionArg = 0;
   private int actionArg2 = 0;
   private static Font[] fontTable = null;
   private static boolean[] enabledStates = null;
   private static boolean[] seen = null;
   private static int[] costs = null;
   static Font[] frames = null;
   static boolean[] fogged = null;
   private static int[][] actionTable = null;
   static int mode = 0;
   int flags2;
   static Sprite[] activeList = new Sprite[6];
   private static Sprite cachedUnit = null;
   static int lastFindKey = Integer.MIN_VALUE;
   static boolean dead2;
   static int cursorY;
   static int deathY;
   static int coinCount;
   private boolean dead3;
   private static boolean canShoot;
   private static boolean alarm;
   private int cooldown3;
   private static boolean aggroed;
   int actionTimer;
   private static int[][] actionTable2;
   public static LookupTables defaultSprite;
   private ObjectList drawBuffer;


   /**
    * Fills this sprite from one spawn record. data[0] is the type, data[1] the serial and
    * data[2..3] the position. What the later slots mean depends on the type. An unknown type
    * leaves type set to -1.
    */
   final void applyData(int[] data) {
      int paletteMask = 1;
      this.type = data[0];
      // The casts sign-extend 16-bit coordinates, so 65535 becomes -1 and posX becomes -256.
      data[2] = (short)data[2];
      data[3] = (short)data[3];
      this.posX = data[2] << 8;
      this.posY = data[3] << 8;
      this.animId = -1;
      this.serial = data[1];
      this.size = 10;
      switch(this.type) {
      case -11:
         this.size = 20;
         this.posY = GameCanvas.floorY << 8;
         GameCanvas.messageText = GameCanvas.getString(46);
         GameCanvas.fonts[2].setText(GameCanvas.messageText, null);
         GameCanvas.messageWidth = GameCanvas.fonts[2].getTextWidth() + 4;
         GameCanvas.shownMessage = GameCanvas.messageText;
         GameCanvas.messageTimer = 9999;
         GameCanvas.messageVisible = true;
         break;
      case 1:
         paletteMask = 1;
         this.animId = data[5];
         this.animIndex = data[6];
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.initSprite();
         break;
      case 2:
         paletteMask = 1;
         this.animId = data[5];
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.animIndex2 = data[6];
         this.stats = new int[1];
         this.stats[0] = data[9];
         break;
      case 3:
         this.size = -1;
         break;
      case 4:
         int count = data[4];
         if(count > 0) {
            this.stats = new int[14];

            // values above 32768 are stored as unsigned 16-bit and are made negative
            for(int idx = 0; idx < count; ++idx) {
               if(data[idx + 5] > 32768) {
                  this.stats[idx] = data[idx + 5] - 65536;
               } else {
                  this.stats[idx] = data[idx + 5];
               }
            }
         }

         if(this.stats[0] == 16) {
            this.size = 100;
         } else {
            this.size = 0;
         }

         // stats[3] is placed from bit 12 of flags upward, so it does not touch the low flag bits.
         this.flags |= this.stats[3] << 12;
         if(this.bounds == null) {
            this.bounds = new int[4];
         }

         this.bounds[0] = data[2] << 8;
         this.bounds[1] = data[3] << 8;
         // The + binds tighter than <<, so this is (data[2] + stats[1]) << 8. With data[2]=10 and
         // stats[1]=5 it gives 3840.
         this.bounds[2] = data[2] + this.stats[1] << 8;
         this.bounds[3] = data[3] + this.stats[2] << 8;
         this.stats[13] = -20;
         break;
      case 5:
         this.animId = 0;
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.animIndex2 = data[6];
         this.actionArg = data[5];
         // Sets bit 0 for this entry in table row 0. Type 6 uses the row named by animId and a bit
         // chosen by its palette.
         actionTable[0][this.actionArg] |= 1;
         if(data[9] == 0) {
            this.hidden = true;
         } else {
            this.health = 8;
            this.maxHealth = 8;
            GameCanvas.player = this;
            GameCanvas.playerMissing = false;
         }

         this.stats = new int[0];
         break;
      case 6:
         this.animId = 1 + data[13];
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.animIndex2 = data[6];
         this.actionArg = data[5];
         this.stats = new int[22];
         this.hidden = data[9] == 0;
         this.stats[13] = data[11];
         this.stats[14] = data[12];
         this.stats[8] = -1;
         this.stats[1] = data[10];
         this.stats[19] = data[14];
         this.stats[21] = data[18];
         int enemyKind = this.stats[1];
         Sprite owner = this;
         byte primaryFrame = 22;
         byte secondaryFrame = 8;
         switch(enemyKind) {
         case 0:
            primaryFrame = 22;
            secondaryFrame = 8;
            break;
         case 1:
            primaryFrame = 28;
            secondaryFrame = 11;
            break;
         case 3:
         case 19:
            primaryFrame = 86;
            secondaryFrame = 87;
            break;
         case 20:
            primaryFrame = 88;
            secondaryFrame = 89;
         }

         if(owner.type == 6) {
            this.stats[15] = primaryFrame;
            this.stats[16] = secondaryFrame;
         }

         this.stats[20] = data[16];
         if(GameCanvas.options[7] == 1) {
            // When options[7] is 1, the enemy starts with double health, so 5 becomes 10.
            this.maxHealth = this.health = data[17] << 1;
         } else {
            this.maxHealth = this.health = data[17];
         }

         this.setActionState(0);
         this.actionArg2 = data[18];
         // paletteMask only reaches the table below. Types 5 and 6 return before costs is written.
         paletteMask = 1 << this.actionArg2;
         actionTable[this.animId][this.actionArg] |= paletteMask;
         new StringBuffer().append("Enemy ").append(this.serial).append(", character: ").append(this.animId).append(", mmp: ").append(this.actionArg).append(", pal: ").append(this.actionArg2);
         break;
      case 7:
         this.bounds = new int[4];
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.posX + (data[5] << 8);
         this.bounds[3] = this.posY + (data[6] << 8);
         // 6144 is 24 pixels in 8.8 fixed point, so the area reaches 24 pixels lower.
         this.bounds[3] += 6144;
         this.stats = new int[5];
         this.stats[0] = data[7];
         this.stats[1] = data[8];
         this.stats[2] = data[9] << 8;
         this.stats[3] = data[10] << 8;
         this.stats[4] = data[12];
         this.hidden = data[11] == 0;
         break;
      case 8:
         this.hidden = true;
         this.stats = new int[16];
         this.stats[0] = data[5];
         this.stats[1] = data[6];
         this.stats[2] = data[8];
         this.stats[3] = data[9];
         this.stats[4] = data[10];
         this.stats[5] = data[11];
         this.stats[6] = data[12];
         this.stats[7] = data[13];
         this.stats[8] = data[14];
         this.stats[9] = data[15];
         this.stats[11] = data[17];
         this.stats[10] = data[16];
         this.stats[12] = data[7];
         this.stats[14] = data[18];
         this.stats[15] = data[19];
         // Keeps stats[10] at least as large as stats[11] whatever order the record gives them in.
         if(this.stats[11] > this.stats[10]) {
            int swap = this.stats[10];
            this.stats[10] = this.stats[11];
            this.stats[11] = swap;
         }

         this.stats[13] = this.stats[7];
         this.setActionState(1);
         byte tracked;
         // Only the kinds listed with 1 mark a palette bit in the table. Every other value,
         // including unlisted ones, is skipped.
         switch(this.stats[2]) {
         case 0:
         case 1:
         case 3:
         case 19:
         case 20:
         case 24:
         case 25:
            tracked = 1;
            break;
         case 2:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 21:
         case 22:
         case 23:
         default:
            tracked = 0;
         }

         if(tracked != 0) {
            int paletteBit = 1 << this.stats[3];
            int mapIndex = this.stats[2];
            new StringBuffer().append("Generator ").append(this.serial).append(", character: ").append(directionOf(this.stats[2])).append(", mmp: ").append(mapIndex).append(", pal: ").append(this.stats[2] == 3?2:0);
            actionTable[directionOf(this.stats[2])][mapIndex] |= paletteBit;
         }
         break;
      case 12:
         this.animId = data[5];
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.animIndex2 = data[6];
         this.stats = new int[7];
         this.health = data[10];
         this.stats[1] = data[11];
         this.stats[2] = data[12];
         this.stats[3] = data[13] << 8;
         this.stats[4] = data[14];
         // A zero in the record is stored as 1, so stats[4] is never zero.
         if(this.stats[4] == 0) {
            this.stats[4] = 1;
         }

         this.stats[5] = data[15];
         this.stats[6] = data[16];
         addRegistryEntry(this.stats[1], this.serial, this.stats[2]);
         this.stats[0] = this.animIndex2;
         if(data[9] == 0) {
            this.hidden = true;
         }
         break;
      case 13:
         this.animId = data[5];
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.airTime = data[10];
         this.animIndex2 = data[6];
         this.stats = new int[2];
         this.stats[0] = this.animIndex2;
         this.stats[1] = data[11];
         if(data[9] == 0) {
            this.hidden = true;
         }

         if(this.airTime > 0) {
            this.setActionState(5);
         } else {
            this.setActionState(0);
         }
         break;
      case 14:
         this.stats = new int[8];
         this.stats[0] = data[5];
         this.stats[1] = data[6];
         this.stats[2] = data[8];
         this.stats[3] = data[9];
         this.stats[4] = data[15];
         this.stats[5] = data[16];
         this.stats[6] = data[18];
         this.stats[7] = data[20];
         break;
      case 15:
         this.stats = new int[8];
         this.stats[0] = data[7];
         this.stats[1] = data[9];
         this.stats[2] = data[10];
         this.stats[3] = data[11];
         this.stats[4] = data[12];
         this.stats[5] = data[14];
         this.stats[6] = data[15];
         this.stats[7] = data[16];
         break;
      case 19:
         this.bounds = new int[4];
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.posX + (data[5] << 8);
         this.bounds[3] = this.posY + (data[6] << 8);
         this.dead = data[7] == 1;
         this.hidden = data[8] == 1;
         this.stats = new int[2];
         if(data[9] == 0) {
            this.flags2 |= 16;
         } else {
            this.flags2 &= -17;
         }

         this.stats[0] = data[10] << 8;
         this.stats[1] = data[11] << 8;
         break;
      case 20:
         // Holds data[5] points with x and y each. Only the first point is filled here, with this
         // sprite's own position. initSprite fills the rest.
         this.hitBox = new int[data[5] << 1];
         this.stats = new int[1];
         this.stats[0] = data[6];
         this.hitBox[0] = this.posX;
         this.hitBox[1] = this.posY;
         break;
      case 21:
         this.stats = new int[1];
         this.stats[0] = data[5];
         break;
      case 24:
         this.animId = data[5];
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.animIndex2 = data[6];
         this.stats = new int[5];
         this.stats[0] = this.animIndex2;
         if(data[9] == 0) {
            this.hidden = true;
         }

         switch(this.animIndex2) {
         case 0:
            this.stats[1] = 0;
            break;
         case 3:
            this.stats[1] = 3;
            break;
         case 6:
            this.stats[1] = 6;
            break;
         case 7:
            this.stats[1] = 7;
            break;
         default:
            this.stats[1] = 3;
         }

         this.stats[2] = data[10];
         this.stats[3] = data[12];
         this.stats[4] = data[13];
         // 99 is read as "no timer" and gives airTime 0. Any other value is stored in 8.8 fixed
         // point.
         if(this.stats[2] == 99) {
            this.airTime = 0;
         } else {
            this.airTime = this.stats[2] << 8;
         }

         // The default branch maps to 3, so every animIndex2 except 0 adds to the pickup count.
         if(this.stats[1] == 3 || this.stats[1] == 6 || this.stats[1] == 7) {
            ++GameCanvas.pickupCount;
         }
         break;
      case 26:
         this.hitBox = new int[8];

         for(int corner = 0; corner < 4; ++corner) {
            this.hitBox[corner << 1] = (data[5 + (corner << 1)] << 8) + this.posX;
            this.hitBox[(corner << 1) + 1] = (data[5 + (corner << 1) + 1] << 8) + this.posY;
         }
         break;
      case 29:
         this.bounds = new int[4];
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         int[] raisedSerials = new int[]{397, 816, 6060, 6278, 14, 7102, 7029, 7241, 7136, 21051, 8009, 8665, 38};

         for(int idx = 0; idx < raisedSerials.length; ++idx) {
            if(this.serial == raisedSerials[idx]) {
               // Listed serials have the top edge moved down by 24 pixels. bounds[3] is computed
               // from this moved top, so the height stays data[6].
               this.bounds[1] += 6144;
            }
         }

         this.bounds[2] = this.posX + (data[5] << 8);
         this.bounds[3] = this.bounds[1] + (data[6] << 8);
         break;
      case 38:
         this.stats = data;
         this.size = 20;
         this.onAttackEvent(4);
         break;
      case 39:
         if(data[5] == 1) {
            this.animId = 8;
            this.state = 1000;
         }

         this.size = 10 + data[8];
         if(data[7] == 0) {
            this.dead = true;
         }

         if(data[9] == 0) {
            this.hidden = true;
         }

         this.animIndex2 = 0;
         this.stats = new int[8];
         this.stats[0] = data[6];
         // Parsed as (data[2] + data[10] - 65536) << 8, with data[10] an offset stored as
         // unsigned. data[2]=100 and data[10]=65526 give 90, which is 23040.
         this.stats[1] = data[2] + data[10] - 65536 << 8;
         this.stats[2] = data[3] + data[11] - 65536 << 8;
         this.stats[3] = data[2] + data[12] + data[10] - 65536 << 8;
         this.stats[4] = data[3] + data[13] + data[11] - 65536 << 8;
         this.stats[5] = 650;
         this.stats[6] = 0;
         this.stats[7] = 0;
         break;
      case 46:
         paletteMask = 1;
         this.animId = 7;
         this.size = 10 + data[11];
         this.dead = data[10] == 0;
         this.animIndex2 = data[9];
         this.flags |= data[13] << 12;
         this.stats = new int[7];
         // Exactly 32768 stays positive here, as in the type 4 loop.
         if(data[5] > 32768) {
            this.stats[4] = data[5] - 65536;
         } else {
            this.stats[4] = data[5];
         }

         if(data[6] > 32768) {
            this.stats[5] = data[6] - 65536;
         } else {
            this.stats[5] = data[6];
         }

         this.stats[0] = data[2] + this.stats[4] << 8;
         this.stats[1] = data[3] + this.stats[5] << 8;
         this.stats[2] = data[2] + data[7] + this.stats[4] << 8;
         this.stats[3] = data[3] + data[8] + this.stats[5] << 8;
         // The short cast sign-extends data[14], so 65535 is stored as -1.
         short extra = (short)data[14];
         this.stats[6] = extra;
         break;
      case 57:
         this.loadStats(data);
         break;
      default:
         this.type = -1;
      }

      // Types 5 and 6 mark only fogged and return. Other animIds below 17 also record
      // enabledStates and costs.
      if(this.animId > -1) {
         if(this.type == 5 || this.type == 6) {
            // 0xefffffff clears bit 28, the bank bit, and leaves the index.
            fogged[this.animId & 0xefffffff] = true;
            return;
         }

         if(this.animId < 17) {
            enabledStates[this.animId] = true;
            costs[this.animId] = paletteMask;
         }
      }

   }

   /**
    * A signed step of 5 in the facing direction: +5 for facing 1 and -5 otherwise.
    */
   private int getFacingSign() {
      return this.facing == 1?5:-5;
   }

   private void initSprite() {
      Sprite current;
      switch(this.type) {
      case -14:
         this.handleEvent2(5);
         return;
      case -3:
         if(this.sprite == null) {
            this.sprite = new LookupTables(GameCanvas.fonts[4], this.drawX, this.drawY);
            this.sprite.setAnimation(actionTable2[this.stats[0]][0] + this.facing, -1);
            return;
         }
         break;
      case 1:
         return;
      case 13:
         this.actionTimer = 999999;
      // Type 13 falls through on purpose. It sets its timer and then shares the sprite creation
      // with 2, 12 and 46.
      case 2:
      case 12:
      case 46:
         if(this.sprite == null) {
            int bank;
            int index;
            // The ids -1001 and -1000 pick frames 2 and 1 directly and are replaced with those
            // small ids.
            if(this.animId == -1001) {
               this.sprite = new LookupTables(frames[2], this.drawX, this.drawY);
               this.animId = 2;
            } else if(this.animId == -1000) {
               this.sprite = new LookupTables(frames[1], this.drawX, this.drawY);
               this.animId = 1;
            } else {
               // bit 28 selects the sprite bank, the other bits give the index in it
               bank = (this.animId & 268435456) >>> 28;
               index = this.animId & 0xefffffff;
               if(bank == 0) {
                  new StringBuffer().append(index).append(" Object: ").append(this.serial);
                  this.sprite = new LookupTables(fontTable[index], this.drawX, this.drawY);
               } else if(bank == 1) {
                  this.sprite = new LookupTables(GameCanvas.fonts[index], this.drawX, this.drawY);
               }
            }

            this.sprite.setAnimation(this.animIndex2, -1);
            this.computeBounds();
            return;
         }
         break;
      case 3:
         GameCanvas.trackedId = -1;
         GameCanvas.tracked = null;
         return;
      case 4:
         return;
      case 5:
         this.facing = 1;
         if(this.sprite == null) {
            GameCanvas.portrait = null;
            GameCanvas.portrait = new LookupTables(frames[this.animId], 170, 150);
            this.sprite = new LookupTables(frames[this.animId], this.drawX, this.drawY);
            this.sprite.setAnimation(this.animIndex2, -1);
            GameCanvas.portrait.setAnimation(0, -1);
         }

         this.computeBounds();
         return;
      case 6:
         if(this.sprite == null) {
            this.sprite = new LookupTables(frames[this.animId], this.drawX, this.drawY);
         }

         current = this;
         // The anchor found from stats[16] supplies the stored positions. The lookup must return a
         // sprite.
         Sprite anchor = findSpriteIn(this.stats[16], 3);
         // Holds facing when the enemy is left of the player. Otherwise it holds 0.
         // GameCanvas.player must already be set.
         current.stats[2] = current.posX < GameCanvas.player.drawX?current.facing:0;
         current.stats[4] = anchor.stats[0];
         current.stats[5] = anchor.stats[1];
         // (stats[2] + 6) << 8 puts the anchor's third value, plus 6, into fixed point.
         current.stats[6] = anchor.stats[2] + 6 << 8;
         current.stats[7] = anchor.stats[3] << 8;
         current.stats[18] = 12800;
         this.setFrame(this.animIndex2, -1);
         this.sprite.variant = this.animId == 1 && (GameCanvas.stage == 2 || GameCanvas.stage == 5)?1:0;
         this.computeBounds();
         this.state = 0;
         this.cooldown3 = 500;
         return;
      case 8:
         return;
      case 20:
         // Point 0 was set in applyData. Each later point takes the position of the sprite whose
         // id is in the previous sprite's stats[0].
         int pointCount = this.hitBox.length >> 1;
         current = findSprite(this.stats[0]);

         // follow the chain of linked sprites and record their positions
         for(int point = 1; point < pointCount; ++point) {
            this.hitBox[point << 1] = current.posX;
            this.hitBox[(point << 1) + 1] = current.posY;
            current = findSprite(current.stats[0]);
         }
         break;
      case 24:
         if(this.sprite == null) {
            this.initAnimation();
            this.computeBounds();
            return;
         }
         break;
      case 38:
         this.onAttackEvent(5);
         return;
      case 39:
         int arrayIndex = (this.animId & 268435456) >>> 28;
         int spriteId = this.animId & 0xefffffff;
         new StringBuffer().append(" sprArrayIndex: ").append(arrayIndex).append(" sprID: ").append(spriteId).append(" Object: ").append(this.serial);
         this.sprite = new LookupTables(fontTable[spriteId], this.drawX, this.drawY);
         new StringBuffer().append("M_uniqueID : ").append(this.serial).append("  anim: ").append(this.animIndex2);
         this.sprite.setAnimation(this.animIndex2, -1);
         this.computeBounds();
         return;
      case 57:
         this.handleEvent(5);
         break;
      default:
         return;
      }

   }

   private void initAnimation() {
      int bank = (this.animId & 268435456) >>> 28;
      int index = this.animId & 0xefffffff;
      if(bank == 0) {
         this.sprite = new LookupTables(fontTable[index], this.drawX, this.drawY);
      } else if(bank == 1) {
         this.sprite = new LookupTables(GameCanvas.fonts[index], this.drawX, this.drawY);
      }

      this.sprite.setAnimation(this.animIndex2, -1);
   }

   /**
    * Faces right (1) when the other sprite is further right, and left (0) otherwise, including at
    * equal x. Returns true only when the facing changed.
    */
   private boolean faceTowards(Sprite other) {
      int previous = this.facing;
      this.facing = this.posX < other.posX?1:0;
      return previous != this.facing;
   }

   /**
    * Octagonal distance estimate: the larger difference plus min² * 110 / 256 / max. dx=300 and
    * dy=400 give 400 + 96 = 496, where the true distance is 500. min² * 110 must fit in an int, so
    * the smaller difference must stay below about 4418.
    */
   private static int approxDistance(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      if(dx < 0) {
         dx = -dx;
      }

      if(dy < 0) {
         dy = -dy;
      }

      if(dy >= dx) {
         if(dy == 0) {
            return 0;
         } else {
            int correction = dx * dx * 110 / dy >> 8;
            return dy + correction;
         }
      } else {
         int correction;
         if(dx == 0) {
            correction = 0;
            return 0;
         } else {
            correction = dy * dy * 110 / dx >> 8;
            return dx + correction;
         }
      }
   }

   /**
    * Moves at most step on each axis separately, so a diagonal move covers more ground than a
    * straight one. When the target is within step it is reached exactly.
    */
   final void moveToward(int targetX, int targetY, int speed) {
      int dx = targetX - this.posX;
      int dy = targetY - this.posY;
      // step = speed * frameStep / 1024, with frameStep halved while mode > 0. speed 512 and
      // frameStep 32 give 16.
      int step = speed * (GameCanvas.frameStep >> (mode > 0?1:0)) >> 10;
      if(Math.abs(dx) > step) {
         dx = (dx < 0?-1:1) * step;
      }

      if(Math.abs(dy) > step) {
         dy = (dy < 0?-1:1) * step;
      }

      this.posX += dx;
      this.posY += dy;
   }

   /**
    * Rectangles are {left, top, right, bottom} with inclusive edges, so rectangles that only touch
    * count as overlapping.
    */
   private static boolean rectsOverlap(int[] first, int[] second) {
      return first[0] > second[2]?false:(first[2] < second[0]?false:(first[1] > second[3]?false:first[3] >= second[1]));
   }

   /**
    * Uses the same inclusive {left, top, right, bottom} layout as rectsOverlap.
    */
   private static boolean pointInRect(int x, int y, int[] rect) {
      return x < rect[0]?false:(x > rect[2]?false:(y < rect[1]?false:y <= rect[3]));
   }

   final void updateScreenPos() {
      // Truncates to whole pixels. toScreenX and toScreenY add 128 first and round to the nearest
      // pixel.
      this.drawX = (this.posX >> 8) - LookupTables.viewOffsets[1][13];
      // The extra 24 moves drawing down to match the view's vertical offset.
      this.drawY = (this.posY >> 8) - LookupTables.getViewOffsetY(1) + 24;
   }

   private static int toScreenX(int worldX) {
      return ((worldX + 128) >> 8) - LookupTables.viewOffsets[1][13];
   }

   private static int toScreenY(int worldY) {
      return ((worldY + 128) >> 8) - LookupTables.getViewOffsetY(1) + 24;
   }

   private int packStateKey() {
      // size sits from bit 20 upward, the shifted y sits from bit 10 upward, and serial % 50 fills
      // the low bits. The fields overlap when the shifted y needs more than 10 bits. A negative
      // serial gives a negative remainder.
      return (this.size << 20) + ((this.posY >> (8 + nextId)) << 10) + this.serial % 50;
   }
}
