/*
 * Exercises the wallet's XML import and export through the main screen's menu, using files in the
 * public Downloads directory. cards() turns every stored card into one sorted text line, so two
 * states of the database can be compared as lists. Each import or export runs behind a progress
 * dialog, so every menu click is followed by waitUntilDone() before files or rows are checked.
 * importedTwice() starts a fresh wallet, writes one file and imports it twice, so that each format
 * test also proves that a second import adds no card.
 */
package com.daldalin.walletfreenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportExportTest extends AppDriver {

	static File downloads(String name) {
		// mkdirs() lets the first test write into Downloads even if the emulated storage does not
		// have the folder yet.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		return new File(dir, name);
	}

	/** every card as text: name, group, type, externalId, fields (pictures by colour) */
	static List<String> cards() throws Exception {
		List<String> out = new ArrayList<String>();
		for (Target t : Wallet.db.getTargets(null, true)) {
			// Each list entry is read again by id before its picture and fields are used.
			t = Wallet.db.getTarget(t.getId(), t);
			Wallet.db.loadPicture(t);
			StringBuilder sb = new StringBuilder(t.getName() + "|" + t.getGroupName() + "|" + t.getType() + "|" + t.getExternalId() + "|");
			// Pictures are compared by the colour of one pixel, so a card filled with one colour
			// gives the same text before and after an export and import.
			sb.append(t.getPicture() == null ? "" : Integer.toHexString(t.getPicture().getPixel(1, 1))).append("|");
			for (TargetField f : t.getFields()) {
				// Image fields are decoded the same way, so the line holds a colour and not the
				// stored image data.
				String v = f.getType() == Wallet.TYPE_IMAGE ? Integer.toHexString(Wallet.loadImageFrom(f.getValue()).getPixel(1, 1)) : f.getValue();
				sb.append(f.getName()).append(':').append(f.getType()).append('=').append(v).append(';');
			}
			out.add(sb.toString());
		}
		// Sorting removes any dependence on database order; callers pick a card by its place in
		// the sorted list.
		Collections.sort(out);
		return out;
	}

	/** waits for the progress dialog that the import or export shows */
	static void waitUntilDone() throws Exception {
		// The dialog is taken right after the click that shows it; waiting on it works only if
		// nothing else opens a dialog first.
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	static void importFromMenu(Wallet w, final int expected) throws Exception {
		shadowOf(w).clickMenuItem(R.id.ImportXml);
		confirm();
		waitUntilDone();
		// The count uses the same query as cards(), so it covers every card the import could have
		// added.
		assertEquals(expected, Wallet.db.getTargets(null, true).size());
	}

	static void write(String name, String xml) throws Exception {
		Files.write(downloads(name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/** the cards after the file is imported twice from the menu, on top of the three samples */
	static List<String> importedTwice(String name, String xml) throws Exception {
		Wallet w = firstRun("secret1");
		write(name, xml);
		// Three samples plus the one card in the file give 4; the second import must leave the
		// count at 4.
		importFromMenu(w, 4);
		importFromMenu(w, 4);
		return cards();
	}

	@Test
	public void exportedFileImportsBackToTheSameCards() throws Exception {
		ShadowSystemClock.advanceBy(Duration.ofDays(20000)); // the host's clock starts at 1970: now is October 2024
		Wallet w = firstRun("secret1");
		CardsTest.richCard();
		List<String> before = cards();
		File export = downloads("wallet_export.xml");
		shadowOf(w).clickMenuItem(R.id.ExportXml);
		waitUntilDone();
		String xml = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<field name=\"Pass\" type=\"P\">pw-1234</field>"));
		assertTrue(xml.contains("<image>"));
		// Because of the clock step above, no timestamp in the export falls on the clock's
		// starting day.
		assertFalse(xml.contains("19700101"));
		assertTrue(Wallet.db.getTarget(1, null).getCreationTime().startsWith("202410"));
		// A modification date written straight into the table must appear unchanged in the next
		// export.
		Wallet.db.getWritableDatabase().execSQL("update targets set modificationdate = '20250101T120000' where id = 1");
		shadowOf(w).clickMenuItem(R.id.ExportXml);
		waitUntilDone();
		assertTrue(new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8).contains("<modificationTime>20250101T120000</modificationTime>"));

		for (Target t : Wallet.db.getTargets(null, true)) {
			Wallet.db.deleteTarget(t);
		}
		// The export is copied to the same name that the own-format test imports from.
		Files.copy(export.toPath(), downloads("wallet_import.xml").toPath());
		// The three samples and the rich card were all deleted, so 4 cards here all come from the
		// file.
		importFromMenu(w, 4);
		assertEquals(before, cards());
		// The group rows are rebuilt from the imported cards and now include a NO GROUP row.
		assertEquals("[ALL, NO GROUP, bank, internet]", rows(w).toString());

		export.delete();
		// A directory with the export's name makes opening the file fail, and the export reports
		// that failure as a toast starting with the exception's class name.
		export.mkdir(); // the file can't be written
		final int toasts = ShadowToast.shownToastCount();
		shadowOf(w).clickMenuItem(R.id.ExportXml);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.io.FileNotFoundException"));
	}

	@Test
	public void ownFormatImportedTwiceKeepsOneCardPerExternalId() throws Exception {
		List<String> all = importedTwice("wallet_import.xml", "<targets><target><name>Club</name><groupName>Sport</groupName><type>Membership</type>"
				+ "<externalId>club-1</externalId><field name=\"ID number\" type=\"N\">42</field><field name=\"Since\" type=\"D\">2020</field>"
				+ "<field name=\"Top\" type=\"!\"></field></target></targets>");
		// Club sorts before the Sample cards, so it is first. Field type letters end up as
		// numbers: N as 1, D as 2, ! as 8.
		assertEquals("Club|Sport|Membership|club-1||ID number:1=42;Since:2=2020;Top:8=;", all.get(0));
	}

	@Test
	public void keepassExportIsConvertedAndNotDoubled() throws Exception {
		List<String> all = importedTwice("keepass.xml", "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n<KeePassFile><Meta><Generator>KeePass</Generator></Meta><Root>"
				+ "<Group><UUID>g1</UUID><Name>Mail</Name>"
				+ "<Entry><UUID>AAECAwQFBgcICQoLDA0ODw==</UUID>"
				+ "<String><Key>Notes</Key><Value>two-factor on</Value></String>"
				+ "<String><Key>Password</Key><Value ProtectInMemory=\"True\">k&amp;p</Value></String>"
				+ "<String><Key>Title</Key><Value>Webmail</Value></String>"
				+ "<String><Key>URL</Key><Value>https://mail.example.com</Value></String>"
				+ "<String><Key>UserName</Key><Value>ann</Value></String>"
				+ "<History><Entry><UUID>AAECAwQFBgcICQoLDA0ODw==</UUID><String><Key>Title</Key><Value>Old</Value></String></Entry></History>"
				+ "</Entry></Group></Root></KeePassFile>");
		// Webmail sorts after the three Sample cards, hence index 3. Title becomes the name,
		// UserName becomes Login, the escaped ampersand is decoded, and the History entry adds no
		// card, since the count stayed at 4.
		assertEquals("Webmail|Mail|Website|AAECAwQFBgcICQoLDA0ODw==||Notes:3=two-factor on;Password:6=k&p;URL:4=https://mail.example.com;Login:0=ann;",
				all.get(3));
	}

	@Test
	public void handysafeExportIsConvertedAndNotDoubled() throws Exception {
		List<String> all = importedTwice("handysafe.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<HandySafe><Folder name=\"Home\">"
				+ "<Card name=\"Alarm\"><Field name=\"Code\">1234</Field><Field name=\"Password\">s3cret</Field><Note>back door</Note></Card>"
				+ "</Folder></HandySafe>");
		// The external id is built from the folder and card names, which is what keeps a second
		// import from adding Alarm again.
		assertEquals("Alarm|Home|Others|handysafe:Home/Alarm||Code:0=1234;Password:6=s3cret;Notes:3=back door;", all.get(0));
	}
}
