/*
 * Engine contract: start receives loaded byte arrays and player callbacks; stop, send and he
 * follow.
 */
import java.awt.Event;
import java.net.URL;
import java.util.Vector;

public interface NGInterface
{
    public void start(Vector source, int width, int height, URL baseUrl, WFPlayer player, boolean flash);

    public void stop();

    public void send(String type, String data);

    public void he(Event evt);
}
