import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VisualCryptoStandaloneAppTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // 10x10 shares, so each card is 50x50: a is dark where x < 5, b where y < 5
  private BufferedImage shareA = share(5, 0);
  private BufferedImage shareB = share(0, 5);

  /* A share dark in its first columns and first rows */
  private static BufferedImage share(int darkColumns, int darkRows) {
    BufferedImage share = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_BINARY);
    for (int y = 0; y < 10; y++) {
      for (int x = 0; x < 10; x++) {
        // Index 0 is black in the binary palette
        share.getRaster().setSample(x, y, 0, (x < darkColumns || y < darkRows) ? 0 : 1);
      }
    }
    return share;
  }

  @After
  public void disposeFrames() {
    for (Frame frame : Frame.getFrames()) {
      frame.dispose();
    }
  }

  /* Writes a.bmp, b.bmp and a config naming them in params, followed by the size lines */
  private String config(String params, String size) throws IOException {
    ImageIO.write(shareA, "bmp", new File(tmp.getRoot(), "a.bmp"));
    ImageIO.write(shareB, "bmp", new File(tmp.getRoot(), "b.bmp"));
    File config = tmp.newFile("config.prop");
    FileWriter out = new FileWriter(config);
    out.write("DocsRoot=" + tmp.getRoot().toURI() + "\nParams=" + params + "\n" + size);
    out.close();
    return config.getPath();
  }

  /* Runs main and returns the frame it shows, or null */
  private static VisualCryptoStandaloneApp start(String... args) {
    VisualCryptoStandaloneApp.main(args);
    for (Frame frame : Frame.getFrames()) {
      if (frame instanceof VisualCryptoStandaloneApp && frame.isShowing()) {
        return (VisualCryptoStandaloneApp) frame;
      }
    }
    return null;
  }

  private static SharePanel panel(VisualCryptoStandaloneApp app) {
    return (SharePanel) ((JScrollPane) app.getContentPane().getComponent(0)).getViewport().getView();
  }

  private static BufferedImage paint(SharePanel panel) throws Exception {
    Dimension size = panel.getPreferredSize();
    BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
    SwingUtilities.invokeAndWait(() -> panel.paint(image.getGraphics()));
    return image;
  }

  private static void mouse(SharePanel panel, int id, int x, int y) throws Exception {
    SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, id, 0,
        InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
  }

  private static boolean black(BufferedImage image, int x, int y) {
    return (image.getRGB(x, y) & 0xffffff) == 0;
  }

  /* Each pixel of the share drawn from (left, top) is black exactly where the share is dark */
  private static void assertCard(BufferedImage image, BufferedImage share, int left, int top) {
    for (int y = 0; y < share.getHeight(); y++) {
      for (int x = 0; x < share.getWidth(); x++) {
        assertEquals("pixel " + x + ", " + y, share.getRaster().getSample(x, y, 0) == 0,
            black(image, left + x, top + y));
      }
    }
  }

  @Test
  public void startWithConfigFileShowsPanelInScrollPane() throws Exception {
    VisualCryptoStandaloneApp app = start(config("a.bmp;A", "Width=200\nHeight=150\n"));
    assertEquals(new Dimension(300, 250), app.getSize());
    assertEquals(new Dimension(200, 150), panel(app).getPreferredSize());
  }

  @Test
  public void startWithoutArgumentShowsShippedShares() throws Exception {
    BufferedImage share0 = ImageIO.read(new File("shares/share0.bmp"));
    BufferedImage share1 = ImageIO.read(new File("shares/share1.bmp"));
    BufferedImage image = paint(panel(start()));
    assertCard(image, share0, 40, 40);
    // The second card begins 20 px below the first, which is the share plus 40 px high
    assertCard(image, share1, 40, share0.getHeight() + 100);
  }

  @Test
  public void configErrorsShowNoWindow() throws Exception {
    assertNull(start(config("a.bmp;A", "Height=150\n")));
    assertNull(start(new File(tmp.getRoot(), "absent.prop").getPath()));
  }

  @Test
  public void sharesAreDrawnAsStackedCardsSkippingMissingFiles() throws Exception {
    // Five pairs, more than the four names in shareNames
    BufferedImage image = paint(panel(start(config(
        "a.bmp;A; missing.bmp;Gone; missing.bmp;Gone; missing.bmp;Gone; b.bmp;B",
        "Width=200\nHeight=200\n"))));
    assertCard(image, shareA, 40, 40);
    // The first card ends at 70, so b's card begins at 90
    assertCard(image, shareB, 40, 110);
  }

  @Test
  public void pressedCardIsDraggedOntoTheOtherWithinBounds() throws Exception {
    // Height 130 puts b's card (y = 90) past the largest allowed y, 130 - 50 = 80
    SharePanel panel = panel(start(config("a.bmp;A; b.bmp;B", "Width=200\nHeight=130\n")));
    mouse(panel, MouseEvent.MOUSE_PRESSED, 30, 100);
    assertCard(paint(panel), shareB, 40, 110);
    // Further down is refused, back up is kept though still out of range: y = 85
    mouse(panel, MouseEvent.MOUSE_DRAGGED, 30, 105);
    mouse(panel, MouseEvent.MOUSE_DRAGGED, 30, 100);
    // x = -15 is refused while y = 20 is kept; then y = 14 is refused
    mouse(panel, MouseEvent.MOUSE_DRAGGED, -5, 35);
    mouse(panel, MouseEvent.MOUSE_DRAGGED, -5, 29);
    mouse(panel, MouseEvent.MOUSE_RELEASED, -5, 29);
    mouse(panel, MouseEvent.MOUSE_DRAGGED, 60, 80);
    // b lies exactly on a: both shares' dark pixels show, and b's old place is empty
    BufferedImage image = paint(panel);
    assertCard(image, share(5, 5), 40, 40);
    assertFalse(black(image, 47, 112));
  }
}
