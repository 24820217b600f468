package com.melvorio.app.richdad;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.melvorio.tools.JSONAdapter;

import org.json.JSONObject;

public class Act_BonusVideoList extends Ancestor_ListActivity {
	
	public boolean success = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bonusvideolist);	
		
        // get reference to the ListView object
		final ListView list = (ListView) findViewById(android.R.id.list);
		
	    // add the context menu to the list item
	    registerForContextMenu(list);

	    // set clickable property for the list view to true
		list.setClickable(true);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			 public void onItemClick(AdapterView<?> parent, View v, int position,
				        long id) {
						// get reference to the current selected row object in the list
				        JSONObject o = (JSONObject) list.getItemAtPosition(position);
				        ReplayEvent re = new ReplayEvent(app, act);
				        re.parseJSONObject(o);
				        // The BONUS type and bonus_id are set after parsing so they override
				        // anything parseJSONObject read from the row.
				        re.type = Event.TYPE_BONUS;
				        re.bonusId = re.getJSONInt("bonus_id");
				        Intent i = re.getIntent(Act_MediaPlayer.class);
				        // The player receives the event through app.pastEvent as well as through
				        // the intent.
				        app.pastEvent = re;	
						startActivity(i);
	
				}
	    });
		
    }
	
	/**
	 * Application lifecycle methods
	 */
	@Override
    public void onStart() {
    	super.onStart();
    	   	
    	if (app.useFlurry) {
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  		FlurryAgent.setUserId(app.serviceJSON.userName);
    	}
    	if (app.bonusVideos == null ) {
    		threadGetVideos();
    	} else {
    		// A loaded list with zero rows is treated like no list and fetched again, so an empty
    		// result retries on every start.
    		if (app.bonusVideos.rowCount < 1) threadGetVideos();
    		else fillList();
    	}
    }
	
	@Override
    public void onResume() {
    	super.onResume();
    }
    
	
	/***
	 * Fill the list with the loaded bonus videos.
	 */
	public void fillList() {
		// refresh list data
		setListAdapter(app.bonusVideos);
	}
    
    /**
     * ============== HTTP TASK METHODS ================
     */
    /***
     * Thread calls
     */
    
	
	/***
	 * Load the bonus videos in a background thread.
	 */
	public void threadGetVideos() {
		// With no network nothing is fetched and no dialog is shown; the list keeps whatever
		// adapter it already had.
		if(app.netTools.isNetworkAvailable()) {
			app.pd = new ProgressDialog(this);
			app.pd.setIndeterminate(true);
			app.pd.setMessage("Loading Bonus Videos...");
			app.pd.show();
			Thread thread = new Thread() {
		        @Override
		        public void run() {
		        	// success is written on the worker thread and read in eventHandler on the UI
		        	// thread; the message is sent only after the write.
		        	success = app.getBonusVideos();
		        	eventHandler.sendEmptyMessage(0);
		        }
		    };
		    thread.start();
		}
	}
	
	public Handler eventHandler = new Handler() {
		public void handleMessage(Message msg) {
		  
		  // The dialog is dismissed on the UI thread, since the worker thread posts here instead
		  // of touching views.
		  if (app.pd.isShowing()) app.pd.dismiss();	
		  
		  if (success) {
			  fillList();
		  } else {
			  // A failed load either sends the user through sessionExpired or shows a toast, never
			  // both.
			  if (app.serviceJSON.sessionExpired) {
				  sessionExpired();
			  }else {
				  Toast.makeText(app, "An error occurred while loading the video list.  Please try again soon.", Toast.LENGTH_LONG).show();
		  	}
		  }
		}
	};
	
		    
    /**
     * ============== ADMIN METHODS =================
     */
    
    /***
     * context menu for admin access
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    // The admin menu appears only on dev phones with the streamAdmin preference set; otherwise
	    // the long press builds an empty menu.
	    if (app.devPhone) {
	    	if (app.prefs.getBoolean("streamAdmin", false) == true) {
		    	super.onCreateContextMenu(menu, v, menuInfo);
			    menu.setHeaderTitle("Stream Options");
			    menu.add(Menu.NONE, v.getId(), Menu.NONE, "View Details");
			    // Each item has its own order, which onContextItemSelected switches on.
			    menu.add(Menu.NONE, v.getId(), Menu.FIRST, "Enable Stream (Public)");
			    menu.add(Menu.NONE, v.getId(), Menu.FIRST + 1, "Disable Stream (Public)");
	    	}
    	}
	}
	
	/***
	 * select an item on the context menu
	 */
	@Override
	public boolean onContextItemSelected(MenuItem i)
	{
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)i.getMenuInfo();
	    
	    // get the position of the selected menu item
	    int menuPosition = info.position;
	    
	    // get the menu item number
	    int menuItemNumber = i.getOrder();
	    	    
	    // Items are told apart by getOrder, not by id, because all three share the row view's id;
	    // only order 0 opens the details.
	    switch (menuItemNumber) {
	    case 0:
	    	showDetails(menuPosition);
	    	break;
	    default:
	    	break;

	    } 
	    

	    // Returns true for every item, so other order values are consumed without further
	    // handling.
	    return true;
	}
	
	public void showDetails(Integer position) {
		  JSONObject o = (JSONObject) getListView().getItemAtPosition(position);

			JSONAdapter j = new JSONAdapter(app);
			
			String title = j.getJSONString(o,"title"); 
			String duration = j.getJSONString(o,"duration"); 
			String details = j.getJSONString(o,"description");
	
			Pop_MediaInfo mi = new Pop_MediaInfo(act);
			mi.setTitle(title);
			mi.setDescription("Event Details");
			// The duration is shown in the start-date slot and the end date is blanked, so the
			// event layout can show a bonus video.
			mi.setStartDate("Duration: " + duration);
			mi.setEndDate("");
			mi.setText(details);
			mi.show();
	}
	
	
	/*
	 *  Create the options menu object for the main view
	 */
	//this is the action bar
	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.refresh, m);
		return super.onCreateOptionsMenu(m);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem i) {
			boolean result;
			
			switch (i.getItemId()) {
				
				case R.id.menu_refresh :
						// Refresh refetches even when a list is already shown; the adapter is
						// replaced only if the load succeeds.
						threadGetVideos();
						result = true;
						break;
				
				default:
						result = super.onOptionsItemSelected(i);
			}

			return result;
	}

}
