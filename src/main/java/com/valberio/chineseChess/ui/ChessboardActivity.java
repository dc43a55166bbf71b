/*
 * Base activity for the single-player board screens. It puts a ChessboardView into the subclass's
 * layout, restores the saved game and the settings into Data.rsData, and turns the view's handler
 * messages into info text, sounds, the move list and the game-over dialog. Dialogs 1, 2, 3 and 6
 * are built in onCreateDialog, cached by the activity, and refreshed in onPrepareDialog. The
 * settings dialog writes preferences and restarts the game, and the exit dialog saves. Points
 * always persist through the "data" preferences; the position persists in tabledata only when no
 * fen was loaded.
 */
package com.valberio.chineseChess.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valberio.AppConnect;
import com.valberio.chineseChess.ChessActivity;
import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.adapter.ChessStepListAdapter;
import com.valberio.chineseChess.data.Data;
import com.valberio.chineseChess.utils.PgnFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 单机棋盘画面的基类: 人机对弈, 残局和打谱
 */
public class ChessboardActivity extends ChessActivity {

	FrameLayout mLayout;
	ChessboardView mBoardView;
	TextView mInfoTextView;
	// 着法列表
	List<String> lstChessStep = new ArrayList<String>();
	List<String> lstComment = new ArrayList<String>();
	ListView lvChessStep;
	ChessStepListAdapter chessStepAdapter;
	View layShowStep;
	// 棋盘图片
	String jpegFile;
	PgnFile pgn;

	/**
	 * alertDialog overwrites these fields on each call, so onCreateDialog wires btnDialogOK right
	 * after building a dialog, while the fields still point at it.
	 */
	Dialog dialog;
	LinearLayout dialogView;
	TextView txtMessage;
	Button btnDialogOK;
	Button btnDialogCancel;
	/**
	 * Game-over text kept so onPrepareDialog can put it into dialog 6 each time that dialog is
	 * shown.
	 */
	String strMessage;
	// 结束时的音效代码, 8 为玩家获胜
	int resultCode;

	/**
	 * 子类先设定 mLayout 和 mHandler, 再调用本方法.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved blob replaces rsData first, and the preferences then overwrite bytes 16..18.
		// The current settings therefore win over the ones stored with the game, and the view
		// constructor reads them through init().
		loadSavedGameData();
		loadConfigData();

		// Needs mHandler to be set already, since the view sends all its messages there.
		mBoardView = new ChessboardView(this, mHandler);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		mBoardView.setLayoutParams(param);
		// Index 0 puts the board under the layout's other children in drawing order.
		mLayout.addView(mBoardView, 0);

		mInfoTextView = (TextView) mLayout.findViewById(R.id.txtInfo);
		txtAmount = (TextView) mLayout.findViewById(R.id.txt_amount);
		layShowStep = mLayout.findViewById(R.id.lay_show_step);
		lvChessStep = (ListView) mLayout.findViewById(R.id.lvDyncQipu);
		chessStepAdapter = new ChessStepListAdapter(this, lstChessStep);
		lvChessStep.setAdapter(chessStepAdapter);
		// Message 4 fills the points text once the handler processes it; txtAmount is looked up
		// just above.
		mHandler.sendEmptyMessage(4);
	}

	void setInfoText(String txt) {
		mInfoTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.body_in));
		mInfoTextView.setText(txt);
	}

	/**
	 * 重新开局
	 */
	protected void rePlay() {
		// The order matters. reInit clears byte 0 so load(null) ignores the old position,
		// loadConfigData refills bytes 16..18 before init() reads them, and load(null) then starts
		// from mFenContent or the handicap opening.
		Data.reInit();
		loadConfigData();
		mBoardView.init();
		lstChessStep.clear();
		lstComment.clear();
		chessStepAdapter.notifyDataSetChanged();
		mBoardView.load(null);
	}

	// 读取存档局面
	void loadSavedGameData() {
		// Uses only the first row of tabledata; with no row, rsData keeps its current contents.
		Cursor cursor = ChessApplication.getDb(this).query("tabledata", null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			// The array from the cursor becomes Data.rsData itself.
			Data.rsData = cursor.getBlob(cursor.getColumnIndex("data"));
		}
		cursor.close();
	}

	// 读取设置: 先后手, 让子, 级别
	void loadConfigData() {
		SharedPreferences share = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Missing keys give 0, which means not flipped, no handicap and level 0.
		Data.rsData[16] = (byte) share.getInt("who", 0);
		Data.rsData[17] = (byte) share.getInt("handicap", 0);
		Data.rsData[18] = (byte) share.getInt("level", 0);
	}

	// 保存积分和局面
	void saveGameData() {
		SharedPreferences.Editor edit = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
		edit.putInt("totalAmount", ChessApplication.totalAmount);
		edit.putInt("spendAmount", ChessApplication.spendAmount);
		// commit writes synchronously, so the points are stored before the position is handled.
		edit.commit();

		// 残局和棋谱的局面不存, 以免盖掉人机对弈的存档
		if (mBoardView.mFenContent != null) {
			return;
		}
		// The current flip, handicap and level are stored in the blob along with the position.
		Data.rsData[16] = (byte) (Data.flipped ? 1 : 0);
		Data.rsData[17] = (byte) Data.handicap;
		Data.rsData[18] = (byte) Data.level;
		ContentValues values = new ContentValues();
		values.put("data", Data.rsData);
		// Keeps a single row: every existing row is updated with no where clause, and a row is
		// inserted only when the table is empty.
		Cursor cursor = ChessApplication.getDb(this).query("tabledata", null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			ChessApplication.getDb(this).update("tabledata", values, null, null);
		} else {
			ChessApplication.getDb(this).insert("tabledata", null, values);
		}
		cursor.close();
	}

	/** 公开分享的文字 */
	protected String getPublicContent() {
		return "";
	}

	/** 分享的棋谱 */
	protected String getShareContent() {
		return "";
	}

	/** 关闭胜利提示框后 */
	protected void onSuccessDialogClose() {
	}

	/** 离开棋盘 */
	protected void onBoardFinish() {
	}

	/**
	 * 分享: 棋谱存成 .pgn 文件, 文字和棋盘图片交给 ACTION_SEND
	 */
	void share() {
		try {
			// The file is named after the current time in milliseconds in the external storage
			// root. A write failure is ignored and the send still goes ahead.
			File file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".pgn");
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(getShareContent().getBytes("GBK"));
			fos.close();
		} catch (Exception e) {
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, getPublicContent());
		// With a board image, the intent carries it as a file URI with type image/jpeg; otherwise
		// it carries only the text as text/plain.
		if (jpegFile != null) {
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(jpegFile)));
		} else {
			intent.setType("text/plain");
		}
		startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back opens the exit confirmation instead of closing, and returning true consumes the
			// key.
			showDialog(2);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 对话框: 文字和两个按钮
	private Dialog alertDialog(String message) {
		// Builds a fresh dialog on each call. Cancel dismisses through the captured d, so a later
		// rebuild of the shared fields does not redirect it.
		dialog = new Dialog(this, R.style.dialog);
		dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);
		txtMessage = (TextView) dialogView.findViewById(R.id.txt_message);
		btnDialogOK = (Button) dialogView.findViewById(R.id.btn_dialog_ok);
		btnDialogCancel = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);
		txtMessage.setText(message);
		dialog.setContentView(dialogView);
		final Dialog d = dialog;
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ChessApplication.playSound(0);
				d.dismiss();
			}
		});
		return dialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog d;
		switch (id) {
		case 1:// 积分不足, 打开积分墙
			// The text is left empty here; onPrepareDialog fills in the current balance each time
			// the dialog is shown.
			d = alertDialog("");
			btnDialogOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					d.dismiss();
					AppConnect.getInstance(ChessboardActivity.this).showOffers(ChessboardActivity.this);
				}
			});
			return d;

		case 2:// 退出
			d = alertDialog(getString(R.string.info_exit));
			btnDialogOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					// Saves before finish so the points and the position survive leaving the
					// board.
					saveGameData();
					d.dismiss();
					onBoardFinish();
					finish();
				}
			});
			return d;

		case 3:// 设置
			d = new Dialog(this, R.style.dialog);
			final View settingView = LayoutInflater.from(this).inflate(R.layout.setting_layout, null);
			d.setContentView(settingView);
			settingView.findViewById(R.id.btn_dialog_ok).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					SharedPreferences.Editor edit = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
					// Stores each choice as its child position within the radio group, and check()
					// maps it back later. init() clamps handicap to 0..3 and level to 0..2.
					edit.putInt("who", checkedIndex(settingView, R.id.group_who));
					edit.putInt("handicap", checkedIndex(settingView, R.id.group_handicap));
					edit.putInt("level", checkedIndex(settingView, R.id.group_level));
					edit.commit();
					d.dismiss();
					// rePlay reads the preferences just committed here, through loadConfigData.
					rePlay();
				}
			});
			settingView.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					d.dismiss();
				}
			});
			return d;

		case 6:// 对局或棋谱结束: 确定, 或分享
			d = alertDialog(getString(R.string.text_gameover));
			btnDialogOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					d.dismiss();
					// In replay mode this hands off to onBoardFinish, and a player win (code 8)
					// calls onSuccessDialogClose. Losses and draws just close the dialog.
					if (mBoardView.phase == ChessboardView.PHASE_REPLAY) {
						onBoardFinish();
					} else if (resultCode == 8) {
						onSuccessDialogClose();
					}
				}
			});
			// In this dialog the second button becomes Share instead of Cancel.
			btnDialogCancel.setText(R.string.share_to);
			btnDialogCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					d.dismiss();
					share();
				}
			});
			return d;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// The balance shown is total minus spent, e.g. 50 earned and 30 spent shows 20.
		case 1:
			((TextView) dialog.findViewById(R.id.txt_message)).setText(String.format(getResources().getString(
					R.string.text_open_retract, ChessApplication.totalAmount - ChessApplication.spendAmount)));
			break;
		case 3:
			SharedPreferences share = getSharedPreferences("data", Context.MODE_PRIVATE);
			check(dialog, R.id.group_who, share.getInt("who", 0));
			check(dialog, R.id.group_handicap, share.getInt("handicap", 0));
			check(dialog, R.id.group_level, share.getInt("level", 0));
			break;
		case 6:
			if (strMessage != null) {
				((TextView) dialog.findViewById(R.id.txt_message)).setText(strMessage);
			}
			break;
		}
	}

	private static int checkedIndex(View view, int groupId) {
		RadioGroup group = (RadioGroup) view.findViewById(groupId);
		// With nothing checked, the id is -1, findViewById returns null and indexOfChild gives -1,
		// so max turns it into 0.
		return Math.max(0, group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())));
	}

	private static void check(Dialog dialog, int groupId, int index) {
		RadioGroup group = (RadioGroup) dialog.findViewById(groupId);
		// index must be a valid child position, since getChildAt returns null for any other value.
		group.check(group.getChildAt(index).getId());
	}

	/**
	 * Turns ChessboardView messages into UI changes. The what codes 1, 2, 3, 18 and 19 come from
	 * the view, and 4 is sent by onCreate.
	 */
	public class BoardHandler extends ChessHandler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:// 音效, 可带文字
				ChessApplication.playSound(msg.arg1);
				// A sound with no text stops here; a sound with text falls through so the text is
				// shown.
				if (msg.obj == null) {
					break;
				}
				// falls through
			case 1:// 文字
				setInfoText((String) msg.obj);
				break;
			case 3:// 对局结束
				ChessApplication.playSound(msg.arg1);
				// Kept so the OK button of dialog 6 can tell a player win (8) from the other
				// endings.
				resultCode = msg.arg1;
				strMessage = (String) msg.obj;
				setInfoText(strMessage);
				// Dropping the cached dialog makes onCreateDialog build a new one for this ending.
				removeDialog(6);
				showDialog(6);
				break;
			case 4:// 剩余积分
				if (txtAmount != null) {
					txtAmount.setText(String.format(getResources().getString(R.string.text_nodescription,
							ChessApplication.totalAmount - ChessApplication.spendAmount)));
				}
				break;
			case 18:// 新的着法
				lstChessStep.add((String) msg.obj);
				chessStepAdapter.notifyDataSetChanged();
				// Scrolls to the newest move and shows the move panel once the first move arrives.
				lvChessStep.setSelection(lstChessStep.size() - 1);
				layShowStep.setVisibility(View.VISIBLE);
				break;
			case 19:// 悔棋后只留 arg1 步
				// arg1 is the step count after a retract; e.g. with 6 entries and arg1 4, the
				// first 4 are kept.
				while (lstChessStep.size() > msg.arg1) {
					lstChessStep.remove(lstChessStep.size() - 1);
				}
				chessStepAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
}
