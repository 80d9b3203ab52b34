/*
 * Launches a window that shows a SharePanel inside a scroll pane. main reads a Properties config,
 * from the file named by the first argument or else from the classpath resource, then builds the
 * panel from the DocsRoot, Params, Width and Height values. loadConfig must run before the panel
 * is created, because it overwrites the fields the panel is built from.
 */
import java.awt.GridLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

public class VisualCryptoStandaloneApp extends JFrame implements WindowListener {

  // Default values; overridden by specified config file
  private String docsRoot = "http://docs.example/visualaudiocrypto/";
  /**
   * Semicolon-separated items read alternately as image file name and description, so each card
   * takes two items.
   */
  private String params = "panda4s0d.bmp;Transparency 1; panda4s1d.bmp;Transparency 2; panda4s2d.bmp;Transparency 3; panda4s3d.bmp;Transparency 4";
  private int width = 0;
  private int height = 0;

  public VisualCryptoStandaloneApp() {
    super();
    this.addWindowListener(this);
  }

  private void loadConfig(InputStream configStream) throws IOException {
    Properties props = new Properties();
    // The stream is closed once loading ends, even if load throws.
    try (configStream) {
      props.load(configStream);
    }
    // Each key replaces its default; a missing Width or Height makes Integer.valueOf throw, which
    // aborts main.
    docsRoot = props.getProperty("DocsRoot");
    params = props.getProperty("Params");
    width = Integer.valueOf(props.getProperty("Width"));
    height = Integer.valueOf(props.getProperty("Height"));
    setSize(width, height);
  }

  public void windowClosing(WindowEvent e) {
    this.dispose();
    System.exit(0);
  }

  public void windowOpened(WindowEvent e) {}

  public void windowIconified(WindowEvent e) {}

  public void windowClosed(WindowEvent e) {}

  public void windowDeiconified(WindowEvent e) {}

  public void windowActivated(WindowEvent e) {}

  public void windowDeactivated(WindowEvent e) {}

  public static void main(String[] args) {
    try {
      String propFileName = "property-file.prop";

      VisualCryptoStandaloneApp app = new VisualCryptoStandaloneApp();

      if (args.length > 0) {
        String configFile = args[0];
        app.loadConfig(new FileInputStream(configFile));
      }
      else {
        app.loadConfig(app.getClass().getClassLoader().getResourceAsStream(
            propFileName));
      }

      app.setLayout(new GridLayout());
      SharePanel shareCanvas = new SharePanel(app.width, app.height, app.docsRoot, app.params);
      JScrollPane sp = new JScrollPane(shareCanvas);
      app.getContentPane().add(sp);
      app.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
      // Leaves 100 pixels of room beyond the panel in each direction, replacing the size set in
      // loadConfig.
      app.setSize(app.width + 100, app.height + 100);
      app.setVisible(true);
    }
    catch (Exception ex) {
      // On any failure the window is never shown.
      ex.printStackTrace();
      return;
    }
  }
}
