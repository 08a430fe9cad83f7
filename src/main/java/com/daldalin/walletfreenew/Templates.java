/*
 * Lists the template definitions from the shared Wallet.types list and lets the user view, edit,
 * create or delete them through TemplateEditDetail, which is started for a result with the EDIT or
 * CREATE request code. onCreate wires up the list and its context menu, then starts a
 * DownloadImageTask that fills in each Target's small picture in the background and refreshes the
 * adapter. Editor results lead to showInfo, which cancels the running image task, rebinds targets
 * and starts a new task. onResume starts Login with the LOCK code when ScreenReceiver.get()
 * returns false and Login is not already showing.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class Templates extends Activity {
	
	private static final String TAG = "Templates";	
	/**
	 * Assigned from Wallet.types by reference, not copied, so removals done in deleteTarget on
	 * Wallet.types show up here as well.
	 */
	private List<Target> targets;
	private ListView targetList;
	/**
	 * Registered in onCreate and unregistered in onDestroy, which also nulls the field.
	 */
	private BroadcastReceiver mReceiver = null;
    /**
     * showInfo cancels this task and replaces it; onDestroy cancels it.
     */
    DownloadImageTask taskImages = null;
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are matched in onOptionsItemSelected.
		menu.add(0, 1, 0, getResources().getString(R.string.NewTemplate));
		menu.add(0, 2, 0, getResources().getString(R.string.EditTemplate));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 1:
			newTemplate();
			return true;
		case 2:
			// With no selected row, getSelectedItemPosition returns -1, which editOn rejects
			// through its range check.
			editOn(targetList.getSelectedItemPosition());
			return true;
		}
		return false;
	}
	
	public void newTemplate() {
		Intent i = new Intent(this, TemplateEditDetail.class);
		try {
			// Position -1 with no target extra marks a new template; clickOn and editOn pass a
			// real id and position instead.
			i.putExtra("position", -1);
			this.startActivityForResult(i, Wallet.CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
	}
	
	/**
	 * Sends the same extras and EDIT code as editOn but has no range check, so a bad position
	 * reaches the catch block and nothing opens.
	 */
	public void clickOn(int position) {
		Intent i = new Intent(this, TemplateEditDetail.class);
		try {
			i.putExtra("target", targets.get(position).getId());
			i.putExtra("position", position);
			this.startActivityForResult(i, Wallet.EDIT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void editOn(int position) {
		// Returns quietly for -1 (no selection) or for a position past the end of the list.
		if(position<0||position>=targets.size()) return;
		Intent i = new Intent(this, TemplateEditDetail.class);
		try {
			i.putExtra("target", targets.get(position).getId());
			i.putExtra("position", position);
			this.startActivityForResult(i, Wallet.EDIT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteOn(final int position) {
		if(position<0||position>=targets.size()) return;
		final int targetId = targets.get(position).getId();
		
		// the built-in templates cannot be deleted
		if(targetId<=Wallet.GENERIC_TYPES_NUMBER) return;
		// setCancelable(false) means only the Yes or No buttons close the dialog, and only Yes
		// deletes; targetId and position are final so the listener can capture them.
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setMessage(getResources().getString(R.string.askBeforeRemove))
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
		AlertDialog alert = build.create();
		alert.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
 
	  switch(requestCode) { 
	  // Results from the login screens stop here and never refresh the list.
	  case Wallet.LOCK:
		  return;
	  case Wallet.LOGIN:
		  return;
	  }
	  
	  // A 100001 result from a child is passed up to this activity's caller and the activity
	  // finishes, but there is no return, so the request-code checks below still run.
	  if(resultCode==100001) {
		setResult(100001, new Intent());
		Log.e(TAG, "DETECTED END");
		finish();
	  }
	  if(requestCode==Wallet.EDIT) {
		  if(resultCode==RESULT_OK) {
			  showInfo();
		  } else if(resultCode==RESULT_CANCELED) {
		  } else if(resultCode==2) {
			  int pos = data.getIntExtra("position", -1);
			  int id = data.getIntExtra("target", -1);
			  deleteTarget(id, pos);  
			  showInfo();
		  }
	  } else if(requestCode==Wallet.CREATE) {
		  if(resultCode==RESULT_OK) {
			  showInfo();
		  }
	  }
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// The ids match the context menu built in onCreate: 1 is View, 2 is Edit and 3 is Delete;
		// 1 and 2 open the same editor, and only editOn checks the range.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch(item.getItemId()) {
        case 1:
            clickOn(info.position);
            break;
        case 2:
            editOn(info.position);
            break;
        case 3:
        	deleteOn(info.position);
            break;
        default:
            return super.onContextItemSelected(item);
		}
        return true;
	}
    
	@Override
	public void onDestroy() {
	    Log.i(TAG, "DESTROY");
		super.onDestroy();
		
		if (mReceiver!=null) unregisterReceiver(mReceiver);
		mReceiver = null;
		// cancel(true) stops the background loop at its next isCancelled check.
		if (taskImages != null) taskImages.cancel(true);
	}
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.templatemain);

        // ScreenReceiver receives screen on and off broadcasts; onResume calls
        // ScreenReceiver.get() to decide whether to show Login.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);
        
        this.setTitle(getResources().getString(R.string.app_name)
        		+ " - " + getResources().getString(R.string.Templates));
        
        try {
        	targetList = ((ListView) findViewById(R.id.ListViewList));
        	targetList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view,
						int position, long id) {
					clickOn(position);
				}
			});
        	targetList.setLongClickable(true);
    	    targetList.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenuInfo menuInfo) {
					menu.add(0, 1, 0, getResources().getString(R.string.View));
					menu.add(0, 2, 1, getResources().getString(R.string.Edit));
					// menuInfo gives the long-pressed row, which is looked up in targets to decide
					// whether Delete is offered.
					int position = ((AdapterContextMenuInfo)menuInfo).position;
					// Delete is offered only for custom templates, as deleteOn enforces.
					if(targets.get(position).getId()>Wallet.GENERIC_TYPES_NUMBER)
		       			menu.add(0, 3, 2, getResources().getString(R.string.Delete));
				}
    	    });
        	// targets must be set before setAdapter and before the image task, because both read
        	// it.
        	targets = Wallet.types;
        	targetList.setAdapter(new TargetListAdapter(this));

        	// doInBackground ignores the string argument.
        	taskImages = new DownloadImageTask();
    		taskImages.execute("");
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Runs on the background thread: it keeps a bitmap that is already loaded, otherwise asks
	 * Wallet.db to load one and then calls freeResources, and falls back to Wallet.other when the
	 * result is still null.
	 */
	void getImage(Target target) {
		Bitmap b = null;
		if(target==null) b = Wallet.loading;
		else {
			b = target.getPictureSmall();
			if(b==null) {
				Wallet.db.loadSmallPictureDef(target);
				b = target.getPictureSmall();
				target.freeResources();
			}
		}
		if(b==null) b = Wallet.other;
		// The field is set last, after freeResources, so getView reads either the loaded bitmap or
		// Wallet.other from it.
		target.pictureSmall = b;
	}
	
	/**
	 * Each row shows the Target's name and its small picture, with Wallet.loading in place of the
	 * picture until the image task sets pictureSmall.
	 */
	class TargetListAdapter extends BaseAdapter {
		Activity activity;
		
		
		public TargetListAdapter(Activity a) {
            activity = a;
        }
		
		@Override
		public int getCount() {
			return (targets!=null)?targets.size():0; 
		}

		@Override
		public Object getItem(int position) {
			return targets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return targets.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			View row = convertView;
			// Guards against a position beyond a list that has shrunk; in that case the recycled
			// row is returned unchanged.
			if(targets!=null && position<targets.size()) {
					if (row == null) {
				        // inflate a new view and setup the view holder for future use
				        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				        vh = new ViewHolder();
				        row = inflater.inflate(R.layout.templatedetaillist, null);
				        vh.labelView = (TextView) row.findViewById(R.id.textViewTitle);
				        vh.valueView = (TextView) row.findViewById(R.id.textViewSummary);
				        vh.imageView = (ImageView) row.findViewById(R.id.imageViewCard);
				        row.setTag(vh);
				    } else {
				        // view already defined, retrieve view holder
				        vh = (ViewHolder) row.getTag();
				    }
					
					Target r = targets.get(position);
					Bitmap small = null;
					try {
						small = r.pictureSmall;
						// A null pictureSmall means the background task has not reached this
						// Target yet.
						if(small==null) {
							vh.imageView.setImageBitmap(Wallet.loading);
						} else {
							vh.imageView.setImageBitmap(small);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					vh.labelView.setText(r.getName());
			}
			return row;
		}
	}	

	/**
	 * The database delete runs first; if it fails, the error is logged and the in-memory entry is
	 * still removed.
	 */
	private void deleteTarget(int id, int position) {
		// the built-in templates cannot be deleted
		if(id<=Wallet.GENERIC_TYPES_NUMBER) return;
		try {
			Wallet.db.deleteTargetDef(id);
		} catch (Exception e) {
			Log.e(TAG, "deleteTarget " + id, e);
		}
		// The entry is matched by id rather than by position, so the right one is removed even if
		// the list changed after the position was taken, and the loop stops at the first match.
		for(int i=0;i<Wallet.types.size();i++) {
			if(Wallet.types.get(i).getId()==id) {
				Wallet.types.remove(i);
				break;
			}
		}
		showInfo();
	}
	
	
	/**
	 * Starts a fresh task because an AsyncTask can execute only once; the old loop stops at its
	 * next isCancelled check.
	 */
	private synchronized void showInfo() {
		try {
			if (taskImages != null) {
				taskImages.cancel(true);
				taskImages = null;
			}

	    	// Rows are redrawn at once with whatever pictures are already set, and the new task
	    	// fills in the rest.
	    	targets = Wallet.types;
	    	((TargetListAdapter)targetList.getAdapter()).notifyDataSetChanged();
	    	taskImages = new DownloadImageTask();
			taskImages.execute(""); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "RESUME WALLET");
		// Login starts only when ScreenReceiver.get() is false and Login is not already showing.
		// Its result (LOCK) is ignored.
		if(!ScreenReceiver.get() && !Login.isVisible) {
			Log.i(TAG, "THROW LOGIN");
			final Intent intent = new Intent(this, Login.class);
			// LOCK is both the extra and the request code, and onActivityResult returns early for
			// it.
			intent.putExtra("requestCode", Wallet.LOCK);
			try {
				startActivityForResult(intent, Wallet.LOCK);
			} catch (Exception e) {
				Log.e(TAG, "resume", e);
			}
		}
	}
	
	/**
	 * Walks targets in order on a background thread, loading each small picture through getImage
	 * and posting adapter refreshes to the UI thread; it always returns null.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * With three targets taking 100 ms each, no 500 ms gap passes, so the only refresh in the
		 * loop comes after the third, when i+1 equals the size.
		 */
		long lastUpdateTime = System.currentTimeMillis();
		
		public DownloadImageTask() {}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The size is read again on each pass, so the loop sees changes to the list's length.
			for(int i=0;!isCancelled()&&i<targets.size();i++) {
				Target t = targets.get(i);				
				getImage(t);
				// refresh the list at most every 500 ms and after the last item
				if(System.currentTimeMillis()-lastUpdateTime>500 || i+1==targets.size()) {
					lastUpdateTime = System.currentTimeMillis();
					runOnUiThread(new Runnable(){
					    @Override
					    public void run() {
					    	((TargetListAdapter)targetList.getAdapter()).notifyDataSetChanged();
			            }
			        });
				}
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(Bitmap result) {
			// Not called after cancel; on the UI thread runOnUiThread runs the refresh
			// immediately.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
			    	((TargetListAdapter)targetList.getAdapter()).notifyDataSetChanged();
	            }
	        });
		}
	}
}
