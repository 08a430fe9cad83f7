/*
 * Exercises the password screen, the encryption of stored cards and the screen lock, driving the
 * real activities through Robolectric. Most tests start from firstRun(), which sets a password and
 * loads the sample cards. They then check the database directly or reopen screens as the app would
 * after a restart. Setting Wallet.db to null stands for a restart, after which Login must be
 * passed again. The last test builds an older database by hand to check that it is upgraded and
 * still read with the old cipher.
 */
package com.daldalin.walletfreenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppDriver {

	@Test
	public void firstRunCreatesPasswordAndImportsSamples() throws Exception {
		Wallet w = firstRun("secret1");
		// A first run installs 17 templates, so the first one a user makes later gets id 18, as
		// TemplatesTest asserts.
		assertEquals(17, Wallet.types.size());
		assertTrue(Wallet.db.checkPassword("secret1"));
		assertEquals("[ALL, bank, internet]", rows(w).toString());
	}

	@Test
	public void storedCardsOpenOnlyWithTheirPasswordAndCipher() throws Exception {
		firstRun("secret1");
		// The name is read raw from the table, so the test sees the encrypted bytes and not what
		// the database layer returns.
		Cursor c = Wallet.db.getReadableDatabase().rawQuery("select name from targets where id = 1", null);
		c.moveToNext();
		byte[] name = c.getBlob(0);
		c.close();
		Encrypt2Impl right = new Encrypt2Impl();
		right.encryptSHA1("secret1");
		assertEquals("Sample credit card", right.decrypt(name));
		// Encrypting the same text twice gives different bytes, so a ciphertext can't be matched
		// by comparing it with another.
		assertFalse(java.util.Arrays.equals(right.encrypt("x"), right.encrypt("x")));
		// One cipher gets the right password and the other the right cipher, so the check needs
		// both password and cipher to match.
		for (Encrypt other : new Encrypt[] { new Encrypt2Impl(), new EncryptImpl() }) {
			other.encryptSHA1(other instanceof EncryptImpl ? "secret1" : "secret2");
			try {
				// A wrong key may either throw on padding or decrypt to garbage; both are accepted
				// here.
				assertFalse("Sample credit card".equals(other.decrypt(name)));
			} catch (javax.crypto.BadPaddingException expected) {
				// a wrong key is refused
			}
		}
	}

	@Test
	public void newPasswordMustBeLongEnoughAndTypedTwiceAlike() throws Exception {
		Wallet w = start();
		Login login = login(w, "abc");
		// Three characters are refused at once, while the four-character entries below get as far
		// as the second prompt.
		assertEquals(login.getString(R.string.passwordTooShort), ShadowToast.getTextOfLatestToast());
		type(login, "abcd");
		type(login, "abce");
		assertEquals(login.getString(R.string.enterErrorPassword), ShadowToast.getTextOfLatestToast());
		// After a mismatch Login asks for the first entry again, and no password is stored.
		assertEquals(login.getString(R.string.enterFirstPassword), ((TextView) login.findViewById(R.id.textView1)).getText().toString());
		assertFalse(login.isFinishing());
		assertFalse(Wallet.db.hasPassword());
	}

	@Test
	public void laterRunAsksUntilTheRightPasswordAndBackCloses() throws Exception {
		firstRun("secret1");
		// With the database handle gone, the next start must go through Login, as after a restart.
		Wallet.db = null; // the app starts again

		Wallet w = start();
		Login login = login(w, "wrong");
		assertFalse(login.isFinishing());
		assertEquals(login.getString(R.string.enterPassword), ((TextView) login.findViewById(R.id.textView1)).getText().toString());
		type(login, "secret1");
		// Once the right password is typed, Login finishes and Wallet opens its group screen.
		returnTo(w, login);
		Wallet groups = open(w, Wallet.class);
		assertEquals("[ALL, bank, internet]", rows(groups).toString());

		Wallet.db = null;
		w = start();
		login = login(w);
		// Pressing back on Login, instead of typing a password, finishes Wallet too.
		login.onBackPressed();
		returnTo(w, login);
		assertTrue(w.isFinishing());
	}

	@Test
	public void everyScreenLocksAfterTheScreenGoesOff() throws Exception {
		firstRun("secret1");
		int card = Wallet.db.getTargets(null, true).get(0).getId();
		Context ctx = RuntimeEnvironment.getApplication();
		Activity[] screens = {
				Robolectric.buildActivity(Wallet.class, new Intent(ctx, Wallet.class).putExtra("mode", 0)).setup().get(),
				Robolectric.buildActivity(Detail.class, new Intent(ctx, Detail.class).putExtra("target", card)).setup().get(),
				Robolectric.buildActivity(EditDetail.class, new Intent(ctx, EditDetail.class).putExtra("target", card)).setup().get(),
				Robolectric.buildActivity(Templates.class).setup().get(),
				Robolectric.buildActivity(TemplateEditDetail.class, new Intent(ctx, TemplateEditDetail.class).putExtra("target", 1)).setup().get() };

		// Activities started while the screens were set up are drained, so the next intent read is
		// the lock alone.
		while (shadowOf(screens[0]).getNextStartedActivity() != null) {
			// the screens started so far are not looked at here
		}
		ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The broadcast is handled only when the main looper runs, and only then is the receiver's
		// flag cleared.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(ScreenReceiver.get());
		for (Activity a : screens) {
			// On resume every screen starts Login exactly once; the second read checks that
			// nothing else was started.
			resume(a);
			Intent lock = shadowOf(a).getNextStartedActivity();
			assertEquals(a.getClass().getSimpleName(), Login.class.getName(), lock.getComponent().getClassName());
			assertNull(a.getClass().getSimpleName(), shadowOf(a).getNextStartedActivity());
		}

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// A wrong password leaves the lock in place; the right one finishes Login and sets the
		// flag again.
		type(login, "wrong");
		assertFalse(ScreenReceiver.get());
		type(login, "secret1");
		assertTrue(login.isFinishing());
		assertTrue(ScreenReceiver.get());
		returnTo(screens[4], login);
		resume(screens[1]);
		// Once unlocked, resuming a screen must not start Login again.
		assertNull(shadowOf(screens[1]).getNextStartedActivity());
	}

	/**
	 * Returns the dialog so callers can check that it stays open when the two entries differ or
	 * are too short.
	 */
	private static Dialog changePassword(Wallet w, String p1, String p2) {
		shadowOf(w).clickMenuItem(R.id.ChangePassword);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.password1)).setText(p1);
		((TextView) d.findViewById(R.id.password2)).setText(p2);
		d.findViewById(R.id.button1rename).performClick();
		return d;
	}

	@Test
	public void changePasswordReencryptsEverythingAndReturnsToLogin() throws Exception {
		Wallet w = firstRun("secret1");
		// A favourite is set first, so the favourites screen after the change shows whether
		// re-encrypted cards are still read.
		Target fav = Wallet.db.getTargets("internet", true).get(0);
		fav.setFavorite(true);
		Wallet.db.updateFavoriteTarget(fav);
		assertTrue(changePassword(w, "newpass", "other").isShowing());
		assertEquals(w.getString(R.string.enterErrorPassword), ShadowToast.getTextOfLatestToast());
		assertTrue(changePassword(w, "abc", "abc").isShowing());

		changePassword(w, "newpass", "newpass");
		// The password change runs in the background and ends by starting Wallet again, so the
		// test waits for that intent.
		waitFor(() -> shadowOf(w).peekNextStartedActivity() != null
				&& Wallet.class.getName().equals(shadowOf(w).peekNextStartedActivity().getComponent().getClassName()));
		// A backup copy of the database is left next to it under its own name.
		assertTrue(w.getDatabasePath("backup_awallet.db.sqlite").exists());

		Wallet again = open(w, Wallet.class);
		waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
		// After the change the old password is refused.
		Login login = login(again, "secret1");
		assertFalse(login.isFinishing());
		type(login, "newpass");
		returnTo(again, login);
		Wallet favorites = open(again, Wallet.class);
		waitFor(() -> rows(favorites).size() == 1);
		assertEquals("[Sample website]", rows(favorites).toString());
		Target card = Wallet.db.getTarget(fav.getId(), null);
		assertEquals("Sample website", card.getName());
		// The third field's value still decrypts, so fields were re-encrypted as well as names.
		assertEquals("secret-pass", card.getFields().get(2).getValue());
	}

	@Test
	public void olderDatabaseIsUpgradedAndReadWithTheOldCipher() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		EncryptImpl old = new EncryptImpl();
		String hash = old.encryptSHA1("oldpass");
		// Builds the older schema by hand, with cards encrypted by EncryptImpl and a stored
		// version of 2, for the app to upgrade on start.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("awallet.db.sqlite"), null);
		db.execSQL("create table id (id integer primary key, phrase varchar(20))");
		db.execSQL("create table softwareVersion (versionNumber integer)");
		db.execSQL("create table targets (id integer primary key, name varchar(30), picture BLOB, pictureBack BLOB, fieldsContent BLOB, type varchar(30), externalId varchar(30),"
				+ "groupName varchar(100), creationdate varchar(24), modificationdate varchar(24))");
		db.execSQL("create table fieldsDef (id integer primary key, targetId integer, orderN integer, name varchar(30), type integer)");
		db.execSQL("create table targetsDef (id integer primary key, name varchar(30), picture BLOB, creationdate varchar(24), modificationdate varchar(24))");
		db.execSQL("insert into id values (1, ?)", new Object[] { hash });
		db.execSQL("insert into softwareVersion values (1)");
		for (int i = 1; i <= 2; i++) {
			ContentValues v = new ContentValues();
			v.put("id", i);
			v.put("name", old.encrypt("Old card " + i));
			v.put("type", "Password");
			v.put("groupName", "old");
			v.put("fieldsContent", old.encrypt("<ff><f t=\"6\" o=\"0\" n=\"Password\">pw" + i + "</f></ff>"));
			db.insert("targets", null, v);
		}
		db.setVersion(2);
		db.close();
		// With this preference set to 2, the favourites screen lists only Old card 2, as asserted
		// below.
		ctx.getSharedPreferences("walletsettings", 0).edit().putInt("faV.0", 2).commit();

		Wallet w = start();
		login(w, "oldpass");
		Wallet favorites = open(w, Wallet.class);
		waitFor(() -> rows(favorites).size() == 1);
		assertEquals("[Old card 2]", rows(favorites).toString());
		// The upgraded card's fields still decrypt with the old cipher.
		assertEquals("pw2", Wallet.db.getTarget(2, null).getFields().get(0).getValue());

		while (shadowOf(favorites).getNextStartedActivity() != null) {
			// the screens started so far are not looked at here
		}
		// Changing the password after the upgrade must re-encrypt every card, not only the
		// favourite.
		changePassword(favorites, "newpass", "newpass");
		waitFor(() -> shadowOf(favorites).peekNextStartedActivity() != null);
		Wallet again = open(favorites, Wallet.class);
		waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
		login(again, "newpass");
		Wallet kept = open(again, Wallet.class);
		waitFor(() -> rows(kept).size() == 1);
		assertEquals("[Old card 2]", rows(kept).toString());
		// Card 1, which is not a favourite, is still readable under the new password.
		assertEquals("pw1", Wallet.db.getTarget(1, null).getFields().get(0).getValue());
	}
}
