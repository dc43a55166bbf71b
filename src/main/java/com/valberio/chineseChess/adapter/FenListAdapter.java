/*
 * Binds rows of a database cursor to list rows that show a level category, a title and a status
 * icon. newView inflates fen_list_item and fills it from the current cursor row, and bindView
 * refills a reused row the same way. Both read the level, title, flag and _id columns by name and
 * leave the row's _id on the view as its tag. The inflater is fetched once, in the constructor,
 * and newView reuses it.
 */
package com.valberio.chineseChess.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.entity.FunnyFen;

public class FenListAdapter extends CursorAdapter {
	LayoutInflater inflater = null;

	/**
	 * autoRequery goes straight to CursorAdapter, which decides whether the cursor is requeried
	 * when its data changes.
	 */
	public FenListAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView txtCategory = (TextView) view
				.findViewById(R.id.txt_fen_list_category);
		TextView txtTitle = (TextView) view
				.findViewById(R.id.txt_fen_list_title);
		ImageView imgFlag = (ImageView) view
				.findViewById(R.id.img_fen_list_flag);
		// Only the first character of level is passed to getLevel. A null or empty level clears
		// the category text, so a reused row does not keep the category of the record it held.
		String level = cursor.getString(cursor.getColumnIndex("level"));
		if (level != null && level.length() > 0)
			txtCategory.setText(ChessApplication.getLevel(level.charAt(0), context));
		else
			txtCategory.setText("");
		txtTitle.setText(cursor.getString(cursor.getColumnIndex("title")));
		int flag = cursor.getInt(cursor.getColumnIndex("flag"));
		// flag picks the icon: STATUS_READ shows read_funny, STATUS_FINISH shows confirm, and any
		// other value clears the image so a reused row loses its old icon.
		if (flag == FunnyFen.STATUS_READ) {
			imgFlag.setImageResource(R.drawable.read_funny);
		} else if (flag == FunnyFen.STATUS_FINISH) {
			imgFlag.setImageResource(R.drawable.confirm);
		} else {
			imgFlag.setImageDrawable(null);
		}
		// The tag is a boxed Integer holding this row's _id, which lets code that only has the
		// view find its record.
		view.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.fen_list_item, null);
		TextView txtCategory = (TextView) view
				.findViewById(R.id.txt_fen_list_category);
		TextView txtTitle = (TextView) view
				.findViewById(R.id.txt_fen_list_title);
		ImageView imgFlag = (ImageView) view
				.findViewById(R.id.img_fen_list_flag);
		// On a freshly inflated row a null or empty level leaves the category text as the layout
		// defines it, so no else branch is needed here as it is in bindView.
		String level = cursor.getString(cursor.getColumnIndex("level"));
		if (level != null && level.length() > 0)
			txtCategory.setText(ChessApplication.getLevel(level.charAt(0), context));
		txtTitle.setText(cursor.getString(cursor.getColumnIndex("title")));
		int flag = cursor.getInt(cursor.getColumnIndex("flag"));
		if (flag == FunnyFen.STATUS_READ) {
			imgFlag.setImageResource(R.drawable.read_funny);
		} else if (flag == FunnyFen.STATUS_FINISH) {
			imgFlag.setImageResource(R.drawable.confirm);
		} else {
			imgFlag.setImageDrawable(null);
		}
		// The same _id tag is set as in bindView, so a row carries it whether it was just created
		// or reused.
		view.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
		return view;
	}
}
