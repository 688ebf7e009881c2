/*
 * Full-screen activity that takes one photo with the shared camera from CameraHolder and hands the
 * result back to Unity. onCreate reads size, quality, flip and file path from the intent, falling
 * back to values last stored by CameraPlugin. It then configures the camera and starts an
 * accelerometer listener. The take button calls ImageCapture.getSnap, which freezes the latest
 * accelerometer reading and requests a JPEG. onPictureTaken then rotates and scales it, writes it
 * to the path and sends photoTaken or photoFailed through CameraPlugin before releasing the camera
 * and finishing. The sensorManager field is shared with ImageCapture, which unregisters itself
 * once a picture is requested.
 */
package ch.torvatix.unityplugin.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

public class AndroidCameraTestActivity extends Activity {
	/**
	 * Assigned in onCreate and also used by ImageCapture.getSnap to stop the accelerometer
	 * updates.
	 */
	private SensorManager sensorManager;
	private ImageCapture imageCaptureInst;
	
	/**
	 * Releases the camera whenever the screen leaves the foreground; later CameraHolder.open()
	 * calls reopen it lazily.
	 */
	protected void onPause() {
		Log.d(getClass().getSimpleName(), "onPause");
		CameraHolder.instance().close();
		super.onPause();
	}

	/**
	 * Stops the accelerometer when the screen goes away without a picture having been taken.
	 */
	protected void onDestroy() {
		sensorManager.unregisterListener(imageCaptureInst);
		super.onDestroy();
	}

	protected void onResume() {
		Log.d(getClass().getSimpleName(), "onResume");
		super.onResume();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(getClass().getSimpleName(), "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);        
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,        
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		String url = getIntent().getStringExtra("url");	
		if (url==null){
			url = "/mnt/sdcard/test.jpg";
		}
		// Missing extras fall back to the values CameraPlugin.startCameraView stored last.
		int width = getIntent().getIntExtra("width",CameraPlugin.instance()._imgWidth);
		int height = getIntent().getIntExtra("height",CameraPlugin.instance()._imgHeight);
		float quality = getIntent().getFloatExtra("quality", CameraPlugin.instance()._quality);
		// The float quality runs from 0 to 1 while the camera and JPEG encoder take 0 to 100, e.g.
		// 0.8 becomes 80.
		int qualityInt = Math.round(quality*100);
		boolean flipImage = getIntent().getBooleanExtra("flipImage", false);
		
		Log.i(getClass().getSimpleName(), "Plugin params "+width+ ", height:" + height + ", quality:" + quality + ", flipImage:"+flipImage);
		Log.i(getClass().getSimpleName(), "Hello");
		
		try {
			// The first open() here opens the device and the later calls reuse it; each query has
			// its own try so one unsupported call does not skip the others.
			Camera.Parameters params = CameraHolder.instance().open().getParameters();
			List<Camera.Size> cameraSizes = params.getSupportedPreviewSizes();
			Iterator<Camera.Size> i = cameraSizes.iterator();
			while(i.hasNext()) {
				Camera.Size s = i.next();
				Log.i(getClass().getSimpleName(), "Preview Camera.Size: " + s.width + "x" + s.height);
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception while preview sizes: " + e.getClass().getName() + ", " + e.getMessage());
		}

		try {
			Camera.Parameters params = CameraHolder.instance().open().getParameters();
			List<Camera.Size> cameraPictureSizes = params.getSupportedPictureSizes();
			Iterator<Camera.Size> i = cameraPictureSizes.iterator();
			while(i.hasNext()) {
				Camera.Size s = i.next();
				Log.i(getClass().getSimpleName(), "Picture Camera.Size: " + s.width + "x" + s.height);
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception while picture camera size: " + e.getClass().getName() + ", " + e.getMessage());
		}

		try {
			Camera.Parameters params = CameraHolder.instance().open().getParameters();
			List<Integer> cameraPictureFormats = params.getSupportedPictureFormats();
			Log.i(getClass().getSimpleName(), "picture formats: " + cameraPictureFormats);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception while picture formats: " + e.getClass().getName() + ", " + e.getMessage());
		}
		
		if(flipImage){
			// Turns only the preview upside down; the saved picture is rotated separately in
			// onPictureTaken.
			CameraHolder.instance().open().setDisplayOrientation(180);
		}
		
		try {
			Camera.Parameters params = CameraHolder.instance().open().getParameters();
			// If the device rejects this size, setParameters throws and the camera keeps its
			// previous picture size; onPictureTaken still scales the result toward width by
			// height.
			params.setPictureSize(width, height); 
			CameraHolder.instance().open().setParameters(params);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(),"exception while setting picture size"+width+"x"+height+": " + e.getClass().getName() + ", message: " + e.getMessage());
		}

		try {
			// Quality is set with a fresh parameter set so a rejected size above does not stop the
			// quality from being applied.
			Camera.Parameters params = CameraHolder.instance().open().getParameters();
			params.setJpegQuality(qualityInt); 
			CameraHolder.instance().open().setParameters(params);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(),"exception while setting jpeg quality "+qualityInt+": " + e.getClass().getName() + ", message: " + e.getMessage());
		}
		Log.d(getClass().getSimpleName(),"configured camera with settings: " + width+"x"+height + ", quality: " + qualityInt);
		
		setContentView(R.layout.main);
		int displayRotation = getWindowManager().getDefaultDisplay().getOrientation();
		Log.i(getClass().getSimpleName(), "Orientation: " + displayRotation);
		PackageManager pm = this.getPackageManager();

		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Log.d(getClass().getSimpleName(), "Camera is available!");
		}
		// Created after the camera is configured and registered as its error callback, so camera
		// errors end the activity with photoFailed.
		imageCaptureInst  =new ImageCapture(this, url, width, height, qualityInt, flipImage);
		CameraHolder.instance().open().setErrorCallback(imageCaptureInst);
		
		try {
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE); 
			// The fastest rate keeps x, y and z as current as possible for the moment the button
			// is pressed.
			sensorManager.registerListener(imageCaptureInst, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "SensorManager exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}

		ImageView bHome = (ImageView) findViewById(R.id.bHome);
		bHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(getClass().getSimpleName(), "Home pressed, Going home");
				CameraPlugin.instance().UnitySendMessage("goHome", "");
				CloseActivity();
			}

		});

		ImageView bTake = (ImageView) findViewById(R.id.bTake);
		bTake.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabling the button stops a second takePicture request while the first is still
				// running.
				v.setEnabled(false);
				((ImageView) v).setImageResource(R.drawable.camera_button_inactive); 
				imageCaptureInst.getSnap();
			}
		});

	}

	@Override
	public void onBackPressed() {
		Log.d(getClass().getSimpleName(), "onBackPressed");
		CameraPlugin.instance().UnitySendMessage("goHome", "");
		CloseActivity();
	}

	/**
	 * Releases the camera before finishing; calling super.onBackPressed instead of
	 * this.onBackPressed avoids sending goHome a second time.
	 */
	private void CloseActivity() {
	
		CameraHolder.instance().close();
		super.onBackPressed();
	}


	
	/**
	 * One object serves as every camera callback and as the accelerometer listener; x, y and z
	 * track the live reading and the snap fields keep the value at the moment of capture.
	 */
	private class ImageCapture implements Camera.AutoFocusCallback, Camera.ErrorCallback, Camera.PictureCallback, Camera.ShutterCallback, SensorEventListener{
		private float x;
		private float y;
		private float z;
		private float xsnap;
		private float ysnap;
		private float zsnap;
		private Activity activity;
		private String url;
		private int width;
		private int height;
		private int quality;
		private boolean flipImage;
		
		public ImageCapture(Activity activity, String url, int width, int height, int quality, boolean flipImage){
			this.activity = activity;
			this.url = url;
			this.width = width;
			this.height = height;
			this.quality = quality;
			this.flipImage = flipImage;
		}
		public void getSnap() {
			// Only the JPEG callback is given, so the shutter, raw and postview stages report
			// nothing here. The sensor values are copied and the listener removed right after the
			// request, freezing the snapshot.
			CameraHolder.instance().open().takePicture(null, null, null, this);
			xsnap = x;
			ysnap = y;
			zsnap = z;
			
			Log.d(getClass().getSimpleName(), "stop listening to sensor. latest values:  x/y/z : " + xsnap + "/"+ ysnap + "/" +zsnap);
			sensorManager.unregisterListener(this);
		}

		public void onPictureTaken(byte[] data, Camera camera) {
			// With no data the method returns without messaging Unity or closing the activity.
			if (data == null) {
				return;
			}

			try {
				Bitmap bitmapPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
				Log.d(getClass().getSimpleName(),"onPictureTaken width: " + bitmapPicture.getWidth() + " height: " + bitmapPicture.getHeight());
				File outFile = new File(url);
				Log.d(getClass().getSimpleName(), outFile.toString() +" x/y/z : " + xsnap + "/"+ ysnap + "/" +zsnap);

				try (OutputStream os = new FileOutputStream(outFile)) {
					getWindowManager().getDefaultDisplay().getOrientation();

					// The ratio uses the unrotated picture, e.g. a 1500x2000 picture with a
					// 1600x1200 target gives min(1.067, 0.6) = 0.6, so 900x1200, which the 90
					// degree turn makes 1200x900.
					float scaleFactor = Math.min((float) width / bitmapPicture.getWidth(),(float) height / bitmapPicture.getHeight());
					Matrix matrix = new Matrix();
					if(flipImage){
						matrix.postRotate(180);	
					}
					// Pictures taller than wide are turned a quarter so they are saved in
					// landscape.
					if (bitmapPicture.getHeight() > bitmapPicture.getWidth()){
						matrix.postRotate(90);
					}
					if (scaleFactor != 1.0f){
						matrix.postScale(scaleFactor, scaleFactor);
					}					
					// Filtering smooths the scaled pixels; the matrix applies the flip, the
					// quarter turn and the scale in one copy.
					Bitmap processedBitmap = Bitmap.createBitmap(bitmapPicture,0,0,bitmapPicture.getWidth(),bitmapPicture.getHeight(), matrix, true);
					
					Log.d(getClass().getSimpleName(), "after scale: " + scaleFactor + " " + processedBitmap.getWidth() + "x"+ processedBitmap.getHeight() + " target: " + width + "x"+ height);
					processedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
					
					os.flush();
					os.close();
					// The snapshot travels as x/y/z in one string, for example 0.1/9.8/0.3.
					CameraPlugin.instance().UnitySendMessage("photoTaken", xsnap+"/"+ysnap+"/"+zsnap);
					CloseActivity();

				} catch (IOException e) {
					Log.e(getClass().getSimpleName(),"exception while saving "+e.getMessage());
					CameraPlugin.instance().UnitySendMessage("photoFailed", e.getMessage());
					CloseActivity();
				}
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "" + e.getClass().getSimpleName() + ":" + e.getMessage());
				CameraPlugin.instance().UnitySendMessage("photoFailed", e.getClass().getSimpleName() + ":" + e.getMessage());
				CloseActivity();
			}
		}

		public void onError(int error, Camera camera) {
			Log.e(getClass().getSimpleName(), "onError " + error);
			CameraPlugin.instance().UnitySendMessage("photoFailed", "error: " + error);
			CloseActivity();
		}

		public void onAutoFocus(boolean success, Camera camera) {
			Log.d(getClass().getSimpleName(), "onAutoFocus " + success);
		}

		public void onShutter() {
			Log.d(getClass().getSimpleName(), "onShutter");
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		/**
		 * Only accelerometer events update the live values, which getSnap copies when a picture is
		 * requested.
		 */
		public void onSensorChanged(SensorEvent event) {
			if (event != null && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
				x = event.values[0];
				y = event.values[1];
				z = event.values[2];
			}
		}
	};

}
