/*
 * Manages the movable things on a grid of 24-pixel tiles: a fixed pool of 32 reusable actors, a
 * per-layer index used for collision lookups, and a doubly linked list kept in pixelY order for
 * drawing. setLevel must run first to build the pool. allocate hands out the next free slot, and
 * recycle removes an actor by swapping it with the last live one, so live actors fill
 * pool[0..poolCount) and the front of each layer array. Each frame tickAll calls act on every live
 * actor; act advances a numbered state machine, moves through stepForward or tryAdvance using the
 * bit-packed results of probeMove and checkTile, then lets syncTile recompute the tile and react
 * to the tile underneath. Pushed actors are chained through childActor so a chain moves with its
 * head, and relinkDirty re-sorts moved actors before drawAll walks the list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fields animation, animationIndex and loopCount and the methods start and tick are inherited
 * from CountdownTimer. setState feeds a frame array to start with 150 as its second argument, and
 * act reads tick's result and loopCount to drive animation steps and end-of-state transitions.
 */
public final class MapActor extends CountdownTimer {
   public static final int[] spriteOffsetX = new int[]{-1, 5, 0, -8};
   public static final int[] spriteOffsetY = new int[]{-19, -15, -13, -15};
   /**
    * Offset from an actor's pixel position to its leading edge for each direction: 6 pixels above,
    * 9 to the right, 4 below and 10 to the left. probeMove, reachedTile and the blocked snap in
    * stepForward all measure collisions from this edge rather than from the centre.
    */
   private static final int[] pixelOffsetX = new int[]{0, 9, 0, -10};
   private static final int[] pixelOffsetY = new int[]{-6, 0, 4, 0};
   /**
    * Direction indexes are 0 up, 1 right, 2 down and 3 left. The order is clockwise on screen, so
    * dir+1 turns clockwise and dir+3 (mod 4) turns counterclockwise.
    */
   public static final int[] dirDeltaX = new int[]{0, 1, 0, -1};
   public static final int[] dirDeltaY = new int[]{-1, 0, 1, 0};
   /**
    * Capacity of each layer's array in poolByLayer. allocate writes into these arrays without a
    * bound check, so at most 6, 16, 10 and 15 actors may be live per layer; a further allocation
    * throws ArrayIndexOutOfBoundsException.
    */
   private static final int[] poolSizes = new int[]{6, 16, 10, 15};
   /**
    * Layer of each of the 23 kinds. It picks the poolByLayer table and becomes category; 1 is the
    * pushable layer, 2 the roaming layer, 3 items.
    */
   private static final int[] kindLayer = new int[]{0, 0, 2, 2, 2, 2, 0, 0, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
   /**
    * Pixels moved per tick for kinds 0 to 10. At speed 8 a full 24-pixel tile takes exactly 3
    * ticks; at speed 5 it takes 5 ticks, with the last one clamped by moveRemaining.
    */
   private static final int[] kindSpeeds = new int[]{5, 0, 5, 5, 5, 0, 0, 0, 8, 8, 8};
   /**
    * Sprite sheet number for each kind. registerFrames shares one FrameSprite among all kinds on
    * the same sheet.
    */
   private static final int[] kindSheets = new int[]{0, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
   private static final int[][] spriteCache = new int[][]{null, null, null, null};
   private static final boolean[][] flagCache = new boolean[][]{null, null, null, null};
   /**
    * Base frame index of each kind within its sheet. draw adds the current animation entry and
    * frameOffset to it.
    */
   private static final int[] kindFrameOffsets = new int[]{0, 32, 0, 8, 16, 24, 34, 36, 0, 1, 2, 4, 3, 0, 1, 2, 7, 8, 9, 10, 11, 12, 13};
   /**
    * Kind 0 in state 1 picks one of these two sequences at random through level.random(2).
    */
   private static final byte[][] animFrames = new byte[][]{{12, 13, 14, 15, 14, 15, 14, 15, 7, 7, 7, 7}, {27, 28, 29}};
   /**
    * Frame sequences handed to start; each entry is added to the kind's base frame when drawing.
    */
   private static final byte[] idleFrames = new byte[]{0, 1};
   private static final byte[] turnFrames = new byte[]{0, 1, 2, 1};
   private static final byte[] bounceFrames = new byte[]{16, 17, 18, 19, 19};
   private static final byte[] fallFrames = new byte[]{20, 21, 22, 23, 23};
   private static final byte[] deathFrames = new byte[]{24, 25, 26};
   private static final byte[] stillFrames = new byte[]{0, 0, 0, 0, 0, 0, 0, 1};
   private static final byte[] slowFrames = new byte[]{0, 0, 0, 1, 1, 1};
   private static final byte[] sleepFrames = new byte[]{0, 1, 2};
   private static final byte[] pushFrames = new byte[]{0, 0, 0, 1};
   private static final byte[] jumpFrames = new byte[]{0, 1, 2, 1};
   private static final byte[] fadeFrames = new byte[]{3, 4, 5};
   /**
    * Per-step additions to bobY, the vertical draw offset. spinSteps and walkSteps each sum to
    * zero, so a looping cycle returns to its starting height; for example spinSteps accumulates
    * 0,-1,-3,-4,-4,-3,-1,0. fallSteps runs once and leaves bobY at -15. bounceSteps with looping
    * adds 4 per step until the state changes.
    */
   private static final int[] bounceSteps = new int[]{4};
   private static final int[] spinSteps = new int[]{0, -1, -2, -1, 0, 1, 2, 1};
   private static final int[] walkSteps = new int[]{-1, 0, -1, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, -1, 0, -1};
   private static final int[] fallSteps = new int[]{-2, -5, -8};
   private static GameView level;
   /**
    * Fixed set of 32 actor objects reused for the life of the level; slots below poolCount are
    * live.
    */
   private static MapActor[] pool = new MapActor[32];
   /**
    * Per-layer views into the same actors, indexed by layerIndex; findBlocker searches only these.
    */
   private static MapActor[][] poolByLayer = new MapActor[4][];
   private static int poolCount;
   private static int[] poolCountByLayer = new int[4];
   public static Tweener beam;
   public static FrameSprite[] kindFrames = new FrameSprite[23];
   public static FrameSprite bubbleFrame;
   public static Image shadowImage;
   /**
    * First actor in the draw list, the one with the smallest pixelY.
    */
   public static MapActor listHead;
   public int frameOffset;
   public int kind;
   /**
    * Copy of kindLayer[kind], set in reset; it selects collision rules (1 tile-based pushing, 2
    * roaming, others pixel-based).
    */
   public int category;
   /**
    * Slot in pool. recycle rewrites it whenever it swaps actors, so it always matches the actor's
    * position in the array.
    */
   public int poolIndex;
   public int layerIndex;
   public int state;
   public int ticks;
   /**
    * pixelX and pixelY are the actor's reference point in level pixels; tileX/tileY and
    * offsetX/offsetY are derived from them by syncTile.
    */
   public int pixelX;
   public int pixelY;
   /**
    * direction drives movement while facing selects the sprite. State 4 lets them differ so the
    * player can turn without changing travel direction.
    */
   public int direction;
   public int facing;
   public int speed;
   /**
    * Set by moveBy and spawn. relinkDirty repositions dirty actors in the draw list and clears the
    * flag; syncTile also treats a dirty actor as not still.
    */
   public boolean dirty;
   public int tileType;
   public int tileX;
   public int tileY;
   public int prevTileX;
   public int prevTileY;
   public int offsetX;
   public int offsetY;
   /**
    * idleCount counts ticks spent in the same tile, and stillCount counts consecutive ticks near
    * the tile centre without movement. Both reset on a tile change or a state change.
    */
   public int idleCount;
   public int stillCount;
   public boolean onIce;
   public boolean visible;
   /**
    * Vertical draw offset built up from animSteps; it is reset to 0 by setState.
    */
   private int bobY;
   private int[] animSteps;
   /**
    * Bit flags: 1 steps on each frame change reported by tick, 2 steps every 100 ms of elapsed
    * time, and 4 loops animSteps instead of stopping at the end.
    */
   private int animMode;
   private int animTimer;
   private int animIndex;
   /**
    * Requested direction for this tick, or -1 for none. act resets it to -1 at the end of every
    * call, so input has to be set again before each tick.
    */
   public int pendingDir;
   /**
    * Pixels still to travel in the current move. startMove and extendLink add 24 for each tile;
    * moveBy subtracts what was actually moved.
    */
   public int moveRemaining;
   /**
    * Next pushable in a push chain, linked by extendLink and unlinked recursively by release.
    * moveBy carries it along by the same distance.
    */
   private MapActor childActor;
   /**
    * When set, the tween's position overrides the actor's own movement each tick, and the actor is
    * recycled once the tween reports done.
    */
   public Tweener follow;
   public boolean frozen;
   public boolean locked;
   /**
    * Actors with onTop are drawn only in drawAll's overlay pass, and all others only in the normal
    * pass.
    */
   public boolean onTop;
   /**
    * Links of the doubly linked draw list, ordered by pixelY.
    */
   public MapActor prevInList;
   public MapActor nextInList;

   private MapActor(int poolIndex) {
      this.poolIndex = poolIndex;
   }

   /**
    * Clears per-use state when a pooled object is handed out again. Position and tile are left
    * alone and must be set through spawn. The closing setState(0) calls level.onEvent, so level
    * must already be set.
    */
   private void reset(int kind) {
      this.kind = kind;
      this.category = kindLayer[kind];
      this.pendingDir = -1;
      this.moveRemaining = 0;
      this.onIce = false;
      this.childActor = null;
      this.follow = null;
      this.animation = null;
      this.onTop = false;
      this.frozen = false;
      this.locked = false;
      this.speed = 0;
      // kindSpeeds has only 11 entries, so higher kinds must keep speed 0 to avoid an
      // out-of-range read.
      if(kind < 11) {
         this.speed = kindSpeeds[kind];
      }

      this.setState(0);
   }

   /**
    * Puts the actor at the centre of a cell. For example, column 2, row 1 gives pixel (60, 36)
    * with offsets (12, 12).
    */
   private void centerOnTile(int column, int row) {
      this.pixelX = 12 + column * 24;
      this.pixelY = 12 + row * 24;
      this.offsetX = 12;
      this.offsetY = 12;
   }

   /**
    * Tile type 13 marks ice, which keeps onIce actors sliding in states 3 and 4. Both counters
    * restart because they measure time on the current tile.
    */
   private void setTileType(int type) {
      this.tileType = type;
      this.onIce = this.tileType == 13;
      this.idleCount = 0;
      this.stillCount = 0;
   }

   /**
    * Setting prevTile equal to tile makes the next syncTile count idle time instead of reporting a
    * move through level.onMoved. dirty makes relinkDirty move the actor to its place in the draw
    * list.
    */
   public final void spawn(int column, int row, int facing) {
      this.centerOnTile(column, row);
      this.facing = facing;
      this.direction = facing;
      this.tileX = this.prevTileX = column;
      this.tileY = this.prevTileY = row;
      this.setTileType(level.getTile(column, row));
      this.dirty = true;
      this.moveRemaining = 0;
      this.setState(0);
   }

   /**
    * Runs one tick: the movement state machine, the proximity check against the hero, tween
    * following, tile sync, bob animation and end-of-animation transitions. level.activeActor is
    * treated as the player-controlled actor.
    */
   private void act(int elapsed) {
      ++this.ticks;
      boolean isPlayer = this == level.activeActor;
      switch(this.state) {
      case 0:
         // Case 0 has no break, so it falls into case 1 and an idle actor still takes pendingDir
         // on the same tick. Kind 1 moves to state 1 at once; the player's kind 0 does so after 50
         // idle ticks, since setState resets ticks.
         if(this.kind == 1 || this.kind == 0 && isPlayer && this.ticks > 50) {
            this.setState(1);
         }
      case 1:
         // A move in progress, such as the 24 pixels set by startMove, keeps going in its current
         // direction without new input.
         if(this.moveRemaining > 0) {
            this.pendingDir = this.direction;
         }

         // Non-player roaming actors other than kind 5 never stop by themselves; they keep
         // re-requesting their current direction.
         if(!isPlayer && this.category == 2 && this.kind != 5) {
            this.pendingDir = this.direction;
         }

         if(this.pendingDir != -1) {
            this.direction = this.pendingDir;
            this.facing = this.direction;
            this.setState(2);
            // The recursive call runs state 2 on this same tick, so movement starts without a
            // one-tick delay.
            this.act(elapsed);
            return;
         }
         break;
      case 2:
         // The player on ice switches to sliding. pixelsToEdge minus 12 is the distance to the
         // tile centre along the direction; for example, moving right at offsetX 6 gives 18 - 12 =
         // 6.
         if(this.onIce && this.kind == 0) {
            this.moveRemaining = this.pixelsToEdge(this.direction) - 12;
            this.setState(3);
            this.act(elapsed);
            return;
         }

         // Once the player has no distance left, releasing input returns to idle, and a new
         // direction turns and restarts state 2 while still stepping this tick.
         if(isPlayer && this.moveRemaining == 0) {
            if(this.pendingDir == -1) {
               this.setState(0);
               break;
            }

            if(this.pendingDir != this.direction) {
               this.direction = this.pendingDir;
               this.facing = this.direction;
               this.setState(2);
            }
         }

         // With react set, stepForward may itself slide the actor sideways or switch it to state
         // 10 when it is blocked.
         boolean moved = this.stepForward(this.speed, true);
         if(this.moveRemaining < 0) {
            this.moveRemaining = 0;
         }

         if(isPlayer || moved) {
            break;
         }

         // blocked non-player actors turn by a kind-specific amount
         switch(this.kind) {
         case 2:
            ++this.direction;
            break;
         case 3:
            this.direction += 3;
            break;
         case 4:
            this.direction += 2;
         }

         // Wraps the turned direction back into 0..3; for example kind 3 facing 2 gives 5, which
         // becomes 1.
         if(this.direction > 3) {
            this.direction -= 4;
         }

         this.facing = this.direction;
         this.setState(2);
         break;
      case 3:
      case 4:
         // Pushables slide tile by tile. Passing onIce as canPush with pushResult 0 makes
         // tryAdvance add another tile whenever the way ahead is free and the pushable is on ice,
         // so it only stops when blocked.
         if(this.category == 1) {
            if(this.tryAdvance(this.speed, this.onIce, 0)) {
               this.moveRemaining = 0;
               this.setState(0);
            }
            break;
         }

         // The player can steer while in states 3 and 4: holding the travel direction keeps state
         // 3, and a different direction only changes facing and enters state 4.
         if(isPlayer) {
            if(this.pendingDir == -1) {
               this.setState(3);
            } else if(this.pendingDir == this.direction) {
               this.facing = this.pendingDir;
               this.setState(3);
            } else if(this.pendingDir != this.facing) {
               this.facing = this.pendingDir;
               this.setState(4);
            }
         }

         if(!this.onIce && this.moveRemaining == 0) {
            this.setState(0);
            break;
         }

         // react is false here, so a blocked slide simply ends instead of sliding around corners
         // or starting a push.
         boolean advanced = this.stepForward(this.speed, false);
         if(!advanced) {
            this.moveRemaining = 0;
            this.setState(0);
            break;
         }

         // On ice, running out of distance adds another full tile so the slide continues until
         // something blocks it.
         if(this.moveRemaining <= 0) {
            if(this.onIce) {
               this.moveRemaining += 24;
            } else {
               this.moveRemaining = 0;
            }
         }
         break;
      case 10:
         // State 10 is entered when stepForward is blocked. The player leaves it as soon as the
         // held direction changes.
         if(isPlayer && this.pendingDir != this.direction) {
            this.setState(0);
            break;
         }

         // Only the low three bits, the blocking kind, are used: 0 and 3 retry walking, 1 is a
         // hard block, 2 calls level.useKey and 4 starts a push.
         switch(this.probeMove(this.direction, this.speed, 0) & 7) {
         case 0:
         case 3:
            this.setState(2);
            break;
         case 1:
            // A blocked player facing up reports action 2 on its own tile; any other actor just
            // retries walking.
            if(this == level.activeActor) {
               if(this.direction == 0) {
                  level.onTileAction(this, 2, this.tileX, this.tileY);
               }
               break;
            }

            this.setState(2);
            break;
         case 2:
            // setState(10) zeroed ticks, so this waits until the second tick after the block
            // before acting.
            if(this.ticks >= 2) {
               this.setState(0);
               level.useKey(this.tileX, this.tileY, this.direction);
            }
            break;
         case 4:
            if(this.ticks >= 2) {
               // extendLink links every pushable in line and adds 24 to moveRemaining; the
               // recursive act starts pushing on this same tick.
               this.extendLink(this.direction);
               this.setState(11);
               this.act(elapsed);
               return;
            }
         }
         break;
      case 11:
         // Non-players always keep pushing; the player pushes only while holding the push
         // direction. With pushResult 4, tryAdvance extends the chain by another tile whenever the
         // next probe reports another pushable.
         boolean canPush = !isPlayer || this.pendingDir == this.direction;
         boolean stopped = !canPush && this.moveRemaining == 0 || this.tryAdvance(this.speed, canPush, 4);
         if(stopped) {
            this.moveRemaining = 0;
            // release unlinks the whole chain, returning each link to state 0, or to 3 if it is on
            // ice.
            this.childActor.release();
            this.childActor = null;
            this.setState(2);
         }
      }

      // Roaming actors report their Manhattan distance to the hero. If one shares the hero's row
      // and is within 16 pixels horizontally, it triggers the hero's state 91.
      if(this.category == 2 && this.state < 90 && this != level.activeActor) {
         MapActor hero = level.hero;
         int distX = hero.pixelX - this.pixelX;
         if(distX < 0) {
            distX = -distX;
         }

         int distY = hero.pixelY - this.pixelY;
         if(distY < 0) {
            distY = -distY;
         }

         // Kind 5 never offers itself as a candidate, though it still takes part in the row check
         // below.
         if(this.kind != 5) {
            level.offerCandidate(this, distX + distY);
         }

         if(hero.state < 90 && distX <= 16 && this.tileY == hero.tileY) {
            hero.setState(91);
         }
      }

      if(this.follow != null) {
         this.follow.update(elapsed);
         // The tween's position replaces the actor's own; syncTile below then derives the tile
         // from it.
         this.pixelX = this.follow.x;
         this.pixelY = this.follow.y;
         if(this.follow.done) {
            recycle(this);
         }
      }

      this.syncTile();
      // tick's boolean result triggers a bob step when animMode has bit 1 and not bit 2.
      boolean frameChanged = this.tick(elapsed);
      boolean step = false;
      if((this.animMode & 2) > 0) {
         this.animTimer -= elapsed;
         // The timer carries the overshoot instead of resetting, so timing stays even. For
         // example, elapsed 130 gives -130, one step and -30; a following 50 gives -80 and another
         // step. At most one step happens per tick.
         if(this.animTimer <= 0) {
            step = true;
            this.animTimer += 100;
         }
      } else if(frameChanged && (this.animMode & 1) > 0) {
         step = true;
      }

      if(step) {
         this.bobY += this.animSteps[this.animIndex];
         ++this.animIndex;
         if(this.animIndex >= this.animSteps.length) {
            // Without the loop bit, stepping stops and bobY keeps its final value until the next
            // setState.
            if((this.animMode & 4) > 0) {
               this.animIndex = 0;
            } else {
               this.animMode = 0;
            }
         }
      }

      // When the inherited loopCount is positive, the terminal states move on: 90 and 91 become
      // invisible state 92, 93 and 94 recycle the actor, and 95 becomes 96.
      if(this.loopCount > 0) {
         switch(this.state) {
         case 90:
         case 91:
            this.setState(92);
            break;
         case 93:
         case 94:
            recycle(this);
            break;
         case 95:
            this.setState(96);
         }
      }

      if(isPlayer) {
         // The player's tick clears the candidate that roaming actors recorded through
         // offerCandidate.
         level.clearCandidate();
      }

      this.pendingDir = -1;
   }

   /**
    * Moves up to amount pixels toward the end of moveRemaining and returns true when the move has
    * finished. For example, remaining 8 and amount 8 moves 8 and then, unless a push is allowed
    * and the probe matches pushResult, stops. With remaining 5 and amount 8 it moves only 5 and
    * stops.
    */
   private boolean tryAdvance(int amount, boolean canPush, int pushResult) {
      boolean stopped = false;
      boolean moved = false;
      if(this.moveRemaining == amount) {
         this.moveBy(this.direction, amount);
         moved = true;
      }

      if(this.moveRemaining < amount) {
         stopped = true;
         // When the next probe matches pushResult, extendLink adds another 24 pixels, so the move
         // continues instead of ending.
         if(canPush && (this.probeMove(this.direction, amount, 1) & 7) == pushResult) {
            stopped = false;
            this.extendLink(this.direction);
         }

         if(stopped) {
            amount = this.moveRemaining;
         }
      }

      // Skipped when the exact-fit move above already ran, so the actor is never moved twice in
      // one call.
      if(!moved) {
         this.moveBy(this.direction, amount);
      }

      return stopped;
   }

   /**
    * Moves by amount unless probeMove reports a block. If blocked, it snaps the leading edge to
    * the tile boundary and then slides, enters state 10 or returns false. react false disables the
    * sliding and state 10.
    */
   private boolean stepForward(int amount, boolean react) {
      boolean isPlayer = this == level.activeActor;
      boolean advanced = true;
      int probe = this.probeMove(this.direction, amount, 0);
      boolean crossed = (probe & 8) > 0;
      // The mask 3847 (0xF07) keeps the blocking kind in bits 0-2 and the slide direction in bits
      // 8-11, and drops bit 3, the boundary-crossing flag.
      int blockage = probe & 3847;
      if(blockage == 0) {
         int toEdge = this.pixelsToEdge(this.direction);
         // If this step would cross into a tile of type 22 (for the player) or type 14 (for kind
         // 0), the actor stops one pixel short. For example, moving right at offsetX 20 with speed
         // 5 gives toEdge 4, so it moves 3 to offset 23 and clears moveRemaining.
         if(toEdge > 1 && toEdge <= amount) {
            int nextX = this.tileX + dirDeltaX[this.direction];
            int nextY = this.tileY + dirDeltaY[this.direction];
            int nextType = level.getTile(nextX, nextY);
            boolean stopAtEdge = nextType == 22 && isPlayer || nextType == 14 && this.kind == 0;
            if(stopAtEdge) {
               amount = toEdge - 1;
               this.moveRemaining = 0;
            }
         }

         this.moveBy(this.direction, amount);
         if(crossed) {
            // Action 0 is reported for the tile ahead whenever the probe flagged a boundary
            // crossing.
            level.onTileAction(this, 0, this.tileX + dirDeltaX[this.direction], this.tileY + dirDeltaY[this.direction]);
         }
      } else {
         // snap against the blocking edge
         switch(this.direction) {
         case 0:
            this.pixelY = this.tileY * 24 - pixelOffsetY[0];
            break;
         case 1:
            this.pixelX = (this.tileX + 1) * 24 - (1 + pixelOffsetX[1]);
            break;
         case 2:
            this.pixelY = (this.tileY + 1) * 24 - (1 + pixelOffsetY[2]);
            break;
         case 3:
            this.pixelX = this.tileX * 24 - pixelOffsetX[3];
         }

         int slideDir = blockage >> 8;
         int blockKind = blockage & 7;
         // Result 5 means a corner can be slid around; the 3-pixel side step moves the actor
         // toward the open side.
         if(react && blockKind == 5) {
            this.moveBy(slideDir, 3);
         } else if(react && (isPlayer || blockKind == 4)) {
            this.setState(10);
         } else {
            advanced = false;
         }
      }

      return advanced;
   }

   /**
    * Pixels needed to enter the neighbouring tile in dir. For example, right at offsetX 20 needs 4
    * to reach offset 24, and up at offsetY 3 needs 4 to reach -1.
    */
   private int pixelsToEdge(int dir) {
      int distance = 0;
      switch(dir) {
      case 0:
         distance = this.offsetY + 1;
         break;
      case 1:
         distance = 24 - this.offsetX;
         break;
      case 2:
         distance = 24 - this.offsetY;
         break;
      case 3:
         distance = this.offsetX + 1;
      }

      return distance;
   }

   /**
    * Recomputes tile and in-tile offset from pixel position and, below state 90, updates the still
    * and idle counters. On a tile change it notifies the level, and it then applies the effects of
    * the current tile type.
    */
   private void syncTile() {
      this.tileX = this.pixelX / 24;
      this.tileY = this.pixelY / 24;
      this.offsetX = this.pixelX - this.tileX * 24;
      this.offsetY = this.pixelY - this.tileY * 24;
      if(this.state < 90) {
         // An actor counts as centred while both offsets are within 6..18 of its tile, a 13-pixel
         // square around the centre.
         boolean centered = this.offsetX >= 6 && this.offsetX <= 18 && this.offsetY >= 6 && this.offsetY <= 18;
         this.stillCount = centered && !this.dirty?this.stillCount + 1:0;
         if(this.prevTileX == this.tileX && this.prevTileY == this.tileY) {
            ++this.idleCount;
         } else {
            // level.onMoved returns the type of the entered tile, which becomes tileType below.
            int enteredType = level.onMoved(this, this.prevTileX, this.prevTileY, this.tileX, this.tileY);
            if(this == level.activeActor) {
               // When the player enters a tile holding an item, the item is spawned. A locked item
               // counts only once item 0 is held.
               MapActor item = findBlocker(this.tileX, this.tileY, 3, null);
               if(item != null && (!item.locked || level.hasArtifact(0))) {
                  level.collect(item);
               }
            }

            this.setTileType(enteredType);
            this.prevTileX = this.tileX;
            this.prevTileY = this.tileY;
         }

         int newType = -1;
         switch(this.tileType) {
         case 4:
         case 5:
            if(this == level.activeActor && this.stillCount > 0 && (this.state == 0 || this.state == 1)) {
               level.onStep(this.tileType, this.tileX, this.tileY);
            }
            break;
         case 11:
            // The change from 11 to 12 to 22 happens when kind 9 rests in state 0 or when kind 0
            // lingers. setTileType resets idleCount, so a standing kind 0 turns 11 into 12 after
            // 10 ticks and into 22 after 10 more.
            if(this.kind == 9 && this.state == 0 || this.kind == 0 && this.idleCount >= 10) {
               newType = 12;
            }
            break;
         case 12:
            if(this.kind == 9 && this.state == 0 || this.kind == 0 && this.idleCount >= 10) {
               newType = 22;
            }
            break;
         case 14:
            // On type 14, resting pushables of kind 8 or 10 enter their bubble states 93 and 94
            // (kind 10 also resets the tile to 0), while kind 0 enters state 91. The test state <=
            // 90 lets state 90 be overridden too.
            if(this.category == 1 && this.state == 0) {
               if(this.kind == 8) {
                  this.setState(93);
               } else if(this.kind == 10) {
                  level.setTile(this.tileX, this.tileY, 0);
                  this.setState(94);
               }
            } else if(this.kind == 0 && this.state <= 90) {
               this.setState(91);
            }
            break;
         case 22:
            // A resting pushable on type 22 is removed, shakes the screen and turns the tile into
            // 13, 6 or 7 depending on its kind.
            if(this.category == 1 && this.state == 0) {
               recycle(this);
               level.startShake();
               if(this.kind == 10) {
                  newType = 13;
               } else if(this.kind == 8) {
                  newType = 6;
               } else {
                  newType = 7;
               }

               level.clearCell(this.tileX, this.tileY);
            } else if(this.state < 90) {
               // Kinds 0, 2 and 3 are centred on the tile and enter terminal state 90.
               if(this.kind == 0 || this.kind == 2 || this.kind == 3) {
                  this.centerOnTile(this.tileX, this.tileY);
                  this.setState(90);
               }

               if(this.kind == 0) {
                  level.clearCell(this.tileX, this.tileY);
               }
            }
         }

         if(newType >= 0) {
            level.setTile(this.tileX, this.tileY, newType);
            this.setTileType(newType);
         }
      }

   }

   /**
    * Adds one tile of travel in dir and recursively links each pushable directly ahead as
    * childActor. Each link also gets 24 more pixels and state 12. act has no case for 12, so
    * linked children do not move by themselves; moveBy carries them.
    */
   private void extendLink(int dir) {
      int nextX = this.tileX + dirDeltaX[dir];
      int nextY = this.tileY + dirDeltaY[dir];
      level.onTileAction(this, 0, nextX, nextY);
      if(this.childActor == null) {
         this.childActor = findBlocker(nextX, nextY, 1, this);
      }

      if(this.childActor != null) {
         this.childActor.extendLink(dir);
         this.childActor.setState(12);
      }

      this.direction = dir;
      this.moveRemaining += 24;
   }

   /**
    * Moving the child by the same amount and syncing its tile keeps every link of a chain in step
    * with its head, and every link's moveRemaining shrinks together.
    */
   private void moveBy(int dir, int amount) {
      this.pixelX += dirDeltaX[dir] * amount;
      this.pixelY += dirDeltaY[dir] * amount;
      if(this.childActor != null) {
         this.childActor.moveBy(dir, amount);
         this.childActor.syncTile();
      }

      this.moveRemaining -= amount;
      this.dirty = true;
   }

   /**
    * Unlinks from the tail first and leaves each link in state 3 on ice, so it can keep sliding,
    * or state 0 otherwise.
    */
   private void release() {
      if(this.childActor != null) {
         this.childActor.release();
         this.childActor = null;
      }

      this.moveRemaining = 0;
      if(this.onIce) {
         this.setState(3);
      } else {
         this.setState(0);
      }

   }

   // Low three bits hold the blocking kind, bit 3 marks a crossed tile boundary,
   // bits 8 and up hold the direction to slide around a corner.
   private int probeMove(int dir, int distance, int depth) {
      // Pushables probe whole tiles: the edge of their own tile must be passable, and the result
      // always carries bit 3 because a pushable's move always crosses into the next tile.
      if(this.category == 1) {
         int nextX = this.tileX + dirDeltaX[dir];
         int nextY = this.tileY + dirDeltaY[dir];
         if(!level.isPassable(this.tileX, this.tileY, dir)) {
            return 1;
         }

         return this.checkTile(dir, nextX, nextY, depth) | 8;
      }

      int result = 0;
      int stepX = dirDeltaX[dir] * distance;
      int stepY = dirDeltaY[dir] * distance;
      int newOffsetX = this.offsetX + stepX;
      int newOffsetY = this.offsetY + stepY;
      // When the step leaves the current tile, a hard block (1) from level.checkMove for the next
      // cell ends the probe early.
      if(newOffsetX < 0 || newOffsetX >= 24 || newOffsetY < 0 || newOffsetY >= 24) {
         if(level.checkMove(this, this.tileX + dirDeltaX[dir], this.tileY + dirDeltaY[dir], dir, this.onIce) == 1) {
            return 1;
         }
      }

      int edgeX = this.pixelX + pixelOffsetX[dir];
      int edgeY = this.pixelY + pixelOffsetY[dir];
      int fromColumn = edgeX / 24;
      int fromRow = edgeY / 24;
      int aheadX = edgeX + stepX;
      int aheadY = edgeY + stepY;
      int toColumn = aheadX / 24;
      int toRow = aheadY / 24;
      // Java division truncates toward zero, so a negative coordinate such as -5 / 24 would give
      // 0. Forcing -1 keeps off-map positions out of row and column 0.
      if(aheadX < 0) {
         toColumn = -1;
      }

      if(aheadY < 0) {
         toRow = -1;
      }

      if(fromColumn != toColumn || fromRow != toRow) {
         if(!level.isPassable(fromColumn, fromRow, dir)) {
            return 1;
         }

         int ccwDir = dir - 1;
         if(ccwDir < 0) {
            ccwDir = 3;
         }

         int cwDir = dir + 1;
         if(cwDir > 3) {
            cwDir = 0;
         }

         // The two corner cells flanking the leading edge, offset toward the counterclockwise and
         // clockwise sides. Both are checked so an actor overlapping two cells can be blocked by
         // either.
         int ccwColumn = (aheadX + pixelOffsetX[ccwDir]) / 24;
         int ccwRow = (aheadY + pixelOffsetY[ccwDir]) / 24;
         int cwColumn = (aheadX + pixelOffsetX[cwDir]) / 24;
         int cwRow = (aheadY + pixelOffsetY[cwDir]) / 24;
         if(toColumn < 0) {
            cwColumn = -1;
            ccwColumn = -1;
         }

         if(toRow < 0) {
            cwRow = -1;
            ccwRow = -1;
         }

         boolean sameCell = cwColumn == ccwColumn && cwRow == ccwRow;
         int ccwResult = this.checkTile(dir, ccwColumn, ccwRow, depth);
         int cwResult = !sameCell ? this.checkTile(dir, cwColumn, cwRow, depth) : ccwResult;
         boolean slideCcw = false;
         boolean slideCw = false;
         boolean pickSide = false;
         if(ccwResult == 4 && cwResult == 4) {
            // When both corners report a pushable, the push is accepted only if the actor's
            // current corners have equal column+row sums; otherwise it picks a side to slide
            // toward.
            if((this.pixelX + pixelOffsetX[ccwDir]) / 24 + (this.pixelY + pixelOffsetY[ccwDir]) / 24 - ((this.pixelX + pixelOffsetX[cwDir]) / 24 + (this.pixelY + pixelOffsetY[cwDir]) / 24) == 0) {
               result = 4;
            } else {
               pickSide = true;
            }
         } else if(ccwResult == cwResult) {
            result = ccwResult;
            if(!sameCell && ccwResult == 0) {
               int ccwType = level.getTile(ccwColumn, ccwRow);
               int cwType = level.getTile(cwColumn, cwRow);
               // Even with both corners free, a neighbouring tile of type 40 on either side steers
               // the actor toward it.
               if(ccwType == 40) {
                  slideCcw = true;
               } else if(cwType == 40) {
                  slideCw = true;
               }
            }

            if(result == 3) {
               result = 0;
            }
         } else if((ccwResult == 0 || ccwResult == 2) && cwResult == 1) {
            slideCcw = true;
         } else if(ccwResult == 1 && (cwResult == 0 || cwResult == 2)) {
            slideCw = true;
         } else if((ccwResult == 4 || ccwResult == 1) && cwResult == 3) {
            slideCcw = true;
         } else if(ccwResult == 3 && (cwResult == 4 || cwResult == 1)) {
            slideCw = true;
         } else if(ccwResult == 4 || cwResult == 4) {
            pickSide = true;
         }

         if(pickSide) {
            // Slides toward the tile centre line. For example, moving up (dir 0) with relX 4 gives
            // 4*(-1) - relY*0 = -4 < 0, so it slides counterclockwise, to the left.
            int relX = this.offsetX - 12;
            int relY = this.offsetY - 12;
            if(relX * dirDeltaY[dir] - relY * dirDeltaX[dir] < 0) {
               slideCcw = true;
            } else {
               slideCw = true;
            }
         }

         if(slideCcw || slideCw) {
            // Kind 0 is never slid around a corner when a kind-1 actor stands in the target cell;
            // that counts as a hard block instead.
            if(this.kind == 0) {
               MapActor blocker = findBlocker(toColumn, toRow, 0, this);
               if(blocker != null && blocker.kind == 1) {
                  slideCw = false;
                  slideCcw = false;
                  result = 1;
               }
            }
         }

         if(slideCcw) {
            if(this.onIce && cwColumn == toColumn && cwRow == toRow && cwResult == 1) {
               result = 1;
            } else if((this.probeMove(ccwDir, 3, -1) & 7) != 0) {
               result = 1;
            } else {
               // Result 5 means slide, with the slide direction packed in from bit 8 for
               // stepForward to read.
               result = 5 | ccwDir << 8;
            }
         } else if(slideCw) {
            if(this.onIce && ccwColumn == toColumn && ccwRow == toRow && ccwResult == 1) {
               result = 1;
            } else if((this.probeMove(cwDir, 3, -1) & 7) != 0) {
               result = 1;
            } else {
               result = 5 | cwDir << 8;
            }
         } else {
            result |= 8;
         }
      }

      return result;
   }

   /**
    * Combines level.checkMove with actor-on-actor rules for one cell. Results are 0 free, 1
    * blocked and 4 pushable chain, plus level values 2 and 3. depth limits pushing to a single
    * idle pushable not already linked.
    */
   private int checkTile(int dir, int column, int row, int depth) {
      int result = level.checkMove(this, column, row, dir, this.onIce);
      if(result == 0 && this.category == 1) {
         // These checks use the tile the pushable stands on, not the target cell: kind 9 cannot
         // leave tiles 11 or 12, kinds 8 and 10 cannot leave 14, and no pushable can leave 22.
         switch(this.tileType) {
         case 11:
         case 12:
            if(this.kind == 9) {
               result = 1;
            }
            break;
         case 14:
            if(this.kind == 8 || this.kind == 10) {
               result = 1;
            }
            break;
         case 22:
            result = 1;
         }
      }

      MapActor other;
      // Items block pushables except where the target tile is type 22.
      if(result == 0 && this.category == 1) {
         other = findBlocker(column, row, 3, this);
         if(other != null) {
            int type = level.getTile(column, row);
            if(type != 22) {
               result = 1;
            }
         }
      }

      if(result == 0) {
         other = findBlocker(column, row, 2, this);
         // Roaming actors block pushables, and kind 5 blocks everyone.
         if(other != null && (this.category == 1 || other.kind == 5)) {
            result = 1;
         }
      }

      if(result == 0) {
         other = findBlocker(column, row, 0, this);
         // Layer-0 actors block everything except roaming actors, which are blocked only by kind
         // 1.
         if(other != null && (this.category != 2 || other.kind == 1)) {
            result = 1;
         }
      }

      if(result == 0 || result == 3) {
         other = findBlocker(column, row, 1, this);
         boolean push = false;
         if(other != null) {
            // A pushable already sliding away in the same direction with distance left, and not
            // our own child, is ignored.
            if(other == this.childActor || other.state != 3 || other.direction != dir || other.moveRemaining <= 0) {
               // Pushing is refused while this actor is on ice (except kind 3), and kind 0 cannot
               // push kind 9 until artifact 1 is held.
               if((!this.onIce || this.kind == 3) && (this.kind != 0 || other.kind != 9 || level.hasArtifact(1))) {
                  if(other == this.childActor && (!other.onIce || this.kind == 3)) {
                     push = true;
                  } else if(other.state == 0 && depth < 1 && this.kind != 4) {
                     push = true;
                  } else {
                     result = 1;
                  }
               } else {
                  result = 1;
               }
            }

            if(push) {
               ++depth;
               // The pushed actor is category 1 and takes probeMove's tile-based branch, so the -1
               // distance is never used. A free or pushable result ahead of it becomes 4.
               result = other.probeMove(dir, -1, depth) & 7;
               if(result == 0 || result == 4) {
                  result = 4;
               }
            }
         }
      }

      return result;
   }

   /**
    * Tells whether the actor occupies the target cell or is spilling into it. Categories 0 and 2
    * count a neighbour when the leading edge crosses into it; for example, offsetX 15 + 9 = 24
    * counts the next column. Pushables count the tile their remaining move will carry them past
    * the edge into.
    */
   private boolean reachedTile(int targetX, int targetY) {
      if(this.tileX == targetX && this.tileY == targetY) {
         return true;
      } else {
         int column = this.tileX;
         int row = this.tileY;
         if(this.category != 0 && this.category != 2) {
            if(this.category == 1) {
               if(column > targetX && this.moveRemaining > 0 && this.direction == 3 && this.offsetX - this.moveRemaining < 0) {
                  --column;
               } else if(column < targetX && this.moveRemaining > 0 && this.direction == 1 && this.offsetX + this.moveRemaining > 24) {
                  ++column;
               }

               if(row > targetY && this.moveRemaining > 0 && this.direction == 0 && this.offsetY - this.moveRemaining < 0) {
                  --row;
               } else if(row < targetY && this.moveRemaining > 0 && this.direction == 2 && this.offsetY + this.moveRemaining > 24) {
                  ++row;
               }
            }
         } else {
            if(column > targetX && this.offsetX + pixelOffsetX[3] < 0) {
               --column;
            } else if(column < targetX && this.offsetX + pixelOffsetX[1] >= 24) {
               ++column;
            }

            if(row > targetY && this.offsetY + pixelOffsetY[0] < 0) {
               --row;
            } else if(row < targetY && this.offsetY + pixelOffsetY[2] >= 24) {
               ++row;
            }
         }

         return column == targetX && row == targetY;
      }
   }

   /**
    * Reacts to a tile reported by the hero through broadcastTile. Kinds 5 and 6 turn toward it
    * and, within 2 tiles on both axes with a clear line, report action 1. Kind 7, within 1 tile
    * including diagonals, starts an exit tween in state 97 and draws in the overlay pass.
    */
   private void pursue(int targetX, int targetY) {
      if(this.state < 90) {
         int deltaX = targetX - this.tileX;
         int deltaY = targetY - this.tileY;
         int distX = deltaX > 0?deltaX:-deltaX;
         int distY = deltaY > 0?deltaY:-deltaY;
         if(this.kind != 5 && this.kind != 6) {
            if(this.kind == 7) {
               int dir = dirOf(deltaX, deltaY);
               if(distX <= 1 && distY <= 1) {
                  this.follow = level.createExitTween(this.pixelX, this.pixelY, dir);
                  this.setState(97);
                  this.onTop = true;
               }
            }
         } else {
            this.direction = this.facing = dirOf(deltaX, deltaY);
            this.setState(0);
            if(distX <= 2 && distY <= 2 && level.hasClearLine(this.tileX, this.tileY, targetX, targetY)) {
               level.onTileAction(this, 1, this.tileX, this.tileY);
            }
         }
      }

   }

   /**
    * Resets animation fields, then picks a frame sequence, frameOffset and bob stepping by kind
    * and state. Finally it stores the state, clears ticks and both counters and notifies the
    * level. State 92 only hides the actor.
    */
   public final void setState(int state) {
      this.frameOffset = 0;
      byte[] previous = this.animation;
      byte[] next = null;
      this.visible = true;
      this.animIndex = 0;
      this.animTimer = 0;
      this.bobY = 0;
      this.animMode = 0;
      this.animSteps = null;
      if(state == 92) {
         this.visible = false;
      } else {
         switch(this.kind) {
         case 0:
            switch(state) {
            case 0:
            case 3:
               // Kind 0 has 3 frames per facing. Resting states show the middle one, for example
               // facing 2 gives 1 + 6 = 7, while moving states cycle turnFrames over facing*3.
               this.frameOffset += 1 + this.facing * 3;
               break;
            case 1:
               next = animFrames[level.random(2)];
               break;
            case 2:
            case 4:
            case 10:
            case 11:
               next = turnFrames;
               this.frameOffset += this.facing * 3;
               break;
            case 90:
               next = bounceFrames;
               this.animMode = 5;
               this.animSteps = bounceSteps;
               break;
            case 91:
               next = fallFrames;
               break;
            case 95:
               next = deathFrames;
               break;
            case 96:
               this.frameOffset = deathFrames[deathFrames.length - 1];
            }
            break;
         case 1:
            next = stillFrames;
            break;
         case 2:
         case 3:
         case 4:
            // Kinds 2 to 4 have 2 frames per facing. Resting shows the second, and moving states
            // animate between the two.
            this.frameOffset += this.facing * 2;
            if(state == 0) {
               ++this.frameOffset;
            } else if(state == 2 || state == 10 || state == 11) {
               next = idleFrames;
            }

            if(this.kind == 4) {
               this.animMode = 6;
               this.animSteps = walkSteps;
            }
            break;
         case 5:
            this.frameOffset += this.facing * 2;
            next = pushFrames;
            break;
         case 6:
            next = slowFrames;
            break;
         case 7:
            next = jumpFrames;
            if(state == 97) {
               this.animMode = 2;
               this.animSteps = fallSteps;
            }
            break;
         case 8:
            if(state == 93) {
               next = fadeFrames;
            }
            break;
         case 10:
            if(state == 94) {
               next = fadeFrames;
            }
            break;
         case 11:
            next = sleepFrames;
            break;
         case 12:
         case 13:
         case 14:
         case 15:
            this.animMode = 6;
            this.animSteps = spinSteps;
         }
      }

      // start runs only when the sequence array differs from the current one, so re-entering a
      // state that uses the same array, such as the player turning within state 2, does not call
      // start again.
      if(next != previous) {
         this.start(next, 150);
      }

      this.state = state;
      this.stillCount = 0;
      this.idleCount = 0;
      this.ticks = 0;
      level.onEvent(this, this.state);
   }

   public final void startMove(int dir) {
      this.facing = dir;
      this.direction = dir;
      // One full tile of travel; act then keeps re-requesting the direction until moveRemaining is
      // spent.
      this.moveRemaining = 24;
      this.setState(2);
   }

   private void drawSelf(Graphics graphics) {
      int drawX = this.pixelX;
      int drawY = this.pixelY;
      // Locked actors are hidden until artifact 0 is held.
      boolean concealed = this.locked && !level.hasArtifact(0);
      if(this.visible && !concealed) {
         boolean shadow = false;
         // Shadows are limited to the kinds whose bit is set in the mask, and only off tile 22 and
         // below state 90. The 20x6 shadow is clipped and drawn centred on the position.
         if(this.tileType != 22 && this.state < 90 && (8386720 & 1 << this.kind) > 0) {
            shadow = true;
         }

         if(shadow && shadowImage != null) {
            graphics.setClip(-10 + drawX, -3 + drawY, 20, 6);
            graphics.drawImage(shadowImage, -10 + drawX, -3 + drawY, 20);
         }

         this.draw(graphics, drawX, drawY + this.bobY);
      }
   }

   /**
    * Draws at (x, y) using base frame + current animation entry + frameOffset. States 93 and 94
    * use the shared bubble sprite shifted by (-12, -23) instead of the kind's sprite.
    */
   public final void draw(Graphics graphics, int x, int y) {
      FrameSprite sprite = null;
      int frame = 0;
      if(this.state != 93 && this.state != 94) {
         sprite = kindFrames[this.kind];
         frame += kindFrameOffsets[this.kind];
      } else {
         sprite = bubbleFrame;
         x -= 12;
         y -= 23;
      }

      if(this.animation != null) {
         frame += this.animation[this.animationIndex];
      }

      frame += this.frameOffset;
      boolean overGap = false;
      // While in state 90, unless the tile below is type 22, the sprite is clipped through
      // level.clipToRow for its row.
      if(this.state == 90) {
         int belowType = level.getTile(this.tileX, this.tileY + 1);
         overGap = belowType != 22;
         if(overGap) {
            level.clipToRow(graphics, this.tileY);
         }
      }

      // On tiles 9 and 10 the sprite is clipped to its tile, and the tile is then redrawn over it.
      // A pushable in the lower half of its tile likewise has a type 9 or 10 tile below redrawn on
      // top.
      boolean coveredTile = this.tileType == 9 || this.tileType == 10;
      if(this.locked) {
         level.clipAroundPlayer(graphics);
      } else if(coveredTile) {
         GameView.clipTile(graphics, this.tileX, this.tileY);
      }

      boolean clipped = this.locked || coveredTile || overGap;
      sprite.drawFrame(graphics, x, y, frame, clipped);
      if(coveredTile) {
         level.drawTileAt(graphics, this.tileX, this.tileY, this.tileType);
      } else if(this.category == 1 && this.offsetY > 12) {
         int belowType = level.getTile(this.tileX, this.tileY + 1);
         if(belowType == 9 || belowType == 10) {
            level.drawTileAt(graphics, this.tileX, this.tileY + 1, belowType);
         }
      }

   }

   /**
    * Must be called before any allocate. It builds fresh pool objects and layer arrays, replacing
    * any previous actors.
    */
   public static void setLevel(GameView view) {
      level = view;

      int i;
      for(i = 32; --i >= 0; pool[i] = new MapActor(i)) {
         ;
      }

      for(i = 4; --i >= 0; poolByLayer[i] = new MapActor[poolSizes[i]]) {
         ;
      }

   }

   /**
    * Reuses the object at pool[poolCount] and appends it to its layer array. It is linked into the
    * draw list at its old pixelY; spawn then sets dirty so relinkDirty moves it. More than 32 live
    * actors throws.
    */
   public static MapActor allocate(int kind) {
      MapActor actor = pool[poolCount++];
      actor.reset(kind);
      int layer = kindLayer[kind];
      if(layer >= 0) {
         poolByLayer[layer][poolCountByLayer[layer]] = actor;
         actor.layerIndex = poolCountByLayer[layer]++;
      }

      insertSorted(actor);
      return actor;
   }

   // keeps the draw list ordered by pixelY
   private static void insertSorted(MapActor actor) {
      // The <= comparison puts a new actor after existing ones with equal pixelY, so among ties
      // the one inserted later is drawn on top.
      MapActor before = null;
      MapActor after = listHead;

      while(after != null && after.pixelY <= actor.pixelY) {
         before = after;
         after = after.nextInList;
      }

      actor.prevInList = before;
      actor.nextInList = after;
      if(before == null) {
         listHead = actor;
      } else {
         before.nextInList = actor;
      }

      if(after != null) {
         after.prevInList = actor;
      }

   }

   /**
    * Clears only the neighbours' links; the actor's own prev and next are overwritten on the next
    * insertSorted.
    */
   private static void unlinkSorted(MapActor actor) {
      if(actor.prevInList != null) {
         actor.prevInList.nextInList = actor.nextInList;
      } else {
         listHead = actor.nextInList;
      }

      if(actor.nextInList != null) {
         actor.nextInList.prevInList = actor.prevInList;
      }

   }

   /**
    * Removes in O(1) by moving the last live actor into the freed slot, in both pool and the layer
    * array. For example, with 5 live actors, recycling index 1 moves pool[4] to index 1 and parks
    * the recycled object at 4 for reuse.
    */
   public static void recycle(MapActor actor) {
      int index = actor.poolIndex;
      int layerIndex = actor.layerIndex;
      --poolCount;
      if(poolCount != index) {
         MapActor last = pool[poolCount];
         pool[index] = last;
         last.poolIndex = index;
         pool[poolCount] = actor;
         actor.poolIndex = poolCount;
      }

      int layer = kindLayer[actor.kind];
      poolCountByLayer[layer]--;
      if(poolCountByLayer[layer] != layerIndex) {
         MapActor moved = poolByLayer[layer][poolCountByLayer[layer]];
         poolByLayer[layer][layerIndex] = moved;
         moved.layerIndex = layerIndex;
      }

      unlinkSorted(actor);
   }

   public static void tickAll(int elapsed) {
      for(int i = 0; i < poolCount; ++i) {
         pool[i].act(elapsed);
      }

      relinkDirty();
   }

   /**
    * All dirty actors are unlinked before any is reinserted, so insertSorted only walks a list
    * that is still in pixelY order.
    */
   public static void relinkDirty() {
      int i = poolCount;
      while(--i >= 0) {
         MapActor actor = pool[i];
         if(actor.dirty) {
            unlinkSorted(actor);
         }
      }

      i = poolCount;
      while(--i >= 0) {
         MapActor actor = pool[i];
         if(actor.dirty) {
            insertSorted(actor);
            actor.dirty = false;
         }
      }

   }

   /**
    * frozenOnly limits drawing to frozen actors, and overlay selects the pass for onTop actors.
    * Actors that level.isVisible rejects are skipped.
    */
   public static void drawAll(Graphics graphics, boolean frozenOnly, boolean overlay) {
      MapActor actor = listHead;
      boolean trailDrawn = false;

      while(actor != null) {
         // The beam's trail is drawn once, at the first actor below it, so the depth order is
         // kept.
         if(beam != null && actor.pixelY > beam.y && !trailDrawn && !overlay) {
            level.drawTrail(graphics, beam);
            trailDrawn = true;
         }

         if((!frozenOnly || actor.frozen) && actor.onTop == overlay && level.isVisible(actor)) {
            actor.drawSelf(graphics);
         }

         actor = actor.nextInList;
      }

   }

   /**
    * Leaves the objects in pool for reuse; the next allocate starts again from slot 0.
    */
   public static void clearAll() {
      poolCount = 0;

      for(int i = 4; --i >= 0; poolCountByLayer[i] = 0) {
         ;
      }

      listHead = null;
      beam = null;
   }

   /**
    * Returns the first live actor below state 90 in the layer that occupies or is entering the
    * cell, searching from the highest layer index. exclude is skipped, and null is returned when
    * none matches.
    */
   public static MapActor findBlocker(int column, int row, int layer, MapActor exclude) {
      MapActor found = null;
      MapActor[] actors = poolByLayer[layer];
      int i = poolCountByLayer[layer];

      while(--i >= 0) {
         MapActor candidate = actors[i];
         if(candidate != exclude && candidate.state < 90 && candidate.reachedTile(column, row)) {
            found = candidate;
            break;
         }
      }

      return found;
   }

   public static MapActor head() {
      return listHead;
   }

   /**
    * Only a kind-0 source below state 90 broadcasts. Every listed actor receives the tile, and
    * pursue decides by its kind whether to act.
    */
   public static void broadcastTile(MapActor source, int column, int row) {
      if(source.kind == 0 && source.state < 90) {
         for(MapActor actor = listHead; actor != null; actor = actor.nextInList) {
            actor.pursue(column, row);
         }

      }
   }

   /**
    * One FrameSprite of 24x24 frames is shared by every kind on the sheet. A sheet holding a
    * pushable kind (with these tables, only sheet 3) gets 36-pixel-tall frames anchored 24 above
    * the position, and others are anchored 23 above.
    */
   public static void registerFrames(Image image, int sheet) {
      FrameSprite sprite = new FrameSprite(image, 24, 24, 8);
      boolean tall = false;

      int i = 23;
      while(--i >= 0) {
         if(kindLayer[i] == 1 && kindSheets[i] == sheet) {
            tall = true;
         }
      }

      if(tall) {
         sprite.anchorX = -12;
         sprite.anchorY = -24;
         sprite.frameWidth = 24;
         sprite.frameHeight = 36;
      } else {
         sprite.anchorX = -12;
         sprite.anchorY = -23;
      }

      for(int k = 0; k < 23; ++k) {
         if(kindSheets[k] == sheet) {
            kindFrames[k] = sprite;
         }
      }

   }

   /**
    * Returns the direction of the dominant axis, with ties going vertical. For example, (-4, 1)
    * gives 3, (3, -3) gives 0, and (0, 0) gives 0.
    */
   public static int dirOf(int deltaX, int deltaY) {
      int absX = deltaX;
      int absY = deltaY;
      if(deltaX < 0) {
         absX = -deltaX;
      }

      if(deltaY < 0) {
         absY = -deltaY;
      }

      int dir;
      if(absX > absY) {
         dir = deltaX > 0?1:3;
      } else {
         dir = deltaY > 0?2:0;
      }

      return dir;
   }
}
