package com.melvorio.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * A spinner adapter over JSON rows: each item is the row's JSONObject, shown by the value of its
 * name field in the given one-TextView layout.
 */
public class SpinJSONAdapter extends JSONAdapter {

	public int layout;
	public String nameField = "name";

	public SpinJSONAdapter(Context context, int layout, JSONArray jsonArray) {
		super(context);
		this.layout = layout;
		this.jsonArray = jsonArray;
		this.rowCount = jsonArray.length();
	}

	public void setNameField(String name) {
		nameField = name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as is; the layout's root must be a TextView or this cast
		// fails.
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
		row.setText(getJSONString(getItemObject(position), nameField));
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Drop-down rows use the same layout and name field as the closed spinner.
		return getView(position, convertView, parent);
	}
}
