import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

public final class SharePanel extends JPanel implements
                                     MouseListener,
                                     MouseMotionListener {

  // Off screen rendering
  private Graphics backBufferGraphics;
  private Graphics backgroundGraphics;
  private Image backBuffer;
  private Image background; // image of all cards except the top one

  // Share images (BufferedImage) and positions (Point) in display order
  private LinkedList shares;
  private LinkedList positions;
  private Dimension size;

  // Moving shares
  private int dragStartX;
  private int dragStartY;
  private boolean dragging;

  private int width;
  private int height;
  private String baseUrl;
  private String params;
  private String[] shareNames = { "share0", "share1", "share2", "share3" };

  public SharePanel(int width, int height, String baseUrl, String params) {
    super();
    this.width = width;
    this.height = height;
    this.baseUrl = baseUrl;
    this.params = params;
    setPreferredSize(new Dimension(this.width, this.height));
  }

  /**
   * Images are created here rather than in the constructor because createImage returns null until
   * the component is displayable, which super.addNotify makes it.
   */
  public final void addNotify() {
    super.addNotify();

    // Set canvas size
    size = new Dimension(this.width, this.height);

    // BackBuffer for paints; Image to graphics
    // The background image (no dragging) for speed
    backBuffer = createImage(this.width, this.height);
    if (backBuffer == null) {
      System.out.println("bbImage is NULL");
    }
    else {
      backBufferGraphics = backBuffer.getGraphics();
    }
    background = createImage(this.width, this.height);
    if (background == null) {
      System.out.println("bgImage is NULL");
    }
    else {
      backgroundGraphics = background.getGraphics();
    }
    dragging = false;

    shares = new LinkedList();

    // Create shares from parameters
    int i = 0;
    String remaining = params;
    if (remaining != null) {
      while (remaining.length() > 0) {
        String fileName = "";
        String shareDesc = "";

        // Get share file name
        if (remaining.indexOf(';') >= 0) {
          fileName = remaining.substring(0, remaining.indexOf(';')).trim();
          remaining = remaining.substring(remaining.indexOf(';') + 1);
        }
        else {
          fileName = remaining.trim();
          remaining = "";
        }

        // Get share description
        if (remaining.indexOf(';') >= 0) {
          shareDesc = remaining.substring(0, remaining.indexOf(';')).trim();
          remaining = remaining.substring(remaining.indexOf(';') + 1);
        }
        else {
          shareDesc = remaining.trim();
          remaining = "";
        }

        // Create the share image
        BufferedImage shareImage = loadShare(fileName, shareDesc, "share" + i++);
        if (shareImage != null) {
          shares.add(shareImage);
        }
      }
    }

    // Record each card image and position
    positions = new LinkedList();
    ListIterator iter = shares.listIterator();
    BufferedImage previousShare = null;
    while (iter.hasNext()) {

      // Define this share's position relative to the previous
      Point imagePos = new Point();
      imagePos.x = 20;
      if (!iter.hasPrevious()) {
        imagePos.y = 20;
      }
      else {
        imagePos.y = ((Point) positions.getLast()).y + 20 + previousShare.getHeight();
      }
      positions.add(imagePos);
      previousShare = (BufferedImage) iter.next();
    }

    // Paint all card images onto the background image
    renderAll();

    // add mouse listeners
    this.addMouseListener(this);
    this.addMouseMotionListener(this);

    // set border
    setBorder(BorderFactory.createLineBorder(Color.black));
  }

  /**
   * Open and load the image at the given url, relative to the base URL, and label it
   * with the given description. Return null if anything goes wrong.
   */
  private BufferedImage loadShare(String url, String description, String name) {
    BufferedImage result = null;
    // url is resolved against baseUrl, so it may be relative or absolute. Any failure yields
    // null, and the stream is closed either way.
    try (InputStream loadStream = new URL(new URL(baseUrl), url).openStream()) {
      result = renderShare(loadStream, description);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /* Create the actual card image that will be used */
  private BufferedImage renderShare(InputStream imageInputStream, String description) throws IOException {
    BufferedImage shareImage = ImageIO.read(imageInputStream);
    // Each card is the share plus a 20 pixel margin on every side. A 100x100 share gives a 140x140
    // card, with pixel (x, y) drawn at (x+20, y+20).
    BufferedImage result = this.getGraphicsConfiguration().createCompatibleImage(
        shareImage.getWidth() + 40, shareImage.getHeight() + 40, Transparency.BITMASK);
    Graphics2D g = (Graphics2D) result.getGraphics();

    // Src replaces pixels instead of blending, so the transparent fill really clears the card.
    // BITMASK keeps each pixel fully opaque or fully transparent.
    g.setComposite(AlphaComposite.Src);
    g.setColor(new Color(0, 0, 0, 0));
    g.fillRect(0, 0, result.getWidth(), result.getHeight());
    g.setColor(Color.black);
    g.drawRect(0, 0, result.getWidth() - 1, result.getHeight() - 1);

    // The label baseline at 15 sits inside the top margin, above the share pixels.
    g.drawString(description + " (www.example)", 20, 15);

    // Paint the dark pixels of the share opaque black; the rest stays transparent
    Raster shareRaster = shareImage.getData();
    for (int y = 0; y < shareRaster.getHeight(); y++) {
      for (int x = 0; x < shareRaster.getWidth(); x++) {
        // Only band 0 is tested, and a sample of 0 counts as dark.
        if (shareRaster.getSample(shareRaster.getMinX() + x, shareRaster.getMinY() + y, 0) == 0) {
          g.fillRect(x + 20, y + 20, 1, 1);
        }
      }
    }

    g.dispose();
    return result;
  }

  /**
   * The background holds every card except the first, which paint draws on top. Among these, later
   * list entries cover earlier ones. shares and positions must keep the same length and order.
   */
  private void renderAll() {
    backgroundGraphics.clearRect(0, 0, size.width, size.height);
    ListIterator shareIter = shares.listIterator();
    ListIterator posIter = positions.listIterator();

    // Skip the top
    if (shareIter.hasNext()) {
      shareIter.next();
      posIter.next();
      while (shareIter.hasNext()) {
        Point imagePos = (Point) posIter.next();
        backgroundGraphics.drawImage((Image) shareIter.next(), imagePos.x, imagePos.y, this);
      }
    }
  }

  /**
   * Needs the buffers from addNotify. Only the top card is redrawn each time; the rest is copied
   * from the cached background.
   */
  public final void paint(Graphics g) {

    // Paint the background image (no dragging)
    backBufferGraphics.drawImage(background, 0, 0, this);

    // Print all positions; overlay the top card
    StringBuilder drawn = new StringBuilder("Positions: ");
    ListIterator posIter = positions.listIterator();
    while (posIter.hasNext()) {
      Point pos = (Point) posIter.next();
      drawn.append("(" + pos.x + ", " + pos.y + ") ");
    }
    backBufferGraphics.drawString(drawn.toString(), 0, 10);
    if (!shares.isEmpty()) {
      Point topCardPos = (Point) positions.getFirst();
      backBufferGraphics.drawImage((Image) shares.getFirst(), topCardPos.x, topCardPos.y,
          this);
    }

    // Flip the back buffer onto the main graphics object
    g.drawImage(backBuffer, 0, 0, this);
  }

  /* Overriding-method: no flashing */
  public final void update(Graphics g) {
    paint(g);
  }

  public final void mouseMoved(MouseEvent e) {
  }

  public final void mouseDragged(MouseEvent e) {

    // Move the top card
    if ((dragging) && (!positions.isEmpty())) {
      // A move is kept if it stays inside the panel, or if it heads back toward it, so a card
      // already out of range can still return. x ranges from 0 to width minus card width, and y
      // from 15 to height minus card height. A card at x=20 with dx=-30 gives -10 and is refused.
      int dx = e.getX() - dragStartX;
      int potX = ((Point) positions.getFirst()).x + dx;
      if ((potX >= 0 || dx > 0) && (potX <= size.width - ((BufferedImage) shares.getFirst()).getWidth() || dx < 0)) {
        ((Point) positions.getFirst()).x = potX;
      }
      int dy = e.getY() - dragStartY;
      int potY = ((Point) positions.getFirst()).y + dy;
      if ((potY >= 15 || dy > 0) && (potY <= size.height - ((BufferedImage) shares.getFirst()).getHeight() || dy < 0)) {
        ((Point) positions.getFirst()).y = potY;
      }
      // The start point advances on every event, even when a move is refused, so dx is the step
      // since the last event.
      dragStartX = e.getX();
      dragStartY = e.getY();
      repaint();
    }
  }

  public final void mouseClicked(MouseEvent e) {
  }

  public final void mouseEntered(MouseEvent e) {
  }

  public final void mousePressed(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();

    // Bring the clicked card to the top
    ListIterator shareIter = shares.listIterator();
    ListIterator posIter = positions.listIterator();
    while (shareIter.hasNext()) {
      BufferedImage grabbedImage = (BufferedImage) shareIter.next();
      Point grabbedPos = (Point) posIter.next();
      if ((x >= grabbedPos.x) && (x < grabbedPos.x + grabbedImage.getWidth())
          && (y >= grabbedPos.y) && (y < grabbedPos.y + grabbedImage.getHeight())) {
        // Remove the newly selected card from its list
        shareIter.remove();
        shares.addFirst(grabbedImage);
        posIter.remove();
        positions.addFirst(grabbedPos);
        dragStartX = x;
        dragStartY = y;
        dragging = true;
        // Rebuilds the background without the new top card.
        renderAll();
        repaint();
        break;
      }
    }
  }

  public final void mouseReleased(MouseEvent e) {
    dragging = false;
  }

  public final void mouseExited(MouseEvent e) {
  }
}
