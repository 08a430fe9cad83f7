/*
 * Robolectric tests of the group list, card list, favorites, Detail screen and About dialog, each
 * starting with a first run under the password "secret1" that imports the sample cards. They drive
 * the screens through AppDriver's helpers and check both what the lists show and what Wallet.db
 * holds. Native graphics mode keeps real pixels in bitmaps, so picture checks compare one pixel of
 * a solid-colored bitmap against the expected color.
 */
package com.daldalin.walletfreenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsTest extends AppDriver {

	/**
	 * A 40x25 bitmap filled with one color, so any pixel, such as (1, 1), reads back that color.
	 */
	static Bitmap solid(int color) {
		Bitmap b = Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/**
	 * The view must hold a BitmapDrawable, or the cast fails.
	 */
	static int pixel(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void groupListSortsSwitchesRenamesAndDeletes() throws Exception {
		Wallet w = firstRun("secret1");
		// The first press reverses the default group order; the second press below restores it, so
		// the row positions later in the test refer to the default order.
		shadowOf(w).clickMenuItem(R.id.sortButton);
		assertEquals("[ALL, internet, bank]", rows(w).toString());
		shadowOf(w).clickMenuItem(R.id.sortButton);
		// Listing by type instead of by group is stored as modegroups = false in "walletsettings";
		// the second press switches back to groups.
		shadowOf(w).clickMenuItem(R.id.ChangeMode);
		assertEquals("[ALL, bank account, credit card, website]", rows(w).toString());
		assertFalse(w.getSharedPreferences("walletsettings", 0).getBoolean("modegroups", true));
		shadowOf(w).clickMenuItem(R.id.ChangeMode);

		// Context item 2 on row 1, which is "bank" in the default order, opens the rename dialog.
		// The list reloads in the background, so the test waits for the new name.
		contextItem(w, 1, 2);
		Dialog rename = ShadowDialog.getLatestDialog();
		((TextView) rename.findViewById(R.id.editText1)).setText("money");
		rename.findViewById(R.id.button1rename).performClick();
		waitFor(() -> rows(w).contains("money"));
		assertEquals("[ALL, internet, money]", rows(w).toString());

		// Row 1 is now "internet", and item 3 deletes it once confirmed; its card is kept and
		// listed under NO GROUP, so the card count stays 3.
		contextItem(w, 1, 3);
		confirm();
		waitFor(() -> rows(w).contains(w.getString(R.string.NO_GROUP)));
		assertEquals("[ALL, NO GROUP, money]", rows(w).toString());
		assertEquals(3, Wallet.db.getTargets(null, true).size());
	}

	@Test
	public void cardListShowsSummaryAndPictureAndOffersViewEditDelete() throws Exception {
		Wallet w = firstRun("secret1");
		Target own = Wallet.db.getTargets("internet", true).get(0);
		own.setImage(solid(Color.MAGENTA));
		Wallet.db.updatePicture(own);
		// A type that has no template, so this card's row must fall back to the placeholder
		// picture.
		Wallet.db.getWritableDatabase().execSQL("update targets set type = 'Gadget' where groupName = 'Bank' and type = 'Bank account'");

		// Row 0 of the group list is ALL, so all three samples are listed, in name order.
		Wallet cards = cards(w, 0);
		assertEquals("Wallet - ALL", cards.getTitle().toString());
		assertEquals("[Sample bank account, Sample credit card, Sample website]", rows(cards).toString());
		ListView list = list(cards);
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("Credit card - Bank", ((TextView) row.findViewById(R.id.textViewSummary)).getText().toString());
		// The credit card has no picture of its own, so its row shows the picture of its template.
		assertEquals(Color.rgb(210, 180, 40), pixel((ImageView) row.findViewById(R.id.imageViewCard)));
		row = list.getAdapter().getView(2, null, list);
		assertEquals(Color.MAGENTA, pixel((ImageView) row.findViewById(R.id.imageViewCard)));
		row = list.getAdapter().getView(0, null, list); // no template of its type: the placeholder
		assertEquals(Color.rgb(130, 150, 130), pixel((ImageView) row.findViewById(R.id.imageViewCard)));

		// On card rows, context item 1 views the card, 2 opens EditDetail and 3 deletes it after
		// confirmation; the first two pass the card's id in the extra "target". Row 2 is the card
		// given the magenta picture.
		contextItem(cards, 2, 1);
		assertEquals(own.getId(), shadowOf(cards).getNextStartedActivity().getIntExtra("target", -1));
		contextItem(cards, 2, 2);
		Intent edit = shadowOf(cards).getNextStartedActivity();
		assertEquals(EditDetail.class.getName(), edit.getComponent().getClassName());
		assertEquals(own.getId(), edit.getIntExtra("target", -1));
		contextItem(cards, 2, 3);
		confirm();
		assertEquals("[Sample bank account, Sample credit card]", rows(cards).toString());
		assertNull(Wallet.db.getTarget(own.getId(), null));
	}

	@Test
	public void favouritesEditDeleteAndNextPage() throws Exception {
		firstRun("secret1");
		// Both bank cards are marked favorite directly in the database.
		for (Target t : Wallet.db.getTargets("bank", true)) {
			t.setFavorite(true);
			Wallet.db.updateFavoriteTarget(t);
		}
		// Setting Wallet.db to null makes the next start open the database again, as a new launch
		// would.
		Wallet.db = null; // the app starts again
		Wallet w = start();
		// A password is stored now, so one entry is enough. With favorites present, the wallet
		// then starts a second Wallet screen that lists them.
		returnTo(w, loginWith(w, "secret1"));
		Wallet favorites = open(w, Wallet.class);
		waitFor(() -> rows(favorites).size() == 2);
		assertEquals("Wallet - Favorites", favorites.getTitle().toString());
		assertEquals("[Sample bank account, Sample credit card]", rows(favorites).toString());

		contextItem(favorites, 1, 2);
		assertEquals(EditDetail.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());
		// Deleting from the favorites removes the card itself, not just its favorite flag: the
		// total drops from 3 to 2.
		contextItem(favorites, 0, 3);
		confirm();
		assertEquals("[Sample credit card]", rows(favorites).toString());
		assertEquals(2, Wallet.db.getTargets(null, true).size());

		// NextPage leaves the favorites for another Wallet screen, whose mode field is 0.
		shadowOf(favorites).clickMenuItem(R.id.NextPage);
		assertEquals(0, open(favorites, Wallet.class).mode);
	}

	/** a card with a field of every kind that Detail acts on, and both pictures */
	static int richCard() throws Exception {
		Target t = new Target();
		t.setName("Rich card");
		t.setType("Others");
		t.setGroupName("");
		t.setFields(new ArrayList<TargetField>());
		t.getFields().add(new TargetField("Site", Wallet.TYPE_URL, true, 0));
		t.getFields().add(new TargetField("Phone", Wallet.TYPE_PHONE_NUMBER, true, 1));
		t.getFields().add(new TargetField("Pass", Wallet.TYPE_PASSWORD, true, 2));
		t.getFields().add(new TargetField("Photo", Wallet.TYPE_IMAGE, true, 3));
		t.getFields().add(new TargetField("Note", Wallet.TYPE_STRING, true, 4));
		// Left without a value, so Detail does not list it.
		t.getFields().add(new TargetField("Empty", Wallet.TYPE_STRING, true, 5));
		t.getFields().get(0).setValue("example.org");
		t.getFields().get(1).setValue("5550100");
		t.getFields().get(2).setValue("pw-1234");
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		solid(Color.CYAN).compress(Bitmap.CompressFormat.PNG, 100, png);
		// An image field holds its picture as Base64 text of a PNG.
		t.getFields().get(3).setValue(android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.DEFAULT));
		t.getFields().get(4).setValue("plain");
		t.setImage(solid(Color.BLUE));
		t.setImageBack(solid(Color.GREEN));
		// Storing the card is what gives it the id returned below.
		Wallet.update(t, true);
		return t.getId();
	}

	/**
	 * Opens Detail straight from the card id, without going through a card list.
	 */
	static Detail detail(int id) {
		Context ctx = RuntimeEnvironment.getApplication();
		return org.robolectric.Robolectric.buildActivity(Detail.class, new Intent(ctx, Detail.class).putExtra("target", id)).setup().get();
	}

	@Test
	public void detailActsOnEachFieldTypeAndExportsPictures() throws Exception {
		firstRun("secret1");
		int id = richCard();
		Detail d = detail(id);
		assertEquals("Wallet - Rich card", d.getTitle().toString());
		// Rows 0 and 1 are the front and back pictures, then Site, Phone, Pass, Photo and Note in
		// rows 2 to 6.
		assertEquals(7, list(d).getAdapter().getCount()); // two pictures and five fields, the empty one left out
		// Opening Detail records a last-access value for the card.
		assertTrue(Wallet.db.getTargets(null, true).stream().anyMatch(t -> t.getId() == id && t.getLastAccess() != null));
		ClipboardManager clip = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);

		tapRow(d, 2);
		Intent browse = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://example.org", browse.getDataString());
		tapRow(d, 3);
		Intent dial = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());

		ListView list = list(d);
		// The password row first shows the clickToSee text. One tap reveals the password and a
		// second tap hides it again; after the taps the clipboard holds the password.
		android.view.View pass = list.getAdapter().getView(4, null, list);
		TextView value = (TextView) pass.findViewById(R.id.valueTextField);
		assertEquals(d.getString(R.string.clickToSee), value.getText().toString());
		list.performItemClick(pass, 4, 0);
		assertEquals("pw-1234", value.getText().toString());
		list.performItemClick(pass, 4, 0);
		assertEquals(d.getString(R.string.clickToSee), value.getText().toString());
		assertEquals("pw-1234", clip.getText().toString());

		// A plain string row copies its value to the clipboard.
		tapRow(d, 6);
		assertEquals("plain", clip.getText().toString());

		// The image field's Base64 PNG is decoded into the static Wallet.TMP_IMG, which
		// FullScreenImage then shows.
		tapRow(d, 5);
		Intent image = shadowOf(d).getNextStartedActivity();
		assertEquals(FullScreenImage.class.getName(), image.getComponent().getClassName());
		assertEquals(Color.CYAN, Wallet.TMP_IMG.getPixel(1, 1));

		// SetFav toggles the flag, so two presses leave no favorites.
		shadowOf(d).clickMenuItem(R.id.SetFav);
		assertTrue(Wallet.db.hasFavorites());
		shadowOf(d).clickMenuItem(R.id.SetFav);
		assertFalse(Wallet.db.hasFavorites());

		// The pictures are written as PNG files under "wallet" on external storage; the name "Rich
		// card" gives Rich_card.png and Rich_card_back.png.
		shadowOf(d).clickMenuItem(R.id.ExportImage);
		shadowOf(d).clickMenuItem(R.id.ExportBackImage);
		File dir = new File(Environment.getExternalStorageDirectory(), "wallet");
		assertEquals(Color.BLUE, android.graphics.BitmapFactory.decodeFile(new File(dir, "Rich_card.png").getPath()).getPixel(1, 1));
		assertEquals(Color.GREEN, android.graphics.BitmapFactory.decodeFile(new File(dir, "Rich_card_back.png").getPath()).getPixel(1, 1));

		// Edit finishes Detail with result code 3 and the card id; the next test shows the card
		// list answering by opening EditDetail.
		shadowOf(d).clickMenuItem(R.id.Edit);
		assertTrue(d.isFinishing());
		assertEquals(3, shadowOf(d).getResultCode());
		assertEquals(id, shadowOf(d).getResultIntent().getIntExtra("target", -1));
	}

	@Test
	public void detailLongPressViewActsAsATapAndEditOpensEditCard() throws Exception {
		Wallet cards = cards(firstRun("secret1"), 0);
		tapRow(cards, 2);
		Detail d = open(cards, Detail.class);
		// Context item 1 on a field row acts like a tap; row 2 is the sample website's URL. Item 2
		// finishes with the edit result, which returnTo hands back to the card list.
		contextItem(d, 2, 1);
		assertEquals("http://www.example.com", shadowOf(d).getNextStartedActivity().getDataString());
		contextItem(d, 2, 2);
		assertEquals(3, shadowOf(d).getResultCode());
		returnTo(cards, d);
		assertEquals("Wallet - Sample website", open(cards, EditDetail.class).getTitle().toString());
	}

	@Test
	public void pictureRowOpensFullScreen() throws Exception {
		firstRun("secret1");
		Detail d = detail(richCard());
		// Row 1 is the back picture, which is green.
		tapRow(d, 1);
		FullScreenImage full = open(d, FullScreenImage.class);
		assertEquals(Color.GREEN, pixel((ImageView) full.findViewById(R.id.imageView1)));
	}

	@Test
	public void aboutClosesAndOpensSupport() throws Exception {
		Wallet w = firstRun("secret1");
		// The support button opens the URL_NWM address and closes the dialog; the other button
		// only closes it.
		shadowOf(w).clickMenuItem(R.id.About);
		Dialog about = ShadowDialog.getLatestDialog();
		about.findViewById(R.id.buttonsupport).performClick();
		Intent support = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		assertEquals(w.getString(R.string.URL_NWM), support.getDataString());
		assertFalse(about.isShowing());

		shadowOf(w).clickMenuItem(R.id.About);
		about = ShadowDialog.getLatestDialog();
		about.findViewById(R.id.buttonabout).performClick();
		assertFalse(about.isShowing());
	}
}
