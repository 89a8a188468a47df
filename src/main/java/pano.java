import BribeDex.PanoramaView;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.net.URL;

/** pano
 *	applet entry class
 *	Extends Applet, and can be run as a Java(TM) applet or application.
 *	<p>As a Java(TM) applet:
 *	<ol>
 *	<li>interprets applet parameters
 *	<li>loads the panorama viewer
 *	</ol>
 *	<p>As a Java(TM) application:
 *	<ol>
 *	<li>instantiates itself into a Frame when 'main' is called
 *	</ol>
 */
public class pano extends Applet
{
	/** copyright notice */
	public static final String COPYRIGHT = "\u00a91997 Example Panorama Co. All rights reserved.";

	private static final int		MAXTOKLEN = 128;

	private PanoramaView	view;
	private int		autospin;
	private float	vFovMin, vFovMax, hFovMin, hFovMax;
	private float	initialYaw, initialPitch, initialZoom;
	private byte	buf[];

		/**
		 *	exits the program when the window is destroyed.
		 */
	public boolean handleEvent(Event event)
	{
		// System.exit ends the whole Java VM, not just this window.
		if (event.id == Event.WINDOW_DESTROY) System.exit(0);
		return super.handleEvent(event);
	}


		/**
		 *	called by the web browser to initialize the applet.
		 */
	public void init()
	{
		/** check for double initialization */
		if (view != null)
		{
        	// view is created by LayoutApplet, so non-null means init already ran; a repeat call
        	// keeps the existing viewer and settings.
        	return;
    	}

    	// GetString and the scan in LoadIVR share this buffer, so a token is cut at MAXTOKLEN
    	// bytes.
    	buf = new byte[MAXTOKLEN];

    	// This must come first because it creates view, which every later step in init writes to.
    	LayoutApplet();

    		/** if autospin is specified then use the value, else the default value is 5 */
    	autospin = 5;
    	// A missing parameter gives null and parseInt throws, so both absent and non-numeric
    	// values fall back to 5.
    	try {
    		autospin = Integer.parseInt(getParameter("autospin"));
    	}
    	catch (Exception e) {
    		autospin = 5;
		}
    	view.SetAutospin(autospin);

    		/** get the minimum zoom setting */
    	float minZoom;
	   	try {
	    	minZoom = Float.valueOf(getParameter("minZoomAngle")).floatValue();
    	}
    	catch (Exception e) {
        	minZoom = 20.0F;
    	}
    	// Convert degrees to radians; the default 20 becomes about 0.349.
    	minZoom = minZoom * (float)Math.PI / 180.0F;
    	view.SetMinZoom(minZoom, true);

    	LoadIVR(getParameter("file"));

		// The default pitch comes from the hFov range, so this has to follow LoadIVR.
		PrepInitialView();

		LoadHotspots();
	}

	private void LayoutApplet()
	{
		boolean useImage, useForeground;
		int left, top, width, height;

    	setLayout(new BorderLayout());

    	width = height = left = top = 0;
    	useImage = false;
    	String imageName = getParameter("backgroundImage");
    	if (imageName != null)
    	{
    		useImage = true;
    		try {
    			left = Integer.parseInt(getParameter("leftMargin"));
    			top = Integer.parseInt(getParameter("topMargin"));
    			width = Integer.parseInt(getParameter("displayWidth"));
    			height = Integer.parseInt(getParameter("displayHeight"));
    		}
    		catch (Exception e) {
    			width = height = 0;
    		}

    		// A background image is used only with a positive display size; a missing or
    		// non-numeric margin or size counts as none. Otherwise the viewer gets a null image name.
    		if ((width < 1) || (height< 1)) useImage = false;
    	}

    	if (!useImage) imageName = null;

    	useForeground = false;
    	String foregroundFrame = getParameter("foregroundFrame");
    	// Any value other than "true" (case ignored) leaves the foreground off.
    	if ((foregroundFrame != null) && (foregroundFrame.equalsIgnoreCase("true")))
    	{
    		useForeground = true;
    	}

    	String altImage = getParameter("altImage");

    	view = new PanoramaView(getDocumentBase(), getAppletContext(), imageName, left, top, width, height, useForeground, altImage);
    	add("Center", view);
	}


		/**
		 *	loads the ivr file
		 *	@param file the applet parameter file name
		 */
	public void LoadIVR(String file)
	{
		DataInputStream		dIn;
		URL					url;
		String				name, token, imageName;
		int					imageType;

		// force defaults in case of error
		imageType = PanoramaView.PROJECTION_EQUIRECT;
    	// Defaults are in radians: vertical -π/2 to π/2, horizontal 0 to 0.
    	vFovMin = (float)-Math.PI / 2.0F;
    	vFovMax = (float)Math.PI / 2.0F;
    	hFovMin = 0.0F;
    	hFovMax = 0.0F;
		dIn = null;

		try {

			url = new URL(getDocumentBase(), file);
			// Bytes slide through buf[0..4] until they read 'url "'.
			// With no match, readByte hits end of file and the catch below applies the defaults.
			dIn = new DataInputStream(url.openStream());

				// search until find 'url "'
			while ((buf[0] != 'u') || (buf[1] != 'r') || (buf[2] != 'l') || (buf[3] != ' ') || (buf[4] != '"'))
			{
				buf[0] = buf[1];
				buf[1] = buf[2];
				buf[2] = buf[3];
				buf[3] = buf[4];
				buf[4] = dIn.readByte();
			}

				// get the image file name
			imageName = GetString(dIn, false);

				// keep looping reading names and values until end of file
				try {
					// Only end of file ends this loop, and that is its normal exit.
					while (true)
					{
						// An unrecognised name is dropped one token at a time, so its values are
						// read next as names.
						name = GetString(dIn, false);

						if (name.equalsIgnoreCase("type"))
						{
							token = GetString(dIn, false);
							if (token.equalsIgnoreCase("SPHERE")) imageType = PanoramaView.PROJECTION_EQUIRECT;
							else if (token.equalsIgnoreCase("CYLINDER")) imageType = PanoramaView.PROJECTION_CYLINDRICAL;
							else if (token.equalsIgnoreCase("CUBE")) imageType = PanoramaView.PROJECTION_CUBE;
							else imageType = PanoramaView.PROJECTION_EQUIRECT;
						}
						else if (name.equalsIgnoreCase("vFov"))
						{
							token = GetString(dIn, false);
							// Field of view values are stored as read, with no degree conversion,
							// unlike initialView.
							vFovMin = Float.valueOf(token).floatValue();

							token = GetString(dIn, false);
							vFovMax = Float.valueOf(token).floatValue();
						}
						else if (name.equalsIgnoreCase("hFov"))
						{
							token = GetString(dIn, false);
							hFovMin = Float.valueOf(token).floatValue();

							token = GetString(dIn, false);
							hFovMax = Float.valueOf(token).floatValue();
						}
					}
				}
				catch (EOFException e)
				{
				}
		}
		catch (Exception e)
		{
			// Any other failure, including a bad number, discards everything read, image name
			// included.
			imageName = null;
			imageType = PanoramaView.PROJECTION_EQUIRECT;
	    	vFovMin = (float)-Math.PI / 2.0F;
	    	vFovMax = (float)Math.PI / 2.0F;
	    	hFovMin = 0.0F;
	    	hFovMax = 0.0F;
		}
		finally
		{
			// The file is read to its end or given up, so it is closed either way.
			try {
				if (dIn != null) dIn.close();
			}
			catch (IOException e) {
			}
		}
		view.SetParams(imageName, imageType, vFovMin, vFovMax, hFovMin, hFovMax);
	}


	private void PrepInitialView()
	{
		String				s, str;
		StringBufferInputStream in;
	    DataInputStream 	dIn;
	    float[] 			orientation = new float[3];

		initialYaw = 0.0F;
		// Default pitch is π when the horizontal range is under 0.001, otherwise half its span.
		if ((hFovMax - hFovMin) < 0.001F)
		{
			initialPitch = (float)Math.PI;
		}
		else
		{
			initialPitch = 0.5F * (hFovMax - hFovMin);
		}
		// 0.87266463 rad is 50 degrees (50 × π / 180).
		initialZoom = 0.87266463F;

		// check initial view parameter
		s = getParameter("initialView");
		if (s != null)
		{
			in = new StringBufferInputStream(s);
	   		dIn = new DataInputStream(in);

	   		try
	   		{
				// initialView holds yaw, pitch and zoom in degrees, separated by spaces, commas,
				// quotes or '=', e.g. "90,0,50".
				s = GetString(dIn, false);
				initialYaw = Float.valueOf(s).floatValue() * (float)Math.PI / 180.0F;
				s = GetString(dIn, false);
				initialPitch = Float.valueOf(s).floatValue() * (float)Math.PI / 180.0F;
				s = GetString(dIn, false);
				initialZoom = Float.valueOf(s).floatValue() * (float)Math.PI / 180.0F;
			}
			catch(Exception e)
			{
				// A bad value resets all three, not only the one that failed.
				initialYaw = 0.0F;
				if (hFovMin == hFovMax)
				{
					initialPitch = (float)Math.PI;
				}
				else
				{
					initialPitch = 0.5F * (hFovMax - hFovMin);
				}
				initialZoom = 0.87266463F;
			}
		}

		// check document base
		str = getDocumentBase().toString();
		// A query on the page URL overrides the initialView parameter, since it is read
		// afterwards.
		if (str != null)
		{
			in = new StringBufferInputStream(str);
	   		dIn = new DataInputStream(in);

			// keep the current view in case the query can't be parsed
			float savedPitch = initialPitch;
			float savedYaw = initialYaw;
			float savedZoom = initialZoom;

	   		try
	   		{
			   	// skip until find a '?' character
				byte b = '.';
				// b starts as '.' only so the loop runs. With no '?', readByte hits end
				// of data and the saved view is kept.
				while (b != '?')
				{
					b = dIn.readByte();
				}

				// check for initialView keyword
				s = GetString(dIn, false);
				// This expects e.g. "?initialView=90,0,50" in degrees; any other first key leaves
				// the view unchanged.
				if (s.equalsIgnoreCase("initialView"))
				{
					// get orientation of view
					s = GetString(dIn, false);
					initialYaw = Float.valueOf(s).floatValue() * (float)Math.PI / 180.0F;
					s = GetString(dIn, false);
					initialPitch = Float.valueOf(s).floatValue() * (float)Math.PI / 180.0F;
					s = GetString(dIn, false);
					initialZoom = Float.valueOf(s).floatValue() * (float)Math.PI / 180.0F;
				}
			}
			catch(Exception e)
			{
				initialPitch = savedPitch;
				initialYaw = savedYaw;
				initialZoom = savedZoom;
			}
		}

		orientation[0] = initialYaw;
		orientation[1] = initialPitch;
		orientation[2] = 0.0F;
	    view.SetZoom(initialZoom);
	    view.SetOrientation(orientation);
	    view.SetZoom(initialZoom);
	}

	private void LoadHotspots()
	{
		int					idx;
		float				xMin, yMin, xMax, yMax;
		String				name, sUrl, sTarget, sStatusText;
		StringBufferInputStream in;
		DataInputStream		dIn;

		// This reads hotspot1, hotspot2, ... and stops at the first missing number, so a gap hides
		// all later ones.
		for (idx = 1; true; idx++)
		{
			name = "hotspot";
			name += String.valueOf(idx);

			// check applet parameter
			String data = getParameter(name);
			if (data == null)
		        {
		          return;
                        }

			in = new StringBufferInputStream(data);
	   		dIn = new DataInputStream(in);

	   		// A malformed entry is skipped but still uses up its index.
	   		try
	   		{
				sTarget = null;
				sUrl = null;
				sStatusText = null;

				// The format is xMin yMin xMax yMax, status text, then an optional URL and target.
				sUrl = GetString(dIn, false);
				xMin = Float.valueOf(sUrl).floatValue();
				sUrl = GetString(dIn, false);
				yMin = Float.valueOf(sUrl).floatValue();
				sUrl = GetString(dIn, false);
				xMax = Float.valueOf(sUrl).floatValue();
				sUrl = GetString(dIn, false);
				yMax = Float.valueOf(sUrl).floatValue();
				// Read with spacesOkay, only whitespace ends this token: quotes, commas and '='
				// become part of the text, and a space cuts it short.
				sStatusText = GetString(dIn, true);

				try
				{
					// Running out of data here just means no URL; the same holds for the target
					// below.
					sUrl = GetString(dIn, false);
				}
				catch(Exception e)
				{
					sUrl = null;
				}

				try
				{
					sTarget = GetString(dIn, false);
				}
				catch(Exception e)
				{
					sTarget = null;
				}

				// Hotspot indexes are zero-based here: hotspot1 becomes 0.
				view.AddHotspot(idx-1, xMin, yMin, xMax, yMax, sStatusText, sUrl, sTarget);
			}
			catch(Exception e)
			{
			}
		}
	}

		/**
		 *	called by the web browser to start running the applet.
		 *	@see #main
		 */
	public void start()
	{
		float[] orientation = new float[3];

		orientation[0] = initialYaw;
		orientation[1] = initialPitch;
		orientation[2] = 0.0F;

		// This runs on every browser start, so returning to the page restores the initial autospin
		// and view, discarding any SetView changes.
		view.SetAutospin(autospin);
	    view.SetZoom(initialZoom);
	    view.SetOrientation(orientation);
	    view.SetZoom(initialZoom);

		view.start();
	}


		/** called by the web browser to tell the applet to stop running.
		 *	@see #init
		 */
    public void stop()
    {
        view.stop();
    }


		/**
		* 	set the view orientation.
		*
		*	angles are given in degrees, duration in milliseconds
		*	if duration less than 1 take the desired orientation immediately
		*/
	public void SetView(float yaw, float pitch, float zoom, long duration)
	{
		float[] orientation = new float[3];
		float[] currentOrientation = new float[3];
		long					startTime, endTime;
	    float					lapseRatio, currentZoom, stepZoom;
	    float 					currentYaw, currentPitch, degToRad;

		// Before init there is no viewer, so calls are ignored.
		if (view == null) return;

			/* disable autospin */
        view.SetAutospin(0);

			/* disable minimum zoom */
        float minZoom = view.GetMinZoom();
        // Minimum zoom is lifted so the target can go below it. It is put back at the end, but
        // autospin stays off.
        view.SetMinZoom(0.0F, false);

   		degToRad = (float)Math.PI / 180.0F;
   		yaw *= degToRad;
        pitch *= degToRad;
        zoom *= degToRad;

        // Angles and zoom are now radians; a duration under 1 ms jumps straight to the target.
        if (duration < 1)
        {
        	orientation[0] = yaw;
        	orientation[1] = pitch;
        	orientation[2] = 0.0F;
    		view.SetOrientation(orientation);
			view.SetZoom(zoom);
			view.ShowPano();
        }
        else
        {
        		/* transform the view smoothly */
        	view.GetOrientation(currentOrientation);
	        currentYaw = currentOrientation[0];
	    	currentPitch = currentOrientation[1];
    		currentZoom = view.GetZoom();
    		startTime = System.currentTimeMillis();
    		endTime = startTime;
    		// This blocks the caller for about duration ms, drawing each step.
    		do
    		{
    			// Linear blend: with duration 1000 and 250 ms elapsed, the ratio is 0.25 and each
    			// value moves a quarter of the way. The first pass draws the current view at ratio
    			// 0.
    			lapseRatio = (float)(endTime - startTime) / duration;
    			currentOrientation[0] = currentYaw + (lapseRatio * (yaw - currentYaw));
    			currentOrientation[1] = currentPitch + (lapseRatio * (pitch - currentPitch));
    			currentOrientation[2] = 0.0F;

    			stepZoom = currentZoom + (lapseRatio * (zoom - currentZoom));

    			view.SetOrientation(currentOrientation);
				view.SetZoom(stepZoom);

				view.ShowPano();

	    		endTime = System.currentTimeMillis();
    		}
    		while ((endTime - startTime) < duration);

        	// The loop exits before the ratio reaches 1, so the exact target is set here.
        	orientation[0] = yaw;
        	orientation[1] = pitch;
        	orientation[2] = 0.0F;
    		view.SetOrientation(orientation);
			view.SetZoom(zoom);

			view.ShowPano();
        }

			/* re-apply the minimum zoom */
        view.SetMinZoom(minZoom, false);
	}

	/**
	 * Reads one token. When spacesOkay is false, space, tab, CR, LF, '"', ',' and '=' all separate
	 * tokens; when true, only whitespace does. Leading separators are skipped and the closing one
	 * is consumed. EOFException escapes if data ends before a token starts.
	 */
	private String GetString(DataInputStream dIn, boolean spacesOkay) throws EOFException, IOException
	{
		int		idx;

			// skip whitespace and separators
		do
		{
			buf[0] = dIn.readByte();
		}
		while (spacesOkay ?
			((buf[0] == ' ') || (buf[0] == '\t') || (buf[0] == '\r') || (buf[0] == '\n')) :
			((buf[0] == '"') || (buf[0] == ',') || (buf[0] == '=') || (buf[0] == ' ') || (buf[0] == '\t') || (buf[0] == '\r') || (buf[0] == '\n')));

			// copy the string; a read error or a full buffer ends the token
		idx = 0;
		// End of data inside a token still returns the bytes read so far.
		while (spacesOkay ?
			((buf[idx] != ' ') && (buf[idx] != '\t') && (buf[idx] != '\r') && (buf[idx] != '\n')) :
			((buf[idx] != '"') && (buf[idx] != ',') && (buf[idx] != '=') && (buf[idx] != ' ') && (buf[idx] != '\t') && (buf[idx] != '\r') && (buf[idx] != '\n')))
		{
			idx++;
			try {
				buf[idx] = dIn.readByte();
			}
			catch (Exception e)
			{
				break;
			}
		}

			// nothing was read
		if (idx == 0) return null;

			// copy the token into a string
		byte[] bytes = new byte[idx];
		idx--;
		while (idx >= 0)
		{
			bytes[idx] = buf[idx];
			idx--;
		}
		// The hibyte constructor makes each byte the char of the same value, 0-255.
		return new String(bytes, 0);
	}


		/**
		 *	when pano is run as a java application it creates a frame and instantiates
		 *	itself into it.
		 */
	public static void main(String s[]) throws IOException
	{
		Frame 					f;
		pano 					applet;

		f = new Frame("Panoramic Player");
    	applet = new pano();
    	// The command line gives the parameters, and the current directory is the document base.
    	applet.setStub(new PanoStub(new File("").getAbsoluteFile().toURI().toURL(), s));
        applet.init();
        applet.start();

		f.add("Center", applet);
		// The Frame's close goes to the applet's handleEvent, which ends the program.
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { applet.handleEvent(new Event(f, Event.WINDOW_DESTROY, null)); }
		});
		f.resize(300, 200);
		f.show();
	}
}
