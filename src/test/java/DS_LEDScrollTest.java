/*
 * Checks the scrolling-text applet by hosting it in a real Frame, with one dynamic proxy serving
 * as both its stub and its context, so each test can choose parameters and the document base and
 * can observe status text and opened documents. A test fills the parameter map, builds an applet
 * through applet() or start(), then calls renderScroll, paintFrame or the old-style mouse handlers
 * directly and checks the applet's fields or pixels. Parameters stay in the map for the whole
 * test, so a later start() sees every earlier set(). PNG files are written into the temporary
 * folder that also holds the default document base, and tearDown disposes every frame a test
 * opened.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the applet, run under Xvfb. The test stands in for the applet's host: one proxy is
 * both the AppletStub (parameters from a map, a document base the test picks) and the
 * AppletContext (keeps the last status, records showDocument, loads images with the Toolkit).
 */
public class DS_LEDScrollTest
{
    /**
     * pack() gives the applet this preferred size, so the pixel arrays below are W*H long and
     * row-major: index i is column i % W, row i / W.
     */
    static final int W = 200, H = 60;
    static final String CREDITS = "Applet by Mark Rocchicci (www.ledscroll.example)";
    /**
     * Opaque ARGB value of Color.blue, 0xFF0000FF, which matches what getRGB returns for the badge
     * pixels.
     */
    static final int BLUE = Color.blue.getRGB();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Map<String, String> params = new HashMap<>();
    final List<String> shown = new ArrayList<>();
    final List<Frame> frames = new ArrayList<>();
    /**
     * Volatile because the credits test runs init on another thread while the test thread reads
     * this field.
     */
    volatile String lastStatus;
    URL documentBase;

    @Before public void setUp() throws Exception
    {
        // Any test that starts with these credits gets an init that returns;
        // missingOrOtherCreditsKeepInitFromReturning shows what happens without them.
        params.put("credits", CREDITS);
        documentBase = new File(tmp.getRoot(), "page.html").toURI().toURL();
    }

    @After public void tearDown()
    {
        for (Frame f : frames) f.dispose();
    }

    /**
     * Dispatches by method name only, for both interfaces; unknown methods return null, and a
     * method with a primitive return type would then fail when the proxy unboxes that null.
     */
    Object host(Object proxy, Method m, Object[] args)
    {
        switch (m.getName())
        {
            case "getParameter": return params.get(args[0]);
            case "getDocumentBase": return documentBase;
            // Returning the proxy itself means context calls such as showStatus come back into
            // this same handler.
            case "getAppletContext": return proxy;
            case "showStatus": lastStatus = (String) args[0]; return null;
            // Records the URL, plus a space and the target when the two-argument form is used,
            // e.g. "url _blank".
            case "showDocument": shown.add(args[0] + (args.length > 1 ? " " + args[1] : "")); return null;
            case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
            default: return null;
        }
    }

    /** An applet with its host, shown in a frame as a browser would, before init(). */
    DS_LEDScroll applet()
    {
        DS_LEDScroll a = new DS_LEDScroll();
        // The handler is a method reference, so every proxy built in one test reads the same
        // params and documentBase.
        a.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { AppletStub.class, AppletContext.class }, this::host));
        a.setPreferredSize(new Dimension(W, H));
        Frame f = new Frame();
        frames.add(f);
        f.add(a);
        // pack() makes the applet displayable at W x H, so painted() can get a non-null Graphics
        // from it.
        f.pack();
        f.setVisible(true);
        return a;
    }

    /**
     * Takes name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
    void set(String... nameValues)
    {
        for (int i = 0; i < nameValues.length; i += 2)
            params.put(nameValues[i], nameValues[i + 1]);
    }

    DS_LEDScroll start()
    {
        DS_LEDScroll a = applet();
        a.init();
        return a;
    }

    BufferedImage painted(DS_LEDScroll a)
    {
        a.paintFrame(a.getGraphics());
        // The cast assumes the applet buffers each frame in a BufferedImage.
        return (BufferedImage) a.offscreenImage;
    }

    /**
     * Counts pixels equal to rgb in the half-open box from x0 to x1 and from y0 to y1.
     */
    static int count(BufferedImage img, int rgb, int x0, int y0, int x1, int y1)
    {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (img.getRGB(x, y) == rgb) n++;
        return n;
    }

    void png(String name, int w, int h, int... quadrants) throws Exception
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, quadrants[(y < h / 2 ? 0 : 2) + (x < w / 2 ? 0 : 1)]);
        ImageIO.write(img, "png", new File(tmp.getRoot(), name));
    }

    @Test public void scrollsTheTextLeftAndWrapsAround()
    {
        set("text", "HI", "textcolor", "00FF00", "bgcolor", "000080", "speed", "3", "pause", "20");
        DS_LEDScroll a = start();
        // The text starts just off the right edge, and each step moves it left by speed: 200
        // becomes 197.
        assertEquals(1, a.status);
        assertEquals(W, a.scrollX);
        a.renderScroll();
        assertEquals(W - 3, a.scrollX);

        // With the text starting at x=13, the first ten columns of every row must still be pure
        // background.
        a.scrollX = 13;
        a.renderScroll();
        int text = 0;
        for (int i = 0; i < W * H; i++)
        {
            int p = a.framePixels[i];
            if (p == 0xFF00FF00) text++;
            else assertEquals(0xFF000080, p);
            if (i % W < 10) assertEquals(0xFF000080, p);
        }
        assertTrue(text > 0);

        // Start three pixels right of -(textWidth+20): one step lands exactly on that bound and is
        // kept, and only the following step wraps back to W.
        a.scrollX = -(a.textWidth + 20) + 3;
        a.renderScroll();
        assertEquals(-(a.textWidth + 20), a.scrollX);
        a.renderScroll();
        assertEquals(W, a.scrollX);
    }

    @Test public void scalesTheBackgroundImageOrFallsBackToTheColour() throws Exception
    {
        int[] q = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00 };
        png("back.png", 20, 10, q);
        params.put("image", "back.png");
        DS_LEDScroll a = start();
        // Each corner pixel lies in a different quadrant after the 20x10 image is stretched to
        // 200x60.
        int[] corners = { 0, W - 1, (H - 1) * W, H * W - 1 };
        for (int i = 0; i < 4; i++)
            assertEquals(0xFF000000 | q[i], a.backgroundPixels[corners[i]]);

        set("image", "missing.png", "bgcolor", "102030");
        DS_LEDScroll b = start();
        assertEquals("Error loading image ", lastStatus);
        for (int p : b.backgroundPixels)
            assertEquals(0xFF102030, p);
    }

    @Test public void drawsTheOverTextWhereItIsPlaced()
    {
        set("overtext", "WWW", "overtextcol", "FF00FF", "overtextx", "10", "overtexty", "30");
        DS_LEDScroll a = start();
        // The tests show the modes: 1 for over-text only, 2 for over-image only, 3 for both.
        assertEquals(1, a.overMode);
        a.renderScroll();
        BufferedImage img = painted(a);
        int h = a.getFontMetrics(new Font("Helvetica", Font.PLAIN, 16)).getHeight();
        // Expected baseline is overtexty plus half and an eighth of the font height; for h=19 that
        // gives 30+9+2=41.
        int baseline = 30 + (h >> 1) + (h >> 3);
        int left = W, bottom = 0;
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                if (img.getRGB(x, y) == 0xFFFF00FF)
                {
                    left = Math.min(left, x);
                    bottom = Math.max(bottom, y);
                }
        // The small range allows for the glyph's left side bearing.
        assertTrue("left " + left, left >= 10 && left <= 12);
        assertTrue("bottom " + bottom, bottom >= baseline - 2 && bottom <= baseline);
    }

    @Test public void drawsTheOverImageOnTopOfTheOverText() throws Exception
    {
        int cyan = 0x00FFFF;
        png("over.png", 8, 8, cyan, cyan, cyan, cyan);
        set("OverImage", "over.png", "OverImageX", "20", "OverImageY", "10");
        DS_LEDScroll a = start();
        assertEquals(2, a.overMode);
        a.renderScroll();
        BufferedImage img = painted(a);
        assertEquals(64, count(img, 0xFF00FFFF, 20, 10, 28, 18));
        // Exactly 64 cyan pixels in the whole frame means the 8x8 image is drawn once, unscaled,
        // at (20,10).
        assertEquals(64, count(img, 0xFF00FFFF, 0, 0, W, H));

        set("overtext", "WWWWW", "overtextcol", "FF00FF", "overtextx", "16", "overtexty", "6");
        DS_LEDScroll b = start();
        assertEquals(3, b.overMode);
        b.renderScroll();
        img = painted(b);
        assertEquals(64, count(img, 0xFF00FFFF, 20, 10, 28, 18));
        assertTrue(count(img, 0xFFFF00FF, 0, 0, W, H) > 0);
    }

    @Test public void theMouseScrollsTheTextInInteractiveMode()
    {
        DS_LEDScroll a = start();
        int x = a.scrollX, speed = a.scrollSpeed;
        // Entering stops automatic scrolling, so renderScroll leaves scrollX unchanged.
        a.mouseEnter(null, 5, 5);
        a.renderScroll();
        assertEquals(x, a.scrollX);
        // Mouse moves follow their direction: 5 to 50 adds speed, then 50 to 40 subtracts it.
        a.mouseMove(null, 50, 5);
        assertEquals(x + speed, a.scrollX);
        a.mouseMove(null, 40, 5);
        assertEquals(x, a.scrollX);
        a.mouseExit(null, 0, 0);
        a.renderScroll();
        assertEquals(x - speed, a.scrollX);

        // "NO" turns the mouse handlers off, so the text keeps scrolling left on every step.
        params.put("interactive", "NO");
        DS_LEDScroll b = start();
        b.mouseEnter(null, 5, 5);
        b.mouseMove(null, 50, 5);
        assertEquals(x, b.scrollX);
        b.renderScroll();
        assertEquals(x - speed, b.scrollX);
    }

    void assertUnregistered(DS_LEDScroll a, String status)
    {
        a.renderScroll();
        a.mouseEnter(null, 5, 5);
        assertEquals(status, lastStatus);
        // The box is centred at (100,30) and is 127x15 (x 37..163, y 23..37); more than half of
        // its 1905 pixels, over 952, must be blue.
        int sx = W >> 1, sy = H >> 1;
        assertTrue(count(painted(a), BLUE, sx - 63, sy - 7, sx + 64, sy + 8) > 127 * 15 / 2);
        a.mouseExit(null, 0, 0);
        assertEquals("", lastStatus);
        assertEquals(0, count(painted(a), BLUE, 0, 0, W, H));
        a.mouseDown(null, 5, 5);
        // Only the click should have opened a document, in a new window.
        assertEquals(List.of("http://www.ledscroll.example _blank"), shown);
    }

    @Test public void unregisteredShowsTheBadgeAndAClickOpensTheSite()
    {
        assertUnregistered(start(), "Applet by Mark Rocchicci");
    }

    @Test public void aWrongKeyLeavesTheAppletUnregistered() throws Exception
    {
        // An http base with host localhost, to pair with a key that begins with that host name;
        // the key is still rejected, yet hovering shows regstatusmsg.
        documentBase = new URL("http://localhost/page.html");
        set("regkey", "localhost-not-a-key", "reglink", "localhost/thanks.html",
            "regstatusmsg", "Registered copy");
        DS_LEDScroll a = start();
        assertFalse(a.registered);
        assertUnregistered(a, "Registered copy");
    }

    @SuppressWarnings("deprecation")
    @Test public void missingOrOtherCreditsKeepInitFromReturning() throws Exception
    {
        for (String credits : new String[] { null, "Applet by someone else" })
        {
            params.put("credits", credits);
            DS_LEDScroll a = applet();
            // init runs on a daemon thread so that an init which never returns cannot hang the
            // test; stop() ends it before the next case.
            Thread t = new Thread(a::init);
            t.setDaemon(true);
            t.start();
            t.join(500);
            assertTrue(t.isAlive());
            assertEquals("Don't remove Mark Rocchicci's credits line", lastStatus);
            t.stop();
            t.join();
        }
    }

    @Test public void coloursAndNumbersKeepTheirDefaultsAndLimits()
    {
        DS_LEDScroll a = applet();
        // A missing value, a five-digit value and a non-hex value each give back the same default
        // instance.
        for (String bad : new String[] { null, "0F0F0", "GG0000" })
        {
            params.put("c", bad);
            assertSame(Color.gray, a.parseColor("c", Color.gray));
        }
        params.put("c", "00ff00");
        assertEquals(0xFF00FF00, a.parseColor("c", Color.gray).getRGB());

        set("speed", "9", "pause", "5000");
        a.readParams();
        assertEquals(4, a.scrollSpeed);
        assertEquals(1000, a.pause);
        set("speed", "0", "pause", "-5");
        a.readParams();
        assertEquals(1, a.scrollSpeed);
        assertEquals(0, a.pause);
    }

    @Test public void fontStylesAndInteractiveMode()
    {
        DS_LEDScroll a = applet();
        // A missing or unknown style falls back to bold, and style names are matched in any case.
        String[] names = { null, "plain", "Bold", "ITALIC", "bold italic", "fancy" };
        int[] styles = { Font.BOLD, Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD + Font.ITALIC, Font.BOLD };
        for (int i = 0; i < names.length; i++)
        {
            params.put("textstyle", names[i]);
            a.readParams();
            assertEquals(names[i], styles[i], a.textFont.getStyle());
        }
        // A missing value or "yes" keeps interactive mode on, and "maybe" turns it off.
        params.put("interactive", null);
        a.readParams();
        assertTrue(a.interactive);
        params.put("interactive", "yes");
        a.readParams();
        assertTrue(a.interactive);
        params.put("interactive", "maybe");
        a.readParams();
        assertFalse(a.interactive);
    }
}
