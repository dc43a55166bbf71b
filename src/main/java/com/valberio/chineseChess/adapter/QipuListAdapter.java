/*
 * Shows saved game records as list rows, each with event and round, date and site, a result line
 * that names both sides with team and Elo, and an opening line. getView reuses a recycled row when
 * given one, hides the event or date line when its text is blank, and picks the icon by which side
 * started. The context is kept for the no_name fallback string.
 */
package com.valberio.chineseChess.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.chineseChess.R;
import com.valberio.chineseChess.entity.Qipu;

import java.util.List;

public class QipuListAdapter extends ArrayAdapter<Qipu> {

	private Activity mContext;
	private List<Qipu> mItems;	

	public QipuListAdapter(Activity context, List<Qipu> items) {
		super(context, 0, items);
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Qipu qipu = getItem(position);

		// Because rows are reused, every field is set on each call, and both optional lines reset
		// their visibility in both branches.
		View v = convertView;
		if (v == null) {
			v = View.inflate(getContext(), R.layout.qipu_list_item, null);
		}
		ImageView imgIcon = (ImageView) v.findViewById(R.id.img_qipu_list_icon);
		TextView txtEvent = (TextView) v.findViewById(R.id.txt_qipu_list_event);
		TextView txtDate = (TextView) v.findViewById(R.id.txt_qipu_list_date);
		TextView txtResult = (TextView) v.findViewById(R.id.txt_qipu_list_result);
		TextView txtEcco = (TextView) v.findViewById(R.id.txt_qipu_list_ecco);
		// The pieces are joined before trimming, so an event and a round that are both empty or
		// only spaces hide the line.
		String temp = (qipu.getEvent() + qipu.getRound()).trim();
		if (temp.length() > 0) {
			txtEvent.setText(temp);
			txtEvent.setVisibility(View.VISIBLE);
		} else {
			txtEvent.setVisibility(View.GONE);
		}
		temp = (qipu.getDate() + " " + qipu.getSite()).trim();
		if (temp.length() > 0) {
			txtDate.setText(temp);
			txtDate.setVisibility(View.VISIBLE);
		} else {
			txtDate.setVisibility(View.GONE);
		}

		int result = qipu.getResult();
		int sdStart = qipu.getSdStart();
		// A result of 0 gives " (对) ", 1 the win text, 2 the draw text, and any other value the
		// loss text. Within each, sdStart 0 picks the 先 form and any other value the 后 form. For
		// example, result 2 with sdStart 1 gives " (后和) ".
		String strResult = result == 0 ? " (对) "
				: result == 1 ? sdStart == 0 ? " (先胜) "
						: " (后胜) "
						: result == 2 ? sdStart == 0 ? " (先和) "
								: " (后和) "
								: sdStart == 0 ? " (先负) "
										: " (后负) ";
		// An empty red or black name falls back to the no_name string. length() is called
		// directly, so getRed and getBlack must not return null.
		String redName = qipu.getRed().length() == 0 ? mContext.getString(R.string.no_name) : qipu.getRed();
		String blackName = qipu.getBlack().length() == 0 ? mContext.getString(R.string.no_name) : qipu.getBlack();
		txtResult.setText(qipu.getRedTeam() + " " + redName + " " + qipu.getRedElo() + " "
				+ strResult + " " + qipu.getBlackTeam() + " " + blackName + " " + qipu.getBlackElo());
		txtEcco.setText(qipu.getEcco() + " " + qipu.getOpening() + " " + qipu.getVariation());

		// sdStart 0 shows the rk icon, and any other value shows bk.
		if (sdStart == 0) {
			imgIcon.setImageResource(R.drawable.rk);
		} else {
			imgIcon.setImageResource(R.drawable.bk);
		}

		return v;
	}
}
