/*
 * Stores wallet entries (table targets), templates (targetsDef with their field definitions in
 * fieldsDef), a password hash and a software version number in one SQLite file through
 * SQLiteOpenHelper. Entry names, field content and pictures go through the enc object when written
 * and read, while template rows and pictures are kept plain. An entry's field list is serialized
 * to XML by _updateFields before each insert or update, and parsed back by FieldHandler in
 * _getFields after each full load. The constructor reads the stored software version to pick the
 * Encrypt implementation, and ChangePassword rebuilds the whole file under a new helper and swaps
 * it in.
 */
package com.daldalin.walletfreenew;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class DatabaseManager extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseManager";

	/**
	 * Base file name; ChangePassword derives its temporary "new_" file and its "backup_" file from
	 * it.
	 */
	private static final String DB_NAME = "awallet.db.sqlite";

	/**
	 * Written to softwareVersion by onCreate; when the stored value equals it, the constructor
	 * picks Encrypt2Impl. It is separate from DATABASE_VERSION, the number SQLiteOpenHelper
	 * compares to decide whether onUpgrade runs.
	 */
	private static final int SOFT_VERSION = 2;

	private static final int DATABASE_VERSION = 3;

	/**
	 * the current time, as the database stores it
	 */
	static String now() {
		// android.text.format.Time in the local zone, formatted by format2445 as RFC 2445 basic
		// date-time text; used for creationdate, modificationdate and lastaccess, which are
		// varchar(24) columns.
		Time time = new Time();
		time.setToNow();
		return time.format2445();
	}

	/**
	 * Cipher for entry names, field content, entry pictures and the password hash. ChangePassword
	 * replaces it with the new file's object once the files are swapped, so later reads decode the
	 * new data.
	 */
	private Encrypt enc = null;

	DatabaseManager(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
		// selectVersion opens the database here, so onCreate or onUpgrade has already run. On a
		// fresh file onCreate stores 2, selectVersion returns 2 and Encrypt2Impl is chosen; a file
		// whose softwareVersion row holds another value, or has no row (0), gets EncryptImpl.
		if (selectVersion() == SOFT_VERSION) {
			enc = new Encrypt2Impl();
		} else {
			enc = new EncryptImpl();
		}
	}

	DatabaseManager(Context context) {
		this(context, DB_NAME);
	}

	/**
	 * creates the tables of the current db version
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Holds a single row (id 1) whose phrase column is the hashed password, NULL until
		// createPassword runs.
		db.execSQL("create table id (id integer primary key, phrase varchar(20))");
		db.execSQL("create table softwareVersion (versionNumber integer)");
		// name, fieldsContent and the two pictures are BLOBs because they are stored encrypted;
		// favorite holds 'Y' or 'N' and readers treat only 'Y' as set.
		db.execSQL("create table targets (id integer primary key, name varchar(30), picture BLOB, pictureBack BLOB, fieldsContent BLOB, type varchar(30), favorite char(1), externalId varchar(30),"
				+ "groupName varchar(100), creationdate varchar(24), modificationdate varchar(24), lastaccess varchar(24) )");
		// targetId points at targetsDef.id, and orderN gives the display order used by
		// getFieldsDef.
		db.execSQL("create table fieldsDef (id integer primary key, targetId integer, orderN integer, name varchar(30), type integer)");
		db.execSQL("create table targetsDef (id integer primary key, name varchar(30), picture BLOB, creationdate varchar(24), modificationdate varchar(24))");

		// insert empty password
		db.execSQL("insert into id values (1, null)");

		// store the current software version
		updateVersion(db, SOFT_VERSION);

	}

	/**
	 * update old version
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from 2 to 3 is handled; any other pair of versions changes nothing.
		// softwareVersion is not touched, so the cipher choice stays as before.
		if (oldVersion == 2 && newVersion == 3) {
			db.execSQL("alter table targets add lastaccess varchar(24)");
			db.execSQL("alter table targets add favorite char(1)");
			
			// move the favorites stored in the settings into the table
			try {
				// Reads settings keys "faV.0" up to "faV.(FAVORITIES_NUMBER-1)"; a missing key
				// yields -1 and the update then marks only a row with that id.
				for (int i = 0; i < Wallet.FAVORITIES_NUMBER; i++) {
					int pos = Wallet.settings.getInt("faV." + i, -1);
					db.execSQL("update targets set favorite = 'Y' where id = "+pos);
				}
			} catch (Exception ex) {
				Log.e(TAG, "onUpgrade", ex);
			}

		}
	}

	/**
	 * 
	 * @return software version
	 */
	private int selectVersion() {
		// Returns 0 when softwareVersion has no row, which makes the constructor choose
		// EncryptImpl.
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select versionNumber from softwareVersion", null);
		int tot = 0;
		if (c.moveToNext()) {
			tot = c.getInt(0);
		}
		c.close();
		return tot;
	}

	/**
	 * database update
	 * 
	 * @param db
	 * @param newVersion
	 * @return
	 */
	private boolean updateVersion(SQLiteDatabase db, int newVersion) {
		ContentValues values = new ContentValues();
		values.put("versionNumber", newVersion);
		// Deleting before inserting keeps softwareVersion at exactly one row; true means the
		// insert returned a rowid above 0.
		db.delete("softwareVersion", null, null);
		long id = db.insert("softwareVersion", null, values);
		return id > 0;
	}

	/**
	 * get the phrase (already encrypted)
	 * 
	 * @return
	 */
	private String selectSecretPhrase() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select phrase from id", null);
		// Stays "" when the id table is empty; a NULL phrase comes back as null from getString, so
		// checkPassword then compares against null and returns false.
		String tot = "";
		if (c.moveToNext()) {
			tot = c.getString(0);
		}
		c.close();
		return tot;
	}

	/**
	 * update the phrase
	 * 
	 * @param db
	 * @param phrase
	 *            ( already encrypted )
	 * @return
	 */
	private boolean updateSecretPhrase(SQLiteDatabase db, String phrase) {
		ContentValues values = new ContentValues();
		values.put("phrase", phrase);
		// No where clause, so every row of id is rewritten, which is the single row inserted by
		// onCreate; true when at least one row changed.
		int id = db.update("id", values, null, null);
		return id > 0;
	}

	public boolean hasPassword() {
		return hasSecretPhrase();
	}

	/**
	 * whether a secret phrase is defined
	 * 
	 * @return
	 */
	private boolean hasSecretPhrase() {
		// True only when the first id row has a non-NULL phrase, so a fresh database reports no
		// password until createPassword is called.
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select phrase from id", null);
		boolean ret = false;
		if (c.moveToNext()) {
			if (!c.isNull(0)) {
				ret = true;
			}
		}
		c.close();
		return ret;
	}

	/**
	 * check a password
	 * 
	 * @param pass
	 * @return
	 * @throws Exception
	 */
	public boolean checkPassword(String pass) throws Exception {
		// The candidate is hashed with the same enc object used by createPassword and compared as
		// text with the stored phrase, so the cipher chosen in the constructor must match the one
		// that wrote the phrase.
		String encryptedPass = enc.encryptSHA1(pass);
		return encryptedPass.equals(selectSecretPhrase());
	}

	/**
	 * create a new password
	 * 
	 * @param pass
	 * @return
	 * @throws Exception
	 */
	public boolean createPassword(String pass) throws Exception {
		// Stores the hash through the writable connection; the plain password is never written.
		String encryptedPass = enc.encryptSHA1(pass);
		return updateSecretPhrase(getWritableDatabase(), encryptedPass);
	}

	/**
	 * get elements labeled as favorites
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Target> getFavorites() throws Exception {
		List<Target> list = new ArrayList<Target>();
		SQLiteDatabase db = getReadableDatabase();
		// Columns are read by position, so the setter indexes below must follow this select list
		// order. Each favorite is loaded fully, name and field content decrypted, then its XML
		// parsed by _getFields.
		Cursor c = db.rawQuery("select id, name, type, groupName, fieldsContent, creationdate, modificationdate, favorite, lastaccess from targets where favorite = 'Y'", null);
		while (c.moveToNext()) {
			Target t = new Target();
			t.setId(c.getInt(0));
			t.setName(enc.decrypt(c.getBlob(1)));
			t.setType(c.getString(2));
			t.setGroupName(c.getString(3));
			t.setFavorite("Y".equals(c.getString(7)));
			t.setLastAccess(c.getString(8));
			t.setFieldsContent(enc.decrypt(c.getBlob(4)));
			t.setCreationTime(c.getString(5));
			t.setModificationTime(c.getString(6));

			_getFields(t);

			list.add(t);
		}
		c.close();
		return list;
	}

	/**
	 * get target list
	 * 
	 * @param value
	 *            the group or type to list, or <code>null</code> for all
	 * @param byGroup
	 *            <code>true</code> group value is used, <code>false</code>
	 *            type is used
	 * @return
	 * @throws Exception
	 */
	public List<Target> getTargets(String value, boolean byGroup) throws Exception {
		// Lighter than getTarget: only the name is decrypted and fieldsContent is left null, so
		// fields are not parsed.
		List<Target> list = new ArrayList<Target>();

		SQLiteDatabase db = getReadableDatabase();
		Cursor c;

		if (value != null) {
			// The value is lowered and compared with lower(coalesce(column,'')), so "Bank" matches
			// "BANK" or "bank", and "" matches rows whose group or type is NULL or empty; this
			// lines up with the values returned by getGroups and getTypes.
			value = value.toLowerCase();
			if (byGroup) {
				c = db.rawQuery("select id, name, type, groupName, favorite, lastaccess from targets where lower(coalesce(groupName,'')) = ?", new String[] { value });
			} else {
				c = db.rawQuery("select id, name, type, groupName, favorite, lastaccess from targets where lower(coalesce(type,'')) = ? ", new String[] { value });
			}
		} else {
			c = db.rawQuery("select id, name, type, groupName, favorite, lastaccess from targets", null);
		}

		while (c.moveToNext()) {
			Target t = new Target();
			t.setId(c.getInt(0));
			t.setName(enc.decrypt(c.getBlob(1)));
			t.setType(c.getString(2));
			t.setGroupName(c.getString(3));
			t.setFieldsContent(null);
			t.setFavorite("Y".equals(c.getString(4)));
			t.setLastAccess(c.getString(5));
			list.add(t);
		}
		c.close();
		return list;
	}

	/**
	 * at least one bookmark?
	 * 
	 * @return
	 */
	public boolean hasFavorites() {
		SQLiteDatabase db = getReadableDatabase();
		// Counts rows with favorite 'Y'; the loop just reads the single count row.
		Cursor c = db.rawQuery("select count() from targets where favorite = 'Y'", null);
		int ret = 0;
		while (c.moveToNext()) {
			ret = c.getInt(0);
		}
		c.close();
		return ret > 0;
	}

	/**
	 * Replaces t.fields with the field definitions of the template whose id is t.getId(), in
	 * orderN order; values stay unset, and the method always returns true.
	 */
	private boolean getFieldsDef(Target t) throws Exception {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select id, name, type, targetId, orderN from fieldsDef where targetId=? order by orderN", new String[] { Integer.toString(t.getId()) });
		t.setFields(new ArrayList<TargetField>());
		while (c.moveToNext()) {
			TargetField tf = new TargetField();
			tf.setId(c.getInt(0));
			tf.setType(c.getInt(2));
			tf.setTargetId(c.getInt(3));
			tf.setOrder(c.getInt(4));
			tf.setName(c.getString(1));
			t.getFields().add(tf);
		}
		c.close();
		return true;
	}

	public Target getTarget(int id, Target t) throws Exception {
		SQLiteDatabase db = getReadableDatabase();
		// When a Target is passed in, its name, type, group, favorite and last access are kept and
		// only content, dates, externalId and fields are refreshed. When no row matches, t is
		// returned as given, null if null was passed.
		Cursor c = db.rawQuery("select id, name, type, groupName, fieldsContent, creationdate, modificationdate, favorite, lastaccess, externalId from targets where id = ?",
				new String[] { Integer.toString(id) });
		while (c.moveToNext()) {
			if (t == null) {
				t = new Target();
				t.setId(id);
				t.setName(enc.decrypt(c.getBlob(1)));
				t.setType(c.getString(2));
				t.setGroupName(c.getString(3));
				t.setFavorite("Y".equals(c.getString(7)));
				t.setLastAccess(c.getString(8));
			}
			t.setFieldsContent(enc.decrypt(c.getBlob(4)));
			t.setCreationTime(c.getString(5));
			t.setModificationTime(c.getString(6));
			t.setExternalId(c.getString(9));

			// Parses the freshly decrypted XML into t.fields, replacing any list the object held.
			_getFields(t);

		}
		c.close();
		return t;
	}

	/**
	 * get the defined types
	 * 
	 * @return
	 */
	public List<String> getTypes() {
		List<String> list = new ArrayList<String>();
		SQLiteDatabase db = getReadableDatabase();
		// Types are lowered and a NULL type becomes "", so "" can appear in the list; each value
		// can be passed back to getTargets(value, false).
		Cursor c = db.rawQuery("select distinct lower(coalesce(type,'')) from targets order by lower(coalesce(type,''))", null);
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}

	/**
	 * get the defined groups
	 * 
	 * @return
	 */
	public List<String> getGroups() {
		List<String> list = new ArrayList<String>();
		SQLiteDatabase db = getReadableDatabase();
		// Same lowering and NULL handling as getTypes; values fit getTargets(value, true) and
		// renameGroup.
		Cursor c = db.rawQuery("select distinct lower(coalesce(groupName,'')) from targets order by lower(coalesce(groupName,''))", null);
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}

	boolean insertTarget(Target t) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", enc.encrypt(t.getName()));
		values.put("type", t.getType());
		values.put("groupName", t.getGroupName());
		values.put("externalId", t.getExternalId());
		// Must run before getFieldsContent below, because it rebuilds the XML text from t.fields.
		_updateFields(t);
		// The name goes through encrypt while the content goes through _encrypt on its UTF-8
		// bytes; the readers use decrypt for both.
		values.put("fieldsContent", enc._encrypt(t.getFieldsContent().getBytes("UTF-8")));
		// Pictures start empty and are stored afterwards by updatePicture and updateBackPicture,
		// which need the row id set below.
		values.putNull("picture");
		values.putNull("pictureBack");

		values.put("creationdate", now());
		values.put("modificationdate", now());
		long id = db.insert("targets", null, values);
		if (id < 0) {
			return false;
		} else {
			t.setId((int) id);
			return true;
		}
	}

	boolean insertTargetDef(Target t) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// A positive id is kept as the template's primary key; otherwise SQLite assigns one and it
		// is written back into t.
		if (t.getId() > 0) {
			values.put("id", t.getId());
		}
		values.put("name", t.getName());
		values.putNull("picture");
		values.put("creationdate", now());
		values.put("modificationdate", now());
		long id = db.insert("targetsDef", null, values);
		if (id < 0) {
			return false;
		} else {
			if (t.getId() <= 0) {
				t.setId((int) id);
			}

			boolean ret = true;
			for (TargetField tf : t.getFields()) {
				tf.setTargetId(t.getId());
				// Resetting each field id to -1 makes insertTargetDefField let SQLite assign a new
				// id; the result is the AND of all field inserts, and a failed field does not stop
				// the rest.
				tf.setId(-1);
				ret &= insertTargetDefField(tf);
			}

			return ret;
		}
	}

	boolean updateTargetDef(Target t, String oldType) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", t.getName());
		values.put("modificationdate", now());
		// The row count from update is compared only against a negative value, so updating a
		// missing template id still goes on to rewrite fields.
		long id = db.update("targetsDef", values, "id=?", new String[] { Integer.toString(t.getId()) });
		if (id < 0) {
			return false;
		} else {

			// All field rows of the template are dropped and rebuilt from t.getFields(), so order
			// and ids follow the current list.
			id = db.delete("fieldsDef", "targetId=?", new String[] { Integer.toString(t.getId()) });
			if (id < 0) {
				return false;
			}

			boolean ret = true;

			for (TargetField tf : t.getFields()) {
				tf.setTargetId(t.getId());
				tf.setId(-1);
				ret &= insertTargetDefField(tf);
			}

			// update targets
			if (!t.getName().equalsIgnoreCase(oldType)) {
				values = new ContentValues();
				values.put("type", t.getName());
				values.put("modificationdate", now());
				id = db.update("targets", values, "lower(type)=?", new String[] { oldType.toLowerCase() });
				if (id < 0) {
					return false;
				}
			}

			return ret;
		}
	}

	boolean deleteTargetDef(int targetId) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		// Field rows go first, then the template; true only when exactly one template row was
		// removed. Entries of that type keep their type text.
		db.delete("fieldsDef", "targetId=?", new String[] { Integer.toString(targetId) });
		long id = db.delete("targetsDef", "id=?", new String[] { Integer.toString(targetId) });
		return id == 1L;
	}

	boolean checkTemplate(String name, int targetId) {
		SQLiteDatabase db = getReadableDatabase();
		// True when another template, with a different id, has the same name ignoring case;
		// passing the template's own id lets a rename keep its own name.
		Cursor c = db.rawQuery("select id from targetsDef where lower(name) = ? and id != ?", new String[] { name.toLowerCase(), Integer.toString(targetId) });
		boolean found = c.moveToNext();
		c.close();
		return found;
	}

	boolean deleteTarget(Target t) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		long id = db.delete("targets", "id=?", new String[] { Integer.toString(t.getId()) });

		// True only when exactly one row was deleted.
		return id == 1L;
	}

	boolean deleteTargetByExternalId(String externalId) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		// Every row with this externalId is deleted, but true is returned only when the count is
		// exactly one.
		long id = db.delete("targets", "externalId=?", new String[] { externalId });

		return id == 1L;
	}

	boolean deleteTarget(int targetId) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		long id = db.delete("targets", "id=?", new String[] { Integer.toString(targetId) });
		return id == 1L;
	}

	boolean renameGroup(String oldGroup, String newGroup) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("groupName", newGroup);
		// oldGroup is compared with the lowered group name, so it must already be lower case, as
		// getGroups returns it; "" renames entries with no group. True when at least one row
		// changed.
		long id = db.update("targets", values, "lower(coalesce(groupName,''))=?", new String[] { oldGroup });
		return id >= 1L;
	}

	boolean updateFavoriteTarget(Target t) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// Always writes 'Y' or 'N', while readers test only for 'Y'.
		String favorite = t.isFavorite() ? "Y" : "N";
		values.put("favorite", favorite);
		long id = db.update("targets", values, "id=?", new String[] { Integer.toString(t.getId()) });
		return id == 1;
	}

	boolean updateLastAccessTarget(Target t) {
		// The time is set on the object first, so the caller sees the same value that is stored.
		t.setLastAccess(now());
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("lastaccess", t.getLastAccess());
		long id = db.update("targets", values, "id=?", new String[] { Integer.toString(t.getId()) });
		return id == 1;
	}

	boolean updateTarget(Target t) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", enc.encrypt(t.getName()));
		values.put("type", t.getType());
		values.put("groupName", t.getGroupName());
		// Same encoding as insertTarget; pictures, externalId, favorite and last access are not
		// touched.
		_updateFields(t);
		values.put("fieldsContent", enc._encrypt(t.getFieldsContent().getBytes("UTF-8")));
		values.put("modificationdate", now());
		long id = db.update("targets", values, "id=?", new String[] { Integer.toString(t.getId()) });
		return id == 1L;
	}

	boolean insertTargetDefField(TargetField tf) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// A positive id is inserted as given; otherwise the generated rowid is written back into
		// the field.
		if (tf.getId() > 0) {
			values.put("id", tf.getId());
		}
		values.put("targetId", tf.getTargetId());
		values.put("name", tf.getName());
		values.put("type", tf.getType());
		values.put("orderN", tf.getOrder());
		long id = db.insert("fieldsDef", null, values);
		if (id < 0) {
			return false;
		} else {
			if (tf.getId() <= 0) {
				tf.setId((int) id);
			}
			return true;
		}
	}

	/**
	 * load the picture and its small version
	 * 
	 * @param t
	 */
	public boolean loadSmallPicture(Target t) {
		// A cached small picture is reused. Otherwise the full picture is loaded if absent and
		// scaled to Wallet.SMALL_WIDTH by Wallet.SMALL_HEIGH with filtering. With no picture, the
		// small one stays null and the next call queries again. False comes only from an
		// exception.
		if (t.getPictureSmall() != null) {
			return true;
		}

		try {
			Bitmap old = t.getPicture();
			if (old == null) {
				loadPicture(t);
				old = t.getPicture();
			}

			if (old != null) {
				t.setPictureSmall(Bitmap.createScaledBitmap(old, Wallet.SMALL_WIDTH, Wallet.SMALL_HEIGH, true));
			} else {
				t.setPictureSmall(null);
			}
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "load small picture", ex);
		}
		return false;
	}

	/**
	 * load the picture and its small version
	 * 
	 * @param t
	 */
	public boolean loadSmallPictureDef(Target t) {
		// Same flow as loadSmallPicture, but the full picture comes unencrypted from targetsDef
		// through loadPictureDef.
		if (t.getPictureSmall() != null) {
			return true;
		}
		try {
			Bitmap old = t.getPicture();
			if (old == null) {
				loadPictureDef(t);
				old = t.getPicture();
			}
			if (old != null) {
				t.setPictureSmall(Bitmap.createScaledBitmap(old, Wallet.SMALL_WIDTH, Wallet.SMALL_HEIGH, true));
			} else {
				t.setPictureSmall(null);
			}
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "load small picture def", ex);
		}
		return false;
	}

	/**
	 * gets fields from the target
	 * 
	 * @param t
	 * @throws Exception
	 */
	void _getFields(Target t) throws Exception {
		FieldHandler handler = new FieldHandler();
		try {
			// SAX parsing of the decrypted XML into FieldHandler; any parse failure, including a
			// bad number attribute, is rethrown unchecked as RuntimeException.
			android.util.Xml.parse(t.fieldsContent, handler);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		// getFields renumbers the parsed fields 1..n in document order, so field ids of an entry
		// are positions, not database keys.
		t.fields = handler.getFields();
	}

	/**
	 * update fields
	 * 
	 * @param t
	 * @throws Exception
	 */
	void _updateFields(Target t) throws Exception {
		XmlSerializer serializer = android.util.Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		// Produces one ff root with one f element per field, type, order and name as attributes t,
		// o and n, and the value as text. For example, type 1, order 0, name "PIN", value "1234"
		// gives f with t="1", o="0", n="PIN" and text 1234. FieldHandler reads these same names.
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "ff");
		for (int i = 0; i < t.fields.size(); i++) {
			TargetField tf = t.fields.get(i);
			serializer.startTag("", "f");
			serializer.attribute("", "t", String.valueOf(tf.type));
			serializer.attribute("", "o", String.valueOf(tf.order));
			serializer.attribute("", "n", tf.name);
			serializer.text(tf.value);
			serializer.endTag("", "f");
		}
		serializer.endTag("", "ff");
		serializer.endDocument();
		// The text is left in t.fieldsContent for insertTarget and updateTarget to encrypt.
		t.fieldsContent = writer.toString();
	}

	/**
	 * puts the picture into the column, compressed and, for cards, encrypted; no picture is stored
	 * as NULL
	 */
	private void putPicture(ContentValues values, String column, Bitmap picture, boolean encrypted) throws Exception {
		// No picture is stored as NULL, which the loaders turn back into a null image.
		if (picture == null) {
			values.putNull(column);
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Compressed with Wallet.INTERNAL_IMAGE_FORMAT and INTERNAL_IMAGE_QUALITY. Only entry
		// pictures are encrypted, matching loadPicture and loadBackPicture, which decrypt, and
		// loadPictureDef, which does not.
		picture.compress(Wallet.INTERNAL_IMAGE_FORMAT, Wallet.INTERNAL_IMAGE_QUALITY, bos);
		byte[] data = bos.toByteArray();
		values.put(column, encrypted ? enc._encrypt(data) : data);
	}

	/**
	 * stores the target image (encrypted)
	 * 
	 * @param t
	 */
	public boolean updatePicture(Target t) throws Exception {
		ContentValues values = new ContentValues();
		// Encrypted, and true only when exactly one entry row was updated.
		putPicture(values, "picture", t.getPicture(), true);
		SQLiteDatabase db = getWritableDatabase();
		long id = db.update("targets", values, "id=?", new String[] { Integer.toString(t.getId()) });

		return id == 1L;
	}

	/**
	 * stores the template image
	 * 
	 * @param t
	 */
	public boolean updateTargetDefPicture(Target t) throws Exception {
		ContentValues values = new ContentValues();
		// Template pictures are stored plain, as loadPictureDef expects.
		putPicture(values, "picture", t.getPicture(), false);
		SQLiteDatabase db = getWritableDatabase();
		long id = db.update("targetsDef", values, "id=?", new String[] { Integer.toString(t.getId()) });

		return id == 1L;
	}

	/**
	 * loads the target picture
	 * 
	 * @param t
	 * @return
	 * @throws Exception
	 */
	public boolean loadPicture(Target t) throws Exception {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select picture from targets where id = ?", new String[] { Integer.toString(t.getId()) });
		// The image is cleared first, so a missing row or a NULL column leaves it null; the method
		// returns true in both cases, and decryption errors propagate to the caller.
		t.setImage(null);
		if (c.moveToNext()) {
			if (!c.isNull(0)) {
				byte[] data = c.getBlob(0);
				data = enc._decrypt(data);
				t.setImage(BitmapFactory.decodeByteArray(data, 0, data.length));
			} else {
				t.setImage(null);
			}
		}
		c.close();
		return true;
	}

	/**
	 * loads the target back picture
	 * 
	 * @param t
	 * @return
	 * @throws Exception
	 */
	public boolean loadBackPicture(Target t) throws Exception {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select pictureBack from targets where id = ?", new String[] { Integer.toString(t.getId()) });
		// Same steps as loadPicture, for the back picture column.
		t.setImageBack(null);
		if (c.moveToNext()) {
			if (!c.isNull(0)) {
				byte[] data = c.getBlob(0);
				data = enc._decrypt(data);
				t.setImageBack(BitmapFactory.decodeByteArray(data, 0, data.length));
			} else {
				t.setImageBack(null);
			}
		}
		c.close();
		return true;
	}

	/**
	 * load the templates with their fields (without pictures)
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Target> getTargetsDef() throws Exception {
		List<Target> list = new ArrayList<Target>();

		SQLiteDatabase db = getReadableDatabase();

		Cursor c = db.rawQuery("select id, name from targetsDef order by lower(name)", null);

		// All rows are collected and the cursor closed before getFieldsDef runs one query per
		// template. Pictures are not loaded.
		while (c.moveToNext()) {
			Target t = new Target();
			t.setId(c.getInt(0));
			t.setName(c.getString(1));
			t.setFieldsContent(null);
			t.pictureSmall = null;
			list.add(t);
		}
		c.close();

		for (Target t : list) {
			getFieldsDef(t);
		}

		return list;
	}

	/**
	 * get a template
	 * 
	 * @param id
	 * @param t
	 * @return
	 */
	public Target getTemplate(int id, Target t) {
		try {
			SQLiteDatabase db = getReadableDatabase();
			// Exceptions are logged and t is returned as far as it was filled. With no matching
			// row and a null t, null is returned.
			Cursor c = db.rawQuery("select id, name, creationdate, modificationdate from targetsDef where id = ?", new String[] { Integer.toString(id) });

			if (c.moveToNext()) {
				if (t == null) {
					t = new Target();
					t.setId(id);
					t.setName(c.getString(1));
				}

				t.setCreationTime(c.getString(2));
				t.setModificationTime(c.getString(3));

			}
			c.close();

			// Fields and picture are looked up by t.getId(), not by id. The small picture is
			// cleared so loadSmallPictureDef rescales the freshly loaded picture.
			if (t != null) {
				getFieldsDef(t);
				loadPictureDef(t);
				t.setFieldsContent(null);
				t.pictureSmall = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, "gettemplate " + id, ex);
		}

		return t;
	}

	/**
	 * stores the target back image (encrypted)
	 * 
	 * @param t
	 */
	public boolean updateBackPicture(Target t) throws Exception {
		ContentValues values = new ContentValues();
		// Stored encrypted, like the front picture.
		putPicture(values, "pictureBack", t.getPictureBack(), true);
		SQLiteDatabase db = getWritableDatabase();
		long id = db.update("targets", values, "id=?", new String[] { Integer.toString(t.getId()) });

		return id == 1L;
	}

	/**
	 * loads the target picture def
	 * 
	 * @param t
	 * @return
	 * @throws Exception
	 */
	public boolean loadPictureDef(Target t) throws Exception {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select picture from targetsDef where id = ?", new String[] { Integer.toString(t.getId()) });
		t.setImage(null);
		if (c.moveToNext()) {
			if (!c.isNull(0)) {
				byte[] data = c.getBlob(0);
				// No decryption here, since template pictures are written plain by
				// updateTargetDefPicture and copied as-is by ChangePassword.
				t.setImage(BitmapFactory.decodeByteArray(data, 0, data.length));
			} else {
				t.setImage(null);
			}
		}
		c.close();
		return true;
	}

	/**
	 * FieldHandler : fields management, xml parsing
	 */
	public class FieldHandler extends DefaultHandler {

		/**
		 * Created in startDocument, so getFields is only valid after a parse.
		 */
		private List<TargetField> fields;
		/**
		 * Non-null only between the start and end of an f element.
		 */
		private TargetField currentField;
		/**
		 * Collects the text of the current element; characters may arrive in several chunks.
		 */
		private StringBuilder builder;

		public List<TargetField> getFields() {
			int i = 0;
			// Ids are assigned 1..n in the order the fields were parsed.
			for (TargetField tf : fields) {
				tf.setId(++i);
			}
			return fields;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
			// On the closing f the collected text becomes the value and the field is added; the
			// buffer is cleared whenever a field is open, so values do not run into each other.
			if (this.currentField != null) {
				if (localName.equalsIgnoreCase("f")) {
					currentField.setValue(builder.toString());
					fields.add(currentField);
					currentField = null;
				}
				builder.setLength(0);
			}
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			fields = new ArrayList<TargetField>();
			builder = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			if (localName.equalsIgnoreCase("f")) {
				this.currentField = new TargetField();
				currentField.setName(attributes.getValue("n"));
				// Attribute names match _updateFields; a missing or non-numeric t or o makes
				// parseInt throw.
				currentField.setType(Integer.parseInt(attributes.getValue("t")));
				currentField.setOrder(Integer.parseInt(attributes.getValue("o")));
			}
		}

	}

	/**
	 * Writes every row into a fresh "new_" file, swaps it in as the main file and keeps the old
	 * one as "backup_". Returns false on any failure.
	 */
	public boolean ChangePassword(Context context, String newPass) {
		// A file left over from an earlier attempt is removed first, so the new helper starts from
		// an empty database.
		File f = context.getDatabasePath("new_" + DB_NAME);
		if (f.exists()) {
			boolean deleted = f.delete();
			if (!deleted) {
				Log.w(TAG, "Cannot delete old database");
				return false;
			}
		}

		// Opening the new file runs onCreate, which stores version 2, so newDb.enc is an
		// Encrypt2Impl.
		DatabaseManager newDb = new DatabaseManager(context, "new_" + DB_NAME);
		try {
			newDb.createPassword(newPass);
			SQLiteDatabase db;

			boolean ret = true;

			// copies defs
			Log.i(TAG, "copying templates");
			db = getReadableDatabase();
			Cursor c = db.rawQuery("select id, name, creationdate, modificationdate, picture from targetsDef", new String[0]);

			while (c.moveToNext()) {
				ContentValues values = new ContentValues();

				// Ids are kept so that fieldsDef.targetId and other references still match after
				// the copy; an empty picture blob becomes NULL.
				values.put("id", c.getInt(0));
				values.put("name", c.getString(1));

				byte[] blob = c.getBlob(4);
				if (blob != null && blob.length != 0) {
					values.put("picture", blob);
				} else {
					values.putNull("picture");
				}
				values.put("creationdate", c.getString(2));
				values.put("modificationdate", c.getString(3));
				long id = newDb.getWritableDatabase().insert("targetsDef", null, values);
				if (id < 0) {
					Log.w(TAG, "error inserting template " + c.getInt(0));
					ret = false;
				}
			}
			c.close();

			Log.i(TAG, "copying field templates");

			// Field definitions hold no encrypted data and are copied column by column.
			Cursor c2 = db.rawQuery("select id, targetId, orderN, name, type from fieldsDef", new String[0]);
			while (c2.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("id", c2.getInt(0));
				values.put("targetId", c2.getInt(1));
				values.put("orderN", c2.getInt(2));
				values.put("name", c2.getString(3));
				values.put("type", c2.getInt(4));
				long id = newDb.getWritableDatabase().insert("fieldsDef", null, values);
				if (id < 0) {
					Log.w(TAG, "error inserting field template " + c2.getInt(0));
					ret = false;
				}
			}
			c2.close();

			Log.i(TAG, "copying targets");
			c2 = db.rawQuery("select id, name, picture, pictureBack, fieldsContent, type, groupName, creationdate, modificationdate, externalId, favorite, lastaccess from targets", new String[0]);

			while (c2.moveToNext()) {
				try {
					int targetId = c2.getInt(0);
					Log.d(TAG, "loading " + targetId);
					ContentValues values = new ContentValues();
					values.put("id", targetId);

					// Every encrypted BLOB is decoded with this helper's enc and re-encoded with
					// newDb.enc; the name goes through the raw _decrypt and _encrypt on its bytes.
					byte[] blob = enc._decrypt(c2.getBlob(1));
					blob = newDb.enc._encrypt(blob);
					values.put("name", blob);
					byte[] blob2 = c2.getBlob(2);
					if (blob2 != null && blob2.length != 0) {
						blob2 = enc._decrypt(blob2);
						blob2 = newDb.enc._encrypt(blob2);
						values.put("picture", blob2);
					} else {
						values.putNull("picture");
					}
					blob2 = c2.getBlob(3);
					if (blob2 != null && blob2.length != 0) {
						blob2 = enc._decrypt(blob2);
						blob2 = newDb.enc._encrypt(blob2);
						values.put("pictureBack", blob2);
					} else {
						values.putNull("pictureBack");
					}

					blob2 = c2.getBlob(4);
					if (blob2 != null && blob2.length != 0) {
						blob2 = enc._decrypt(blob2);
						blob2 = newDb.enc._encrypt(blob2);
						values.put("fieldsContent", blob2);
					} else {
						values.putNull("fieldsContent");
					}

					values.put("type", c2.getString(5));
					String s = c2.getString(6);
					if (s != null) {
						values.put("groupName", s);
					} else {
						values.putNull("groupName");
					}
					values.put("creationdate", c2.getString(7));
					values.put("modificationdate", c2.getString(8));
					s = c2.getString(9);
					if (s != null) {
						values.put("externalId", s);
					} else {
						values.putNull("externalId");
					}
					values.put("favorite", c2.getString(10));
					values.put("lastaccess", c2.getString(11));

					long id = newDb.getWritableDatabase().insert("targets", null, values);
					if (id < 0) {
						Log.w(TAG, "error inserting targets " + c2.getInt(0));
						ret = false;
					}
				} catch (Exception ex) {
					Log.e(TAG, "error inserting targets ", ex);
					ret = false;
				}
			}
			c2.close();

			// On failure the current file is left in place and the new_ file stays on disk until
			// the next call removes it.
			if (!ret) {
				newDb.close();
				return ret;
			}

			// Both helpers are closed so that no open connection refers to the files being
			// renamed.
			newDb.close();
			close();

			File currentDb = context.getDatabasePath(DB_NAME);
			File backupDb = context.getDatabasePath("backup_" + DB_NAME);

			// keep the current database as backup, then put the new one in its place
			if (backupDb.exists()) {
				// Any older backup is replaced; the result of this delete is not checked.
				backupDb.delete();
			}

			if (!currentDb.renameTo(backupDb)) {
				Log.e(TAG, "cannot rename " + currentDb + " to " + backupDb);
				return false;
			}
			// If this rename fails, the old data sits in the backup_ file and the copy stays in
			// the new_ file.
			if (!f.renameTo(currentDb)) {
				Log.e(TAG, "cannot rename " + f + " to " + currentDb);
				return false;
			}
			// This helper reopens the swapped-in file on its next getReadableDatabase or
			// getWritableDatabase call, so it must now use the cipher that wrote that data.
			enc = newDb.enc;

			return ret;
		} catch (Exception ex) {
			Log.e(TAG, "error change password", ex);
		}
		return false;
	}

}
