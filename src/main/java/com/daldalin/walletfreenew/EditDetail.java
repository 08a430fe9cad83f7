/*
 * Edits one wallet entry: its name, group, entry type, face and back pictures, and an ordered list
 * of typed fields. onCreate loads the entry from Wallet, or builds a new one from the first type's
 * template. It gives every field a session id and adds one row view per field to the container.
 * Later lookups find a row by tag, using a prefix plus the field id, or by its index, which
 * matches the field's index in the list. Text watchers write edits straight into the TargetField
 * objects and set dirty flags, while field pictures wait in a bitmap map until save() encodes them
 * as text. Pictures come back through onActivityResult, where the request code tells face, back
 * and per-field images apart.
 */
package com.daldalin.walletfreenew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EditDetail extends Activity implements TextWatcher, AdapterView.OnItemSelectedListener{
	private static final String TAG = "EditDetail";

	/**
	 * Holds one row per field in the same order as target.getFields(); moving, deleting and
	 * rebuilding rows use the list index as the child index, so the two must change together.
	 */
	LinearLayout container;
	
	private Target target = null;
	/**
	 * Index into Wallet.types of the entry type now shown in the spinner; the spinner listener
	 * compares against it so that reselecting the same position does nothing.
	 */
	private int previousType = -1;
	private EditText name;
	private EditText group;
	private ImageView imageView;
	private ImageView imageViewBack;
	private Spinner types;
	private boolean isNew;
	/**
	 * Taken from the "position" extra and handed back unchanged in the result intent of save and
	 * delete.
	 */
	private int originalposition;
	/**
	 * Counter for session field ids: each field gets ++lastFieldId, so ids start at 1 and are not
	 * reused while this activity lives, even after deletions. The id appears in view tags, image
	 * map keys, context menu ids and request codes.
	 */
	private int lastFieldId = 0;
	/**
	 * Set when the face picture is replaced or removed; save() then clears the small picture of an
	 * existing entry, and onBackPressed asks before discarding.
	 */
	private boolean imageHasBeenChanged = false;
	private boolean imageBackHasBeenChanged = false;
	private String[] typeNames;
	private boolean typeHasBeenChanged = false;
	private boolean fieldsHasChanged = false;
	private LayoutInflater mInflater;
	/**
	 * General dirty flag, set by label and value edits, field additions and field image changes;
	 * onBackPressed reads it.
	 */
	private boolean changed = false;
	private boolean onLeft= true;
	
	
	/**
	 * Bitmaps for image fields (TYPE_IMAGE), keyed by the field id as a string. save() sets each image
	 * field's value from this map, so a field with no entry is saved with a null value.
	 */
	private Hashtable<String, Bitmap> images = new Hashtable<String, Bitmap>();
	private BroadcastReceiver mReceiver = null;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Delete item is hidden for a new entry, which has nothing stored yet.
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.editdetailmenu, menu);
		if (isNew) {
			menu.findItem(R.id.Delete).setVisible(false);
		} 
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.AddField:
			addField();
			return true;
		case R.id.Save:
			save();
			return true;
		case R.id.Delete:
			delete();
			return true;
		case R.id.ChangeFaceImage:
			selectImage();
			return true;
		case R.id.ChangeBackImage:
			selectBackImage();
			return true;
		case R.id.EditFields:
			// Action mode starts only when none is running and at least one field exists.
			// currentField falls back to the first field so that the action items always have a
			// field to act on.
			if(mActionMode==null){
				if (target.getFields().size()>0){
					mActionMode=this.startActionMode(mActionModeCallback);
					if(currentField==null && target.getFields().size()>0){
						currentField = target.getFields().get(0);
					}
				}
			}		
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onDestroy (){
		Log.d(TAG,"DESTROY");
		// The receiver is unregistered once and the reference cleared, so it cannot be
		// unregistered a second time.
		super.onDestroy();
		if (mReceiver != null){
			unregisterReceiver(mReceiver);
		}
		mReceiver=null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editdetail);
		
		// Screen on and off broadcasts go to ScreenReceiver, whose get() onResume checks to decide
		// whether to show the Login lock.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);
		
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A missing or negative "target" extra means a new entry, which takes its group name from
		// the "group" extra.
		int _id = getIntent().getIntExtra("target", -1);
		originalposition = getIntent().getIntExtra("position", -1);
		isNew = _id < 0;
		if (isNew) {
			target = new Target();
			String groupName = getIntent().getStringExtra("group");
			target.setGroupName(groupName);
		} else {
			target = Wallet.getTarget(_id, true);
			setTitle(getResources().getString(R.string.app_name)+" - "+target.getName());
		}

		container = (LinearLayout) findViewById(R.id.listOfFieldValues);

		// Defaults to type 0. A new entry always uses the first type's template; an existing entry
		// uses the first type whose name matches its type ignoring case, or stays at 0 if none
		// matches.
		previousType = 0;
		if (!isNew) {
			for (int i = 0; i < Wallet.types.size(); i++) {
				if (Wallet.types.get(i).getName().equalsIgnoreCase(target.getType())) {
					previousType = i;
					break;
				}
			}
			// Template fields the entry lacks, as judged by existField, are appended as copies of
			// name, type, encrypted flag and order, without any value.
			List<TargetField> fields = Wallet.types.get(previousType).getFields();
			for (int i = 0; i < fields.size(); i++) {
				TargetField f = fields.get(i);
				if (!target.existField(f)) {
					TargetField atf = new TargetField(f.getName(), f.getType(), f.isEncrypted(), f.getOrder());
					target.getFields().add(atf);
				}
			}
		} else {
			target.setFields(new ArrayList<TargetField>());
			List<TargetField> fields = Wallet.types.get(previousType).getFields();
			for (int i = 0; i < fields.size(); i++) {
				TargetField f = fields.get(i);
				target.getFields().add(new TargetField(f.getName(), f.getType(), f.isEncrypted(), f.getOrder()));
			}
		}

		if (target.getFields() != null) {

			// Every field is renumbered here in list order, so ids run 1..n whatever they were
			// before.
			for (int i = 0; i < target.getFields().size(); i++) {
				TargetField ft = target.getFields().get(i);
				ft.setId(++lastFieldId);
				// An image field keeps its picture as stored text. It is decoded once into a
				// bitmap; if decoding returns null there is no map entry, and save() will write a
				// null value for that field.
				if (ft.getType()==Wallet.TYPE_IMAGE && ft.getValue()!=null && ft.getValue().length()>0  ){
					Bitmap b = Wallet.loadImageFrom(ft.getValue());
					if (b!=null){
						images.put(""+ft.getId(), b);
					}
				}
			}
		}

		name 	= (EditText)findViewById(R.id.cardNameEdit);
		group 	= (EditText)findViewById(R.id.groupNameEdit);

		types 	= (Spinner)findViewById(R.id.listoftypes);
		
		imageView = (ImageView)findViewById(R.id.valueImageField);
		imageViewBack = (ImageView)findViewById(R.id.valueImageBackField);
		
		// The string tags let onCreateContextMenu tell the two entry pictures apart from field
		// image views, whose tag is the TargetField itself.
		imageView.setTag("FACE");
		imageViewBack.setTag("BACK");
		registerForContextMenu(imageView);
		registerForContextMenu(imageViewBack);
		
		// The image buttons do not pick a picture directly; they open the context menu of the
		// matching picture.
		ImageButton imgButton = (ImageButton)findViewById(R.id.buttonImageF);
		imgButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickImage(target,imageView);
			}	
		});
		
		imgButton = (ImageButton)findViewById(R.id.buttonImageB);
		imgButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickImage(target,imageViewBack);
			}	
		});
		// The position of a name in this list becomes the field type code in changeType, and
		// field.getType() selects the checked item, so the order follows the type codes.
		List<String> listoftype = new ArrayList<String>();
		listoftype.add(getResources().getString(R.string.string_type));
		listoftype.add(getResources().getString(R.string.number_type));
		listoftype.add(getResources().getString(R.string.date_type));
		listoftype.add(getResources().getString(R.string.text_type));
		listoftype.add(getResources().getString(R.string.url_type));
		listoftype.add(getResources().getString(R.string.phone_number_type));
		listoftype.add(getResources().getString(R.string.password_type));
		listoftype.add(getResources().getString(R.string.image_type));
		listoftype.add(getResources().getString(R.string.separator_type));
		typeNames = listoftype.toArray(new String[listoftype.size()]);

		// The spinner lists entry type names from Wallet.types, so a spinner position is also an
		// index into Wallet.types.
		listoftype = new ArrayList<String>();

		for (Target t:Wallet.types){
			listoftype.add(t.getName());
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, listoftype);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		types.setAdapter(adapter);
		// Selection is set before the listener is attached; any later callback for this same
		// position matches previousType and is ignored.
		types.setSelection(previousType);

		types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A real change of entry type reshapes the field list through changeType(int) and
				// only then records the new position.
				if (previousType != position) {
					changeType(position);
					previousType = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		if (target.getPicture() !=null){
			// Both limits use the larger of BIG_HEIGH and BIG_WIDTH, so the picture is bounded by
			// a square of that side.
			imageView.setMaxHeight(Math.max(Wallet.BIG_HEIGH, Wallet.BIG_WIDTH));
			imageView.setMaxWidth(Math.max(Wallet.BIG_HEIGH, Wallet.BIG_WIDTH));
			imageView.setImageBitmap(target.getPicture());
		}
		if (target.getPictureBack() !=null){
			imageViewBack.setMaxHeight(Math.max(Wallet.BIG_HEIGH, Wallet.BIG_WIDTH));
			imageViewBack.setMaxWidth(Math.max(Wallet.BIG_HEIGH, Wallet.BIG_WIDTH));
			imageViewBack.setImageBitmap(target.getPictureBack());
		}
		name.setText(target.getName());
		group.setText(target.getGroupName());

		showFields();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		// Menu item ids: 1 and 2 change the face and back picture, 3 and 4 delete them. A field
		// image uses 100000 + id*10 + action, where action is 0 to change and 1 to delete; field
		// id 7 gives 100070 and 100071.
		Object o = v.getTag();
		
		if (o instanceof String){
			if (((String)o).equals("FACE")){
				menu.add(0,1,0,getResources().getString(R.string.changePicture));
				menu.add(0,3,1,getResources().getString(R.string.deletePicture));
			} else {
				menu.add(0,2,0,getResources().getString(R.string.changePicture));
				menu.add(0,4,1,getResources().getString(R.string.deletePicture));
			}
		} else if (o instanceof TargetField){
			TargetField tf = (TargetField)o;
			menu.add(0,tf.getId()*10+100000,0,getResources().getString(R.string.changePicture));
			menu.add(0,tf.getId()*10+100000+1,1,getResources().getString(R.string.deletePicture));
			
		}
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item){
		switch (item.getItemId()){
		case 1:
			selectImage();
			break;
		case 2:
			selectBackImage();
			break;
		case 3:
			target.setImage(null);
			imageHasBeenChanged = true;
			imageView.setImageBitmap(Wallet.EMPTY_FACE);
			break;
		case 4:
			target.setImageBack(null);
			imageBackHasBeenChanged = true;
			imageViewBack.setImageBitmap(Wallet.EMPTY_BACK_FACE);
			break;
		default:
			// field image items: 100000 + field id * 10 + action
			int id = (item.getItemId()-100000);
			if (id > 0){
				int field = id/10;
				int action = id%10;
				if (target.getFields() != null) {
					int i=0;
					TargetField tfe=null;
					// When no field has that id, the loop ends with i equal to the list size, and
					// the check below skips the action.
					for (; i<target.getFields().size();i++){
						tfe = target.getFields().get(i);
						if (tfe.getId() == field){
							break;
						}
					}
					if (i < target.getFields().size()){
						if (action == 0){
							selectFieldImage(tfe,i);
						} else if (action == 1){
							deleteFieldImage(tfe,i);
						}
					}
				}

			}
			break;
		}
		return true;
	}
	
	private void selectFieldImage(TargetField tfe, int i) {
		// The entry is marked changed before any picture comes back, so cancelling the picker
		// still makes Back ask for confirmation.
		changed = true;
		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    final Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

	    final Intent chooserIntent = Intent.createChooser(galleryIntent, getResources().getString(R.string.SelectPictureOrCamera));

	    // Add the camera options.
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

	    // The request code is SELECT_IMAGE_FIELD plus the field id. onActivityResult treats any
	    // code above SELECT_IMAGE_FIELD as a field image and subtracts it to get the id.
	    startActivityForResult(chooserIntent, Wallet.SELECT_IMAGE_FIELD+tfe.getId());
	}
	
	private void deleteFieldImage(TargetField tfe, int i) {
		// Removing the map entry is what makes save() store a null value for this field. The row
		// at index i must be this field's row, because only its placeholder picture is updated.
		changed = true;
		images.remove(""+tfe.getId());
		View v = container.getChildAt(i);
		ImageView iv = (ImageView)v.findViewById(R.id.imageView1);
		iv.setImageBitmap(Wallet.other);
	}

	/**
	 * Edits go straight into the TargetField held by target, so they exist before save(); leaving
	 * through Back with confirmation calls Wallet.clearTarget.
	 */
	private void changedValue (TargetField f, String val){
		Log.d(TAG,"change value "+f.getName());
		changed = true;
		f.setValue(val);
	}
	private void changedLabel (TargetField f, String val){
		Log.d(TAG,"change label "+f.getName()+" "+val);
		changed = true;
		f.setName(val);
	}
	/**
	 * A new field goes at the end of both the list and the container, and focus moves to its label
	 * so the user can name it at once.
	 */
	private void addField() {
		changed = true;
		TargetField f = new TargetField();
		f.setId(++lastFieldId);
		target.getFields().add(f);
		addField(f,-1);
		TextView tv = getTextField(f);
		tv.requestFocus();
	}

	private Button getTypeButton(TargetField f){
		// The row lookups use tags set in addField: B_ for the type button, T_ for the label, V_
		// for the value and I_ for the image, each followed by the field id. A lookup returns null
		// when the row has no such view, for example V_ on a separator.
		return (Button)container.findViewWithTag("B_"+f.getId());
	}
	
	private TextView getTextField(TargetField f){
		return (TextView)container.findViewWithTag("T_"+f.getId());
	}
	
	private TextView getValue(TargetField f){
		return (TextView)container.findViewWithTag("V_"+f.getId());
	}
	private ImageView getImageValue(TargetField f){
		return (ImageView)container.findViewWithTag("I_"+f.getId());
	}
	/**
	 * Builds one row whose layout depends on the field type. A negative pos appends the row;
	 * otherwise the row at pos is replaced, which changeType uses to rebuild a row in place after
	 * its type changes.
	 */
	private void addField(final TargetField field, int pos) {
		View v = null;
		if (field.getType()==Wallet.TYPE_TEXT){
			v = mInflater.inflate(R.layout.edittextareafield, null);
		} else if (field.getType()==Wallet.TYPE_IMAGE){
			v = mInflater.inflate(R.layout.editimagefield, null);
			((ImageView)v.findViewById(R.id.imageView1)).setTag("I_"+field.getId());
		} else if (field.getType()==Wallet.TYPE_SEPARATOR){
			v = mInflater.inflate(R.layout.editseparatorfield, null);
		} else if (field.getType()==Wallet.TYPE_PASSWORD){
			v = mInflater.inflate(R.layout.editpasswordfield, null);
		}else {
			v = mInflater.inflate(R.layout.edittextfield, null);
		}

		ImageButton delButton = (ImageButton)v.findViewById(R.id.buttonDel);
		final Button tButton  = (Button)v.findViewById(R.id.buttonType);

		
		v.setTag("C_"+field.getId()); /// Panel with information
		delButton.setTag("D_"+field.getId());
		tButton.setTag("B_"+field.getId());
		
		// The button label is the single character of Wallet.ALL_TYPES at the field's type index.
		tButton.setText(""+(Wallet.ALL_TYPES.charAt(field.getType())));

		tButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				changeType (field, tButton);
			}
		});

		delButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The delete button does not delete anything itself; it opens the field action
				// mode for this row, and does nothing while another action mode is running.
				if (mActionMode != null){
					return;
				}
				currentField = field;
				mActionMode=startActionMode(mActionModeCallback);
				getTextField(field).requestFocus();
			}
		});
		TextView tv = (TextView)v.findViewById(R.id.labelTextFieldEdit);
		tv.setText(field.getName());
		tv.setTag("T_"+field.getId());
		
		// Whichever label last gained or lost focus becomes currentField, which the action mode
		// items then act on.
		tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				currentField = field;
			}
		});
		
		// vl stays null for image and separator rows, so those rows get no V_ tag and no value
		// watcher.
		TextView vl = null; 
		switch (field.getType()) {
		case Wallet.TYPE_INTEGER:
			vl = (TextView)v.findViewById(R.id.valueTextFieldEdit);
			vl.setText(field.getValue());
			vl.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case Wallet.TYPE_DATE:
			vl = (TextView)v.findViewById(R.id.valueTextFieldEdit);
			vl.setText(field.getValue());
			vl.setInputType(InputType.TYPE_CLASS_DATETIME);
			break;
		case Wallet.TYPE_URL:
			vl = (TextView)v.findViewById(R.id.valueTextFieldEdit);
			vl.setText(field.getValue());
			vl.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			break;
		case Wallet.TYPE_PHONE_NUMBER:
			vl = (TextView)v.findViewById(R.id.valueTextFieldEdit);
			vl.setText(field.getValue());
			vl.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case Wallet.TYPE_PASSWORD:
			// The password row sets no input type here and keeps whatever its layout defines.
			vl = (TextView)v.findViewById(R.id.valueTextFieldEdit);
			vl.setText(field.getValue());
			break;
		case Wallet.TYPE_IMAGE:
			ImageView vi = (ImageView)v.findViewById(R.id.imageView1);
			// Tagging the view with the field object makes onCreateContextMenu build the
			// field-specific change and delete items.
			vi.setTag(field);
			registerForContextMenu(vi);
			Bitmap b = images.get(""+field.getId());
			if (b==null){
				vi.setImageBitmap(Wallet.other);
			} else {
				vi.setImageBitmap(b);
			}
			break;
		case Wallet.TYPE_SEPARATOR: // no value
			break;
		default:
			vl = (TextView)v.findViewById(R.id.valueTextFieldEdit);
			vl.setText(field.getValue());
			break;
		}
		// Watchers are attached after setText, so filling in the stored label and value does not
		// mark the entry as changed.
		tv.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				changedLabel (field, s.toString());
			}
		});
		if (vl !=null){
			vl.setTag("V_"+field.getId());
			vl.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					changedValue (field, s.toString());
				}
			});
		}
		if (pos < 0){
			container.addView(v);
		} else {
			// Removing and re-adding at the same index keeps the container order aligned with the
			// field list.
			container.removeViewAt(pos);
			container.addView(v,pos);
		}
	}

	/**
	 * Both onClickImage overloads only open the context menu of the given view; the actual choice
	 * is made in onContextItemSelected.
	 */
	private void onClickImage (Target t, ImageView iv){
		
		Log.d(TAG,"Changing image "+t.getName());
		openContextMenu(iv);
		
	}
	
	/**
	 * The dialog writes the generated password into vl and into the field.
	 */
	private void onClickPassword (TargetField f, TextView vl){
		
		Log.d(TAG,"Changing paswword "+f.getName());
		new PasswordDialog(this, f,vl).show();
		
	}
	
	private void onClickImage (TargetField f, ImageView iv){
		
		Log.d(TAG,"Changing image "+f.getName());
		openContextMenu(iv);
		
	}
	
	private void changeType(final TargetField field, final Button tButton) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.selectType));
		// The current type is the pre-checked item; picking any item applies it and closes the
		// dialog.
		builder.setSingleChoiceItems(typeNames, field.getType(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface di, int n) {
				changeType(field, n, tButton);
				di.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * The field object is found by reference, not by id. Its cached bitmap is dropped, so changing
	 * an image field to another type and back loses its picture. The row is then rebuilt at the
	 * same index, since the layout depends on the type.
	 */
	private void changeType(TargetField field, int type, Button tButton) {
		field.setType(type);
		images.remove(""+field.getId());
		tButton.setText(""+(Wallet.ALL_TYPES.charAt(field.getType())));
		if (target.getFields() !=null){
			for (int i=0; i < target.getFields().size(); i++){
				if (target.getFields().get(i)==field){
					addField(field,i);
					break;
				}
			}
		}
	}


	private void showFields() {

		// All rows are removed first, so the rebuild matches the field list exactly.
		container.removeAllViews();


		if (target.getFields() != null) {
			for (int i=0; i < target.getFields().size(); i++){
				TargetField tf = target.getFields().get(i);
				addField(tf,-1);
			}
		} 
	}

	/**
	 * Moves a field up by taking out its predecessor and putting it back after the field. With
	 * [A,B,C], moving C (i=2) removes B to give [A,C], then inserts B at 2 to give [A,C,B]; the
	 * row views move the same way. The first field stays put.
	 */
	private void upField(TargetField field) {
		if (target.getFields() != null) {
			for (int i=0; i < target.getFields().size(); i++){
				if (target.getFields().get(i)==field){
					if (i > 0){
						TargetField tf = target.getFields().remove(i-1);
						View v = container.getChildAt(i-1);
						container.removeViewAt(i-1);
						target.getFields().add(i,tf);
						container.addView(v, i);
					}
					break;
				}
			}
		}
	}
	/**
	 * Mirror of upField. With [A,B,C], moving A (i=0) removes B to give [A,C], then inserts B at 0
	 * to give [B,A,C]. The last field stays put.
	 */
	private void downField(TargetField field) {
		if (target.getFields()!=null){
			for (int i=0; i < target.getFields().size(); i++){
				if (target.getFields().get(i)==field){
					if (i < target.getFields().size()-1){
						TargetField tf = target.getFields().remove(i+1);

						View v = container.getChildAt(i+1);
						container.removeViewAt(i+1);
						target.getFields().add(i,tf);
						container.addView(v, i);
					}
					break;
				}
			}
		}
	}
	/**
	 * Removes the field, its row at the same index and any cached bitmap, keeping the list, the
	 * container and the image map consistent.
	 */
	private void deleteField(TargetField field) {
		if (target.getFields()!=null){
			for (int i=0; i < target.getFields().size(); i++){
				if (target.getFields().get(i)==field){
					target.getFields().remove(i);
					container.removeViewAt(i);
					images.remove(""+field.getId());
					break;
				}
			}
		}
	}

	/**
	 * Switching the target type drops fields whose value is empty and that have no chosen picture,
	 * keeps the others, then adds the new type's fields that are not already present. The loop
	 * runs backwards so removing an item does not skip the next one.
	 */
	protected void changeType(int position) {

		// save() reads this flag to clear the small picture of an existing entry that has no main
		// picture.
		typeHasBeenChanged = true;
		List<TargetField> fields = Wallet.types.get(position).getFields();
		if (target.getFields() != null){
			for (int i = target.getFields().size()-1; i>=0; i--) {
				TargetField tf = target.getFields().get(i);
				// A field survives the type switch if it has a non-empty value or a chosen picture
				// in the image map; empty ones are dropped before the new type's fields are added.
				if ((tf.getValue() == null || tf.getValue().length() <= 0) && !images.containsKey(""+tf.getId())) {
					target.getFields().remove(i);
					images.remove(""+tf.getId());
				}
			}
		} 
		if (target.getFields() == null){
				target.setFields(new ArrayList<TargetField>());
		}
		for (int i = 0; i < fields.size(); i++) {
			TargetField f = fields.get(i);
			// Fields that survived keep their ids; added template fields get fresh ids above every
			// id given so far.
			if (!target.existField(f)) {
				TargetField atf = new TargetField(f.getName(), f.getType(), f.isEncrypted(), f.getOrder());
				target.getFields().add(atf);
				atf.setId(++lastFieldId);
			}
		}
		showFields();
	}

	/**
	 * Returns result code 2, not RESULT_OK, with the same "target" and "position" extras that
	 * save() sends.
	 */
	private void reallyDelete() {
		try {
			Intent intent = new Intent();
			intent.putExtra("target", target.getId());
			intent.putExtra("position", originalposition);
			setResult(2, intent);
			finish();
		} catch (Exception e) {
			Log.e(TAG, "rellaydelete", e);
		}
	}

	private void delete() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed without choosing; only the positive button goes on to
		// reallyDelete.
		builder.setMessage(getResources().getString(R.string.askBeforeRemove)).setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.askYes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface di, int which) {
				reallyDelete();
			}
		}).setNegativeButton(getResources().getString(R.string.askNo), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface di, int which) {
				di.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public void onBackPressed() {
		// Any dirty flag makes Back ask first. Confirming calls Wallet.clearTarget before leaving,
		// while declining keeps the editor open.
		if (imageBackHasBeenChanged || imageHasBeenChanged 
		|| typeHasBeenChanged || fieldsHasChanged || changed) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.askBeforeClose)).setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.askYes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int which) {
					Wallet.clearTarget();
					EditDetail.super.onBackPressed();
				}
			}).setNegativeButton(getResources().getString(R.string.askNo), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int which) {
					di.cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			super.onBackPressed();
		}
	}

	protected void save() {
		// The trimmed name must be non-empty; otherwise a toast is shown and nothing is written or
		// returned.
		String nm = name.getText().toString().trim();
		if (nm.length() <= 0) {
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.nameIsRequired), Toast.LENGTH_LONG).show();
			return;
		}
		target.setName(nm);
		target.setGroupName(group.getText().toString());
		int sel = types.getSelectedItemPosition();
		// The entry type is taken from the spinner's current position, which indexes Wallet.types.
		target.setType(Wallet.types.get(sel).getName());
		
		
		if (!isNew && typeHasBeenChanged){
			if (target.getPicture() == null){
				target.setPictureSmall(null);
			}
		}
		if (!isNew && imageHasBeenChanged){
			target.setPictureSmall(null);
		}

		// Order follows list position in steps of 10, so [A,B,C] get 0, 10 and 20. Each image
		// field's value is rebuilt from the map, giving null when there is no bitmap or encoding
		// fails.
		for (int i = target.getFields().size()-1; i>=0; i--){
			TargetField f = target.getFields().get(i);
			f.setOrder(10 * i);
			if (f.getType() == Wallet.TYPE_IMAGE){
				Bitmap bmp = images.get(""+f.getId());
				if (bmp == null){
					f.setValue(null);
				} else {
					f.setValue(storeImageTo(bmp));
				}
			}
		}
		// If Wallet.update throws, the error is only logged and the activity stays open without
		// setting a result.
		try {
			Wallet.update(target, isNew);
			Intent intent = new Intent();
			intent.putExtra("target", target.getId());
			intent.putExtra("position", originalposition);
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			Log.e(TAG,"update", e);
		}
	}

	/**
	 * Compresses the bitmap into the private file TEMP.png, which is overwritten on every call,
	 * then reads it back in chunks of up to 54 bytes. Each chunk is Base64 encoded on its own
	 * line; a full 54-byte chunk gives 72 characters. Returns null on any exception.
	 */
	private String storeImageTo(Bitmap b) {
		try {
			FileOutputStream f = openFileOutput("TEMP.png", Context.MODE_PRIVATE);
			b.compress(Wallet.EXTERNAL_IMAGE_FORMAT, Wallet.EXTERNAL_IMAGE_QUALITY, f);
			f.close();

			InputStream in = new BufferedInputStream(openFileInput("TEMP.png"));
			int count = 0;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final byte[] buffer = new byte[54];

			while ((count = in.read(buffer)) > 0) {
				bout.write((new String(Base64Coder.encode(buffer, 0, count)))
						.getBytes());
				bout.write("\n".getBytes());
			}
			in.close();
			return bout.toString();
		} catch (Exception e) {
			Log.e(TAG,"storeimageto", e);
		}
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for LOCK and LOGIN are ignored.
		if (requestCode == Wallet.LOCK || requestCode == Wallet.LOGIN){
			
		} else {
			// Result code 100001 is passed on to this activity's own caller and ends it too.
			if (resultCode == 100001){
				setResult(100001,new Intent());
				Log.e(TAG,"DETECTED END");
				finish();
			}
			if (resultCode == Activity.RESULT_OK){

				try {
					Bitmap selectedImage;
	
					// The gallery returns a content Uri; with no Uri, the bitmap is read from the
					// "data" extra, where a camera app puts its result.
					final Uri imageUri = data.getData();
					if (imageUri == null){
						selectedImage = (Bitmap) data.getExtras().get("data");
					} else {
						selectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
					}
	
					// Every chosen image is scaled to the internal size. The source bitmap is
					// recycled only when scaling gave a new one.
					Bitmap b = Bitmap.createScaledBitmap(selectedImage, Wallet.INTERNAL_WIDTH, Wallet.INTERNAL_HEIGH,true);

					if (b != selectedImage) selectedImage.recycle();
					if (requestCode == Wallet.SELECT_IMAGE) {
						target.setImage(b);
						imageHasBeenChanged=true;
						imageView.setImageBitmap(b);						
					} else if (requestCode == Wallet.SELECT_BACK_IMAGE) {
						target.setImageBack(b);
						imageBackHasBeenChanged =true;
						imageViewBack.setImageBitmap(b);
					} else if (requestCode > Wallet.SELECT_IMAGE_FIELD){
						int id = requestCode-Wallet.SELECT_IMAGE_FIELD;
						int p=0;
						TargetField tfe=null;
						for (; p<target.getFields().size();p++){
							tfe = target.getFields().get(p);
							if (tfe.getId() == id){
								break;
							}
						}
						if (p < target.getFields().size()){
							changed = true;
							images.put(""+tfe.getId(), b);
							View v = container.getChildAt(p);
							ImageView iv = (ImageView)v.findViewById(R.id.imageView1);
							iv.setImageBitmap(b);
						}					
					}
				} catch (Exception e) {
					Log.e(TAG, "on result activity", e);
				}
			}
		}
	}

	/**
	 * The chooser opens the gallery with the camera as an extra choice; the picture arrives in
	 * onActivityResult under SELECT_IMAGE.
	 */
	private void selectImage() {
		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    final Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

	    final Intent chooserIntent = Intent.createChooser(galleryIntent, getResources().getString(R.string.SelectPictureOrCamera));

	    // Add the camera options.
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
	    startActivityForResult(chooserIntent, Wallet.SELECT_IMAGE);

	}

	/**
	 * Same as selectImage, but the result comes back under SELECT_BACK_IMAGE and goes to the back
	 * picture.
	 */
	private void selectBackImage() {
		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    final Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

	    final Intent chooserIntent = Intent.createChooser(galleryIntent, getResources().getString(R.string.SelectPictureOrCamera));

	    // Add the camera options.
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
		startActivityForResult(chooserIntent, Wallet.SELECT_BACK_IMAGE);
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		changed = true;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		changed = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		changed = true;
	}
	
	
	
	
    /**
     * Contextual action bar for currentField: it changes the type, moves, adds or deletes fields,
     * and manages images and passwords.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
    	
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.targetcontextmenu, menu);
            return true;
        }

        
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    		// Password items appear only for password fields and image items only for image
    		// fields; every other type hides all three.
    		if (currentField !=null){
            	MenuItem mi = menu.findItem(R.id.password_field);
    			MenuItem ci = menu.findItem(R.id.change_image_field);
    			MenuItem di = menu.findItem(R.id.delete_image_field);
            	switch (currentField.getType()){
            	case Wallet.TYPE_PASSWORD:
            		mi.setVisible(true);
            		ci.setVisible(false);
            		di.setVisible(false);
            		break;
            	case Wallet.TYPE_IMAGE:
            		mi.setVisible(false);
            		ci.setVisible(true);
            		di.setVisible(true);
            		break;
            	default:
            		mi.setVisible(false);
            		ci.setVisible(false);
            		di.setVisible(false);
            		break;
            	}
    		}
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.type_field:
                // Type, move and image items keep the mode open so they can be repeated; create
                // and delete close it.
                changeType(currentField,getTypeButton(currentField));
                return true;
            case R.id.up_field:
                upField(currentField);
                return true;
            case R.id.down_field:
                downField(currentField);
                return true;
            case R.id.create_field:
            	addField();
            	mode.finish();
            	return true;
            case R.id.delete_field:
            	deleteField(currentField);
            	mode.finish();
            	return true;
            case R.id.change_image_field:
            	onClickImage(currentField,getImageValue(currentField));
            	return true;
            case R.id.delete_image_field:
            	// The list index of currentField is also its row index in the container.
            	deleteFieldImage(currentField, target.getFields().indexOf(currentField));
            	return true;
            case R.id.password_field:
            	onClickPassword(currentField,getValue(currentField));
            	return true;
            	
            default:
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the reference lets the menu, the delete buttons and EditFields start a new
            // action mode.
            mActionMode = null;
        }
    };
    
    private ActionMode mActionMode = null;
    private TargetField currentField = null;

    
    @Override
	protected void onResume(){
		super.onResume();
		Log.i(TAG,"RESUME WALLET");
		// Starts Login with code LOCK when ScreenReceiver.get() is false and Login is not already
		// showing.
		if (!ScreenReceiver.get() && !Login.isVisible){
			Log.i(TAG,"THROW LOGIN");
			final Intent intent = new Intent(this,Login.class);
			intent.putExtra("requestCode", Wallet.LOCK);
			try {
				// onActivityResult ignores the LOCK result, so returning from Login only brings
				// back the editor.
				startActivityForResult(intent, Wallet.LOCK);
			} catch (Exception e){
				Log.e(TAG,"resume",e);
			}
		}
	}
    
    
    /**
     * Dialog that builds a random password of the chosen length from the selected character groups
     * and writes it into a field's value view.
     */
    public class PasswordDialog extends Dialog implements View.OnClickListener {

		Button okButton, cancelButton;
		TargetField field;
		TextView destination;
		/**
		 * Number of characters to generate; starts at 8 and follows the seek bar.
		 */
		int length=0;
		
		public PasswordDialog(Context c,TargetField field, TextView destination){
			
			
			super(c);
			setTitle(getResources().getString(R.string.app_name));
			setContentView(R.layout.passworddialog);
			okButton = (Button) findViewById(R.id.button1rename);
			okButton.setOnClickListener(this);
			cancelButton = (Button) findViewById(R.id.button2rename);
			cancelButton.setOnClickListener(this);
			
			this.field = field;
			
			SeekBar sb = ((SeekBar)findViewById(R.id.seekBar1));
			length = 8;
			sb.setProgress(length);
			final TextView label = (TextView)findViewById(R.id.textView1);
			label.setText(String.format(getResources().getString(R.string.passwordLength), sb.getProgress()));
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					length = progress;
					label.setText(String.format(getResources().getString(R.string.passwordLength), progress));
				}
			});
			
			((CheckBox)findViewById(R.id.checkBoxLower)).setChecked(true);
			((CheckBox)findViewById(R.id.checkBoxUpper)).setChecked(true);
			((CheckBox)findViewById(R.id.CheckBoxNumber)).setChecked(true);
			this.destination = destination;
		}

		@Override
		public void onClick(View v) {
			
			if (v == cancelButton){
				cancel();
			}
			
			if  (v == okButton){
				// Checked groups are concatenated, so lower case plus digits gives 36 characters,
				// and each position is drawn uniformly from them with SecureRandom. Characters
				// repeated in the custom text are drawn more often.
				String charset = "";
				boolean anyset = false;
				
				if (((CheckBox)findViewById(R.id.checkBoxLower)).isChecked()){
					charset += "abcdefghijklmnopqrstuvwxyz";
					anyset=true;
				}
				if (((CheckBox)findViewById(R.id.checkBoxUpper)).isChecked()){
					charset += "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
					anyset=true;
				}
				if (((CheckBox)findViewById(R.id.CheckBoxNumber)).isChecked()){
					charset += "0123456789";
					anyset = true;
				}
				if (((CheckBox)findViewById(R.id.checkBoxOther)).isChecked()){
					charset += ((TextView)findViewById(R.id.editTextOther)).getText().toString();
					anyset = true;
				}
				// With no group checked, a zero length, or only Other checked with empty text,
				// nothing happens and the dialog stays open.
				if (anyset && length > 0 && charset.length() > 0){
					SecureRandom random = new SecureRandom();
					String password="";
					for (int i=0; i< length; i++){
						int n = random.nextInt(charset.length());
						password += charset.substring(n,n+1);
					}
					// Setting the text fires the value watcher, which stores the value too; the
					// direct changedValue call stores the same password again.
					destination.setText(password);
					changedValue (field,password) ;
					dismiss();
				}
			}
			
		}

	}
}
