/*
 * Shows each move string of the given list as one row, putting the string into the txt_chess_step
 * text view of a chess_step_item layout.
 */
package com.valberio.chineseChess.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valberio.chineseChess.ChessActivity;
import com.valberio.chineseChess.R;

import java.util.List;

public class ChessStepListAdapter extends ArrayAdapter<String> {

	List<String> steps;
	public ChessStepListAdapter(ChessActivity context,
			List<String> steps) {
		super(context, 0, steps);
		this.steps = steps;
	}	

	@Override
	public int getCount() {
		return steps.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a new row. getCount reads the same list
		// that was passed to the superclass.
		View v = View.inflate(getContext(), R.layout.chess_step_item, null);
		TextView tv = (TextView) v.findViewById(R.id.txt_chess_step);			
		tv.setText(getItem(position));
		return v;
	}
}
