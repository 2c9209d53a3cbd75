import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// lightweight sheet/animation helper for our small sprites.
public final class SpriteSheet {

    /**
     * Only loadTiles fills this array before a load call, so release before any load would fail on
     * a null array.
     */
    private Image[] frames = null;

    /**
     * Only the value 1 routes draw to drawTile; every other mode value goes through drawFrame and
     * needs meta to be loaded.
     */
    public byte mode = 0; // 1 = tile sheet, anything else = animation frames
    public short[] meta;
    public int tileWidth;
    public int tileHeight;
    public int columns;

    public SpriteSheet(byte mode) {
        this.mode = mode;
    }

    // drop images and metadata, then request gc
    public final void release() {
        for (int i = 0; i < frames.length; i++) frames[i] = null;
        meta = null;
        System.gc();
    }

    // single wide png plus a .met file
    public final boolean loadAnimation(String path) {
        frames = new Image[1];
        frames[0] = GameAssets.loadImage(path);
        // This tests the array just created, not the loaded image, so a failed image load still
        // goes on to read the .met file.
        if (frames == null) return false;
        // The .met name replaces the last four characters of the path, so the path is expected to
        // end in a four-character extension such as ".png".
        meta = GameAssets.getEntryShorts(path.substring(0, path.length() - 4) + ".met");
        return meta != null;
    }

    // tile sheet, one big png
    public final boolean loadTiles(String path, int tw, int th) {
        try {
            frames = new Image[1];
            frames[0] = GameAssets.loadImage(path);
        } catch (Exception ex) {
            return false;
        }
        // A tile width of zero means the whole image is treated as one tile, and the given height
        // is then ignored.
        if (tw == 0) {
            tw = frames[0].getWidth();
            th = frames[0].getHeight();
        }
        tileWidth = tw;
        tileHeight = th;
        // A tile wider than the image gives zero columns, and drawTile then divides by zero.
        columns = frames[0].getWidth() / tileWidth;
        return true;
    }

    // multiple images named path+N.png plus a .met file
    public final boolean loadFrames(String path, int count) {
        meta = GameAssets.getEntryShorts(path + ".met");
        if (meta == null) return false;
        frames = new Image[count];
        for (int i = 0; i < count; i++) {
            frames[i] = GameAssets.loadImage(path + i + ".png");
        }
        return true;
    }

    public final int getFrameCount() {
        return meta[0];
    }

    public final void draw(Graphics g, int x, int y, int index) {
        if (mode == 1) {
            drawTile(g, x, y, index);
            return;
        }
        drawFrame(g, x, y, index, (byte)0);
    }

    // draw animation frame with tighter clip from meta data
    public final void drawFrame(Graphics g, int x, int y, int index, byte imgIdx) {
        x -= meta[3];
        y -= meta[4];
        // Meta layout: index 0 is the frame count, 3 and 4 are the anchor, and each frame takes
        // four shorts from 5 on (source x, source y, width, height). Frame 2 starts at 5 + 8 = 13.
        int p = 5 + 4 * index;
        short ox = meta[p++];
        short oy = meta[p++];
        g.setClip(x, y, meta[p++], meta[p]);
        // The image is shifted back by the frame's source offset so that only that frame falls
        // inside the clip.
        g.drawImage(frames[imgIdx], x - ox, y - oy, Graphics.TOP | Graphics.LEFT);
    }

    // draw static tile piece from tile sheet
    public final void drawTile(Graphics g, int x, int y, int index) {
        // Tiles are numbered row by row. With 4 columns, index 6 is column 2 of row 1.
        int ox = tileWidth * (index % columns);
        int oy = tileHeight * (index / columns);
        g.setClip(x, y, tileWidth, tileHeight);
        g.drawImage(
            frames[0],
            x - ox,
            y - oy,
            Graphics.TOP | Graphics.LEFT
        );
    }
}
