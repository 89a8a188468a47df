import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;

/** PanoStub
 *	the applet's host when pano runs outside a web browser
 *	<ol>
 *	<li>hands pano its parameters, given as name=value strings
 *	<li>prints the status text and the documents to show on standard output
 *	</ol>
 */
public class PanoStub implements AppletStub, AppletContext
{
	private URL			documentBase;
	private Hashtable<String, String>	params;
	private String		status;

		/**
		 *	@param documentBase the page (or directory) that relative file names resolve against
		 *	@param args the applet parameters as name=value strings
		 */
	public PanoStub(URL documentBase, String args[])
	{
		this.documentBase = documentBase;
		params = new Hashtable<String, String>();
		for (int idx = 0; idx < args.length; idx++)
		{
			// A page's <param> names are matched ignoring case, so they are kept in lower case.
			int split = args[idx].indexOf('=');
			if (split > 0) params.put(args[idx].substring(0, split).toLowerCase(), args[idx].substring(split + 1));
		}
	}

	public String getParameter(String name)
	{
		return params.get(name.toLowerCase());
	}

	public URL getDocumentBase()
	{
		return documentBase;
	}

	public URL getCodeBase()
	{
		return documentBase;
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public boolean isActive()
	{
		return true;
	}

	public void appletResize(int width, int height)
	{
	}

		/** the viewer calls this on every frame, so a text is printed only when it changes */
	public void showStatus(String text)
	{
		if (Objects.equals(text, status)) return;
		status = text;
		System.out.println(text);
	}

	public void showDocument(URL url)
	{
		System.out.println(url);
	}

	public void showDocument(URL url, String target)
	{
		System.out.println(url + " " + target);
	}

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public Image getImage(URL url)
	{
		return null;
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Enumeration<Applet> getApplets()
	{
		return null;
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return null;
	}
}
