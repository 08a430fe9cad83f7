package com.daldalin.walletfreenew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64InputStream;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class Wallet extends Activity{

	/**
	 * Field type codes kept on each TargetField. exportFile writes each code as a one-letter
	 * "type" attribute and ImportHandler maps the letter back; TYPE_STRING is written with no
	 * attribute, and a missing or unknown letter imports as TYPE_STRING.
	 */
	public  static final int TYPE_STRING = 0;
	public  static final int TYPE_INTEGER = 1;
	public  static final int TYPE_DATE = 2;
	public  static final int TYPE_TEXT = 3;
	public  static final int TYPE_URL = 4;
	public  static final int TYPE_PHONE_NUMBER = 5;
	public  static final int TYPE_PASSWORD = 6;
	public  static final int TYPE_IMAGE = 7;
	public  static final int TYPE_SEPARATOR = 8;
	/**
	 * Equal to TYPE_SEPARATOR, the highest field type code.
	 */
	public  static final int TYPE_LAST = 8;

	public static final String ALL_TYPES = "SNDTUFPI!";
	/**
	 * Matches the number of built-in templates that insertTypesAndFields creates, with ids 1
	 * through 17.
	 */
	public static final int GENERIC_TYPES_NUMBER = 17;

	/**
	 * These widths are only starting values: init replaces all of them from the real display size
	 * before any list is drawn.
	 */
	public  static int MAX_WIDTH = 780; //portrait
	public  static int MAX_WIDTH_L = 460; //landscape
	public  static int BIG_WIDTH = 390;
	public  static int SMALL_WIDTH = 75;

	/**
	 * init replaces this with the saved "internalwidth" setting, or with the
	 * R.integer.INTERNAL_WIDTH resource when nothing is saved.
	 */
	public  static int INTERNAL_WIDTH = 400; 
	/**
	 * Each height is its width times 5398/8660 in integer arithmetic, so it is truncated. For the
	 * default width of 780: 780*5398 = 4210440, and 4210440/8660 = 486.
	 */
	public  static int MAX_HEIGH = MAX_WIDTH*5398/8660;
	public  static int MAX_HEIGH_L = MAX_WIDTH_L*5398/8660;
	public  static int BIG_HEIGH = BIG_WIDTH*5398/8660;
	public  static int SMALL_HEIGH = SMALL_WIDTH*5398/8660;
	public  static int INTERNAL_HEIGH = INTERNAL_WIDTH*5398/8660;

	/**
	 * Bitmap.compress treats quality as a hint, and PNG is lossless and ignores it, so these
	 * values only matter if the formats change.
	 */
	public static final int INTERNAL_IMAGE_QUALITY = 100;
	public static final int EXTERNAL_IMAGE_QUALITY = 100;
	public static final Bitmap.CompressFormat INTERNAL_IMAGE_FORMAT = Bitmap.CompressFormat.PNG;
	public static final Bitmap.CompressFormat EXTERNAL_IMAGE_FORMAT = Bitmap.CompressFormat.PNG;
	
	private static final String TAG = "Wallet";
	
	/**
	 * One manager shared by every instance and by other screens through the static helpers. init
	 * creates it only while it is null, so a restarted root reuses it.
	 */
	public static DatabaseManager db;
	/**
	 * The cards of the current card-list instance (mode 1 or 2). showInfo replaces the list,
	 * onActivityResult and deleteTarget patch it in place, and the adapter and the thumbnail task
	 * read it directly. Its indices must therefore match the list rows.
	 */
	static List<Target> targets;
	/**
	 * Templates, loaded by init and reloaded when the templates screen returns OK. updateTemplate
	 * keeps them in step with edits, and getImage searches them by name for a fallback thumbnail.
	 */
	public static List<Target> types;
	/**
	 * Group names, or type names when modeGroups is false, behind the group list. Row p of that
	 * list maps to groups.get(p-1), because row 0 is the synthetic "all" entry.
	 */
	static List<String> groups;
	public static Bitmap TMP_IMG;
	/**
	 * The group-list row last opened. 0 means all cards and n means groups.get(n-1). showCards
	 * sets it before starting the mode-1 instance, which reads it in showInfo and newCard.
	 */
	static int currentGroup;	
	/**
	 * True lists groups and false lists types. It is persisted under "modegroups" and passed to
	 * db.getTargets together with the selected name.
	 */
	static boolean modeGroups = true;	
	/**
	 * The "walletsettings" preferences, opened in init. They hold modegroups and the optional
	 * internal image size.
	 */
	static SharedPreferences settings;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them.
	 */
	public static final int CREATE = 100;
	public static final int EDIT = 101;
	public static final int SELECT_IMAGE = 102;
	public static final int SELECT_BACK_IMAGE = 103;
	public static final int VIEW = 104;
	public static final int LOGIN = 105;
	public static final int VIEW_GROUP = 106;
	public static final int EDIT_FIELDS = 107;
	public static final int VIEW_GROUPS = 108;
	public static final int LOCK = 109;
	public static final int ABOUT = 110;
	public static final int VIEW_TEMPLATES = 111;
	public static final int SELECT_IMAGE_FIELD = 112;
	public static final int VIEW_FAVORITES = 113;
	
	/**
	 * Stays -1 until onCreate reads the "mode" extra. The values are -1 for the root, -2 once the
	 * root has requested login, 0 for groups, 1 for the cards of currentGroup and 2 for favorites.
	 */
	int mode = -1;
	/**
	 * True while a login request started by login() is outstanding, and cleared when a password is
	 * accepted.
	 */
	private boolean isLogin = false;

	/**
	 * Set by init when the database has no password yet. The next accepted login then creates the
	 * password instead of checking it, and imports the samples.
	 */
	boolean isNew = false;
	
	/**
	 * One ListView serves both adapters. Which adapter it holds follows mode, and the casts in
	 * onActivityResult and deleteTarget depend on that match.
	 */
	ListView targetList;
	
	/**
	 * Bitmaps decoded once in init. loading is drawn until a card's thumbnail is set, and other is
	 * the last fallback in getImage.
	 */
	static Bitmap loading;
	static Bitmap other;
	static Bitmap EMPTY_FACE;
	static Bitmap EMPTY_BACK_FACE;
	
    static int FAVORITIES_NUMBER = 10;
	
    /**
     * Screen on/off receiver registered by every instance in onCreate and unregistered in
     * onDestroy.
     */
    BroadcastReceiver mReceiver = null;
    
    /**
     * Single-entry cache holding the last Target that getTarget loaded with count false.
     * clearTarget releases it.
     */
    static Target cached;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The menu is inflated once; onPrepareOptionsMenu sets which items are visible every time
	    // it opens.
	    MenuInflater inflater = new MenuInflater(this);
	    inflater.inflate(R.menu.mainmenu, menu);
	    return true;
	}	
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Visibility follows mode. Favorites (mode 2) shows only NextPage of these four items, and
		// the group list (mode 0) shows add, sort and change-mode. Every other mode shows add and
		// sort.
		MenuItem item =  menu.findItem(R.id.AddNewButton);
		if (mode != 2)
		{
			item.setVisible(true);
		}
		else
		{
			item.setVisible(false);
		}
		
		item =  menu.findItem(R.id.NextPage);
		if (mode == 2)
		{
			item.setVisible(true);
		}
		else
		{
			item.setVisible(false);
		}
		
		item =  menu.findItem(R.id.sortButton);
		if (mode != 2)
		{
			item.setVisible(true);
		}
		else
		{
			item.setVisible(false);
		}
		
		item =  menu.findItem(R.id.ChangeMode);
		if (mode == 0)
		{
			item.setVisible(true);
		}
		else
		{
			item.setVisible(false);
		}
		return true;
	}

	private void about()
	{
		Dialog dlg = new AboutDialog(this);
		dlg.show();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	    case R.id.EditButton:
	    	// With no selection, as in touch mode, this is -1. editOn ignores positions outside
	    	// the list, so nothing opens.
	    	int selected = targetList.getSelectedItemPosition();
	    	editOn(selected);
	        return true;
	        
	    case R.id.AddNewButton:
	    	newCard();
	        return true;
	        
	    case R.id.NextPage:
	    	if (mode == 2)
	    	{
	    		nextPage();
	    	}
	        return true;
	        
	    case R.id.sortButton:
	    	if (mode != 2)
	    	{
	    		// changeSort flips the order and rebuilds the list. The icon shows "up" for
	    		// ascending and "down" for descending.
	    		if (changeSort())
	    		{
			    	item.setIcon(getResources().getDrawable(R.drawable.up));
	    		}
	    		else
	    		{
			    	item.setIcon(getResources().getDrawable(R.drawable.down));
	    		}
	    	}
	        return true;

	    case R.id.ChangeMode:
	    	if (mode == 0)
	    	{
		    	changeMode();
	    	}
            return true;
	    case R.id.ChangePassword:
	    	changePassword();
	        return true;
	        
	    case R.id.Templates:
	    	// A RESULT_OK from the templates screen reloads types in onActivityResult.
	    	startActivityForResult(new Intent(this, Templates.class), VIEW_TEMPLATES);
	        return true;
	    case R.id.ExportXml:
	    	exportXml();
	        return true;
	    case R.id.ImportXml:
	    	importXml();
	        return true;
	    case R.id.About:
	    	about();
	        return true;
	    
        }
        
		return false;
    }	
	
	public void newCard()
	{
		// Position -1 tells the editor that this is a new card. The group is empty for the "all"
		// row (currentGroup 0) and otherwise the open group's name; for example currentGroup 3
		// passes groups.get(2).
		Intent i = new Intent(this, EditDetail.class);
		try
		{
			i.putExtra("position", - 1);
			i.putExtra("group", currentGroup == 0 ? "" : groups.get(currentGroup-1));

			startActivityForResult(i, CREATE);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "newCard", ex);
		}
	}

	public void clickOn(int position)
	{
		// In the group list a tap opens a new Wallet instance in card mode for that row. In a card
		// list it opens Detail with the card id and list position, which come back under the VIEW
		// request code.
		if (mode == 0)
		{
			try
			{
		    	showCards(position);
		    }
			catch (Exception ex)
		    {
				Log.e(TAG, "clickOn", ex);
		    }
		}
		else
		{
			Intent i = new Intent(this, Detail.class);
			try
		    {
				Target t = targets.get(position);
													
				i.putExtra("target", t.getId());
				i.putExtra("position", position);
				startActivityForResult(i, VIEW);
		    }
			catch (Exception ex)
		    {
				Log.e(TAG, "click on", ex);
		    }
		}
	}

	public void editOn(int position)
	{
		// In card modes this opens the editor for the card at position and ignores positions
		// outside targets. In the group list it opens a rename dialog instead.
		if (mode != 0)
		{
			if ((position >= 0) && (position < targets.size()))
			{
				Intent i = new Intent(this, EditDetail.class);
				try
			    {
					i.putExtra("target", targets.get(position).getId());
					i.putExtra("position", position);
					startActivityForResult(i, EDIT);
			    }
				catch (Exception ex)
			    {
					Log.e(TAG, "editOn " + position, ex);
			    }
			}
		}
		else
		{
			// Row 0 is "all", which cannot be renamed.
			if (position == 0)
			{
				return;
			}
			
			// Type names are not renamed; showInfo also hides Edit and Delete in this view.
			if (!modeGroups)
			{
				return;
			}
			
			// Row p names groups.get(p-1); for example row 1 is the first group.
			if ((position >= 1) && (position <= groups.size()))
			{
				String group = groups.get(position - 1);
				
				RenameGroupDialog dlg = new RenameGroupDialog(this, group, position);
				dlg.show();
			}
		}
		
	}

	public void deleteOn(final int position)
	{
		// Asks for confirmation first. A card is deleted by id through deleteTarget; a group is
		// "deleted" by renaming it to the empty name.
		if (mode != 0)
		{
			if ((position >= 0) && (position < targets.size()))
			{
				// The id is read now, so the later dialog callback deletes this card and does not
				// look targets up again.
				final int targetId = targets.get(position).getId();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.askBeforeRemove))
			       .setCancelable(false)
			       .setPositiveButton(getResources().getString(R.string.askYes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
		        	        deleteTarget(targetId, position);
			           }
			       })
			       .setNegativeButton(getResources().getString(R.string.askNo), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else
		{
			if (position == 0)
			{
				return;
			}
			
			if (!modeGroups)
			{
				return;
			}
			
			if ((position >= 1) && (position <= groups.size()))
			{
				final String g = groups.get(position - 1);
				
				// The empty name is the no-group entry itself, so it cannot be removed.
				if (g.length() == 0)
				{
					return;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.askBeforeRemove))
			       .setCancelable(false)
			       .setPositiveButton(getResources().getString(R.string.askYes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
		        	        // deleteGroup with an empty destination passes "" to db.renameGroup.
		        	        deleteGroup(g, "", position);
			           }
			       })
			       .setNegativeButton(getResources().getString(R.string.askNo), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		
	}
	
    public static void update(Target t, boolean created)
    {
    	// Saves a card for other screens: it inserts when created is true and updates otherwise.
    	// Both pictures are written even when the insert or update returned false, and exceptions
    	// are only logged.
    	try
    	{
	    	boolean v;
	    	if (created)
	    	{
	    		Log.d(TAG, "insertintg " + t.getName());
	    		v = db.insertTarget(t);
		    	if (!v)
		    	{
		    		Log.d(TAG, "error on insert");
		    	}
	    	}
	    	else
	    	{
	    		Log.d(TAG, "updating " + t.getId());
	    		v = db.updateTarget(t);
		    	if (!v)
		    	{
		    		Log.d(TAG, "error on update");
		    	}
	    	}
	    	
	    	// Pictures are stored by separate calls after the card row itself.
	    	db.updatePicture(t);
	    	db.updateBackPicture(t);
    	}
    	catch (Exception ex)
    	{
    		Log.e(TAG, "update " + t, ex);
    	}
    }

    public static void clearTarget()
    {
    	// Calls freeFieldList and freeResources on the cached card before dropping it. Any caller
    	// still holding that Target sees it after those calls.
    	if (cached != null)
    	{
    		cached.freeFieldList();
    		cached.freeResources();
    	}
    	cached = null;
    }
    
    public static Target getTemplate(int id)
    {
    	// Loads a template with both pictures and never touches the card cache. If the first db
    	// call throws, the result is null.
    	Target res = null;
    	try
    	{
	    	res = db.getTemplate(id, null);
	    	db.loadPicture(res);
	    	db.loadBackPicture(res);
    	}
    	catch (Exception ex)
    	{
    		Log.e(TAG, "getTemplate " + id, ex);
    	}
    	return res;
	}
	
    public static Target getTarget(int id, boolean count)
    {
    	// With count false, asking again for the cached id returns the same object without reading
    	// the database. For example getTarget(5, false) twice reads once, while getTarget(5, true)
    	// reads every time.
    	if (!count && (cached != null) && (id == cached.getId()))
    	{
    		return cached;
    	}
    	
    	Target res = null;
    	try
    	{
	    	res = db.getTarget(id, null);
	    	db.loadPicture(res);
	    	db.loadBackPicture(res);
	    	
	    	// Only count-false loads replace the cache. onActivityResult uses count true for list
	    	// entries so they do not replace the cached card.
	    	if (!count)
	    	{
		    	clearTarget();
		    	cached = res;
	    	}
	    }
    	catch (Exception ex)
    	{
    		Log.e(TAG, "getTagret " + id, ex);
    	}
		return res;
	}

	public static void updateTemplate(Target t, boolean created, int position, String oldName)
    {
    	// Saves a template and then its picture, and mirrors the change in types. An edit replaces
    	// the entry with the same id; a create appends. When the save returns false, neither the
    	// picture nor types changes.
    	try
    	{
		    boolean v;
		    if (created)
		    {
		    	v = db.insertTargetDef(t);
		    }
		    else
		    {
		    	v = db.updateTargetDef(t, oldName);
		    }
	    	if (v)
	    	{
	    		db.updateTargetDefPicture(t);

		    	if (!created)
		    	{
			    	for (int i=0; i< types.size(); i++)
			    	{
			    		Target tmp = types.get(i);
			    		if (tmp.getId() == t.getId())
			    		{
			    			types.set(i, t);
			    			// Ids are matched once, so the loop stops at the first replacement.
			    			return;
			    		}
			    	}
		    	}
		    	else
		    	{
		    		types.add(t);	    		
		    	}
	    	}
    	}
    	catch (Exception ex)
    	{
    		Log.e(TAG, "updateTemplate " + t, ex);
    	}
    }
    
    private void changeMode()
    {
    	// Works only in the group list. It flips between groups and types, reloads the rows
    	// through the existing adapter and saves the choice for the next start.
    	if (mode != 0)
    	{
    		return;
    	}
    	modeGroups = !modeGroups;
    	if (modeGroups)
    	{
    		groups = db.getGroups();
    	}
    	else
    	{
    		groups = db.getTypes();
    	}
    	((GroupListAdapter)targetList.getAdapter()).notifyDataSetChanged();
    	
    	// Saved so init restores the same view on the next launch.
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("modegroups", modeGroups);
    	//Commit the edits!
    	editor.commit();
    }
    
    private void changePassword()
    {
		// ChangePasswordDialog checks the input and then calls _changePassword.
		Dialog dlg = new ChangePasswordDialog(this);
		dlg.show();
    }
    private void _changePassword(final String pass)
    {
		// db.ChangePassword runs on a worker thread behind a progress dialog, and toasts are
		// posted to the UI thread. An exception counts as failure.
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.pleasewait), true);
		dialog.show();
    	new Thread(new Runnable() {
            public void run() {
            	boolean refresh = true;

            	try
            	{
            		refresh = db.ChangePassword(getApplicationContext(), pass);
            	}
            	catch (Exception ex)
            	{
            		Log.e(TAG, "change passwored ", ex);
            		refresh = false;
            	}
           		dialog.dismiss();
            	if (refresh)
            	{
        			runOnUiThread(new Runnable() {
        		        public void run() {
        		        	Toast toastOK = Toast.makeText(getApplicationContext(), getResources().getString(R.string.PasswordChanged), Toast.LENGTH_LONG);   
        		        	toastOK.show();
        		        }
        			});
        			// On success a root Wallet is started with FLAG_ACTIVITY_CLEAR_TOP. The Wallet
        			// instances above it finish, and the app goes through init and login again.
        			Intent i = new Intent(getApplicationContext(), Wallet.class);
        			i.putExtra("mode", -1);
        			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startActivity(i);
	            }
	            else
	            {
        			runOnUiThread(new Runnable() {
        		        public void run() {
        		        	Toast toastOK = Toast.makeText(getApplicationContext(), getResources().getString(R.string.PasswordNotChanged), Toast.LENGTH_LONG);   				    	
        		        	toastOK.show();
        		        }
        			});
	            }
            }
    	}).start();
    }

    private void deleteGroup(final String name, final String dst, final int position)
    {
    	// Renames group name to dst, reloads the groups and refreshes the list. When deleteOn
    	// passes "" as dst, this acts as a delete. The position argument is not read here.
    	final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.pleasewait), true);
		dialog.show();
    	new Thread(new Runnable() {
            public void run() {
    			// The new thread posts all the work straight back to the UI thread, so the
    			// database call and the adapter update both run there while the progress dialog
    			// shows.
    			runOnUiThread(new Runnable() {
    		        public void run() {
		            	try
		            	{
			            	db.renameGroup(name, dst);
			        		groups = db.getGroups();
		            		((GroupListAdapter)targetList.getAdapter()).notifyDataSetChanged();
		            	}
		            	catch (Exception ex)
		            	{
		            		Log.e(TAG, "renameGroup " + name, ex);
		            	}
		            	dialog.dismiss();
    		        }
    			});
            }
    	}).start();
    };
    
    private void deleteTarget(int targetId, int position)
    {
		// A negative position, such as the -1 default when a result carries no position, does
		// nothing. A failed database delete is only logged, and the list is still updated.
		if (position >= 0)
		{
			try
			{
				db.deleteTarget(targetId);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "deletetarget " + targetId, ex);
			}
			// In the group list the group rows are reloaded. In a card list only the row at
			// position is removed, which relies on position still indexing targets.
			if (mode == 0)
			{
    			groups = db.getGroups();
				((GroupListAdapter) targetList.getAdapter()).notifyDataSetChanged();
			}
			else
			{
				targets.remove(position);				
				((TargetListAdapter) targetList.getAdapter()).notifyDataSetChanged();
			}
		}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A child returning result code 100001 makes this instance return the same code and
		// finish. Each Wallet in the stack does the same, so the whole stack unwinds.
		if (resultCode == 100001)
		{
			Intent i = new Intent();
			setResult(100001, i);

			Log.e(TAG, "DETECTED END");
			finish();
			return;
		}
		
		// When the group list or favorites started from the root comes back, the root asks for the
		// password again.
		if (requestCode == Wallet.VIEW_GROUPS)
		{
			login();
		} 
		else if (requestCode == Wallet.VIEW_FAVORITES)
		{
			login();
		}
		else if (requestCode == Wallet.VIEW_GROUP)
		{
			// A card list came back, so the rows are reloaded and sorted, since its cards may have
			// been added, moved or deleted.
			if (modeGroups)
			{
				groups = db.getGroups();
			}
			else
			{
				groups = db.getTypes();			
			}
			sortS(groups);
			((GroupListAdapter)targetList.getAdapter()).notifyDataSetChanged();
		}
		else if (requestCode == Wallet.LOGIN || requestCode == Wallet.LOCK)
		{
			// LOGIN comes from the root and LOCK from onResume; any result other than OK finishes
			// this instance.
			if (resultCode == RESULT_OK)
			{
				try
				{
					String pass = data.getStringExtra("password");
					
					boolean valid = true;
					boolean showtypes = false;
					// First run: the entered password becomes the database password, and the
					// samples are imported instead of a list being opened.
					if (isNew)
					{
						db.createPassword(pass);
						isNew = false;
						showtypes = true;
					}
					else
					{
						// Any later login must match the stored password.
						valid = db.checkPassword(pass);
					}
					if (valid)
					{
						isLogin = false;
						// An accepted LOCK only returns to the screen that was locked. An accepted
						// LOGIN opens favorites when there are any, and otherwise the group list.
						if (requestCode == Wallet.LOGIN)
						{
							if (showtypes)
							{
								importSamples();
							}
							else
							{
								if (db.hasFavorites())
								{
									showFavorites();
								}
								else
								{
									showGroups();
								}
							}
						}
					} 
					else
					{
						// A wrong password shows the login screen again.
						login();
					}
				}
				catch (Exception ex)
				{
					Log.e(TAG, "on login valid", ex);
				}
			}
			else
			{
				finish();
			}
		}
		else if (requestCode == Wallet.EDIT)
		{
			if (resultCode == RESULT_OK)
			{
				// In the group list, edits can change group names, so the groups are reloaded.
				if (mode == 0)
				{
					groups = db.getGroups();
					sortS(groups);
					((GroupListAdapter) targetList.getAdapter()).notifyDataSetChanged();
				}
				else
				{
	        		// clearTarget drops any cached copy, and count true forces a fresh read. The
	        		// card then gets its thumbnail and replaces the entry at its position before
	        		// the list is sorted again.
	        		int selected = data.getIntExtra("target", -1);
					clearTarget();
					Target t = getTarget(selected, true);
					getImage(t);
					int position = data.getIntExtra("position", -1);
					targets.set(position, t);
					sort(targets);
					((TargetListAdapter) targetList.getAdapter()).notifyDataSetChanged();
				}
			}
			else if (resultCode == 2)
			{
        		// Result code 2 from the editor asks for the card to be deleted.
        		int selected = data.getIntExtra("target", -1);
        		int position = data.getIntExtra("position", -1);
				deleteTarget(selected, position);
			}
		}
		else if (requestCode == Wallet.VIEW)
		{
			// Result code 3 from Detail means "edit": the same card id and position go to
			// EditDetail under the EDIT code.
			if (resultCode == 3)
			{
				int selected = data.getIntExtra("target", -1);
				int position = data.getIntExtra("position", -1);
				Intent e = new Intent(this, EditDetail.class);
				try
				{
					e.putExtra("target", selected);
					e.putExtra("position", position);
					startActivityForResult(e, EDIT);
			    }
				catch (Exception ex)
			    {
					Log.e(TAG, "on view " + selected, ex);
			    }
			}
		}
		else if (requestCode == Wallet.CREATE)
		{
			if (resultCode == RESULT_OK)
			{
				if (mode == 0)
				{
					groups = db.getGroups();
					sortS(groups);
					((GroupListAdapter) targetList.getAdapter()).notifyDataSetChanged();
				}
				else
				{
	        		// In a card list the new card is loaded with its thumbnail and added only when
	        		// the returned id is above 0, which excludes the -1 default.
	        		int selected = data.getIntExtra("target", -1);
	        		//LOAD DETAILS
	        		if (selected > 0)
	        		{
						Target t = getTarget(selected, true);
						getImage(t);
						targets.add(t);
						sort(targets);
						((TargetListAdapter) targetList.getAdapter()).notifyDataSetChanged();
	        		}
				}
			}
		}
		else if (requestCode == Wallet.VIEW_TEMPLATES)
		{
			if (resultCode == RESULT_OK)
			{
				try
				{
					// After template changes, types is reloaded so getImage and the editors see
					// them.
					types = db.getTargetsDef();
				}
				catch (Exception ex)
				{
					Log.e(TAG, "on templates", ex);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
		
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // Item ids 1, 2 and 3 match the menu.add calls in showInfo: view, edit and delete.
	    // info.position is the long-pressed row.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
	    case 1:
			clickOn(info.position);
	        return true;
	    case 2:
			editOn(info.position);
	        return true;
	    case 3:
			deleteOn(info.position);
	        return true;
	    }
	    return super.onContextItemSelected(item);
	}	
	
	private void login()
	{
		// isLogin stays true until onActivityResult accepts a password.
		isLogin = true;
		Intent i = new Intent(this, Login.class);
		try
	    {
			startActivityForResult(i, LOGIN);
	    }
		catch (Exception ex)
	    {
			Log.e(TAG, "on login", ex);
	    }
	}
	
	/**
	 * Fills a new database with 17 templates. One Target object is reused: each block sets its id
	 * and name and a fresh field list, saves the definition, then sets and saves its picture. The
	 * last TargetField argument counts up from 2 within each template. Any exception stops seeding
	 * where it happens, keeps the earlier templates and is only logged.
	 */
	private void insertTypesAndFields() {
		try
		{
			Target type = new Target();
			type.setId(1);
			type.setName(getResources().getString(R.string.MembershipInfo));
			ArrayList<TargetField> fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.Organization), TYPE_STRING, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.PhoneNumber), TYPE_PHONE_NUMBER, true, 3));
			fieldsT.add(new TargetField(getResources().getString(R.string.OtherInformation), TYPE_STRING, true, 4));
			fieldsT.add(new TargetField(getResources().getString(R.string.UserName), TYPE_STRING, true, 5));
			fieldsT.add(new TargetField(getResources().getString(R.string.Password), TYPE_PASSWORD, true, 6));
			fieldsT.add(new TargetField(getResources().getString(R.string.Organizationclub), TYPE_STRING, true, 7));
			fieldsT.add(new TargetField(getResources().getString(R.string.IDNumber), TYPE_INTEGER, true, 8));
			fieldsT.add(new TargetField(getResources().getString(R.string.URL), TYPE_URL, true, 9));
			fieldsT.add(new TargetField(getResources().getString(R.string.CardNotes), TYPE_TEXT, true, 10));
			type.setFields(fieldsT);
			db.insertTargetDef(type);

			// The picture is saved by its own call after the definition has been inserted.
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_membership_info);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			// The same object is reused, so its id, name, fields and picture are all overwritten
			// before each insert.
			type.setId(2);
			type.setName(getResources().getString(R.string.Password));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.System), TYPE_STRING, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.UserName), TYPE_STRING, true, 3));
			fieldsT.add(new TargetField(getResources().getString(R.string.Password), TYPE_PASSWORD, true, 4));
			fieldsT.add(new TargetField(getResources().getString(R.string.URL), TYPE_URL, true, 5));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_others);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(3);
			type.setName(getResources().getString(R.string.CreditCard));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.CreditCardType), TYPE_STRING, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.CardProvider), TYPE_STRING, true, 3));
			fieldsT.add(new TargetField(getResources().getString(R.string.CardNumber), TYPE_INTEGER, true, 4));
			fieldsT.add(new TargetField(getResources().getString(R.string.ExpirationDate), TYPE_DATE, true, 5));
			fieldsT.add(new TargetField(getResources().getString(R.string.NameonCard), TYPE_STRING, true, 6));
			fieldsT.add(new TargetField(getResources().getString(R.string.PhoneNumber), TYPE_PHONE_NUMBER, true, 7));
			fieldsT.add(new TargetField(getResources().getString(R.string.PIN), TYPE_PASSWORD, true, 8));
			fieldsT.add(new TargetField(getResources().getString(R.string.StartDate), TYPE_DATE, true, 9));
			fieldsT.add(new TargetField(getResources().getString(R.string.ExpirationDate), TYPE_DATE, true, 10));
			fieldsT.add(new TargetField(getResources().getString(R.string.Detail), TYPE_STRING, true, 11));
			fieldsT.add(new TargetField(getResources().getString(R.string.digitCVC), TYPE_STRING, true, 12));
			fieldsT.add(new TargetField(getResources().getString(R.string.CardNotes), TYPE_TEXT, true, 13));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_credit_card);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(4);
			type.setName(getResources().getString(R.string.BankAccount));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.BankName), TYPE_STRING, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.AccountNumber), TYPE_INTEGER, true, 3));
			fieldsT.add(new TargetField(getResources().getString(R.string.Telephone), TYPE_PHONE_NUMBER, true, 4));
			fieldsT.add(new TargetField(getResources().getString(R.string.PIN), TYPE_PASSWORD, true, 5));
			fieldsT.add(new TargetField(getResources().getString(R.string.SWIFTCode), TYPE_STRING, true, 6));
			fieldsT.add(new TargetField(getResources().getString(R.string.OtherInformation), TYPE_STRING, true, 7));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_bank_account);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(5);
			type.setName(getResources().getString(R.string.HealthNumbers));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.IDNumber), TYPE_INTEGER, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.Password), TYPE_PASSWORD, true, 3));
			fieldsT.add(new TargetField(getResources().getString(R.string.CardTitle), TYPE_STRING, true, 4));
			fieldsT.add(new TargetField(getResources().getString(R.string.CardNotes), TYPE_TEXT, true, 5));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_others);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(6);
			type.setName(getResources().getString(R.string.PassportInfo));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.PassportNo), TYPE_STRING, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.Surname), TYPE_STRING, true, 3));
			fieldsT.add(new TargetField(getResources().getString(R.string.Givennames), TYPE_STRING, true, 4));
			fieldsT.add(new TargetField(getResources().getString(R.string.Dateofbirth), TYPE_DATE, true, 5));
			fieldsT.add(new TargetField(getResources().getString(R.string.Dateofissue), TYPE_DATE, true, 6));
			fieldsT.add(new TargetField(getResources().getString(R.string.Dateofexpiration), TYPE_DATE, true, 7));
			fieldsT.add(new TargetField(getResources().getString(R.string.Authority), TYPE_STRING, true, 8));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_others);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(7);
			type.setName(getResources().getString(R.string.NoteCard));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.Text), TYPE_STRING, true, 2));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_others);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(8);
			type.setName(getResources().getString(R.string.CarInfo));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.Model), TYPE_STRING, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.VehicleNumber), TYPE_INTEGER, true, 3));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_others);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(9);
			type.setName(getResources().getString(R.string.CellularPhone));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.Model), TYPE_STRING, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.Brand), TYPE_STRING, true, 3));
			fieldsT.add(new TargetField(getResources().getString(R.string.IMEI), TYPE_STRING, true, 4));
			fieldsT.add(new TargetField(getResources().getString(R.string.Firmwarecode), TYPE_STRING, true, 5));
			fieldsT.add(new TargetField(getResources().getString(R.string.Purchased), TYPE_DATE, true, 6));
			fieldsT.add(new TargetField(getResources().getString(R.string.Pin1), TYPE_STRING, true, 7));
			fieldsT.add(new TargetField(getResources().getString(R.string.Pin2), TYPE_STRING, true, 8));
			fieldsT.add(new TargetField(getResources().getString(R.string.Puk1), TYPE_STRING, true, 9));
			fieldsT.add(new TargetField(getResources().getString(R.string.Puk2), TYPE_STRING, true, 10));
			fieldsT.add(new TargetField(getResources().getString(R.string.NumSIM), TYPE_STRING, true, 11));
			fieldsT.add(new TargetField(getResources().getString(R.string.Password), TYPE_PASSWORD, true, 12));
			fieldsT.add(new TargetField(getResources().getString(R.string.PhoneNumber), TYPE_PHONE_NUMBER, true, 13));
			fieldsT.add(new TargetField(getResources().getString(R.string.Manufacturer), TYPE_STRING, true, 14));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_cellular_phone);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(10);
			type.setName(getResources().getString(R.string.SerialNumberSoftware));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.Product), TYPE_STRING, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.Version), TYPE_STRING, true, 3));
			fieldsT.add(new TargetField(getResources().getString(R.string.Serial), TYPE_STRING, true, 4));
			fieldsT.add(new TargetField(getResources().getString(R.string.URL), TYPE_URL, true, 5));
			fieldsT.add(new TargetField(getResources().getString(R.string.Company), TYPE_STRING, true, 6));
			fieldsT.add(new TargetField(getResources().getString(R.string.Datebought), TYPE_DATE, true, 7));
			fieldsT.add(new TargetField(getResources().getString(R.string.Username), TYPE_STRING, true, 8));
			fieldsT.add(new TargetField(getResources().getString(R.string.Login), TYPE_STRING, true, 9));
			fieldsT.add(new TargetField(getResources().getString(R.string.Authorizationkey), TYPE_STRING, true, 10));
			fieldsT.add(new TargetField(getResources().getString(R.string.Pricepaid), TYPE_STRING, true, 11));
			fieldsT.add(new TargetField(getResources().getString(R.string.Support), TYPE_STRING, true, 12));
			fieldsT.add(new TargetField(getResources().getString(R.string.Notes), TYPE_TEXT, true, 13));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_others);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(11);
			type.setName(getResources().getString(R.string.SerialNumberHardware));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.Product), TYPE_STRING, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.Serial), TYPE_STRING, true, 3));
			fieldsT.add(new TargetField(getResources().getString(R.string.Model), TYPE_STRING, true, 4));
			fieldsT.add(new TargetField(getResources().getString(R.string.Boughtfrom), TYPE_STRING, true, 5));
			fieldsT.add(new TargetField(getResources().getString(R.string.Pricepaid), TYPE_STRING, true, 6));
			fieldsT.add(new TargetField(getResources().getString(R.string.Guaranteeperiod), TYPE_DATE, true, 7));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_others);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(12);
			type.setName(getResources().getString(R.string.Website));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.URL), TYPE_URL, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.Login), TYPE_STRING, true, 3));
			fieldsT.add(new TargetField(getResources().getString(R.string.Password), TYPE_PASSWORD, true, 4));
			fieldsT.add(new TargetField(getResources().getString(R.string.Emailused), TYPE_STRING, true, 5));
			fieldsT.add(new TargetField(getResources().getString(R.string.Notes), TYPE_TEXT, true, 6));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_others);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(13);
			type.setName(getResources().getString(R.string.IDCard));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.IDNumber), TYPE_INTEGER, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.CardTitle), TYPE_STRING, true, 3));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_id_card);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(14);
			type.setName(getResources().getString(R.string.SocialSecurityNumber));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.SocialSecurityNumber), TYPE_INTEGER, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.Name), TYPE_STRING, true, 3));
			fieldsT.add(new TargetField(getResources().getString(R.string.Password), TYPE_PASSWORD, true, 4));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_others);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(15);
			type.setName(getResources().getString(R.string.EmailAccount));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.UserName), TYPE_STRING, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.Password), TYPE_PASSWORD, true, 3));
			fieldsT.add(new TargetField(getResources().getString(R.string.System), TYPE_STRING, true, 4));
			fieldsT.add(new TargetField(getResources().getString(R.string.CardNotes), TYPE_TEXT, true, 5));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_others);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(16);
			type.setName(getResources().getString(R.string.DriversLicense));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.DriversLicenseNumber), TYPE_INTEGER, true, 2));
			fieldsT.add(new TargetField(getResources().getString(R.string.DateIssued), TYPE_DATE, true, 3));
			fieldsT.add(new TargetField(getResources().getString(R.string.ExpirationDate), TYPE_DATE, true, 4));
			fieldsT.add(new TargetField(getResources().getString(R.string.URL), TYPE_URL, true, 5));
			fieldsT.add(new TargetField(getResources().getString(R.string.Password), TYPE_PASSWORD, true, 6));
			type.setFields(fieldsT);

			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_others);
			type.picture = bm; 
			db.updateTargetDefPicture(type);

			type.setId(17);
			type.setName(getResources().getString(R.string.Others));
			fieldsT = new ArrayList<TargetField>();
			fieldsT.add(new TargetField(getResources().getString(R.string.CardNotes), TYPE_TEXT, true, 2));
			type.setFields(fieldsT);
			
			db.insertTargetDef(type);

			bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_others);
			type.picture = bm; 
			db.updateTargetDefPicture(type);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "on init", ex);
		}
	}	

	protected void onResume() {
		super.onResume();
		
		// ScreenReceiver.get() decides whether to lock. When it returns false and no Login screen
		// is visible, this instance asks for the password under LOCK.
		boolean screen = ScreenReceiver.get();
		
		Log.d(TAG , "RESUME WALLET " + screen + " " + isLogin);
		
		if (!screen)
		{
			// The check keeps a second login screen from starting while one is already showing.
			if (!Login.isVisible)
			{
				Log.i(TAG , "THROW LOGIN");
				
				Intent i = new Intent(this, Login.class);
				i.putExtra("requestCode", Wallet.LOCK);
				try
			    {
					startActivityForResult(i, Wallet.LOCK);
			    }
				catch (Exception ex)
			    {
					Log.e(TAG, "on resume", ex);
			    }
			}
		}
	};
	
	@Override
    public void onDestroy() {
		// Unregisters the receiver and cancels any running thumbnail task, so the task stops
		// posting updates to this instance.
		Log.d(TAG, "DESTROY");
		super.onDestroy();
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);		
		}
        mReceiver = null;
		if (taskImages != null)
		{
			taskImages.cancel(true);
		}
    }
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
		// Every instance listens for screen on and off events.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);
        
    	// Only the root (no extra, so -1) does the slow setup; other modes rely on the static
    	// state that the root already loaded.
    	mode = getIntent().getIntExtra("mode", -1);
    	if (mode == -1)
    	{
			final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.pleasewait), true);
			dialog.show();
    		// init calls continueCreate on the UI thread when it finishes, and this thread then
    		// closes the progress dialog.
    		new Thread(new Runnable()
    		{
	            public void run() {
	            	init();
		    		dialog.cancel();
	            }
	    	}).start();
    	}
    	else
    	{
    		continueCreate();
    	}
	}
	
	private void init()
	{
		try
		{
			Log.d(TAG, "INIT");
	        // Sizes follow the display. SMALL_WIDTH is a fifth of its width; for a 480-pixel width
	        // it is 96, and SMALL_HEIGH is 96*5398/8660 = 59 after truncation.
	        Display mDisplay = getWindowManager().getDefaultDisplay();
	        int width = mDisplay.getWidth();  
	        int heigh = mDisplay.getHeight();
	        
	    	settings = getSharedPreferences("walletsettings", 0);
	    	
	    	modeGroups = settings.getBoolean("modegroups", modeGroups);
	        
	        SMALL_WIDTH = width/5;
	        SMALL_HEIGH = SMALL_WIDTH*5398/8660;
	        // BIG_WIDTH and MAX_WIDTH_L take the display height, and MAX_WIDTH takes its width.
	        BIG_WIDTH = heigh;
	        BIG_HEIGH = BIG_WIDTH*5398/8660;
	        MAX_WIDTH = width; 
	        MAX_HEIGH = MAX_WIDTH*5398/8660;
	        MAX_WIDTH_L = heigh; 
	        MAX_HEIGH_L = MAX_WIDTH_L*5398/8660;
	        // A saved internal size wins over the resource default; the height falls back to the
	        // width-derived value.
	        INTERNAL_WIDTH = settings.getInt("internalwidth", getResources().getInteger(R.integer.INTERNAL_WIDTH)); 
	        INTERNAL_HEIGH = settings.getInt("internalheigh", INTERNAL_WIDTH*5398/8660);
	        
	        if (db == null)
	        {
	        	db = new DatabaseManager(this.getApplicationContext());
	        }
	        // A database without a password is treated as new: templates are seeded now, and the
	        // next login creates the password.
	        isNew = !db.hasPassword();
	        Log.d(TAG, "NEW DATABSE ? " + isNew);
	        if (isNew) {
	    		insertTypesAndFields();
	    	}
	        // The bitmaps are decoded after seeding, and types is read after seeding so it
	        // includes the new templates.
	        loading = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
	        other = BitmapFactory.decodeResource(getResources(), R.drawable.empty_others);
	        EMPTY_FACE = BitmapFactory.decodeResource(getResources(), R.drawable.empty_card);
	        EMPTY_BACK_FACE = BitmapFactory.decodeResource(getResources(), R.drawable.empty_card_back);
	        types = db.getTargetsDef();
	        // Views can only be changed on the UI thread, so continueCreate is posted there. If
	        // anything above throws, the exception is logged and continueCreate never runs.
	        runOnUiThread(new Runnable() {
		        public void run() {
	        		continueCreate();
		        }
			});
		}
		catch (Exception ex)
		{
			Log.e(TAG, "on continue and init", ex);
		}
	}
	
	private void continueCreate()
	{
		try
		{
	        targetList = (ListView)findViewById(R.id.ListViewList);
	        // The root requests login and switches to -2, so a second pass does not request it
	        // again; onActivityResult does the rest.
	        if (mode < 0)
	        {
	        	login();
	        	mode = -2;
	        }
	        else
	        {
	        	if (mode == 0)
	        	{
	        		showInfo();
	        	}
	        	else
	        	{
	        		// For card modes the Handler is created on the UI thread, so showInfo runs
	        		// there in a later message, after onCreate has returned.
	        		final Handler mHandler = new Handler();
	    			new Thread(new Runnable()
	    			{
	    	            public void run() {
	    	            	mHandler.post(new Runnable()
	    	            	{
								public void run() 
		            			{
		            				showInfo();
		            			}
	    	            	});
	    	            }
	    	    	}).start();
	        	}
	        }
	    }
		catch (Exception ex)
		{
			Log.e(TAG, "continueCreate", ex);
		}
	}

	void getImage(Target t)
	{
		// Picks a thumbnail: the card's own small picture, else that of the template whose name
		// matches the card's type ignoring case, else other. For example type "credit card"
		// matches the template "Credit Card". The result is stored in t.pictureSmall.
		Bitmap img = null;
		if (t == null)
		{
			img = loading;
		}
		else
		{
			// The bitmap reference is taken before freeResources is called on the card.
			if (db.loadSmallPicture(t) && t.getPictureSmall() != null)
			{
				img = t.getPictureSmall();
				t.freeResources();
			}
			else
			{
				int j;
				// Only the first matching template is used.
				for (j=0; j<types.size(); j++)
				{
					Target type = types.get(j);
					if (type.getName().equalsIgnoreCase(t.getType()))
					{
						db.loadSmallPictureDef(type);
						img = type.getPictureSmall();
						type.freeResources();
						break;
					}
				}
				if (j >= types.size())
				{
					// no template matches this type
					img = other;
				}
			}
		}
		// A template without a small picture also ends as other.
		img = (img == null) ? other : img;
		t.pictureSmall = img;
	}
	
	private void showCards(int id)
	{
		// The group row is stored in the static currentGroup, which the new card-list instance
		// reads in showInfo.
		Intent i = new Intent(this, Wallet.class);
		try
	    {
			currentGroup = id;
			i.putExtra("mode", 1);
			startActivityForResult(i, VIEW_GROUP);
	    }
		catch (Exception ex)
	    {
			Log.e(TAG, "showcards", ex);
	    }
	}

	private void showGroups()
	{
		// The result returns under VIEW_GROUPS, which makes the root ask for the password again.
		Intent i = new Intent(this, Wallet.class);
		try
	    {
			i.putExtra("mode", 0);
			startActivityForResult(i, VIEW_GROUPS);
	    }
		catch (Exception ex)
	    {
			Log.e(TAG, "showgroups", ex);
	    }
	}

	private void showFavorites()
	{
		// The result returns under VIEW_FAVORITES, which the root handles like the group list.
		Intent i = new Intent(this, Wallet.class);
		try
	    {
			i.putExtra("mode", 2);
			startActivityForResult(i, VIEW_FAVORITES);
	    }
		catch (Exception ex)
	    {
			Log.e(TAG, "show favorites", ex);
	    }
	}

	/**
	 * True sorts ascending, false descending. It is per instance and starts ascending.
	 */
	boolean sortOrder = true;

	private boolean changeSort()
	{
		// showInfo reloads from the database and sorts in the new order.
		sortOrder = !sortOrder;
		showInfo();
		return sortOrder;
	}
	
	private void nextPage()
	{
		// Favorites go on to the group list.
		showGroups();
	}

	private void sort(List<Target> t)
	{
		// Names are compared after lowercasing, so case does not matter; descending swaps the
		// arguments. For example "card", "Alpha", "bank" sorts as Alpha, bank, card.
		if (sortOrder)
		{
			Collections.sort(t, new Comparator<Target>() {
		        public int compare(Target t0, Target t1) {
		            return (t0.getName().toLowerCase().compareTo(t1.getName().toLowerCase()));
		        }
			});
		}
		else
		{
			Collections.sort(t, new Comparator<Target>() {
		        public int compare(Target t0, Target t1) {
		            return (t1.getName().toLowerCase().compareTo(t0.getName().toLowerCase()));
		        }
			});
		}
	}
	
	private void sortS(List<String> g)
	{
		// Same rule as sort, applied to group or type names.
		if (sortOrder)
		{
			Collections.sort(g, new Comparator<String>() {
				public int compare(String s0, String s1) {
					return (s0.toLowerCase().compareTo(s1.toLowerCase()));
				}
			});
		}
		else
		{
			Collections.sort(g, new Comparator<String>() {
				public int compare(String s0, String s1) {
					return (s1.toLowerCase().compareTo(s0.toLowerCase()));
				}
			});
		}
	}
	
    synchronized private void showInfo()
    {
		// A running thumbnail task is cancelled first so it stops working on the list being
		// replaced. The method is synchronized, so two rebuilds do not interleave.
		if (taskImages != null)
		{
			taskImages.cancel(true);
			taskImages = null;
		}
		try
		{
	    	// Card modes: tap views, and the long-press menu offers view, edit and delete with ids
	    	// 1 to 3.
	    	if (mode == 1 || mode == 2) // cards
	    	{
	    		targetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						clickOn(position);				
					}
	    			
	    		});
	
	    		targetList.setLongClickable(true);
	    		targetList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
	    		{
	    			public void onCreateContextMenu(ContextMenu menu, View v,
	    					ContextMenu.ContextMenuInfo menuInfo)
	    			{
	    				menu.add(0, 1, 0, getResources().getString(R.string.View));
	    				menu.add(0, 2, 1, getResources().getString(R.string.Edit));
	    				menu.add(0, 3, 2, getResources().getString(R.string.Delete));
	    			}
	    		});
		    	
		    	// Favorites ignore currentGroup. Otherwise row 0 passes a null name for all cards,
		    	// and row n passes groups.get(n-1).
		    	if (mode == 2)
		    	{
		    		targets = db.getFavorites();
		    	}
		    	else
		    	{
			    	if (currentGroup == 0)
			    	{
			    		targets = db.getTargets(null, modeGroups);
			    	}
			    	else
			    	{
			    		targets = db.getTargets(groups.get(currentGroup-1), modeGroups);
			    	}
		    	}
		    	sort(targets);

	    		String name = null;
		    	// The title names the open group, "all" or favorites.
		    	if (mode != 2)
		    	{
			    	if (currentGroup == 0)
					{
						name = getResources().getString(R.string.ALL);
					}
					else
					{
						name = groups.get(currentGroup-1);
						// The empty group name is shown with the NO_GROUP label.
						if (name.length() == 0)
						{
							name = getResources().getString(R.string.NO_GROUP);
						}
					}
					setTitle(getResources().getString(R.string.app_name) + " - " + name);
		    	}
		    	else
		    	{
					setTitle(getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.favorites));
		    	}
		    	
		        // The new adapter draws loading for each card until the task sets its thumbnail.
		        BaseAdapter adapter = new TargetListAdapter(this);
		        
		        targetList.setAdapter(adapter);
		        
		        // The empty string argument is not read by the task.
		        taskImages = new DownloadImageTask();
		        taskImages.execute("");
	    	}
	    	else //groups
	    	{
	    		targetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						clickOn(position);				
					}
	    			
	    		});
	    		
	    		targetList.setLongClickable(true);
	    		// In the types view only View is offered; editOn and deleteOn also ignore that
	    		// view.
	    		targetList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
	    		{
	    			public void onCreateContextMenu(ContextMenu menu, View v,
	    					ContextMenu.ContextMenuInfo menuInfo)
	    			{
	    				menu.add(0, 1, 0, getResources().getString(R.string.View));
	    				if (modeGroups)
	    				{
		    				menu.add(0, 2, 1, getResources().getString(R.string.Edit));
		    				menu.add(0, 3, 2, getResources().getString(R.string.Delete));
	    				}
	    			}
	    		});
	    		
		    	// The groups are reloaded on each rebuild, so changes made on other screens show
		    	// here.
		    	if (modeGroups)
		    	{
		    		groups = db.getGroups();
		    	}
		    	else
		    	{
		    		groups = db.getTypes();
		    	}
		    	sortS(groups);
		        BaseAdapter adapter = new GroupListAdapter(this);
		        targetList.setAdapter(adapter);
	    	}
    	}
		catch (Exception ex)
		{
			Log.e(TAG, "show info", ex);
		}
    }

    /**
     * Fills each card's thumbnail in list order on a background thread. It stops early when
     * cancelled, and the adapter is refreshed on the UI thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    	long lastUpdate=System.currentTimeMillis();
        @Override
        protected Bitmap doInBackground(String... params) {
			int i;
            // The loop re-reads targets.size() on every pass.
            for (i=0; !isCancelled() && i < targets.size(); i++)
            {
            	Target t = targets.get(i);
            	
            	getImage(t);
            	
            	// refresh the list at most every 500 ms, and after the last card
            	if ((System.currentTimeMillis() -lastUpdate > 500) || (i+1 == targets.size()))
            	{
            		// Refreshes happen when more than 500 ms have passed and after the last card.
            		// At 50 ms per card and 30 cards, that is about every eleventh card plus the
            		// end.
            		lastUpdate = System.currentTimeMillis();
            		runOnUiThread(new Runnable() {
        		        public void run() {
        		        	((TargetListAdapter)targetList.getAdapter()).notifyDataSetChanged();
        		        }
					});
            	}
            			
            }
            // The result is always null; onPostExecute does not read it.
            return null;
        }

        /**
         * AsyncTask calls this on the UI thread and skips it for a cancelled task. A final refresh
         * covers cards whose thumbnails arrived after the last throttled one.
         */
        protected void onPostExecute(Bitmap result) {
			runOnUiThread(new Runnable()
			{
				public void run() 
				{
		        	((TargetListAdapter)targetList.getAdapter()).notifyDataSetChanged();
				}
			});
        }
    }
    /**
     * The running thumbnail task; showInfo and onDestroy cancel it.
     */
    DownloadImageTask taskImages = null;
    
    /**
     * Reads the static targets directly, so changes made elsewhere appear once
     * notifyDataSetChanged is called.
     */
    class TargetListAdapter extends BaseAdapter {
    	Activity activity;
    	
        public TargetListAdapter(Activity a) {
        	activity = a;
        }

        public int getCount() {
            return targets != null ? targets.size() : 0;
        }

        public Object getItem(int position) {
            return targets.get(position);
        }

        /**
         * Row ids are the cards' database ids.
         */
        public long getItemId(int position) {
        	Target t = targets.get(position);
        	return t.getId();
        }

        /**
         * Rows are recycled: a new row stores a ViewHolder in its tag, so findViewById runs once
         * per inflated row. When targets is null or the position is out of range, the passed view
         * is returned unfilled.
         */
        public View getView(int position, View view, ViewGroup parent) {
        	View newView = view;
        	
            if (targets != null)
            {
            	if (position < targets.size())
            	{
	            	ViewHolder holder;
	            	
	            	 if (newView == null)
	            	 {
	            		 LayoutInflater li = (LayoutInflater) Wallet.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            		 holder = new ViewHolder();
	            		 newView = li.inflate(R.layout.carddetaillist, null);
	            		 holder.labelView = (TextView) newView.findViewById(R.id.textViewTitle);
	            		 holder.valueView = (TextView) newView.findViewById(R.id.textViewSummary);
	            		 holder.imageView = (ImageView) newView.findViewById(R.id.imageViewCard);
	            		 newView.setTag(holder);
	            	 }
	            	 else
	            	 {
	            		 holder = (ViewHolder) newView.getTag();	
	            	 }
	
	                Target _t = targets.get(position);
	                
	                try
	                {
	                	// The thumbnail is null until getImage has run for this card.
	                	Bitmap bmp = _t.pictureSmall;
	                	if (bmp == null)
	                	{
	                		holder.imageView.setImageBitmap(loading);
	                	}
	                	else
	                	{
	                		holder.imageView.setImageBitmap(bmp);
	                	}
	                }
	                catch (Exception ex)
	                {
	                	Log.e(TAG, "error ", ex);
	                }
	                holder.labelView.setText(_t.getName());
	                holder.valueView.setText(_t.getSummary());
            	}
            }
            return newView;
        }
    }
    
    /**
     * One extra row comes first for "all", followed by one row per group or type name.
     */
    class GroupListAdapter extends BaseAdapter {
    	Activity activity;
    	
        public GroupListAdapter(Activity a) {
        	activity = a;
        }

        public int getCount() {
            // For example groups ["", "Work"] gives three rows: ALL, NO_GROUP and Work.
            return groups != null ? groups.size()+1 : 0;
        }

        public Object getItem(int position) {
        	// Row p maps to groups.get(p-1), with the empty name shown as NO_GROUP.
        	if (position == 0)
        	{
        		return getResources().getString(R.string.ALL);
        	}
        	String group = groups.get(position-1);
        	if (group.length() == 0)
        	{
        		return getResources().getString(R.string.NO_GROUP);
        	}
        	else
        	{
        		return group;
        	}
        }

        /**
         * Row ids are just positions, since names have no id.
         */
        public long getItemId(int position) {
        	return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
        	View newView = view;
        	
            if (groups != null)
            {
		        // Rows beyond the list return the passed view unfilled.
		        if (position < groups.size()+1)
		        {
					ViewHolder holder;
					if(newView == null)
					{
		        		LayoutInflater li = (LayoutInflater) Wallet.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        		holder = new ViewHolder();
		        		newView = li.inflate(R.layout.groupdetaillist, null);
						holder.labelView = (TextView) newView
						.findViewById(R.id.textViewTitle);
						newView.setTag(holder);
					} else {
						holder = (ViewHolder) newView.getTag();
					}
					
			        String s = (String) getItem(position);
			        holder.labelView.setText(s);
		        }
            }
            return newView;
        }
    }

    /**
     * Decodes base64 text into a bitmap by streaming it through Base64InputStream. Any exception
     * is logged with the text and gives null.
     */
    public static Bitmap loadImageFrom(String value)
	{
		ByteArrayInputStream bas = null;
		try
		{
			byte[] img = value.getBytes();
			bas = new ByteArrayInputStream(img);
			// Base64.DEFAULT decoding is used for the images that writeImage writes line by line.
			Base64InputStream in = new Base64InputStream(bas, android.util.Base64.DEFAULT);
			return BitmapFactory.decodeStream(in);
		}
		catch (Exception ex)
    	{
			Log.e(TAG, "loadImage " + value, ex);
    	}
		return null;
	}

    /**
     * SAX handler for the wallet XML. startElement opens a new card or field, and characters
     * collects text into builder. endElement copies the text onto the open card by tag name; a
     * closing target saves the card and its pictures. The handler writes through the static db.
     */
    public class ImportHandler extends DefaultHandler {
    	private Target currentTarget;
        private TargetField currentField;
        private List<TargetField> fields;
        private StringBuilder builder;
        private static final String TAG = "ImportHandler";
        
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            // Text may arrive in several calls, so it is appended and read only at the closing
            // tag.
            builder.append(ch, start, length);
        }
        
		public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);
            // Tag names are compared ignoring case, so "Name" and "name" are handled the same.
            if (localName.equalsIgnoreCase("name"))
            {
            	currentTarget.setName(builder.toString().trim());
            }
            else if (localName.equalsIgnoreCase("id"))
            {
            	// ids are not imported
            }
            else if (localName.equalsIgnoreCase("groupName"))
            {
            	currentTarget.setGroupName(builder.toString().trim());
            }
            else if (localName.equalsIgnoreCase("externalId"))
            {
            	currentTarget.setExternalId(builder.toString().trim());
            }
            else if (localName.equalsIgnoreCase("type"))
            {
            	currentTarget.setType(builder.toString().trim());
            }
            else if (localName.equalsIgnoreCase("creationTime"))
            {
            	currentTarget.setCreationTime(builder.toString().trim());
            }
            else if (localName.equalsIgnoreCase("modificationTime"))
            {
            	currentTarget.setModificationTime(builder.toString().trim());
            }
            else if (localName.equalsIgnoreCase("image"))
            {
            	// Image text is not trimmed before it goes to loadImageFrom.
            	currentTarget.setImage(loadImageFrom(builder.toString()));
            	Log.d(TAG, "ADDING IMAGE FOR " + currentTarget.getName() + " " + (currentTarget.getPicture() == null ? false : true));
            }
            else if (localName.equalsIgnoreCase("backimage"))
            {
            	currentTarget.setImageBack(loadImageFrom(builder.toString()));
            	Log.d(TAG, "ADDING IMAGE BACK FOR " + currentTarget.getName() + " " + (currentTarget.getPictureBack() == null ? false : true));
            }
            else if (localName.equalsIgnoreCase("field"))
            {
            	// The field's name and type were set from its attributes at the opening tag; its
            	// text becomes the value.
            	currentField.setValue(builder.toString().trim());
            	currentTarget.fields.add(currentField);
            }
            else if (localName.equalsIgnoreCase("target"))
            {
            	try
            	{
            		// A card with an external id first removes any stored card with the same id,
            		// so importing the same file twice replaces those cards rather than copying
            		// them.
            		if (currentTarget.getExternalId() != null)
            		{
            			db.deleteTargetByExternalId(currentTarget.getExternalId());
            		}
	            	db.insertTarget(currentTarget);
	            	db.updatePicture(currentTarget);
	            	db.updateBackPicture(currentTarget);
	            	// freeResources is called once the card and pictures are stored, one card at a
	            	// time.
	            	currentTarget.freeResources();
            	}
            	catch (Exception ex)
            	{
                	Log.e(TAG, "cannot insert " + currentTarget.getId() + " " + currentTarget.getName(), ex);
            	}
            }
            
            // builder is cleared here and in startElement, so each tag sees only the text since
            // the last tag. For example a closing target sees only the whitespace after its last
            // child.
            builder.setLength(0);
        }

        public void startDocument() throws SAXException {
            super.startDocument();
            builder = new StringBuilder();
        }

        public void startElement(String uri, String localName, String name,
                Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
            // Cards must open with a target element before their children, because the children
            // write to currentTarget.
            builder.setLength(0);
            if (localName.equalsIgnoreCase("target")) {
            	currentTarget = new Target();
            	currentTarget.setFields(new ArrayList<TargetField>());
            } 
            else if (localName.equalsIgnoreCase("field"))
            {
            	currentField = new TargetField();
            	currentField.setName(attributes.getValue("name"));
            	String s=attributes.getValue("type");
            	// Only the first letter of the type attribute counts, and the letters mirror
            	// exportFile. "N" becomes TYPE_INTEGER and "Nx" does too; a missing, empty or
            	// unknown attribute leaves 0, TYPE_STRING.
            	int type = 0;
            	if (s != null && s.length() > 0)
            	{
            		char c = s.charAt(0);
            		switch (c)
            		{
            			case 'N':
            			{
            				type = Wallet.TYPE_INTEGER;
            				break;
            			}
            			case 'D':
            			{
            				type = Wallet.TYPE_DATE;
            				break;
            			}
            			case 'T':
            			{
            				type = Wallet.TYPE_TEXT;
            				break;
            			}
            			case 'U':
            			{
            				type = Wallet.TYPE_URL;
            				break;
            			}
            			case 'H':
            			{
            				type = Wallet.TYPE_PHONE_NUMBER;
            				break;
            			}
            			case 'P':
            			{
            				type = Wallet.TYPE_PASSWORD;
            				break;
            			}
            			case 'I':
            			{
            				type = Wallet.TYPE_IMAGE;
            				break;
            			}
            			case '!':
            			{
            				type = Wallet.TYPE_SEPARATOR;
            				break;
            			}
            		}
            	}
            	currentField.setType(type);
            }
        }
    }
    
    void importXml()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.askBeforeImport))
	       .setCancelable(true)
	       .setPositiveButton(getResources().getString(R.string.ButtonOK), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	        // Always reads wallet_import.xml from the public downloads folder; the
	        	        // dialog has only an OK button and can be cancelled with back.
	        	        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/wallet_import.xml";
	        	    	importFile(path);
	           }
	       });
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    void importSamples()
    {
		// Runs after the first password is created. It parses the bundled samples resource on a
		// worker thread, then switches this root instance to the group list whether or not parsing
		// succeeded.
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.pleasewaitimport), true);
		dialog.show();
    	new Thread(new Runnable() {
            private static final String TAG = "IMPORTSAMPLEFILE";

			public void run() {
            	try
            	{
		            ImportHandler handler = new ImportHandler();
	               	InputStream stream = Wallet.this.getResources().openRawResource(R.raw.samples);
	               	if (stream != null)
	               	{
	               		Xml.parse(stream, Xml.Encoding.UTF_8, handler);
	               		stream.close();
	               	}
		        } 
            	catch (Exception ex)
            	{
                    Log.e(TAG, "Error importing samples " , ex);

            	}
            	// This instance becomes the group list itself rather than starting a new one;
            	// _showInfo redraws it on the UI thread.
            	mode = 0;
            	_showInfo();
            	dialog.cancel();
            }
    	}).start();
    }
    
    void importFile(final String f)
    {
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.pleasewaitimport), true);
		dialog.show();
    	new Thread(new Runnable() {
            private static final String TAG = "IMPORTFILE";

			public void run() {
            	try
            	{
		            ImportHandler handler = new ImportHandler();
	               	InputStream stream = null;
	               	// Two other file names are tried in the same folder by replacing
	               	// "wallet_import" in the path. The first that exists is used with its bundled
	               	// stylesheet, and it wins even if wallet_import.xml also exists.
	               	String filename = f.replace("wallet_import", "keepass");
	            	File file = new File(filename);
	            	if (file.exists())
	            	{
	            		Log.i(TAG, "found keepass");
	               		stream = Wallet.this.getResources().openRawResource(R.raw.keepass);
	            	}
	            	else
	            	{
		               	filename = f.replace("wallet_import", "handysafe");
		            	file = new File(filename);
		            	if (file.exists())
		            	{
		            		Log.i(TAG, "found handysafe");
		               		stream = Wallet.this.getResources().openRawResource(R.raw.handysafe);
		            	}
	            	}
	               	if (stream != null)
	               	{
	               		// convert the foreign export to the wallet format with the bundled stylesheet
                    	StreamSource styleSource = new StreamSource(stream);
                        // The stylesheet is the raw resource opened above; the chosen file is
                        // transformed into TEMP.xml in app-private storage.
                        Transformer transformer = TransformerFactory.newInstance().newTransformer(styleSource);
                        FileOutputStream fos = openFileOutput("TEMP.xml", MODE_PRIVATE);
                        FileReader reader = new FileReader(filename);
                        try
                        {
	                        transformer.transform(new StreamSource(reader), new StreamResult(fos));
                        }
                        catch (Exception t)
                        {
                            Log.e(TAG, "Error importing " + filename, t);
                            // The error is rethrown so parsing is skipped. The finally block still
                            // closes both streams, and the outer catch logs the error.
                            throw t;
                        }
                        finally
                        {
                        	fos.close();
                        	reader.close();
                        }
                        // The converted TEMP.xml is parsed with the same handler as a native file.
                        InputStream fis = openFileInput("TEMP.xml");
                        
		               	Xml.parse(new InputStreamReader(fis), handler);
		               	
		               	fis.close();
	               	}
	               	else
	               	{
	               		// With neither alternative present, the given wallet_import.xml is parsed
	               		// directly.
	               		FileReader reader = new FileReader(f);
	               		Xml.parse(reader, handler);
	               		reader.close();
	               	}
		        } 
            	catch (Exception ex)
            	{
                    Log.e(TAG, "Error importing " + f, ex);

            	}
            	// The list is rebuilt whether or not the import succeeded, so cards saved before
            	// an error still appear.
            	_showInfo();
            	dialog.cancel();
            }
    	}).start();
    }
    
    private void _showInfo()
    {
		// Lets worker threads rebuild the list, since views must be touched on the UI thread.
		runOnUiThread(new Runnable() {
	        public void run() {
				showInfo();
	        }
		});
    }
    
    public class ChangePasswordDialog extends Dialog implements View.OnClickListener
    {
    	TextView pass1;
    	TextView pass2;
    	
    	Button okButton;
    	Button cancelButton;
    	
		/**
		 * Both entry fields and buttons are looked up once here; onClick reads the fields.
		 */
		public ChangePasswordDialog(Context context) {
			super(context);

			setTitle(getResources().getString(R.string.app_name));  
	    	setContentView(R.layout.changepassworddialog);
	    	okButton = (Button) findViewById(R.id.button1rename);  
	    	okButton.setOnClickListener(this);
	    	cancelButton = (Button) findViewById(R.id.button2rename);  
	    	cancelButton.setOnClickListener(this);
	    	pass1 = (TextView) findViewById(R.id.password1);  
	    	pass2 = (TextView) findViewById(R.id.password2);  
		}

		public void onClick(View v) {
			if (v == cancelButton)
			{
				cancel();
			}
			if (v == okButton)
			{
				String p1 = pass1.getText().toString();
				String p2 = pass2.getText().toString(); 
				// Both entries must match and be at least 4 characters long. For example "abc"
				// twice is rejected, and "abcd" twice is accepted.
				if (!p1.equals(p2) || p1.length() < 4)
				{
					Toast toastFailed = Toast.makeText(getApplicationContext(), getResources().getString(R.string.enterErrorPassword), Toast.LENGTH_LONG);
		    		toastFailed.show();
		    		return;
				}
				// The change runs in the background, and the dialog closes at once.
				_changePassword(p1);
				dismiss();
			}
		}
    };
    
    public class RenameGroupDialog extends Dialog implements View.OnClickListener
    {
    	TextView name;
    	String src;
    	String dst;
    	Button okButton;
    	Button cancelButton;
    	int position;
    	
		/**
		 * The field starts with the current name. src keeps that original so the rename targets it
		 * even after editing.
		 */
		public RenameGroupDialog(Context context, String name, int position) {
			super(context);

			setTitle(getResources().getString(R.string.app_name));  
	    	setContentView(R.layout.renamedialog);
	    	okButton = (Button) findViewById(R.id.button1rename);  
	    	okButton.setOnClickListener(this);
	    	cancelButton = (Button) findViewById(R.id.button2rename);  
	    	cancelButton.setOnClickListener(this);
	    	this.name = (TextView) findViewById(R.id.editText1);  
	    	this.name.setText(name);
	    	this.src = name;
	    	this.position = position;
		}

		public void onClick(View v) {
			if (v == cancelButton)
			{
				cancel();
			}
			if (v == okButton)
			{
				// The typed text is the new name. Leaving it empty has the same effect as deleting
				// the group from deleteOn.
				dst = name.getText().toString();
				deleteGroup(src, dst, position);
				dismiss();
			}
		}
		
    };
    void exportXml()
    {
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.pleasewait), true);
		dialog.show();

		// Always writes wallet_export.xml in the public downloads folder, overwriting an earlier
		// export.
		final String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/wallet_export.xml";
		
    	new Thread(new Runnable() {
            public void run() {
            	// exportFile returns the exception instead of throwing. The toast then shows
            	// either that exception's text or the formatted success message with the path.
            	final Exception failure = exportFile(fileName);
        		dialog.dismiss();
        		runOnUiThread(new Runnable() {
        	        public void run() {
        		        Toast toast = Toast.makeText(getApplicationContext(), failure != null ? failure.toString() : String.format(getResources().getString(R.string.exportHasBeenGenerated), fileName), Toast.LENGTH_LONG);   
        		    	toast.show();
        	        }
        		});
                
            }
    	}).start();
    }
    
    private void writeImage(FileOutputStream out_stream, Bitmap img, String filename) throws Exception
    {
		// Flushing first puts the opening tag, already written by the caller, ahead of the image
		// bytes in the file.
		out_stream.flush();
		// The bitmap is compressed into TEMP.png in private storage and then read back, so its
		// bytes can be encoded in chunks.
		FileOutputStream os = openFileOutput("TEMP.png", MODE_PRIVATE);
		img.compress(EXTERNAL_IMAGE_FORMAT, EXTERNAL_IMAGE_QUALITY, os);
		os.close();
		BufferedInputStream in = new BufferedInputStream(openFileInput("TEMP.png"));
		// The file is read back in chunks of up to 54 bytes, and each chunk is encoded with
		// Base64Coder on its own line. A 100-byte PNG gives two lines, from 54 and 46 bytes. The
		// filename argument is not read.
		byte[] buffer = new byte[54];
		int r;
		// write the image as base64, one line per chunk
		while ((r=in.read(buffer)) > 0)
		{
			out_stream.write(new String(Base64Coder.encode(buffer, 0, r)).getBytes());
			out_stream.write("\n".getBytes());
		}
		in.close();
		out_stream.flush();
	}
    
    Exception exportFile(String filename)
    {
		try
		{
			Log.d(TAG, "GOING TO EXPORT TO " + filename);
			// Returns null on success or the exception that stopped the export; the caller shows
			// the result.
			FileOutputStream out_stream = new FileOutputStream(filename);
			Writer buw = new OutputStreamWriter(out_stream);
			 XmlSerializer serializer = Xml.newSerializer();
			 // The feature turns on indented output in the XmlPull serializer.
			 serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			 serializer.setOutput(buw);
			 serializer.startDocument("UTF-8", true);
			 serializer.startTag("", "targets");
			 // This is the same query that showInfo uses for the "all" row.
			 List<Target> ts = db.getTargets(null, true);
			 for (Target t : ts)
			 {
				 // The card is reloaded in full, with its fields, into the same object.
				 t = db.getTarget(t.getId(), t);
				 serializer.startTag("", "target");
					serializer.startTag("", "id");
					serializer.text(String.valueOf(t.getId()));
					serializer.endTag("", "id");
					serializer.startTag("", "name");
					serializer.text(t.getName());
					serializer.endTag("", "name");
					serializer.startTag("", "groupName");
					serializer.text(t.getGroupName());
					serializer.endTag("", "groupName");
					serializer.startTag("", "type");
					serializer.text(String.valueOf(t.getType()));
					serializer.endTag("", "type");
					// The external id is written only when present; on import it lets a card
					// replace its earlier copy.
					if (t.getExternalId() != null && t.getExternalId().length() > 0)
					{
						serializer.startTag("", "externalId");
						serializer.text(t.getExternalId());
						serializer.endTag("", "externalId");
					}

					db.loadPicture(t);
					if (t.getPicture() != null)
					{
						// The image text bypasses the serializer. The serializer is flushed into
						// buw, and buw into out_stream, then the raw bytes go straight to
						// out_stream. The closing tag goes through buw again, so the order in the
						// file stays right.
						serializer.flush();
						buw.append("<image>");
						buw.flush();
						writeImage(out_stream, t.getPicture(), Environment.getExternalStorageDirectory().toString() + "/download/" + t.getId());
						buw.append("</image>");
						buw.flush();
					}
					db.loadBackPicture(t);
					if (t.getPictureBack() != null)
					{
						serializer.flush();
						buw.append("<backimage>");
						buw.flush();
						writeImage(out_stream, t.getPictureBack(), Environment.getExternalStorageDirectory().toString() + "/download/" + t.getId() + "_back");
						buw.append("</backimage>");
						buw.flush();
					}

					for (TargetField field : t.getFields())
					{
						// Each type gets the letter that ImportHandler maps back. TYPE_STRING and
						// unknown types get no type attribute, so they import as TYPE_STRING.
						switch (field.getType())
        	 			{
							case TYPE_STRING:
							{
								serializer.startTag("", "field");
								serializer.attribute("", "name", field.getName());			
								serializer.text(field.getValue());
								serializer.endTag("", "field");			
								break;
							}
							case TYPE_INTEGER:
							{
								serializer.startTag("", "field");
								serializer.attribute("", "name", field.getName());
								serializer.attribute("", "type", "N");
								serializer.text(field.getValue());
								serializer.endTag("", "field");			
								break;
							}
							case TYPE_DATE:
							{
								serializer.startTag("", "field");
								serializer.attribute("", "name", field.getName());
								serializer.attribute("", "type", "D");
								serializer.text(field.getValue());
								serializer.endTag("", "field");			
								break;
							}
							case TYPE_TEXT:
							{
								serializer.startTag("", "field");
								serializer.attribute("", "name", field.getName());
								serializer.attribute("", "type", "T");
								serializer.text(field.getValue());
								serializer.endTag("", "field");			
								break;
							}
							case TYPE_URL:
							{
								serializer.startTag("", "field");
								serializer.attribute("", "name", field.getName());
								serializer.attribute("", "type", "U");
								serializer.text(field.getValue());
								serializer.endTag("", "field");			
								break;
							}
							case TYPE_PHONE_NUMBER:
							{
								serializer.startTag("", "field");
								serializer.attribute("", "name", field.getName());
								serializer.attribute("", "type", "H");
								serializer.text(field.getValue());
								serializer.endTag("", "field");
								break;
							}
							case TYPE_PASSWORD:
							{
								serializer.startTag("", "field");
								serializer.attribute("", "name", field.getName());
								serializer.attribute("", "type", "P");
								serializer.text(field.getValue());
								serializer.endTag("", "field");			
								break;
							}
							case TYPE_IMAGE:
							{
								serializer.startTag("", "field");
								serializer.attribute("", "name", field.getName());
								serializer.attribute("", "type", "I");
								serializer.text(field.getValue());
								serializer.endTag("", "field");			
								break;
							}
							// A separator carries only its name and no value text.
							case TYPE_SEPARATOR:
							{
								serializer.startTag("", "field");
								serializer.attribute("", "name", field.getName());
								serializer.attribute("", "type", "!");
								serializer.endTag("", "field");			
								break;
							}
							default:
							{
								serializer.startTag("", "field");
								serializer.attribute("", "name", field.getName());			
								serializer.text(field.getValue());
								serializer.endTag("", "field");			
								break;
							}
        	 			}
        	 		}
					serializer.startTag("", "creationTime");
					serializer.text(t.getCreationTime());
					serializer.endTag("", "creationTime");
					serializer.startTag("", "modificationTime");
					serializer.text(t.getModificationTime());
					serializer.endTag("", "modificationTime");
				 serializer.endTag("", "target");
				 // The card's fields and resources are released after it is written, one card at a
				 // time.
				 t.freeFieldList();
				 t.freeResources();
			 }
			 serializer.endTag("", "targets");
			 serializer.endDocument();
			 // Closing the writer also closes out_stream, since OutputStreamWriter closes the
			 // stream it wraps.
			 buw.close();
			 return null;
		}
		catch (Exception ex)
		{
			Log.e(TAG, "on export xml", ex);
			return ex;
		}
    }
}
