/*
 * Bridges Unity and the camera activity through reflection on UnityPlayer, found at construction.
 * startCameraView stores the requested settings, which the activity reads as defaults, and
 * launches AndroidCameraTestActivity with the same values as extras. UnitySendMessage later
 * delivers the activity's results to the game object named in that call. When Unity classes are
 * absent, the activity comes from the public _activity field and messages are only logged.
 */
package ch.torvatix.unityplugin.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CameraPlugin{

	/**
	 * Stay null when UnityPlayer cannot be found; getActivity and UnitySendMessage check them
	 * before use.
	 */
	private Class _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;
    
    protected int _imgWidth;
    protected int _imgHeight;
    protected String _imgPath;
    protected String _gameObjectName;
    protected float _quality;
    /**
     * Used only when UnityPlayer.currentActivity cannot be read; the caller must set it in that
     * case.
     */
    public Activity _activity;
	
	private static CameraPlugin _instance;
		
	/**
	 * Returns one shared instance; the public constructor can still build separate objects that do
	 * not share the stored settings.
	 */
	public static CameraPlugin instance() {
		if(_instance == null) {
			_instance = new CameraPlugin();
    	}
		return _instance;
	}   
    	
    public CameraPlugin() {
    	try {
    		// The lookups run in order, so a failure at any step leaves the later handles null
    		// too.
    		_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
    		_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
    		_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
    	} catch(ClassNotFoundException ex) {
			Log.i("Kestrel", "could not find UnityPlayer class: " + ex.getMessage());
		} catch(NoSuchFieldException ex) {
			Log.i("Kestrel", "could not find currentActivity field: " + ex.getMessage());
		} catch(Exception ex) {
			Log.i("Kestrel", "unkown exception occurred locating UnityPlayer.currentActivity: " + ex.getMessage());
		}
    }
    
    public String sayTokyo() {return "Tokyo";}
    
    private Activity getActivity() {
    	if(_unityPlayerActivityField != null) {
	    	try {
	    		// currentActivity is a static field, so the object passed to get is ignored.
	    		return (Activity)_unityPlayerActivityField.get(_unityPlayerClass);
	    	} catch(Exception ex) {
	    		Log.i("Kestrel", "error getting currentActivity: " + ex.getMessage());
	    	}
    	} 
    	// Also reached when reading currentActivity fails; returns null if _activity was never
    	// set.
    	return _activity;
    }
    
    /**
     * Sends the method with its parameter to the game object named in the last startCameraView call.
     * The target is static, hence the null receiver. Without Unity the message is only logged.
     */
    public void UnitySendMessage(String method, String parameter) {
    	if(_unitySendMessageMethod != null) {
    		try {
				_unitySendMessageMethod.invoke(null, _gameObjectName, method, parameter);
			} catch (IllegalArgumentException e) {
				Log.i("Kestrel", "could not find UnitySendMessage method: " + e.getMessage());
			} catch (IllegalAccessException e) {
				Log.i("Kestrel", "could not find UnitySendMessage method: " + e.getMessage());
			} catch (InvocationTargetException e) {
				Log.i("Kestrel", "could not find UnitySendMessage method: " + e.getMessage());
			}
    	} else {
    		Log.i("Kestrel", "UnitySendMessage: " + _gameObjectName + ", " + method + ", " + parameter);        		
    	}
    }
    
	public boolean deviceHasCamera() {
		// Needs an activity from getActivity to reach the package manager.
		PackageManager pm = getActivity().getPackageManager();
		boolean hasCamera = false;

		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Log.d("Kestrel", "deviceHasCamera: Camera is available!");
			hasCamera = true;
		}

		return hasCamera;
	}

	/**
	 * Fields are saved before the launch because the activity reads them as fallbacks. The extra
	 * keys must match those read in AndroidCameraTestActivity.onCreate. quality runs from 0 to 1
	 * and is turned into a percentage there.
	 */
	public void startCameraView(String gameObjectName, int imgWidth, int imgHeight, float quality, String imgPath, boolean flipImage){
		_imgPath = imgPath;
		_quality = quality;
		_imgWidth = imgWidth;
		_imgHeight = imgHeight;
    	_gameObjectName = gameObjectName;

    	Log.i("Kestrel", "startCameraView: " + _gameObjectName + ", " + _imgWidth + ", " + _imgHeight + _imgPath);
    	
        Intent proxyStarter = new Intent(getActivity(), AndroidCameraTestActivity.class);
        		
        Log.i("Kestrel", "startCameraView runOnUiThread: " + _gameObjectName + ", " + _imgWidth + ", " + _imgHeight + " " + _imgPath);
        
        proxyStarter.putExtra("url", imgPath);
        proxyStarter.putExtra("width", _imgWidth);
        proxyStarter.putExtra("height", _imgHeight);
        proxyStarter.putExtra("quality", _quality);
        proxyStarter.putExtra("flipImage", flipImage);
        
        getActivity().startActivity(proxyStarter);
     }
}
