/*
 * Robolectric tests of EditDetail: creating a card, editing values, labels, type and pictures, the
 * field actions, the password generator, deleting a card, and leaving with unsaved changes. labels
 * reads the private target by reflection and writes each field as its name, followed by its type
 * number unless it is a string, so "Account number1" is the field "Account number" of type 1.
 * Saved results are checked through the card list after returnTo, or straight in the database.
 */
package com.daldalin.walletfreenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditCardTest extends AppDriver {

	/** Edit on the sample website's row of the card list of ALL */
	static EditDetail editSampleWebsite() throws Exception {
		// Row 0 of the group list is ALL, row 2 of its cards is the sample website, and context
		// item 2 is Edit.
		Wallet cards = cards(firstRun("secret1"), 0);
		contextItem(cards, 2, 2);
		return open(cards, EditDetail.class);
	}

	static String labels(EditDetail e) throws Exception {
		Field f = EditDetail.class.getDeclaredField("target");
		f.setAccessible(true);
		StringBuilder sb = new StringBuilder();
		for (TargetField tf : ((Target) f.get(e)).getFields()) {
			// Every entry ends with a comma, so a field with an empty name shows up as ",,".
			sb.append(tf.getName()).append(tf.getType() == Wallet.TYPE_STRING ? "" : "" + tf.getType()).append(',');
		}
		return sb.toString();
	}

	@Test
	public void newCardNeedsANameAndIsStoredEncrypted() throws Exception {
		Wallet w = firstRun("secret1");
		// Row 1 of the group list is "bank", so the new card starts in that group, with the bank
		// account template's fields.
		Wallet cards = cards(w, 1);
		shadowOf(cards).clickMenuItem(R.id.AddNewButton);
		EditDetail e = open(cards, EditDetail.class);
		assertEquals("bank", ((TextView) e.findViewById(R.id.groupNameEdit)).getText().toString());
		Spinner types = (Spinner) e.findViewById(R.id.listoftypes);
		assertEquals(17, types.getCount());
		assertEquals("Bank account", types.getSelectedItem());
		assertEquals("Bank,Account number1,Telephone5,PIN6,SWIFT code,Other information,", labels(e));

		// Saving without a name only shows a toast, and the screen stays open.
		shadowOf(e).clickMenuItem(R.id.Save);
		assertEquals(e.getString(R.string.nameIsRequired), ShadowToast.getTextOfLatestToast());
		assertFalse(e.isFinishing());

		((TextView) e.findViewById(R.id.cardNameEdit)).setText("My bank");
		// Value views are tagged "V_" plus the field id; id 1 is the first field, "Bank".
		view(e, "V_1").setText("Big Bank");
		shadowOf(e).clickMenuItem(R.id.Save);
		returnTo(cards, e);
		assertEquals("[My bank, Sample bank account, Sample credit card]", rows(cards).toString());

		// ISO-8859-1 maps each byte to one character, so a plain-text name or value would show up
		// as a substring; its absence shows that both columns are stored encrypted.
		Cursor c = Wallet.db.getReadableDatabase().rawQuery("select name, fieldsContent from targets where groupName = 'bank'", null);
		while (c.moveToNext()) {
			assertFalse(new String(c.getBlob(0), "ISO-8859-1").contains("My bank"));
			assertFalse(new String(c.getBlob(1), "ISO-8859-1").contains("Big Bank"));
		}
		c.close();
	}

	@Test
	public void editedCardShowsItsNewValuesTypeAndPictures() throws Exception {
		Wallet w = firstRun("secret1");
		Wallet cards = cards(w, 0);
		tapRow(cards, 2);
		Detail before = open(cards, Detail.class);
		// Row 3 of Detail is the second field, Login, after the two picture rows and URL.
		assertEquals("john", ((TextView) list(before).getAdapter().getView(3, null, list(before)).findViewById(R.id.valueTextField)).getText().toString());

		contextItem(cards, 2, 2);
		EditDetail e = open(cards, EditDetail.class);
		assertEquals("URL4,Login,Password6,Notes3,Email used,", labels(e));
		// V_2 is Login's value and T_4 is the fourth field's label; AddField appends a sixth field
		// with the tags T_6 and V_6.
		view(e, "V_2").setText("jane");
		view(e, "T_4").setText("Remarks");
		shadowOf(e).clickMenuItem(R.id.AddField);
		view(e, "T_6").setText("Extra");
		view(e, "V_6").setText("more");
		// choose answers each picture chooser with a solid bitmap: red for the face, yellow for
		// the back.
		shadowOf(e).clickMenuItem(R.id.ChangeFaceImage);
		choose(e, Color.RED);
		shadowOf(e).clickMenuItem(R.id.ChangeBackImage);
		choose(e, Color.YELLOW);
		((Spinner) e.findViewById(R.id.listoftypes)).setSelection(Wallet.types.indexOf(Wallet.types.stream().filter(t -> t.getName().equals("Password")).findFirst().get()));
		// Idling runs the spinner's selection handling. After it, the labels end with the Password
		// template's System and User name, and "Email used" is gone.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("URL4,Login,Password6,Remarks3,Extra,System,UserName,", labels(e).replace("User name", "UserName"));
		shadowOf(e).clickMenuItem(R.id.Save);
		returnTo(cards, e);

		tapRow(cards, 2);
		Detail after = open(cards, Detail.class);
		assertEquals("jane", ((TextView) list(after).getAdapter().getView(3, null, list(after)).findViewById(R.id.valueTextField)).getText().toString());
		// The back picture is read separately, through loadBackPicture below.
		assertEquals(Color.RED, Wallet.getTarget(Wallet.targets.get(2).getId(), true).getPicture().getPixel(1, 1));
		Target saved = Wallet.db.getTarget(Wallet.targets.get(2).getId(), null);
		assertEquals("Password", saved.getType());
		Wallet.db.loadBackPicture(saved);
		assertEquals(Color.YELLOW, saved.getPictureBack().getPixel(1, 1));
	}

	@Test
	public void deletedPicturesAreStoredAsNone() throws Exception {
		Wallet w = firstRun("secret1");
		Target own = Wallet.db.getTargets("bank", true).stream().filter(t -> t.getName().equals("Sample credit card")).findFirst().get();
		own.setImage(CardsTest.solid(Color.MAGENTA));
		own.setImageBack(CardsTest.solid(Color.GREEN));
		Wallet.db.updatePicture(own);
		Wallet.db.updateBackPicture(own);
		Wallet cards = cards(w, 0);
		contextItem(cards, 1, 2);
		EditDetail e = open(cards, EditDetail.class);
		// Context items 3 and 4 remove the face and back pictures.
		e.onContextItemSelected(new RoboMenuItem(3));
		e.onContextItemSelected(new RoboMenuItem(4));
		shadowOf(e).clickMenuItem(R.id.Save);
		returnTo(cards, e);

		Target saved = Wallet.getTarget(own.getId(), true);
		assertNull(saved.getPicture());
		assertNull(saved.getPictureBack());
		// The small picture is made in the background, so the test waits for it before reading the
		// row.
		waitFor(() -> Wallet.targets.get(1).getPictureSmall() != null);
		ImageView row = (ImageView) list(cards).getAdapter().getView(1, null, list(cards)).findViewById(R.id.imageViewCard);
		assertEquals(Color.rgb(210, 180, 40), ((BitmapDrawable) row.getDrawable()).getBitmap().getPixel(1, 1)); // its template's
	}

	@Test
	public void fieldActionsMoveRetypeAddDeleteAndSetImages() throws Exception {
		EditDetail e = editSampleWebsite();
		// Up moves field 2 above field 1, and down puts it back.
		fieldAction(e, 2, R.id.up_field);
		assertEquals("Login,URL4,Password6,Notes3,Email used,", labels(e));
		fieldAction(e, 2, R.id.down_field);
		assertEquals("URL4,Login,Password6,Notes3,Email used,", labels(e));
		fieldAction(e, 2, R.id.type_field);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// The item index equals the type number, so picking TYPE_IMAGE shows as "Login7" and the
		// row button reads "I".
		shadowOf(types).clickOnItem(Wallet.TYPE_IMAGE);
		assertEquals("URL4,Login7,Password6,Notes3,Email used,", labels(e));
		assertEquals("I", ((TextView) e.findViewById(R.id.listOfFieldValues).findViewWithTag("B_2")).getText().toString());

		// Context item 100000 + field id * 10 picks a picture for that field; for field 2 that is
		// 100020.
		e.onContextItemSelected(new RoboMenuItem(100000 + 2 * 10));
		choose(e, Color.CYAN);
		// The image view is tagged with its TargetField, and findViewWithTag compares with this
		// object's equals, which matches any field with id 2.
		ImageView image = (ImageView) e.findViewById(R.id.listOfFieldValues).findViewWithTag(new Object() {
			@Override
			public boolean equals(Object o) {
				return o instanceof TargetField && ((TargetField) o).getId() == 2;
			}
		});
		assertEquals(Color.CYAN, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));
		fieldAction(e, 2, R.id.delete_image_field);
		// Deleting the image shows the shared Wallet.other bitmap itself.
		assertEquals(Wallet.other, ((BitmapDrawable) image.getDrawable()).getBitmap());
		e.onContextItemSelected(new RoboMenuItem(100000 + 2 * 10));
		choose(e, Color.YELLOW);

		// create_field appends an empty field at the end, and deleting field 5 removes "Email
		// used", leaving 5 rows.
		fieldAction(e, 2, R.id.create_field);
		assertEquals("URL4,Login7,Password6,Notes3,Email used,,", labels(e));
		fieldAction(e, 5, R.id.delete_field);
		assertEquals("URL4,Login7,Password6,Notes3,,", labels(e));
		assertEquals(5, ((android.view.ViewGroup) e.findViewById(R.id.listOfFieldValues)).getChildCount());

		// The new field 6 becomes an image field with a blue picture before the card type changes,
		// to show that both image fields survive the save.
		view(e, "T_6").setText("Photo"); // a new image field with a picture, then another card type
		fieldAction(e, 6, R.id.type_field);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Wallet.TYPE_IMAGE);
		e.onContextItemSelected(new RoboMenuItem(100000 + 6 * 10));
		choose(e, Color.BLUE);
		((Spinner) e.findViewById(R.id.listoftypes)).setSelection(Wallet.types.indexOf(TemplatesTest.template("Password")));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shadowOf(e).clickMenuItem(R.id.Save);
		// Field 1 keeps the yellow picture, the second one chosen, and "Photo" ends up at index 4.
		Target saved = Wallet.db.getTarget(Wallet.targets.get(2).getId(), null);
		assertEquals(Wallet.TYPE_IMAGE, saved.getFields().get(1).getType());
		assertEquals(Color.YELLOW, Wallet.loadImageFrom(saved.getFields().get(1).getValue()).getPixel(1, 1));
		assertEquals("Photo", saved.getFields().get(4).getName());
		assertEquals(Color.BLUE, Wallet.loadImageFrom(saved.getFields().get(4).getValue()).getPixel(1, 1));
	}

	@Test
	public void passwordGeneratorFollowsLengthAndCharacterSets() throws Exception {
		EditDetail e = editSampleWebsite();

		fieldAction(e, 3, R.id.password_field);
		Dialog d = ShadowDialog.getLatestDialog();
		// The defaults give 8 characters from lower case, upper case and digits.
		d.findViewById(R.id.button1rename).performClick();
		assertFalse(d.isShowing());
		assertTrue(view(e, "V_3").getText().toString().matches("[a-zA-Z0-9]{8}"));

		fieldAction(e, 3, R.id.password_field);
		d = ShadowDialog.getLatestDialog();
		((SeekBar) d.findViewById(R.id.seekBar1)).setProgress(5);
		((CheckBox) d.findViewById(R.id.checkBoxLower)).setChecked(false);
		((CheckBox) d.findViewById(R.id.checkBoxUpper)).setChecked(false);
		((CheckBox) d.findViewById(R.id.CheckBoxNumber)).setChecked(false);
		d.findViewById(R.id.button1rename).performClick();
		assertTrue(d.isShowing()); // no character set chosen: nothing happens
		((CheckBox) d.findViewById(R.id.checkBoxOther)).setChecked(true);
		((TextView) d.findViewById(R.id.editTextOther)).setText("#");
		// Only "other" with "#" is chosen, so all 5 characters are "#".
		d.findViewById(R.id.button1rename).performClick();
		assertEquals("#####", view(e, "V_3").getText().toString());
	}

	@Test
	public void deleteCardAndBackAsksWhenChanged() throws Exception {
		Wallet w = firstRun("secret1");
		Wallet cards = cards(w, 0);
		contextItem(cards, 0, 2);
		EditDetail e = open(cards, EditDetail.class);
		// Delete removes the card after confirmation and closes the editor.
		shadowOf(e).clickMenuItem(R.id.Delete);
		confirm();
		returnTo(cards, e);
		assertEquals("[Sample credit card, Sample website]", rows(cards).toString());

		contextItem(cards, 0, 2);
		e = open(cards, EditDetail.class);
		// Back with nothing changed finishes at once.
		e.onBackPressed();
		assertTrue(e.isFinishing());

		contextItem(cards, 0, 2);
		e = open(cards, EditDetail.class);
		view(e, "V_1").setText("changed");
		// Back after a change asks first, and the screen closes only once the question is
		// confirmed.
		e.onBackPressed();
		assertFalse(e.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(e.getString(R.string.askBeforeClose), shadowOf(ask).getMessage().toString());
		confirm();
		assertTrue(e.isFinishing());
	}
}
