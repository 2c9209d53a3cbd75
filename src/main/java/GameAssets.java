/*
 * Loads and holds the game's resources and the current stage map. Static methods load images,
 * sprite sheets and sound from the /asset/ folder, and named data entries from one archive, which
 * is read whole on the first lookup into byte and short arrays ordered as in ArchiveIndex. An
 * instance turns the level's tile strips into 12x12 pixel buffers with a matching collision table,
 * reads the stage map into a shared tile grid, and then places units and actors from the stage's
 * spawn records. loadMap must run before loadObjects and drawMap, and updateTiles before drawMap,
 * because they read the grid, map size and tile buffers these fill. The camera offset is clamped
 * into the range between the screen size minus the map size and zero, and getTile, getCollision
 * and isBlocked answer map queries from other classes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameAssets {
   public static final int[][] sheetLayout = new int[][]{{0, 4, 12, 6, 19}, {4, 7, 10, 14, 23}, {11, 9, 11, 0, 0}, {20, 10, 10, 0, 0}, {30, 9, 10, 0, 0}, {39, 10, 11, 0, 0}, {49, 24, 12, 11, 1}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
   public static final int[][] sendOffsets = new int[][]{{12, 36}, {12, 36}};
   public static final int[][] hutPieces = new int[][]{{2, 12, 0}, {2, 26, 0}, {16, 20, 0}, {14, 33, 0}, {24, 18, 1}, {25, 28, 1}, {16, 4, 1}, {28, 1, 1}, {35, 12, 1}, {35, 24, 1}};
   public static byte splashCount = 1;
   public static Image[] backgroundImages;
   public static Image titleImage;
   public static final byte[][] aimOffsets = new byte[][]{{8, 8}, {8, 8}, {0, 0}};
   public static final int[][] explosionFrames = new int[][]{{0, 13}, {13, 24}, {37, 34}, {71, 37}, {108, 35}};
   public static final int[] helpPages = new int[]{90};
   /**
    * Entries flagged 0 in ArchiveIndex, in their order among flag-0 entries; null until the
    * archive is read, and null again after loadGameImages drops it.
    */
   public static byte[][] entryBytes;
   /**
    * Entries flagged 1, read as big-endian shorts, indexed the same way among flag-1 entries.
    */
   public static short[][] entryShorts;
   /**
    * Set by findEntry once the archive is read; loadGameImages clears it so the next lookup reads
    * the archive again.
    */
   public static boolean archiveLoaded = false;
   /**
    * Stays null when the sound classes can't be loaded, which makes every sound call do nothing.
    */
   private static AudioBase soundPlayer = null;
   public static final String[] soundNames = new String[]{"sntit", "snvic", "sndef", "snsht", "snbst", "sndie", "sngun", "snbzk", "snexp"};
   /**
    * One row of 144 pixels in 4-4-4 RGB per tile, base strip first and level strip after; drawMap
    * draws tile id n from row n-1.
    */
   private short[][] tileData = null;
   private static int mapWidth;
   private static int mapHeight;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   public static int tileWidth = 12;
   public static int tileHeight = 12;
   public static Point cameraOffset;
   private int visibleRows;
   /**
    * Plus one so that a column cut by the scroll remainder is still covered; with a 128 px screen
    * this is 11, and drawMap's inclusive loop draws 12 columns, 144 px.
    */
   private int visibleCols = GameScreen.screenW / GameAssets.tileWidth + 1;
   /**
    * Indexed [row][col]; holds tile ids, shared by every instance.
    */
   private static byte[][] tileMap;
   /**
    * Collision class per tile id minus one, in the same base-then-level order as tileData.
    */
   private static byte[] collisionMap;
   /**
    * The cache keys start at -1 so that the first updateTiles and loadMap calls always load.
    */
   private static byte loadedTileSet = -1;
   private static byte loadedLevel = -1;
   private static byte loadedStage = -1;

   public static final void loadStartup() {
      loadBackground();
   }

   public static final void loadBackground() {
      backgroundImages = new Image[1];
      backgroundImages[0] = loadImage("s0.png");
   }

   /**
    * initSound must come before loadSounds, since loadSounds does nothing while no player exists.
    */
   public static final void loadTitle() {
      titleImage = loadImage("p.png");
      GameScreen.frames = 10;
      initSound();
      loadSounds();
   }

   /**
    * After the first sheet is loaded, the archive arrays are dropped and archiveLoaded is cleared,
    * so the next named lookup reads the whole archive again.
    */
   public static final void loadGameImages() {
      SpriteSheet sheet = new SpriteSheet((byte)0);
      sheet.loadFrames("a", 2);
      ActorManager.sprites = sheet;
      entryBytes = null;
      entryShorts = null;
      archiveLoaded = false;
      System.gc();
      Bomb.explosionImage = loadImage("e.png");
      Unit.image = loadImage("m.png");
      GameScreen.squadIndicator = loadSprite("w.png", 24, 16);
      GameScreen.aimSprite = loadSprite("c.png", 16, 16);
      Bomb.hitSprites = loadSprite("s.png", 9, 9);
   }

   /**
    * Clears the unit lists and vehicle before dropping the images they draw with, then asks for a
    * collection.
    */
   public static final void releaseGameImages() {
      Unit.clearAll();
      ActorManager.clearUnits();
      GameScreen.removeVehicle();
      Bomb.explosionImage = null;
      GameScreen.squadIndicator = null;
      if(ActorManager.sprites != null) {
         ActorManager.sprites.release();
         ActorManager.sprites = null;
      }

      GameScreen.aimSprite = null;
      Bomb.hitSprites = null;
      System.gc();
   }

   public static final void releaseBackground() {
      backgroundImages = null;
      System.gc();
   }

   /**
    * Reads every entry back to back in ArchiveIndex order, putting flag-0 entries into entryBytes
    * and flag-1 entries into entryShorts. When the resource is missing, both arrays keep their
    * size but hold only nulls.
    */
   public static final void loadArchive() {
      // Calling getClass on a string literal gives String's class, and the leading slash makes the
      // path absolute from the resource root; a missing file yields null.
      InputStream input = "archive.dat".getClass().getResourceAsStream("/asset/archive.dat");
      int byteEntryCount = 0;
      int shortEntryCount = 0;

      int index;
      // A first pass counts the entries of each kind so that both arrays are sized exactly.
      for(index = 0; index < ArchiveIndex.fileFlags.length; ++index) {
         if(ArchiveIndex.fileFlags[index] == 0) {
            ++byteEntryCount;
         }

         if(ArchiveIndex.fileFlags[index] == 1) {
            ++shortEntryCount;
         }
      }

      entryBytes = new byte[byteEntryCount][];
      entryShorts = new short[shortEntryCount][];
      if(input != null) {
         DataInputStream stream = new DataInputStream(input);
         int byteIndex = 0;
         int shortIndex = 0;

         byte[] bytes;
         for(index = 0; index < ArchiveIndex.fileNames.length; ++index) {
            int entrySize = ArchiveIndex.fileSizes[index];
            if(ArchiveIndex.fileFlags[index] == 0) {
               try {
                  bytes = new byte[entrySize];
                  // readFully either fills the whole entry or throws, and a thrown error is
                  // swallowed so the entry is left out.
                  stream.readFully(bytes, 0, entrySize);
                  entryBytes[byteIndex] = bytes;
                  ++byteIndex;
               } catch (IOException e) {
               }
            }

            if(ArchiveIndex.fileFlags[index] == 1) {
               // the stored size is in bytes, entries are read as shorts
               // A size of 7 gives 3 shorts, and the odd byte is left unread, which misaligns
               // every later entry.
               short[] values = new short[entrySize / 2];
               int count = values.length;

               try {
                  for(int i = 0; i < count; ++i) {
                     values[i] = stream.readShort();
                  }

                  entryShorts[shortIndex] = values;
                  ++shortIndex;
               } catch (IOException e) {
               }
            }
         }

         try {
            stream.close();
         } catch (IOException e) {
         }
      }

      System.gc();
   }

   /**
    * Returns the slot of the named entry within its own array, found by counting earlier entries
    * with the same flag. Example: with flags 0,1,0,1 the entry at position 3 gives slot 1 of
    * entryShorts. Returns -1 for an unknown name. The result doesn't say which array it belongs
    * to, so the caller must pick getEntryBytes or getEntryShorts to match the entry's flag.
    */
   public static final int findEntry(String name) {
      if(!archiveLoaded) {
         loadArchive();
         archiveLoaded = true;
      }

      int found = 0;
      byte type = 0;
      int byteIndex = 0;
      int shortIndex = 0;

      for(int i = 0; i < ArchiveIndex.fileNames.length; ++i) {
         if(name.equals(ArchiveIndex.fileNames[i])) {
            found = 1;
            type = ArchiveIndex.fileFlags[i];
            break;
         }

         if(ArchiveIndex.fileFlags[i] == 0) {
            ++byteIndex;
         }

         if(ArchiveIndex.fileFlags[i] == 1) {
            ++shortIndex;
         }
      }

      if(found != 0) {
         return type == 0?byteIndex:shortIndex;
      } else {
         return -1;
      }
   }

   /**
    * Returns null when the name isn't listed.
    */
   public static final byte[] getEntryBytes(String name) {
      int index;
      if((index = findEntry(name)) != -1) {
         return entryBytes[index];
      } else {
         return null;
      }
   }

   public static final short[] getEntryShorts(String name) {
      int index;
      if((index = findEntry(name)) != -1) {
         return entryShorts[index];
      } else {
         return null;
      }
   }

   /**
    * Any failure, such as a missing file or bad data, returns null, so callers have to check the
    * result.
    */
   public static final Image loadImage(String name) {
      Image image = null;

      try {
         image = Image.createImage(new StringBuffer().append("/asset/").append(name).toString());
      } catch (Exception e) {
      }

      return image;
   }

   /**
    * Returns null when loadTiles reports failure.
    */
   public static final SpriteSheet loadSprite(String name, int width, int height) {
      SpriteSheet sheet = new SpriteSheet((byte)1);
      if(!sheet.loadTiles(name, width, height)) {
         sheet = null;
      }

      return sheet;
   }

   /**
    * Resets the clip, then draws the first background image at the origin; nothing is drawn after
    * releaseBackground.
    */
   public static final void drawBackground(Graphics g, int unused) {
      if(backgroundImages != null) {
         GameScreen.setClipToScreen(g);
         g.drawImage(backgroundImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
      }

   }

   public static final void drawTitle(Graphics g) {
      if(backgroundImages != null) {
         GameScreen.setClipToScreen(g);
         // Drawing at y -128 shows the image starting 128 px from its top.
         g.drawImage(backgroundImages[0], 0, -128, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Stacks text lines from the top; each font call returns the y just below what it drew, and a
    * fixed gap is added to it. The mode switches between 0 and 1 pick the plain or highlighted
    * style for the next line.
    */
   public static final void drawStatusBar(Graphics g) {
      GameScreen.setTextMode((byte)0);
      String text = new StringBuffer().append(TextTable.getString(27)).append(" ").append(GameScreen.score).append(" : ").append(GameScreen.bestScore).append(" ").append(TextTable.getString(28)).toString();
      int y = GameScreen.fontSmall.drawStringCentered(g, GameScreen.centerX, 1, text) + 10;
      text = TextTable.formatText(TextTable.getString(15), GameScreen.level + 1, -1);
      GameScreen.setTextMode((byte)1);
      // The backdrop starts 7 px above the highlighted level line it sits behind.
      GameScreen.drawBackdrop(g, y - 7);
      y = GameScreen.fontSmall.drawHighlighted(g, GameScreen.centerX, y, text) + 5;
      text = TextTable.formatText(TextTable.getString(17), GameScreen.stage + 1, GameScreen.levelTable[GameScreen.level][1]);
      GameScreen.setTextMode((byte)0);
      y = GameScreen.fontSmall.drawStringCentered(g, GameScreen.centerX, y, text) + 10;
      int levelNumber = 0;

      // The orders' text ids are numbered across all levels in order. Example: two levels of 5
      // stages with level 2, stage 1 gives 5+5+1+43 = text 54.
      for(int i = 0; i < GameScreen.level; ++i) {
         levelNumber += GameScreen.levelTable[i][1];
      }

      text = TextTable.getString((levelNumber += GameScreen.stage) + 43);
      y = GameScreen.fontSmall.drawWrapped(g, GameScreen.centerX, y, text, GameScreen.screenW - 16) + 8;
      // The troop count shown is the troops still in reserve plus the players already on the map.
      text = TextTable.formatText(TextTable.getString(29), GameScreen.troops + ActorManager.playerCount, -1);
      y = GameScreen.fontSmall.drawStringCentered(g, GameScreen.centerX, y, text) + 10;
      text = TextTable.getString(30);
      // The final prompt moves 5 px up, which cuts the previous 10 px gap to 5.
      y -= 5;
      GameScreen.setTextMode((byte)1);
      GameScreen.fontSmall.drawStringCentered(g, GameScreen.centerX, y, text);
   }

   /**
    * Draws the given title highlighted at y 20, then wraps each line to the full screen width,
    * with an extra 10 px before the score block.
    */
   public static final void drawResults(Graphics g, int titleId) {
      int y = GameScreen.fontSmall.drawHighlighted(g, GameScreen.centerX, 20, TextTable.getString(titleId)) + 10;
      y = GameScreen.fontSmall.drawWrapped(g, GameScreen.centerX, y, TextTable.getString(39), GameScreen.screenW);
      y = GameScreen.fontSmall.drawWrapped(g, GameScreen.centerX, y, TextTable.formatText(TextTable.getString(15), GameScreen.level + 1, -1), GameScreen.screenW);
      y = GameScreen.fontSmall.drawWrapped(g, GameScreen.centerX, y, new StringBuffer().append(TextTable.getString(16)).append(" ").append(GameScreen.stage + 1).toString(), GameScreen.screenW);
      y = GameScreen.fontSmall.drawWrapped(g, GameScreen.centerX, y + 10, TextTable.getString(40), GameScreen.screenW);
      y = GameScreen.fontSmall.drawWrapped(g, GameScreen.centerX, y, new StringBuffer().append(TextTable.getString(27)).append(" ").append(GameScreen.score).toString(), GameScreen.screenW);
      GameScreen.fontSmall.drawWrapped(g, GameScreen.centerX, y, new StringBuffer().append(TextTable.getString(28)).append(" ").append(GameScreen.bestScore).toString(), GameScreen.screenW);
   }

   /**
    * The sound player class is loaded only by name, after the sound API class resolves, so devices
    * without that API skip it. Any exception leaves the player null and the game silent.
    */
   public static final void initSound() {
      soundPlayer = null;
      if(soundPlayer == null) {
         try {
            // only load the sound player when the Nokia sound API is present
            Class.forName("com.nokia.mid.sound.Sound");
            soundPlayer = (AudioBase)Class.forName("SoundEffects").newInstance();
         } catch (Exception e) {
         }
      }

   }

   public static final void loadSounds() {
      if(soundPlayer != null) {
         soundPlayer.loadSounds();
      }

   }

   public static final void playSound(int id) {
      if(soundPlayer != null) {
         soundPlayer.playSound(id);
      }

   }

   public static final void stopSound() {
      if(soundPlayer != null) {
         soundPlayer.stopSound();
      }

   }

   /**
    * Rows of the screen, plus one for a row cut by the scroll.
    */
   public GameAssets() {
      this.visibleRows = GameScreen.screenH / tileHeight + 1;
   }

   /**
    * Rebuilds the tile pixels and collision table only when none exist yet or when the current
    * level's tile set, levelTable[level][0], differs from the one loaded. Each tile is cut from a
    * horizontal strip by drawing the strip shifted left onto a 12x12 buffer and reading the
    * buffer's pixels back.
    */
   public final void updateTiles() {
      if(this.tileData == null || loadedTileSet != GameScreen.levelTable[GameScreen.level][0]) {
         this.tileData = null;
         collisionMap = null;
         System.gc();
         Image baseImage = loadImage(new StringBuffer().append("x").append(GameScreen.levelTable[GameScreen.level][0]).append(".png").toString());
         Image levelImage = loadImage(new StringBuffer().append("y").append(GameScreen.levelTable[GameScreen.level][0]).append(".png").toString());
         // This is recorded before the images are checked; if either image failed, tileData stays
         // null and the next call tries again.
         loadedTileSet = GameScreen.levelTable[GameScreen.level][0];
         if(baseImage != null && levelImage != null) {
            // The tile count is the strip width over 12; a strip 120 px wide gives 10 tiles.
            int baseCount = baseImage.getWidth() / tileWidth;
            int levelCount = levelImage.getWidth() / tileHeight;
            this.tileData = new short[baseCount + levelCount][tileWidth * tileHeight];
            int tileIndex = 0;
            // A 12x12 image filled with white (0xFFFFFF) that serves as the cutting buffer.
            Image buffer = DirectUtils.createImage(tileWidth, tileHeight, 16777215);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(buffer.getGraphics());

            int i;
            for(i = 0; i < baseCount; ++i) {
               // Drawing at x = -i*12 places tile i at the buffer origin; for i = 3 the buffer
               // shows strip pixels 36 to 47.
               directGraphics.drawImage(baseImage, -i * tileWidth, 0, Graphics.TOP | Graphics.LEFT, 0);
               // A scan length of 12 equals the tile width, so each tile's pixels fill its row
               // with no gaps.
               directGraphics.getPixels(this.tileData[tileIndex], 0, tileHeight, 0, 0, tileWidth, tileHeight, DirectGraphics.TYPE_USHORT_444_RGB);
               ++tileIndex;
            }

            System.gc();

            for(i = 0; i < levelCount; ++i) {
               directGraphics.drawImage(levelImage, -i * tileHeight, 0, Graphics.TOP | Graphics.LEFT, 0);
               directGraphics.getPixels(this.tileData[tileIndex], 0, tileHeight, 0, 0, tileWidth, tileHeight, DirectGraphics.TYPE_USHORT_444_RGB);
               ++tileIndex;
            }

            System.gc();
         }

         // The base collision entry comes first so that collisionMap indices line up with tileData
         // rows.
         byte[] baseCollision = getEntryBytes("x.col");
         byte[] levelCollision = getEntryBytes(new StringBuffer().append("y").append(GameScreen.levelTable[GameScreen.level][0]).append(".col").toString());
         collisionMap = new byte[baseCollision.length + levelCollision.length];
         int offset = 0;

         for(int i = 0; i < baseCollision.length; ++i) {
            collisionMap[offset] = baseCollision[i];
            ++offset;
         }

         for(int i = 0; i < levelCollision.length; ++i) {
            collisionMap[offset] = levelCollision[i];
            ++offset;
         }

         System.gc();
      }

   }

   /**
    * The map entry is named level.stage.map: byte 0 is the width, byte 1 the height, then the tile
    * ids follow row by row. With width 20, row 2, column 3 comes from byte 2*20+3+2 = 45. A new
    * camera at (0,0) is made only when the map is reloaded.
    */
   public final void loadMap() {
      // The map is cached per level and stage, so re-entering the same stage keeps it and its
      // camera.
      if(tileMap == null || loadedLevel != GameScreen.level || loadedStage != GameScreen.stage) {
         tileMap = null;
         System.gc();
         loadedLevel = GameScreen.level;
         loadedStage = GameScreen.stage;
         byte[] mapData = getEntryBytes(new StringBuffer().append(GameScreen.level).append(".").append(GameScreen.stage).append(".map").toString());
         mapWidth = mapData[0];
         mapHeight = mapData[1];
         mapPixelWidth = mapWidth * tileWidth;
         mapPixelHeight = mapHeight * tileHeight;
         tileMap = new byte[mapHeight][mapWidth];

         for(int row = 0; row < mapHeight; ++row) {
            for(int col = 0; col < mapWidth; ++col) {
               int index = row * mapWidth + col;
               tileMap[row][col] = mapData[index + 2];
            }
         }

         cameraOffset = new Point(0, 0);
         System.gc();
      }

   }

   /**
    * Needs loadMap to have run first. Counts the map's object tiles and the spawn records to size
    * the unit arrays, then places actors and pickups from the level.stage.spd triples, and after
    * them one unit per object tile. The pickup units fill Unit.units first and the tile units
    * follow, so the two counts together match the array size.
    */
   public final void loadObjects() {
      byte[] spawnData = getEntryBytes(new StringBuffer().append(GameScreen.level).append(".").append(GameScreen.stage).append(".spd").toString());
      int hutTiles = 0;
      int targetTiles = 0;
      int postTiles = 0;
      int towerTiles = 0;

      for(int row = 0; row < mapHeight; ++row) {
         for(int col = 0; col < mapWidth; ++col) {
            if(tileMap[row][col] == 2) {
               ++towerTiles;
            }

            if(tileMap[row][col] == 3) {
               ++postTiles;
            }

            if(tileMap[row][col] == 4) {
               ++targetTiles;
            }

            if(tileMap[row][col] == 13) {
               ++hutTiles;
            }
         }
      }

      int playerSpawns = 0;
      int enemySpawns = 0;
      int pickupSpawns = 0;

      // spawn records are triples: column, row, kind
      for(int pos = 0; pos < spawnData.length - 2; pos += 3) {
         switch(spawnData[pos + 2]) {
         case 1:
            ++playerSpawns;
            break;
         case 5:
         case 6:
         case 7:
            ++enemySpawns;
            break;
         case 30:
         case 31:
            ++pickupSpawns;
         }
      }

      // Only as many player records are used as troops allow.
      if(GameScreen.troops <= playerSpawns) {
         playerSpawns = GameScreen.troops;
      }

      // Only player and enemy records take actor slots; the vehicle record (kind 15) does not.
      ActorManager.initUnits(playerSpawns + enemySpawns);
      GameScreen.pickupCount = pickupSpawns;
      GameScreen.hutCount = hutTiles;
      int unitCount;
      // Unit.units is replaced only when at least one unit is expected.
      if((unitCount = hutTiles + targetTiles + pickupSpawns + postTiles + towerTiles) > 0) {
         Unit.units = new Unit[unitCount];
      }

      // The tower sheet is loaded only when the map has tower tiles.
      if(towerTiles > 0) {
         SpriteSheet towerSheet = new SpriteSheet((byte)0);
         towerSheet.loadAnimation("g.png");
         Unit.sheet = towerSheet;
      }

      boolean firstSpawn = true;
      int spawnIndex = 0;
      int unitIndex = 0;
      boolean vehiclePlaced = false;

      int pos;
      for(pos = 0; pos < spawnData.length - 2; pos += 3) {
         switch(spawnData[pos + 2]) {
         case 1:
            if(GameScreen.troops > 0) {
               // Spawn cells become pixels by multiplying by 12; column 5, row 3 gives (60,36).
               ActorManager player = new ActorManager(new Point(spawnData[pos] * tileWidth, spawnData[pos + 1] * tileHeight), (byte)0);
               // Only the first player placed becomes the leader.
               player.leader = firstSpawn;
               firstSpawn = false;
               // Each later player gets 8 more: 0, 8, 16 and so on.
               player.range = spawnIndex * 8;
               ActorManager.addUnit(player);
               ++spawnIndex;
               // Troops are used up as players are placed, so player records are skipped once none
               // are left.
               --GameScreen.troops;
            }
            break;
         case 5:
            ActorManager soldier = new ActorManager(new Point(spawnData[pos] * tileWidth, spawnData[pos + 1] * tileHeight), (byte)1);
            soldier.setState(ActorManager.PATROL, null);
            ActorManager.addUnit(soldier);
            break;
         case 6:
            ActorManager gunner;
            // A gunner on tile 5 is nudged 5 px right and 4 px down and flagged as in a bunker.
            if(tileMap[spawnData[pos + 1]][spawnData[pos]] == 5) {
               gunner = new ActorManager(new Point(spawnData[pos] * tileWidth + 5, spawnData[pos + 1] * tileHeight + 4), (byte)3);
               gunner.inBunker = true;
            } else {
               gunner = new ActorManager(new Point(spawnData[pos] * tileWidth, spawnData[pos + 1] * tileHeight), (byte)3);
            }

            gunner.setState(ActorManager.PATROL, null);
            ActorManager.addUnit(gunner);
            break;
         case 7:
            ActorManager towerGunner = new ActorManager(new Point(spawnData[pos] * tileWidth, spawnData[pos + 1] * tileHeight), (byte)4);
            towerGunner.setState(ActorManager.DEFENSE, null);
            ActorManager.addUnit(towerGunner);
            break;
         case 15:
            // Only the first vehicle record is used.
            if(!vehiclePlaced) {
               SpriteSheet vehicleSheet = new SpriteSheet((byte)0);
               vehicleSheet.loadAnimation("v.png");
               GameScreen.vehicleSprite = vehicleSheet;
               GameScreen.placeVehicle(new Point(spawnData[pos] * tileWidth, spawnData[pos + 1] * tileHeight));
               vehiclePlaced = true;
            }
            break;
         case 30:
            Unit.units[unitIndex] = new Unit(new Point(spawnData[pos] * tileWidth, spawnData[pos + 1] * tileHeight), (byte)4);
            ++unitIndex;
            break;
         case 31:
            Unit.units[unitIndex] = new Unit(new Point(spawnData[pos] * tileWidth, spawnData[pos + 1] * tileHeight), (byte)5);
            ++unitIndex;
         }
      }

      // the two bytes after the last full record hold the start position
      GameScreen.startCol = spawnData[pos];
      GameScreen.startRow = spawnData[pos + 1];
      // With a fixed start, a zero column or row is moved to 1.
      if(GameScreen.fixedStart) {
         if(GameScreen.startCol == 0) {
            GameScreen.startCol = 1;
         }

         if(GameScreen.startRow == 0) {
            GameScreen.startRow = 1;
         }
      }

      System.gc();

      // Tile 2 gives unit type 8, tile 3 type 7, tile 4 type 1 and tile 13 type 0, scanned row by
      // row; only the last two add to neutralCount.
      for(int row = 0; row < mapHeight; ++row) {
         for(int col = 0; col < mapWidth; ++col) {
            if(tileMap[row][col] == 2) {
               Unit.units[unitIndex] = new Unit(new Point(col * tileWidth, row * tileHeight), (byte)8);
               ++unitIndex;
            }

            if(tileMap[row][col] == 3) {
               Unit.units[unitIndex] = new Unit(new Point(col * tileWidth, row * tileHeight), (byte)7);
               ++unitIndex;
            }

            if(tileMap[row][col] == 4) {
               Unit.units[unitIndex] = new Unit(new Point(col * tileWidth, row * tileHeight), (byte)1);
               ++unitIndex;
               ++ActorManager.neutralCount;
            }

            if(tileMap[row][col] == 13) {
               Unit.units[unitIndex] = new Unit(new Point(col * tileWidth, row * tileHeight), (byte)0);
               ++unitIndex;
               ++ActorManager.neutralCount;
            }
         }
      }

   }

   /**
    * Cells off the map read as tile 1, so edges draw tile 1 and take tile 1's collision.
    */
   public static final int getTile(int col, int row) {
      return col >= 0 && row >= 0 && col < mapWidth && row < mapHeight?tileMap[row][col]:1;
   }

   /**
    * Returns a copy, so callers can only move the camera through setCameraPos and its clamping.
    */
   public static final Point getCameraPos() {
      return new Point(cameraOffset);
   }

   /**
    * The offset is the negative scroll. Each axis is first raised to screen minus map size, then
    * capped at 0. Example: a 240 px map on a 128 px screen allows x from -112 to 0, so -150
    * becomes -112. If the map is narrower than the screen, the cap at 0 wins and pins the map's
    * left edge.
    */
   public static final void setCameraPos(Point position) {
      cameraOffset = new Point(position);
      int screenWidth = GameScreen.screenW;
      int screenHeight = GameScreen.screenH;
      if(cameraOffset.x + mapPixelWidth < screenWidth) {
         cameraOffset.x = screenWidth - mapPixelWidth;
      }

      if(cameraOffset.y + mapPixelHeight < screenHeight) {
         cameraOffset.y = screenHeight - mapPixelHeight;
      }

      if(cameraOffset.x > 0) {
         cameraOffset.x = 0;
      }

      if(cameraOffset.y > 0) {
         cameraOffset.y = 0;
      }

   }

   public static final Point worldToScreen(Point position) {
      return position.add(cameraOffset);
   }

   /**
    * The first tile is the offset divided by 12, and the remainder shifts where drawing starts.
    * Example: x offset -30 gives column 2 and remainder 6, so drawing begins at x -6.
    */
   public final void drawMap(Graphics g) {
      int firstRow = -cameraOffset.y / tileHeight;
      int firstCol = -cameraOffset.x / tileWidth;
      int rowOffset = -cameraOffset.y % tileHeight;
      int colOffset = -cameraOffset.x % tileWidth;
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      int y = -rowOffset;

      for(int row = 0; row <= this.visibleRows; ++row) {
         int x = -colOffset;

         for(int col = 0; col <= this.visibleCols; ++col) {
            // A tile id of n draws tileData row n-1, with no transparency, read at a scan length
            // of 12.
            directGraphics.drawPixels(this.tileData[getTile(col + firstCol, row + firstRow) - 1], false, 0, tileHeight, x, y, tileWidth, tileHeight, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            x += tileWidth;
         }

         y += tileHeight;
      }

   }

   /**
    * Tile ids start at 1, so id 1 reads index 0; id 0 and ids beyond the table give class 2.
    */
   public static final int getCollision(int tileId) {
      return --tileId >= 0 && tileId < collisionMap.length?collisionMap[tileId]:2;
   }

   /**
    * toTile drops eight fraction bits to give pixels, which are then divided by 12; x = 7680 gives
    * 30 px, which is column 2.
    */
   public static final int getCollisionAt(Point position) {
      Point tile = position.toTile();
      return getCollision(getTile(tile.x / tileWidth, tile.y / tileHeight));
   }

   /**
    * Classes 1 and 2 block, and that includes every cell off the map or with an id outside the
    * table.
    */
   public static final boolean isBlocked(Point position) {
      int collision = getCollisionAt(position);
      return collision == 2 || collision == 1;
   }
}
