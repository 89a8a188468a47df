package BribeDex;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

/**	PixelProducer
	assists Java(TM) in creating an image from our buffer
 */
class PixelProducer implements ImageProducer
{
	/**
	 * Only one consumer is held; a new one replaces the old.
	 */
	private ImageConsumer 	consumer = null;
	private int 	width;
	private int    	height;
	private Object  pixels;
    private Hashtable  	properties;

	/**
	 *	constructor creates a producer that will generate an image from a pixel buffer
	 *	@param width the width of the photo
	 *	@param height the height of the photo
	 *	@param pixels buffer containing color object. may be of type byte[] or int[]
	 */
	public PixelProducer(int width, int height, Object pixels)
	{
		this.width = width;
		this.height = height;
		this.pixels = pixels;
		this.properties = new Hashtable();
	}


	/**
    * Registers the ImageConsumer, replacing any previous one, and produces the image data for it.
    * If production fails the consumer is told of the error.
    *
    * @param ic		the specified ImageConsumer
    */
    public void addConsumer(ImageConsumer ic)
    {
    	// Production runs at once on the caller's thread.
    	consumer = ic;
    	try {
			produce();
		}
		catch (Exception e)
		{
			if (consumer != null) consumer.imageComplete(ImageConsumer.IMAGEERROR);
		}
	}


	/**
    * Determine if an ImageConsumer is the consumer currently registered for this image.
    *
    * @param ic		the specified ImageConsumer
    */
    public boolean isConsumer(ImageConsumer ic)
    {
   		if (ic != consumer) return false;
   			else return true;
   	}


	/**
    * Remove an ImageConsumer if it is the registered consumer.
    * Otherwise nothing is done.
    *
    * @param ic		the specified ImageConsumer
    */
    public void removeConsumer(ImageConsumer ic)
    {
    	if (ic == consumer) consumer = null;
    }


	/**
    * Resend requests are ignored.
    * 
    * @param ic		the specified ImageConsumer
    */
    public void requestTopDownLeftRightResend(ImageConsumer ic)
    {
    }


	/**
    * Immediately start production of this image data in the ImageConsumer.
    * This method registers the ImageConsumer and then starts production.
    * 
    * @param ic		the specified ImageConsumer
    * @see #addConsumer
    */
    public void startProduction(ImageConsumer ic)
    {
	    addConsumer(ic);
    }


	/**
	 *	delivers the pixel buffer to the registered consumer as RGB image data
	 */
    public void produce()
    {
    	// consumer is re-checked before each call because a consumer may remove itself while
    	// handling one of these callbacks.
    	if (consumer != null) consumer.setDimensions(width, height);
        if (consumer != null) consumer.setProperties(properties);

    		// copy the RGB data
		if (consumer != null) consumer.setColorModel(ColorModel.getRGBdefault());
        if (consumer != null) consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);

		if (consumer != null)
		{
			if (pixels instanceof byte[])
			{
				// The whole buffer goes in one call with offset 0 and scan width, so it must hold
				// width × height entries in row order, read through the default ARGB model.
				consumer.setPixels(0, 0, width, height, ColorModel.getRGBdefault(), (byte[])pixels, 0, width);
			}
	        else
	        {
				consumer.setPixels(0, 0, width, height, ColorModel.getRGBdefault(), (int[])pixels, 0, width);
			}
		}

        // Each produce() sends a full frame. SINGLEFRAMEDONE keeps the consumer registered, so the
        // image takes every later frame; STATICIMAGEDONE would make it remove itself.
        if (consumer != null) consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }
}
