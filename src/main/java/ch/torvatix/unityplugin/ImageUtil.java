/*
 * Crops, scales and re-encodes an encoded image held in a byte array, returning JPEG bytes through
 * one lazily created shared instance. resizeImage decodes the data, cuts out the requested
 * rectangle when it differs from the full image, then scales that region uniformly so it fits
 * inside the width by height box. Any failure stores the exception's message in lastError and
 * makes resizeImage return null, so callers read getLastError after a null result.
 */
package ch.torvatix.unityplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class ImageUtil {
	static ImageUtil instance = null;
	private	String lastError = null;
	
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static ImageUtil instance() {
		if (instance==null) {
			instance = new ImageUtil();
		}
		return instance;
		
	}
	  public String sayTokyo() {return "Tokyo";}
	  
	    /**
	     * Holds the message from the most recent failure; a successful resize does not clear it,
	     * so it may describe an earlier call.
	     */
	    public String getLastError() {
	    	return lastError;
	    }
	    
	    
	    
	    public byte[] resizeImage(int rectx, int recty, int rectwidth,int rectheight, int width, int height, byte[] data) {
	    	try {
		        BitmapFactory.Options o = new BitmapFactory.Options();
		        o.inJustDecodeBounds = true;
		        o.inSampleSize = 8;
		    	Bitmap image;
				try {
					image = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch(Exception e) {
					lastError = e.getMessage();
					return null;
				}
				    	
				Bitmap sourceImage = image;  
				 
				// Crops only when the rectangle is not the whole image, so a full-size rectangle
				// at 0,0 reuses the decoded bitmap without a copy.
				if (rectx>0 || recty>0 || rectwidth != image.getWidth() || rectheight != image.getHeight()) {
					sourceImage = Bitmap.createBitmap(sourceImage, rectx, recty, rectwidth, rectheight);
				}
				    	
		    	
				int imgWidth = sourceImage.getWidth();
				int imgHeight = sourceImage.getHeight();
		    	    	
				// The smaller of the two ratios keeps the aspect ratio and fits both sides in the
				// box, e.g. a 400x300 region with a 200x200 target gives min(0.5, 0.667) = 0.5 and
				// a 200x150 result.
				float scaleFactor = Math.min((float) width / imgWidth, (float) height / imgHeight);
		    	Matrix scale = new Matrix();
		    	scale.postScale(scaleFactor, scaleFactor);
		    	
		    	Bitmap scaledImage = Bitmap.createBitmap(sourceImage, 0, 0, imgWidth, imgHeight, scale, false);
		    	
		    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        scaledImage.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		        scaledImage.recycle();
	
		        image.recycle();
		        try {
		        	// sourceImage is the same object as image when no crop was made; an exception
		        	// here only records lastError and the JPEG bytes are still returned.
		        	sourceImage.recycle();
		        } catch (Exception e) {
					lastError = e.getMessage();
		        }
		        		        
	        	return bos.toByteArray();
	    	} catch (Exception e) {
				lastError = e.getMessage();
	    	}
	    	return null;
	    }
}
