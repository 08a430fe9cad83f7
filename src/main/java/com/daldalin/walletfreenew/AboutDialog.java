/*
 * A dialog without a title bar, built from the about layout, with two buttons. OK only closes it.
 * The support button opens the URL held in the URL_NWM string resource through an ACTION_VIEW
 * intent and then closes the dialog.
 */
package com.daldalin.walletfreenew;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AboutDialog extends Dialog implements View.OnClickListener {
	Button  okButton;		
	Button supportButton;				

	public AboutDialog(Context context) {
		super(context);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);	
		okButton = (Button)findViewById(R.id.buttonabout);
		okButton.setOnClickListener(this);
		supportButton = (Button)findViewById(R.id.buttonsupport);
		supportButton.setOnClickListener(this);			
	}
	
	@Override
	public void onClick(View v) {
		// Both checks compare the clicked view by identity with the stored buttons, so a click
		// from any other view does nothing.
		if (v == okButton) {
			dismiss();
		}	
		if (v == supportButton) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getResources().getString(R.string.URL_NWM)));
		    getContext().startActivity(intent);
			dismiss();
		}	
	}	
}
