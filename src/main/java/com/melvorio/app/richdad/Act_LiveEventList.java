/*
 * Shows the list of live events held in app.liveStreams, loading it on a background thread when
 * nothing is cached yet. The worker thread calls app.getLiveStreams() and then signals
 * eventHandler, which closes the progress dialog and binds the list through fillList(). A tap
 * parses the row's JSON into an Event and opens either the event landing page or the web player.
 * Developer phones with the streamAdmin preference also get a long-press admin menu. Flurry
 * sessions are opened in onStart and closed in onStop.
 */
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

import com.flurry.android.FlurryAgent;
import com.melvorio.tools.JSONAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class Act_LiveEventList extends Ancestor_ListActivity {
	public boolean success = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liveeventlist);
		
		ListView list = (ListView) this.findViewById(android.R.id.list);
		// Registering the list lets a long press on a row open onCreateContextMenu.
		registerForContextMenu(list);
        list.setClickable(true);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Retrieve data for clicked list item
				JSONObject o = (JSONObject) list.getItemAtPosition(position);
				
				// Create a new Event
				Event event = new Event(app, act);
				
				// Load JSON object into Event
				event.parseJSONObject(o);
				
				// Verify event is clickable and launch appropriate activity
				if (event.clickable){
					// Setup the intent
					Intent intent = null;
					
					// showEventLP() picks the target screen. Both branches build their intent
					// through the same Event, so the extras come from one parsed row.
					if (event.showEventLP()){
						// Display the Event LP
						intent = event.getIntent(Act_EventLP.class);
					}else{
						// Display the player
						intent = event.getIntent(Act_WebPlayer.class);
					}
					
					// The chosen event is kept on the shared app object before the new activity
					// starts.
					app.currentEvent = event;
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onStart(){
		super.onStart();
		
        // Start session for Flurry metrics
        if (app.useFlurry){
	        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	        FlurryAgent.setUserId(app.serviceJSON.userName);
        }
		
        // A missing cache or a zero rowCount triggers a fetch. Otherwise the cached rows are bound
        // at once, so returning to this screen does not reload the data.
        if (app.liveStreams == null){
        	threadGetLiveEvents();
        }else if (app.liveStreams.rowCount < 1){
        	threadGetLiveEvents();
        }else{
        	fillList();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	public void threadGetLiveEvents(){
		// With no network nothing happens: no dialog appears and the list keeps whatever adapter
		// it had.
		if(app.netTools.isNetworkAvailable()){
			// Display load dialog
			app.pd = new ProgressDialog(this);
            app.pd.setIndeterminate(true);
            app.pd.setMessage("Loading Events...");
            app.pd.show();	
			
	        // Start thread to fill the list
        	Thread getLiveEvents = new Thread(){
                // Runs off the UI thread. Only the handler message brings control back to the main
                // thread, where the views may be touched.
                @Override
                public void run() { 
                	// Pull fresh data from service
                	app.getLiveStreams();
                	                	
                	// Run complete handler
                	eventHandler.sendEmptyMessage(0);
                }
            };
            getLiveEvents.start();	
		}
	}
	
	// Activity Handlers
	public Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// app.pd is always created before the thread that posts this message starts. The
        	// isShowing check skips dismissing a dialog that is already closed.
        	if (app.pd.isShowing()){
		        app.pd.dismiss();
	        }      
	        
	        fillList();
        }
    };       
    
    /**
     * The adapter is app.liveStreams itself, so whatever getLiveStreams() put there is what the
     * list shows.
     */
    public void fillList(){
    	// Fill list adapter with updated event data
    	if (app.liveStreams.getCount() < 1){
    		// An empty result gets one placeholder row marked disable_click. This keeps the list
    		// from being blank, and the row is stored in the shared data as well.
    		JSONObject j = app.liveStreams.newObject();
    		try {
    		j.put("title", "Currently there are no new events available.");
			j.put("description", "Check back soon as we are always adding new events to the Rich Dad World Live app.");
			j.put("preview_description", "Check back soon as we are always adding new events to the Rich Dad World Live app.");
			j.put("enabled_yn", "Y");
			j.put("preview_yn", "Y");
			j.put("disable_click", true);
    		} catch (JSONException e) {
				e.printStackTrace();
			}
    		app.liveStreams.putObject(j);
    	}
    	setListAdapter(app.liveStreams);
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is built only on a dev phone whose streamAdmin preference is true. Otherwise no
		// entries are added and nothing appears.
		if (app.devPhone && app.prefs.getBoolean("streamAdmin", false)){
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.setHeaderTitle("Stream Options");
			// The fourth argument of add() is the order, from 0 to 7, which onContextItemSelected
			// reads back to tell the entries apart.
			menu.add(0, v.getId(), 0, "View Details");
			menu.add(0, v.getId(), 1, "Enable Stream (Public)");
			menu.add(0, v.getId(), 2, "Disable Stream (Public)");
			menu.add(0, v.getId(), 3, "Set Preview Status");
			menu.add(0, v.getId(), 4, "Remove Preview Status");
			menu.add(0, v.getId(), 5, "Check Headcount (Web)");
			menu.add(0, v.getId(), 6, "Check Headcount (Mobile)");
			menu.add(0, v.getId(), 7, "Push Control");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (app.devPhone && app.prefs.getBoolean("streamAdmin", false)){
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo(); 
			int menuPosition = info.position;
			int menuItemNumber = item.getOrder();

			// Example: a long press on row 3 followed by "View Details" gives order 0 and position
			// 3, so showDetails(3) runs.
			switch (menuItemNumber){
			case 0:
				showDetails(menuPosition);
				break;
			case 7:
				Intent p = new Intent(this, Act_PushAdmin.class);
				startActivity(p);
				break;
			}
		}
		// The selection is reported as handled in every case, including for non-admin users.
		return true;
	}
	
	/**
	 * Reads four fields of the row through JSONAdapter and shows them in a Pop_MediaInfo popup,
	 * with labels added to the dates.
	 */
	public void showDetails(Integer position){
		// Get the item from the dataset
		JSONObject o = (JSONObject)this.getListView().getItemAtPosition(position);
		
		// Retrieve object parameters
		JSONAdapter adapter = new JSONAdapter(app);
		String title = adapter.getJSONString(o, "title");
		String startDate = adapter.getJSONString(o, "start_date");
		String endDate = adapter.getJSONString(o, "end_date");
		String previewDetails = adapter.getJSONString(o, "preview_description");
		
		Pop_MediaInfo mi = new Pop_MediaInfo(act);
		mi.setTitle(title);
		mi.setDescription("Live Event Preview");
		mi.setStartDate("Event Start: " + startDate);
		mi.setEndDate("Event End: " + endDate);
		mi.setText(previewDetails);
		mi.show();
	}
	
	public void enableStream(){
	}
	
	public void disableStream(){
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflates the refresh menu, whose item is handled in onOptionsItemSelected.
		inflater.inflate(R.menu.refresh, menu);
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A refresh always refetches, whatever is already cached.
			threadGetLiveEvents();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
        // End session for Flurry metrics
        if (app.useFlurry){
        	// Ends the session begun in onStart under the same useFlurry flag.
        	FlurryAgent.onEndSession(this);
        }
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
