package com.synerel.ableroad.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.synerel.ableroad.R;
import com.synerel.ableroad.classes.Category;

import java.util.ArrayList;

/**
 * Shows each category's name in a row of the given layout; a recycled convertView is reused.
 */
public class CategoryListAdapter extends ArrayAdapter<Category>{

	private ArrayList<Category> items;
	private int resource;

	public CategoryListAdapter(Context context, int resource, ArrayList<Category> categories) {
		super(context, resource, categories);
		this.items = categories;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resource, null);
		}
		Category c = items.get(position);
		TextView t = (TextView) v.findViewById(R.id.txt_category_name);
		t.setText(c.getCategoryName());
		return v;
	}
}
