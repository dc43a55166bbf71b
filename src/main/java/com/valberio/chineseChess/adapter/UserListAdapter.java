/*
 * Fills a list view with the users the shared client knows, one row per user showing an icon, a
 * name and a state line. Each row is built from user_list_item; the icon loads asynchronously, and
 * the state compares the user with the current player and with the lobby room taken from the
 * client held in ChessApplication.
 */
package com.valberio.chineseChess.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.chineseChess.ChessActivity;
import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.utils.AsyncImageLoader;
import com.torsaria.client.entities.Room;
import com.torsaria.client.entities.User;

import java.util.List;

public class UserListAdapter extends ArrayAdapter<User> {
	private Activity mContext;
	private Room lobby;

	public UserListAdapter(ChessActivity chessActivity, List<User> users) {
		// Resource id 0 is never read, because getView builds every row itself.
		super(chessActivity, 0, users);
		mContext = chessActivity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = this.getItem(position);
		// A new row is inflated on each call, replacing whatever convertView was passed in.
		convertView = View.inflate(getContext(), R.layout.user_list_item, null);

		ImageView imgPic = (ImageView) convertView.findViewById(R.id.img_user_list_pic);
		TextView txtName = (TextView) convertView.findViewById(R.id.txt_user_list_name);
		TextView txtState = (TextView) convertView.findViewById(R.id.txt_user_list_state);

		AsyncImageLoader.loadImage(user.getUserInfo().getIcon(), imgPic);

		txtName.setText(user.getName());

		// The lobby is looked up as each row is drawn, so the state follows the rooms the client
		// knows now.
		lobby = ChessApplication.torsariaClient.getRoomByName(mContext.getString(R.string.lobbyRoom));

		// The user's own row always reads idle; any other user reads click_join while in the
		// lobby, and already_play otherwise.
		txtState.setText((user.getId()==ChessApplication.torsariaClient.getMySelf().getId()?R.string.idle:
					(user.isJoinedInRoom(lobby)?R.string.click_join:R.string.already_play)));

		return convertView;
	}

}
