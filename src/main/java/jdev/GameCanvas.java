/*
 * Runs a full-screen game canvas. The constructor reads a packed resource into offset tables,
 * strings, frame descriptors, sprite groups and level data, then starts a thread whose run loop
 * counts down an intro, creates the Board and switches between a top-level choice menu and
 * per-frame Board updates. paint picks a screen by state and then draws a loading bar, a dialog
 * box and a wipe over it; sprite and icon drawing ends in drawFrameImage, which unpacks bit fields
 * from the frames table and draws from the shared images array. Image slots are reference-counted
 * in imageUsage by loadLayer, loadMap, releaseLayer and updateImages, so each added use must later
 * be released before the image is dropped. Keys arrive through keyPressed and keyReleased and are
 * consumed by pollKey inside the blocking loops runDialog, runChoice and runScrollMenu, which run
 * on the game thread and draw through redraw.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas
  implements Runnable, CommandListener {
  /**
   * Items of the open choice list; while non-null, drawHud draws the list box and paint in state
   * 101 draws the HUD over the board.
   */
  private String[] menuItems;
  /**
   * Set by hideNotify and pause, cleared by showNotify; while true the run loop only sleeps.
   */
  private boolean paused;
  /**
   * Ends the run loop; set when changeState handles state 4.
   */
  private boolean stopped;
  protected Board board;
  /**
   * Wipe direction for paint, or -1 for no wipe: 1 draws bands from the top, 3 from the bottom, 0
   * from the left and any other value from the right.
   */
  private byte fadeMode;
  /**
   * Counts the intro down from 10 in run, then serves as the animation frame counter that each
   * loop iteration advances.
   */
  private int frameTick;
  /**
   * Use count per image slot; it is one shorter than images, so the extra last slot has no
   * counter.
   */
  protected byte[] imageUsage;
  private String resourcePath = "/res.png";
  /**
   * Defaults used unless the resource header carries a screen size.
   */
  static short screenWidth = 128;
  static short screenHeight = 128;
  /**
   * Byte offsets into the resource, one table per index: 1 for frame groups, 4 for layers and 5
   * for maps; table 3 only sets the number of image slots.
   */
  private int[][] offsets;
  protected String[] strings;
  protected Font font;
  private CatMID midlet;
  private Thread gameThread;
  /**
   * Filled by loadLayer: element 0 holds the short[] image ids, element 1 the int[] sprite
   * references.
   */
  protected Vector mainLayer;
  protected int[][][] levelData;
  /**
   * Loading bar percentage; above 0, and with useFade set, paint draws the bar instead of the
   * screen, and -1 marks loading as done.
   */
  protected byte loadProgress;
  protected Vector uiLayer;
  /**
   * Indexed by image slot; loadMap also loads paths 10 to 17 into slot 10 and the extra last slot.
   */
  private String[] imagePaths = {
    "/map1.png", "/st.png", "/mt.png", "/bx.png", "/co.png", "/map2.png", "/sp.png", 
    "/ui.png", "/horse.png", "/word.png", "/o1.png", "/o2.png", "/o3.png", "/o4.png", 
    "/o5.png", "/o6.png", "/o7.png", "/wordb.png", "/map4.png", "/3.png", "/obj0.png", 
    "/stw.png", "/map3.png", "/soj.png", "/4.png", "/2.png", "/words.png", "/5.png", 
    "/obj2g.png", "/work.png", "/obj3.png", "/1.png", "/num.png", "/bb.png", "/obj1.png", 
    "/trees.png" 
  };
  private boolean useFade = true;
  /**
   * Screen selector used by paint, run and changeState: 0 intro countdown, 1 title, 2 paged text,
   * 3 list screen with strings[2], 100 top menu, 101 the board.
   */
  byte state;
  private Command okCommand;
  private TextField nameField;
  /**
   * Music id saved by hideNotify and replayed by showNotify, -1 until one is saved.
   */
  int savedStateId;
  /**
   * Pairs of raw key code and replacement code, applied in keyPressed.
   */
  protected byte[] keyMap = null;
  /**
   * The held key that pollKey hands out; 0 means none.
   */
  private int pendingKey = 0;
  private byte repeatDelay = 0;
  private byte repeatCooldown = 0;
  /**
   * Set by keyReleased so that pollKey clears the key state only after it has returned the key
   * once.
   */
  private int releaseMarker = 0;
  /**
   * Row pitch for all text lists: font height plus 4 pixels.
   */
  protected byte lineHeight;
  /**
   * Two ints per frame: the first holds the image slot in the top byte and source x and y in
   * 12-bit fields biased by 2048, the second holds the transform in the top byte, then width and
   * height in 12-bit fields.
   */
  protected int[] frames;
  protected Image[] images;
  /**
   * Frame lists reached through references whose top bit is set.
   */
  protected int[][] spriteGroups;
  private String[] extraItems;
  /**
   * Position passed to drawListBox; a negative value centres the box on that axis.
   */
  private int listX;
  private int listY;
  private boolean canSelect;
  private byte itemCount;
  private short menuWidth;
  private short menuY;
  /**
   * Number of scroll steps in the current dialog or page; the scroll arrows show while cursor + 1
   * is below it.
   */
  private int visibleCount;
  /**
   * Shared by runChoice, runScrollMenu and runDialog: the chosen item in a list, or the first
   * visible line in a scrolling text.
   */
  private int cursor;
  /**
   * Option highlighted below the dialog text; runDialog puts it into the second byte of its
   * result.
   */
  private byte focusIndex;
  protected String[] pageLines;
  /**
   * Band width of the wipe in pixels, stepped by playWipe.
   */
  private byte wipeSize;
  private short menuHeight;
  private String[] menuLines;
  /**
   * Button bits of the open dialog, as described in runDialog.
   */
  private byte menuFlags;
  /**
   * Sprite group drawn to the left of the dialog text, which is then indented by the group's
   * width.
   */
  private int[] frameInfo;
  protected int[] levelIds;
  protected Vector listLayer;

  public GameCanvas(CatMID midlet)
  {
    this.frameTick = 10;
    this.font = Font.getFont(0, 0, 8);
    this.lineHeight = (byte)(this.font.getHeight() + 4);
    this.uiLayer = new Vector();
    this.mainLayer = new Vector();
    this.listLayer = new Vector();
    this.stopped = false;
    this.paused = false;
    this.canSelect = true;
    this.menuItems = null;
    this.menuLines = null;
    this.extraItems = null;
    this.frameInfo = null;
    this.fadeMode = -1;
    this.savedStateId = -1;
    // Any exception from here on ends the constructor without starting the thread.
    try {
      setFullScreenMode(true);
      InputStream is = getClass().getResourceAsStream(this.resourcePath);
      DataInputStream in = new DataInputStream(is);
      int header = in.readInt();
      // bit 23 marks trailing screen size and key map data, the top byte is the offset table count
      boolean hasExtras = (header >> 23 & 0x1) != 0;
      // The top byte of the header gives the number of offset tables, each read as a counted int
      // array.
      this.offsets = new int[header >> 24][];
      for (int j = 0; j < this.offsets.length; ++j) {
        this.offsets[j] = (int[])readValue(in, 0, 1);
      }
      // There is one image slot more than the offset table lists. The last slot has no usage
      // counter: loadMap fills it directly, and updateImages clears it together with slot 10.
      this.images = new Image[this.offsets[3].length + 1];
      this.imageUsage = new byte[this.images.length - 1];
      for (int j = 0; j < this.imageUsage.length; ++j) {
        this.imageUsage[j] = 0;
      }
      // A UTF string that comes next in the stream is read and dropped.
      in.readUTF();
      this.strings = (String[])readValue(in, 0, 0);
      // An int array is skipped the same way to reach the frame table.
      readValue(in, 0, 1);
      // The frame count is doubled because every frame takes two ints; the sized array only passes
      // its length to readValue, so no second count is read from the stream.
      this.frames = new int[in.readShort() << 1];
      this.frames = (int[])readValue(in, this.frames.length, 1);
      short groupCount = in.readShort();
      this.spriteGroups = new int[groupCount][];
      for (int j = 0; j < groupCount; ++j) {
        this.spriteGroups[j] = (int[])readValue(in, 0, 1);
      }
      // Each level is an id followed by a byte count of int arrays.
      byte levelCount = in.readByte();
      this.levelIds = new int[levelCount];
      this.levelData = new int[levelCount][][];
      for (int j = 0; j < levelCount; ++j) {
        this.levelIds[j] = in.readInt();
        short partCount = (short)in.readByte();
        this.levelData[j] = new int[partCount][];
        for (int k = 0; k < partCount; ++k) {
          this.levelData[j][k] = (int[])readValue(in, 0, 1);
        }
      }
      if (hasExtras) {
        // One byte before the screen size is read and dropped.
        in.readByte();
        screenWidth = in.readShort();
        screenHeight = in.readShort();
        byte mapCount = in.readByte();
        if (mapCount > 0) {
          // mapCount pairs take mapCount << 1 bytes: raw key, then replacement key.
          this.keyMap = (byte[])readValue(in, mapCount << 1, 3);
        }
      }
      in.close();
      // Layer 0 is what states 0 and 1 draw in the centre of the screen during the intro.
      loadLayer(0, this.mainLayer, true);
      this.gameThread = new Thread(this);
      this.gameThread.start();
      this.midlet = midlet;
    }
    catch (Exception e) {
    }
  }

  /**
   * Hands out the held key on every call until a release is seen; the release clears the key state
   * only after the key has been returned, so a tap shorter than one frame is still reported once.
   * Returns 0 when nothing is held, and repeatCooldown drops by one on each call.
   */
  protected final int pollKey() {
    int v1 = 0;

    if (this.repeatCooldown > 0)
      this.repeatCooldown = (byte)(this.repeatCooldown - 1);
    // A positive repeatDelay counts down and yields -1000, a value that no key handler in these
    // loops matches.
    if (this.repeatDelay > 0) {
      this.repeatDelay = (byte)(this.repeatDelay - 1);
      v1 = -1000;
    } else if (this.pendingKey != 0) {
      v1 = this.pendingKey;
      if (this.repeatDelay < 0) {
        this.repeatDelay = 0;
      }
    }

    if (this.releaseMarker != 0) {
      this.releaseMarker = 0;
      this.pendingKey = 0;
      this.repeatDelay = 0;
      this.repeatCooldown = 0;
    }

    return v1;
  }

  protected final void hideNotify() {
    this.paused = true;

    // The board's current music is saved only when a board exists; otherwise the earlier saved id
    // is kept.
    this.savedStateId = (this.board == null ? this.savedStateId : this.board.currentMusic);
    if (this.board != null)
      this.board.playMusic(-1);
  }

  protected final void showNotify() {
    this.paused = false;
    if (this.board != null)
      this.board.redrawFlags = 127;
    if (this.board != null)
      this.board.playMusic(this.savedStateId);
  }

  /**
   * Maps the raw code through keyMap, then records it as the held key. During the intro countdown
   * a key only cuts the count to 1 and is not recorded.
   */
  protected final void keyPressed(int key) {
    if (this.keyMap != null) {
      for (int j = 0; j < this.keyMap.length; j += 2) {
        if (key == this.keyMap[j]) {
          key = this.keyMap[(j + 1)];
          break;
        }
      }
    }

    if ((this.state == 0) && (this.frameTick > 1)) {
      this.frameTick = 1;
    }
    else if (this.pendingKey != key) {
      if ((this.pendingKey == 0) && (this.repeatCooldown <= 0))
        this.repeatDelay = -1;
      else {
        this.repeatDelay = 0;
      }
      this.pendingKey = key;
      this.releaseMarker = 0;
    }
  }

  /**
   * Marks the held key for clearing on the next poll and starts an 8-poll cooldown if none is
   * running.
   */
  protected final void keyReleased(int key) {
    if (this.pendingKey != 0) {
      this.releaseMarker = -1;
      if (this.repeatCooldown <= 0)
        this.repeatCooldown = 8;
    }
  }

  /**
   * Reads a typed array: with count 0 or below, a short count is first read from the stream; a
   * count still 0 or below, or an unknown type, gives null. Types are 0 strings, 1 ints, 2 shorts
   * and 3 bytes. writeValue writes the same layout.
   */
  protected final Object readValue(DataInputStream in, int count, int type) throws Exception
  {
    if (count <= 0)
      count = in.readShort();
    if (count <= 0)
      return null;
    switch (type) {
    case 1:
      int[] ints = new int[count];

      for (int i = 0; i < ints.length; ++i)
        ints[i] = in.readInt();
      return ints;
    case 2:
      short[] shorts = new short[count];

      for (int i = 0; i < shorts.length; ++i)
        shorts[i] = in.readShort();
      return shorts;
    case 0:
      String[] strings = new String[count];

      for (int i = 0; i < strings.length; ++i)
        strings[i] = in.readUTF();
      return strings;
    case 3:
      byte[] bytes = new byte[count];

      in.read(bytes);
      return bytes;
    }

    return null;
  }

  protected final void paint(Graphics g)
  {
    g.setFont(this.font);
    // While the loading bar is showing, the normal screen is skipped and only the bar is drawn.
    if ((this.loadProgress <= 0) || (!this.useFade)) {
      switch (this.state) {
      case 0:
      case 1:
      case 100:
        if (this.mainLayer.size() > 0) {
          g.setColor(16777215);
          g.fillRect(0, 0, screenWidth, screenHeight);
          drawLayerSprite(g, this.mainLayer, screenWidth / 2, screenHeight / 2, this.frameTick, -1, null);
        }

        if (this.state != 100)
        {
          String s = this.state == 0 ? formatText(lineAt(this.strings[4], 0), new String[] { new StringBuffer().append("").append(this.frameTick).toString() }) : lineAt(this.strings[4], 1);
          drawShadowText(s, 2, screenHeight - this.lineHeight, g, 3166256, 14737632);
        }
        else {
          drawHud(g);
        }
        break;
      case 2:
        drawScrollList(g, 4, 4, screenWidth - 8, screenHeight - 8, this.pageLines, this.cursor, null);
        drawLayerSprite(g, this.uiLayer, screenWidth - 4, screenHeight - 1, 2, 2, null);

        break;
      case 3:
      {
        String[] lines = splitLines(this.strings[2]);
        short[] rect = { 0, 0, 0, 0 };
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        vectorBounds(0, 0, this.listLayer, this.frameTick, rect);
        // Total height of the sprite plus text lines; if it is taller than the screen it scrolls
        // by cursor lines, otherwise it is centred. For example, a 40-pixel sprite and 3 lines of
        // 16 give 92, so on a 128 screen it starts at y 18.
        int total = 4 + rect[3] - rect[1] + lines.length * this.lineHeight;
        int iy = total > screenHeight ? -this.cursor * this.lineHeight + 2 : (screenHeight - total) / 2;
        drawLayerSprite(g, this.listLayer, screenWidth / 2, iy, this.frameTick, -1, null);
        iy += rect[3] - rect[1] + 2;
        g.setColor(16777184);

        for (int j = 0; j < lines.length; j++) {
          g.drawString(lines[j], screenWidth / 2, iy, 17);
          iy += this.lineHeight;
        }

        // Corner icon, plus up and down arrows only while more scrolling is possible in that
        // direction.
        drawLayerSprite(g, this.uiLayer, screenWidth - 1, screenHeight - 1, 1, 2, null);
        if (this.cursor > 0) {
          drawLayerSprite(g, this.uiLayer, screenWidth / 2 + 1, screenHeight - 1, 1, 0, null);
        }
        if (this.cursor + 1 < this.visibleCount) {
          drawLayerSprite(g, this.uiLayer, screenWidth / 2 - 1, screenHeight - 1, 1, 3, null);
        }

        break;
      }
      case 101:
        this.board.paint(g);

        if ((!this.board.isAvailable()) || (this.menuItems != null)) {
          drawHud(g);
        }
      }

    }

    if ((this.loadProgress > 0) && (this.useFade))
    {
      g.setColor(5050884);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(11891712);
      g.drawRect(2, 2, screenWidth - 4, screenHeight - 4);
      g.setColor(5050884);
      g.fillRect(4, 4, screenWidth - 8, screenHeight - 8);
      // The bar is two thirds of the screen wide, 85 pixels on a 128 screen, and its fill is
      // scaled by loadProgress: 50 percent fills 42.
      int barWidth = screenWidth * 2 / 3;
      int dx = screenWidth / 2 - barWidth / 2;
      int dy = screenHeight / 2 - 2;
      g.setColor(0);
      g.fillRect(dx - 2, dy - 2, barWidth + 4, 8);
      g.setColor(16777215);
      g.fillRect(dx, dy, barWidth, 4);
      g.setColor(12322563);
      g.fillRect(dx, dy, barWidth * this.loadProgress / 100, 4);
    } else if (this.menuLines != null) {
      // Despite its name, dy is the horizontal offset that centres the dialog box.
      int dy = (screenWidth - this.menuWidth) / 2;
      int y1 = this.menuY + this.menuHeight;

      drawScrollList(g, dy, this.menuY, this.menuWidth, this.menuHeight, this.menuLines, this.cursor, this.frameInfo);
      g.setClip(dy, this.menuY, this.menuWidth, this.menuHeight);

      if (this.extraItems != null) {
        // Options are listed below the wrapped text lines and clipped to the box, so options past
        // its bottom are not drawn.
        int iy = this.menuY + (2 + this.menuLines.length * this.lineHeight);
        int cx = dy + this.menuWidth / 2;

        for (int j = 0; (j < this.extraItems.length) && (iy < y1); j++)
        {
          int dx = font.stringWidth(this.extraItems[j]) / 2;
          drawShadowText(this.extraItems[j], cx - dx, iy, g, j == this.focusIndex ? 14605532 : 9737364, 0);

          if (j == this.focusIndex) {
            drawLayerSprite(g, this.uiLayer, cx - dx - 2, iy + (this.lineHeight - 9) / 2, 2, 7, null);

            drawLayerSprite(g, this.uiLayer, cx + dx + 2, iy + (this.lineHeight - 9) / 2, 2, 6, null);
          }

          iy += this.lineHeight;
        }
      }

      int captionY = y1 - 22;
      g.setClip(0, 0, screenWidth, screenHeight);
      String[] captions = splitLines(this.strings[5]);
      // Without button flags a blinking arrow shows: frameTick / 3 % 3 hides it one period in
      // three.
      if (((this.menuFlags & 0x7) == 0) && (this.frameTick / 3 % 3 != 0)) {
        drawLayerSprite(g, this.uiLayer, screenWidth - 1, y1 + 2, 1, 3, null);
      }
 
      if ((this.menuFlags & 0x4) == 4) {
        drawLabel(screenWidth - 14, captionY, g, 0, (short)4, true, captions[0]);
      }
      if ((this.menuFlags & 0x2) == 2) {
        drawLabel(screenWidth - 14, captionY, g, 0, (short)2, true, null);
      }
      if ((this.menuFlags & 0x1) == 1) {
        drawLabel(14, captionY, g, 0, (short)1, false, null);
      }

    }

    // Draws black bands of wipeSize pixels every 10 pixels across the screen; on a 128-pixel axis
    // the loop draws 13 bands at 0, 10 and up to 120, and stops once counter + 10 reaches the
    // size.
    if (this.fadeMode >= 0) {
      int counter = 0;
      int i = 1;

      while (i != 0) {
        int sx;
        int sy;
        int sw;
        int sh;
        switch (this.fadeMode) {
        case 1:
        case 3:
          if (counter + 10 >= screenHeight) {
            i = 0;
          }
          sy = (this.fadeMode == 1 ? counter : screenHeight - counter - this.wipeSize);

          sx = 0;
          sw = screenWidth;
          sh = this.wipeSize;
          break;
        default:
          if (counter + 10 >= screenWidth) {
            i = 0;
          }
          sx = (this.fadeMode == 0 ? counter : screenWidth - counter - this.wipeSize);

          sy = 0;
          sw = this.wipeSize;
          sh = screenHeight;
        }

        g.setColor(0);
        g.fillRect(sx, sy, sw, sh);

        counter += 10;
      }
    }
  }

  /**
   * Draws entry 3 of the layer's reference list, or entry 4 when overlay is positive, with the
   * source shifted right by 11 pixels per id (10 for the overlay), so id picks a cell from a
   * strip.
   */
  protected final void drawVectorSprite(Graphics g, int dx, int dy, int id, short[] clip, Vector layer, int overlay, boolean flags)
  {
    int[] v = (int[])layer.elementAt(1);

    int offX = id * 11;
    int i = 3;
    if (overlay > 0) {
      i = 4;
      offX = id * 10;
    }

    // A reference packs the frame in bits 20 to 30 and x and y offsets, each biased by 512, in
    // bits 10 to 19 and 0 to 9; frame 10 at offset 0,0 is 0x00A80200.
    drawFrameImage(g, v[i] >> 20 & 0x7FF, dx + ((v[i] >> 10 & 0x3FF) - 512), dy + ((v[i] & 0x3FF) - 512), clip, offX, 0, -1);

    if (flags)
      drawLayerSprite(g, layer, dx, dy, 2, 0, clip);
  }

  /**
   * Draws one entry of group, chosen by frame modulo its length. With palette 0 or above, only
   * that part of a referenced sprite group is drawn.
   */
  final void drawSpriteGroup(Graphics g, int[] group, int dx, int dy, int frame, int palette, short[] clip, int imgPack)
  {
    frame %= group.length;

    int[] frames = new int[] { group[frame] };

    // a set top bit refers to a sprite group instead of a single frame
    if (frames[0] >> 31 != 0) {
      frames = this.spriteGroups[(frames[0] & 0x7FFFFFFF)];
    }

    for (int i = 0; i < frames.length; ++i)
    {
      if ((palette < 0) || (i == palette)) {
        drawFrameImage(g, frames[i] >> 20 & 0x7FF, dx + ((frames[i] >> 10 & 0x3FF) - 512), dy + ((frames[i] & 0x3FF) - 512), clip, 0, 0, imgPack);
      }
    }
  }

  /**
   * Draws frame centred on dx, dy. A caller's imgPack replaces the frame's own slot only when that
   * slot is 10, which lets one map image be swapped. offX and offY shift the source window, so
   * drawNumber and drawIconAt can pick cells from a sheet.
   */
  final void drawFrameImage(Graphics g, int frame, int dx, int dy, short[] clip, int offX, int offY, int imgPack)
  {
    frame <<= 1;

    if (((this.frames[frame] >> 24 & 0xFF) != 10) || (imgPack < 0))
      imgPack = this.frames[frame] >> 24 & 0xFF;
    Image image = this.images[imgPack];

    int sx = (this.frames[frame] >> 12 & 0xFFF) - 2048 + offX;
    int sy = (this.frames[frame] & 0xFFF) - 2048 + offY;
    int transform = this.frames[(frame + 1)] >> 24 & 0xFF;
    int arg = this.frames[(frame + 1)] >> 12 & 0xFFF;
    int rw = this.frames[(frame + 1)] & 0xFFF;

    // A slot whose image is not loaded is skipped quietly.
    if (image == null) return;
    int ax = dx - (arg >> 1);
    int ay = dy - (rw >> 1);
    int ox = ax;
    int oy = ay;
    int ex = ax + arg;
    int ey = ay + rw;

    // The clip is {x0, y0, x1, y1} with x1 and y1 exclusive.
    if (clip != null) {
      if (ax < clip[0]) ax = clip[0];
      if (ay < clip[1]) ay = clip[1];
      if (ex > clip[2]) ex = clip[2];
      if (ey > clip[3]) ey = clip[3];
    }

    if ((ex <= ax) || (ey <= ay)) return;
    if ((ax >= screenWidth) || (ay >= screenHeight)) return;
    if ((ex <= 0) || (ey <= 0)) return;

    // A source window starting left of or above the image is trimmed, and the drawing point is
    // shifted by the same amount to keep its place.
    if (sx < 0) {
      arg += sx;
      ox -= sx;
      sx = 0;
    }
    if (sy < 0) {
      rw += sy;
      oy -= sy;
      sy = 0;
    }

    if (sx + arg > image.getWidth()) arg = image.getWidth() - sx;
    if (sy + rw > image.getHeight()) rw = image.getHeight() - sy;
    // Transforms map to Sprite constants: 1 ROT270, 2 ROT180, 3 ROT90, 4 MIRROR, 5 MIRROR_ROT180.
    // Quarter turns swap width and height, so the anchor moves by half the difference to keep the
    // centre. Values outside 0 to 5 draw nothing.
    switch (transform)
    {
    case 1:
      g.drawRegion(image, sx, sy, arg, rw, 6, ox + (arg - rw) / 2, oy + (rw - arg) / 2, 20);

      break;
    case 2:
      g.drawRegion(image, sx, sy, arg, rw, 3, ox, oy, 20);

      break;
    case 3:
      g.drawRegion(image, sx, sy, arg, rw, 5, ox + (arg - rw) / 2, oy + (rw - arg) / 2, 20);

      break;
    case 4:
      g.drawRegion(image, sx, sy, arg, rw, 2, ox, oy, 20);

      break;
    case 5:
      g.drawRegion(image, sx, sy, arg, rw, 1, ox, oy, 20);

      break;
    case 0:
      // The untransformed case draws the whole image behind a clip of the visible window, then
      // restores the full-screen clip.
      g.setClip(ax, ay, ex - ax, ey - ay);
      g.drawImage(image, ox - sx, oy - sy, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
      break;
    }
  }

  /**
   * Draws a box of the given size in one of several styles. Modes 3 to 6 are built from 12-pixel
   * layer sprites: left cap, middle pieces repeated across the width, right cap; mode % 2 * 3
   * selects parts 0 to 2 or 3 to 5, and group 1 or 2 follows from the mode.
   */
  protected final void drawFrame(Graphics g, int dx, int dy, int arg, int rw, int colorKey, int mode, Vector layer)
  {
    switch (mode) {
    case 0:
      g.setColor(12423995);
      g.fillRect(dx - 2, dy - 3, arg + 4, rw + 6);

      g.setColor(0);
      g.fillRect(dx, dy - 1, arg, rw + 2);

      g.setColor(12423995);
      g.fillRect(dx + 1, dy, arg - 2, rw);

      break;
    case 5:
    case 6:
      drawLayerSprite(g, layer, dx, dy, 1, mode % 2 * 3 + 0, null);

      for (int i = 0; i < arg - 12; i += 12)
        drawLayerSprite(g, layer, i + dx, dy, 1, mode % 2 * 3 + 1, null);

      // A last middle piece ends flush against the right cap when the width is not a multiple of
      // 12.
      drawLayerSprite(g, layer, dx + arg - 12, dy, 1, mode % 2 * 3 + 1, null);

      drawLayerSprite(g, layer, dx + arg, dy, 1, mode % 2 * 3 + 2, null);

      break;
    case 3:
    case 4:
      drawLayerSprite(g, layer, dx, dy, 2, mode % 2 * 3 + 0, null);

      for (int i = 0; i < arg - 12; i += 12)
        drawLayerSprite(g, layer, i + dx, dy, 2, mode % 2 * 3 + 1, null);

      drawLayerSprite(g, layer, dx + arg - 12, dy, 2, mode % 2 * 3 + 1, null);

      drawLayerSprite(g, layer, dx + arg, dy, 2, mode % 2 * 3 + 2, null);

      break;
    case 1:
    case 2:
      g.setColor(5050884);
      g.fillRect(dx - 2, dy - 2, arg + 4, rw + 4);

      g.setColor(11891712);
      g.fillRect(dx - 1, dy - 1, arg + 2, rw + 2);

      g.setColor(5050884);
      g.fillRect(dx, dy, arg, rw);

      break;
    case 7:
      g.setColor(5050884);
      g.fillRect(dx - 2, dy - 2, arg + 4, rw + 4);

      g.setColor(7161344);
      g.fillRect(dx - 1, dy - 1, arg + 2, rw + 2);

      g.setColor(5050884);
      g.fillRect(dx, dy, arg, rw);
    }
  }

  /**
   * A layer needs at least its id and reference entries; anything smaller is ignored.
   */
  final void drawLayerSprite(Graphics g, Vector layerData, int x, int y, int index, int palette, short[] clip)
  {
    if (layerData.size() < 2) return;
    int[] ref = (int[])layerData.elementAt(1);

    drawSpriteGroup(g, ref, x, y, index, palette, clip, -1);
  }

  /**
   * Draws a number from the 10-pixel cells of uiLayer entry 3, where a digit picks cell digit * 10
   * and 'X' picks cell 10; other characters leave a 10-pixel gap. With align set, dx is the right
   * edge, so "42" starts 20 pixels left of it.
   */
  protected final void drawNumber(Graphics g, int dx, int dy, String value, boolean align, short[] clip)
  {
    if (align) {
      dx -= value.length() * 10;
    }

    int[] ref = (int[])this.uiLayer.elementAt(1);
    if (ref.length < 4) return;
    int curImg = ref[3] >> 20 & 0x7FF;
    int ax = (ref[3] >> 10 & 0x3FF) - 512;
    int ay = (ref[3] & 0x3FF) - 512;

    for (int s = 0; s < value.length(); ++s) {
      int digit = value.charAt(s) - 48;
      switch (value.charAt(s)) {
      case 'X':
        digit = 10;
      }

      if ((digit < 0) || (digit > 10)) {
        dx += 10;
      }
      else
      {
        int rot = digit * 10;
        digit <<= 1;

        int bak = this.frames[digit];

        drawFrameImage(g, curImg, ax + dx, ay + dy, clip, rot, 0, -1);

        this.frames[digit] = bak;
        dx += 10;
      }
    }
  }

  /**
   * Draws a 16-by-16 cell from the sheet in uiLayer entry 4, with col and row as cell coordinates;
   * centre moves the cell left by 16.
   */
  protected final void drawIconAt(Graphics g, int dx, int dy, int col, int row, boolean centre, short[] clip)
  {
    if (centre) {
      dx -= 16;
    }

    int[] ref = (int[])this.uiLayer.elementAt(1);
    if (ref.length < 5) return;

    drawFrameImage(g, ref[4] >> 20 & 0x7FF, (ref[4] >> 10 & 0x3FF) - 512 + dx, (ref[4] & 0x3FF) - 512 + dy, clip, col * 16, row * 16, -1);
  }

  /**
   * board must exist, since the inner box uses its sprites.
   */
  protected final void drawDialog(Graphics g, String text, int header, short[] clip)
  {
    // The outer box is two text rows tall and 90 pixels wide, centred on the screen.
    int arg = 2 * (font.getHeight() + 4);
    int dx = (screenWidth - 90) / 2;
    int dy = (screenHeight - arg) / 2;

    drawFrame(g, dx, dy, 90, arg, 0, 1, this.uiLayer);

    int len = font.stringWidth(text);
    dy += 2;
    drawShadowText(text, (screenWidth - len) / 2, dy, g, 14605532, 0);

    dy += font.getHeight() + 4;
    dx = (screenWidth - 70) / 2;
    // The inner box fills the second row, and the number is right-aligned in it.
    drawFrame(g, dx, dy, 70, arg - (font.getHeight() + 6), 0, 3, this.board.sprites);

    dy += 2;
    drawNumber(g, dx + 70, dy, new StringBuffer().append("").append(header).toString(), true, clip);
  }

  /**
   * Draws the text in bg one pixel down and right, then in fg on top.
   */
  static final void drawShadowText(String text, int dx, int dy, Graphics g, int fg, int bg)
  {
    g.setColor(bg);
    g.drawString(text, dx + 1, dy + 1, 20);
    g.setColor(fg);
    g.drawString(text, dx, dy, 20);
  }

  /**
   * Draws a list box of numDigits rows, or all rows when it is 0 or below. Three rows or fewer are
   * text sized to the widest item plus 20; longer lists are a fixed 80 plus 16 wide and show
   * icons. For widest text 50 the box is 86 wide, with rows 18 pixels apart.
   */
  protected final void drawListBox(Graphics g, String[] menuItems, int dx, int dy, int numDigits, int tick)
  {
    int[] widths = new int[menuItems.length];
    int i1 = 80;

    if (numDigits <= 0) {
      numDigits = menuItems.length;
    }
    if (numDigits <= 3) {
      i1 = measureWidths(menuItems, widths) + 20;
    }
    i1 += 16;

    int h = numDigits * 18;

    if (dx < 0) dx = screenWidth - i1 >> 1;
    if (dy < 0) dy = screenHeight - h >> 1;
    drawFrame(g, dx, dy, i1, h, 15466420, 0, this.uiLayer);

    // The visible window scrolls so that the cursor sits on the last row, and the modulo wraps the
    // list.
    int topIndex = this.cursor - numDigits + 1;
    if (topIndex < 0) {
      topIndex = 0;
    }

    dy++;
    dx += i1 / 2;
    for (int it = 0; it < numDigits; it++) {
      int id = (it + topIndex) % menuItems.length;

      if (numDigits <= 3) {
        drawShadowText(menuItems[id], dx - widths[id] / 2, dy, g, id == this.cursor ? 12845056 : 1064767, 13619151);
      }
      else
      {
        // entries with more than three rows are drawn as icons picked by their leading digit
        int ci = menuItems[id].charAt(0) - '0';

        // Leading digit 8 uses the next icon when the board's altIcon is set.
        if ((ci == 8) && (this.board.altIcon)) {
          ci++;
        }
        drawLayerSprite(g, this.uiLayer, dx, dy, ci + 7, -1, null);
      }

      if (id == this.cursor) {
        if (numDigits <= 3) {
          // The pointer moves back and forth by up to 2 pixels, stepping every two ticks.
          int pw = tick / 2 % 3 + 1 + widths[id] / 2;

          drawLayerSprite(g, this.uiLayer, dx - pw, dy + font.getHeight() / 2, 5, 1, null);
        }
        else {
          drawLayerSprite(g, this.uiLayer, dx + tick / 2 % 3 - 36, dy + font.getHeight() / 2, 5, 1, null);
        }

      }

      dy += 18;
    }
  }

  /**
   * Sizes the box from the text width, or 16 pixels per icon when erase is given, draws it and
   * centres the content. The returned rectangle starts at the content's x, not the box edge.
   */
  final short[] drawTextBox(int dx, int dy, int width, Graphics g, String text, boolean align, int mode, byte[] erase, Vector layer)
  {
    int captionWidth;
    if (erase == null)
      captionWidth = font.stringWidth(text);
    else {
      captionWidth = erase.length * 16;
    }
    int h = this.lineHeight + 4;

    if (align) {
      dx -= captionWidth;
    }
    if (width <= 0) {
      width = captionWidth;
    }
    drawFrame(g, dx, dy, width, h, -1, mode, layer);

    if (width > 0) {
      dx += (width - captionWidth) / 2;
    }
    if (erase != null) {
      short[] inset = { 0, 0, screenWidth, screenHeight };

      for (int it = 0; it < erase.length; it++) {
        drawIconAt(g, dx, dy + 2, erase[it] % 6, erase[it] / 6, false, inset);

        dx += 16;
      }
    }
    else {
      // Modes 3 and 4 place text lower to fit the sprite frames; odd modes use the bright text
      // colour.
      drawShadowText(text, dx, dy + (mode == 3 ? 16 : mode == 4 ? 20 : font.getHeight() + 2) - font.getHeight(), g, mode % 2 == 1 ? 14605532 : 9737364, 0);
    }

    return new short[] { (short) dx, (short) dy, (short) width, (short) h };
  }

  /**
   * Draws a framed list of the lines that fit, starting at line highlightIndex. Before uiLayer is
   * loaded, a plain frame is drawn instead.
   */
  final void drawScrollList(Graphics g, int dx, int dy, int arg, int rw, String[] menuItems, int highlightIndex, int[] imgGroup)
  {
    if (this.uiLayer.size() > 0)
      drawFrame(g, dx, dy, arg, rw, 15466420, 1, this.uiLayer);
    else {
      g.setColor(5050884);
      g.fillRect(dx - 4, dy - 4, arg + 8, rw + 8);

      g.setColor(12423995);
      g.fillRect(dx - 3, dy - 3, arg + 6, rw + 6);

      g.setColor(5050884);
      g.fillRect(dx - 2, dy - 2, arg + 4, rw + 4);
    }

    int i1 = 0;
    // The sprite group is drawn at the box's top-left corner, and the text is indented by the
    // group's width.
    if (imgGroup != null) {
      short[] parms = { 0, 0, 0, 0 };

      unionBounds(0, 0, imgGroup[0], parms, -1);

      drawSpriteGroup(g, imgGroup, dx - parms[0], dy - parms[1], this.frameTick, -1, null, -1);

      i1 += (parms[2] - parms[0]);
    }

    g.setClip(dx, dy, arg, rw);
    dy++;
    int numItems = rw / this.lineHeight;
    // A dialog with buttons loses one row to the button captions.
    if ((this.menuLines != null) && ((this.menuFlags & 0x7) != 0)) {
      --numItems;
    }
    for (int ii = 0; ii < numItems; ++ii) {
      int i2 = ii + highlightIndex;
      if (i2 >= menuItems.length) break;
      // lines starting with '#' are headings
      if ((menuItems[i2].length() > 0) && (menuItems[i2].charAt(0) == '#')) {
        drawShadowText(menuItems[i2].substring(1), i1 + dx + 1, ++dy, g, 127, 0);

        ++dy;
      }
      else {
        drawShadowText(menuItems[i2], i1 + dx + 1, dy, g, 14605532, 0);
      }

      dy += this.lineHeight;
    }

    g.setClip(0, 0, screenWidth, screenHeight);

    // The scroll arrows use the shared cursor and visibleCount, so they also show for lists drawn
    // outside dialogs.
    if (this.cursor > 0)
      drawLayerSprite(g, this.uiLayer, screenWidth / 2 - 6, screenHeight - 1, 2, 2, null);
    if (this.cursor + 1 < this.visibleCount)
      drawLayerSprite(g, this.uiLayer, screenWidth / 2 + 6, screenHeight - 7, 2, 3, null);
  }

  private void drawHud(Graphics g)
  {
    // With no list open, only the two corner icons are drawn; with a list, the right icon shows
    // only when cancelling is allowed.
    if (this.menuItems == null) {
      drawLayerSprite(g, this.uiLayer, 1, screenHeight - 1, 1, 0, null);
      drawLayerSprite(g, this.uiLayer, screenWidth - 1, screenHeight - 1, 1, 3, null);

      return;
    }

    drawLayerSprite(g, this.uiLayer, 1, screenHeight - 1, 1, 1, null);
    if (this.canSelect) {
      drawLayerSprite(g, this.uiLayer, screenWidth - 1, screenHeight - 1, 1, 2, null);
    }

    drawListBox(g, this.menuItems, this.listX, this.listY, this.itemCount, this.frameTick);
  }

  /**
   * Pauses the game and shows a form with a 4-character name field filled from Board.message;
   * commandAction later switches back to this canvas.
   */
  protected final void showNameForm()
  {
    pause();
    Form form = new Form("新君主");
    this.nameField = new TextField("姓名:", Board.message, 4, 0);

    form.append(this.nameField);
    form.setCommandListener(this);
    this.okCommand = new Command("确定", 6, 1);
    form.addCommand(this.okCommand);
    form.addCommand(new Command("取消", 3, 1));

    setScreen(form);
    repaint();
  }

  /**
   * Replaces %0 to %9 with the matching parameter and drops any that are missing or null; a %
   * before any other character yields that character. "Lv %0" with {"7"} becomes "Lv 7" and "%%"
   * becomes "%".
   */
  final String formatText(String text, String[] params)
  {
    String t = "";

    for (int s = 0; s < text.length(); ++s) {
      char c = text.charAt(s);
      if (c != '%') {
        t = new StringBuffer().append(t).append(c).toString();
      }
      else {
        c = text.charAt(++s);
        if ((c >= '0') && (c <= '9')) {
          int index = c - '0';
          if ((index < params.length) && (params[index] != null)) {
            t = new StringBuffer().append(t).append(params[index]).toString();
          }
        } else {
          t = new StringBuffer().append(t).append(c).toString();
        }
      }
    }
    return t;
  }

  /**
   * Acts on the top menu's choice: 0 opens the save slots unless a game is running, 1 opens the
   * main menu, 2 and 3 show scrolling screens and then return to the previous state, 4 saves and
   * quits.
   */
  private void changeState(int nextState)
  {
    switch (nextState)
    {
    case 0:
      if (this.state == 101)
        return;
      redraw();
      releaseLayer(this.mainLayer);
      if (showSlotMenu())
        this.state = 101;
      else
        loadLayer(1, this.mainLayer, true);
      break;
    case 1:
      redraw();
      releaseLayer(this.mainLayer);
      showMainMenu();
      break;
    case 2:
    {
      byte bak = this.state;
      this.state = 2;

      // Scroll steps are the lines that do not fit plus 5; 20 lines with 8 visible give 17.
      int rows = this.pageLines.length + 5 - screenHeight / this.lineHeight;
      if (rows < 0) {
        rows = 0;
      }
      runScrollMenu(rows, bak);
      break;
    }
    case 3:
    {
      byte bak = this.state;
      this.state = 3;
      loadLayer(3, this.listLayer, true);
      short[] rect = { 0, 0, 0, 0 };
      vectorBounds(0, 0, this.listLayer, 0, rect);

      // Rows count the sprite height in lines, the text lines and one extra line, less what fits;
      // one more step is added whenever any scrolling is needed.
      int rows = (4 + rect[3] - rect[1]) / this.lineHeight + splitLines(this.strings[2]).length - screenHeight / this.lineHeight + 1;

      if (rows < 0) {
        rows = 0;
      } else {
        rows++;
      }
      runScrollMenu(rows, bak);
      releaseLayer(this.listLayer);
      break;
    }
    case 4:
      this.board.saveMeta();
      // stopped is set before quitting so the run loop ends.
      this.stopped = true;
      CatMID.quit();
    }
  }

  protected final void clearInput()
  {
    this.pendingKey = 0;
    this.repeatDelay = 0;
    this.repeatCooldown = 0;
    this.releaseMarker = 0;
  }

  final void pause() {
    this.paused = true;
  }

  /**
   * Picks a random wipe direction. A positive mode narrows the bands from 9 by mode per frame
   * until they vanish and then switches the wipe off: mode 3 draws widths 9, 6, 3 and 0. A
   * negative mode widens them by -mode from 1 until they pass 10 and cover the screen, and leaves
   * fadeMode set.
   */
  final void playWipe(int mode)
  {
    this.fadeMode = (byte)this.board.nextRandom(4);
    if (mode > 0) {
      this.wipeSize = 9;

      while (this.wipeSize >= 0) {
        this.board.redrawFlags = 127;
        redraw();
        sleep(10);
        this.wipeSize = (byte)(this.wipeSize - mode);
      }

      this.fadeMode = -1;
      this.board.redrawFlags = 127;
    } else {
      this.wipeSize = 1;

      while (this.wipeSize <= 10) {
        redraw();
        sleep(10);
        this.wipeSize = (byte)(this.wipeSize - mode);
      }
    }
  }

  /**
   * Splits on newline characters; the result always has at least one element, the text after the
   * last newline.
   */
  final String[] splitLines(String a)
  {
    Vector rows = new Vector();
    String[] lines = (String[])null;
    int newLine;
    while ((newLine = a.indexOf(10)) > 0) {
      rows.addElement(a.substring(0, newLine));
      a = a.substring(newLine + 1);
    }

    rows.addElement(a);
    lines = new String[rows.size()];

    for (int it = 0; it < rows.size(); ++it) {
      lines[it] = ((String)rows.elementAt(it));
    }

    rows.removeAllElements();
    return lines;
  }

  /**
   * Wraps by character, not by word: a character that makes the line wider than width starts a new
   * line. A newline always ends a line, and an empty last line is dropped.
   */
  final String[] wrapText(String text, int width)
  {
    Vector v = new Vector();
    String t = "";
    int edge = text.length();
    for (int s = 0; s < edge; s++) {
      char c = text.charAt(s);
      if (c == '\n') {
        v.addElement(t);
        t = "";
      }
      else {
        String t2 = new StringBuffer().append(t).append(c).toString();
        if (font.stringWidth(t2) > width) {
          v.addElement(t);
          t = new StringBuffer().append("").append(c).toString();
        } else {
          t = t2;
        }
      }
    }
    if (t.length() > 0) {
      v.addElement(t);
    }
    String[] lines = new String[v.size()];

    for (int s2 = 0; s2 < v.size(); s2++)
      lines[s2] = ((String)v.elementAt(s2));
    v.removeAllElements();
    return lines;
  }

  final void showText(String content, int[] thumb, int column)
  {
    // Flag 8 alone gives a box that closes on any of the four action keys and repaints the board
    // afterwards.
    runDialog(content, 8, 0, null, thumb, column);
  }

  /**
   * Slides a text box up from the bottom, waits for a button and returns 1 for accept, 2 for back
   * or 4 for continue, with the option index in the second byte when options are given. minWidth
   * is a minimum height. It blocks the calling thread, drawing every 50 ms.
   */
  final int runDialog(String text, int flags, int timeoutFrames, String[] optionLabels, int[] thumb, int minWidth)
  {
    this.menuWidth = (short)(screenWidth - 8);
    this.frameInfo = thumb;

    int w = this.menuWidth;
    int h = 2 * this.lineHeight;

    if (this.frameInfo != null) {
      short[] frame = { 0, 0, 0, 0 };
      unionBounds(0, 0, this.frameInfo[0], frame, -1);

      // Text is narrowed by the sprite's width, and the box is at least as tall as the sprite.
      w -= (frame[2] - frame[0]);
      h = frame[3] - frame[1];
    }

    // flags: 1 = accept button, 2 = back button, 4 = continue button, 8 = repaint on close
    this.menuFlags = (byte)flags;
    this.menuLines = wrapText(text, w);
    this.menuHeight = (short)Math.max(this.menuLines.length * this.lineHeight, h);

    if ((this.menuFlags & 0x7) != 0) {
      this.menuHeight = (short)(this.menuHeight + (this.lineHeight + 8));
    }
    if (optionLabels != null) {
      this.extraItems = optionLabels;
      this.menuHeight = (short)(this.menuHeight + optionLabels.length * this.lineHeight);
    }

    // Taller boxes are capped at the screen height less 24 and scroll: 140 on a 128 screen with
    // 16-pixel lines gives 36 / 16 = 2 steps, plus 2 when there are buttons.
    if (this.menuHeight > screenHeight - 24) {
      this.visibleCount = (this.menuHeight - screenHeight + 24) / this.lineHeight;
      this.menuHeight = (short)(screenHeight - 24);
      if ((this.menuFlags & 0x7) != 0) {
        this.visibleCount += 2;
      }
    } else {
      this.visibleCount = 0;
    }
    if (this.menuHeight < minWidth) {
      this.menuHeight = (short)minWidth;
    }
    int result = 0;
    this.cursor = 0;
    this.focusIndex = 0;

    int vy = 4;
    this.menuY = screenHeight;
    // The slide speeds up by 4 each frame: with target 64 from 128, y goes 124, 116, 104, 88, 68,
    // then is clamped to 64.
    int targetYend = screenHeight - this.menuHeight - 4;

    while (this.menuY > targetYend) {
      this.menuY = (short)(this.menuY - vy);

      if (this.menuY < targetYend) {
        this.menuY = (short)targetYend;
      }
      vy += 4;
      redraw();
      sleep(10);
    }

    int term = 0;
    clearInput();

    while (result == 0) {
      int k = pollKey();

      if (k != 0)
      {
        if (optionLabels != null) {
          // With options, the vertical keys move the focus, and the text scrolls only to keep the
          // focus visible.
          this.focusIndex = (byte)advanceCursor(this.focusIndex, optionLabels.length, k, 6);

          // When the focused option lies below the visible rows, the view scrolls down one line,
          // stopping at the last step as the arrows do in a box without options.
          if ((this.visibleCount > 0) && (this.cursor + 1 < this.visibleCount) && (optionLabels.length - this.focusIndex > this.visibleCount - this.cursor)) {
            this.cursor++;
          }
        }
        else if (this.visibleCount > 0) {
          this.cursor = advanceCursor(this.cursor, this.visibleCount, k, 2);
        }

        switch (k)
        {
        case -5:
        case -6:
          // The checks run in order, so a later flag overrides an earlier one: with flags 5, keys
          // -5 and -6 give 4, not 1.
          if ((this.menuFlags & 0x7) == 0) {
            result = 4;
          }
          if ((this.menuFlags & 0x1) == 1) {
            result = 1;
          }
          if ((this.menuFlags & 0x4) == 4) {
            result = 4;
          }
          break;
        case -7:
        case -8:
          if ((this.menuFlags & 0x7) == 0) {
            result = 4;
          }
          if ((this.menuFlags & 0x2) == 2) {
            result = 2;
            break;
          }
          if ((this.menuFlags & 0x4) == 4) {
            result = 4;
          }
          break;
        }

        clearInput();
      }

      redraw();
      sleep(50);
      ++term;
      ++this.frameTick;
      // The timeout counts 50-ms frames and ends the box with 1, but only when the continue flag
      // is set or no flags are set.
      if ((timeoutFrames > 0) && (term > timeoutFrames) && (((this.menuFlags & 0x4) == 4) || (this.menuFlags == 0))) {
        result = 1;
      }
    }
    clearInput();
    this.frameInfo = null;

    // the chosen option goes into the second byte of the result
    if (this.extraItems != null) {
      result |= this.focusIndex << 8;
    }
    this.menuLines = null;
    this.extraItems = null;

    if ((flags & 0x8) != 0) {
      this.board.redrawFlags = 127;
      redraw();
    }

    return result;
  }

  /**
   * Scrolls the page screen by one line per vertical key within rows steps; any of the four action
   * keys restores returnState and requests a full board redraw.
   */
  private void runScrollMenu(int rows, byte returnState)
  {
    this.visibleCount = (short)rows;
    this.cursor = 0;
    int done = 1;
    this.frameTick = 0;
    redraw();

    while (done != 0) {
      int k = pollKey();

      if (k != 0) {
        this.cursor = advanceCursor(this.cursor, rows, k, 2);

        switch (k)
        {
        case -5:
        case -6:
        case -7:
        case -8:
          done = 0;
          this.state = returnState;
          clearInput();
          this.board.redrawFlags = 127;
        }

        redraw();
      }
      ++this.frameTick;
      sleep(50);
    }
  }

  /**
   * Moves value by one for arrow keys. Mode bit 1 enables -3 and -4, bit 2 enables -1 and -2, and
   * bit 4 wraps at the ends. With maxVal 3 and value 2, key -2 gives 0 under mode 7 but stays 2
   * under mode 2.
   */
  static final int advanceCursor(int value, int maxVal, int key, int mode)
  {
    if ((key == -2) && ((mode & 0x2) != 0) || ((key == -4) && ((mode & 0x1) != 0)))
    {
      if (value + 1 < maxVal)
        value++;
      else if ((mode & 0x4) != 0) {
        value = 0;
      }
    }
    if ((key == -1) && ((mode & 0x2) != 0) || ((key == -3) && ((mode & 0x1) != 0)))
    {
      if (value > 0)
        --value;
      else if ((mode & 0x4) != 0) {
        value = maxVal - 1;
      }
    }

    return value;
  }

  /**
   * Clips o to aabb in place, both as {x0, y0, x1, y1}, and returns false as soon as either axis
   * is empty; o may already be changed when false is returned.
   */
  static final boolean intersects(short[] aabb, short[] o)
  {
    o[0] = (short)Math.max(aabb[0], o[0]);
    o[2] = (short)Math.min(aabb[2], o[2]);
    if (o[2] <= o[0]) return false;
    o[1] = (short)Math.max(aabb[1], o[1]);
    o[3] = (short)Math.min(aabb[3], o[3]);
    if (o[3] <= o[1]) return false;
    return true;
  }

  public final void commandAction(Command c, Displayable d)
  {
    // Only OK stores the name, into Board.message and the board's label 0; both commands return to
    // this canvas.
    if (c == this.okCommand) {
      Board.message = this.nameField.getString();

      this.okCommand = (Command)null;
      this.nameField = null;
      this.board.labels[0] = Board.message;
    }
    setScreen(this);
  }

  /**
   * Returns the widest text width and fills widths when given; menuItems must hold at least one
   * item.
   */
  final int measureWidths(String[] menuItems, int[] widths)
  {
    if (menuItems == null) return 0;

    int maxWidth = font.stringWidth(menuItems[0]);

    if (widths != null) {
      widths[0] = maxWidth;
    }
    for (int j = 1; j < menuItems.length; ++j) {
      int ww = font.stringWidth(menuItems[j]);

      if (widths != null) {
        widths[j] = ww;
      }
      if (maxWidth < ww) {
        maxWidth = ww;
      }
    }
    return maxWidth;
  }

  /**
   * loadProgress 10 puts the loading overlay on screen before resetDefaults runs. A cancelled choice
   * starts nothing.
   * It brings the title picture back and returns false; the result is true once a game is started.
   */
  final boolean showMainMenu()
  {
    // The lines of strings[22] are the choices, and the chosen index becomes the board's mode.
    this.menuItems = splitLines(this.strings[22]);
    int result = runChoice(this.menuItems, 0, -1, 85, true);

    if (result >= 0) {
      this.loadProgress = 10;
      redraw();
      this.board.mode = (byte)result;

      if (this.board.resetDefaults())
        this.state = 101;
      else
        showText(lineAt(this.strings[4], 3), null, 0);
    } else {
      loadLayer(1, this.mainLayer, true);
    }
    return this.state == 101;
  }

  /**
   * Lists save slots 1 and 2. An occupied slot shows line 6 of strings[4] with its name and bits
   * 0-9 and 10-13 of codes, so (3 << 10) | 25 gives 25 and 3. A state of 0 or more is loaded; a
   * negative state shows line 2 and falls back to the main menu.
   * The result tells whether a game was loaded or started.
   */
  final boolean showSlotMenu()
  {
    this.menuItems = new String[2];

    for (int j = 0; j < this.menuItems.length; j++) {
      // Slots are indexes 1 and 2 of the board tables, so menu row j maps to slot j + 1.
      if (this.board.recordIds[(j + 1)] > 0) {
        String[] params = { this.board.names[(j + 1)],
          new StringBuffer().append("").append(this.board.codes[(j + 1)] & 0x3FF).toString(),
          new StringBuffer().append("").append(this.board.codes[(j + 1)] >> 10 & 0xF).toString() };

        this.menuItems[j] = formatText(lineAt(this.strings[4], 6), params);
      }

      if (this.menuItems[j] == null) {
        this.menuItems[j] = new StringBuffer().append(lineAt(this.strings[4], 7)).append(j + 1).toString();
      }

    }

    int result = runChoice(this.menuItems, 0, -1, 85, true);

    if (result >= 0) {
      if (this.board.recordIds[(result + 1)] >= 0) {
        return this.board.loadRecord(result + 1);
      } else {
        loadLayer(1, this.mainLayer, true);

        showText(lineAt(this.strings[4], 2), null, 0);

        return showMainMenu();
      }
    }
    return false;
  }

  /**
   * Counts the intro down in 10 half-second steps, then loads the UI layer, wraps the page text,
   * creates the Board with the number of maps and enters the 50-ms main loop.
   */
  public final void run()
  {
    this.frameTick = 10;
    while (this.frameTick > 0) {
      this.frameTick--;
      if (this.frameTick <= 0) {
        loadLayer(1, this.mainLayer, true);
        this.state = 1;
      }
      sleep(500);
      redraw();
    }

    loadLayer(2, this.uiLayer, true);
    this.pageLines = wrapText(this.strings[3], screenWidth - 8);
    // The page text is released once it has been wrapped into pageLines.
    this.strings[3] = null;
    this.board = new Board(this, this.offsets[5] == null ? 0 : this.offsets[5].length);
    this.state = 100;
    redraw();
    this.board.loadIndexRecord();

    try {
      long t = System.currentTimeMillis();
      while (!this.stopped) {
        if (this.paused)
          sleep(50);
        else {
          switch (this.state) {
          case 100:
            String[] strs = splitLines(this.strings[0]);

            // The top menu cannot be cancelled, so changeState always gets an item index.
            int result = runChoice(strs, 0, -1, 85, false);

            changeState(result);

            clearInput();
            break;
          case 101:
            int k = pollKey();

            // A true result from the board returns to the top menu with the title layer reloaded.
            if (this.board.update(k)) {
              this.state = 100;
              loadLayer(1, this.mainLayer, true);
            }
          }
        }
        long now = System.currentTimeMillis();
        // Keeps a fixed 50-ms frame: 20 ms of work leaves a 30-ms sleep, and slower frames do not
        // sleep at all.
        if (now - t < 50L) {
          Thread.sleep(50L - (now - t));
        }
        t = System.currentTimeMillis();
        ++this.frameTick;
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  final void setScreen(Displayable d)
  {
    Display.getDisplay(this.midlet).setCurrent(d);
  }

  /**
   * Shows items in a list box and blocks until a choice is made. It returns the cursor, or -1 when
   * toFade allows cancelling with -6 or -8. num sets the visible rows, capped at the item count,
   * with 0 meaning all; the cursor wraps at both ends.
   */
  final int runChoice(String[] items, int num, int x, int y, boolean toFade)
  {
    if (num > items.length)
      num = items.length;
    this.canSelect = toFade;
    this.menuItems = items;
    this.cursor = 0;
    this.frameTick = 0;
    this.itemCount = (byte)num;
    this.listX = x;
    this.listY = y;
    this.board.redrawFlags = 127;
    clearInput();
    boolean done = true;
    while (done) {
      ++this.frameTick;
      int k = pollKey();

      if (k != 0) {
        this.cursor = advanceCursor(this.cursor, this.menuItems.length, k, 7);

        switch (k) {
        case -8:
        case -6:
          if (!toFade) break;
          done = false;
          this.cursor = -1; break;
        case -7:
        case -5:
          done = false;
        }

        clearInput();
      }
      if (done) {
        redraw();
        sleep(50);
      }
    }
    clearInput();

    this.menuItems = null;
    this.board.redrawFlags = 127;

    // The top menu skips this repaint because the next state draws its own screen.
    if (this.state != 100) {
      redraw();
    }
    return this.cursor;
  }

  /**
   * Modes above 1 draw on the HUD layer and return null while board or its sprites is missing.
   * Without text, label picks a pair of icons. Label 4 uses line 0 of strings[5] instead, and an
   * unknown label draws icon 0 twice.
   */
  final short[] drawLabel(int dx, int dy, Graphics g, int mode, short label, boolean align, String text)
  {
    // Modes above 1 draw with the board's sprites, so they need the board to exist.
    if ((mode > 1) && ((this.board == null) || (this.board.sprites == null))) {
      return null;
    }
    byte[] erase = null;

    if (text == null) {
      erase = new byte[2];
      switch (label) {
      case 1:
        erase[0] = 30;
        erase[1] = 4; break;
      case 4:
        erase = null;
        text = lineAt(this.strings[5], 0); break;
      case 256:
        erase[0] = 7;
        erase[1] = 4; break;
      case 64:
        erase[0] = 34;
        erase[1] = 28; break;
      case 8:
        erase[0] = 28;
        erase[1] = 18; break;
      case 128:
        erase[0] = 15;
        erase[1] = 22; break;
      case 32:
        erase[0] = 16;
        erase[1] = 17; break;
      case 16:
        erase[0] = 11;
        erase[1] = 31; break;
      case 2:
        erase[0] = 23;
        erase[1] = 33;
      }

    }

    // mode % 2 + 5 selects frame style 5 or 6 in drawFrame.
    return mode > 1 ? drawTextBox(dx, dy, 0, g, text, align, mode % 2 + 5, erase, this.board.sprites) : drawTextBox(dx, dy, 0, g, text, align, mode % 2 + 5, erase, this.uiLayer);
  }

  /**
   * serviceRepaints blocks until paint has run, so the blocking loops draw each frame before they
   * sleep.
   */
  final void redraw()
  {
    repaint();
    serviceRepaints();
  }

  /**
   * Returns line nth of text, counting from 0, or an empty string past the end: "a\nb\nc" with 1
   * gives "b".
   */
  final String lineAt(String text, int nth)
  {
    while (text.length() > 0) {
      String ret = "";
      int newLine;
      if ((newLine = text.indexOf(10)) < 0) {
        ret = text;
        text = "";
      }
      else {
        ret = text.substring(0, newLine);
        text = text.substring(newLine + 1);
      }
      if (nth <= 0) {
        return ret;
      }
      --nth;
    }

    return "";
  }

  final boolean confirm(String text) {
    // Flags 11 give accept and back buttons and a repaint on close; only accept counts as yes.
    return runDialog(text, 11, 0, null, null, 0) == 1;
  }

  /**
   * Image uses are released only when packedByte(2, 0, false) returns 0 or 36. The arrays are
   * cleared in every case.
   */
  final void unloadMap(Board actor)
  {
    if ((actor.packedByte(2, 0, false) == 0) || (actor.packedByte(2, 0, false) == 36))
    {
      // Flags 2 drop one use per id and free images left with no uses.
      updateImages(actor.imageIds, 2, (byte)-1);
    }
    actor.imageIds = null;
    actor.layout = null;
    actor.counts = null;
    actor.points = null;
    actor.texts = null;
    actor.groupData = null;
    actor.bitTable = null;
  }

  /**
   * Writes the bounding box of id, or of every part of the sprite group it references, into rect.
   * part limits this to one entry. The first frame sets rect and later ones widen it.
   */
  final void unionBounds(int dx, int dy, int id, short[] rect, int part)
  {
    short[] aabb = { 0, 0, 0, 0 };
    int[] frames = { id };
    int t = 0;

    if (id >> 31 != 0) {
      frames = this.spriteGroups[(id & 0x7FFFFFFF)];
    }
    if (frames.length <= 0) return;
    for (int ii = 0; ii < frames.length; ++ii) {
      if ((part >= 0) && (ii != part)) continue;
      int ftrans = frames[ii] >> 20 & 0x7FF;
      int fx = (frames[ii] >> 10 & 0x3FF) - 512;
      int fy = (frames[ii] & 0x3FF) - 512;

      if (t == 0) {
        frameBounds(dx + fx, dy + fy, ftrans, rect);
        t = 1;
      } else {
        frameBounds(dx + fx, dy + fy, ftrans, aabb);

        if (rect[0] > aabb[0]) rect[0] = aabb[0];
        if (rect[1] > aabb[1]) rect[1] = aabb[1];
        if (rect[2] < aabb[2]) rect[2] = aabb[2];
        if (rect[3] < aabb[3]) rect[3] = aabb[3];
      }
    }
  }

  /**
   * Writes a rectangle centred on x, y whose size comes from the frame's width and height fields.
   */
  final void frameBounds(int x, int y, int id, short[] rect)
  {
    id <<= 1;

    int w = this.frames[(id + 1)] >> 12 & 0xFFF;
    int h = this.frames[(id + 1)] & 0xFFF;

    rect[0] = (short)(x - (w >> 1));
    rect[1] = (short)(y - (h >> 1));
    rect[2] = (short)(rect[0] + w);
    rect[3] = (short)(rect[1] + h);
  }

  /**
   * Uses the layer's reference list, wrapping frame to its length, and leaves rect as it was when
   * the layer is not loaded.
   */
  final void vectorBounds(int dx, int dy, Vector layer, int frame, short[] rect)
  {
    if (layer.size() < 2) return;

    int[] baseInfo = (int[])layer.elementAt(1);

    frame %= baseInfo.length;

    unionBounds(dx, dy, baseInfo[frame], rect, -1);
  }

  /**
   * Returns the chosen option index, or -1 unless the dialog was accepted.
   */
  final int promptChoice(String content, String[] options)
  {
    int result = runDialog(content, 11, 0, options, null, 0);

    if ((result & 0xFF) != 1) return -1;

    return result >> 8;
  }

  /**
   * flags bit 1 adds one use per id, otherwise one use is removed. Bit 2 then frees every image
   * with no uses and loads every used image that is missing. Freeing slot 10 also frees the extra
   * last slot that loadMap fills.
   */
  final void updateImages(short[] ids, int flags, byte ignore)
  {
    if (ids != null) {
      for (int incr = 0; incr < ids.length; incr++) {
        short it = ids[incr];

        // Ids below 0 or at or past the number of image slots are skipped.
        if ((it < 0) || (it >= this.images.length))
          continue;
        if ((flags & 0x1) != 0)
          this.imageUsage[it] = (byte)(this.imageUsage[it] + 1);
        else {
          this.imageUsage[it] = (byte)(this.imageUsage[it] - 1);
        }
      }
    }

    if ((flags & 0x2) != 0) {
      int unloaded = 0;
      int q = 0;

      for (int acc = 0; acc < this.imageUsage.length; acc++) {
        if (this.imageUsage[acc] <= 0)
        {
          this.images[acc] = null;

          if (acc == 10)
            this.images[(this.images.length - 1)] = null;
        }
        else if (this.images[acc] == null) {
          // q counts images that are in use but not loaded, so the bar only shows when something
          // must be loaded.
          ++q;
        }
      }
      if (q > 0) {
        if (this.state >= 1) {
          this.loadProgress = 10;
          redraw();
        }

        try
        {
          for (int s = 0; s < this.imageUsage.length; s++) {
            if ((this.imageUsage[s] > 0) && (this.images[s] == null))
            {
              this.images[s] = Image.createImage(this.imagePaths[s]);
              ++unloaded;

              if (this.state >= 1) {
                // Progress runs from 10 to 100 over the images: with 4 to load, the first brings
                // it to 32 and the fourth to 100.
                this.loadProgress = (byte)(10 + 90 * unloaded / q);
                redraw();
              }
            }
          }
          if (this.loadProgress >= 0)
            this.loadProgress = -1;
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  /**
   * Fills out with the names and frame references, then a pair of string and int arrays for each
   * group, with sizes from the shared counts. It always returns true, even when reading stops
   * early.
   */
  final boolean loadFrameGroup(int slot, Vector out)
  {
    out.removeAllElements();

    InputStream is = getClass().getResourceAsStream(this.resourcePath);
    DataInputStream in = new DataInputStream(is);
    try {
      try {
        in.skip(this.offsets[1][slot]);
        short framesLen = in.readShort();
        short groupsLen = in.readShort();
        String[] stringsOut = (String[])readValue(in, framesLen, 0);
        int[] framesOut = (int[])readValue(in, framesLen, 1);
        out.addElement(stringsOut);
        out.addElement(framesOut);

        short strCount = in.readShort();
        short nameCount = in.readShort();

        for (int p = 0; p < groupsLen; p++) {
          stringsOut = new String[strCount];
          for (int k = 0; k < strCount; k++) {
            stringsOut[k] = in.readUTF();
          }
          out.addElement(stringsOut);
          framesOut = new int[nameCount];
          for (int k = 0; k < nameCount; k++) {
            framesOut[k] = in.readInt();
          }
          out.addElement(framesOut);
        }
      }
      catch (Exception ex) {
      }
      in.close();
    }
    catch (Exception e) {
    }
    return true;
  }

  final boolean loadMap(int slot, Board actor, boolean keepCount, byte swapIndex)
  {
    // The previous map's image uses are released before the new one's are added.
    unloadMap(actor);

    if ((this.offsets[5] != null) && (slot >= 0) && (slot < this.offsets[5].length))
    {
      InputStream is = getClass().getResourceAsStream(this.resourcePath);
      DataInputStream in = new DataInputStream(is);

      try
      {
        try {
          in.skip(this.offsets[5][slot]);
          in.readUTF();
          actor.imageIds = ((short[])readValue(in, 0, 2));

          String[] strings = (String[])readValue(in, 0, 0);
          int[] frames = (int[])readValue(in, 0, 1);
          actor.layout = new byte[12];
          in.read(actor.layout);
          actor.counts = ((int[])readValue(in, 2, 1));

          // Three ints that follow are read and dropped.
          readValue(in, 3, 1);

          short times = in.readShort();
          if (times > 0) {
            // times gives the number of points, each an x and y short.
            actor.points = ((short[])readValue(in, times * 2, 2));

          }

          for (int it = 0; it < 2; it++) {
            short size = in.readShort();
            actor.rowData[it] = new byte[size];
            in.read(actor.rowData[it]);
          }

          short groupCount = in.readShort();
          // Index 0 of texts and groupData holds the map's own header arrays, and groups from the
          // stream follow at 1 and up.
          actor.texts = new String[groupCount + 1][];
          actor.groupData = new int[groupCount + 1][];
          actor.texts[0] = strings;
          actor.groupData[0] = frames;

          for (int it = 0; it < groupCount; it++) {
            actor.texts[(it + 1)] = ((String[])readValue(in, 0, 0));

            actor.groupData[(it + 1)] = ((int[])readValue(in, 0, 1));
          }
          byte cols0 = in.readByte();
          byte rows = in.readByte();
          actor.bitTable = new int[rows][];

          for (int d = 0; d < rows; d++) {
            actor.bitTable[d] = ((int[])readValue(in, cols0, 1));
          }

          // With 10 columns, 8 rows, layout[6] of 16 and layout[9] of 8, bounds[8] becomes 224.
          actor.bounds[8] = (short)(cols0 * actor.layout[6] + rows * actor.layout[9]);
          actor.bounds[9] = (short)(rows * actor.layout[8] + cols0 * actor.layout[7]);
          actor.bounds[10] = cols0;
          actor.bounds[11] = rows;
        }
        catch (Exception ex) {
        }
        in.close();

        // swapIndex bits 3 to 5 pick the image for slot 10 and bits 0 to 2 the one for the extra
        // last slot: 17 loads paths 12 and 11.
        if (swapIndex >= 0) {
          int valueA = swapIndex >> 3 & 0x7;
          int valueB = swapIndex & 0x7;

          this.images[10] = Image.createImage(this.imagePaths[(10 + valueA)]);
          this.images[this.imageUsage.length] = Image.createImage(this.imagePaths[(10 + valueB)]);
        }

        // keepCount true adds uses and loads the images; false only adds uses.
        updateImages(actor.imageIds, keepCount ? 3 : 1, swapIndex);
      }
      catch (Exception e)
      {
      }

      // True means only that the slot was in range, not that it loaded.
      return true;
    }
    return false;
  }

  /**
   * Replaces out with the layer at slot: element 0 holds the image ids and element 1 the sprite
   * references. With keepCount the images are loaded at once; otherwise only their uses are
   * counted.
   */
  final boolean loadLayer(int slot, Vector out, boolean keepCount)
  {
    releaseLayer(out);

    InputStream is = getClass().getResourceAsStream(this.resourcePath);
    DataInputStream in = new DataInputStream(is);
    short[] ids = null;
    try {
      try {
        in.skip(this.offsets[4][slot]);
        ids = (short[])readValue(in, 0, 2);

        int[] imgList = (int[])readValue(in, 0, 1);
        out.addElement(ids);
        out.addElement(imgList);
      }
      catch (Exception ex) {
      }
      in.close();
      updateImages(ids, keepCount ? 3 : 1, (byte)-1);
    } catch (Exception e) {
    }
    return true;
  }

  /**
   * Drops the layer's image uses, freeing images nobody else uses, then empties the vector.
   */
  final void releaseLayer(Vector layer)
  {
    if (layer.size() > 0) {
      short[] bank = (short[])layer.elementAt(0);

      updateImages(bank, 2, (byte)-1);
    }

    layer.removeAllElements();
  }

  /**
   * Reads or writes one field of row groupIndex in a layer laid out as names, descriptors, then
   * text and int arrays per row. A text field copies through newTexts[0] and returns 0. For int
   * fields, descriptor 0x04080301 means kind 1, column 3, shift 8 and 4 bits, so a read gives
   * (cols[3] >> 8) & 15 and a write replaces bits 8 to 11.
   */
  final int accessSlot(Vector layer, int groupIndex, int itemIndex, int value, String[] newTexts, boolean write)
  {
    int textIndex = groupIndex * 2 + 2;

    // A row that does not exist reads as 0 and ignores writes.
    if (textIndex + 1 >= layer.size())
      return 0;
    int[] row = (int[])layer.elementAt(1);

    if (itemIndex >= row.length) {
      return 0;
    }
    // descriptor: low byte = kind (0 text), then column, bit shift and bit count
    int type = row[itemIndex];
    int column = type >> 8 & 0xFF;
    int shift = type >> 16 & 0xFF;
    int nBits = type >> 24 & 0xFF;

    if ((type & 0xFF) == 0)
    {
      if (newTexts != null) {
        if (write)
          ((String[])layer.elementAt(textIndex))[column] = newTexts[0];
        else {
          newTexts[0] = ((String[])layer.elementAt(textIndex))[column];
        }
      }

      return 0;
    }

    int[] cols = (int[])layer.elementAt(textIndex + 1);

    if (!write) {
      int bits = cols[column] >> shift;
      if (nBits < 32) bits &= (1 << nBits) - 1;
      return bits;
    }

    // A width of 32 bits or more writes the whole column, since a 32-bit shift mask cannot be
    // built.
    if (nBits >= 32) {
      cols[column] = value;
    } else {
      int mask = (1 << nBits) - 1;
      value &= mask;
      cols[column] &= (mask << shift ^ 0xFFFFFFFF);

      cols[column] |= value << shift;
    }

    return 0;
  }

  protected final void writeValue(DataOutputStream out, Object value, int type) throws Exception
  {
    // Null is written as count 0, which readValue reads back as null.
    if (value == null) {
      out.writeShort(0);
      return;
    }
    switch (type) {
    case 0:
      String[] texts = (String[])value;
      out.writeShort(texts.length);
      for (int i = 0; i < texts.length; ++i)
        out.writeUTF(texts[i]);
      return;
    case 1:
      int[] ints = (int[])value;
      out.writeShort(ints.length);
      for (int i = 0; i < ints.length; ++i)
        out.writeInt(ints[i]);
      return;
    case 2:
      short[] shorts = (short[])value;
      out.writeShort(shorts.length);
      for (int i = 0; i < shorts.length; ++i)
        out.writeShort(shorts[i]);
      return;
    case 3:
      byte[] bytes = (byte[])value;
      out.writeShort(bytes.length);
      out.write(bytes);
      break;
    }
  }

  /**
   * Writes the layout that readGroup reads. The per-row counts come from row 0, so the layer must
   * hold at least one row.
   */
  final void writeGroup(DataOutputStream out, Vector layer)
    throws Exception
  {
    String[] keys = (String[])layer.elementAt(0);
    int[] types = (int[])layer.elementAt(1);
    out.writeInt(keys.length);
    for (int s = 0; s < keys.length; s++)
      out.writeUTF(keys[s]);
    out.writeInt(types.length);
    for (int s = 0; s < types.length; s++) {
      out.writeInt(types[s]);
    }
    short rows = (short)(layer.size() - 2 >> 1);
    out.writeShort(rows);

    String[] types0 = (String[])layer.elementAt(2);
    int[] types1 = (int[])layer.elementAt(3);
    out.writeShort(types0.length);
    out.writeShort(types1.length);

    for (int s = 0; s < rows; s++) {
      String[] rowTexts = (String[])layer.elementAt(s * 2 + 2);

      int[] rowValues = (int[])layer.elementAt(s * 2 + 3);

      for (int c = 0; c < types0.length; c++) {
        out.writeUTF(rowTexts[c]);
      }
      for (int c = 0; c < types1.length; c++) {
        out.writeInt(rowValues[c]);
      }
    }
  }

  /**
   * Rebuilds layerData in the order writeGroup uses: names, descriptors, then a string array and
   * an int array for each row.
   */
  final void readGroup(DataInputStream in, Vector layerData) throws Exception
  {
    layerData.removeAllElements();

    String[] keys = new String[in.readInt()];
    for (int s = 0; s < keys.length; s++)
      keys[s] = in.readUTF();
    int[] types = new int[in.readInt()];
    for (int s = 0; s < types.length; s++) {
      types[s] = in.readInt();
    }
    layerData.addElement(keys);
    layerData.addElement(types);

    short rows = in.readShort();
    short type0Count = in.readShort();
    short type1Count = in.readShort();

    for (int s = 0; s < rows; s++) {
      String[] types0 = new String[type0Count];
      for (int c = 0; c < type0Count; c++)
        types0[c] = in.readUTF();
      layerData.addElement(types0);

      int[] types1 = new int[type1Count];
      for (int c = 0; c < type1Count; c++) {
        types1[c] = in.readInt();
      }
      layerData.addElement(types1);
    }
  }

  /**
   * Interruptions end the sleep early without being reported.
   */
  final void sleep(int millis)
  {
    try
    {
      Thread.sleep(millis); } catch (Exception e) {
    }
  }
}
