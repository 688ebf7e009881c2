/*
 * Stand-alone launcher screen that starts the camera activity with fixed settings when its button
 * is pressed. It lets that activity run without a Unity caller, saving 1600x1200 pictures at
 * quality 0.8, unflipped.
 */
package ch.torvatix.unityplugin.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DummyOrientationActivity extends Activity  {
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Changes only this activity's own intent; the camera activity gets its path from
        // proxyStarter below.
        getIntent().putExtra("url", "/mnt/sdcard/test2.jpg");
        setContentView(R.layout.dummyorientation);
        
        TextView dum = (TextView) findViewById(R.id.dummy_textView1);
		dum.setText("Orientation: ");
        
		// The constructor runs the UnityPlayer lookups and logs whether they succeed; the object
		// is not kept, so CameraPlugin.instance() still creates its own.
		new CameraPlugin();
        
		Intent proxyStarter = new Intent(this, AndroidCameraTestActivity.class);
        proxyStarter.putExtra("url", "/mnt/sdcard/test3.jpg");
        proxyStarter.putExtra("width", 1600);
        proxyStarter.putExtra("height", 1200);
        // Becomes JPEG quality 80 once the camera activity multiplies by 100 and rounds.
        proxyStarter.putExtra("quality", 0.8f);
        proxyStarter.putExtra("flipImage", false);
        
        
		Button start = (Button) findViewById(R.id.buttonStartActivity);
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Launch failures are only logged and leave this screen open.
					DummyOrientationActivity.this.startActivity(proxyStarter);
				} catch (Exception e) {
					Log.e("startPreview exception", String.valueOf(e.getClass()) + ", " + e.getMessage());
				}
			}
		});

	}

	
	
}
