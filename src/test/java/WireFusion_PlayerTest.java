/*
 * Tests the player applet by building it the way a browser host does: parameters in a table, one
 * dynamic proxy that serves as both stub and context, a frame that makes it displayable, then init
 * and start. The proxy records every show call in said, and each test captures standard output
 * into printed so that page-script calls printed there can be checked. Files go into a temporary
 * folder that serves as the code base. await paints the applet into an image until its sorted
 * pixels equal the sorted grey values of the expected bytes.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Drives the player as its host does; the test is the applet's stub and context.
public class WireFusion_PlayerTest
{
    /**
     * 240 by 40 gives 9600 pixels, enough for all compared bytes; pixels beyond the file bytes
     * must stay black.
     */
    private static final int W = 240;

    private static final int H = 40;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * getParameter is answered from this table, and it persists across player() calls within one
     * test, so a later player sees earlier keys.
     */
    private Hashtable params = new Hashtable();

    /**
     * Arguments of each show call as Arrays.toString text, so a single argument key h is stored as
     * [key h].
     */
    private Vector said = new Vector();

    private ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private PrintStream out = System.out;

    /**
     * Bytes 0 to 63, each equal to its index.
     */
    private byte[] a = bytes(64, 1);

    /**
     * Step 5 runs past 255; the byte cast keeps the low 8 bits, so index 52 gives 260, stored as
     * 4.
     */
    private byte[] b = bytes(300, 5);

    /**
     * 2048 bytes, over a cachesize of 1 but within 2048.
     */
    private byte[] big = bytes(2048, 7);

    @Before
    public void catchOut()
    {
        // Autoflush makes each println land in printed at once, before the assertion reads it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restoreOut()
    {
        System.setOut(out);
    }

    private static byte[] bytes(int n, int step)
    {
        byte[] data = new byte[n];

        for (int i = 0; i < n; i++)
        {
            data[i] = (byte)(i * step);
        }
        return data;
    }

    private File file(String name)
    {
        return new File(dir.getRoot(), name);
    }

    private void write(String name, byte[] data) throws Exception
    {
        Files.write(file(name).toPath(), data);
    }

    // A player as a browser makes it: in a displayable frame, then init.
    private WireFusion_Player player(String... keyValues) throws Exception
    {
        params.put("width", "" + W);
        params.put("height", "" + H);
        for (int i = 0; i < keyValues.length; i += 2)
        {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        URL codeBase = dir.getRoot().toURI().toURL();
        WireFusion_Player p = new WireFusion_Player();

        // Implementing AppletContext too lets getAppletContext return the proxy itself. Every
        // other method returns null.
        p.setStub((AppletStub)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {AppletStub.class, AppletContext.class}, (host, method, args) ->
            {
                String name = method.getName();

                if (name.startsWith("show"))
                {
                    said.addElement(Arrays.toString(args));
                }
                return name.equals("getParameter") ? params.get(args[0])
                    : name.equals("getCodeBase") ? codeBase : name.equals("getAppletContext") ? host : null;
            }));
        Frame frame = new Frame();

        frame.add(p);
        // addNotify makes the frame and the applet displayable without showing a window, as on a
        // page.
        frame.addNotify();
        p.setSize(W, H);
        p.init();
        return p;
    }

    private int[] screen(WireFusion_Player p)
    {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);

        p.paint(img.getGraphics());
        int[] rgb = img.getRGB(0, 0, W, H, null, 0, W);

        for (int i = 0; i < rgb.length; i++)
        {
            // Drops the alpha byte so pixels compare as plain 0xRRGGBB values.
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    // Waits for the scene: the files' bytes as grey pixels (in any order of the files), then black.
    private void await(WireFusion_Player p, byte[]... files) throws Exception
    {
        // Sized to the whole screen; slots no file byte fills stay 0, the expected black.
        int[] want = new int[W * H];
        int n = 0;

        for (byte[] data : files)
        {
            for (byte value : data)
            {
                // Byte -4 becomes 252 and then grey 0xfcfcfc.
                want[n++] = (value & 0xff) * 0x010101;
            }
        }
        // Sorting both arrays compares them as multisets, so file order and layout do not matter.
        Arrays.sort(want);
        int[] seen = null;

        // At most 200 polls 50 ms apart, about ten seconds. seen starts null, so at least one poll
        // runs.
        for (int i = 0; i < 200 && !Arrays.equals(want, seen); i++)
        {
            Thread.sleep(50);
            seen = screen(p);
            Arrays.sort(seen);
        }
        assertArrayEquals(want, seen);
    }

    @Test
    public void loadsTheListedFilesFromAFolder() throws Exception
    {
        file("data").mkdir();
        write("data/a.bin", a);
        write("data/b.bin", b);
        // The spaces around the names must be trimmed for the files to be found.
        WireFusion_Player p = player("basedir", "data/", "files", " a.bin , b.bin ");

        p.start();
        await(p, a, b);
    }

    @Test
    public void loadsTheListedFilesFromAJar() throws Exception
    {
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(file("pres.jar")));

        jar.putNextEntry(new ZipEntry("a.bin"));
        jar.write(a);
        jar.putNextEntry(new ZipEntry("b.bin"));
        jar.write(b);
        jar.close();
        // Here basedir names a jar in the code base rather than a folder.
        WireFusion_Player p = player("basedir", "pres.jar", "files", "a.bin,b.bin");

        p.start();
        await(p, a, b);
    }

    // The second player finds a.bin in the cache; big.bin, over cachesize, is missing and skipped.
    @Test
    public void cacheKeepsFilesUpToCachesizeForTheNextPlayer() throws Exception
    {
        write("a.bin", a);
        write("big.bin", big);
        WireFusion_Player first = player("basedir", "", "files", "a.bin, big.bin", "cachesize", "1");

        first.start();
        await(first, a, big);
        // With both files gone, the second player can get bytes only from the cache.
        file("a.bin").delete();
        file("big.bin").delete();
        // No new keys are given, so params still carry the first player's basedir, files and
        // cachesize.
        WireFusion_Player second = player();

        second.start();
        // Only a appears: big, 2048 bytes against a cachesize of 1, was not kept.
        await(second, a);
    }

    @Test
    public void loadingScreenShowsProgressAndTellsThePage() throws Exception
    {
        WireFusion_Player p = player("bgcolor", "ff8000", "progressfunc", "onProgress");

        // Calling setP directly must both redraw the bar and call the page's progressfunc with the
        // value.
        p.setP(40);
        assertTrue(printed.toString().contains("onProgress(40)"));
        int[] s = screen(p);

        // the 200x20 bar image lies at 20..219 x 10..29
        assertEquals(0xff8000, s[20 * W + 10]);
        // Row 5 lies above the bar, so it shows the bgcolor.
        assertEquals(0xff8000, s[5 * W + 120]);
        // 40 percent of the 200-pixel bar is 80 pixels, x 20 to 99, so column 99 is filled and
        // column 100 is the first unfilled one.
        assertEquals(0x2040c0, s[20 * W + 99]);
        assertEquals(0xc0c0c0, s[20 * W + 100]);
    }

    @Test
    public void mouseAndKeysReachTheEngine() throws Exception
    {
        write("a.bin", a);
        WireFusion_Player p = player("basedir", "", "files", "a.bin");

        p.start();
        await(p, a);
        // A left press at x 100, y 20 makes the engine mark that spot red.
        p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 100, 20, 1, false));
        assertEquals(0xff0000, screen(p)[20 * W + 100]);
        p.processKeyEvent(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_H, 'h'));
        assertTrue(said.contains("[key h]"));
        // After a button-3 press and stop, paint still draws the last scene, red mark included.
        p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, 5, 5, 1, false));
        p.stop();
        assertEquals(0xff0000, screen(p)[20 * W + 100]);
    }

    @Test
    public void aboutItemOpensDemicronInANewWindow() throws Exception
    {
        MenuItem item = player().getPopup().getItem(0);

        assertEquals("About WireFusion", item.getLabel());
        item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
        // said holds exactly one call: open that address with target _blank.
        assertEquals("[[http://www.demicron.com/, _blank]]", said.toString());
    }

    @Test
    public void pageMessagesAndImagesReachTheEngineUntilStop() throws Exception
    {
        // The file is written only after init, so the test expects files to be read no earlier
        // than start.
        WireFusion_Player p = player("basedir", "", "files", "a.bin");

        write("a.bin", a);
        p.start();
        await(p, a);
        p.send("cmd", "go");
        assertTrue(said.contains("[cmd=go]"));
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();

        g.setColor(Color.green);
        g.fillRect(0, 0, 20, 10);
        // The 20 by 10 image is centred: (240-20)/2 gives x 110 to 129 and (40-10)/2 gives y 15 to
        // 24.
        p.show(img);
        int[] s = screen(p);

        assertEquals(0x00ff00, s[15 * W + 110]);
        assertEquals(0x00ff00, s[24 * W + 129]);
        // Column 109, just left of the image, stays black.
        assertEquals(0, s[15 * W + 109]);
        p.stop();
        p.processKeyEvent(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_X, 'x'));
        p.send("cmd", "late");
        // After stop, neither keys nor page messages may reach the engine.
        assertFalse(said.contains("[key x]") || said.contains("[cmd=late]"));
    }

    @Test
    public void withoutBasedirSaysInvalidBaseUrlAndStillStartsTheEngine() throws Exception
    {
        WireFusion_Player p = player("files", "a.bin");

        assertTrue(printed.toString().contains("Invalid base URL"));
        p.start();
        // No files are loaded, so the whole screen must be black.
        await(p);
    }

    @Test
    public void cachesizeNotANumberKeeps2048KB() throws Exception
    {
        write("big.bin", big);
        // A cachesize that does not parse leaves the default of 2048 KB, so big is cached and the
        // second player still shows it.
        WireFusion_Player first = player("basedir", "", "files", "big.bin", "cachesize", "lots");

        first.start();
        await(first, big);
        file("big.bin").delete();
        WireFusion_Player second = player();

        second.start();
        await(second, big);
    }
}
