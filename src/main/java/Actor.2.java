/**
 * Holds the state of one game object: a fixed-point position, sprite and animation fields, flag
 * bits, and a per-type params array whose length and slot meanings depend on typeId. The main
 * constructor switches on typeId to size params, unpack packed spawn values (thousand or hundred
 * splits, 16/22 scaling, decimal digits), choose an animation and starting state, and often load
 * sprite bounds and shift them into world space with offsetBounds. Most paths then register the
 * actor with GameCanvas and call updateBounds if bounds are still all zero, but a few types return
 * early and skip both. The smaller constructors build unregistered type-5 actors around one
 * sprite. GameCanvas statics such as currentLevel2 and bestTime steer speeds, table lookups and
 * spawns.
 */
public final class Actor {
   // Positions are fixed-point values with 8 fractional bits.
   public int posX;
   public int posY;
   public int facing;
   public int animFrame;
   public int typeId;
   public Sprite sprite;
   public int action;
   public int frameIndex;
   public int frameTick;
   public int flags;
   public int groupId;
   /**
    * Two corners stored as x, y, x, y. After offsetBounds they are in the same fixed-point units
    * as posX and posY. The default and main constructors allocate it, but the two type-5
    * constructors leave it null.
    */
   public int[] bounds;
   /**
    * Length and slot layout vary by typeId: 4 by default, 22 for the 174xx types, 50 for type
    * 19211, 86 for 18954, and so on. Several types never assign it, so it stays null for them.
    */
   public int[] params;
   public Actor target;
   public int lastX;
   public int deltaX;
   public int deltaY;
   public int state2;
   public int state;
   public int collisionFlags;
   public int delay;
   public int delay2;
   public int waitTimer;
   public Actor prev;
   /**
    * Indexed by GameCanvas.currentLevel2, so it needs one entry for every level value that
    * getFrameOffset can meet.
    */
   public static int[] frameTableA;
   public static int[] frameTableB;
   /**
    * spawnSparkle clears this before it starts script 16, so one set of the flag triggers the
    * script at most once.
    */
   public static boolean alerted;

   /**
    * With bestTime 3 the speed is always 8. Otherwise it depends on the level: 15 for levels 0–3,
    * 10 for level 5 and 8 for levels 4 and 6–8. Any other level value leaves n at 0 and returns 0.
    */
   private static int getMoveSpeed() {
      if (GameCanvas.bestTime == 3) {
         return 8;
      } else {
         int n = 0;
         switch(GameCanvas.currentLevel2) {
         case 0:
         case 1:
         case 2:
         case 3:
            n = 15;
            break;
         case 4:
         case 6:
         case 7:
         case 8:
            n = 8;
            break;
         case 5:
            n = 10;
         }

         return n;
      }
   }

   /**
    * Reads params[12], so it needs the 50-slot layout that type 19211 builds. Type 7 uses
    * frameTableA, types 9, 10 and 13 use frameTableB, and every other type gets 0.
    */
   private int getFrameOffset() {
      int n = 0;
      if (this.params[12] == 7) {
         n = frameTableA[GameCanvas.currentLevel2];
      } else if (this.params[12] == 9 || this.params[12] == 10 || this.params[12] == 13) {
         n = frameTableB[GameCanvas.currentLevel2];
      }

      return n;
   }

   /**
    * A nonzero crowdSize spawns a type-1040 actor carrying that value. A nonzero hitEnemy adds to
    * GameCanvas.cheatCode. After two such hits, a second type-1040 actor with the value 444 may
    * spawn, depending on the per-level table check below.
    */
   private void spawnSparkle(int crowdSize, int hitEnemy) {
      if (crowdSize != 0) {
         // The type-1040 constructor reads slots 0–3 and masks slot 0 in place, so the array must
         // hold four entries.
         int[] p = new int[]{crowdSize, 0, 0, 0};
         // Positions are shifted back to whole pixels because the constructor shifts them left by
         // 8 again. The +7 places the spawn 7 pixels lower.
         new Actor(1040, 4, this.posX >> 8, (this.posY >> 8) + 7, p);
      }

      if (hitEnemy != 0) {
         ++GameCanvas.cheatCode;
      }

      int n = 0;
      // Turns the level into a row index. Levels 0 and 1 map to themselves, levels 2–4 map to
      // level-1, and level 5 and above map to level-2. For example, level 3 gives 2 and level 6
      // gives 4. Levels 1 and 2 both give row 1.
      if (GameCanvas.currentLevel2 < 2) {
         n = GameCanvas.currentLevel2;
      } else {
         n = GameCanvas.currentLevel2 - 1;
      }

      if (GameCanvas.currentLevel2 >= 5) {
         n = GameCanvas.currentLevel2 - 2;
      }

      // Rows hold three entries, one per bestTime value 0–2. bestTime 3 is excluded here, so the
      // index n*3+bestTime never reaches a fourth column. The counter is reset only when the spawn
      // fires, so hits keep adding up while the sum stays at or above 40.
      if (GameCanvas.bestTime != 3 && hitEnemy != 0 && GameCanvas.attemptBonus + GameCanvas.assetValues[n * 3 + GameCanvas.bestTime] < 40 && GameCanvas.cheatCode >= 2) {
         GameCanvas.cheatCode = 0;
         int[] ps = new int[]{444, 0, 0, 0};
         new Actor(1040, 4, this.posX >> 8, (this.posY >> 8) + 7, ps);
         if (GameCanvas.currentLevel2 == 0 && alerted) {
            alerted = false;
            GameCanvas.startScript(16);
         }
      }

   }

   /**
    * Leaves typeId, position and sprite at their zero or null defaults and does not register with
    * GameCanvas.
    */
   public Actor() {
      this.animFrame = 0;
      this.bounds = new int[4];
      this.params = new int[4];
   }

   /**
    * px and py are whole pixels and are stored shifted left by 8. The caller's params array may be
    * kept by reference (types 7 and 8), copied, or changed in place (types 19211 and 1040 mask a
    * slot). Types 18954 and 28, and type 1026 when bestTime is 3, return before registerObject, so
    * those actors are never registered here.
    */
   public Actor(int tid, int sd, int px, int py, int[] params) {
      this.animFrame = 0;
      this.posX = px << 8;
      this.posY = py << 8;
      this.facing = GameCanvas.sceneLoaded == 0 ? 1 : 2;
      this.typeId = tid;
      this.sprite = getSprite(sd);
      this.bounds = new int[4];
      switch(this.typeId) {
      case 7:
         // Sets bits 30 and 25. The passed array is kept, not copied, and params[4] is read next,
         // so the array needs at least five entries.
         this.flags |= 1107296256;
         this.params = params;
         this.collisionFlags = 5;
         this.delay = -1;
         // Subtypes 9–14 and 26 map to fixed animation ids. Any other value is used as the
         // animation id directly.
         switch(this.params[4]) {
         case 9:
            this.setAnimation(2);
            break;
         case 10:
            this.setAnimation(4);
            break;
         case 11:
            this.setAnimation(13);
            break;
         case 12:
            this.setAnimation(0);
            break;
         case 13:
            this.setAnimation(10);
            break;
         case 14:
            this.setAnimation(18);
            break;
         case 26:
            this.setAnimation(9);
            break;
         default:
            this.setAnimation(this.params[4]);
         }

         this.delay2 = 2;
         // A negative params[0] sets flag bit 0. Types 28 and 19211 use the same bit.
         if (this.params[0] < 0) {
            this.flags |= 1;
         }

         this.facing = 2;
         this.state = 4;
         break;
      case 8:
         // Takes the actor count at the time of construction, before this actor's own
         // registerObject call at the end.
         this.groupId = GameCanvas.actorCount;
         this.params = params;
         this.setAnimation(params[0]);
         this.flags |= -1073741824;
         this.collisionFlags = 5;
         this.facing = 2;
         // Sound 38 plays only for these five animation ids.
         if (params[0] == 2 || params[0] == 14 || params[0] == 30 || params[0] == 36 || params[0] == 58) {
            GameCanvas.playSound(38);
         }
         break;
      case 9:
         this.state2 = 0;
         this.state = 0;
         // Type 9 accepts null params. In that case it keeps state 0, animation 0 and the default
         // facing.
         if (params != null) {
            this.setAnimation(params[0]);
            this.flags |= params[1];
            // 1000 is a marker value: it sets state2 and flag bit 25 and leaves facing unchanged,
            // while any other value becomes the facing.
            if (params[2] == 1000) {
               this.state2 = 1;
               this.flags |= 33554432;
            } else {
               this.facing = params[2];
            }
         }
         break;
      case 17420:
         // Slot 0 of the incoming array becomes groupId, and the rest shift down one place into a
         // 22-slot array, so an incoming array longer than 23 would overflow. waitTimer uses
         // incoming slot 9, which is stored slot 8.
         this.groupId = params[0];
         this.waitTimer = params[9] / 1000;
         this.params = new int[22];

         int i;
         for(i = 1; i < params.length; ++i) {
            this.params[i - 1] = params[i];
         }

         // Dividing before multiplying truncates to a step of 16. For example, 44 gives 2*16 = 32,
         // and 30 gives 1*16 = 16.
         this.params[0] = this.params[0] / 22 * 16;
         this.params[1] = this.params[1] / 22 * 16;
         // Stored slot 8 packs two numbers: 12345 gives 12 in slot 9 and 345 in slot 10.
         this.params[9] = this.params[8] / 1000;
         this.params[10] = this.params[8] % 1000;
         // The remainder must be taken before slot 5 is divided in place. For example, 5007 leaves
         // 7 in slot 11 and 5 in slot 5.
         this.params[11] = this.params[5] % 1000;
         this.params[5] /= 1000;
         this.params[13] = 0;
         this.state = 1;
         this.setAnimation(7);
         this.facing = 1;
         // load writes a sprite-relative box into bounds, and offsetBounds then moves it into
         // world space. The order matters, because offsetting first would add the position to a
         // box that load overwrites.
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         break;
      case 17421:
         this.groupId = params[0];
         this.params = new int[22];

         for(i = 1; i < params.length; ++i) {
            this.params[i - 1] = params[i];
         }

         this.params[10] = 0;
         this.params[9] = this.params[8] / 1000;
         this.params[10] = this.params[8] % 1000;
         this.waitTimer = this.params[9];
         this.state = 1;
         this.facing = 1;
         // Collapses bounds to the actor's own point instead of loading sprite bounds. At a
         // nonzero position this keeps the final updateBounds check from running.
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.posX;
         this.bounds[3] = this.posY;
         break;
      case 17474:
         this.groupId = params[0];
         this.waitTimer = params[9] / 1000;
         this.params = new int[22];

         for(i = 1; i < params.length; ++i) {
            this.params[i - 1] = params[i];
         }

         // Incoming slots 14 and 15 are first copied to stored slots 13 and 14, and the steps
         // below then overwrite those slots. Saving them in slots 20 and 21 keeps both values.
         this.params[20] = params[14];
         this.params[0] = this.params[0];
         this.params[1] = this.params[1];
         this.params[9] = this.params[8] / 1000;
         this.params[10] = this.params[8] % 1000;
         this.params[11] = this.params[5] % 1000;
         this.params[5] /= 1000;
         this.params[13] = 0;
         // Stored slots 14–17 receive incoming slots 10–13, which the shifted copy had already
         // placed at 9–12.
         this.params[14] = params[10];
         this.params[15] = params[11];
         this.params[16] = params[12];
         this.params[17] = params[13];
         this.params[21] = params[15];
         this.state = 1;
         this.setAnimation(82);
         this.facing = 1;
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         break;
      case 18954:
         this.params = new int[86];
         this.facing = 2;
         this.flags = -1040187392;
         // Returning here skips registerObject and the updateBounds check at the end of the
         // constructor.
         return;
      case 19211:
         this.facing = 1;
         // Adds to a different GameCanvas counter depending on whether edit mode is on.
         if (GameCanvas.editMode) {
            ++GameCanvas.ammoCount;
         } else {
            ++GameCanvas.bonusShots;
         }

         this.params = new int[50];
         // Changes the caller's array. Only the low 16 bits of slot 4 are used from here on.
         params[4] &= 0xFFFF;
         // Rounds down to a multiple of 16 pixels, then converts to fixed point. For example, 37
         // gives 32 << 8 = 8192.
         this.params[5] = params[0] / 16 * 16 << 8;
         this.params[6] = params[1] / 16 * 16 << 8;
         this.params[7] = params[2];
         this.params[8] = params[3];
         // Bit 1 of the masked value goes to slot 11, and bit 0 sets flag bit 0 further down.
         this.params[11] = params[4] >> 1 & 1;
         this.params[30] = params[13];
         this.params[12] = params[5];
         this.sprite = getSprite(getEnemySpriteId(this.params[12]));
         // Combines the enemy kind with incoming slot 6 as kind*2 + value. For example, kind 9
         // with value 1 gives 19.
         this.params[16] = (this.params[12] << 1) + params[6];
         this.params[17] = 0;
         // Splits into hundreds and the remainder: 250 gives 2 and 50.
         this.params[21] = params[7] / 100;
         this.params[22] = params[7] % 100;
         this.params[48] = 1;
         this.params[35] = params[8];
         this.params[36] = params[9];
         this.params[40] = params[10];
         this.params[42] = params[11];
         this.params[37] = 0;
         this.groupId = params[12];
         // Every branch stores 1536 in slot 26. Kind 7 gets 35840 in slot 20, and all other paths
         // shown get 66560.
         if (this.target != null && this.target.typeId == 17421) {
            this.params[20] = 70656;
            this.params[26] = 1536;
         } else if (this.params[12] == 7) {
            this.params[26] = 1536;
            this.params[20] = 35840;
         } else if (this.params[12] == 8) {
            this.params[26] = 1536;
            this.params[20] = 66560;
         } else if (this.params[12] == 9) {
            this.params[20] = 66560;
            this.params[26] = 1536;
         } else if (this.params[12] == 10 || this.params[12] == 13) {
            this.params[20] = 66560;
            this.params[26] = 1536;
         } else if (this.params[12] == 11) {
            this.params[20] = 66560;
            this.params[26] = 1536;
         } else if (this.params[12] == 12) {
            this.params[20] = 66560;
            this.params[26] = 1536;
         } else {
            this.params[26] = 1536;
            this.params[20] = 66560;
         }

         // A value of -1 in slot 40 means no explicit timer, so defaultWaitTimer supplies one.
         if (this.params[40] != -1) {
            this.waitTimer = this.params[40];
         } else {
            this.waitTimer = this.defaultWaitTimer();
         }

         // Swaps so that slot 5 is never greater than slot 6.
         if (this.params[5] > this.params[6]) {
            i = this.params[5];
            this.params[5] = this.params[6];
            this.params[6] = i;
         }

         this.params[43] = 0;
         // Replaces any earlier flags instead of adding to them.
         this.flags = 33554432;
         if ((params[4] & 1) != 0) {
            this.flags |= 1;
         }

         // Runs before slot 15 records posY, so slot 15 holds the snapped height.
         this.snapToGround();
         this.setAnimation(0);
         this.state = 5;
         this.state2 = 4;
         this.params[15] = this.posY;
         this.params[38] = 0;
         this.params[44] = 0;
         this.params[45] = 0;
         this.params[46] = 0;
         this.lastX = this.posX;
         this.sprite = getSprite(getEnemySpriteId(this.params[12]));
         break;
      case 28:
         this.params = new int[18];

         for(i = 0; i < params.length; ++i) {
            this.params[i] = params[i];
         }

         this.flags |= 1073741824;
         this.collisionFlags = 5;
         if (this.params[0] < 0) {
            this.flags |= 1;
         }

         this.facing = 2;
         this.delay2 = 1;
         return;
      case 64:
         this.state = 0;
         this.facing = 2;
         this.flags |= -1073741824;
         this.collisionFlags = 5;
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         break;
      case 65:
         this.params = new int[15];
         this.params[5] = params[0];
         // Unless subtype 5, tryAdvance is called repeatedly until it returns false, before any
         // further setup.
         if (this.params[5] != 5) {
            while(this.tryAdvance()) {
            }
         }

         if (params[3] != 0) {
            this.params[8] = 1;
         } else {
            this.params[8] = 0;
         }

         switch(this.params[5]) {
         case 1:
            // Subtype 1 uses incoming slot 4 as its value, or 40 when that slot is 0.
            if (params[4] != 0) {
               this.params[9] = params[4];
            } else {
               this.params[9] = 40;
            }

            this.setAnimation(2);
            break;
         default:
            break;
         }

         this.state = 0;
         // Compares stored slot 14 with bestTime. This slot is never assigned in this constructor,
         // so here it holds only what tryAdvance may have written.
         if (GameCanvas.paused && this.params[14] > GameCanvas.bestTime) {
            this.state = 3;
         }

         this.facing = 1;
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         // Clears bit 30 after the bounds have been loaded. Every other bit is kept.
         this.flags &= -1073741825;
         ++GameCanvas.healthMax;
         break;
      case 81:
         this.state = 1;
         this.params = new int[3];
         this.params[0] = params[0];
         this.params[1] = params[1];
         this.params[2] = params[2];
         this.groupId = params[2];
         // A nonzero incoming slot 1 starts the actor in state 0 instead of 1. Incoming slot 0
         // offsets the animation id from 4.
         if (this.params[1] != 0) {
            this.state = 0;
         }

         this.setAnimation(4 + this.params[0]);
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         this.facing = 1;
         break;
      case 85:
         this.params = new int[1];
         this.params[0] = 115;
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.flags |= 1073741824;
         this.offsetBounds();
         this.facing = 1;
         break;
      case 86:
         this.groupId = params[0];
         this.setAnimation(params[2]);
         this.state = 1;
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         this.facing = 1;
         break;
      case 89:
         this.groupId = params[0];
         this.params = new int[2];
         this.params[0] = params[1];
         this.params[1] = 0;
         this.state = 0;
         this.setAnimation(4);
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         this.facing = 1;
         break;
      case 93:
         this.params = new int[11];
         this.params[0] = this.posX;
         this.params[1] = this.posY;
         // Shifting before dividing keeps fractional precision, unlike the truncating scale in
         // type 17420. For example, 30 becomes (7680/22)*16 = 5584, about 21.8 pixels, and 44
         // becomes exactly 8192. Slots 0–1 hold the start point and slots 2–3 hold the end point.
         this.params[2] = this.params[0] + (params[0] << 8) / 22 * 16;
         this.params[3] = this.params[1] + (params[1] << 8) / 22 * 16;
         this.params[4] = (params[2] << 8) / 22 * 16;
         this.params[5] = (params[3] << 8) / 22 * 16;
         this.params[6] = params[4];
         this.params[7] = params[5];
         this.params[8] = params[6];
         this.params[9] = params[7];
         this.params[10] = params[8];
         this.facing = 1;
         break;
      case 95:
         this.state = 1;
         this.facing = 2;
         this.flags |= -1073741824;
         this.collisionFlags = 5;
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         break;
      case 96:
         this.params = new int[5];
         this.params[0] = 0;
         this.params[2] = 0;
         this.params[3] = 0;
         this.params[1] = 0;
         this.params[4] = 0;
         this.state = 0;
         this.facing = 2;
         this.flags |= -1073741824;
         this.collisionFlags = 5;
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         break;
      case 101:
         this.facing = 2;
         this.flags |= -1073741824;
         this.collisionFlags = 7;
         break;
      case 104:
         this.flags |= 8388608;
         applyLevelTable(params);
         break;
      case 106:
         this.params = new int[10];
         this.params[0] = this.posX;
         this.params[1] = this.posY;
         this.params[2] = this.params[0] + (params[0] << 8) / 22 * 16;
         this.params[3] = this.params[1] + (params[1] << 8) / 22 * 16;
         this.params[4] = (params[2] << 8) / 22 * 16;
         this.params[5] = (params[3] << 8) / 22 * 16;
         // Incoming slots 4 and 5 are stored in reverse order, in slots 7 and 6, unlike type 93.
         this.params[7] = params[4];
         this.params[6] = params[5];
         this.params[8] = 0;
         this.params[9] = params[6];
         this.facing = 1;
         this.flags |= 1073741824;
         break;
      case 117:
         this.params = new int[5];
         this.params[1] = params[0];
         this.params[2] = 0;
         this.params[3] = -1;
         this.params[4] = 96;
         this.flags |= 1073741824;
         break;
      case 119:
         this.params = new int[8];
         // Slot 0 is the starting animation, and configureFrames applies it. Slots 1–3 are set
         // along with it and are not read in the constructor.
         this.params[0] = 2;
         this.params[1] = 6;
         this.params[2] = 7;
         this.params[3] = 4;
         this.params[6] = 17;
         this.configureFrames();
         break;
      case 120:
         this.setAnimation(3);
         this.groupId = params[0];
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         break;
      case 121:
         this.facing = 2;
         this.flags |= -1073741824;
         this.collisionFlags = 5;
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         break;
      case 139:
         this.params = new int[1];
         this.params[0] = 120;
         this.state = params[0];
         this.facing = 1;
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         this.setAnimation(27);
         break;
      case 153:
         this.facing = 2;
         this.setAnimation(params[0]);
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         break;
      case 155:
         this.facing = 1;
         this.setAnimation(params[0]);
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         break;
      case 159:
         this.params = new int[8];
         this.params[0] = 0;
         this.params[1] = 3;
         this.params[2] = 2;
         this.params[3] = 2;
         this.params[6] = 31;
         this.configureFrames();
         break;
      case 160:
         this.params = new int[8];
         this.params[0] = 1;
         this.params[1] = 0;
         this.params[2] = 4;
         this.params[3] = 7;
         this.params[4] = 5;
         // Stores one less than the incoming value.
         this.params[7] = params[0] - 1;
         this.params[6] = 14;
         this.configureFrames();
         break;
      case 161:
         this.params = new int[8];
         this.params[0] = 0;
         this.params[1] = 1;
         this.params[2] = 2;
         this.params[3] = 3;
         this.params[6] = 36;
         this.configureFrames();
         break;
      case 171:
         this.setAnimation(14);
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         this.facing = 1;
         break;
      case 1025:
         this.params = new int[5];
         // Slots 0–1 hold an end point given in pixels relative to the start. bounds then spans
         // from the current position to that end point.
         this.params[0] = this.posX + (params[0] << 8);
         this.params[1] = this.posY + (params[1] << 8);
         this.state2 = 0;
         this.params[2] = params[2];
         this.params[3] = params[3];
         this.params[4] = params[4];
         // Mode 2 is stored as 1 and also sets flag bit 20.
         if (this.params[4] == 2) {
            this.params[4] = 1;
            this.flags |= 1048576;
         }

         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.params[0];
         this.bounds[3] = this.params[1];
         break;
      case 1026:
         // With bestTime 3 this actor is not set up or registered at all.
         if (GameCanvas.bestTime == 3) {
            return;
         }

         this.params = new int[8];
         this.params[0] = this.posX + (params[0] << 8);
         this.params[1] = this.posY + (params[1] << 8);
         this.state2 = 0;
         this.params[2] = params[2];
         this.params[3] = params[3];
         this.params[5] = 1;
         this.params[6] = 0;
         // Incoming slot 4 is skipped: stored slot 4 takes incoming slot 5, and stored slot 7
         // takes incoming slot 6.
         this.params[4] = params[5];
         this.params[7] = params[6];
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.params[0];
         this.bounds[3] = this.params[1];
         break;
      case 1028:
         this.groupId = params[0];
         // Action and frame tick start at -1, and the frame index comes straight from the spawn
         // data.
         this.frameTick = -1;
         this.action = -1;
         this.frameIndex = params[1];
         if (params[2] == 0) {
            this.flags = 545259520;
         }

         this.facing = 1;
         break;
      case 1040:
         this.params = new int[4];
         this.params[0] = params[1];
         this.params[1] = params[2];
         this.params[3] = params[3];
         // Masks the caller's array in place. The copy above places incoming slots 1–3 into stored
         // slots 0, 1 and 3 and leaves stored slot 2 at 0.
         params[0] &= 65535;
         this.state2 = digitFor(params[0] & 0xFFFF);
         this.state = 0;
         // A digitFor result of 0 starts the actor in state 5. After the decrement state2 becomes
         // -1, which falls to the default branch with animation 0.
         if (this.state2 == 0) {
            this.state = 5;
         }

         --this.state2;
         this.flags |= 33554432;
         i = 0;
         switch(this.state2) {
         case 1:
            this.sprite = getSprite(8);
            i = 0;
            break;
         case 2:
         default:
            break;
         case 3:
            this.sprite = getSprite(8);
            i = 10;
            break;
         case 4:
            i = 4;
            break;
         case 5:
            i = 5;
            break;
         case 6:
            // In this branch, a levelCost of 0 also forces state 5.
            if (levelCost() == 0) {
               this.state = 5;
            }

            this.sprite = getSprite(8);
            i = 0;
         }

         this.setAnimation(i);
         this.facing = 1;
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         break;
      case 1044:
         this.params = new int[12];
         this.groupId = params[0];
         this.params[0] = params[1];
         if (this.params[0] == 0) {
            this.sprite = getSprite(16);
         } else {
            this.sprite = getSprite(62);
         }

         this.params[1] = params[2];
         this.params[2] = params[3];
         // Picks one decimal digit of incoming slot 5 by bestTime. For example, 321 gives 1 for
         // bestTime 0, 2 for bestTime 1 and 3 for any higher value.
         if (GameCanvas.bestTime == 0) {
            this.params[4] = params[5] % 10;
         } else if (GameCanvas.bestTime == 1) {
            this.params[4] = params[5] / 10 % 10;
         } else {
            this.params[4] = params[5] / 100 % 10;
         }

         this.params[5] = -1;
         this.params[6] = params[7];
         this.params[7] = params[8];
         this.params[9] = params[9];
         this.params[10] = params[10];
         this.params[11] = params[11];
         this.state = 1;
         // Subtype 0 uses sprite 16 and every other subtype uses sprite 62. Only subtypes 0–2 get
         // an explicit animation.
         if (this.params[0] == 0) {
            this.setAnimation(9);
         } else if (this.params[0] == 2) {
            this.setAnimation(7);
         } else if (this.params[0] == 1) {
            this.setAnimation(6);
         }

         this.facing = 1;
         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         this.spawnShadow(5, 5, -10);
         break;
      case 1045:
         this.groupId = params[0];
         this.state = params[1];
         // Only states 0 and 4 choose an animation. Other states keep the default action.
         if (this.state == 0) {
            this.setAnimation(22);
         } else if (this.state == 4) {
            this.setAnimation(24);
         }

         this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
         this.offsetBounds();
         this.facing = 1;
      }

      GameCanvas.registerObject(this);
      // updateBounds runs only when no branch filled bounds. An actor whose loaded box is all
      // zeros in world space would also match.
      if (this.sprite != null && this.bounds[0] == 0 && this.bounds[1] == 0 && this.bounds[2] == 0 && this.bounds[3] == 0) {
         this.updateBounds();
      }

   }

   /**
    * Slot 0 must already hold the animation id. Types 119, 159, 160 and 161 call this after
    * filling their 8-slot params. It sets the animation, loads world-space bounds and, for some
    * types, spawns a shadow.
    */
   private void configureFrames() {
      this.params[5] = 3840;
      this.state = 0;
      this.facing = 1;
      this.setAnimation(this.params[0]);
      this.sprite.load(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
      this.offsetBounds();
      switch(this.typeId) {
      case 140:
         this.spawnShadow(5, 12, -10);
         break;
      case 159:
         this.spawnShadow(5, 14, -45);
         break;
      case 160:
         this.spawnShadow(5, 12, -10);
         break;
      case 161:
         // Type 161 gets a shadow only on level 0.
         if (GameCanvas.currentLevel2 == 0) {
            this.spawnShadow(5, 13, -20);
         }
      }

   }

   // Moves the sprite-relative bounds to world coordinates.
   private void offsetBounds() {
      // The type-5 constructors leave bounds null, so this check is needed for them. Each call
      // adds the position once more, so it must run exactly once after each sprite.load.
      if (this.bounds != null) {
         this.bounds[0] += this.posX;
         this.bounds[1] += this.posY;
         this.bounds[2] += this.posX;
         this.bounds[3] += this.posY;
      }

   }

   /**
    * Builds a type-5 actor with flag bit 5 set. It does not register with GameCanvas and leaves
    * bounds and params null.
    */
   public Actor(int sd, int px, int py, int facing) {
      this.animFrame = 0;
      this.posX = px << 8;
      this.posY = py << 8;
      this.facing = facing;
      this.typeId = 5;
      this.sprite = getSprite(sd);
      this.action = 0;
      this.frameIndex = 0;
      this.frameTick = 0;
      this.flags = 32;
   }

   public Actor(int px, int py, Sprite sd) {
      this.animFrame = 0;
      this.posX = px << 8;
      this.posY = py << 8;
      this.facing = 0;
      this.typeId = 5;
      this.sprite = sd;
      // Writes to the passed sprite object itself, so any other holder of that sprite also sees
      // ticks set to -1. sd must not be null.
      this.sprite.ticks = -1;
      this.action = 0;
      this.frameIndex = 0;
      this.frameTick = 0;
      this.flags = 32;
   }
}
