/*
 * Shows one stored target as a list: rows 0 and 1 hold its front and back pictures, and each later
 * row holds one non-empty field or separator, laid out by field type. Taps open links, dial
 * numbers, show images full screen, reveal passwords or copy values to the clipboard. The options
 * menu toggles the favourite flag, exports pictures to external storage, or returns to the caller
 * for editing. Every adapter method maps a list position p of 2 or more to field p-2 of the pruned
 * list, so the two picture rows and that list must stay in step. On each resume a login screen is
 * started when ScreenReceiver.get() is false.
 */
package com.daldalin.walletfreenew;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

public class Detail extends Activity {

	private static final String TAG="Detail";
	/**
	 * Loaded in onCreate from the "target" extra; the adapter, the menus and the exports all read
	 * it.
	 */
	private Target target;

	/**
	 * Taken from the "position" extra and handed back unchanged by edit().
	 */
	private int originalposition;
	
	/**
	 * Decoded bitmaps of image fields, keyed by field id as a string. getView fills it lazily, and
	 * seeImageField and exportImageField only read it, so an image field that has never been drawn
	 * has no entry.
	 */
	private Hashtable<String,Bitmap> images = new Hashtable<String,Bitmap>();
	/** Password fields shown in clear, keyed by the field id as a string. */
	private Hashtable<String,Boolean> shown = new Hashtable<String,Boolean>();
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; the null check there covers the case
	 * where it was never registered.
	 */
	private BroadcastReceiver mReceiver = null; 	

	/**
	 * Shows the filled star on SetFav when the target is already a favourite; otherwise the icon
	 * from the menu resource stays.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.detailmenu, menu);
		
		if (target.isFavorite()) {
			menu.findItem(R.id.SetFav).setIcon(getResources().getDrawable(android.R.drawable.btn_star_big_on));
		}		

		return true;
	}

	/**
	 * SetFav flips the flag, saves it with updateFavoriteTarget and swaps the star to match the
	 * new state. Unknown items return false so the framework can handle them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.SetFav:
				target.setFavorite(!target.isFavorite());
				Wallet.db.updateFavoriteTarget(target);
				if (target.isFavorite()) {
					item.setIcon(getResources().getDrawable(android.R.drawable.btn_star_big_on));
				} else {
					item.setIcon(getResources().getDrawable(android.R.drawable.btn_star_big_off));
				}
				return true;	
			case R.id.Edit:
				edit();
				return true;
			case R.id.ExportImage:
				exportImage();
				return true;
			case R.id.ExportBackImage:
				exportBackImage();
				return true;
		}
		return false;
	}
	
	public void onDestroy() {
        Log.i(TAG,"DESTROY");
        super.onDestroy();
        if (mReceiver!=null) unregisterReceiver(mReceiver);
        mReceiver = null;
	}	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);        	

		// The results of the login started in onResume (LOCK) and of LOGIN are ignored.
		// Any other child that returns 100001 has that code passed up, and this screen closes.
		if (requestCode == Wallet.LOCK || requestCode == Wallet.LOGIN) { 
			//Nothing
		} else {
			if (resultCode == 100001) {
				setResult(100001, new Intent());
				Log.e(TAG,"DETECTED END");
				finish();
			}
		}
	}	 	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}	
	
	/**
	 * The screen on/off receiver is registered first, so it is registered even when the target
	 * lookup fails and the activity finishes; onDestroy still unregisters it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
	    final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    filter.addAction(Intent.ACTION_SCREEN_OFF);

	    mReceiver = new ScreenReceiver();
	    registerReceiver(mReceiver, filter);			
		
		// Both extras default to -1 when they are missing.
		int targetid = getIntent().getIntExtra("target", -1);
		originalposition = getIntent().getIntExtra("position", -1);
		
		target = Wallet.getTarget(targetid,false);
		// With no target there is nothing to show: result code 0 is set and onCreate returns
		// before the list is built.
		if (target==null) {
			setResult(0, new Intent());
			finish();
			return;
		}
		Wallet.db.updateLastAccessTarget(target);

		if (target.getFields()!=null) {
			int index = 0;
			// Walks the fields from last to first, so remove(i) never shifts an index still to be
			// visited. Ids are given by this walk before pruning: with three fields, the last gets
			// id 1 and the first gets id 3, and removed fields still use up an id, so the kept ids
			// can have gaps.
			for (int i=target.getFields().size()-1;i>=0;i--) {
				TargetField x = target.getFields().get(i);
				index++;				
				x.setId(index);
				// a separator is kept even without a value
				if ((x.getValue()!=null && x.getValue().length()>0) || x.getType()==Wallet.TYPE_SEPARATOR) {
				} else {
					//Remove this field
					target.getFields().remove(i);
				}
			}
		}		
		
		
		setTitle(getResources().getString(R.string.app_name)+" - "+target.getName());
		
		final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
		ListView listView = (ListView)findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position,long id) {
				// Positions 0 and 1 are the picture rows; any other position maps to field
				// position-2.
				if (position==0) {
					//Its the PICTURE 
					seeImage();
				} else if (position==1) {
					//Its the BACK PICTURE 
					seeBackImage();
				} else {
					TargetField x = target.getFields().get(position-2);
					switch(x.getType()) {
						case Wallet.TYPE_URL:
						{
							String link = x.getValue();
							if (!link.startsWith("http://") && !link.startsWith("https://")) {
								link = "http://"+link;
							}
							Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
							startActivity(browser);
							break;
						}
						case Wallet.TYPE_PHONE_NUMBER:
						{
							String phone = x.getValue();
							// ACTION_DIAL only opens the dialer with the number filled in; it does
							// not place the call.
							Intent dialer = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
							startActivity(dialer);
							break;
						}
						case Wallet.TYPE_IMAGE:
						{
							// Opens full screen only if getView has already cached this field's
							// bitmap.
							seeImageField(x);				
							break;
						}
						case Wallet.TYPE_PASSWORD:
						{
							ViewHolder vh = (ViewHolder)v.getTag();
							// Each tap flips the field's reveal state. Hiding the value again also
							// copies it to the clipboard.
							vh.viewPassword = !vh.viewPassword;
							// Stored by id so that getView can restore the state when the row is
							// redrawn or its view is recycled.
							shown.put(""+x.getId(), vh.viewPassword);
							if (vh.viewPassword) {
								vh.valueView.setText(x.getValue());
							} else {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
								clipboard.setText(x.getValue());
								Toast toast = Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.valueHasBeenCopyToclipboard), x.getName()), Toast.LENGTH_LONG);
								toast.show();			
								vh.valueView.setText(getResources().getString(R.string.clickToSee));
								vh.valueView.setTextColor(Color.RED);
							}							
							break;
						}
						case Wallet.TYPE_SEPARATOR: break;
						// Every other field type copies its value to the clipboard and shows a
						// toast naming the field.
						default:
						{
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
							clipboard.setText(x.getValue());
							Toast toast = Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.valueHasBeenCopyToclipboard), x.getName()), Toast.LENGTH_LONG);
							toast.show();																	
						}
					}
				}				
			}
		});
		// When an item is long selected...
		listView.setLongClickable(true);
		// A long press offers View (id 1) and Edit (id 2), which onContextItemSelected handles.
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					menu.add(0, 1, 0, getResources().getString(R.string.View));
					menu.add(0, 2, 1, getResources().getString(R.string.Edit));
				}
		});
		
		// getCount is the field count plus 2, so an empty field list still gives the two picture
		// rows.
		listView.setAdapter(new BaseAdapter() {

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				View view;
				
				
				// The view type decides which layout a new view is built from. A recycled view is
				// reused as it is, because ListView only passes back a convertView of the same
				// type.
				int type= getItemViewType(position);
				if (convertView == null) {
					
					holder = new ViewHolder();
					switch(type) {
						case Wallet.TYPE_IMAGE: 
						{
							view = mInflater.inflate(R.layout.viewimagefield, null);
							holder.imageView = (ImageView)view.findViewById(R.id.valueImageField);													
							break;
						}
						case Wallet.TYPE_SEPARATOR: 
						{
							view = mInflater.inflate(R.layout.viewseparatorfield, null);
							holder.labelView = (TextView)view.findViewById(R.id.labelTextField);
							break;
						}
						case Wallet.TYPE_PASSWORD: 
						{
							view = mInflater.inflate(R.layout.viewpasswordfield, null);
							holder.labelView = (TextView)view.findViewById(R.id.labelTextField);
							holder.valueView = (TextView)view.findViewById(R.id.valueTextField);
							holder.viewPassword = false;
							break;
						}
						default: 
						{
							view = mInflater.inflate(R.layout.viewtextfield, null);						
							holder.labelView = (TextView)view.findViewById(R.id.labelTextField);
							holder.valueView = (TextView)view.findViewById(R.id.valueTextField);
							
							break;
						}
					}					
					// The holder travels with the view, so recycled rows skip the findViewById
					// lookups.
					view.setTag(holder);							
				} else {
					holder = (ViewHolder) convertView.getTag();
					view = convertView;
				}				
				// Rows 0 and 1 are built with the image layout (TYPE_IMAGE), so holder.imageView is
				// set.
				if (position==0) {
					if (target.getPicture()!=null) {
						int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
						// Scaled to the screen width, with height width*5398/8660 in integer
						// arithmetic; for example, 1080 px wide gives 673 px high. A new scaled
						// bitmap is made on each getView call.
						Bitmap picture = Bitmap.createScaledBitmap(target.getPicture(), screenWidth, (screenWidth *5398) / 8660,true);
						holder.imageView.setImageBitmap(picture);
						holder.imageView.setVisibility(View.VISIBLE);							
					} else {
						// With no picture, the image view collapses and takes no space in the row.
						holder.imageView.setVisibility(View.GONE);
					}
				} else if (position==1) {
					if (target.getPictureBack()!=null) {
						int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
						Bitmap pictureback = Bitmap.createScaledBitmap(target.getPictureBack(), screenWidth, (screenWidth *5398) / 8660,true);
						holder.imageView.setImageBitmap(pictureback);
						holder.imageView.setVisibility(View.VISIBLE);							
					} else {
						holder.imageView.setVisibility(View.GONE);
					}					
				} else {
					TargetField x = target.getFields().get(position-2);
					switch(type) {
						case Wallet.TYPE_IMAGE:
						{
							// Each image field is decoded once through Wallet.loadImageFrom and
							// cached by field id. Later redraws reuse the cached bitmap but still
							// rescale it.
							Bitmap image = images.get(""+x.getId());
							if (image==null) {								
								image = Wallet.loadImageFrom(x.getValue());	
								images.put(""+x.getId(), image);
							}
							int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
							Bitmap viewimage = Bitmap.createScaledBitmap(image, screenWidth, (screenWidth *5398) / 8660,true);
							holder.imageView.setImageBitmap(viewimage);
							break;
						}
						case Wallet.TYPE_SEPARATOR:
						{
							holder.labelView.setText(x.getName());		
							break;
						}
						case Wallet.TYPE_PASSWORD:
						{
							holder.labelView.setText(x.getName());	
							// The value is shown in clear only if shown holds TRUE for this id. A
							// missing entry counts as hidden, so every field starts hidden, and a
							// recycled holder's old flag is always overwritten.
							holder.viewPassword = Boolean.TRUE.equals(shown.get(""+x.getId()));
							if (holder.viewPassword) {
								holder.valueView.setText(x.getValue());
								holder.valueView.setTextColor(Color.WHITE);
							} else {
								holder.valueView.setText(getResources().getString(R.string.clickToSee));
								holder.valueView.setTextColor(Color.RED);
							}
							break;
						}
						case Wallet.TYPE_URL:
						{
							holder.labelView.setText(x.getName());
							// The value is wrapped in an anchor and rendered through
							// Html.fromHtml, so it appears as link-styled text; the browser is
							// opened by the item click handler.
							String anchor = "<A href=\""+x.getValue()+"\">"+x.getValue()+"</A>";
							holder.valueView.setText(Html.fromHtml(anchor));	
							break;
						}	
						default:
						{
							holder.labelView.setText(x.getName());
							holder.valueView.setText(x.getValue());	
							break;	
						}
					}					
				}				
				return view;
			}

			// For field rows, the field's own type serves directly as the view-type id.
			public int getItemViewType(int position) {	
				// the first two rows are the front and back pictures
				if (position < 2) {
					return Wallet.TYPE_IMAGE;
				}				
				return target.getFields().get(position-2).getType();							
			}

			// The picture rows get the fixed ids -100 and -200. These cannot clash with field ids,
			// which start at 1.
			public long getItemId(int position) {
				if (position == 0) return -100;
				if (position == 1) return -200;
				return target.getFields().get(position-2).getId();
			}

			// For field rows, the field's id is returned, not the field object.
			public Object getItem(int position) {
				if (position == 0) return target.getPicture();
				if (position == 1) return target.getPictureBack();
				return target.getFields().get(position-2).getId();
			}

			public int getCount() {
				return target.getFields().size()+2;
			}

			// ListView expects every value from getItemViewType to lie from 0 to 8.
			public int getViewTypeCount() {
				return 9;
			}						
		});
	}
	/**
	 * The bitmap reaches FullScreenImage through the static Wallet.TMP_IMG, not through the
	 * intent. The "type" extra tells it which image this is: "face", "back" or a field id.
	 */
	private void seeImage() {
		Intent intent = new Intent(this,FullScreenImage.class);
		intent.putExtra("targetId", target.getId());
		intent.putExtra("type", "face");
		Wallet.TMP_IMG = target.getPicture();
		startActivity(intent);		
	}	
	private void seeBackImage() {
		Intent intent = new Intent(this,FullScreenImage.class);
		intent.putExtra("targetId", target.getId());
		intent.putExtra("type", "back");
		Wallet.TMP_IMG = target.getPictureBack();
		startActivity(intent);		
	}	
	/**
	 * Does nothing when the field's bitmap has not been cached yet.
	 */
	private void seeImageField(TargetField x) {
		Bitmap image = images.get(""+x.getId());
		if (image!=null) {
			Intent intent = new Intent(this,FullScreenImage.class);
			intent.putExtra("targetId", target.getId());
			intent.putExtra("type", x.getId());
			Wallet.TMP_IMG = image;
			startActivity(intent);
		}
	}	
	/**
	 * View replays the row's normal click through the list's own listener, using the long-pressed
	 * row's view, position and id. Edit leaves the screen in the same way as the menu's Edit item.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case 1:
			ListView listView = (ListView) findViewById(R.id.ListView01);
			listView.getOnItemClickListener().onItemClick(listView, info.targetView, info.position, info.id);
			return true;
		case 2:
			edit();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Returns result code 3 with the original target id and list position to the calling activity,
	 * then closes this screen.
	 */
	private void edit() {
		Intent intent = new Intent();		
		intent.putExtra("target", getIntent().getIntExtra("target", -1));
		intent.putExtra("position", originalposition);		
		setResult(3, intent);
		finish();
	}	
	/**
	 * Writes the front picture to a wallet folder on external storage. The file name is the target
	 * name, trimmed, with spaces turned into underscores: " My Card " becomes My_Card, plus .png
	 * when the format is PNG and .jpg otherwise. An existing file with that name is overwritten,
	 * and nothing is written when there is no picture. Any failure is only logged. The
	 * ACTION_MEDIA_MOUNTED broadcast names the folder afterwards.
	 */
	private void exportImage() {	
		String name = target.getName().trim().replace(" ", "_");
		name += (Wallet.EXTERNAL_IMAGE_FORMAT==Bitmap.CompressFormat.PNG?".png":".jpg");
		String root = Environment.getExternalStorageDirectory().toString();
		
		String path = root+"/wallet";
		String file = path + "/" + name;
		try {
			File myDir = new File(path);    
			if(!myDir.exists()) myDir.mkdirs();

			if (target.getPicture()!=null) {
				FileOutputStream out = new FileOutputStream(file);
				target.getPicture().compress(Wallet.EXTERNAL_IMAGE_FORMAT, Wallet.EXTERNAL_IMAGE_QUALITY, out);
				out.close();
				Toast toast = Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.imageHasBeenSaved), file), Toast.LENGTH_LONG);
				toast.show();
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory().toString()+"/wallet")));
			}
		} catch (Exception se) {
			Log.e(TAG,"exportImage",se);
		}
	}
	
	/**
	 * Follows the same steps as exportImage, but the name comes from the field and the bitmap only
	 * from the images cache, so a field that has never been drawn saves nothing.
	 */
	private void exportImageField(TargetField field) {	
		String name = field.getName().trim().replace(" ", "_");
		name += (Wallet.EXTERNAL_IMAGE_FORMAT==Bitmap.CompressFormat.PNG?".png":".jpg");
		String root = Environment.getExternalStorageDirectory().toString();
		
		String path = root+"/wallet";
		String file = path + "/" + name;
		try {
			File myDir = new File(path);    
			if(!myDir.exists()) myDir.mkdirs();

			Bitmap image = images.get(""+field.getId());
			if (image!=null) {
				FileOutputStream out = new FileOutputStream(file);
				image.compress(Wallet.EXTERNAL_IMAGE_FORMAT, Wallet.EXTERNAL_IMAGE_QUALITY, out);
				out.close();
				Toast toast = Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.imageHasBeenSaved), file), Toast.LENGTH_LONG);
				toast.show();
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory().toString()+"/wallet")));
			}
		} catch (Exception se) {
			Log.e(TAG,"exportImageField",se);
		}
	}	
	
	/**
	 * Appends _back before the extension, for example My_Card_back.jpg, so the back picture gets a
	 * different file from the front export.
	 */
	private void exportBackImage() {	
		String name = target.getName().trim().replace(" ", "_")+"_back";
		name += (Wallet.EXTERNAL_IMAGE_FORMAT==Bitmap.CompressFormat.PNG?".png":".jpg");
		String root = Environment.getExternalStorageDirectory().toString();
		
		String path = root+"/wallet";
		String file = path + "/" + name;
		try {
			File myDir = new File(path);    
			if(!myDir.exists()) myDir.mkdirs();

			if (target.getPictureBack()!=null) {
				FileOutputStream out = new FileOutputStream(file);
				target.getPictureBack().compress(Wallet.EXTERNAL_IMAGE_FORMAT, Wallet.EXTERNAL_IMAGE_QUALITY, out);
				out.close();
				Toast toast = Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.imageHasBeenSaved), file), Toast.LENGTH_LONG);
				toast.show();
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory().toString()+"/wallet")));
			}
		} catch (Exception se) {
			Log.e(TAG,"exportBackImage",se);
		}
	}	
	
	protected void onResume() {
		super.onResume();
        Log.i(TAG,"RESUME WALLET");   			
		// When ScreenReceiver.get() is false and no login screen is showing, login is started with
		// request LOCK. onActivityResult ignores its result.
		if (!ScreenReceiver.get()) {
			// Login.isVisible keeps a second login screen from being started on top of one already
			// showing.
			if (!Login.isVisible) {
		        Log.i(TAG,"THROW LOGIN");
				Intent intent = new Intent(this,Login.class);
				intent.putExtra("requestCode", Wallet.LOCK);
				try {
					// A failure to launch is only logged, and this screen stays visible.
					startActivityForResult(intent, Wallet.LOCK);
				} catch (Exception e) {
					Log.e(TAG,"resume",e);
				}
			}
		}
	}		
}
