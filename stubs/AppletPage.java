// AppletPage: a plain stand-in for the web browser that hosts the applet, as pano runs on a page.
// It is not part of the viewer: it reads an HTML page, hands pano the first <applet> tag's
// <param>s and the page URL (query included) through PanoStub, shows the applet in a Frame of the
// tag's size, and takes the page's script calls from standard input, one a line:
//	SetView yaw pitch zoom ms | LoadIVR file | stop | start
// Run: java -cp target/classes stubs/AppletPage.java examples/tour.html
//  or, with a query: ... stubs/AppletPage.java "file:$PWD/examples/tour.html?initialView=0,90,40"

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletPage
{
	private static final Pattern TAG = Pattern.compile("<(/?\\w+)([^>]*)>");
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	public static void main(String args[]) throws Exception
	{
		// A path, or a file: URL that may carry a query
		URL page = args[0].startsWith("file:") ? new URL(args[0]) : new File(args[0]).getAbsoluteFile().toURI().toURL();
		String html;
		try (InputStream in = new URL(page.getProtocol(), page.getHost(), page.getPath()).openStream())
		{
			html = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}

		Map<String, String> applet = null;
		List<String> params = new ArrayList<String>();
		Matcher tag = TAG.matcher(html);
		while (tag.find())
		{
			String name = tag.group(1).toLowerCase();
			if (applet == null && name.equals("applet")) applet = attributes(tag.group(2));
			else if (applet != null && name.equals("param"))
			{
				Map<String, String> param = attributes(tag.group(2));
				params.add(param.get("name") + "=" + param.get("value"));
			}
			else if (applet != null && name.equals("/applet")) break;
		}
		if (applet == null) throw new IllegalArgumentException("no <applet> tag in " + page);

		pano viewer = new pano();
		viewer.setStub(new PanoStub(page, params.toArray(new String[0])));
		viewer.init();
		viewer.start();

		Frame frame = new Frame(page.toString());
		viewer.setPreferredSize(new Dimension(Integer.parseInt(applet.get("width")), Integer.parseInt(applet.get("height"))));
		frame.add("Center", viewer);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				viewer.stop();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);

		// The page's scripts: each line calls the applet's public method of that name.
		BufferedReader script = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = script.readLine()) != null)
		{
			String words[] = line.trim().split("\\s+");
			if (words[0].isEmpty()) continue;
			try
			{
				call(viewer, words);
			}
			catch (Exception e)
			{
				System.out.println("script error: " + line + ": " + e);
			}
		}
	}

	private static Map<String, String> attributes(String text)
	{
		Map<String, String> map = new HashMap<String, String>();
		Matcher attribute = ATTRIBUTE.matcher(text);
		while (attribute.find())
		{
			String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
			map.put(attribute.group(1).toLowerCase(), value);
		}
		return map;
	}

	private static void call(pano viewer, String words[]) throws Exception
	{
		for (Method method : pano.class.getMethods())
		{
			Class<?> types[] = method.getParameterTypes();
			if (!method.getName().equals(words[0]) || types.length != words.length - 1) continue;
			Object values[] = new Object[types.length];
			for (int idx = 0; idx < types.length; idx++)
			{
				String word = words[idx + 1];
				if (types[idx] == float.class) values[idx] = Float.valueOf(word);
				else if (types[idx] == long.class) values[idx] = Long.valueOf(word);
				else if (types[idx] == int.class) values[idx] = Integer.valueOf(word);
				else values[idx] = word;
			}
			method.invoke(viewer, values);
			return;
		}
		throw new NoSuchMethodException(words[0] + " with " + (words.length - 1) + " arguments");
	}
}
