/*
 * Applet that draws a loading screen, downloads a list of data files on a background thread, then
 * creates an engine by class name and hands it the data. While files load, a background image is
 * drawn with an overlay revealed left to right by the progress percent. The engine then draws
 * through setScene and updateScene, which replace the loading screen. AWT key and mouse input is
 * rebuilt as old-style Event objects and passed to engine.he. start spawns the loader thread; stop
 * clears the loader field, which the download loop polls to abort, and stops the engine.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

public class WireFusion_Player extends Applet implements WFPlayer, Runnable, ActionListener
{
    /**
     * Set by the loader thread only after loading ends, and cleared by stop, so every use checks
     * for null.
     */
    private NGInterface engine;

    /**
     * Cleared by stop and at the end of run; the download loop and engine start poll it to abort.
     */
    private Thread loader;

    /**
     * Percent that decides how much of the overlay is shown; stop forces it to 100.
     */
    private int progress;

    private Image background;

    private Image overlay;

    /**
     * Off-screen image for the loading screen; once it is null, paint switches to the scene
     * branch.
     */
    private Image buffer;

    private int width;

    private int height;

    private URL baseUrl;

    private PopupMenu popup;

    /**
     * Animated pixel source over the engine's array; newPixels pushes only changed regions to
     * sceneImage.
     */
    private MemoryImageSource source;

    private Image sceneImage;

    /**
     * Image set by show, drawn ahead of everything else until the first scene update clears it.
     */
    private Image frame;

    /**
     * Set by setScene so that the next updateScene drops the loading-screen images exactly once.
     */
    private boolean sceneReady;
    /**
     * Static, so every instance in the same class loader shares it: the key is the base URL text
     * plus the file name, and the value is the downloaded bytes, kept within a size budget.
     */
    private static Hashtable cache = new Hashtable();
    private boolean hookDone;

    public PopupMenu getPopup()
    {
        return popup;
    }

    public Image getImage(URL url)
    {
        return super.getImage(url);
    }

    public void showDocument(URL url, String target)
    {
        getAppletContext().showDocument(url, target);
    }

    public String getParameter(String key)
    {
        return super.getParameter(key);
    }

    public Container getCmp()
    {
        return this;
    }

    public void setP(int percents)
    {

        // Repeated values are dropped, so the script callback and repaint run once per change.
        if (progress != percents)
        {
            progress = percents;
            String func = getParameter(decode("lgB\036]yf^\037Zrv"));
            try
            {
                if (func != null)
                {
                    // The function name comes from a parameter, and any script failure is
                    // swallowed so loading goes on.
                    JSObject.getWindow(this).call(func,
                        new String[] {"" + percents});
                }
            }
            catch (Exception ex)
            {
            }
            repaint();
        }
    }

    public void init()
    {

        // Without listeners, processKeyEvent and the two mouse handlers receive events only when
        // these masks are enabled.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        popup = new PopupMenu();
        MenuItem item = new MenuItem(decode("]wB\014[<BD\013JZ`^\020@r"));

        // Choosing the single menu item runs actionPerformed.
        item.addActionListener(this);
        popup.add(item);
        add(popup);

        try
        {
            String burl = getParameter(decode("~t^\034Kug"));

            // With this suffix, the URL is built as text around the code base and the parameter;
            // otherwise the parameter is resolved against the code base. A missing parameter
            // throws inside the try, so baseUrl stays null and a message is printed.
            if (burl.endsWith(decode("2\177L\013")))
            {
                baseUrl = new URL(decode("vt_C") + getCodeBase() + burl + decode("=:"));
            }
            else
            {
                baseUrl = new URL(getCodeBase(), burl);
            }
        }
        catch (Exception e)
        {
            System.out.println(decode("U{[\030Cuq\015\033Nop\015,}P"));
        }
        // A missing or non-numeric size parameter throws NumberFormatException out of init.
        width = Integer.parseInt(getParameter(decode("k|I\015G")));
        height = Integer.parseInt(getParameter(decode("tpD\036Gh")));
        buffer = createImage(width, height);

        try
        {
            String bg = getParameter(decode("~rD\024N{p"));
            String txt = getParameter(decode("lgB\036]yf^\020B}rH"));

            if (bg == null)
            {
                bg = decode("~r\003\036Fz");
            }
            if (txt == null)
            {
                txt = decode("lgB\036]yf^WHus");
            }
            // Each image is read from a resource beside the class first, falling back to baseUrl.
            background = getImage(bg);
            overlay = getImage(txt);
            MediaTracker tracker = new MediaTracker(this);

            tracker.addImage(background, 0);
            tracker.addImage(overlay, 1);
            // Blocks init until both images finish or fail; failures and interruption are ignored.
            tracker.waitForAll();
        }
        catch (Exception e)
        {
        }
    }

    public final void update(Graphics g)
    {
        // Calls paint without the default clear, so the surface is not blanked before each
        // repaint.
        paint(g);
    }

    public Image getImage(String filename)
    {
        Image r = null;

        try
        {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
            // The buffer is sized from available(), and readFully fills exactly that many bytes.
            byte[] buf = new byte[dis.available()];

            dis.readFully(buf);
            dis.close();
            r = Toolkit.getDefaultToolkit().createImage(buf);
        }
        catch (Exception e)
        {
            // Any failure, including a missing resource, falls back to loading from baseUrl.
            r = super.getImage(baseUrl, filename);
        }
        return r;
    }

    public void run()
    {
        // The download runs below normal thread priority (5); engine start later runs at 3.
        loader.setPriority(4);
        Vector source = new Vector();
        try
        {
            String files = getParameter(decode("z|A\034\134"));

            if (files == null)
            {
                files = decode("qtD\027\001ks]");
            }
            // Keyed by URL text, so duplicate names are fetched once. Cached files go into source
            // first, in list order; downloads follow in Hashtable order, not list order.
            Hashtable needLoad = new Hashtable();
            StringTokenizer requests = new StringTokenizer(files, ",");

            while (requests.hasMoreElements())
            {
                String name = requests.nextToken().trim();
                String key = baseUrl.toExternalForm() + name;
                byte[] data = (byte[])cache.get(key);

                if (data == null)
                {
                    needLoad.put(key, new URL(baseUrl, name));
                }
                else
                {
                    source.addElement(data);
                }
            }
            // Starting at -1 makes lcnt equal the number of files already finished inside the
            // loop.
            int lcnt = -1;
            int lsize = needLoad.size();

            for (Enumeration enm = needLoad.keys(); enm.hasMoreElements();)
            {
                lcnt++;
                String key = (String)enm.nextElement();
                URL url = (URL)needLoad.get(key);
                URLConnection conn = url.openConnection();

                conn.setDefaultUseCaches(false);
                conn.setUseCaches(false);

                int sz = conn.getContentLength();
                int count = 0;
                InputStream rawIn = conn.getInputStream();
                byte[] buf = new byte[2048];
                ByteArrayOutputStream bout = new ByteArrayOutputStream();

                int n;

                while ((n = rawIn.read(buf, 0, buf.length)) != -1)
                {

                    // stop cleared the field: abandon loading without creating the engine.
                    if (loader == null)
                    {
                        return;
                    }
                    bout.write(buf, 0, n);

                    count += n;
                    // Downloads fill 0 to 75 percent; sz is the reported content length. Example:
                    // 2 files, second file, 500 of 1000 bytes: 75*1/2 = 37 plus 75*500/2000 = 18
                    // gives 55.
                    setP(75 * lcnt / lsize + 75 * count / (sz * lsize));
                    repaint();
                }
                byte[] data = bout.toByteArray();

                source.addElement(data);
                int maxCache = 2048 * 1024;

                try
                {
                    String maxCacheStr = getParameter(decode("\177tN\021Jo|W\034"));

                    // The parameter is in kilobytes, so "512" gives 524288 bytes; a missing or bad
                    // value keeps the 2 MiB default.
                    maxCache = (int)(1024.0 * Integer.parseInt(maxCacheStr));
                }
                catch (Exception ee)
                {
                }
                int dlen = data.length;

                // A file larger than the whole budget is never cached.
                if (dlen <= maxCache)
                {
                    int currentCacheSize = 0;

                    for (Enumeration cachedKeys = cache.keys(); cachedKeys.hasMoreElements();)
                    {
                        String cachedKey = (String)cachedKeys.nextElement();

                        currentCacheSize += ((byte[])cache.get(cachedKey)).length;
                        // The running total keeps counting removed entries, so once it passes the
                        // limit every later entry is dropped too. Example: budget 2048 KB, new
                        // file 1000 KB, entries of 600 KB each: totals 600, 1200 and 1800, so the
                        // second and third go, leaving 1600 KB.
                        if (currentCacheSize > maxCache - dlen)
                        {
                            cache.remove(cachedKey);
                        }
                    }
                    cache.put(key, data);
                }
            }
        }
        catch (Exception e)
        {
            // A FileNotFoundException is printed only when the code base has a non-empty host;
            // every other exception is always printed.
            if (!(e instanceof FileNotFoundException)
                || (super.getCodeBase().getHost() != null)
                && (!super.getCodeBase().getHost().equals("")))
            {
                e.printStackTrace();
            }
        }
        loader.setPriority(3);
        try
        {
            // The engine class is loaded by name and built with its no-argument constructor.
            engine = (NGInterface)Class.forName(decode("RRh\027Hu{H")).newInstance();
            // If stop ran meanwhile, stop runs again so an engine created late is stopped.
            if (loader == null)
            {
                stop();
            }
            // Uses the applet's current size, not the width and height parameters.
            engine.start(source, getSize().width, getSize().height, baseUrl, this, true);
            if (loader == null)
            {
                stop();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Marks loading as finished; stop tests nothing else to abort it.
        loader = null;
    }

    private void drawCentered(Graphics g, Image image, int percent)
    {
        int w = image.getWidth(this);
        int h = image.getHeight(this);
        int x = (this.width - w) / 2;
        int y = (this.height - h) / 2;

        // clipRect intersects the current clip, so callers reset it between calls. Example: panel
        // 400 wide, image 200 wide: x = 100, and 50 percent clips at 200, showing the image's left
        // half.
        g.clipRect(0, 0, x + w * percent / 100, y + h);
        g.drawImage(image, x, y, null);
    }

    public void showTxt(String text)
    {
        showStatus(text);
    }

    public void show(Image image)
    {
        frame = image;
        repaint();
    }

    public void setScene(int[][] pixels, int width, int height)
    {
        // pixels[0] is read as one array of width-wide rows of packed 24-bit RGB, using red, green
        // and blue masks.
        source = new MemoryImageSource(width, height, new DirectColorModel(24, 16711680, 65280, 255),
            pixels[0], 0, width);
        // Animated with partial updates, so newPixels later sends only the given rectangles.
        source.setAnimated(true);
        source.setFullBufferUpdates(false);
        sceneReady = true;
        sceneImage = createImage(source);
    }

    public void updateScene(Vector rects)
    {
        int len = rects.size();

        for (int i = 0; i < len; i++)
        {
            Rectangle r = (Rectangle)rects.elementAt(i);

            // Pushes the changed pixels, then repaints only that area.
            source.newPixels(r.x, r.y, r.width, r.height);
            repaint(r.x, r.y, r.width, r.height);
        }
        // The first update after setScene frees the loading images; clearing frame and buffer
        // makes paint draw the scene.
        if (sceneReady)
        {
            frame = null;
            buffer = null;
            sceneReady = false;
            overlay = null;
            background = null;
            repaint();
        }
    }

    public final void paint(Graphics g)
    {
        if (g == null)
        {
            return;
        }
        // Order of precedence: a shown frame, then the loading screen, then the scene.
        if (frame != null)
        {
            drawCentered(g, frame, 100);
        }
        else
        if (buffer != null)
        {
            boolean isBgrnd = (background != null) && (overlay != null);
            Graphics bg = buffer.getGraphics();
            Color bkgnd = Color.white;
            String bgcolor = getParameter(decode("~rN\026Csg"));

            if (bgcolor != null)
            {
                // The colour parameter is hex, e.g. "FF8000"; a bad value throws
                // NumberFormatException out of paint.
                bkgnd = new Color(Integer.parseInt(bgcolor, 16));
            }
            bg.setColor(bkgnd);
            bg.fillRect(0, 0, width, height);
            if (isBgrnd)
            {
                drawCentered(bg, background, 100);
            }
            if (buffer != null)
            {
                if (isBgrnd)
                {
                    // Resets the clip left by the background draw, since drawCentered only narrows
                    // it.
                    bg.setClip(0, 0, width, height);
                    drawCentered(bg, overlay, progress);
                }
                g.drawImage(buffer, 0, 0, null);
            }
        }
        else
        {
            Object lock = engine;

            // Draws under the engine's lock when an engine exists, otherwise under the applet's.
            synchronized ((lock != null) ? lock : this)
            {
                g.drawImage(sceneImage, 0, 0, null);
            }
        }
    }

    public void stop()
    {
        if (engine != null)
        {
            // The engine is stopped and dropped; send and input forwarding become no-ops.
            engine.stop();
            engine = null;
        }
        loader = null;
        // Full progress, so the loading screen no longer shows a partial overlay.
        progress = 100;
    }

    public void start()
    {
        // Each start builds a new loader thread; run reads this field to know when it is
        // cancelled.
        loader = new Thread(this);
        loader.start();
    }

    public void actionPerformed(ActionEvent event)
    {
        try
        {
            // Opens a fixed URL in a named target; failures are ignored.
            getAppletContext().showDocument(new URL(decode("taY\011\0253:Z\016X2qH\024F\177gB\027\001\177z@V")), decode("CwA\030Aw"));
        }
        catch (Exception e)
        {
        }
    }

    public void processKeyEvent(KeyEvent event)
    {

        // Builds an old-style key Event keeping only the shift, ctrl, meta and alt modifier bits
        // (the low four).
        Event nevent = new Event(event, 0, event.getID(), 0, 0, event.getKeyChar(), event.getModifiers() & 0xF);

        if (engine != null)
        {
            engine.he(nevent);
        }
        super.processKeyEvent(event);
    }

    // Called on a right-button press on matching platforms; does nothing.
    private void onRightPress()
    {
    }

    public void processMouseEvent(MouseEvent event)
    {

        // Runs only on a right-button press when two system properties start with the given
        // prefixes.
        if (!hookDone && event.getID() == MouseEvent.MOUSE_PRESSED &&
            (event.getModifiers() & MouseEvent.BUTTON3_MASK) != 0 &&
            System.getProperty(decode("sf\003\027Nqp")).startsWith(decode("QtN")) &&
        (System.getProperty(decode("vt[\030\001jp_\012Fs{")).startsWith(decode("-;\034"))
        ||
            System.getProperty(decode("vt[\030\001jp_\012Fs{")).startsWith(decode("-;\037")))
        )
        {
            onRightPress();
        }

        // The context menu appears only when this parameter is absent.
        if (event.isPopupTrigger() && getParameter(decode("rz]\026_ie")) == null)
        {
            if (popup.isEnabled())
            {
                popup.show(this, event.getX(), event.getY());
            }
        }
        // Enter and exit are always forwarded; press and release only when button 1 is set.
        if ((engine != null) &&
            ((event.getID() == MouseEvent.MOUSE_ENTERED) || (event.getID() == MouseEvent.MOUSE_EXITED) ||
                (((event.getID() == MouseEvent.MOUSE_PRESSED) || (event.getID() == MouseEvent.MOUSE_RELEASED)) &&
                ((event.getModifiers() & MouseEvent.BUTTON1_MASK) != 0))))
        {
            Event nevent = new Event(null, 0, event.getID(), event.getX(), event.getY(), 0, event.getModifiers() & 0xF);

            engine.he(nevent);
        }
        super.processMouseEvent(event);
    }

    public void processMouseMotionEvent(MouseEvent event)
    {

        // Moves and drags always reach the engine, as old-style Events with no target.
        if ((engine != null) && ((event.getID() == MouseEvent.MOUSE_MOVED) || (event.getID() == MouseEvent.MOUSE_DRAGGED)))
        {
            Event nevent = new Event(null, 0, event.getID(), event.getX(), event.getY(), 0,
                event.getModifiers() & 0xF);

            engine.he(nevent);
        }
        super.processMouseMotionEvent(event);
    }

    public void send(String type, String msg)
    {
        // Messages sent before the engine exists or after stop are dropped.
        if (engine != null)
        {
            engine.send(type, msg);
        }
    }

    private static String decode(String str)
    {
        char[] bytes = str.toCharArray();

        for (int i = 0, n = bytes.length; i < n; i++)
        {
            // XORs each character with one of five key values chosen by its index mod 5; running
            // it twice returns the input.
            bytes[i] = (char)(bytes[i] ^ ((i % 5 == 0) ? 28 : ((i % 5 == 1) ? 21 : ((i % 5 == 2) ? 45 : ((i % 5 == 3) ?
                    121 : 47)))));
        }
        return new String(bytes);
    }
}
