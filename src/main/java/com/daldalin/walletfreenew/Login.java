/*
 * Asks for the master password and hands it back to the caller. When the database holds no
 * password, a first entry of at least 4 characters is kept, and a second, matching entry is
 * needed; a mismatch starts the pair over. Otherwise the entry must pass Wallet.db.checkPassword.
 * On success it sets ScreenReceiver.unlocked and returns the password as the result.
 */
package com.daldalin.walletfreenew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Asks for the master password. Without a stored one it asks twice for a new one; otherwise it
 * accepts only the right one. The password goes back in the extra "password".
 */
public class Login extends Activity implements View.OnClickListener {
	private static final String TAG = "Login";

	/**
	 * Static, so it is readable without an instance: true between onResume and onPause.
	 */
	static boolean isVisible = false;

	private TextView message;
	private EditText password;
	private boolean isNew;
	private String first = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setTitle(getResources().getString(R.string.app_name));
		message = (TextView) findViewById(R.id.textView1);
		password = (EditText) findViewById(R.id.password);
		((Button) findViewById(R.id.buttonOK)).setOnClickListener(this);
		// Decided once at creation; onClick relies on it for the whole life of the screen.
		isNew = !Wallet.db.hasPassword();
		message.setText(isNew ? R.string.enterFirstPassword : R.string.enterPassword);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
	}

	private void toast(int id) {
		Toast.makeText(getApplicationContext(), getResources().getString(id), Toast.LENGTH_LONG).show();
	}

	public void onClick(View v) {
		String pass = password.getText().toString();
		// The field is cleared before any check, so a second entry starts empty and a rejected
		// entry does not stay visible.
		password.setText("");
		if (isNew) {
			if (first == null) {
				if (pass.length() < 4) {
					toast(R.string.passwordTooShort);
					return;
				}
				first = pass;
				message.setText(R.string.enterSecondPassword);
				return;
			}
			// On a mismatch the first entry is dropped, so both entries must be typed again.
			if (!first.equals(pass)) {
				first = null;
				toast(R.string.enterErrorPassword);
				message.setText(R.string.enterFirstPassword);
				return;
			}
		} else {
			try {
				if (!Wallet.db.checkPassword(pass)) {
					toast(R.string.enterErrorPassword);
					return;
				}
			} catch (Exception ex) {
				Log.e(TAG, "check password", ex);
				return;
			}
		}
		// Reached only after a matching new pair or a correct stored password.
		ScreenReceiver.unlocked = true;
		Intent i = new Intent();
		i.putExtra("password", pass);
		setResult(RESULT_OK, i);
		finish();
	}
}
