/*
 * Fragment that only inflates the new_online_feedback layout, with no parent attached, and returns
 * it.
 */
package com.views.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilalix.prilalix.R;

public class Feedback extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.new_online_feedback, null);
		return view;
	}

}
