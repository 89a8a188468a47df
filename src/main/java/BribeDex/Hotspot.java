package BribeDex;

import java.applet.AppletContext;
import java.net.URL;

/** Hotspot
	maintains information about clickable areas located on the panoramic images
 */
class Hotspot
{
	/** copyright notice */
	public static final String COPYRIGHT = "\u00a91997 Example Panorama Co. All rights reserved.";

		/** lower x coordinate */
	public float xMin;
		/** lower y coordinate */
	public float yMin;
		/** upper x coordinate */
	public float xMax;
		/** upper y coordinate */
	public float yMax = 0.0f;
		/** message to place in the web browser status area when the mouse is over the hotspot */
	public String statusText;
		/** url to be displayed when the hotspot is selected */
	public String url;
		/** target window where url should be displayed */
	public String target;

	/**
	 * Remembers whether the last MouseOver hit, so leaving clears the status area once, not on
	 * every move.
	 */
	private boolean hovered;

		/** constructor for zero valued hotspot */
	public Hotspot()
	{
		// yMax also starts at 0, and with yMin equal to yMax the y test never passes, so a zero
		// hotspot never matches.
		xMax = 0.0f;
		yMin = 0.0f;
		xMin = 0.0f;
		target = null;
		statusText = null;
		url = null;
		hovered = false;
	}

		/** updates the status area for the mouse position; returns whether the mouse is over the hotspot */
	public boolean MouseOver(float x, float y, AppletContext appletContext)
	{
		// When xMax > xMin this is a plain rectangle. Otherwise the x range wraps: xMin 350 and
		// xMax 10 cover both x 355 and x 5. Edges count as outside.
		if (xMax > xMin)
		{
				// normal coordinates indicating inside rectangular area
			if ((x > xMin) && (x < xMax) && (y > yMin) && (y < yMax))
			{
				if (statusText != null)
				{
					appletContext.showStatus(statusText);
				}
				else
				{
					// With no status text the URL is shown instead.
					appletContext.showStatus(url);
				}
				hovered = true;
			}
			else
			{
				if (hovered)
				{
					appletContext.showStatus("");
					hovered = false;
				}
			}
		}
		else if (((x < xMax) || (x > xMin)) && ((y > yMin) && (y < yMax)))
		{
				// wrapped x coordinates indicating inside rectangular area
			if (statusText != null)
			{
				appletContext.showStatus(statusText);
			}
			else
			{
				appletContext.showStatus(url);
			}
			hovered = true;
		}
		else
		{
			if (hovered)
			{
				appletContext.showStatus("");
				hovered = false;
			}
		}

		return hovered;
	}

		/** shows the hotspot's url when the mouse position is inside the hotspot */
	public void Click(float x, float y, URL baseURL, AppletContext appletContext)
	{
		URL		url;

		// A null or malformed URL throws and the click is ignored. Relative URLs resolve against
		// baseURL.
		try {
			if (xMax > xMin)
			{
					// normal coordinates indicating inside rectangular area
				if ((x > xMin) && (x < xMax) && (y > yMin) && (y < yMax))
				{
					if (target == null)
	  				{
	  					url = new URL(baseURL, this.url);
						appletContext.showDocument(url);
					}
	  				else
	  				{
	  					url = new URL(baseURL, this.url);
						appletContext.showDocument(url, target);
					}
				}
			}
			else if (((x < xMax) || (x > xMin)) && ((y > yMin) && (y < yMax)))
			{
					// wrapped x coordinates indicating inside rectangular area
				if (target == null)
				{
  					url = new URL(baseURL, this.url);
					appletContext.showDocument(url);
				}
				else
  				{
  					url = new URL(baseURL, this.url);
					appletContext.showDocument(url, target);
				}
			}
		}
		catch (Exception e) {
		}
	}
}
