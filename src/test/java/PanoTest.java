/*
 * Tests the pano applet end to end by hosting it as a page does and reading the screen with a
 * Robot. Each test writes colour-coded panoramas and .ivr files into a fresh temporary folder. It
 * then opens the applet through open, which gives it a Page stub with name=value parameters and a
 * base URL, and drives it with mouse and key events sent straight to the view or with its public
 * SetView, LoadIVR, stop and start calls. Checks go through waitFor, which polls for up to 8
 * seconds so the applet's own threads can catch up, while expect and uv turn a pixel back into
 * panorama coordinates. Status text and shown documents reach the test through the Page overrides,
 * and close tears down the applet, the frame and any HTTP server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the applet as a page would, in a Frame under a display (Xvfb), and reads what a user sees.
 * The panoramas are coded by colour: red is the image column (u) and green the row (v), as 0..255,
 * so a screen pixel tells where the view looks.
 */
public class PanoTest
{
	/**
	 * The view's size in pixels and its centre; at 240 by 160 a view 50 degrees high is about 70
	 * degrees wide, since atan(tan 25 * 1.5) is about 35 degrees to each side.
	 */
	private static final int W = 240, H = 160, CX = W / 2, CY = H / 2;
	/**
	 * A sphere from pi/2 down to pi/2 up, so v = 0.5 is the horizon and each degree of pitch moves
	 * v by 1/180.
	 */
	private static final String SPHERE = "type SPHERE\nvFov -1.5707964 1.5707964\nhFov 0 0\n";

	/**
	 * A new folder for each test, so open writes p.png and p.ivr again every time.
	 */
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	private Frame frame;
	private pano applet;
	private Component view;
	/**
	 * Written through Page.showStatus from the applet's threads and read by the test thread.
	 */
	private volatile String status;
	/**
	 * Copy-on-write because documents are added from other threads while the test reads them.
	 */
	private final List<String> documents = new CopyOnWriteArrayList<String>();
	/**
	 * Used only to read screen pixels; input is dispatched as events straight to the view.
	 */
	private final Robot robot;
	private HttpServer server;

	public PanoTest() throws Exception
	{
		robot = new Robot();
	}

	@After
	public void close() throws InterruptedException
	{
		// close also runs between opens inside a test, and @After then runs it again on the last
		// applet.
		if (applet != null) applet.stop();
		// the animation thread ends within a frame
		Thread.sleep(100);
		if (frame != null) frame.dispose();
		if (server != null) server.stop(0);
	}

	// The application

	@Test
	public void applicationShowsTheNamedPanoramaAndEndsWhenClosed() throws Exception
	{
		File ivr = ivr("a.ivr", "url \"" + image("a.png", 0).getPath() + "\"\n" + SPHERE);
		// Starts the nested Application class with the same JVM and class path, so the real
		// pano.main runs in a process whose exit can be observed.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), Application.class.getName(), "file=" + ivr.getPath(), "autospin=0")
			.redirectErrorStream(true).start();
		// The child should exit once its window is closed; a hung child fails here after 60
		// seconds.
		assertTrue("ends", process.waitFor(60, TimeUnit.SECONDS));
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(out, 0, process.exitValue());
		// With a two-word title the words are title, title, red, green, blue; red near 128 is u =
		// 0.5 at the centre, and blue 0 shows a.png rather than a splash.
		String words[] = out.trim().split(" ");
		assertTrue(out, out.startsWith("Panoramic Player ") && Math.abs(Integer.parseInt(words[2]) - 128) < 5 && words[4].equals("0"));
	}

	/** pano.main in a process of its own: prints the title and the centre colour, then closes the window */
	public static class Application
	{
		public static void main(String args[]) throws Exception
		{
			pano.main(args);
			// Takes the first Frame and its first component as the applet that pano.main opened.
			Frame frame = Frame.getFrames()[0];
			Component applet = frame.getComponent(0);
			Color colour = null;
			// Polls up to 100 times, about 10 seconds, until the centre looks like the coded
			// panorama: blue 0 and red of at least 100, which neither white nor black gives.
			for (int tries = 0; tries < 100 && (colour == null || colour.getBlue() != 0 || colour.getRed() < 100); tries++)
			{
				Thread.sleep(100);
				Point at = applet.getLocationOnScreen();
				colour = new Robot().getPixelColor(at.x + applet.getWidth() / 2, at.y + applet.getHeight() / 2);
			}
			System.out.println(frame.getTitle() + " " + colour.getRed() + " " + colour.getGreen() + " " + colour.getBlue());
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			// Reached only if the close event did not end the process; the exit value 1 and the
			// printed text then fail the test.
			Thread.sleep(10000);
			System.out.println("still running");
			System.exit(1);
		}
	}

	// Loading and projections

	@Test
	public void loadsThePanoramaOfTheIvrFile() throws Exception
	{
		open("file=p.ivr", "autospin=0");
		expect(CX, CY, 0.5f, 0.5f, 0);
	}

	@Test
	public void sphereIsSeenInPerspective() throws Exception
	{
		open("file=p.ivr", "autospin=0");
		expect(CX, CY, 0.5f, 0.5f, 0);
		// 50 degrees high: the top edge is 25 degrees up, and a horizontal edge 35 degrees off
		expect(CX, 0, 0.5f, 0.361f, 0);
		expect(W - 1, CY, 0.597f, 0.5f, 0);
		// a line of latitude bends down towards the corners
		assertTrue(uv(0, 0)[1] > uv(CX, 0)[1] + 0.01f);
		// SetView takes pitch, yaw, zoom and a time in ms; pitch 60 gives v = 0.5 - 60/180 =
		// 0.167.
		applet.SetView(60, 180, 50, 0);
		expect(CX, CY, 0.5f, 0.167f, 0);
	}

	@Test
	public void cylinderKeepsPitchWithin85DegreesAndHfovLimitsYaw() throws Exception
	{
		ivr("c.ivr", "url \"p.png\"\ntype CYLINDER\nvFov -3 3\nhFov 0 2\n");
		open("file=c.ivr", "autospin=0");
		expect(CX, CY, 0.5f, 0.5f, 0);
		// looking up stops 85 - 25 - 3 degrees up: v is about (tan 85 - tan 57) / (2 tan 85)
		applet.SetView(90, 57.3f, 50, 0);
		expect(CX, CY, 0.5f, 0.43f, 0);
		// yaw stops 0.1 inside the 0..2 radian range
		applet.SetView(0, 0, 50, 0);
		expect(CX, CY, 0.377f, 0.5f, 0);
	}

	@Test
	public void cubeShowsItsSixStackedFaces() throws Exception
	{
		Color faces[] = { Color.red, Color.green, Color.blue, Color.yellow, Color.cyan, Color.magenta };
		// Faces stacked top to bottom, 64 by 64 each, in the order of the faces array; faces[y /
		// 64] gives the colour of row y, so rows 0 to 63 are red.
		BufferedImage cube = new BufferedImage(64, 6 * 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < cube.getHeight(); y++)
			for (int x = 0; x < 64; x++) cube.setRGB(x, y, faces[y / 64].getRGB());
		ImageIO.write(cube, "png", new File(dir.getRoot(), "cube.png"));
		ivr("cube.ivr", "url \"cube.png\"\ntype CUBE\n");
		open("file=cube.ivr", "autospin=0");
		// left, front, right, back, top, bottom
		float views[][] = { { 0, 180 }, { 0, 270 }, { 0, 0 }, { 0, 90 }, { 80, 180 }, { -80, 180 } };
		for (int face = 0; face < 6; face++)
		{
			applet.SetView(views[face][0], views[face][1], 50, 0);
			final Color expected = faces[face];
			// Each face is one colour, so the centre pixel alone tells which face is in view.
			waitFor("face " + face, () -> colour(CX, CY).equals(expected));
		}
	}

	// Navigation

	@Test
	public void dragArrowKeysAndZoomKeysNavigate() throws Exception
	{
		open("file=p.ivr", "autospin=0");
		expect(CX, CY, 0.5f, 0.5f, 0);
		// The 300 ms sleep keeps the button down at the dragged point so the view can turn before
		// the release.
		mouse(MouseEvent.MOUSE_PRESSED, CX, CY, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, CX + 60, CY, InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(300);
		mouse(MouseEvent.MOUSE_RELEASED, CX + 60, CY, 0);
		Thread.sleep(100);
		float turned = uv(CX, CY)[0];
		assertTrue("drag right turns right: " + turned, turned > 0.52f);

		hold(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
		assertTrue("left arrow turns left", uv(CX, CY)[0] < turned - 0.02f);
		hold(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		assertTrue("up arrow looks up", uv(CX, CY)[1] < 0.48f);

		// span shrinks when zooming in, since fewer panorama columns fit between the edges.
		float span = span();
		hold(KeyEvent.VK_A, 'a');
		assertTrue("A zooms in", span() < span - 0.02f);
		span = span();
		hold(KeyEvent.VK_Z, 'z');
		assertTrue("Z zooms out", span() > span + 0.02f);
		span = span();
		// Shift held on a mouse move zooms in; the later move without it lets go.
		mouse(MouseEvent.MOUSE_MOVED, 5, 5, InputEvent.SHIFT_DOWN_MASK);
		Thread.sleep(300);
		mouse(MouseEvent.MOUSE_MOVED, 5, 5, 0);
		Thread.sleep(100);
		assertTrue("Shift zooms in", span() < span - 0.02f);
	}

	@Test
	public void zoomStopsAtTheLimits() throws Exception
	{
		open("file=p.ivr", "autospin=0", "minZoomAngle=30");
		expect(CX, CY, 0.5f, 0.5f, 0);
		// Held for 1.5 s so the zoom reaches its limit and the reading shows the clamp rather than
		// a moving value.
		view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
		Thread.sleep(1500);
		// 30 degrees high at the least
		expect(CX, 0, 0.5f, 0.417f, 0);
		view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
		view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_Z, 'z'));
		Thread.sleep(1500);
		// 120 degrees wide at the most, which is 80 high
		expect(CX, 0, 0.5f, 0.278f, 0);
	}

	// Autospin

	@Test
	public void autospinTurnsReversesAtTheYawLimitAndStopsOnInput() throws Exception
	{
		// hFov 0 2.5 limits yaw, so the spin has to meet an end and turn back.
		ivr("h.ivr", "url \"p.png\"\ntype SPHERE\nhFov 0 2.5\n");
		open("file=h.ivr", "autospin=40");
		waitFor("turning", () -> uv(CX, CY)[0] > 0.55f);
		// resizing and repainting while it renders leaves it turning
		for (int k = 0; k < 600; k++)
		{
			// Alternating plus and minus 7 keeps the width swinging around its start while the
			// view redraws 600 times.
			frame.setSize(frame.getWidth() + (k % 2 == 0 ? 7 : -7), frame.getHeight());
			frame.validate();
			view.repaint();
			Thread.sleep(2);
		}
		// max holds the largest u seen; the wait ends once the current u is 0.05 below it, which
		// shows the spin has reversed.
		float max[] = { 0 };
		waitFor("turning back", () -> (max[0] = Math.max(max[0], uv(CX, CY)[0])) > uv(CX, CY)[0] + 0.05f);
		// An arrow key counts as input, so the spin must stop: u then stays within 0.005 over half
		// a second.
		hold(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		float stopped = uv(CX, CY)[0];
		Thread.sleep(500);
		assertEquals(stopped, uv(CX, CY)[0], 0.005f);
	}

	// Initial view

	@Test
	public void initialViewSetsYawPitchAndZoom() throws Exception
	{
		// Yaw 90 is a quarter turn, u = 90/360 = 0.25; zoom 30 puts the top edge 15 degrees up, v
		// = 0.5 - 15/180 = 0.417.
		open("file=p.ivr", "autospin=0", "initialView=0,90,30");
		expect(CX, CY, 0.25f, 0.5f, 0);
		expect(CX, 0, 0.25f, 0.417f, 0);
	}

	@Test
	public void pageQueryOverridesInitialViewAndBadValuesFallBack() throws Exception
	{
		// The base URL carries a query that wins over the parameter: yaw 270 gives u = 0.75.
		open(new URL(dir.getRoot().toURI().toURL(), "page.html?initialView=0,270,50"), "file=p.ivr", "autospin=0", "initialView=0,90,50");
		expect(CX, CY, 0.75f, 0.5f, 0);
		close();
		// A query value that cannot be read is passed over and the parameter's yaw 90 applies.
		open(new URL(dir.getRoot().toURI().toURL(), "page.html?initialView=0,y"), "file=p.ivr", "autospin=0", "initialView=0,90,50");
		expect(CX, CY, 0.25f, 0.5f, 0);
		close();
		// A bad parameter value leaves the default view, u = 0.5 at the centre.
		open("file=p.ivr", "autospin=0", "initialView=0,x,50");
		expect(CX, CY, 0.5f, 0.5f, 0);
	}

	// Hotspots

	@Test
	public void hotspotShowsStatusRingAndDocument() throws Exception
	{
		// A hotspot is u1 v1 u2 v2, text, url and target; this one is the middle tenth of the
		// width and fifth of the height.
		open("file=p.ivr", "autospin=0", "hotspot1=0.45 0.4 0.55 0.6 Door door.html _blank");
		expect(CX, CY, 0.5f, 0.5f, 0);
		mouse(MouseEvent.MOUSE_MOVED, CX, CY, 0);
		waitFor("status", () -> "Door".equals(status));
		// The ring is pure red; the coded panorama there has green near 128, so it never reads as
		// red.
		waitFor("ring at the cursor", () -> red(CX + 6, CY));
		mouse(MouseEvent.MOUSE_PRESSED, CX, CY, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, CX, CY, 0);
		// The URL is resolved against the folder's base, and the target is passed along.
		assertEquals(new URL(dir.getRoot().toURI().toURL(), "door.html") + " _blank", documents.get(0));

		mouse(MouseEvent.MOUSE_MOVED, 5, 5, 0);
		waitFor("status cleared", () -> "".equals(status));
		waitFor("no ring", () -> !red(CX + 6, CY));
		// Space marks the hotspot at its own centre, which here is the view's centre, with the
		// cursor away.
		view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
		waitFor("ring at the hotspot's centre", () -> red(CX + 6, CY));
	}

	@Test
	public void hotspotRangeWrapsAndAMalformedEntryIsSkipped() throws Exception
	{
		open("file=p.ivr", "autospin=0", "initialView=0,0,50", "hotspot1=0.1 bad", "hotspot2=0.95 0.3 0.05 0.7 Wrap",
			"hotspot4=0.88 0.3 0.92 0.7 AfterAGap");
		// Yaw 0 puts u = 0 at the centre; expect treats u as wrapping, so a reading of 0.99 also
		// matches.
		expect(CX, CY, 0.0f, 0.5f, 0);
		// Ten pixels right lies just past u = 0, inside the range from 0.95 over 1 to 0.05.
		mouse(MouseEvent.MOUSE_MOVED, CX + 10, CY, 0);
		waitFor("inside the wrapped range", () -> "Wrap".equals(status));
		// u is about 0.9 here: outside the wrapped range, inside hotspot4, which is never read
		mouse(MouseEvent.MOUSE_MOVED, 5, CY, 0);
		waitFor("outside", () -> "".equals(status));
		// The extra wait checks that the status stays empty rather than passing through on the
		// way.
		Thread.sleep(200);
		assertEquals("", status);
	}

	// Frame image

	@Test
	public void frameImageSurroundsOrCoversTheView() throws Exception
	{
		// A 20 pixel opaque blue border around a transparent middle, the size of the view.
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				image.setRGB(x, y, (x < 20 || y < 20 || x >= W - 20 || y >= H - 20) ? 0xff0000ff : 0);
		ImageIO.write(image, "png", new File(dir.getRoot(), "frame.png"));
		for (String foreground : new String[] { "false", "true" })
		{
			// The view then spans x 10 to 229, so its first 10 columns lie under the frame's
			// border; x = 15 shows blue only when the frame is drawn on top.
			open("file=p.ivr", "autospin=0", "backgroundImage=frame.png", "leftMargin=10", "topMargin=10",
				"displayWidth=" + (W - 20), "displayHeight=" + (H - 20), "foregroundFrame=" + foreground);
			expect(CX, CY, 0.5f, 0.5f, 0);
			// x = 5 lies outside the display area, where the frame image is the only thing
			// painted.
			waitFor("frame around the view", () -> colour(5, 5).equals(Color.blue));
			boolean covered = colour(15, CY).equals(Color.blue);
			assertEquals("foregroundFrame=" + foreground, foreground.equals("true"), covered);
			close();
		}
		// without the margins and size the image is left out and the view fills the applet
		open("file=p.ivr", "autospin=0", "backgroundImage=frame.png");
		// Any u, but v 0.5 and blue 0 at x = 5 means panorama there rather than border.
		expect(5, CY, -1, 0.5f, 0);
	}

	// Loading overlay and splash, with the panorama coming slowly from a server

	@Test
	public void altImageShowsWhileThePanoramaLoads() throws Exception
	{
		// Plain magenta, which the coded panorama cannot show at the centre.
		BufferedImage alt = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 40; x++) alt.setRGB(x, y, Color.magenta.getRGB());
		ImageIO.write(alt, "png", new File(dir.getRoot(), "alt.png"));
		// Blue from a seeded generator; expect ignores it because blue -1 is passed.
		image("noise.png", -1);
		ivr("n.ivr", "url \"noise.png\"\n" + SPHERE);
		// The image arrives in ten parts 150 ms apart, about 1.5 s, long enough to see the
		// overlay.
		open(serve("noise.png", 150), "file=n.ivr", "autospin=0", "altImage=alt.png");
		waitFor("overlay while loading", () -> colour(CX, CY).equals(Color.magenta));
		expect(CX, CY, 0.5f, 0.5f, -1);
	}

	@Test
	public void splashShowsOnTheFirstPaint() throws Exception
	{
		ivr("s.ivr", "url \"p.png\"\n" + SPHERE);
		// Ten waits of 3 s keep the image loading well past waitFor's 8 s, so the splash stays up.
		open(serve("p.png", 3000), "file=s.ivr", "autospin=0");
		// white around the logo's black square
		waitFor("splash", () -> colour(2, 2).equals(Color.white)
			&& colour(CX - 25, CY - 43).equals(Color.black));
	}

	// Calls from page scripts

	@Test
	public void setViewJumpsOrMovesSmoothlyAndStopsAutospin() throws Exception
	{
		open("file=p.ivr", "autospin=40");
		// Autospin is on, so any u is accepted at first.
		expect(CX, CY, -1, 0.5f, 0);
		applet.SetView(0, 90, 50, 0);
		// A 0 ms SetView jumps at once, and the view still reads 0.25 after 300 ms, so the call
		// stopped autospin.
		expect(CX, CY, 0.25f, 0.5f, 0);
		Thread.sleep(300);
		expect(CX, CY, 0.25f, 0.5f, 0);
		// Run on its own thread so the screen can be read mid-move; the join waits for the call to
		// return.
		Thread moving = new Thread(() -> applet.SetView(0, 180, 30, 1000));
		moving.start();
		Thread.sleep(500);
		// Halfway in time from u 0.25 to 0.5 is near 0.375, hence the bounds 0.3 and 0.45.
		float halfway = uv(CX, CY)[0];
		assertTrue("on the way: " + halfway, halfway > 0.3f && halfway < 0.45f);
		moving.join();
		expect(CX, CY, 0.5f, 0.5f, 0);
		expect(CX, 0, 0.5f, 0.417f, 0);
	}

	@Test
	public void loadIvrSwitchesToAnotherPanorama() throws Exception
	{
		open("file=p.ivr", "autospin=0");
		expect(CX, CY, 0.5f, 0.5f, 0);
		image("b.png", 200);
		ivr("b.ivr", "url \"b.png\"\n" + SPHERE);
		applet.LoadIVR("b.ivr");
		expect(CX, CY, 0.5f, 0.5f, 200);
	}

	@Test
	public void stopEndsTheAnimationAndStartRestoresTheInitialView() throws Exception
	{
		open("file=p.ivr", "autospin=10", "initialView=0,90,50");
		// The spin starts from yaw 90, u 0.25; u past 0.27 shows it has moved.
		waitFor("turning", () -> uv(CX, CY)[0] > 0.27f);
		applet.stop();
		Thread.sleep(100);
		float stopped = uv(CX, CY)[0];
		Thread.sleep(400);
		assertEquals(stopped, uv(CX, CY)[0], 0.005f);
		// start brings back the initialView's yaw 90 instead of this 200.
		applet.SetView(0, 200, 50, 0);
		applet.start();
		expect(CX, CY, 0.25f, 0.5f, 0);
		waitFor("turning again", () -> uv(CX, CY)[0] > 0.27f);
	}

	// The rules: .ivr file and error messages

	@Test
	public void ivrFileGivesTheLimitsAndAnUnknownTypeIsASphere() throws Exception
	{
		ivr("l.ivr", "url \"p.png\"\ntype PLANE\nvFov -0.5 0.5\nhFov 0 3\n");
		open("file=l.ivr", "autospin=0");
		// the image spans 1 radian high and 3 wide
		expect(CX, CY, 0.5f, 0.5f, 0);
		// The top edge, 25 degrees or 0.436 radian up, over a 1 radian span gives v = 0.5 - 0.436
		// = 0.064; the left edge, 0.611 radian off over 3, gives u = 0.5 - 0.204 = 0.296.
		expect(CX, 0, 0.5f, 0.066f, 0);
		expect(0, CY, 0.297f, 0.5f, 0);
	}

	@Test
	public void errorMessagesForAMissingOrBadIvrFileAndAMissingImage() throws Exception
	{
		// A vFov with a non-number makes the file unreadable, with the same message as a missing
		// file.
		ivr("bad.ivr", "url \"p.png\"\ntype SPHERE\nvFov -0.5 x\n");
		ivr("gone.ivr", "url \"gone.png\"\n" + SPHERE);
		String cases[][] = { { "file=none.ivr", "Could not load the ivr file." }, { "file=bad.ivr", "Could not load the ivr file." },
			{ "file=gone.ivr", "Could not load the panoramic image." } };
		for (String[] c : cases)
		{
			open(c[0]);
			// the message is centred on the view's middle line
			int left = CX - view.getFontMetrics(view.getFont()).stringWidth(c[1]) / 2;
			waitFor(c[1], () -> {
				// A strip 9 pixels tall ending on the middle line, left half only; & 0xff is the
				// blue channel, and the first dark column must lie within 2 pixels of where
				// centred text starts.
				BufferedImage shot = robot.createScreenCapture(new Rectangle(screen(0, CY - 8), new Dimension(CX, 9)));
				for (int x = 0; x < CX; x++)
					for (int y = 0; y < 9; y++)
						if ((shot.getRGB(x, y) & 0xff) < 128) return Math.abs(x - left) <= 2;
				return false;
			});
			close();
		}
	}

	// Helpers

	/** writes the colour-coded panorama: red = column, green = row, blue as given or, when negative, noise */
	private File image(String name, int blue) throws IOException
	{
		// Fixed seed, so the noise is the same on every run.
		Random random = new Random(1);
		BufferedImage image = new BufferedImage(512, 256, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 256; y++)
			for (int x = 0; x < 512; x++)
				image.setRGB(x, y, new Color(x * 255 / 511, y, blue < 0 ? random.nextInt(256) : blue).getRGB());
		File file = new File(dir.getRoot(), name);
		ImageIO.write(image, "png", file);
		return file;
	}

	private File ivr(String name, String text) throws IOException
	{
		return Files.writeString(new File(dir.getRoot(), name).toPath(), text).toFile();
	}

	private void open(String... params) throws Exception
	{
		open(dir.getRoot().toURI().toURL(), params);
	}

	/** puts the applet on a page at base with the given name=value parameters, as a browser does */
	private void open(URL base, String... params) throws Exception
	{
		// p.png and p.ivr are written once per test folder and shared by most tests.
		if (!new File(dir.getRoot(), "p.png").exists())
		{
			image("p.png", 0);
			ivr("p.ivr", "url \"p.png\"\n" + SPHERE);
		}
		// Reset so a status from an applet opened earlier cannot satisfy a wait.
		status = null;
		applet = new pano();
		// The stub is set before init, since Applet.getParameter reads through it.
		applet.setStub(new Page(base, params));
		applet.init();
		applet.start();
		frame = new Frame();
		applet.setPreferredSize(new Dimension(W, H));
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		// The applet's first child is what draws and takes the events.
		view = applet.getComponent(0);
		waitFor("shown", () -> view.isShowing());
	}

	private Point screen(int x, int y)
	{
		Point at = view.getLocationOnScreen();
		return new Point(at.x + x, at.y + y);
	}

	private Color colour(int x, int y)
	{
		Point at = screen(x, y);
		return robot.getPixelColor(at.x, at.y);
	}

	/** where the view shows the coded panorama at x, y: u and v, and the blue value */
	private float[] uv(int x, int y)
	{
		Color colour = colour(x, y);
		// Blue stays as 0..255, not scaled, so it compares directly with image's blue argument.
		return new float[] { colour.getRed() / 255f, colour.getGreen() / 255f, colour.getBlue() };
	}

	/** waits until x, y shows u, v (any u when negative) of the panorama whose blue is given (any when negative) */
	private void expect(int x, int y, float u, float v, int blue)
	{
		// Keeps the last reading for the failure message; an array gives the lambda a final
		// holder.
		float last[][] = new float[1][];
		try
		{
			waitFor("", () -> {
				last[0] = uv(x, y);
				// u is compared around the circle: 0.99 against 0 gives min(0.99, 0.01), which
				// passes.
				return (u < 0 || Math.min(Math.abs(last[0][0] - u), 1 - Math.abs(last[0][0] - u)) < 0.015f)
					&& Math.abs(last[0][1] - v) < 0.015f && (blue < 0 || last[0][2] == blue);
			});
		}
		catch (AssertionError e)
		{
			// waitFor's timeout is an AssertionError, replaced here by one that says what was
			// seen.
			fail("at " + x + "," + y + " expected " + u + " " + v + " " + blue + " but saw " + last[0][0] + " " + last[0][1] + " " + last[0][2]);
		}
	}

	private boolean red(int x, int y)
	{
		return colour(x, y).equals(Color.red);
	}

	/** u from the left edge to the right edge on the middle line */
	private float span()
	{
		// Positive while the view covers less than a full turn and does not cross u = 0.
		return uv(W - 1, CY)[0] - uv(0, CY)[0];
	}

	private void mouse(int id, int x, int y, int modifiers)
	{
		// Click count 1 and no popup trigger.
		view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), modifiers, x, y, 1, false));
	}

	/** holds a key down for 300 ms */
	private void hold(int code, char key) throws InterruptedException
	{
		view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, key));
		Thread.sleep(300);
		view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, key));
		// The pause after release lets the view settle before the next reading.
		Thread.sleep(100);
	}

	private void waitFor(String what, BooleanSupplier condition)
	{
		// The condition is tried before the deadline is checked, so it runs at least once.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				// waitFor declares no checked exceptions, so an interruption is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	/** serves the folder over HTTP; name is sent slowly, in ten parts each after a wait of ms */
	private URL serve(String name, int ms) throws IOException
	{
		// Port 0 takes any free loopback port; the port given goes into the returned URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// The request path is resolved inside the test folder, so names relative to page.html
			// fetch its files.
			File file = new File(dir.getRoot(), exchange.getRequestURI().getPath());
			byte data[] = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int part = 0; part < 10; part++)
				{
					if (file.getName().equals(name)) Thread.sleep(ms);
					// Both bounds use one formula, so the parts tile the data: for 1005 bytes they
					// start at 0, 100, 201 and so on, and the last ends at 1005.
					out.write(data, part * data.length / 10, (part + 1) * data.length / 10 - part * data.length / 10);
					out.flush();
				}
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag; the response is left short.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		// page.html is never fetched by the test; it serves as the base that relative names
		// resolve against.
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html");
	}

	/** the page the applet sits on: PanoStub with its parameters, recording what the applet asks the browser to show */
	private class Page extends PanoStub
	{
		Page(URL base, String... nameValues)
		{
			super(base, nameValues);
		}

		/**
		 * Records every status, where PanoStub prints only changes.
		 */
		public void showStatus(String text) { status = text; }
		public void showDocument(URL url) { documents.add(url.toString()); }
		public void showDocument(URL url, String target) { documents.add(url + " " + target); }
	}
}
