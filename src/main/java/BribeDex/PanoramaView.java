package BribeDex;

import java.applet.AppletContext;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

//
//	PanoramaView.java
//

public class PanoramaView extends Canvas implements Runnable 
{	
	// Projection types
	//

	public static final int PROJECTION_EQUIRECT		= 1;
	public static final int PROJECTION_CYLINDRICAL 	= 2;
	public static final int PROJECTION_CUBE			= 3;
	
	// Control flags
	//

	private static final int FLAG_YAW				= 1;
	private static final int FLAG_PITCH				= 2;
	private static final int FLAG_ZOOM				= 4;
	private static final int FLAG_ROLL				= 8;

	// Limit on number of hotspots
	//

	private static final int SHOW_HOTSPOT_LIMIT		= 64;

	// Milliseconds per screen (animation) frame
	//

	private static final int FRAME_MS				= 50;

	// Text string
	//

	public static final String COPYRIGHT 			= "\u00a91997 Sample Vision Ltd. All rights reserved.";
			
	// Things we get from the creator
	//

	private URL									baseUrl;			// Document base url
	private String								errorTitle;			// Error message heading
	private String								errorDetail;		// Error message details
	private AppletContext						appletContext;		// Applet context

	// Animation thread
	//

	private Thread								animationThread;	// The animation/event thread

	// Display buffer
	//

	private PixelBuffer							buffer;				// Output image buffer
	private Image								backBuffer;			// Blit output here (for flicker-free drawing)
	
	// Flags
	//

	private boolean								macOs;				// We're on a mac
	private boolean								showSplash;			// Next paint flag for showing the splash screen
	private boolean								needsRedraw;		// Redraw on the next animation frame

	// Pano state
	//

	private String								panoFileName;		// File name of pano image
	private Image								panoImage;			// Incoming pano image
	private int									panoWidth;			// Pano width in pixels
	private int									panoHeight;			// Pano height in pixels
	private int									panoPixels[];		// Memory buffer for latest pano

	// Background image
	//

	private Image								backgroundImage;	// Optional background image
	private Image								overlayImage;		// Optional overlay image
	private int									viewX;				// X offset on screen
	private int									viewY;				// Y offset
	private int									viewWidth;			// Width of viewing window
	private int									viewHeight;			// Height of viewing window
	private boolean								foregroundFrame;	// Draw the background image over the view

	// Loading pano
	//

	private boolean								panoLoading;		// True when waiting for pano load
	private MediaTracker						tracker;			// Load monitoring

	// Hotspots
	//

	private Hotspot								hotspots[];			// Array of hotspot objects

	// Keyboard and mouse state
	//

	private boolean								dragging;			// True while user is dragging on screen
	private boolean 							leftArrowHeld;		// True while left arrow key is held
	private boolean 							rightArrowHeld;		// True while right arrow key is held
	private boolean 							upArrowHeld;		// True while up arrow key is held
	private boolean 							downArrowHeld;		// True while down arrow key is held
	private boolean 							shiftHeld;			// True while shift key is held
	private boolean 							ctrlHeld;			// True while ctrl key is held
	private boolean								keyAHeld;			// True while A key is held
	private boolean								keyZHeld;			// True while Z key is held
	private boolean								keyKHeld;			// True while K key is held
	private boolean								keyLHeld;			// True while L key is held
	private boolean								spaceHeld;			// True while Space key is held
	private boolean								keyHHeld;			// True while H key is held
	private int									dragStartX;			// Screen X before drag
	private int									dragStartY;			// Screen Y before drag
	private int									mouseX;				// Current mouse x, y
	private int									mouseY;
	private boolean								hoverHotspot;		// True when cursor is over a hotspot

	// Misc stuff
	//

	private float								orientationTemp[];	// Used for scratch in orientation manipulations
	private int									projection; 		// Projection type
	private float								pitchMin; 			// Range of view
	private float								pitchMax;
	private float								yawMin;
	private float								yawMax;
	private int									autoSpin;			// Rotate automatically, if non-zero
			
	// Rendering basics
	//

	private float								pitch;				// View center latitude (0 = horizontal)
	private float								yaw;				// View center longitude
	private float								roll;				// View rotation
	private float								zoom;				// View angle (FOV)
	private float								minZoom;			// Zoom limit
	private int									gridRows;			// Grid definition
	private int									gridCols;
	private float								grid[][][];			//  x  y  z  u  v  xi yi zi
	private MatrixState						quad;				//  x  y  u	 v
	private float								halfWidth;			// Half-size of output image
	private float								halfHeight;

	// Scratch for rasterization
	//

	private float								edgeLeft[];			//  x  u  v
	private float								edgeRight[];		//  x  u  v
	private float								edgeLeftStep[];		//  x  u  v
	private float								edgeRightStep[];	//  x  u  v
	private float								spanStart[];		//  x  u  v
	private float								spanStep[];			//  x  u  v
	
	// Hotspot display size
	//

	private static final int					HOTSPOT_RADIUS				= 8;

	// Splash screen data
	//

	private static final int					SPLASH_PALETTE[] = { 0xffffffff, 0xffdedede, 0xff7b7b7b, 0xff212121, 0xffadadad,
			 						 0xff9c9c9c, 0xffe73129, 0xff000000 };
	private static final int					SPLASH_LENGTH = 1489;
	private static final byte					SPLASH_DATA[] = {
		120, 120, 120, 120, 120, 120, 120, 120, 120, 24, -111, -72, -119, 120, 64, -118,
		-101, -88, -101, -118, -119, -101, -118, -104, -119, -101, -116, -69, -118, -56, -119, -118, -77, -115,
		-119, -112, -106, -116, -104, -119, -118, -85, -116, -120, -45, -119, -93, -104, -118, -101, -119, -116,
		-69, -118, -119, -112, -119, -69, -118, -80, -118, -105, -117, -96, -119, -117, -105, -117, -120, -118, -97,
		-116, -112, -118, -105, -117, -120, -117, -89, -117, -113, -118, -48, -117, -97, -109, -105, -117, -120,
		-119, -106, -116, -112, -115, -65, -118, -119, -49, -117, -119, -117, -105, -117, -104, -118, -97, -119,
		-115, -97, -117, -118, -117, -97, -119, -120, -116, -65, -118, -80, -118, -97, -88, -97, -117, -120, -119,
		-97, -117, -120, -119, -97, -119, -120, -117, -105, -118, -16, -117, -105, -118, -112, -117, -105, -116,
		-120, -116, -115, -119, -120, -116, -97, -117, -115, -116, -115, -110, -120, -100, -117, -105, -117, -100,
		-120, -117, -105, -117, -104, -118, -97, -119, -115, -97, -118, -120, -119, -97, -118, -120, -116, -97,
		-118, -48, -118, -105, -117, -119, -96, -97, -117, -112, -118, -97, -119, -116, -105, -118, -120, -119,
		-117, -105, -117, -102, -119, -48, -117, -105, -117, -120, -116, -97, -119, -115, -98, -120, -118, -105,
		-117, -119, -96, -119, -96, -117, -105, -118, -104, -119, -117, -105, -117, -104, -118, -97, -119, -116,
		-97, -118, -116, -118, -97, -116, -120, -119, -97, -117, -102, -119, -80, -118, -97, -96, -119, -117, -105,
		-117, -112, -116, -97, -110, -105, -116, -112, -117, -73, -116, -48, -117, -65, -118, -120, -115, -98, -120,
		-117, -105, -117, -48, -117, -105, -117, -96, -117, -105, -117, -104, -118, -97, -119, -115, -57, -118,
		-112, -116, -65, -116, -80, -118, -105, -117, -88, -97, -118, -104, -117, -81, -118, -112, -119, -117, -105,
		-117, -100, -119, -48, -117, -105, -101, -118, -115, -112, -115, -106, -118, -120, -118, -97, -119, -96,
		-119, -96, -117, -105, -118, -96, -97, -117, -119, -112, -117, -97, -119, -115, -97, -118, -116, -117, -105,
		-117, -112, -116, -97, -117, -100, -119, -80, -118, -97, -94, -119, -117, -105, -117, -104, -119, -81, -116,
		-104, -97, -118, -119, -108, -119, -48, -117, -105, -118, -80, -115, -98, -120, -116, -89, -102, -117, -118,
		-96, -117, -105, -117, -96, -118, -97, -117, -118, -117, -97, -117, -120, -115, -97, -118, -120, -119, -97,
		-118, -120, -119, -97, -118, -119, -108, -119, -88, -119, -118, -65, -119, -97, -117, -96, -118, -97, -118,
		-96, -117, -73, -118, -48, -117, -105, -117, -80, -118, -98, -112, -116, -117, -73, -117, -96, -117, -105,
		-117, -88, -117, -65, -117, -119, -120, -115, -97, -118, -112, -118, -97, -108, -65, -118, -80, -118, -117,
		-118, -117, -118, -109, -118, -119, -110, -117, -118, -96, -119, -118, -109, -119, -104, -119, -118, -117,
		-118, -109, -118, -117, -118, -48, -110, -117, -118, -80, -116, -106, -115, -104, -119, -118, -93, -118,
		-119, -96, -110, -117, -118, -80, -116, -118, -101, -118, -115, -104, -116, -101, -116, -112, -119, -118,
		-109, -115, -119, -118, -117, -118, -109, -118, -117, -118, -8, -119, -64, -119, 80, -119, 120, 120, 120,
		120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120,
		120, 120, 120, 120, 120, 120, 120, 120, 120, 24, -115, -118, -115, -119, -104, -118, -119, -120, -119, -118,
		-115, -112, -119, -118, -115, -120, -116, -99, -116, -104, -115, -119, -104, -115, -116, -32, -119, -102,
		-119, -120, -116, -115, -80, -119, 16, -116, -110, -116, 120, -88, -110, -115, -110, -119, -120, -118, -113,
		-119, -120, -118, -109, -115, -119, -101, -107, -97, -118, -112, -119, -113, -115, -104, -118, -115, -32,
		-116, -113, -118, -117, -113, -119, -116, -118, -88, -119, -118, -119, 0, -116, -113, -118, -109, -116, 120,
		-104, -115, -118, -99, -116, -118, -115, -117, -113, -111, -113, -108, -117, -116, -113, -120, -118, -117,
		-112, -115, -117, -96, -113, -116, -104, -118, -115, -110, -120, -118, -116, -119, -109, -118, -104, -116,
		-113, -119, -120, -113, -107, -118, -119, -118, -109, -116, -118, -113, -107, -118, -120, -110, -119, -109,
		-115, -116, -109, -116, -104, -110, -112, -116, -111, -118, -109, -116, -120, -118, -117, -110, -117, -118,
		-117, -119, 32, -118, -116, -118, -120, -119, -120, -118, -111, -117, -119, -120, -109, -118, -117, -119,
		-117, -118, -117, -118, -120, -119, -117, -116, -104, -119, -113, -116, -104, -117, -118, -116, -117, -116,
		-113, -119, -117, -118, -119, -117, -119, -112, -116, -113, -101, -120, -118, -117, -116, -117, -120, -115,
		-108, -117, -120, -118, -117, -120, -110, -116, -113, -115, -119, -113, -107, -117, -104, -117, -116, -96,
		-118, -117, -120, -118, -117, -120, -113, -118, -119, -117, -118, -119, -110, 32, -99, -110, -119, -118,
		-120, -119, -113, -119, -120, -119, -118, -109, -120, -116, -118, -109, -120, -115, -117, -88, -113, -116,
		-104, -117, -118, -120, -117, -110, -120, -109, -110, -116, -112, -116, -113, -115, -116, -119, -120, -118,
		-117, -115, -117, -104, -116, -117, -120, -118, -117, -120, -118, -117, -119, -113, -120, -119, -113, -102,
		-119, -112, -117, -115, -112, -118, -116, -110, -120, -115, -113, -119, -117, -112, -117, -118, -120, -110,
		32, -119, -118, -107, -116, -118, -115, -120, -119, -113, -119, -120, -118, -115, -110, -119, -118, -115,
		-110, -120, -117, -118, -88, -113, -118, -107, -119, -117, -118, -120, -118, -113, -116, -120, -118, -117,
		-116, -118, -104, -116, -113, -119, -104, -110, -116, -117, -116, -110, -119, -117, -119, -118, -117, -116,
		-117, -118, -116, -113, -119, -120, -117, -102, -104, -116, -113, -110, -113, -116, -115, -117, -119, -118,
		-117, -119, -117, -119, -120, -109, -119, -117, -115, -116, -115, 24, -119, -102, -115, -112, -119, -118,
		-119, -120, -115, -117, -118, -119, -120, -118, -117, -118, -119, -120, -118, -116, -96, -119, -110, -117,
		-118, -119, -115, -116, -120, -116, -118, -112, -116, -102, -104, -119, -118, -119, -104, -115, -118, -120,
		-110, -117, -111, -118, -115, -119, -102, -115, -119, -118, -112, -116, -118, -117, -116, -96, -110, -117,
		-116, -112, -118, -117, -118, -119, -120, -118, -112, -109, -110, -120, -115, -118, 120, 8, -119, -32, -119,
		120, 32, -117, -118, 120, 120, 120, 72, -111, 120, 120, 120, 120, 120, -112, -115, -118, -119, -112, -118,
		-108, -118, -80, -119, -118, -119, -88, -116, -118, -96, -111, 120, -48, -118, -119, 120, -8, -118, -113,
		-115, -112, -117, -118, -115, -117, -104, -103, -116, -118, -119, -120, -116, -111, -120, -118, -117, -111,
		-120, -116, -113, -116, -120, -108, -96, -95, -120, -116, -119, -112, -119, -116, -119, -112, -119, -116,
		-119, -120, -103, -116, -112, -111, -120, -119, -116, -104, -116, -119, -117, -116, 120, -16, -116, -117,
		-118, -117, -112, -110, -115, -117, -104, -118, -113, -117, -116, -117, -119, -118, -117, -118, -113, -119,
		-115, -113, -118, -113, -116, -118, -113, -118, -117, -118, -117, -118, -104, -115, -105, -115, -118, -109,
		-116, -115, -117, -118, -117, -120, -116, -117, -118, -117, -120, -118, -113, -109, -118, -120, -117, -115,
		-116, -109, -118, -120, -118, -117, -118, -113, -116, 120, -16, -118, -117, -116, -113, -116, -120, -117,
		-118, -115, -117, -104, -118, -117, -120, -119, -113, -119, -117, -111, -113, -116, -115, -117, -120, -117,
		-118, -119, -113, -116, -109, -118, -116, -104, -118, -113, -119, -116, -117, -116, -117, -110, -113, -118,
		-115, -120, -109, -116, -117, -116, -118, -117, -120, -119, -117, -115, -117, -120, -117, -118, -115, -113,
		-115, -117, -115, -120, -117, -116, 120, -16, -101, -113, -118, -120, -117, -118, -115, -117, -104, -110,
		-120, -116, -113, -119, -117, -111, -113, -119, -115, -117, -120, -117, -118, -119, -113, -119, -116, -118,
		-109, -119, -112, -118, -117, -120, -116, -117, -115, -118, -115, -119, -115, -117, -113, -115, -118, -117,
		-115, -118, -119, -117, -118, -120, -119, -118, -117, -118, -120, -109, -115, -118, -116, -117, -116, -120,
		-117, -116, 120, -24, -116, -113, -116, -120, -118, -117, -119, -102, -117, -104, -110, -120, -116, -117,
		-119, -102, -113, -116, -110, -120, -117, -118, -120, -113, -118, -117, -115, -118, -113, -119, -112, -118,
		-117, -120, -119, -117, -115, -118, -107, -117, -116, -117, -116, -118, -117, -116, -118, -119, -110, -112,
		-118, -113, -116, -120, -118, -117, -115, -118, -119, -118, -117, -115, -117, -119, -115, -118, 120, -40,
		-119, -116, -112, -119, -116, -119, -116, -111, -116, -104, -119, -116, -112, -115, -120, -115, -118, -115,
		-113, -111, -116, -120, -116, -119, -120, -108, -119, -107, -119, -104, -119, -116, -112, -119, -118, -115,
		-119, -120, -116, -118, -116, -112, -116, -118, -116, -120, -108, -112, -119, -116, -104, -116, -118, -116,
		-120, -119, -107, -116, -111, -115, 120, 120, -118, -101, -119, 120, 120, 120, 56, -111, 120, 120, 120, 120,
		120, 120, 120, 120, 120, 120, -80
	};	
	

	//
	//	PanoramaView constructor
	//

	public PanoramaView(URL baseUrl, AppletContext appletContext, String backgroundFile,
			int viewX, int viewY, int viewW, int viewH, boolean foregroundFrame, String overlayFile ) 
	{
		// Remember document url and applet context
		//

		this.baseUrl = baseUrl;
		this.appletContext = appletContext;
		buffer = null;

		panoImage = null;				// No pano yet
		panoPixels = null;				// No pixels
		backgroundImage = null;			// No background image
		this.foregroundFrame = false;	// Not yet, at least
		
		panoLoading = false;			// Not loading yet
		showSplash = true;				// Show the splash screen on first paint
		needsRedraw = false;
		tracker = null;					// No tracker
		
		hotspots = new Hotspot[SHOW_HOTSPOT_LIMIT];

		// If we'll use a background around our pano we'll do our drawing in
		// that coordinate system.  Otherwise we just fill the whole canvas.
		//

		if ( backgroundFile != null ) 
		{
			this.foregroundFrame = foregroundFrame;
			try
			{
				backgroundImage = Toolkit.getDefaultToolkit().getImage(new URL(baseUrl, backgroundFile));
			}
			catch ( MalformedURLException mue )
			{
				backgroundImage = null;
				this.foregroundFrame = false;
			}

			if ( backgroundImage != null )
				Toolkit.getDefaultToolkit().prepareImage( backgroundImage, 1, 1, this );
				
			this.viewX = viewX;
			this.viewY = viewY;
			this.viewWidth = viewW;
			this.viewHeight = viewH;
		}
		else 
		{
			// If we just fill the whole area, the buffer size is taken from
			// the canvas bounds once we're displayed.
			//

			this.viewY = 0;
			this.viewX = 0;
			// Placeholder size; paint replaces the buffer with one sized to the canvas.
			this.viewHeight = 32;
			this.viewWidth = 32;
			this.foregroundFrame = false;
		}
		
		if ( overlayFile != null ) 
		{
			try
			{
				overlayImage = Toolkit.getDefaultToolkit().getImage(new URL(baseUrl, overlayFile));
			}
			catch ( MalformedURLException mue )
			{
				overlayImage = null;
			}

			try
			{
				if ( overlayImage != null )
					Toolkit.getDefaultToolkit().prepareImage( overlayImage, 1, 1, this );
			}
			catch ( Exception e )
			{
				if ( errorTitle == null ) {
					errorTitle = "Not enough memory to display the panorama.";
					errorDetail = null;
					repaint();
				}
			}
		}
		
		// User interaction state
		//

		dragging = false;
		// Off-canvas start, so DestToSource reports -1 and no hotspot is hovered before the mouse
		// moves.
		mouseX = mouseY = -1000;

		hoverHotspot = false;
		rightArrowHeld = false;
		leftArrowHeld = false;
		upArrowHeld = false;
		downArrowHeld = false;
		shiftHeld = ctrlHeld = false;
		keyAHeld = keyZHeld = keyKHeld = keyLHeld = spaceHeld = keyHHeld = false;
		
		// Rendering scratch
		//

		orientationTemp = new float[3];
		quad = new MatrixState();

		// Rasterizing scratch
		//

		edgeLeft = new float[3];
		edgeRight = new float[3];
		edgeLeftStep = new float[3];
		edgeRightStep = new float[3];
		spanStart = new float[3];
		spanStep = new float[3];

		// Initialize view state
		//

		pitch = 0;
		// Yaw pi faces the middle column (u=0.5) of a full panorama.
		yaw = (float)Math.PI;
		roll = 0;
		zoom = 0.87266463f;			// 50 degrees
		minZoom = 0.34906587f;		// 20 degrees
		pitchMin = -(float)Math.PI / 2;
		pitchMax = (float)Math.PI / 2;
		// yawMin equal to yawMax means unlimited yaw throughout.
		yawMin = 0;
		yawMax = 0;
		
		halfHeight = -1;
		halfWidth = -1;		// Don't know until we're displayed

		macOs = false;
		// Exact name match, ignoring case. The flag changes frame pacing and ends drags on mouse
		// exit.
		if (System.getProperty("os.name").equalsIgnoreCase("Mac OS"))
			macOs = true;

	} // end of PanoramaView constructor 

	//
	//	PanoramaView.AddHotspot() method
	//

	public void AddHotspot(int hotspotNumber, float minU, float minV, float maxU, float maxV, String message, String url, String frame) {

		// Numbers of 64 or more are ignored. A repeated number replaces the earlier hotspot, and a
		// negative number throws ArrayIndexOutOfBoundsException.
		if ( hotspotNumber >= SHOW_HOTSPOT_LIMIT ) return;

		hotspots[hotspotNumber] = new Hotspot();
		hotspots[hotspotNumber].xMin = minU;
		hotspots[hotspotNumber].yMin = minV;
		hotspots[hotspotNumber].xMax = maxU;
		hotspots[hotspotNumber].yMax = maxV;
		hotspots[hotspotNumber].statusText = message;
		hotspots[hotspotNumber].url = url;
		hotspots[hotspotNumber].target = frame;
	}

	//
	//	PanoramaView.RemoveHotspot() method
	//

	public void RemoveHotspot(int hotspotNumber) {

		// Indexes outside 0..63 throw ArrayIndexOutOfBoundsException.
		hotspots[hotspotNumber] = null;
	}

	//
	//	PanoramaView.SetAutospin() method
	//

	public void SetAutospin(int spinRate) {

		autoSpin = spinRate;
	}
	
	//
	//	PanoramaView.SetMinZoom() method
	//
	
	public void SetMinZoom( float minZoom, boolean alterZoom ) {
	
		this.minZoom = minZoom;
		// Passing the current zoom back through SetZoom enforces the new minimum at once.
		if ( alterZoom )
			SetZoom( GetZoom() );
	}
	
	//
	//	PanoramaView.GetMinZoom() method
	//
	
	public float GetMinZoom() {
	
		return minZoom;
	}
	
	private void FetchPano() 
	{
		// The fetch is already in play
		//
		
		if ( this.panoImage != null )
			return;
			
		if ( panoFileName == null && errorTitle == null )
		{
			errorTitle = "Could not load the ivr file.";
			errorDetail = "Verify that the URL is correct in the html file.";
			repaint();
		}

		try 
		{
			panoImage = Toolkit.getDefaultToolkit().getImage(new URL(baseUrl, panoFileName));
		}
		catch ( Exception e ) 
		{
			panoImage = null;
		}

		// Start loading.
		//

		if ( panoImage != null )
		{
			tracker = new MediaTracker(this);
			tracker.addImage(panoImage, 0);
			panoLoading = true;
		}
	}
	
	//
	//	PanoramaView.SetParams() method
	//

	public void SetParams(
		String fileName,				// Pano file
		int projectionType, 			// Projection type
		float pitchMin, 				// View limits
		float pitchMax,				
		float yawMin, 				
		float yawMax 				
	) 
	{			
		panoPixels = null;
		panoFileName = fileName;
		FetchPano();
		
		projection = projectionType;
		this.pitchMin = pitchMin;
		this.pitchMax = pitchMax;
		this.yawMin = yawMin;
		this.yawMax = yawMax;
		
		// Cube always views the whole sphere with unlimited yaw. Any unknown projection type is
		// treated as equirect.
		if (projectionType == PROJECTION_CYLINDRICAL) {

			// Keep the pitch limits within +-85 degrees
			//

			if ( this.pitchMin < -1.4835298f ) this.pitchMin = -1.4835298f;		// -85.0 degrees
			if ( this.pitchMax > 1.4835298f ) this.pitchMax = 1.4835298f;		// +85.0 degrees
		}
		else if (projectionType == PROJECTION_CUBE) {
			
			this.pitchMin = -(float)Math.PI / 2;
			this.pitchMax = (float)Math.PI / 2;
			this.yawMax = 0;
			this.yawMin = 0;
		}
		else {

			projection = PROJECTION_EQUIRECT;
		}

		// Grid entries per vertex are x, y, z on the model surface, then u and v as 0..1 image
		// fractions, then xi, yi, zi, which renderPanorama rewrites every frame.
		if (projection == PROJECTION_EQUIRECT) {

			// Grid the surface of the sphere, carry along pano image coordinates
			//

			gridRows = 17;
			gridCols = 33;
			grid = new float[gridRows][gridCols][8];

			for ( int r = 0 ; r < gridRows ; r++ ) {

				// lat is measured down from the north pole. With the full range, r=0 gives lat=0
				// (y=1), r=8 gives pi/2 (y=0) and r=16 gives pi (y=-1).
				float lat = (float)Math.PI/2 - (this.pitchMax + (this.pitchMin - this.pitchMax) * r / (gridRows-1));
				float latScale = (float)Math.sin(lat);

				for ( int c = 0 ; c < gridCols ; c++ ) {

					float lng;
					// A yaw range under 0.001 means unlimited yaw: the columns span 0..2*pi in
					// steps of pi/16.
					if ( yawMax - yawMin < 0.001F )
						lng = ((float)Math.PI+(float)Math.PI) * c / (gridCols-1);
					else
						lng = this.yawMin + (this.yawMax - this.yawMin) * c / (gridCols-1);			

					grid[r][c][0] = -latScale * (float)Math.sin(lng);		//  x
					grid[r][c][1] = (float)Math.cos(lat);					//  y
					grid[r][c][2] = latScale * (float)Math.cos(lng);		//  z
					grid[r][c][3] = (float)c / (gridCols-1);				//  u
					grid[r][c][4] = (float)r / (gridRows-1);				//  v
					grid[r][c][5] = 0;										//  xi
					grid[r][c][6] = 0;										//  yi
					grid[r][c][7] = 0;										//  zi
				}
			}
		}
		else if (projection == PROJECTION_CYLINDRICAL) { 

			// Grid the surface of the cylinder
			//

			gridRows = 17;			
			gridCols = 33;
			grid = new float[gridRows][gridCols][8];

			// Uses the clamped fields. The parameters of the same name shadow them and may still
			// hold values beyond 85 degrees, where tan grows without bound (tan 85 degrees is
			// about 11.43).
			float tanMin = (float)Math.tan(this.pitchMin);
			float tanMax = (float)Math.tan(this.pitchMax);
		
			for ( int r = 0 ; r < gridRows ; r++ ) {

				for ( int c = 0 ; c < gridCols ; c++ ) {

					float lng;
					if ( yawMax - yawMin < 0.001F )
						lng = ((float)Math.PI+(float)Math.PI) * c / (gridCols-1);
					else
						lng = yawMin + (yawMax - yawMin) * c / (gridCols-1);

					grid[r][c][0] = -(float)Math.sin(lng);								//  x
					grid[r][c][1] = tanMax + (tanMin - tanMax) * r / (gridRows-1);		//  y
					grid[r][c][2] = (float)Math.cos(lng);								//  z
					grid[r][c][3] = (float)c / (gridCols-1);							//  u
					grid[r][c][4] = (float)r / (gridRows-1);							//  v
					grid[r][c][5] = 0;													//  xi
					grid[r][c][6] = 0;													//  yi
					grid[r][c][7] = 0;													//  zi
				}					
			}
		}
		
		else if (projection == PROJECTION_CUBE) {

			// Define the surface of the cube
			//		...use 9x9 compartments.

			gridRows = 54;
			gridCols = 9;
			grid = new float[gridRows][gridCols][8];
			
			// Left
			//

			int rowStart = 0;
			int rowEnd = gridRows/6;
			
			for ( int r = rowStart ; r < rowEnd ; r++ ) {
			
				float vBase = (float)(r-rowStart) / (rowEnd-rowStart-1);
				float vFiddle = vBase;
				// The first and last rows of a face are pulled in by 0.01 of a face height so
				// their texels stay inside this face's strip of the image and do not sample the
				// neighbouring face.
				if ( r == rowStart ) vFiddle += 0.01f;
				if ( r == rowEnd-1 ) vFiddle -= 0.01f;
				
				for ( int c = 0 ; c < gridCols ; c++ ) {
				
					float uBase = (float)c / (gridCols-1);
					
					grid[r][c][0] = uBase * 2 - 1;
					grid[r][c][1] = 1 - vBase * 2;
					grid[r][c][2] = -1;
					grid[r][c][3] = uBase;
					grid[r][c][4] = vFiddle / 6.0f;
					grid[r][c][5] = 0;
					grid[r][c][6] = 0;
					grid[r][c][7] = 0;
				}
			}

			// Front
			//

			rowStart = rowEnd;
			rowEnd = rowStart + gridRows/6;
			
			for ( int r = rowStart ; r < rowEnd ; r++ ) {
			
				float vBase = (float)(r-rowStart) / (rowEnd-rowStart-1);
				float vFiddle = vBase;
				if ( r == rowStart ) vFiddle += 0.01f;
				if ( r == rowEnd-1 ) vFiddle -= 0.01f;
				
				for ( int c = 0 ; c < gridCols ; c++ ) {
				
					float uBase = (float)c / (gridCols-1);
					
					grid[r][c][0] = 1;
					grid[r][c][1] = 1 - vBase * 2;
					grid[r][c][2] = uBase * 2 - 1;
					grid[r][c][3] = uBase;
					grid[r][c][4] = 1.0f / 6.0f + vFiddle / 6.0f;
					grid[r][c][5] = 0;
					grid[r][c][6] = 0;
					grid[r][c][7] = 0;
				}
			}
	
			// Right
			//

			rowStart = rowEnd;
			rowEnd = rowStart + gridRows/6;
			
			for ( int r = rowStart ; r < rowEnd ; r++ ) {
			
				float vBase = (float)(r-rowStart) / (rowEnd-rowStart-1);
				float vFiddle = vBase;
				if ( r == rowStart ) vFiddle += 0.01f;
				if ( r == rowEnd-1 ) vFiddle -= 0.01f;
				
				for ( int c = 0 ; c < gridCols ; c++ ) {
				
					float uBase = (float)c / (gridCols-1);
					
					grid[r][c][0] = 1 - uBase * 2;
					grid[r][c][1] = 1 - vBase * 2;
					grid[r][c][2] = 1;
					grid[r][c][3] = uBase;
					grid[r][c][4] = 2.0f / 6.0f + vFiddle / 6.0f;
					grid[r][c][5] = 0;
					grid[r][c][6] = 0;
					grid[r][c][7] = 0;
				}
			}
			
			// Back
			//

			rowStart = rowEnd;
			rowEnd = rowStart + gridRows/6;
			
			for ( int r = rowStart ; r < rowEnd ; r++ ) {
			
				float vBase = (float)(r-rowStart) / (rowEnd-rowStart-1);
				float vFiddle = vBase;
				if ( r == rowStart ) vFiddle += 0.01f;
				if ( r == rowEnd-1 ) vFiddle -= 0.01f;
				
				for ( int c = 0 ; c < gridCols ; c++ ) {
				
					float uBase = (float)c / (gridCols-1);
					
					grid[r][c][0] = -1;
					grid[r][c][1] = 1 - vBase * 2;
					grid[r][c][2] = 1 - uBase * 2;
					grid[r][c][3] = uBase;
					grid[r][c][4] = 3.0f / 6.0f + vFiddle / 6.0f;
					grid[r][c][5] = 0;
					grid[r][c][6] = 0;
					grid[r][c][7] = 0;
				}
			}
			
			// Top
			//

			rowStart = rowEnd;
			rowEnd = rowStart + gridRows/6;
			
			for ( int r = rowStart ; r < rowEnd ; r++ ) {
			
				float vBase = (float)(r-rowStart) / (rowEnd-rowStart-1);
				float vFiddle = vBase;
				if ( r == rowStart ) vFiddle += 0.01f;
				if ( r == rowEnd-1 ) vFiddle -= 0.01f;
				
				for ( int c = 0 ; c < gridCols ; c++ ) {
				
					float uBase = (float)c / (gridCols-1);
					
					grid[r][c][0] = uBase * 2 - 1;
					grid[r][c][1] = 1;
					grid[r][c][2] = 1 - vBase * 2;
					grid[r][c][3] = uBase;
					grid[r][c][4] = 4.0f / 6.0f + vFiddle / 6.0f;
					grid[r][c][5] = 0;
					grid[r][c][6] = 0;
					grid[r][c][7] = 0;
				}
			}
			
			// Bottom
			//

			rowStart = rowEnd;
			rowEnd = rowStart + gridRows/6;
			
			for ( int r = rowStart ; r < rowEnd ; r++ ) {
			
				float vBase = (float)(r-rowStart) / (rowEnd-rowStart-1);
				float vFiddle = vBase;
				if ( r == rowStart ) vFiddle += 0.01f;
				if ( r == rowEnd-1 ) vFiddle -= 0.01f;
				
				for ( int c = 0 ; c < gridCols ; c++ ) {
				
					float uBase = (float)c / (gridCols-1);
					
					grid[r][c][0] = uBase * 2 - 1;
					grid[r][c][1] = -1;
					grid[r][c][2] = vBase * 2 - 1;
					grid[r][c][3] = uBase;
					grid[r][c][4] = 5.0f / 6.0f + vFiddle / 6.0f;
					grid[r][c][5] = 0;
					grid[r][c][6] = 0;
					grid[r][c][7] = 0;
				}
			}
		}
	}

	//
	//	PanoramaView.start() method
	//

	public void start() 
	{
		// Display ourselves
		//

		repaint();

		// Create and start the animation thread
		//

		animationThread = new Thread(this);
		// Each call starts a new thread; stop() only drops the reference.
		animationThread.start();
				
		// Get the keyboard focus
		//

		requestFocus();
	}

	//
	//	PanoramaView.stop() method
	//

	public void stop() 
	{
		animationThread = null;
	}
	
	//
	//	PanoramaView.drawSplash() method
	//

	private void drawSplash( Graphics g )
	{
		Graphics gg = backBuffer.getGraphics();
		PixelBuffer splashBuffer = new PixelBuffer( 120, 42 );
		
		int bufferWidth = buffer.width, bufferHeight = buffer.height;
		gg.setColor( Color.white );
		gg.fillRect( 0, 0, bufferWidth, bufferHeight );
		
		// Centres the logo drawing within the buffer.
		gg.translate( (bufferWidth>>1) - 40, (bufferHeight>>1) - 60 );

		// Run-length decode: upper bits are the run length, lower 3 bits the palette index
		//

		int byteIndex, count, pixelsAdded = 0;
		for ( byteIndex = 0 ; byteIndex < SPLASH_LENGTH ; byteIndex++ )
		{
			// Adding 128 maps the signed byte to 0..255, so each run is 0..31 pixels of one of the
			// 8 palette colours. The runs must fit within splashBuffer.pixels.
			count = SPLASH_DATA[ byteIndex ] + 128;
			for ( int k = 0 ; k < ( count >> 3 ) ; k++ )
				splashBuffer.pixels[ pixelsAdded++ ] = SPLASH_PALETTE[ (count&7) ];
		}

		splashBuffer.RefreshImage();
		gg.drawImage( splashBuffer.image, -20, 76, null );
		
		// Draw in the logo colors
		//

		gg.setColor( Color.black );
		gg.fillRect( 10, 12, 61, 60 );
		
		gg.setColor( Color.white );
		gg.fillPolygon( 
			new int[] { 56, 63, 65, 64, 62, 62, 58 }, 
			new int[] { 66, 70, 69, 61, 61, 66, 64 },
			7
		);
		
		gg.setColor( Color.black );
		gg.fillPolygon( 
			new int[] { 1, 5, 9, 7, 6, 3 }, 
			new int[] { 27, 33, 30, 29, 31, 26 },
			6
		);
		
		gg.fillPolygon( 
			new int[] { 5, 5, 3, 1, 1, 3, 6, 8, 3, 3 }, 
			new int[] { 50, 51, 51, 49, 46, 44, 44, 48, 48, 50 },
			10
		);
				
		gg.setColor( new Color( 232, 49, 45 )  );
		gg.fillPolygon( 
			new int[] { 72, 73, 77, 75 }, 
			new int[] { 22, 24, 20, 18 },
			4
		);

		gg.fillRect( 77, 16, 2, 2 );
		
		gg.fillPolygon( 
			new int[] { 46, 48, 66, 71, 71, 61 }, 
			new int[] { 24, 28, 25, 24, 22, 25 },
			6
		);
		
		
		int peopleX[] = { 42, 35, 31, 31, 37, 41, 45, 45, 42, 37, 35, 35, 39, 41, 42, 40, 38, 38, 39, 39,
							41, 43, 42, 40, 36, 36, 38, 43, 46, 46, 42, 38, 32, 32, 36, 43 };
		int peopleY[] = { 42, 42, 38, 33, 26, 26, 29, 34, 38, 39, 37, 32, 31, 31, 34, 36, 36, 34, 33,
							35, 35, 33, 30, 30, 31, 36, 38, 37, 33, 28, 25, 25, 34, 37, 41, 41 };
		
		
		gg.fillPolygon( peopleX, peopleY, peopleX.length );
		gg.drawPolygon( peopleX, peopleY, peopleX.length );
		
		gg.setColor( new Color( 255, 184, 0 )  );
		gg.fillPolygon( 
			new int[] { 37, 43, 45, 42 }, 
			new int[] { 22, 22, 14, 14 },
			4
		);
		
		gg.fillPolygon( 
			new int[] { 30, 16, 10, 4, 2, 11, 16, 33 }, 
			new int[] { 42, 60, 60, 53, 56, 63, 63, 45 },
			8
		);
		
		gg.setColor( new Color( 0, 116, 63 )  );
		gg.fillPolygon( 
			new int[] { 32, 22, 13, 10, 11, 15, 24, 30 }, 
			new int[] { 27, 26, 29, 36, 36, 30, 29, 29 },
			8
		);
		
		gg.fillPolygon( 
			new int[] { 45, 55, 62, 60, 57, 60, 60, 65, 65, 47 }, 
			new int[] { 41, 45, 45, 53, 61, 62, 57, 47, 43, 38 },
			10
		);
			
		if ( foregroundFrame )
			gg.drawImage( backgroundImage, -viewX, -viewY, bounds().width, bounds().height, this );
		gg.dispose();
			
		g.drawImage( backBuffer, viewX, viewY, null );
	}

	//
	//	PanoramaView.ShowError() method
	//

	private void ShowError( String message, String subMessage ) 
	{
		if ( errorTitle != null )
			return;
			
		errorTitle = message;
		errorDetail = subMessage;
		repaint();
	}

	//
	//	PanoramaView.paint() method
	//

	public synchronized void paint( Graphics g ) 
	{
		// Drop the buffer if the canvas size changed
		//

		if ( buffer != null && backgroundImage == null && 
			( bounds().width != buffer.width || bounds().height != buffer.height ) )
			buffer = null;
		
		// Create a buffer on the first paint
		//
		
		if ( buffer == null ) 
		{
			// Whether backgroundImage is null, not foregroundFrame, decides the coordinate system.
			// Any background file gives a fixed viewWidth by viewHeight buffer at (viewX, viewY).
			if ( backgroundImage == null )
				buffer = new PixelBuffer( bounds().width, bounds().height );
			else
				buffer = new PixelBuffer( viewWidth, viewHeight );
	
			if ( buffer.pixels == null ) 
			{
				if ( errorTitle == null ) 
				{
					errorTitle = "Not enought memory to display the panorama.";
					errorDetail = null;
					repaint();
				}
			}
	
			// Determine a few things
			//
	
			halfWidth = buffer.width * 0.5f;
			halfHeight = buffer.height * 0.5f;
	
			// New buffer also means a new backBuffer
			//
	
			try 
			{
				backBuffer = createImage(buffer.width, buffer.height);
			}
			catch ( Exception e ) 
			{
				backBuffer = null;
				if ( errorTitle == null ) 
				{
					errorTitle = "Not enought memory to display the panorama.";
					errorDetail = null;
					repaint();
				}
			}
		}
		
		// Fancy splash screen
		//

		if ( showSplash )
		{
			showSplash = false;
			drawSplash( g );
		}

		// Order matters: the frame first, then zoom limits reapplied now that halfWidth and
		// halfHeight are known, then the pano.
		DrawFrame();
		
		// Ensure view frustum OK 
		//

		SetZoom(GetZoom());	

		ShowPano();
	}
	
	//
	//	DrawFrame() method
	// 	Draw the background
	//
	
	private void DrawFrame() 
	{
		if ( backgroundImage != null ) 
		{					
			// Overdraw anything scribbled on the window borders
			//

			int boundsWidth = bounds().width;
			int boundsHeight = bounds().height;			

			Graphics sGraphics = getGraphics();
			// Each of these clips repaints one border strip outside the view window: above, left,
			// right and below.
			sGraphics.clipRect(0, 0, boundsWidth, viewY);
			sGraphics.drawImage(backgroundImage, 0, 0, boundsWidth, boundsHeight, this);
			sGraphics.dispose();
			
			sGraphics = getGraphics();
			sGraphics.clipRect(0, 0, viewX, boundsHeight);
			sGraphics.drawImage(backgroundImage, 0, 0, boundsWidth, boundsHeight, this);
			sGraphics.dispose();
			
			sGraphics = getGraphics();
			sGraphics.clipRect(viewX+viewWidth, 0, boundsWidth, boundsHeight);
			sGraphics.drawImage(backgroundImage, 0, 0, boundsWidth, boundsHeight, this);
			sGraphics.dispose();
			
			sGraphics = getGraphics();
			sGraphics.clipRect(0, viewY+viewHeight, boundsWidth, boundsHeight);
			sGraphics.drawImage(backgroundImage, 0, 0, boundsWidth, boundsHeight, this);
			sGraphics.dispose();
			
			// One off-screen line to force a clip reset
			//

			sGraphics = getGraphics();
			sGraphics.drawLine(-5, -5, -2, -2);
			sGraphics.dispose();
		}
	}

	//
	//	PanoramaView.update() method
	//

	public void update( Graphics g ) 
	{
		// Calls paint directly, skipping the default clear, so the display does not flicker.
		paint(g);
	}

	//
	//	PanoramaView.run() method
	//

	public void run() 
	{
		// This is our own thread for animation and what not.  It gets
		// started through our start() method, and wakes up every so often
		// to maintain system state and interact with the mouse and keyboard.
		//

		long startTime = System.currentTimeMillis();

		// stop() nulls animationThread, so the loop ends at its next check, within one frame.
		while ( Thread.currentThread() == animationThread ) 
		{

			// See if we need to repaint.  Often we do so we can update
			// the frames in a progressive load.
			//

			boolean repaint = false;

			// Interaction and animation run only once a pano is loading or loaded.
			if ( panoImage != null || panoPixels != null ) 
			{
				// Monitor the fetch for the new pano
				//
			
				if ( panoLoading && tracker != null ) 
				{		
					// The incoming pano is loaded and can now be moved into the main buffer
					//
					
					if ( ( tracker.statusAll(true) & MediaTracker.COMPLETE ) != 0 ) 
					{
						// Move the image into the pixel buffer
						//
			
						GrabPanoPixels();
					
						// Loading is done
						//

						panoLoading = false;
						tracker = null;
						panoImage = null;
						repaint = true;
					}
					else if ( ( tracker.statusAll(true) & MediaTracker.ERRORED ) != 0 ) 
					{
						// Handle loading errors
						//
						
						panoLoading = false;
						tracker = null;
						panoImage = null;
						
						if ( errorTitle == null ) 
						{
							errorTitle = "Could not load the panoramic image.";
							errorDetail = "Verify that the URL is correct in the ivr file.";
							repaint();
						}
					}
					// Loading is still in progress, so update the view
					//
					
					else 
					{
						GrabPanoPixels();
						repaint = true;
					}
				}

				// User interaction section.  Handle mouse and keyboard actions.
				// This is also where auto-animation stuff happens.
				//

				boolean foundHotspot = false;

				// Every hotspot's MouseOver is called, not just the first hit. foundHotspot is
				// true if any of them report a hit.
				float suv[] = new float[2];
				DestToSource(mouseX, mouseY, suv);
				if ( suv[0] > 0 ) 
				{
					for ( int k = SHOW_HOTSPOT_LIMIT-1 ; k >= 0 ; k-- )
						if ( hotspots[k] != null ) 
							if ( hotspots[k].MouseOver(suv[0], suv[1], appletContext) )
								foundHotspot = true;
				}

				// Any navigation input stops auto spin for good (autoSpin is set to 0). Space and
				// H are not in this list; they only set needsRedraw.
				if ( dragging || leftArrowHeld || rightArrowHeld || 
						upArrowHeld || downArrowHeld || ctrlHeld || 
						shiftHeld || keyAHeld || keyZHeld || keyKHeld || 
						keyLHeld ) 
				{
					hoverHotspot = foundHotspot;
					autoSpin = 0;
					OnInteraction();
					repaint = true;
				}
				else if ( autoSpin != 0 || hoverHotspot != foundHotspot || hoverHotspot ) 
				{
					// Animate.  Reverse the spin when it stops at the min or max yaw.
					//
				
					float orientation[] = new float[3];	
					hoverHotspot = foundHotspot;
					
					GetOrientation( orientation );
					float lastYaw = orientation[1];
					// Spin moves yaw by autoSpin*0.001 rad per frame, so autoSpin 10 gives 0.2
					// rad/s. If SetOrientation clamps yaw at a limit, the change is under 0.0001
					// and the spin reverses.
					orientation[1] += autoSpin * 0.001f;
					SetOrientation(orientation);
					GetOrientation( orientation );
						
					if ( Math.abs( orientation[1] - lastYaw ) < 0.0001f )
						autoSpin = -autoSpin;

					repaint = true;
				}
			}
			
			// The oportunity to refresh the screen
			//

			if ( needsRedraw ) 
			{
				repaint = true;
				needsRedraw = false;
			}

			if ( repaint )
				ShowPano();

			// Wait until the next frame
			//

			try 
			{
				// Frames are paced against a running deadline, so after a stall frames run back to
				// back until they catch up. On Mac OS every frame sleeps at least FRAME_MS.
				startTime += FRAME_MS;
				if ( macOs )
					Thread.sleep( Math.max( FRAME_MS, startTime - System.currentTimeMillis() ) );
				else
					Thread.sleep( Math.max( 0, startTime - System.currentTimeMillis() ) );
			}
			catch ( InterruptedException e ) 
			{
				break;
			}
		} 
	}

	//
	//	PanoramaView.GrabPanoPixels() method
	//

	private void GrabPanoPixels() 
	{
		// Move pano image pixels into the memory buffer
		//
		
		try 
		{
			// Allocate a memory buffer of just the right size
			//

			panoWidth = panoImage.getWidth( this );
			// The size is not known until loading has progressed, and then these calls return
			// negative values. The buffer is allocated only once, on the first call with a
			// positive size.
			panoHeight = panoImage.getHeight( this );

			if ( panoPixels == null && panoWidth > 0 && panoHeight > 0 )
				panoPixels = new int[ panoWidth * panoHeight ];
		}
		catch ( Exception e ) 
		{
			panoPixels = null;
			if ( errorTitle == null ) 
			{
				errorTitle = "Not enought memory to display the panorama.";
				errorDetail = null;
				repaint();
			}
		}
		catch ( OutOfMemoryError ome )
		{
			if ( errorTitle == null ) 
			{
				errorTitle = "Not enought memory to display the panorama.";
				errorDetail = null;
				repaint();
			}
		}
	
		if ( panoPixels != null )
		{
			try 
			{
				// Fetch pixels in one easy call
				//
				
				new PixelGrabber( panoImage, 0, 0, panoWidth, panoHeight, panoPixels, 0, panoWidth ).grabPixels();
			}
			catch ( InterruptedException ex ) {}
			catch ( OutOfMemoryError ome )
			{
				if ( errorTitle == null ) 
				{
					errorTitle = "Not enought memory to display the panorama.";
					errorDetail = null;
					repaint();
				}
			}
		}
	}

	//
	//	PanoramaView.mouseDown() method
	//

	public boolean mouseDown(Event e, int x, int y) 
	{
		dragging = true;
		mouseX = dragStartX = x;
		mouseY = dragStartY = y;
	
		return true;
	}

	//
	//	PanoramaView.mouseDrag() method
	//

	public boolean mouseDrag(Event e, int x, int y) 
	{
		mouseY = y;
		mouseX = x;
		return true;
	}

	//
	//	PanoramaView.mouseMove() method
	//

	public boolean mouseMove(Event e, int x, int y) 
	{
		mouseX = x;
		mouseY = y;
		return true;
	}

	//
	//	PanoramaView.mouseUp() method
	//

	public boolean mouseUp(Event e, int x, int y) 
	{		
		dragging = false;
		mouseX = x;
		mouseY = y;

		// A click without much movement triggers the hotspots under it
		//

		if ( Math.abs(mouseX - dragStartX) < 3 && Math.abs(mouseY - dragStartY) < 3 ) 
		{
			float suv[] = new float[2];
			DestToSource(mouseX, mouseY, suv);
			if ( suv[0] > 0 ) 
			{
				for ( int k = SHOW_HOTSPOT_LIMIT-1 ; k >= 0 ; k-- )
					if ( hotspots[k] != null )
						hotspots[k].Click(suv[0], suv[1], baseUrl, appletContext);
			}
		}
		
		return true;
	}
	public boolean mouseExit(Event e, int x, int y) 
	{		
		// On Mac OS leaving the canvas ends a drag; elsewhere the drag continues until mouseUp.
		if ( macOs )
			dragging = false;
			
		mouseX = x;
		mouseY = y;

		return true;
	}
	
	//
	//	PanoramaView.keyDown() method
	//

	public boolean keyDown(Event e, int key) 
	{
		// Track the keys that can be held as a switch
		//

		if ( key == Event.RIGHT ) rightArrowHeld = true;
		else if ( key == Event.LEFT ) leftArrowHeld = true;
		else if ( key == Event.UP ) upArrowHeld = true;
		else if ( key == Event.DOWN ) downArrowHeld = true;
		else if ( key == 'a' || key == 'A' ) keyAHeld = true;
		else if ( key == 'z' || key == 'Z' ) keyZHeld = true;
		else if ( key == 'l' || key == 'L' ) keyLHeld = true;
		else if ( key == 'k' || key == 'K' ) keyKHeld = true;
		else if ( key == ' ' ) { if ( !spaceHeld ) { spaceHeld = true; needsRedraw = true; } }
		else if ( key == 'h' || key == 'H' ) { if ( !keyHHeld ) { keyHHeld = true; needsRedraw = true; } }
		else return false;

		return true;
	}
	
	//
	//	PanoramaView.keyUp() method
	//

	public boolean keyUp(Event e, int key) 
	{
		// Track the keys that can be held as a switch
		//

		if ( key == Event.RIGHT ) rightArrowHeld = false;
		else if ( key == Event.LEFT ) leftArrowHeld = false;
		else if ( key == Event.UP ) upArrowHeld = false;
		else if ( key == Event.DOWN ) downArrowHeld = false;
		else if ( key == 'a' || key == 'A' ) keyAHeld = false;
		else if ( key == 'z' || key == 'Z' ) keyZHeld = false;
		else if ( key == 'l' || key == 'L' ) keyLHeld = false;
		else if ( key == 'k' || key == 'K' ) keyKHeld = false;
		else if ( key == ' ' ) { spaceHeld = false; needsRedraw = true; }
		else if ( key == 'h' || key == 'H' ) { keyHHeld = false; needsRedraw = true; }
		else return false;
	
		return true;
	}
	
	//
	//	PanoramaView.handleEvent() method
	//

	public boolean handleEvent(Event e) 
	{
		// Modifiers are read from every event passing through, so Shift and Ctrl zoom follow the
		// most recent event.
		if ( ( e.modifiers & Event.SHIFT_MASK ) != 0 ) shiftHeld = true;
		else shiftHeld = false;

		if ( ( e.modifiers & Event.CTRL_MASK ) != 0 ) ctrlHeld = true;
		else ctrlHeld = false;

		return super.handleEvent(e);
	}

	//
	//	PanoramaView.ShowPano() method
	//

	public synchronized void ShowPano() 
	{
		// paint, the animation thread and SetView all draw through here and share the scratch
		// quad and buffer, so they take turns.
		// The first error recorded stays; every later ShowPano shows only the centred message.
		if ( errorTitle != null ) 
		{
			Graphics localGraphics = getGraphics();
			Rectangle viewRect = new Rectangle();
			FontMetrics fm = localGraphics.getFontMetrics();
	
			if ( backgroundImage == null ) 
			{
				viewRect.y = 0;
				viewRect.x = 0;
				viewRect.width = bounds().width;
				viewRect.height = bounds().height;
			}
			else 
			{
				viewRect.x		= viewX;
				viewRect.y		= viewY;
				viewRect.width	= viewWidth;
				viewRect.height	= viewHeight; 
			}
			
			localGraphics.setColor( Color.white );
			localGraphics.fillRect( viewRect.x, viewRect.y, viewRect.width, viewRect.height );
			
			localGraphics.setColor( Color.black );
			localGraphics.drawString( errorTitle, viewRect.x + (viewRect.width>>1) - (fm.stringWidth(errorTitle)>>1),
				viewRect.y + (viewRect.height>>1) );
			if ( errorDetail != null )
				localGraphics.drawString( errorDetail, viewRect.x + (viewRect.width>>1) - (fm.stringWidth(errorDetail)>>1),
					viewRect.y + (viewRect.height>>1)+ fm.getHeight() );
			localGraphics.dispose();
			return;
		}

		// Render the thing
		//

		renderPanorama();
		
		if ( buffer == null )
			return;
			
		if ( panoPixels == null )
			return;

		// Draw the cursor
		//

		if ( buffer.image != null && hoverHotspot ) {

			// Place a circle under the cursor, but only if the cursor is in the frame
			//

			boolean cursorInFrame = true;
			int cx = mouseX, cy = mouseY;
			if ( backgroundImage != null ) {

				cx -= viewX;
				cy -= viewY;
			}
			
			if ( backgroundImage == null ) {
		
				if ( cx < 0 || cy < 0 || cx >= bounds().width || cy >= bounds().height )
					cursorInFrame = false;
			}
			else {
	
				if ( cx < 0 || cy < 0 || cx >= viewWidth || cy >= viewHeight )
					cursorInFrame = false;
			}

			if ( cursorInFrame ) {

				int x0 = cx - HOTSPOT_RADIUS;
				int x1 = cx + HOTSPOT_RADIUS;
				int y0 = cy - HOTSPOT_RADIUS;
				int y1 = cy + HOTSPOT_RADIUS;
							
				if ( x0 < 0 ) x0 = 0;
				if ( y0 < 0 ) y0 = 0;
				if ( x1 >= buffer.width ) x1 = buffer.width-1;
				if ( y1 >= buffer.height ) y1 = buffer.height-1;
				int xMin = x0 - cx, xMax = x1 - cx;
				int yMin = y0 - cy, yMax = y1 - cy;

				for ( int yy = yMin ; yy <= yMax ; yy++ )
				{
					for ( int xx = xMin ; xx <= xMax ; xx++ )
					{
						int effectRadius = xx * xx + yy * yy;
						// Draws a ring with squared radius in (20, 64], about 4.5 to 8 px, plus a
						// dot under 3.5 px, leaving a gap between them.
						if (( effectRadius <= HOTSPOT_RADIUS * HOTSPOT_RADIUS && 
							effectRadius > 20 ) ||
							( effectRadius < 12 ) )
							buffer.pixels[ (cy+yy) * buffer.width + (cx+xx) ] = 0xffff0000;
					}
				}
			}
		}
		
		// Highlight all hotspots
		//
		
		if ( spaceHeld || keyHHeld )
		{
			int x0, y0, x1, y1, cx, cy, k;
			int centre[] = new int[2];
			float angles[] = new float[3];
			
			for ( k = SHOW_HOTSPOT_LIMIT-1 ; k >= 0 ; k-- )
			{
				// Hotspots spanning more than 0.95 of the image on both axes are not highlighted.
				if ( hotspots[k] != null &&
					!(Math.abs( hotspots[k].xMax - hotspots[k].xMin ) > 0.95f && 
						Math.abs( hotspots[k].yMax - hotspots[k].yMin ) > 0.95f ) )
				{
					SourceToAngles((hotspots[k].xMax+hotspots[k].xMin)*0.5f,(hotspots[k].yMax+hotspots[k].yMin)*0.5f,angles);
					// Hotspots whose centre lies more than 1.22 rad from the view centre in pitch
					// or yaw (taken the short way round) are skipped.
					if ( Math.abs( angles[0] - pitch ) > 1.22f || Math.abs( Math.IEEEremainder( angles[1] - yaw, 2*Math.PI ) ) > 1.22f )
						continue;
					
					// Angles are stored latitude first, so they are passed here swapped as
					// (longitude, latitude).
					AnglesToDestination( angles[1], angles[0], centre );
					cx = centre[0]; cy = centre[1];	
	
					// Place a circle over the hotspot center
					//
	
					x0 = cx - HOTSPOT_RADIUS;
					x1 = cx + HOTSPOT_RADIUS;
					y0 = cy - HOTSPOT_RADIUS;
					y1 = cy + HOTSPOT_RADIUS;
								
					if ( x0 < 0 ) x0 = 0;
					if ( y0 < 0 ) y0 = 0;
					if ( x1 >= buffer.width ) x1 = buffer.width-1;
					if ( y1 >= buffer.height ) y1 = buffer.height-1;
					int 	xMin = x0 - cx, xMax = x1 - cx;
					int 	yMin = y0 - cy, yMax = y1 - cy;
					int 	effectRadius;
	
					for ( int yy = yMin ; yy <= yMax ; yy++ )
					{
						for ( int xx = xMin ; xx <= xMax ; xx++ )
						{
							effectRadius = xx * xx + yy * yy;
							if (( effectRadius <= HOTSPOT_RADIUS*HOTSPOT_RADIUS && 
								effectRadius > 20 ) ||
								( effectRadius < 12 ) )
								buffer.pixels[ (cy+yy) * buffer.width + (cx+xx) ] = 0xffff0000;
						}
					}
				}
			}
		}
		
		// Copy the pixels to the image and blit it
		//

		buffer.RefreshImage();		
		if ( buffer.image != null ) 
		{
			Graphics gg = backBuffer.getGraphics();
			if ( panoLoading && overlayImage != null )
			{
				int halfW = overlayImage.getWidth(this) >> 1;
				int halfH = overlayImage.getHeight(this) >> 1;
				if ( halfW > 0 && halfH > 0 )
				{
					int cenX = (buffer.width>>1) - halfW;
					int cenY = (buffer.height>>1) - halfH;
					gg.drawImage( overlayImage, cenX, cenY, this );
				}
			}
			
			gg.drawImage( buffer.image, 0, 0, null );
			if ( foregroundFrame )
				gg.drawImage( backgroundImage, -viewX, -viewY, bounds().width, bounds().height, this );
			gg.dispose();
			Graphics localGraphics = getGraphics();
			localGraphics.drawImage( backBuffer, viewX, viewY, null );
			localGraphics.dispose();
		}
	}

	//
	//	PanoramaView.SetOrientation() method
	//

	public void SetOrientation(
		float orientation[]
	) 
	{
		pitch = orientation[0];
		yaw = orientation[1];
		roll = orientation[2];

		// Simple code version of ensuring the view is aimed in OK directions
		//

		float halfZoom = zoom * 0.5f;
		// Stays -1 until the buffer size is known, which disables the yaw limit test.
		float halfZoomYaw = -1;
		if ( halfHeight > 0 )
			halfZoomYaw = halfZoom * halfWidth / halfHeight;
	
		// Pitch is kept so the edge of the view stays 0.05 rad inside the limit. Full-sphere
		// limits skip this so the view can reach the poles. For example, pitchMax 0.5 with zoom
		// 0.8727 allows pitch up to about 0.0137.
		if ( pitchMax < (float)Math.PI/2 && 
				pitch + halfZoom > pitchMax-0.05f )
			pitch = pitchMax - halfZoom - 0.05f;
		if ( pitchMin > -(float)Math.PI/2 && 
				pitch - halfZoom < pitchMin+0.05f )
			pitch = pitchMin + halfZoom + 0.05f;
			
		if ( yawMin != yawMax && halfZoomYaw > 0 )
		{
			if ( yaw + halfZoomYaw > yawMax-0.1f )
				yaw = yawMax - halfZoomYaw - 0.1f;
			if ( yaw - halfZoomYaw < yawMin+0.1f )
				yaw = yawMin + halfZoomYaw + 0.1f;
		}
			
		if ( pitch > (float)Math.PI/2 )
			pitch = (float)Math.PI/2;
		if ( pitch < -(float)Math.PI/2 )
			pitch = -(float)Math.PI/2;
		// A single add or subtract wraps into 0..2*pi, which holds while each change is smaller
		// than 2*pi.
		if ( yaw < 0 ) yaw += (float)Math.PI+(float)Math.PI;
		if ( yaw > (float)Math.PI+(float)Math.PI ) yaw -= (float)Math.PI+(float)Math.PI;
		if ( roll < 0 ) roll += (float)Math.PI+(float)Math.PI;
		if ( roll > (float)Math.PI+(float)Math.PI ) roll -= (float)Math.PI+(float)Math.PI;
	}

	//
	//	PanoramaView.GetOrientation() method
	//

	public void GetOrientation(
		float orientation[]
	) 
	{
		orientation[0] = pitch;
		orientation[1] = yaw;
		orientation[2] = roll;
	}

	//
	//	PanoramaView.SetZoom() method
	//

	public void SetZoom(
		float nZoom
	) 
	{
		if ( nZoom < minZoom )
			nZoom = minZoom;
		
		zoom = nZoom;

		if ( zoom < 0.001f ) zoom = 0.001f;							
		if ( zoom > 2.0940f ) zoom = 2.0940f;						// 120.0 degrees
		// Keeps the vertical view 0.05 rad inside the pitch range.
		if ( zoom > pitchMax-pitchMin-0.05f )
			zoom = pitchMax-pitchMin-0.05f;
			
		// halfHeight stays -1 until the first paint, so aspect-based limits apply only once the
		// buffer size is known. paint reapplies them for that reason.
		if ( halfHeight > 0 ) {

			// Horizontal arc is zoom times aspect. For example, at 640x480 a zoom of 1.8 gives
			// 2.4, which is capped to 2.094, so zoom becomes about 1.571.
			float yawArc = zoom * halfWidth / halfHeight;
		
			if ( yawArc > 2.0940f )
			{
				yawArc = 2.0940f;									// 120.0 degrees x view
				zoom = yawArc * halfHeight / halfWidth;
			}
			
			// SetOrientation keeps each side 0.1 inside the yaw range, so the arc leaves room for both.
			if ( yawMax != yawMin && yawArc > yawMax-yawMin-0.2f )
				zoom = (yawMax-yawMin-0.2f) * halfHeight / halfWidth;
		}
	}

	//
	//	PanoramaView.GetZoom() method
	//

	public float GetZoom() 
	{
		return zoom;
	}

	//
	//	PanoramaView.OnInteraction() method
	//

	private void OnInteraction() 
	{
		// Pre-compute the mouse drag as a full screen fraction
		//

		float zoomFactor = 1;
		float zoomDistance = 0.03f;

		float dragX = mouseX - dragStartX;
		float dragY = dragStartY - mouseY;

		float zoomAmount = GetZoom();
		int controlFlags = 0;
		
		float deltaRoll = 0;
		float deltaPitch = 0;
		float deltaYaw = 0;

		// User interaction section.  Handle mouse and keyboard actions.
		//
			
		if ( dragging ) 
		{
			// Mouse drag controls yaw and pitch, relative to the
			// current field of view.
			//

			controlFlags |= FLAG_YAW | FLAG_PITCH;

			// Drag speed is measured from the mouse-down point, so holding the mouse still off
			// that point keeps turning. Squaring softens small offsets. For example, 160 px right
			// with halfWidth 320 gives 0.25, and yaw rises by 0.25*0.3*0.8727, about 0.065 rad per
			// frame.
			dragX /= halfWidth;
			dragY /= halfHeight;

			if ( dragX < 0 )
				dragX = -dragX*dragX;
			else
				dragX = dragX*dragX;

			if ( dragY < 0 )
				dragY = -dragY*dragY;
			else
				dragY = dragY*dragY;
		}
		else 
		{
			// Arrow keys yaw and pitch the view
			//

			if ( leftArrowHeld ) deltaYaw -= 0.1f;
			if ( rightArrowHeld ) deltaYaw += 0.1f;
			if ( upArrowHeld ) deltaPitch += 0.1f;
			if ( downArrowHeld ) deltaPitch -= 0.1f;
			
			if ( deltaYaw != 0 ) controlFlags |= FLAG_YAW;
			if ( deltaPitch != 0 ) controlFlags |= FLAG_PITCH;
		}

		//  Zoom in when A (or Shift) is held.
		//	Zoom out when Z (or Ctrl) is held.
		//

		if ( shiftHeld || keyAHeld ) 
		{
			controlFlags |= FLAG_ZOOM;
			zoomFactor = -1;
		}
		// Tested after A and Shift, so zoom-out wins when both are held.
		if ( ctrlHeld || keyZHeld ) 
		{
			controlFlags |= FLAG_ZOOM;
			zoomFactor = 1;
		}
		
		// Keys K and L rotate about the roll axis
		//

		if ( keyKHeld ) 
		{
			controlFlags |= FLAG_ROLL;
			deltaRoll -= 0.1f;
		}
		if ( keyLHeld ) 
		{
			controlFlags |= FLAG_ROLL;
			deltaRoll += 0.1f;
		}

		// Adjust zoom
		//

		if ( ( controlFlags & FLAG_ZOOM ) != 0 ) 
		{
			// Each frame changes zoom by 0.03*2.25 = 6.75 percent of the current value, and
			// SetZoom clamps the result.
			SetZoom( zoomAmount + zoomFactor * ( zoomDistance * ( zoomAmount * 1.5f * 1.5f ) ) );
			zoomAmount = GetZoom();
		}
		
		// Pull the current orientation into a temp vector
		//

		GetOrientation(orientationTemp);

		// Adjust pitch and yaw
		//

		if ( ( controlFlags & FLAG_YAW ) != 0 || ( controlFlags & FLAG_PITCH ) != 0 ) 
		{		
			if ( dragging ) 
			{
				orientationTemp[0] += dragY * 0.3f * zoomAmount;
				orientationTemp[1] += dragX * 0.3f * zoomAmount;
			}
			else 
			{
				if ( ( controlFlags & FLAG_PITCH ) != 0 ) orientationTemp[0] += deltaPitch * zoomAmount;
				if ( ( controlFlags & FLAG_YAW ) != 0 ) orientationTemp[1] += deltaYaw * zoomAmount;
			}
		}

		// Adjust roll
		//

		if ( ( controlFlags & FLAG_ROLL ) != 0 ) 
		{
			orientationTemp[2] += deltaRoll;
		}
		
		// Roll is always reset to zero
		//

		orientationTemp[2] = 0;

		// Put the orientation to use
		//

		SetOrientation(orientationTemp);

		return;
	}

	//
	//	SourceToAngles() method
	//
	//	Turn (u,v) location in source coordinates to a point on the surface
	//	as defined by latitude and longitude.
	//

	private void SourceToAngles(float u, float v, float angles[]) 
	{
		// Map the (u,v) fraction into the uv range covered by the view limits
		//

		float topLeft[] = new float[2];
		float bottomRight[] = new float[2];

		// Inverse of the final step of DestToSource: turns a 0..1 fraction back into uv within the
		// view limits, with v measured down from pitchMax.
		AnglesToUV( yawMin, pitchMin, topLeft );
		if ( yawMax-yawMin < 0.001f )
			AnglesToUV( (float)Math.PI+(float)Math.PI, pitchMax, bottomRight );
		else
			AnglesToUV( yawMax, pitchMax, bottomRight );

		float mu = u;
		float mv = v;			
		if ( Math.abs( bottomRight[0] - topLeft[0] ) > 0.000001f )
		{
			mu = u * ( bottomRight[0] - topLeft[0] ) + topLeft[0];
			mv = bottomRight[1] - v * ( bottomRight[1] - topLeft[1] );
		}

		// Get a phi and theta and return them
		//

		UVToAngles( mu, mv, angles );
	}

	//
	//	AnglesToDestination() method
	//
	
	private void AnglesToDestination( float lng, float lat, int xy[] )
	{
		// Sanity check
		//

		if ( halfHeight <= 0.0f ) {
			return;
		}
		
		float zoomY			= 1.0f / (float)Math.tan(zoom * 0.5);
		float zoomX			= zoomY / (halfWidth / halfHeight);

		// Compute orientation axises		
		//

		float yC = (float)Math.cos(yaw);
 		float yS = (float)Math.sin(yaw);
 		float pC = (float)Math.cos(pitch);
		float pS = (float)Math.sin(pitch);
		float rC = (float)Math.cos(roll);
		float rS = (float)Math.sin(roll);
		
		// Convert point of interest to a unit vector
		//

		float sinLat = (float)Math.sin(lat);
		float cosLat = (float)Math.cos(lat);
		float px = -cosLat * (float)Math.sin(lng);
		float pz = cosLat * (float)Math.cos(lng);

		// Rotate by yaw, pitch and roll
		//

		float yx = -(yC * px + yS * pz);
		float yz = yC * pz - yS * px;

		float py = pC * sinLat - pS * yz;
		float zClip = pC * yz + pS * sinLat;

		float rx = rC * yx - rS * py;
		float ry = rC * py + rS * yx;

		// Project points in front of the camera
		//

		if ( zClip > 0.1f )
		{
			rx = rx * zoomX / zClip;
			ry = ry * zoomY / zClip;
		}

		// Get out of device space, to the offscreen buffer
		//

		xy[0] = (int)(halfWidth * 2.0f * (rx / 2.0f + 0.5f));
		xy[1] = (int)(halfHeight * 2.0f * (0.5f - ry / 2.0f));	
	}

	//
	//	PanoramaView.DestToSource() method
	//
	//	Turn a screen location into (u,v) location in source coordinates.
	//

	private void DestToSource(int x, int y, float suv[]) 
	{
		float wix, wiy;

		if ( backgroundImage == null ) {

			// Points outside the view report -1, which callers test with suv[0] > 0. A point at
			// exactly u=0 is also treated as outside.
			if ( x < 0 || y < 0 || x >= bounds().width || y >= bounds().height ) {
				suv[0] = suv[1] = -1;
				return;
			}
		
			wix = x / ( halfWidth * 2 );
			wiy = y / ( halfHeight * 2 );
		}
		else {

			if ( x < viewX || y < viewY || x >= viewX+viewWidth || y >= viewY+viewHeight ) {
				suv[0] = suv[1] = -1;
				return;
			}
		
			wix = (float)(x - viewX) / viewWidth;
			wiy = (float)(y - viewY) / viewHeight;
		}

		// Projection into local space such that coordinates are confined
		// to a (-1,-1) to (1,1) graphics environment.

		float halfZoom = zoom * 0.5f;
		float halfZoomYaw = halfZoom * halfWidth / halfHeight;

		float viewPitch = pitch;
		float viewYaw = yaw;

		float ux = (wix - 0.5f) * 2;
		float uy = (0.5f - wiy) * 2;

		float pC = (float)Math.cos(viewPitch);
		float pS = (float)Math.sin(viewPitch);
		float forwardX = pC - (float)Math.tan(halfZoom) * uy * pS;
		float forwardY = pS + (float)Math.tan(halfZoom) * uy * pC;
		float forwardZ = ux * (float)Math.tan(halfZoomYaw);

		// Get the longitude, then the latitude, guarding against
		// near-zero divisors.
		//

		float lat, lng;

		// atan covers only the front half, so pi is added when forwardX is negative to reach the
		// back hemisphere.
		if ( forwardX < 0.0001f && forwardX > -0.0001f ) lng = 0;
		else if ( forwardX < 0.0f ) lng = (float)Math.atan( forwardZ / forwardX ) + (float)Math.PI;
		else lng = (float)Math.atan( forwardZ / forwardX );

		float zFlat = forwardX / (float)Math.cos(lng);

		if ( zFlat < 0.0001f && zFlat > -0.0001f )
		{
			if ( forwardY > 0.0f ) lat = (float)Math.PI/2;
			else lat = -(float)Math.PI/2;
		}
		else
			lat = (float)Math.atan( forwardY / zFlat );

		lng += viewYaw;

		// Mirror things when at one edge or another
		//

		if ( lat <= pitchMin ) {
		
			lng = lng + (float)Math.PI;
			lat = -lat - (float)Math.PI;
		}
		else if ( lat > pitchMax ) {
		
			lng = lng + (float)Math.PI;
			lat = (float)Math.PI - lat;
		}
				
		// Longitude is wrapped into 0..2*pi only for unlimited yaw; limited ranges keep raw
		// values.
		if ( yawMax-yawMin < 0.001f )
		{
			if ( lng < 0.0f )
				lng += (float)Math.PI+(float)Math.PI;				
			else if ( lng > (float)Math.PI+(float)Math.PI ) 
				lng -= (float)Math.PI+(float)Math.PI;
		}
		
		// Get to uv space
		//

		float uv[] = new float[2];
		AnglesToUV( lng, lat, uv );

		// Flatten the spherical coordinates
		//	

		float sphericalTopLeft[] = new float[2];
		float sphericalBottomRight[] = new float[2];
		if ( yawMax-yawMin < 0.001f )
		{
			AnglesToUV( 0, pitchMin, sphericalTopLeft );
			AnglesToUV( (float)Math.PI+(float)Math.PI, pitchMax, sphericalBottomRight );
		}
		else
		{
			AnglesToUV( yawMin, pitchMin, sphericalTopLeft );
			AnglesToUV( yawMax, pitchMax, sphericalBottomRight );
		}

		// Output is a 0..1 fraction of the uv range covered by the view limits. u counts from the
		// minimum yaw; v counts down from pitchMax.
		if ( Math.abs( sphericalBottomRight[0] - sphericalTopLeft[0] ) > 0.000001f ) {
		
			suv[0] = (uv[0]-sphericalTopLeft[0]) / ( sphericalBottomRight[0]-sphericalTopLeft[0] );
			suv[1] = (sphericalBottomRight[1]-uv[1]) / ( sphericalBottomRight[1]-sphericalTopLeft[1] );
		}
		else {
		
			suv[0] = uv[0]; suv[1] = uv[1];
		}
	}

	//
	//	UVToAngles() method
	//
	//	Turn (u, v) coordinates in the pano picture into latitude and longitude on the
	//	surface of a uv model prior to orientation transformations.
	//
		
	private void UVToAngles( float u, float v, float angles[] ) 
	{
		if ( projection == PROJECTION_EQUIRECT ) 
		{
			angles[0] = v;
			angles[1] = u;
			return;
		}
		if ( projection == PROJECTION_CYLINDRICAL ) 
		{
			angles[1] = u;			
			float tanMax = (float)Math.tan( pitchMax );
			
			// Inverse of the cap mapping in AnglesToUV. v=tanMax gives pi/2-atan(1/tanMax) =
			// pitchMax, and v=tanMax+1 gives pi/2.
			if ( v > tanMax )
				angles[0] = (float)Math.PI/2 - (float)Math.atan( -( v-tanMax-1 )/(tanMax) );
			else if ( v < -tanMax )
				angles[0] = (float)Math.atan( (v + tanMax+1) / (tanMax) ) - (float)Math.PI/2;				
			else
				angles[0] = (float)Math.atan( v );
			return;
		}
		if ( projection == PROJECTION_CUBE ) 
		{
			float cx, cy, cz;
			float v2x, v2z;
			
			float rv = v;

			final float cubeSize = 1;
			final float delta = cubeSize / 6.0f;
			
			// Face strips start at about k/6 of v in the same order as the grid: left, front,
			// right, back, top, bottom.
			if ( rv > 0.833f ) 
			{
				rv -= 0.833f;
				cx = 2 * u / cubeSize - 1;
				cy = -1;
				cz = 2 * rv / delta - 1;
			}
			else if ( rv > 0.667f ) 
			{
				rv -= 0.667f;
				cx = 2 * u / cubeSize - 1;
				cy = 1;
				cz = 1 - 2 * rv / delta;
			}
			else if ( rv > 0.5f ) 
			{
				rv -= 0.5f;
				cx = -1;
				cy = 1 - 2 * rv / delta;
				cz = 1 - 2 * u / cubeSize;
			}
			else if ( rv > 0.333f ) 
			{
				rv -= 0.333f;
				cx = 1 - 2 * u / cubeSize;
				cy = 1 - 2 * rv / delta;
				cz = 1;
			}
			else if ( rv > 0.167f ) 
			{
				rv -= 0.167f;
				cx = 1;
				cy = 1 - 2 * rv / delta;
				cz = 2 * u / cubeSize - 1;
			}
			else 
			{
				cx = 2 * u / cubeSize - 1;
				cy = 1 - 2 * rv / delta;
				cz = -1;
			}			
			
			v2x = (float)Math.sqrt( cx*cx+cz*cz );
			v2z = cz;

			// Inverse of x = -cos(lat)sin(lng) and z = cos(lat)cos(lng), the same convention as
			// the grid.
			angles[0] = (float)Math.atan2( cy, v2x );
			angles[1] = (float)Math.atan2( -cx, v2z );			
			return;
		}
	}
		
	//
	//	PanoramaView.AnglesToUV() method
	//
		
	private void AnglesToUV( float longitude, float latitude,
		float suv[] ) 
	{
		// For equirect, uv and angles are the same values in radians.
		if ( projection == PROJECTION_EQUIRECT ) 
		{
			suv[0] = longitude;
			suv[1] = latitude;
			return;
		}
		if ( projection == PROJECTION_CYLINDRICAL ) 
		{
			suv[0] = longitude;
			
			float tanMax = (float)Math.tan( pitchMax );
			
			// Above pitchMax the v value runs into a cap band of height 1. At latitude = pitchMax
			// this gives tanMax+1-tanMax/tanMax = tanMax, matching tan(latitude); at latitude pi/2
			// it reaches tanMax+1. The lower cap uses -pitchMax, not pitchMin.
			if ( latitude > pitchMax )
				suv[1] = tanMax + 1 - tanMax * (float)Math.tan(
					(float)Math.PI/2 - latitude
					);
			else if ( latitude < -pitchMax )
				suv[1] = -tanMax - (1 - tanMax * (float)Math.tan(
					(float)Math.PI/2 + latitude
					));
			else
				suv[1] = (float)Math.tan( latitude );
			return;
		}
		if ( projection == PROJECTION_CUBE ) 
		{
			// Compute the cartesian location from the latitude and longitude
			//

			float sinLat = (float)Math.sin( latitude );
			float cosLat = (float)Math.cos( latitude );
				
			float originX = -cosLat * (float)Math.sin( longitude );
			float originY = sinLat;					
			float originZ = cosLat * (float)Math.cos( longitude );
			
			// Intersect a ray pointing outward from the center of the cube.
			// We'll aim at one of the sides based on the largest component of
			// the ray.
			//
			
			int face = -1;
			// The dominant axis picks the face. Because the comparisons are strict, ties go to X,
			// then Y. Face numbers match the grid strip order: 0 z=-1, 1 x=+1, 2 z=+1, 3 x=-1, 4
			// y=+1, 5 y=-1.
			float dominant = originX;
			if ( originX < 0 ) face = 3; else face = 1;
			if ( Math.abs( originY ) > Math.abs( dominant ) ) 
			{
				dominant = originY;
				if ( originY < 0 ) face = 5; else face = 4;
			}
			if ( Math.abs( originZ ) > Math.abs( dominant ) ) 
			{
				dominant = originZ;
				if ( originZ < 0 ) face = 0; else face = 2;
			}
	
			// Project and shift+scale the ray against the cube face
			//
			
			float factor = 1.0f / Math.abs(dominant);
			float hitX = originX * factor;
			float hitY = originY * factor;
			float hitZ = originZ * factor;
			
			switch ( face ) 
			{
				case 0:
					suv[0] = (hitX + 1) * 0.5f;
					suv[1] = (-hitY + 1) * 0.5f * 0.167f;
					break;
					
				case 1:
					suv[0] = (hitZ + 1) * 0.5f;
					suv[1] = (-hitY + 1) * 0.5f * 0.167f + 0.167f;
					break;
					
				case 2:
					suv[0] = (-hitX + 1) * 0.5f;
					suv[1] = (-hitY + 1) * 0.5f * 0.167f + 0.333f;
					break;
					
				case 3:
					suv[0] = (-hitZ + 1) * 0.5f;
					suv[1] = (-hitY + 1) * 0.5f * 0.167f + 0.5f;
					break;
					
				case 4:
					suv[0] = (hitX + 1) * 0.5f;
					suv[1] = (-hitZ + 1) * 0.5f * 0.167f + 0.667f;
					break;
					
				case 5:
					suv[0] = (hitX + 1) * 0.5f;
					suv[1] = (hitZ + 1) * 0.5f * 0.167f + 0.833f;
					break;
			}
		}		
	} 

	//
	//	PanoramaView.renderPanorama() method
	//

	private void renderPanorama() 
	{
		// Don't try to render if there's no buffer
		//
		
		if ( buffer == null )
			return;
			
		// Or a pano buffer
		//
		
		if ( panoPixels == null )
			return;
		
		// With roll the rotated grid may not cover the whole buffer, so the buffer is filled first
		// to avoid leftover pixels from the previous frame.
		if ( roll != 0 )
			buffer.ClearImage( 64, 32, 0 );

		// Compute projection scales
		//

		float zoomY			= 1.0f / (float)Math.tan(zoom * 0.5);
		float zoomX			= zoomY / (halfWidth / halfHeight);

		// Compute orientation axises
		//

		float yC = (float)Math.cos(yaw);
		float yS = (float)Math.sin(yaw);
		float pC = (float)Math.cos(pitch);
		float pS = (float)Math.sin(pitch);
		float rC = (float)Math.cos(roll);
		float rS = (float)Math.sin(roll);

		// Transform the grid into view space
		//

		for ( int r = 0 ; r < gridRows ; r++ ) {

			for ( int c = 0 ; c < gridCols ; c++ ) {

				// Rotate by yaw
				//

				grid[r][c][5] = -(yC * grid[r][c][0] + yS * grid[r][c][2]);
				grid[r][c][6] = grid[r][c][1];
				grid[r][c][7] = yC * grid[r][c][2] - yS * grid[r][c][0];

				// Rotate by pitch
				//

				float ty = grid[r][c][6];
				float tz = grid[r][c][7];
				grid[r][c][6] = pC * ty - pS * tz;
				grid[r][c][7] = pC * tz + pS * ty;

				// Rotate by roll
				//

				float tx = grid[r][c][5];
				ty = grid[r][c][6];
				grid[r][c][5] = rC * tx - rS * ty;
				grid[r][c][6] = rC * ty + rS * tx;
		
				// Project points in front of the camera
				//
	
				if ( grid[r][c][7] > 0.1f ) {
					grid[r][c][5] = grid[r][c][5] * zoomX / grid[r][c][7];
					grid[r][c][6] = grid[r][c][6] * zoomY / grid[r][c][7];
				}
			}
		}
		
		// Rasterize the grid
		//

		for ( int r = 0 ; r < gridRows-1 ; r++ ) {
		
			// Cube rows come in 6 faces of 9 rows, so r = 8, 17, 26, 35 and 44 would join the last
			// row of one face to the first row of the next. This test relies on gridCols (9)
			// equalling rows per face (54/6).
			if ( projection == PROJECTION_CUBE )
			{
				if ( (r+1) % gridCols == 0 )
					continue;
			}
			
			for ( int c = 0 ; c < gridCols-1 ; c++ ) {
		
				// Skip quads with any corner behind the near plane
				//
		
				if ( grid[r][c][7] < 0.1f ||
					grid[r][c+1][7] < 0.1f ||
					grid[r+1][c][7] < 0.1f ||
					grid[r+1][c+1][7] < 0.1f )
					continue;
					
				// Assemble into a quad
				//
				
				quad.state = 4;
				quad.matrix[0][0] = grid[r][c][5];
				quad.matrix[0][1] = grid[r][c][6];
				
				quad.matrix[0][2] = grid[r][c][3];
				quad.matrix[0][3] = grid[r][c][4];
				
				quad.matrix[1][0] = grid[r][c+1][5];
				quad.matrix[1][1] = grid[r][c+1][6];
				
				quad.matrix[1][2] = grid[r][c+1][3];
				quad.matrix[1][3] = grid[r][c+1][4];
				
				// Corners are listed in the order (r,c), (r,c+1), (r+1,c+1), (r+1,c) so the
				// polygon walks its outline without crossing itself.
				quad.matrix[2][0] = grid[r+1][c+1][5];
				quad.matrix[2][1] = grid[r+1][c+1][6];
				
				quad.matrix[2][2] = grid[r+1][c+1][3];
				quad.matrix[2][3] = grid[r+1][c+1][4];
				
				quad.matrix[3][0] = grid[r+1][c][5];
				quad.matrix[3][1] = grid[r+1][c][6];
				
				quad.matrix[3][2] = grid[r+1][c][3];
				quad.matrix[3][3] = grid[r+1][c][4];
				
				// Rasterize it 
				//
				
				rasterizeQuad(quad);
			}
		}
	}

	//
	//	PanoramaView.rasterizeQuad() method
	//

	private void rasterizeQuad( MatrixState poly ) 
	{
		// Rasterizes one convex polygon from poly.matrix into the buffer. On entry each vertex row
		// holds x and y in -1..1 view space and u and v as 0..1 fractions. This method overwrites
		// those rows in place with buffer pixels and pano texels, so the quad must be refilled
		// before every call.
		int n = poly.state;
		float lowY = 1000000;
		float lowX = 1000000;
		float hiY = -1000000;
		float hiX = -1000000;
		int top = 0;
		
		// Find the top, i.e., where rasterization starts
		//

		for( int k = 0 ; k < n ; k++ ) 
		{

			// Map from coordinate space to buffer space
			//
		
			poly.matrix[k][0] = poly.matrix[k][0] * halfWidth + halfWidth;
			// Maps x from -1..1 to 0..2*halfWidth. Y is flipped so +1 becomes row 0, the top of
			// the buffer.
			poly.matrix[k][1] = -poly.matrix[k][1] * halfHeight + halfHeight;
			// Scales u and v by size-1 so a fraction of 1.0 lands on the last texel rather than
			// one past it. For example, a 2048-wide pano maps u=1.0 to 2047.
			poly.matrix[k][2] = poly.matrix[k][2] * (panoWidth-1);
			poly.matrix[k][3] = poly.matrix[k][3] * (panoHeight-1);

			// Track the bounding box
			//
			
			if ( poly.matrix[k][0] < lowX ) lowX = poly.matrix[k][0];
			if ( poly.matrix[k][0] > hiX ) hiX = poly.matrix[k][0];
			if ( poly.matrix[k][1] < lowY ) 
			{
				lowY = poly.matrix[k][1];
				top = k;
			}
			if ( poly.matrix[k][1] > hiY ) hiY = poly.matrix[k][1];
		}
		
		// Skip quads entirely off screen
		//

		if ( lowX > 2 * halfWidth ) return;
		if ( lowY > 2 * halfHeight ) return;
		if ( hiX < 0 ) return;
		if ( hiY < 0 ) return;
			
		int leftEdge = top, rightEdge = top;

		// Walk the left and right edges down from the top vertex
		//
		
		float fy = lowY-0.5f;
		int y = (int)fy;
		if ( fy > 0 ) y++;
		
		int rightEnd = y - 1, leftEnd = y - 1;
		int nEdges = n;

		int k, bufferHeight = buffer.height;

		while ( nEdges > 0 ) 
		{
			// Advance the left edge
			//
						
			while ( leftEnd <= y && nEdges > 0 ) 
			{
				nEdges--;

				k = leftEdge - 1;
				if ( k < 0 )
					k = n-1;

				computeEdgeStep( poly.matrix[leftEdge], poly.matrix[k], edgeLeft, edgeLeftStep,
					y );
					
				// leftEnd is the first scanline the new edge no longer covers. For example, a vertex
				// at y=7.3 gives 7.8 and then 7, so scanlines up to 6 use this edge. Negative
				// values are stepped down because the cast truncates toward zero.
				fy = poly.matrix[k][1]+0.5f;
				leftEnd = (int)fy;
				if ( fy < 0 ) leftEnd--;
				
				leftEdge = k;
			}

			// Advance the right edge
			//
						
			while ( rightEnd <= y && nEdges > 0 ) 
			{
				nEdges--;

				k = rightEdge + 1;
				if ( k >= n )
					k = 0;

				computeEdgeStep( poly.matrix[rightEdge], poly.matrix[k], edgeRight, edgeRightStep, 
					y );
					
				fy = poly.matrix[k][1]+0.5f;
				rightEnd = (int)fy;
				if ( fy < 0 ) rightEnd--;

				rightEdge = k;
			}
			
			// Output spans
			//
			
			while ( y < leftEnd && y < rightEnd && y < bufferHeight )
			{
				if ( y >= 0 )
				{
					// Edges may cross after projection, so the span is always drawn from the
					// smaller x to the larger.
					if ( edgeLeft[0] < edgeRight[0] )
						drawSpan( y, edgeLeft, edgeRight );
					else
						drawSpan( y, edgeRight, edgeLeft );
				}

				y++;

				edgeLeft[0] += edgeLeftStep[0];
				edgeRight[0] += edgeRightStep[0];
				edgeLeft[1] += edgeLeftStep[1];
				edgeRight[1] += edgeRightStep[1];
				edgeLeft[2] += edgeLeftStep[2];
				edgeRight[2] += edgeRightStep[2];
			}
			
			if ( y >= bufferHeight ) break;
		}
	}

	//
	//	PanoramaView.computeEdgeStep() method
	//

	private void computeEdgeStep( float fromPoint[], float toPoint[], float edge[],
		float stepEdge[], int y ) 
	{
		float deltaY = toPoint[1] - fromPoint[1];
		// A horizontal edge covers no scanline centres. Forcing deltaY to 1 only avoids a division
		// by zero; its steps are never used for output.
		if ( deltaY == 0 )
			deltaY = 1;

		// Interpolants are evaluated at the scanline centre y+0.5 rather than at the vertex, so
		// the first span samples at the correct position.
		float diff = y+0.5f - fromPoint[1];
		float stepFactor = 1.0f / deltaY;

		stepEdge[0] = ( toPoint[0] - fromPoint[0] ) * stepFactor;
		edge[0] = fromPoint[0] + stepEdge[0] * diff;
		
		stepEdge[1] = ( toPoint[2] - fromPoint[2] ) * stepFactor;
		edge[1] = fromPoint[2] + stepEdge[1] * diff;
			
		stepEdge[2] = ( toPoint[3] - fromPoint[3] ) * stepFactor;
		edge[2] = fromPoint[3] + stepEdge[2] * diff;
	}

	//
	//	PanoramaView.drawSpan() method
	//

	private void drawSpan(
		int y, float xLow[], float xHigh[]
	) 
	{
		// Find where to start the span
		//
		float fl = xLow[0]-0.5f, fr = xHigh[0]-0.5f;
		
		// xl is the first pixel whose centre is at or right of xLow. For example, 10.2 gives 9.7
		// and then 10, with centre 10.5.
		int xl = (int)fl;
		if ( fl > 0 ) xl++;
		
		// xr is the last pixel whose centre is at or left of xHigh. For example, 20.4 gives 19.9
		// and then 19, with centre 19.5; pixel 20 (centre 20.5) is left out.
		int xr = (int)fr;
		if ( fr < 0 ) xr--;

		if ( xl > xr ) return;
		// Clipping comes after the empty-span test. diff below uses the clipped xl, so texture
		// sampling starts at the correct texel even when the span begins off-screen.
		if ( xl < 0 ) xl = 0;
		if ( xr >= buffer.width ) xr = buffer.width-1;

		float deltaX = xHigh[0] - xLow[0];
		if ( deltaX == 0 )
			deltaX = 1;

		float diff = xl+0.5f - xLow[0];
		float stepFactor = 1.0f / deltaX;
		
		spanStep[1] = ( xHigh[1] - xLow[1] ) * stepFactor;
		spanStart[1] = xLow[1] + spanStep[1] * diff;
			
		spanStep[2] = ( xHigh[2] - xLow[2] ) * stepFactor;
		spanStart[2] = xLow[2] + spanStep[2] * diff;

		// Sample with 16.16 fixed point texture coordinates
		//

		int u32 = (int)( spanStart[1] * 65536.0f );
		int v32 = (int)( spanStart[2] * 65536.0f );
		int du32 = (int)( spanStep[1] * 65536.0f );
		int dv32 = (int)( spanStep[2] * 65536.0f );

		int len = 1 + xr - xl;
		int index = y * buffer.width + xl;
		int end = index + len;
		
		for ( int k = index ; k < end ; k++ ) 
		{
			// The texel index is row times panoWidth plus column. It relies on u and v staying
			// within the scaled 0..size-1 range set up in rasterizeQuad.
			buffer.pixels[k] = panoPixels[ (v32>>16) * panoWidth + (u32>>16) ];
			u32 += du32;
			v32 += dv32;
		}
	}
}
