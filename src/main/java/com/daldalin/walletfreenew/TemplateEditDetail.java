/*
 * Edits one template: its name, its face picture and an ordered list of labelled, typed fields.
 * The template is then saved through Wallet, reported as deleted, or the edits are discarded.
 * onCreate loads the template by the id in the "target" extra, or builds a new one, and showFields
 * inflates one row per field into container. Rows are found again through tags built from the
 * field id ("V_", "D_", "B_", "T_"). Field actions apply to currentField through a contextual
 * action bar. Three dirty flags decide whether Back asks before closing, and every result intent
 * carries the template id and the caller's list position.
 */
package com.daldalin.walletfreenew;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the TextWatcher of the name EditText; of its callbacks only onTextChanged does anything,
 * and it sets changed.
 */
public class TemplateEditDetail extends Activity implements TextWatcher, AdapterView.OnItemSelectedListener {
	
    /**
     * Holds one inflated row per field in the same order as t.getFields(); upField, downField and
     * deleteField rely on child i being the row of field i.
     */
    LinearLayout container;
    /**
     * True when the "target" extra is absent or negative; it hides Delete, skips clearing the
     * small picture and makes the duplicate check pass -1 as the id.
     */
    private boolean isNew;
    private EditText name;
    /**
     * Template being edited; fields are changed in place and only stored when save calls
     * Wallet.updateTemplate.
     */
    private Target t = null;
    /**
     * One of the three flags onBackPressed checks; set when a picture is picked or deleted.
     */
    private boolean imageHasBeenChanged = false;
    /**
     * Set when a field is added, moved, deleted or given a new type.
     */
    private boolean fieldsHasChanged = false;
    private ImageView imageView;
    /**
     * Name at load time, or "" for a new template; save skips the duplicate lookup when the new
     * name equals it ignoring case.
     */
    private String originalName;
    /**
     * Position passed in by the caller, sent back unchanged in every result intent.
     */
    private int originalposition;
    private static final String TAG = "TemplateEditDetail";
	private LayoutInflater mInflater;
	/**
	 * Type display names; changeType uses the field type as the index into this array, so entry i
	 * names type i.
	 */
	private String [] typeNames;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mReceiver = null;
    private boolean changed = false;
    private boolean onLeft = true;
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.templatecontextmenu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after onCreateActionMode, so false reports that nothing was
            // updated.
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.up_field:
                    // Up, down and type leave the action bar open, so the same field can be moved
                    // several steps in a row.
                    upField(currentField);
                    return true;
                case R.id.down_field:
                	downField(currentField);
                    return true;
                case R.id.delete_field:
                    deleteField(currentField);
                    // Cleared because the field and its row are gone; the next action needs a
                    // field picked again.
                    currentField = null;
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.create_field:
                    addField();
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.type_field:
                    changeType(currentField, getTypeButton(currentField));
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so the row delete buttons and the EditFields item can start a new action
            // mode.
            mActionMode = null;
        }
    };
    private ActionMode mActionMode = null;
    /**
     * Field the action bar works on; set when a label gets or loses focus, when a row's delete
     * button is tapped, or defaulted to the first field.
     */
    private TargetField currentField = null;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = new MenuInflater(this);
    	menuInflater.inflate(R.menu.edittemplatedetailmenu, menu);
    	// A new template has nothing stored yet, so Delete is hidden.
    	if ( this.isNew) {
    		menu.findItem(R.id.Delete).setVisible(false);
    	}
    	return true;
    }
    
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) { 
       	Object obj = v.getTag();
    	
    	// Only the face image carries the FACE tag, so only it gets these entries; ids 1 and 3 are
    	// the ones onContextItemSelected matches.
    	if ( (obj instanceof String) && (((String)obj).equals("FACE")) ) {
	    	menu.add(0, 1, 0, this.getResources().getString(R.string.changePicture));
	     	menu.add(0, 3, 1, this.getResources().getString(R.string.deletePicture)); 
    	}
    } 
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	        case 1: // change picture
	        	selectImage();
	            break;
	        case 3: // delete picture
	        	// Removing the picture changes only the in-memory template and marks it changed;
	        	// it is stored only by save.
	        	t.setImage(null);
	        	imageHasBeenChanged = true;
	        	imageView.setImageBitmap(Wallet.EMPTY_FACE);
	            break;
    	}
    	return true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);    
    }
    
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case R.id.EditFields :
	    		// Does nothing while an action mode is open or when there are no fields, because
	    		// every action bar entry needs a currentField.
	    		if ( mActionMode == null ) {
	    			// Start the CAB using the ActionMode.Callback defined above
	                if (t.getFields().size() > 0) {
		                mActionMode = this.startActionMode(mActionModeCallback);
		                if (currentField == null) {
		                	// A field picked earlier stays selected; otherwise the first field is
		                	// used.
		                	currentField = t.getFields().get(0);
		                }
	                }
	    		}
	    		return true;	
	    	case R.id.Save :
	    		save();
	    		return true;
	    	case R.id.Delete:
	    		delete();
	    		return true;
	    	case R.id.AddField:
	        	addField();
	    		return true;
	    	case R.id.ChangeFaceImage:
	        	selectImage();
	    		return true;
    		default : 
    			return false;
    	}
    	
    	
    }
    
    @Override
    public void onDestroy() {
    	Log.e(TAG, "DESTROY");
        super.onDestroy();
        // The receiver was registered in onCreate; unregistering here keeps the finished activity
        // from holding it.
        if ( mReceiver != null) this.unregisterReceiver(this.mReceiver);
        mReceiver = null;
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.templateeditdetail);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        this.registerReceiver(mReceiver, filter);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // -1 when the extra is missing, which makes this a new template.
        int target = this.getIntent().getIntExtra("target", -1);
        originalposition = this.getIntent().getIntExtra("position", -1);
        isNew = target < 0;
        
        if ( isNew) {
        	t = new Target();
        	originalName = "";
        }
        else {
        	t = Wallet.db.getTemplate(target, null);
        	this.setTitle(this.getResources().getString(R.string.app_name) + " - " + t.getName());
        	originalName = t.getName();
        }
        // A template without a field list, new or loaded, starts with two empty fields with ids 1
        // and 2; save drops them again if they stay unlabelled.
        if ( t.getFields() == null ) {
        	t.setFields(new ArrayList<TargetField>());
        	TargetField tF = new TargetField();
        	tF.setId(1);
        	t.getFields().add(tF);
        	tF = new TargetField();
        	tF.setId(2);
        	t.getFields().add(tF);
        }
        container = (LinearLayout)this.findViewById(R.id.listOfFieldValues);
        name = (EditText)this.findViewById(R.id.cardNameEdit);
        imageView = (ImageView) this.findViewById(R.id.valueImageField);
    	// Tag checked in onCreateContextMenu; the image button opens the same menu through
    	// onClickImage.
    	imageView.setTag("FACE");
    	this.registerForContextMenu(imageView);
        ImageButton b = (ImageButton)this.findViewById(R.id.buttonImageF);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	onClickImage(t,imageView);
            }
          });

        // Added in type-number order, because the position in typeNames is the type value used by
        // the dialog.
        List<String> typ = new ArrayList<String>();
        typ.add(this.getResources().getString(R.string.string_type));
        typ.add(this.getResources().getString(R.string.number_type));
        typ.add(this.getResources().getString(R.string.date_type));
        typ.add(this.getResources().getString(R.string.text_type));
        typ.add(this.getResources().getString(R.string.url_type));
        typ.add(this.getResources().getString(R.string.phone_number_type));
        typ.add(this.getResources().getString(R.string.password_type));
        typ.add(this.getResources().getString(R.string.image_type));
        typ.add(this.getResources().getString(R.string.separator_type));
        
        typeNames = typ.toArray(new String[typ.size()]) ;
        List<String> spinnerArray =  new ArrayList<String>();
        for ( Target tt : Wallet.types ) {
        	spinnerArray.add(tt.getName());
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        		this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if ( t.getPicture() != null) {
        	// Both limits take the larger of the two sizes, so the picture is bounded by a square.
        	imageView.setMaxHeight(Math.max(Wallet.BIG_HEIGH, Wallet.BIG_WIDTH));
        	imageView.setMaxWidth(Math.max(Wallet.BIG_HEIGH, Wallet.BIG_WIDTH));
        	imageView.setImageBitmap(t.getPicture());
        }
        // The text is set before the watcher is attached, so loading the name does not mark the
        // template as changed.
        name.setText(t.getName());
        name.addTextChangedListener(this);
        showFields();
    }

	/**
	 * Writes the label into the field on each edit, so the template always holds the current label
	 * before save runs.
	 */
	private void changedLabel(TargetField f, String s) {
		Log.e(TAG, "change label " + f.getName() + " " + s);
		changed = true;
		f.setName(s);	
    }
	
    
    private void onClickImage(Target t, ImageView imageV) {
    	Log.d(TAG,"Changing image " + t.getName());
    	this.openContextMenu(imageV);
    }
    
    /**
     * The new id is one more than the largest existing id: ids 1, 2 and 5 give 6, and an empty
     * list gives 1, so row tags built from ids stay unique.
     */
    private void addField() {
    	TargetField field = new TargetField();
		int max = 0;
		for ( TargetField tf : t.getFields() ) {
			max = Math.max(max, tf.getId());
		}
		field.setId( max + 1);
    	t.getFields().add(field);
    	fieldsHasChanged = true;
    	// -1 appends the row, matching the field just appended to the list.
    	addField(field, -1);
    	// Focusing the new label also makes it currentField through its focus listener.
    	this.getTextField(field).requestFocus();
    	
    	
    }
    
    /**
     * Finds the row's type button by the "B_" tag set in addField(TargetField, int).
     */
    private Button getTypeButton(TargetField f) {
    	return (Button)container.findViewWithTag("B_" + f.getId());
    }
    
    /**
     * Finds the row's label by the "T_" tag set in addField(TargetField, int).
     */
    private TextView getTextField(TargetField f) {
    	return (TextView)container.findViewWithTag("T_" + f.getId());
    }
    
    /**
     * Turns a tag back into a field: "T_12" gives id 12 and the field with that id, or null. Keys
     * of two characters or fewer return null, and a non-numeric suffix makes parseInt throw.
     */
    private TargetField getField(String key) {
    	if ( key == null || key.length() <= 2) return null;
    	int id = Integer.parseInt(key.substring(2));
    	if ( t.getFields() != null ) {
		    for (int i=0; i < t.getFields().size(); i++) {
		    	TargetField field = t.getFields().get(i);
		    	if ( field.getId() == id ) {
		    		return field;
		    	}
		    }
    	}
    	return null;
    }

    /**
     * Builds one row for field; org < 0 appends it, otherwise it replaces the row at index org, so
     * container stays in step with the field list.
     */
    private void addField(final TargetField field,int org) {
    	final View v = mInflater.inflate(R.layout.edittemplatefield, null);
    	v.setTag("V_" + field.getId());
    	ImageButton buttonD = (ImageButton)v.findViewById(R.id.buttonDel);
    	final Button butType = (Button)v.findViewById(R.id.buttonType);
        buttonD.setTag("D_" + field.getId());
        butType.setTag("B_" + field.getId());
        // one-letter abbreviation of the field type
        butType.setText("" + Wallet.ALL_TYPES.charAt(field.getType()));
        
        butType.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	changeType(field, butType);
            }
          });
        
        buttonD.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	// While an action mode is open the tap is ignored; the open bar already works on
            	// currentField.
            	if ( mActionMode != null) return;
            	currentField = field;
            	mActionMode = TemplateEditDetail.this.startActionMode(mActionModeCallback);
		    	// Moving focus to the label also sets currentField through the focus listener.
		    	getTextField(field).requestFocus();
            }
          });
    	
        TextView name = (TextView)v.findViewById(R.id.labelTextFieldEdit);
    	name.setText(field.getName());
    	name.setTag("T_" + field.getId());        
        name.setOnFocusChangeListener(new View.OnFocusChangeListener ()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
            	// hasFocus is not checked, so both gaining and losing focus select this field.
            	currentField = field;
            }
        });	      
        // Attached after setText, so the initial label does not mark the template as changed.
        name.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				changedLabel(field, s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int all, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
         });
    	if ( org < 0) {
    		container.addView(v);
    	}
    	else {
    		// Removing first and then inserting at the same index replaces the row in place.
    		container.removeViewAt(org);
    		container.addView(v,org);
    	}
    }

    private void changeType(final TargetField f,final Button b) {
    	// Build the dialog
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(this.getResources().getString(R.string.selectType));
    	// The current type is preselected; a tap applies the choice at once and closes the dialog.
    	builder.setSingleChoiceItems(typeNames, f.getType(), new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int which) {
			  changeType(f, which, b);
			  dialog.dismiss();
		   }
    	});
    	AlertDialog actions = builder.create();
    	actions.show();
    	
    }
    
    /**
     * The button letter comes from Wallet.ALL_TYPES at the type index, so charAt throws if the
     * type is outside that string.
     */
    private void changeType(TargetField f, int type,Button b) {
    	fieldsHasChanged = true;
    	f.setType(type);
    	b.setText("" + Wallet.ALL_TYPES.charAt(f.getType()));
    }
    
    private void showFields() {
    	// Cleared first so a repeated call does not add each row twice.
    	container.removeAllViews();
    	if (t.getFields() != null ) {
		    for (int i=0; i < t.getFields().size(); i++) {
		    	addField(t.getFields().get(i), -1);
		    }
    	}
    }
    
    /**
     * Swaps f with the field above it in both the list and container. Example: [A, B, C] with f =
     * C at 2 removes B to give [A, C], then inserts B at 2 to give [A, C, B]. The first field
     * stays where it is.
     */
    private void upField(TargetField f) {
	    if (t.getFields() != null ) {
		    for (int i=0; i < t.getFields().size(); i++) {
		    	if ( t.getFields().get(i) == f) {
		    		if ( i > 0) {
		    			TargetField old = t.getFields().remove(i - 1);
		    			View v = container.getChildAt(i - 1);
		    			container.removeViewAt(i - 1);
		    			t.getFields().add(i,old);
		    			container.addView(v,i);
		    			fieldsHasChanged = true;
			    	}
			    	break;
		    	}
		    }
	    }
    }
    
    /**
     * Swaps f with the field below it. Example: [A, B, C] with f = A at 0 removes B to give [A,
     * C], then inserts B at 0 to give [B, A, C]. The last field stays where it is.
     */
    private void downField(TargetField f) {
	    if (t.getFields() != null ) {
		    for (int i=0; i < t.getFields().size(); i++) {
		    	if ( t.getFields().get(i) == f) {	
		    		if ( i < t.getFields().size() - 1) {
		    			TargetField old = t.getFields().remove(i + 1);
		    			View v = container.getChildAt(i + 1);
		    			container.removeViewAt(i + 1);
		    			t.getFields().add(i,old);
		    			container.addView(v,i);
		    			fieldsHasChanged = true;
			    	}
			    	break;
		    	}
		    }
	    }
    }
    
    /**
     * Fields are compared by reference, so only the exact object from the list matches; its row
     * sits at the same index and is removed with it.
     */
    private void deleteField(TargetField f) {
	    if (t.getFields() != null ) {
		    for (int i=0; i < t.getFields().size(); i++) {
		    	if ( t.getFields().get(i) == f) {
		    		t.getFields().remove(i);
			    	container.removeViewAt(i);
			    	fieldsHasChanged = true;
		    		break;
		    	}
		    }
	    }
    }

	
	/**
	 * Stores nothing here; result code 2 with the template id and position is all the caller
	 * receives before this screen finishes.
	 */
	private void reallyDelete() {
		try {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("target",t.getId());
			returnIntent.putExtra("position",originalposition);
			// 2: template deleted
			setResult(2,returnIntent);
			this.finish();
		} catch ( Exception e) {
			e.printStackTrace();
		}
	}    
    
	/**
	 * The dialog cannot be dismissed by Back, so the user must answer Yes or No.
	 */
	private void delete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.askBeforeRemove))
		.setCancelable(false)
		.setPositiveButton(this.getResources().getString(R.string.askYes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				reallyDelete();
			}
		})
		.setNegativeButton(this.getResources().getString(R.string.askNo), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				return;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void onBackPressed() {
		// With no picture, field, name or label edit, Back closes at once. Otherwise a dialog asks
		// first, and Yes calls the superclass directly so the check is not repeated.
		if ( !imageHasBeenChanged && !fieldsHasChanged && !changed )
			super.onBackPressed();
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getResources().getString(R.string.askBeforeClose))
			.setCancelable(false)
			.setPositiveButton(this.getResources().getString(R.string.askYes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					TemplateEditDetail.super.onBackPressed();
				}
			})
			.setNegativeButton(this.getResources().getString(R.string.askNo), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					return;
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	protected void save() {
		// Names are trimmed, so a name of only spaces counts as empty and is refused.
		String name = this.name.getText().toString().trim();
		if ( name.length() <= 0) {
			Toast.makeText(	this.getApplicationContext(), this.getResources().getString(R.string.nameIsRequired),Toast.LENGTH_LONG).show();
			return;
		}	
		// The lookup runs only when the name differs from the loaded one ignoring case, so
		// renaming "Bank" to "BANK" skips it; a new template passes -1 as its id.
		if ( !originalName.equalsIgnoreCase(name) && Wallet.db.checkTemplate(name, isNew ? -1 : t.getId()) ) {
			Toast.makeText(	this.getApplicationContext(), this.getResources().getString(R.string.duplicateTemplate),Toast.LENGTH_LONG).show();
			return;
		}		
		t.setName(name);
        if (!isNew) {
            // For an existing template whose picture was picked or deleted, the small picture is
            // set to null before storing.
            if (imageHasBeenChanged)
                t.setPictureSmall(null);
        }
		// drop fields without a label, number the others
		for ( int i = t.getFields().size() - 1; i >= 0; i--) {
			// The loop runs from the end so removals don't shift indices still to visit. Orders
			// use the index before removal: labels A, blank, B give B order 20 and A order 0. That
			// leaves a gap but keeps the order ascending.
			TargetField tF = t.getFields().get(i);
			if ( tF.getName() == null || tF.getName().trim().length() == 0 ) {
				t.getFields().remove(i);
			}
			else {
				tF.setOrder(i * 10);
			}
		}
		
		try {
			// If this throws, the error is printed and the activity stays open with no result set.
			Wallet.updateTemplate(t, isNew, originalposition,originalName);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("target",t.getId());
			returnIntent.putExtra("position",originalposition);
			setResult(RESULT_OK,returnIntent);
			this.finish();
		} catch ( Exception e) {
			e.printStackTrace();
		}
	}	    
    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of the login screen started in onResume end here.
		if (requestCode == Wallet.LOCK || requestCode == Wallet.LOGIN) return;
		// 100001: application is closing
		if (resultCode == 100001) {
			// Code 100001 is passed up to the caller and this screen finishes; the image handling
			// below still runs for the same call.
			Intent returnIntent = new Intent();
			setResult(100001,returnIntent);
			Log.e(TAG, "DETECTED END");
			this.finish();
		}
		if ( (requestCode == Wallet.SELECT_IMAGE || requestCode == Wallet.SELECT_BACK_IMAGE ) && resultCode == RESULT_OK ) {
	    	try {
	        	// A null URI means a camera thumbnail in the "data" extra; otherwise the bitmap is
	        	// read from the picked URI.
	        	Uri imageUri     = data.getData();
	        	Bitmap originalImage = null;
	            if (imageUri == null) {
        			originalImage = (Bitmap) data.getExtras().get("data");
	            }
	            else {
	    			originalImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
	            }
    			// createScaledBitmap can return its source when the size already matches, so the
    			// source is recycled only when a new bitmap came back.
    			Bitmap sc = Bitmap.createScaledBitmap(originalImage, Wallet.INTERNAL_WIDTH, Wallet.INTERNAL_HEIGH, true);
    			if ( sc != originalImage ) {
    				originalImage.recycle();
    			}
                // Only SELECT_IMAGE stores the image on the template and marks it as changed.
                if ( requestCode == Wallet.SELECT_IMAGE ) {
					t.setImage(sc );
					imageHasBeenChanged = true;
					imageView.setImageBitmap(sc);
				}
	        }
	        catch(Exception e){
	        	// On any failure the picture and the flags stay as they were.
	        	e.printStackTrace();
	        }
	    }        	 
	        
	}	
	

	/**
	 * Offers a gallery pick with the camera as an extra choice; both answers arrive in
	 * onActivityResult under SELECT_IMAGE.
	 */
	private void selectImage() {
		final Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
	
		Intent chooser = Intent.createChooser(new Intent(
				Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), this.getResources().getString(R.string.SelectPictureOrCamera));
	
		chooser.putExtra( Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
		startActivityForResult(chooser, Wallet.SELECT_IMAGE);
	}
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		 // Any edit of the template name marks it as changed for onBackPressed.
		 changed = true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
			 // Both selection callbacks set the same flag as a name edit.
			 changed = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
			 changed = true;
	}
	
    @Override
    protected void onResume() {
            super.onResume();
            Log.i(TAG, "RESUME WALLET");
            // Login is requested only when the receiver reports false and no Login screen is
            // already showing. Its result, code LOCK, is ignored in onActivityResult.
            if ( !ScreenReceiver.get()  && !Login.isVisible) {
            	Log.i(TAG, "THROW LOGIN");
            	Intent intent = new Intent(this, Login.class);
            	intent.putExtra("requestCode",Wallet.LOCK);
            	try {
                    this.startActivityForResult(intent, Wallet.LOCK);
            	}
            	catch (Exception e) {
            		Log.e(TAG, "resume", e);
            	}
            }
    }
	
}
