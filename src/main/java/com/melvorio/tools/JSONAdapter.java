package com.melvorio.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A list adapter over the rows of a JSON array, with null-safe readers for the values of a row.
 * Subclasses give the rows their own views.
 */
public class JSONAdapter extends BaseAdapter {

	public Context c;
	public JSONArray jsonArray = new JSONArray();
	/**
	 * This is the count the list shows. Whoever replaces jsonArray must set it too.
	 */
	public int rowCount = 0;

	public JSONAdapter(Context context) {
		c = context;
	}

	/**
	 * Loads the rows from JSON text: an object becomes one row, an array its rows. False, with the
	 * rows left as they were, when the text is missing or no JSON object or array.
	 */
	public boolean stringToArray(String s) {
		if (s == null) return false;
		try {
			// Only the first value is read, and text after it is ignored. A bare string or number
			// gives false.
			Object o = new JSONTokener(s).nextValue();
			if (o instanceof JSONObject) {
				// A single object becomes row 0, so object answers are read through row 0 like
				// arrays.
				jsonArray = new JSONArray().put(o);
			} else if (o instanceof JSONArray) {
				jsonArray = (JSONArray) o;
			} else {
				return false;
			}
		} catch (JSONException e) {
			return false;
		}
		rowCount = jsonArray.length();
		return true;
	}

	/**
	 * An adapter over the array (or the one object) that the parent's first row holds under key;
	 * null where there is none.
	 */
	public JSONAdapter getJSONAdapter(JSONAdapter parent, String key) {
		// Reads row 0 of parent, not of this adapter. The result takes this adapter's context.
		JSONObject first = parent.getItemObject(0);
		if (first == null) return null;
		Object value = first.opt(key);
		JSONAdapter adapter = new JSONAdapter(c);
		if (value instanceof JSONArray) {
			// The array is shared, not copied, so changes through either adapter show in both.
			adapter.jsonArray = (JSONArray) value;
		} else if (value instanceof JSONObject) {
			adapter.jsonArray.put(value);
		} else {
			return null;
		}
		adapter.rowCount = adapter.jsonArray.length();
		return adapter;
	}

	@Override
	public int getCount() {
		return rowCount;
	}

	@Override
	public Object getItem(int position) {
		return getItemObject(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself.
		return position;
	}

	public JSONObject getItemObject(int position) {
		// Null for a position out of range or a row that is not an object.
		return jsonArray.optJSONObject(position);
	}

	public void putObject(JSONObject o) {
		jsonArray.put(o);
		rowCount = jsonArray.length();
	}

	public JSONObject newObject() {
		return new JSONObject();
	}

	/** JSON null reads "null", a missing key "", a missing row null. */
	public String getJSONString(JSONObject o, String key) {
		if (o == null) return null;
		if (!o.has(key)) return "";
		if (o.isNull(key)) return "null";
		// Numbers come back as text, e.g. 200 as "200".
		return o.optString(key);
	}

	public int getJSONInt(JSONObject o, String key) {
		if (o == null) return 0;
		// Missing, null or non-numeric values give 0. "12" gives 12, and 3.7 gives 3.
		return o.optInt(key, 0);
	}

	public boolean getJSONBoolean(JSONObject o, String key) {
		if (o == null) return false;
		return o.optBoolean(key, false);
	}

	public String getJSONString(String key) {
		return getJSONString(getItemObject(0), key);
	}

	public int getJSONInt(String key) {
		return getJSONInt(getItemObject(0), key);
	}

	public boolean getJSONBoolean(String key) {
		return getJSONBoolean(getItemObject(0), key);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the old row only when it is a TextView.
		TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(parent.getContext());
		// Shows the row's JSON text, or "null" for a missing row.
		row.setText(String.valueOf(getItemObject(position)));
		return row;
	}
}
