package BribeDex;

import java.awt.Image;
import java.awt.Toolkit;

/** Pixel Buffer
 *	Memory image for RGB pixel data.
 */
class PixelBuffer
{
	/** copyright notice */
	public static final String COPYRIGHT = "\u00a91997 Example Panorama Co. All rights reserved.";

		/** rendering buffer width */
	public int width;

		/** rendering buffer height */
	public int height;

		/** width * height */
	public int pixelCount;

		/** 32 bit pixel buffer as 8 bits per channel */
	public int[] pixels;

		/** Java(TM) Image structure, generated from the pixel buffer. */
	public Image image;

		/** interfaces the pixel buffer to the image object */
	private PixelProducer producer;

	/**	constructor creates the pixel buffer
	 *	@param width buffer width
	 *	@param height buffer height
	 */
	public PixelBuffer(int width, int height)
	{
		// Copy arguments into internal vars
		this.width = width;
		this.height = height;

		// Calculate pixelCount
		pixelCount = width * height;

		// initialize critical items
		pixels = null;
		image = null;
		producer = null;

		// Create pixel buffer
		try
		{
		// On OutOfMemoryError, pixels, producer and image all stay null, so callers must check
		// pixels or image before use.
		pixels = new int[width * height];
		}
		catch (OutOfMemoryError e)
		{
			pixels = null;
		}

		if (pixels != null)
		{
			producer = new PixelProducer(width, height, pixels);
			// start with a dark image
			ClearImage(0, 0, 0);
	
			// Generate image from pixel buffer
			RefreshImage(); 
		}
	}

	/**	the ImageProducer needs to refresh its consumers for things to show up */
	public void RefreshImage()
	{
		// The first call builds the Image; later calls push the current pixels to its consumer
		// again.
		if (image == null)
		{
			try
			{
				if (producer == null) return;
	
				image = Toolkit.getDefaultToolkit().createImage(producer);
			}
			catch (OutOfMemoryError e)
			{
				image = null;
			}
		}
		else
		{
    		if (producer != null) producer.produce();
        }
	}

	/**	clears image to a background color
	 *	@param red red value
	 *	@param green green value
	 *	@param blue blue value
	 */
	public void ClearImage(int red, int green, int blue)
	{
		// Alpha 255 makes pixels opaque; (255, 128, 0) gives 0xFFFF8000. Each part must be 0-255,
		// or it spills into its neighbour.
		int color = 255 << 24 | red << 16 | green << 8 | blue;
		int pixelOffset;

		for (pixelOffset = 0; pixelOffset < pixelCount; pixelOffset++)
		{
			pixels[pixelOffset] = color;
		}
	}
}
