/*
 * Shows a fixed array of search terms as list rows, reusing a recycled row when given one and
 * inflating the term layout otherwise.
 */
package com.synerel.ableroad.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.synerel.ableroad.R;

public class SearchTermsListAdapter extends ArrayAdapter<String>{

	private String[] items;

	public SearchTermsListAdapter(Context context, int textViewResourceId, String[] terms) {
		super(context, textViewResourceId, terms);
		this.items = terms;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.search_terms_list_item, null);
		}
		String term = items[position];
		if (term != null) {
			TextView t = (TextView) v.findViewById(R.id.text1);
			if (t != null) {
				// Each "@@" in a term is shown as a comma, so "a@@b" appears as "a,b".
				t.setText(term.replace("@@", ","));
			}
		}
		return v;
	}
}
