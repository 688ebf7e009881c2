package ch.torvatix.unityplugin.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Preview surface for the shared camera; the camera's preview follows the surface lifecycle.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder;
	public Camera camera;

	//The context comes from our activity, the attributes are passed if we used our SurfaceView inside the XML of the activity
	//Obtain a reference to our view's holder, and assign some display settings.
	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.holder = getHolder();
		this.holder.addCallback(this);
		// Push buffers are needed for camera preview on older Android versions; newer ones ignore
		// this setting.
		this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("cameraSurfaceView", "surfaceCreated");
		try {
			//Setup the PreviewDisplay and configure it
			CameraHolder.instance().open().setPreviewDisplay(this.holder);
		} catch (IOException ioe) {
			ioe.printStackTrace(System.out);
		}
	}
	
	/**
	 * The preview size follows the surface size. If the camera rejects it, the error is logged and
	 * the preview still starts with the previous size.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i("cameraSurfaceView", "surfaceChanged");

		try {
			Camera.Parameters parameters = CameraHolder.instance().open().getParameters();  
			parameters.setPreviewSize(width, height);
			CameraHolder.instance().open().setParameters(parameters);
		} catch(Exception ex) {
			Log.e(CameraSurfaceView.class.getSimpleName(), "exception: " + ex.getClass().getName() + ", message: " + ex.getMessage());					
		}
		
		try {			
			CameraHolder.instance().open().startPreview();
		} catch(Exception ex) {
			Log.e(CameraSurfaceView.class.getSimpleName(), "exception: " + ex.getClass().getName() + ", message: " + ex.getMessage());					
		}
	}
	
	/**
	 * Stops the preview and releases the shared camera when the surface goes away.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("cameraSurfaceView", "surfaceDestroyed");

		//Ok, clean up
		CameraHolder.instance().open().stopPreview();
		CameraHolder.instance().close();
	}
}
