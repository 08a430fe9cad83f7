package com.daldalin.walletfreenew;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the picture handed over in Wallet.TMP_IMG on the whole screen.
 */
public class FullScreenImage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagedetail);
		((ImageView) findViewById(R.id.imageView1)).setImageBitmap(Wallet.TMP_IMG);
	}
}
