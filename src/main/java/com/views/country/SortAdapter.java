/*
 * Adapter for a sorted country list that shows the Chinese name when Constants.language is "zh"
 * and the English name otherwise. updateListView stores the given list itself rather than a copy.
 */
package com.views.country;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prilalix.prilalix.R;
import com.utils.Constants;

import java.util.List;

/** Country rows: a letter header at the first row of each letter, the name and the "+code". */
public class SortAdapter extends BaseAdapter {
	private List<CountryBean> _list;
	private Context _context;

	public SortAdapter(Context context, List<CountryBean> list) {
		_context = context;
		_list = list;
	}

	public void updateListView(List<CountryBean> list) {
		_list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return _list.size();
	}

	public Object getItem(int position) {
		return _list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/** The first row whose sort letter is the given character, -1 if none. */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			// A linear scan, so each call costs up to one pass over the list. The header test in
			// getView relies on each letter's rows being contiguous, as PinyinComparator sorts
			// them.
			if (_list.get(i).getSortLetters().toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// Inflating with the parent but not attaching it keeps the row's layout params.
			view = LayoutInflater.from(_context).inflate(R.layout.country_item, parent, false);
		}
		CountryBean bean = _list.get(position);
		TextView catalog = (TextView) view.findViewById(R.id.catalog);
		// The header shows only on the first row of its letter; later rows of the same letter hide
		// it.
		boolean first = position == getPositionForSection(bean.getSortLetters().charAt(0));
		catalog.setVisibility(first ? View.VISIBLE : View.GONE);
		catalog.setText(bean.getSortLetters());
		((TextView) view.findViewById(R.id.country_name))
				.setText(Constants.language.equals("zh") ? bean.getCn_name() : bean.getEn_name());
		((TextView) view.findViewById(R.id.country_ac)).setText("+" + bean.getAc());
		return view;
	}
}
