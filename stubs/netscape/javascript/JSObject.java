// Stand-in for the Java Plug-in's netscape.javascript.JSObject, the browser's
// JavaScript bridge, which no JDK here has: the page's window, whose functions
// are printed on standard output as name(arg, ...) instead of being called.
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject
{
    public abstract Object call(String name, Object[] args);

    public static JSObject getWindow(Applet applet)
    {
        return new JSObject()
        {
            public Object call(String name, Object[] args)
            {
                StringBuffer line = new StringBuffer(name + "(");

                for (int i = 0; i < args.length; i++)
                {
                    line.append((i > 0 ? ", " : "") + args[i]);
                }
                System.out.println(line + ")");
                // Always null here; the real call returns the JavaScript function's result.
                return null;
            }
        };
    }
}
