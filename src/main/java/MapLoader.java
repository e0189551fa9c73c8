/*
 * Builds a 32×32 tile level from a binary map resource, then draws and queries it. loadLevel
 * reads, in a fixed order, a wall bitmap, ground rectangles, foreground overrides, enemies, drops,
 * start positions, mode bytes and text keys into static arrays and GameState.soldiers. It then
 * floods revealDarkAroundPixel from both start tiles and calls autotileWalls, which rewrites wall
 * tile indices from neighbouring passability. drawMap and drawMinimap render the shared ground,
 * lower and darkness arrays and skip dark tiles, while passability classifies a tile for movement
 * and autotiling. A MapLoader instance must be constructed once so that messages exists before
 * loadLevel runs.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MapLoader {
    /**
     * Read from the file as tile coordinates and stored as pixels (tile times 24) once loadLevel
     * finishes.
     */
    static int startPixel_x;
    static int startPixel_y;
    static int secondStart_x;
    static int secondStart_y;
    /**
     * Tile coordinates, not pixels; drawMap overlays a sprite-sheet piece on this tile when either
     * mode byte is 3.
     */
    static int tile_party_x;
    static int tile_party_y;
    /**
     * Two mode bytes from the map; loadLevel reacts to the values 4, 5 and 6, and drawMap to 3.
     */
    static int[] modes = new int[2];
    static byte mapFlag = 0;
    static char[] mapText = null;
    /**
     * Ground layer with one byte per tile, -1 where no rectangle covers the tile; a ground index g
     * is drawn from the tileset and shown on the minimap with undergroundMiniColors[g - 8].
     */
    static byte[] ground = null;
    /**
     * After loading, this holds only the number of drops actually spawned into sprite slots, not
     * the count read from the file.
     */
    static int totalDrops;
    static int totalSprites = 0;
    static int messageCount;
    static int lockedDoor_x = 0;
    static int lockedDoor_y = 0;
    static int markedSprite;
    /**
     * true means the tile is still unrevealed; both draw methods skip such tiles and strict
     * passability treats them as -1.
     */
    static boolean[] darkness = null;
    /**
     * Foreground and wall layer: 0xffff is empty, the low 14 bits are a tileset index and the top
     * two bits a move direction.
     */
    static char[] lower = null;
    static int floor_row = 0;
    static int floor_col = 0;
    /**
     * Tiles needed to cover the screen: screen size divided by 24, plus one for a partly visible
     * tile; a 240 px wide screen gives 11.
     */
    static int realMapViewTilesHorizontal = 0;
    static int realMapViewTilesVertical = 0;
    /**
     * Each entry is one prefix character followed by a text line from /maptext.txt.
     */
    static Vector messages;
    /**
     * Indexed by ground tile minus 8, so only ground indices 8 to 13 have a colour.
     */
    static final int[] undergroundMiniColors = new int[]{
            0x3050a0, 0x903040, 0xd0b080, 0xe0e0f0, 0xf0e0d0, 0xe0e0d0
    };
    static int shakeY = 0;
    static int panelY = 110;
    static String overlay_title;

    /**
     * messages is static but is only created here, so loadLevel's removeAllElements needs one
     * instance to have been constructed first.
     */
    public MapLoader() {
        messages = new Vector();
    }

    /**
     * Reads the map stream strictly in file order, so where each read lands depends on the counts
     * read before it; partyCall lets drops marked party-only be spawned.
     */
    static void loadLevel(String mapFile, boolean partyCall) throws Exception {
        realMapViewTilesHorizontal = GameCanvas.screenWidth / 24 + 1;
        realMapViewTilesVertical = GameCanvas.screenHeight / 24 + 1;
        String f_ = new String(mapFile);
        DataInputStream dis;
        dis = new DataInputStream(ResourceCache.openResource(f_.getClass(), f_));
        if (dis == null)
            throw new Exception("could not load Resource " + mapFile);
        messages.removeAllElements();
        lower = null;
        darkness = null;
        ground = null;
        // The old arrays are dropped before the collector is requested, so it can reclaim them
        // before the new 1024-entry arrays are allocated.
        System.gc();
        lower = new char[32 * 32];
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++)
                lower[x + 32 * y] = 0xffff;
        // wall layout: one bit per tile, 16 tiles per read
        int mapCol = 0, mapRow = 0;
        // 64 reads of 16 bits give 1024 bits, one per tile in row-major order; the lowest bit is
        // the leftmost tile, so 0x0003 marks columns 0 and 1 as wall tile 14.
        for (int i = 0; i < 64; i++) {
            char load_c = (char) ((dis.readByte() << 8) | (dis.readByte() & 0xff));
            for (byte xx = 0; xx < 16; xx++) {
                if (((load_c & ((char) (1 << xx))) >> xx) > 0)
                    lower[mapCol + 32 * mapRow] = 14;
                else
                    lower[mapCol + 32 * mapRow] = 0xffff;
                mapCol++;
                if ((mapCol % 32) == 0) {
                    mapCol = 0;
                    mapRow++;
                }
            }
        }
        darkness = new boolean[32 * 32];
        for (int i = 0; i < 32 * 32; i++)
            darkness[i] = true;
        byte mapTileCount = dis.readByte();
        ground = new byte[32 * 32];
        for (int i = 0; i < 32 * 32; i++)
            ground[i] = -1;
        for (int i = 0; i < mapTileCount; i++) {
            byte remember_bottomLeft_x = dis.readByte();
            byte remember_bottomLeft_y = dis.readByte();
            byte remember_topRight_x = dis.readByte();
            byte remember_topRight_y = dis.readByte();
            byte baseTile = dis.readByte();
            // The second coordinate pair is used as a width and height, not as a corner: x=2, y=3,
            // w=4, h=2 fills columns 2 to 5 of rows 3 and 4.
            for (int j = remember_bottomLeft_y; j < (remember_bottomLeft_y + remember_topRight_y); j++)
                for (int ii = remember_bottomLeft_x; ii < (remember_bottomLeft_x + remember_topRight_x); ii++)
                    ground[ii + 32 * j] = baseTile;
            darkness[i] = true;
        }
        // Each override is a tile position plus a 16-bit value written straight into lower, so it
        // can also carry the direction bits.
        char numBreakTiles = dis.readChar();
        for (int brRun = 0; brRun < numBreakTiles; brRun++) {
            byte remember_br_x = dis.readByte();
            byte remember_br_y = dis.readByte();
            // The second byte is masked so its sign bit cannot smear into the high byte.
            char newFG = (char) ((dis.readByte() << 8) | (dis.readByte() & 0xff));
            lower[remember_br_x + 32 * remember_br_y] = newFG;
        }
        // Enemy sprites occupy slots 5 onward, after the five party slots; tile 3 becomes pixel
        // 3*24+5 = 77.
        totalSprites = dis.readByte();
        for (int i = 0; i < totalSprites; i++) {
            byte remember_weapon_x = dis.readByte();
            byte remember_weapon_y = dis.readByte();
            GameState.soldiers[5 + i].pixelX = remember_weapon_x * 24 + 5;
            GameState.soldiers[5 + i].pixelY = remember_weapon_y * 24 + 5;
            GameState.soldiers[5 + i].mode = 1;
            GameState.soldiers[5 + i].flags = dis.readByte();
            GameState.soldiers[5 + i].health = 3;
        }
        totalDrops = dis.readByte();
        int physicalSpawns = 0;
        // Drops fill the slots right after the enemies and share a budget of 24 slots with them,
        // so the highest slot used is 28; surplus drops are still read but not spawned.
        int tileSpritesBudget = (24 - totalSprites);
        for (int i = 0; i < totalDrops; i++) {
            int type = 3;
            byte remember_drop_x = dis.readByte();
            byte remember_drop_y = dis.readByte();
            int remember_drop_x_px = remember_drop_x * 24 + 5;
            int remember_drop_y_px = remember_drop_y * 24 + 9;
            // high bit: party-only drop, bits 4-6: type, low nibble: count
            byte s = dis.readByte();
            boolean tmp = (s & 0x80) != 0;
            byte remember_drop_type = (byte) ((s & 0x70) >> 4);
            byte remember_drop_count = (byte) (s & 0x0f);
            // Maps the 3-bit drop type to the value stored in speed: 4 and 5 give 0, 1 and 6 give
            // 1, 3 gives 2, and 2, 0 or 7 give 3. For s = 0x23 the type is 2 and the count 3, and
            // the drop is not party-only, so speed becomes 3 and flags 3.
            if (remember_drop_type == 5) type = 0;
            else if (remember_drop_type == 6) type = 1;
            else if (remember_drop_type == 1) type = 1;
            else if (remember_drop_type == 2) type = 3;
            else if (remember_drop_type == 3) type = 2;
            else if (remember_drop_type == 4) type = 0;
            // A party-only drop spawns only when partyCall is true.
            if ((tmp == false || partyCall == true) && physicalSpawns < tileSpritesBudget) {
                GameState.soldiers[5 + totalSprites + physicalSpawns].pixelX = remember_drop_x_px;
                GameState.soldiers[5 + totalSprites + physicalSpawns].pixelY = remember_drop_y_px;
                GameState.soldiers[5 + totalSprites + physicalSpawns].health = 3;
                GameState.soldiers[5 + totalSprites + physicalSpawns].speed = type;
                GameState.soldiers[5 + totalSprites + physicalSpawns].tileType = remember_drop_type;
                GameState.soldiers[5 + totalSprites + physicalSpawns].flags = remember_drop_count;
                GameState.soldiers[5 + totalSprites + physicalSpawns].mode = 2;
                physicalSpawns++;
            }
        }
        totalDrops = physicalSpawns;
        startPixel_x = dis.readByte();
        startPixel_y = dis.readByte();
        // Revealing works on tile coordinates, so it has to happen before the multiplication by
        // 24; afterwards the values would fall outside 0 to 31 and the flood would return at once.
        revealDarkAroundPixel(startPixel_x, startPixel_y);
        startPixel_x *= 24;
        startPixel_y *= 24;
        secondStart_x = dis.readByte();
        secondStart_y = dis.readByte();
        revealDarkAroundPixel(secondStart_x, secondStart_y);
        secondStart_x *= 24;
        secondStart_y *= 24;
        tile_party_x = dis.readByte();
        tile_party_y = dis.readByte();
        modes[0] = dis.readByte();
        modes[1] = dis.readByte();
        mapFlag = dis.readByte();
        lockedDoor_x = dis.readByte();
        lockedDoor_y = dis.readByte();
        // The title key is stored as two-byte characters that, joined, form a decimal string; the
        // characters '1' and '2' give index 12 into /maptext.txt.
        byte mapTextLength = dis.readByte();
        mapText = new char[mapTextLength];
        String key = "";
        for (int i = 0; i < mapTextLength; i++) {
            byte b_n = dis.readByte();
            byte b_l = dis.readByte();
            mapText[i] = (char) ((b_n << 8) | b_l);
            key += mapText[i];
        }
        String ein_string = null;
        ein_string = GameState.loadText("/maptext.txt", Integer.parseInt(key));
        mapText = new char[ein_string.length()];
        mapText = ein_string.toCharArray();
        messageCount = dis.readByte();
        // Each message is a first character, a count ben, then ben more characters. A trailing
        // non-digit is cut off, the first character stays as a prefix and the rest is the text
        // index, so "A17x" becomes "A17" and then 'A' plus text 17.
        for (int i = 0; i < messageCount; i++) {
            key = "";
            byte b_n = dis.readByte();
            byte b_l = dis.readByte();
            byte ben = dis.readByte();
            key += (char) ((b_n << 8) | b_l);
            for (int j = 0; j < ben; j++) {
                b_n = dis.readByte();
                b_l = dis.readByte();
                char tmp = (char) ((b_n << 8) | b_l);
                key += tmp;
            }
            if (key.charAt(key.length() - 1) < 0x30 || key.charAt(key.length() - 1) > 0x39)
                key = key.substring(0, key.length() - 1);
            // first char is kept as prefix, the rest is the text index
            char vk = key.charAt(0);
            key = key.substring(1);
            int di = Integer.parseInt(key);
            key = ("" + vk) + GameState.loadText("/maptext.txt", di);
            messages.addElement(key);
        }
        // Five party slots, plus enemies, plus spawned drops.
        GameState.spriteCount = totalSprites + 5 + totalDrops;
        if (modes[1] == 6) GameState.fireButtonHeld[1] = true;
        markedSprite = -1;
        // When either mode is 4, every enemy with flag bit 2 set switches to mode 0 and is nudged
        // 5 px right; markedSprite keeps the last such slot, or stays -1.
        if ((modes[0] == 4) || (modes[1] == 4)) {
            for (int i = 5; i < 5 + totalSprites; i++) {
                if ((GameState.soldiers[i].flags & 2) > 0) {
                    GameState.soldiers[i].mode = 0;
                    GameState.soldiers[i].pixelX += 5;
                    markedSprite = i;
                    totalSprites--;
                }
            }
        }
        if (modes[1] == 5) GameState.fireButtonHeld[1] = true;
        // Party members with no health are set to -50. Living members 0 to 2 line up 16 px apart
        // at the first start and members 3 and 4 at the second, one pixel above it; a start x of
        // 48 gives 48, 64 and 80.
        for (byte i = 0; i < 5; i++) {
            if (GameState.soldiers[i].health <= 0)
                GameState.soldiers[i].health = -50;
            else {
                if (i < 3) {
                    GameState.soldiers[i].pixelX = startPixel_x + i * 16;
                    GameState.soldiers[i].pixelY = startPixel_y - 1;
                } else {
                    GameState.soldiers[i].pixelX = secondStart_x + (i - 3) * 16;
                    GameState.soldiers[i].pixelY = secondStart_y - 1;
                }
                GameState.soldiers[i].speed = 3;
            }
        }
        GameState.moveSprite(GameState.soldiers[0], 0, 0, true);
        // Must follow the reveal calls, because autotiling reads darkness both directly and
        // through strict passability, which treats dark tiles as -1.
        autotileWalls();
        System.gc();
    }

    /**
     * Returns -1 for out-of-bounds tiles when strict and 1 otherwise, and -1 for dark tiles when
     * strict. Otherwise it gives 2 for indices 14 to 34, 1 for 35 to 64, 0 for even and -2 for odd
     * indices up to 7, and -1 for the rest, including empty 0xffff and 8 to 13. autotileWalls
     * groups 0, 2 and -2 with % 2 == 0, and -1 and 1 with & 1.
     */
    static byte passability(int x, int y, boolean strict) {
        if (x < 0 || x >= 32)
            return (byte) (strict == true ? -1 : 1);
        else if (y < 0 || y >= 32)
            return (byte) (strict == true ? -1 : 1);
        else {
            if (darkness[x + 32 * y] == true)
                if (strict == true)
                    return -1;
            char vc = lower[x + 32 * y];
            // upper two bits hold the move direction, the rest the tile index
            vc = (char) (vc & (~(char) 0xc000));
            if (vc >= 65)
                return -1;
            else if (vc >= 14 && vc <= 34)
                return 2;
            else if (vc >= 35 && vc != 0b0011111111111111)
                return 1;
            else if (vc <= 7) {
                if (vc % 2 == 0)
                    return 0;
                else
                    return -2;
            }
        }
        return -1;
    }

    /**
     * Draws only the visible tile window, clamped to the map, in two passes so walls cover ground.
     * The tileset is eight tiles wide: index 14 sits at column 6, row 1, so the whole sheet is
     * drawn offset by (144, 24) under a 24×24 clip.
     */
    static void drawMap(Graphics g) {
        if (GameState.screenState != 18 && GameState.screenState != 22)
            return;
        if (ground == null) return;
        floor_row = GameCanvas.cameraY / 24;
        floor_col = GameCanvas.cameraX / 24;
        if (floor_row < 0) floor_row = 0;
        if (floor_col < 0) floor_col = 0;
        int xr = floor_row + realMapViewTilesVertical;
        int xc = floor_col + realMapViewTilesHorizontal;
        if (xc > 32) xc = 32;
        if (xr > 32) xr = 32;
        int borderthickness = 12;
        int offset_x_px = 0, offset_y_px = 0;
        // pass 0 draws the ground layer, pass 1 the wall layer
        for (int rnd = 0; rnd < 2; rnd++) {
            for (int i = floor_row; i < xr; i++)
                for (int ii = floor_col; ii < xc; ii++) {
                    if (darkness[ii + i * 32] == true) continue;
                    char c;
                    // Casting the ground byte -1 to char yields 0xffff, so the same empty test
                    // works for both layers.
                    if (rnd == 0) c = (char) ground[ii + i * 32];
                    else c = lower[ii + i * 32];
                    int x = ii * 24 - GameCanvas.cameraX;
                    int y = i * 24 - GameCanvas.cameraY;
                    offset_x_px = (c & 0x07) * 24;
                    offset_y_px = (c >> 3) * 24;
                    // Where a horizontal neighbour has different ground, a 12 px strip of this
                    // tile is drawn into that neighbour's half to blend the edge; columns 0 and 31
                    // are skipped so ii - 1 and ii + 1 stay in the row.
                    if (rnd == 0 && (ii > 0 && ii < (32 - 1)) && c != 0xffff) {
                        if (ground[ii - 1 + i * 32] != c) {
                            g.setClip(x - borderthickness, y, borderthickness, 24);
                            g.drawImage(GameState.tileset, (x - 24) - offset_x_px, y - offset_y_px, Graphics.TOP | Graphics.LEFT);
                        }
                        if (ground[(ii + 1) + i * 32] != c) {
                            g.setClip(x + 24, y, borderthickness, 24);
                            g.drawImage(GameState.tileset, (x + 24) - offset_x_px, y - offset_y_px, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (c != 0xffff) {
                        char d = (char) (c & (~(char) 0xc000));
                        if (rnd == 1) {
                            if (d >= 35) {
                                // Direction 1 shifts the tile 12 px left, 3 shifts it right, 2
                                // shifts it up, and 0 leaves it in place.
                                byte moveDirection = (byte) ((c & (char) 0xc000) >> 14);
                                if (moveDirection == 1) x -= borderthickness;
                                else if (moveDirection == 3) x += borderthickness;
                                else if (moveDirection == 2) y -= borderthickness;
                            }
                        }
                        char f = d;
                        // Tiles 17 to 21 and 26 to 27 are drawn as plain tile 14 when the tile
                        // below is still dark; the last row is excluded so i + 1 stays in range.
                        if (f >= 17 && f < 28) {
                            if (i < (32 - 1) && darkness[ii + (i + 1) * 32] == true)
                                if (f < 22 || f >= 26) f = 14;
                        }
                        offset_x_px = (f & 0x07) * 24;
                        offset_y_px = (f >> 3) * 24;
                        g.setClip(x, y, 24, 24);
                        g.drawImage(GameState.tileset, (x) - offset_x_px, (y) - offset_y_px, Graphics.TOP | Graphics.LEFT);
                        // Restores a full-screen clip after the overlay draw.
                        if ((modes[0] == 3 || modes[1] == 3) && i == tile_party_y && ii == tile_party_x) {
                            g.setClip(tile_party_x * 24 - GameCanvas.cameraX, tile_party_y * 24 - GameCanvas.cameraY + 8, 15, 8);
                            g.drawImage(GameState.spriteSheet, (tile_party_x * 24 - GameCanvas.cameraX), tile_party_y * 24 - GameCanvas.cameraY - 45, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        }
                    }
                }
        }
    }

    /**
     * Runs three passes over lower, and the results depend on their order. First it folds indices
     * 14-16 and 28-34 back to 14. Then a 14 whose lower neighbour is revealed and is either 14 or
     * below 8 becomes 0x21. Last, each tile is rewritten from its neighbours' passability, left to
     * right and top to bottom, so later cells see already rewritten neighbours such as lower[lC -
     * 1].
     */
    public static void autotileWalls() {
        for (int i = 0; i < lower.length; i++) {
            char c = lower[i];
            if ((c >= 0x000e) && (c <= 0x0010) || (c >= 0x001c) && (c <= 0x0022)) lower[i] = 0x000e;
        }
        for (int row = 0; row < 32 - 1; row++) {
            for (int col = 0; col < 32; col++) {
                if (lower[col + 32 * row] == 0x000e) {
                    if ((lower[col + 32 * (row + 1)] != 0x000e) && (lower[col + 32 * (row + 1)] >= 0x0008))
                        lower[col + 32 * row] = 0x0e;
                    else if (darkness[col + 32 * (row + 1)] == false) {
                        lower[col + 32 * row] = 0x21;
                    }
                }
            }
        }
        for (int row = 0; row < 32; row++) {
            for (int col = 0; col < 32; col++) {
                // h, l, t and o are 1 when a neighbour exists in that direction and 0 at the
                // border; a zero offset makes the lookup hit the cell itself, and each test also
                // checks that the offset is nonzero.
                int h = col < 32 - 1 ? 1 : 0;
                int l = col > 0 ? 1 : 0;
                int t = row < 32 - 1 ? 1 : 0;
                int o = row > 0 ? 1 : 0;
                int lC = col + 32 * row;
                // The last cell is forced to 0x1e; break only ends the final row's loop.
                if (lC == 1023) {
                    lower[lC] = 0x1e;
                    break;
                }
                if ((lower[lC] != 0x0021) && (lower[lC] >= 0x0008)) {
                    if (lower[lC] == 0x000e) {
                        if ((passability(col, row - o, true) % 2 == 0 && o != 0)) {
                            // By operator precedence the l == 0 alternative stands on its own, so
                            // at the left border this branch is taken whatever the neighbours are.
                            if ((passability(col + h, row, true) % 2 == 0 && h != 0) && ((passability(col - l, row, true) & 0x01) > 0) || l == 0) {
                                if (lower[lC - 1] >= 0x0008) {
                                    lower[lC] = 0x001d;
                                }
                            } else if ((passability(col - l, row, true) % 2 == 0 && l != 0) && ((passability(col + h, row, true) & 0x01) > 0) || h == 0) {
                                if (lower[lC + 1] >= 0x0008) {
                                    lower[lC] = 0x001e;
                                }
                            } else if (passability(col + h, row, true) == -1 && h != 0) {
                                lower[lC] = 0x000f;
                                if (passability(col - l, row, true) == -1 && l != 0) {
                                    lower[lC] = 0x000022;
                                }
                            }
                        } else {
                            if (passability(col + h, row, true) == -1 && h != 0) {
                                if (passability(col - l, row, true) == -1 && l != 0) {
                                    lower[lC] = 0x000022;
                                } else lower[lC] = 0x000f;
                            } else {
                                if (passability(col - l, row, true) == -1 && l != 0) {
                                    lower[lC] = 0x0010;
                                }
                            }
                        }
                    }
                } else {
                    if ((passability(col, row + t, true) % 2) == 0 && t != 0) {
                        if ((passability(col + h, row, true) % 2) == 0 && h != 0) {
                            if ((passability(col - l, row, true) % 2) == 0 && l != 0) lower[lC] = 0x001c;
                            else lower[lC] = 0x001f;
                        } else {
                            if ((passability(col - l, row, true) % 2) == 0 && l != 0) lower[lC] = 0x0020;
                        }
                    }
                    // 0 and 4 become 2 and 6, which stay even, so the passability of the tile
                    // below remains 0.
                    if ((lower[col + 32 * (row + t)] == 0x0000 || lower[col + 32 * (row + t)] == 0x0004) && t != 0) {
                        lower[col + 32 * (row + t)] += 0x0002;
                    }
                }
            }
        }
    }

    /**
     * Draws each tile as a 2×2 block in a 64×64 area, offset by a quarter of the screen width plus
     * shakeY. Revealed tiles with ground use its colour and wall indices 14 to 34 are black. Edges
     * facing the map border or dark tiles get a white line, and indices below 8 are filled green
     * last, covering those lines.
     */
    public static void drawMinimap(Graphics g) {
        int border = GameCanvas.screenWidth >> 2;
        g.setClip(0, 0, GameCanvas.screenWidth << 1, GameCanvas.screenHeight << 3);
        g.translate(border, border + shakeY);
        g.setColor(0);
        g.fillRect(-border, -border, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int tc = 0;
        g.setColor(0);
        g.fillRect(0, 0, 32 * 2, 32 * 2);
        for (int i = 0; i < 32; i++)
            for (int ii = 0; ii < 32; ii++) {
                int pos = ii + i * 32;
                if (darkness[pos] == true) continue;
                tc = 0x00ffffff;
                char c = lower[pos];
                if (ground[pos] != -1) tc = undergroundMiniColors[ground[pos] - 8];
                if (c >= 0x0e && c <= 0x22) tc = 0x000;
                if (tc != 0x00ffffff) {
                    g.setColor(tc);
                    g.fillRect(2 * ii, 2 * i, 2, 2);
                }
                // outline edges that border unrevealed tiles
                g.setColor(0x00ffffff);
                try {
                    if (ii == 32 - 1 || darkness[pos + 1] == true)
                        g.drawLine((2 * ii) + 1, 2 * i, (2 * ii) + 1, (2 * i) + 1);
                } catch (Exception pe) {
                }
                try {
                    if (ii == 0 || darkness[pos - 1] == true)
                        g.drawLine((2 * ii), 2 * i, 2 * ii, (2 * i) + 1);
                } catch (Exception pe) {
                }
                try {
                    if (pos < 32 || darkness[pos - 32] == true)
                        g.drawLine((2 * ii), 2 * i, (2 * ii) + 1, 2 * i);
                } catch (Exception pe) {
                }
                try {
                    if (pos >= (32 - 1) * 32 || darkness[pos + 32] == true)
                        g.drawLine((2 * ii), (2 * i) + 1, (2 * ii) + 1, (2 * i) + 1);
                } catch (Exception pe) {
                }
                if (c < 0x08) {
                    g.setColor(0x00b000);
                    g.fillRect(2 * ii, 2 * i, 2, 2);
                }
            }
        // Bit 8 of gameTime toggles every 256 ticks, so the selected soldier's marker blinks.
        if (((GameState.gameTime >> 8) & 0x0001) == 0) {
            int pos_x = GameState.soldiers[GameState.selectedSoldier].pixelX / 24;
            int pos_y = GameState.soldiers[GameState.selectedSoldier].pixelY / 24;
            g.setColor(0x00a0ff);
            g.fillRect(pos_x * 2, pos_y * 2, 4, 4);
        }
        // overlay_title must be non-null and contain a newline; the text before it is drawn white
        // and the text after it yellow, and without a newline substring(0, -1) throws.
        String overlay_title1 = overlay_title.substring(0, overlay_title.indexOf("\n"));
        String overlay_title2 = overlay_title.substring(overlay_title.indexOf("\n") + 1, (overlay_title.length()));
        g.setColor(0xffffff);
        g.drawString(overlay_title1, GameCanvas.screenWidth / 2 - border, GameCanvas.screenHeight - 2 * GameCanvas.smallFontHeight - 10 - border, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xfed459);
        g.drawString(overlay_title2, GameCanvas.screenWidth / 2 - border, GameCanvas.screenHeight - 1 * GameCanvas.smallFontHeight - 10 - border, Graphics.TOP | Graphics.HCENTER);
        // Subtracting the current translation returns the origin to 0,0 for later drawing.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Flood-fills revealed tiles in all eight directions from a tile position. Each reached tile
     * is revealed, but tiles with non-strict passability 0 or 2 do not spread further. Already
     * revealed tiles return at once, which keeps the recursion finite.
     */
    public static void revealDarkAroundPixel(int bla_x, int bla_y) {
        if (bla_x < 0 || bla_x >= 32)
            return;
        else if (bla_y < 0 || bla_y >= 32)
            return;
        else {
            if (darkness[bla_x + 32 * bla_y] == false) return;
            darkness[bla_x + 32 * bla_y] = false;
            byte type = passability(bla_x, bla_y, false);
            switch (type) {
                case 2:
                case 0:
                    return;
            }
            revealDarkAroundPixel(bla_x - 1, bla_y);
            revealDarkAroundPixel(bla_x + 1, bla_y);
            revealDarkAroundPixel(bla_x, bla_y - 1);
            revealDarkAroundPixel(bla_x, bla_y + 1);
            revealDarkAroundPixel(bla_x - 1, bla_y - 1);
            revealDarkAroundPixel(bla_x - 1, bla_y + 1);
            revealDarkAroundPixel(bla_x + 1, bla_y + 1);
            revealDarkAroundPixel(bla_x + 1, bla_y - 1);
        }
    }
}
