/*
 * Exercises the template list and the template edit screen: making, editing, reordering and
 * deleting templates and their fields. Templates are reached from the main menu; the list's
 * context menu opens a template's edit screen and offers delete, and the edit screen's own menu
 * saves or deletes. Results are checked both in the list rows and in the database, with fields()
 * turning a template's fields into one line. Built-in templates can be edited but never deleted;
 * templates a user makes can be.
 */
package com.daldalin.walletfreenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplatesTest extends AppDriver {

	/**
	 * Builds e.g. "Host,Password,Port1," where the type follows the name only when it is not a
	 * plain string.
	 */
	static String fields(Target t) {
		StringBuilder sb = new StringBuilder();
		for (TargetField tf : t.getFields()) {
			sb.append(tf.getName()).append(tf.getType() == Wallet.TYPE_STRING ? "" : "" + tf.getType()).append(',');
		}
		return sb.toString();
	}

	static Target template(String name) {
		// Returns null when no template has that exact name, which callers use to check a
		// deletion.
		return Wallet.types.stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
	}

	/** the edit screen of the template on that row, opened by its long-press View */
	static TemplateEditDetail edit(Templates list, String name) {
		// The row is found by its text, so name must match a row exactly.
		contextItem(list, rows(list).indexOf(name), 1);
		return open(list, TemplateEditDetail.class);
	}

	/** a new template made on its screen from the templates list */
	static Templates newTemplate(Wallet w) throws Exception {
		shadowOf(w).clickMenuItem(R.id.Templates);
		Templates list = open(w, Templates.class);
		// Options item 1 of the list opens the edit screen for a new template.
		list.onOptionsItemSelected(new RoboMenuItem(1));
		TemplateEditDetail e = open(list, TemplateEditDetail.class);
		((TextView) e.findViewById(R.id.cardNameEdit)).setText("Server");
		view(e, "T_1").setText("Host");
		view(e, "T_2").setText("Port");
		fieldAction(e, 2, R.id.type_field);
		// The type dialog's item position is the type value, so choosing TYPE_INTEGER gives Port
		// the suffix 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Wallet.TYPE_INTEGER);
		shadowOf(e).clickMenuItem(R.id.AddField);
		view(e, "T_3").setText("Password");
		// Moving the third field up puts Password before Port, which gives the order the first
		// test asserts.
		fieldAction(e, 3, R.id.up_field);
		shadowOf(e).clickMenuItem(R.id.ChangeFaceImage);
		choose(e, Color.RED);
		shadowOf(e).clickMenuItem(R.id.Save);
		returnTo(list, e);
		return list;
	}

	@Test
	public void templatesListNewEditAndDeleteCustomOnly() throws Exception {
		Wallet w = firstRun("secret1");
		Templates list = newTemplate(w);
		// 17 built-in templates plus Server make 18 rows.
		waitFor(() -> rows(list).size() == 18);
		assertTrue(rows(list).contains("Server"));
		int server = template("Server").getId();
		assertEquals(18, server);
		assertEquals("Host,Password,Port1,", fields(Wallet.db.getTemplate(server, null)));
		assertEquals(Color.RED, Wallet.db.getTemplate(server, null).getPicture().getPixel(1, 1));

		int pos = rows(list).indexOf("Website");
		contextItem(list, pos, 2);
		// Context item 2 starts a screen for the Website template, id 12, without opening it here.
		assertEquals(12, shadowOf(list).getNextStartedActivity().getIntExtra("target", -1));
		// Context item 3 on a built-in template neither asks nor deletes anything.
		contextItem(list, pos, 3); // built in: no question, nothing deleted
		assertEquals(18, rows(list).size());

		contextItem(list, rows(list).indexOf("Server"), 3);
		confirm();
		assertFalse(rows(list).contains("Server"));
		assertNull(template("Server"));
		// The name check is done in lower case, and it must no longer find the deleted template.
		assertFalse(Wallet.db.checkTemplate("server", -1));
		// Deleting a template also removes its field rows.
		assertEquals(0, Wallet.db.getReadableDatabase().rawQuery("select id from fieldsDef where targetId = 18", null).getCount());
	}

	@Test
	public void templateEditChecksNameMovesDeletesFieldsRenamesCardsAndDeletes() throws Exception {
		Wallet w = firstRun("secret1");
		shadowOf(w).clickMenuItem(R.id.Templates);
		Templates list = open(w, Templates.class);
		TemplateEditDetail e = edit(list, "Website");
		assertEquals("URL4,Login,Password6,Email used,Notes3,", fields(Wallet.db.getTemplate(12, null)));

		TextView name = (TextView) e.findViewById(R.id.cardNameEdit);
		// A blank name is refused, and so is a name that already exists in another case.
		name.setText(" ");
		shadowOf(e).clickMenuItem(R.id.Save);
		assertEquals(e.getString(R.string.nameIsRequired), ShadowToast.getTextOfLatestToast());
		name.setText("password");
		shadowOf(e).clickMenuItem(R.id.Save);
		assertEquals(e.getString(R.string.duplicateTemplate), ShadowToast.getTextOfLatestToast());
		assertFalse(e.isFinishing());

		// Context item 3 is chosen here; after the save the template has no picture.
		e.onContextItemSelected(new RoboMenuItem(3));
		name.setText("Web site");
		int login = Wallet.db.getTemplate(12, null).getFields().get(1).getId();
		int notes = Wallet.db.getTemplate(12, null).getFields().get(4).getId();
		// Existing fields are addressed by their database id.
		fieldAction(e, login, R.id.down_field);
		fieldAction(e, notes, R.id.delete_field);
		shadowOf(e).clickMenuItem(R.id.Save);
		returnTo(list, e);
		// Login moved below Password and Notes is gone; Email used keeps its place.
		assertEquals("URL4,Password6,Login,Email used,", fields(Wallet.db.getTemplate(12, null)));
		assertEquals("Web site", template("Web site").getName());
		assertNull(Wallet.db.getTemplate(12, null).getPicture());
		// The sample card of this type follows the rename and is found under the new name.
		assertEquals(1, Wallet.db.getTargets("web site", false).size());

		e = edit(list, "Web site");
		shadowOf(e).clickMenuItem(R.id.Delete);
		confirm();
		// Delete asks first, but a built-in template stays after confirming.
		returnTo(list, e); // built in: it stays
		assertTrue(rows(list).contains("Web site"));

		newTemplate(w);
		waitFor(() -> rows(list).contains("Server"));
		e = edit(list, "Server");
		shadowOf(e).clickMenuItem(R.id.Delete);
		confirm();
		returnTo(list, e);
		assertFalse(rows(list).contains("Server"));
		// A template made by the user is removed from the database after the confirm.
		assertNull(Wallet.db.getTemplate(18, null));
	}

	@Test
	public void templateEditBackAsksAfterARenameOrAFieldChange() throws Exception {
		Wallet w = firstRun("secret1");
		shadowOf(w).clickMenuItem(R.id.Templates);
		Templates list = open(w, Templates.class);
		TemplateEditDetail e = edit(list, "Website");
		e.onBackPressed();
		// With nothing changed, back closes the screen without asking.
		assertTrue(e.isFinishing()); // nothing changed

		e = edit(list, "Website");
		((TextView) e.findViewById(R.id.cardNameEdit)).setText("Web site");
		// A changed name makes back ask before closing instead of finishing.
		e.onBackPressed();
		assertFalse(e.isFinishing());
		assertEquals(e.getString(R.string.askBeforeClose), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		e = edit(list, "Website");
		int url = Wallet.db.getTemplate(12, null).getFields().get(0).getId();
		int notes = Wallet.db.getTemplate(12, null).getFields().get(4).getId();
		fieldAction(e, notes, R.id.delete_field);
		shadowOf(e).clickMenuItem(R.id.EditFields); // the action bar again, on the first field
		fieldAction(e, 0, R.id.type_field);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Wallet.TYPE_TEXT);
		// The type label of the URL field now shows T for the text type chosen.
		assertEquals("T", view(e, "B_" + url).getText().toString());
		// A field change alone also makes back ask.
		e.onBackPressed();
		assertFalse(e.isFinishing());
	}
}
