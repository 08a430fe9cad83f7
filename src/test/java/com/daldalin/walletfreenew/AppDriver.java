package com.daldalin.walletfreenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/**
 * Drives the app from its start as a person would: Wallet, Login, the screens it opens.
 */
public abstract class AppDriver {

	@Before
	public void freshApp() {
		Wallet.db = null; // each test has a new app and database
		Wallet.cached = null;
		Wallet.types = null;
		Wallet.targets = null;
		Wallet.groups = null;
		Wallet.currentGroup = 0;
		Wallet.modeGroups = true;
		ScreenReceiver.unlocked = true;
		Login.isVisible = false;
	}

	/** runs the main looper until the condition holds (background threads run for real) */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** the next activity that a screen started, as the system would create it */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent i;
		do {
			i = shadowOf(from).getNextStartedActivity();
			assertNotNull("nothing started: " + cls.getSimpleName(), i);
		} while (i.getComponent() == null || !cls.getName().equals(i.getComponent().getClassName()));
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** hands a finished screen's result back to the screen that started it */
	static void returnTo(Activity parent, Activity child) {
		ShadowActivity sc = shadowOf(child);
		new Instrumentation().callActivityOnPause(child); // a finished screen leaves the front
		Intent started;
		do {
			started = shadowOf(parent).getNextStartedActivityForResult().intent;
		} while (started.getComponent() == null || !child.getClass().getName().equals(started.getComponent().getClassName()));
		shadowOf(parent).receiveResult(started, sc.getResultCode(), sc.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the screen goes to the background and comes back */
	static void resume(Activity a) {
		new Instrumentation().callActivityOnPause(a);
		new Instrumentation().callActivityOnResume(a);
	}

	/** types into Login and presses OK */
	static void type(Login login, String password) {
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.buttonOK).performClick();
	}

	/** starts the app and waits for its Login */
	static Wallet start() throws Exception {
		final ActivityController<Wallet> c = Robolectric.buildActivity(Wallet.class).setup();
		waitFor(() -> shadowOf(c.get()).peekNextStartedActivityForResult() != null);
		return c.get();
	}

	/** the Login that the wallet started, after the entries are typed */
	static Login loginWith(Wallet w, String... entries) {
		Intent i = shadowOf(w).peekNextStartedActivityForResult().intent;
		Login login = Robolectric.buildActivity(Login.class, i).setup().get();
		for (String p : entries) {
			type(login, p);
		}
		return login;
	}

	/** logs in on the Login that the wallet started; returns it after the result is handed back */
	static Login login(Wallet w, String... entries) {
		Login login = loginWith(w, entries);
		if (login.isFinishing()) {
			returnTo(w, login);
		}
		return login;
	}

	/** first run: new password, the samples imported, the group list shown */
	static Wallet firstRun(String password) throws Exception {
		final Wallet w = start();
		login(w, password, password);
		waitFor(() -> rows(w).size() > 1);
		return w;
	}

	/** a long-press menu item on a list row */
	static void contextItem(Activity a, int position, int itemId) {
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		RoboMenuItem item = new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		a.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tapRow(Activity a, int position) {
		ListView list = list(a);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the card list of the group list's row, once its pictures are loaded */
	static Wallet cards(Wallet groups, int row) throws Exception {
		tapRow(groups, row);
		final Wallet cards = open(groups, Wallet.class);
		waitFor(() -> Wallet.targets != null && Wallet.targets.stream().allMatch(t -> t.getPictureSmall() != null));
		return cards;
	}

	static TextView view(Activity a, String tag) {
		return (TextView) a.findViewById(R.id.listOfFieldValues).findViewWithTag(tag);
	}

	/** answers the picture chooser that the screen started last */
	static void choose(Activity a, int color) {
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData()); // the user's photos
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", CardsTest.solid(color)));
	}

	/** picks a field action as the action bar would, for the field whose row button was pressed
	 * (or, with the action bar open, whose label took the focus; with 0, the field that it holds) */
	static void fieldAction(Activity e, int fieldId, int action) throws Exception {
		Field modeField = e.getClass().getDeclaredField("mActionMode");
		modeField.setAccessible(true);
		if (fieldId == 0) {
			// no row touched
		} else if (modeField.get(e) == null) {
			e.findViewById(R.id.listOfFieldValues).findViewWithTag("D_" + fieldId).performClick();
		} else {
			e.findViewById(R.id.listOfFieldValues).findViewWithTag("T_" + fieldId).requestFocus();
		}
		ActionMode mode = (ActionMode) modeField.get(e);
		Field cb = e.getClass().getDeclaredField("mActionModeCallback");
		cb.setAccessible(true);
		((ActionMode.Callback) cb.get(e)).onActionItemClicked(mode, mode.getMenu().findItem(action));
	}

	static ListView list(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.ListViewList);
		return list != null ? list : (ListView) a.findViewById(R.id.ListView01);
	}

	static List<String> rows(Activity a) {
		ListView list = list(a);
		List<String> out = new ArrayList<String>();
		ListAdapter ad = list.getAdapter();
		for (int p = 0; ad != null && p < ad.getCount(); p++) {
			View v = ad.getView(p, null, list);
			TextView t = v == null ? null : (TextView) v.findViewById(R.id.textViewTitle);
			if (t == null && v != null) {
				t = (TextView) v.findViewById(R.id.valueTextField);
			}
			out.add(t == null ? "" : t.getText().toString());
		}
		return out;
	}
}
