/*
 * Builds a row for one push record: reads push_id and payload through JSONAdapter, shows the id as
 * text and renders the payload as HTML. The setters update both the stored field and its view.
 */
package com.melvorio.app.richdad;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.tools.JSONAdapter;

import org.json.JSONObject;

// Shows a single push message using the item_push_message layout
public class Rel_PushMessage extends RelativeLayout {
	public final String TAG = "RichDad"; // error log key

	// Inflator
	public View itemView;
	
	// General
	public Context c = this.getContext();
	public JSONAdapter j;
	/**
	 * Field initializers run after super(context), so c already holds the passed context when the
	 * application object is read.
	 */
	public final App_RichDad app = (App_RichDad)c.getApplicationContext();
	
	// Components
	public TextView pushIdText;
	public TextView messageText;
	
	// Data
	public Integer pushId = 0;
	public String message = "";
	public String code = "";
	
	// Constructor
	public Rel_PushMessage(Context context, JSONObject o) {
		super(context);

		// save the passed in context for future use
		c = context;
		
		// Get references
		LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemView = inflater.inflate(R.layout.item_push_message, this);

		JSONAdapter j = new JSONAdapter(context);
		// These lookups search this view, which already holds the inflated layout.
		pushIdText = (TextView) findViewById(R.id.itemId);
		messageText = (TextView) findViewById(R.id.itemText);

		pushId = j.getJSONInt(o,  "push_id");
		message = j.getJSONString(o, "payload");

		// Fill views
		setPushId(pushId);
		setMessage(message);
	}
	
	public void setPushId(Integer p){
		pushId = p;
		// The Integer is unboxed, e.g. 42 shows as "42".
		pushIdText.setText(Integer.toString(p));
	}

	public void setMessage(String m){
		message = m;
		// Tags in the payload are interpreted, so "<b>Hi</b>" shows "Hi" in bold rather than the
		// raw markup.
		messageText.setText(Html.fromHtml(m));
	}

}
