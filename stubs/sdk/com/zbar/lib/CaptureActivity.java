// Stand-in for the zbar library's CaptureActivity (QR scanner): a plain screen saying scanning needs a camera.
package com.zbar.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.lanmero.zsac.R;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(R.string.scan_need_camera);
		setContentView(text);
	}
}
