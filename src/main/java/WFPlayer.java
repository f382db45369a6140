/*
 * Callbacks an engine calls on its host applet: showing images or scenes, reporting progress,
 * reading parameters and opening documents.
 */
import java.awt.Container;
import java.awt.Image;
import java.awt.PopupMenu;
import java.net.URL;
import java.util.Vector;

public interface WFPlayer
{
    public Container getCmp();

    public void showDocument(URL url, String target);

    public String getParameter(String key);

    public void showTxt(String str);

    public void show(Image img);

    public Image getImage(URL url);

    public void setScene(int[][] pixels, int width, int height);

    /**
     * In the applet, each rectangle names a changed region of the pixel array given to setScene,
     * so setScene must come first.
     */
    public void updateScene(Vector rects);

    public void setP(int value);

    public void showStatus(String str);

    public Image createImage(int width, int height);

    public URL getDocumentBase();

    public PopupMenu getPopup();
}
