// Stand-in for the WireFusion engine, the renderer that plays a presentation's
// files; it is not part of this code. It shows the loaded files' bytes as grey
// pixels, marks a left click red and puts keys and the page's messages in the
// status line.
import java.awt.Event;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Vector;

public class NGEngine implements NGInterface
{
    private WFPlayer player;

    private int[] pixels;

    private int width;

    private int height;

    public void start(Vector source, int width, int height, URL baseUrl, WFPlayer player, boolean flash)
    {
        this.player = player;
        this.width = width;
        this.height = height;
        int[][] scene = new int[1][width * height];

        pixels = scene[0];
        int p = 0;

        for (int i = 0; i < source.size(); i++)
        {
            byte[] data = (byte[])source.elementAt(i);

            for (int j = 0; j < data.length && p < pixels.length; j++)
            {
                pixels[p++] = (data[j] & 0xff) * 0x010101;
            }
        }
        player.setP(100);
        player.setScene(scene, width, height);
        update(new Rectangle(0, 0, width, height));
    }

    private void update(Rectangle r)
    {
        Vector rects = new Vector();

        rects.addElement(r);
        player.updateScene(rects);
    }

    public void stop()
    {
        player = null;
    }

    public void send(String type, String data)
    {
        player.showTxt(type + "=" + data);
    }

    public void he(Event evt)
    {
        if (evt.id == Event.MOUSE_DOWN)
        {
            Rectangle r = new Rectangle(Math.max(0, Math.min(evt.x - 3, width - 6)),
                Math.max(0, Math.min(evt.y - 3, height - 6)), Math.min(6, width), Math.min(6, height));

            synchronized (this)
            {
                for (int y = r.y; y < r.y + r.height; y++)
                {
                    for (int x = r.x; x < r.x + r.width; x++)
                    {
                        pixels[y * width + x] = 0xff0000;
                    }
                }
            }
            update(r);
        }
        else if (evt.id == Event.KEY_PRESS)
        {
            player.showTxt("key " + (char)evt.key);
        }
    }
}
