/*
 * Runs the two-player online Chinese chess screen. It lays out the board view, a status line, both
 * player panels and the action buttons, and turns button presses into room-variable updates sent
 * through VSChessboadView. The board view posts messages back to VSBoardHandler, which moves
 * between the ready and started states through setGameReady and setGameStart, fills in the
 * opponent panel and clocks, and opens the dialogs built in onCreateDialog. Game settings travel
 * in the static Data.rsData byte array: slots 16 to 18 are loaded from preferences at start and
 * written back to the tabledata row on exit. Every call to finish() here comes after a
 * LeaveRoomRequest, which is sent only when torsariaClient is non-null.
 */
package com.valberio.chineseChess.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valberio.AdInfo;
import com.valberio.AppConnect;
import com.valberio.chineseChess.ChessActivity;
import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.data.Data;
import com.valberio.chineseChess.ui.VSChessboadView.StateMsg;
import com.valberio.chineseChess.utils.Debug;
import com.torsaria.center.UserInfo;
import com.torsaria.client.requests.LeaveRoomRequest;
import com.torsaria.core.v2.entities.data.IWPArray;
import com.torsaria.core.v2.entities.data.IWPObject;
import com.torsaria.core.v2.entities.data.WPArray;
import com.torsaria.core.v2.entities.data.WPObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VSChessboardActivity extends ChessActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The board handler is assigned before super.onCreate, so the inherited mHandler field
		// already holds a VSBoardHandler while the base class initializes. The board view built
		// below is given this same handler.
		mHandler = new VSBoardHandler();
		super.onCreate(savedInstanceState);

		// Keeps the display awake for as long as this activity's window is shown, including while
		// a player waits on the clock.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		LayoutInflater inflater = LayoutInflater.from(this);
		mLayout = (FrameLayout) inflater.inflate(R.layout.game_board_layout_vs, null);
		setContentView(mLayout);
		
		// Only this one message is sent here. Handler case 5 reposts itself with the next index
		// every 30 seconds, so the rotation keeps going for as long as the handler processes
		// messages.
		if (ChessApplication.showAD) {
			// start the ad rotation with the first ad
			mHandler.sendMessage(Message.obtain(mHandler, 5, 0));
		}

		// Copies the saved side, handicap and level preferences into Data.rsData, so they are in
		// place before the board view is constructed.
		loadConfigData();

		mBoardView = new VSChessboadView(this, mHandler);
		// The board bitmap is decoded only for its size. The view gets exactly the image's width
		// and height and is centred in the frame.
		Bitmap img = BitmapFactory.decodeResource(getResources(),
				R.drawable.board);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(img.getWidth(),
				img.getHeight());
		param.gravity = Gravity.CENTER;
		mBoardView.setLayoutParams(param);
		mLayout.addView(mBoardView);

		mInfoTextView = new TextView(this);
		mInfoTextView.setTextColor(0xff333333);
		mInfoTextView.setTextSize(20);
		param = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		param.setMargins(5, 5, 5, 5);
		mInfoTextView.setLayoutParams(param);
		mLayout.addView(mInfoTextView);

		LayoutInflater structLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The start-game panel is stacked over the board with a 100 px top margin. It is hidden
		// right after its button is wired and shown again by setGameReady.
		startGameView = structLayoutInflater.inflate(R.layout.start_game_layout,
				null);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		lp.setMargins(0, 100, 0, 0);
		startGameView.setLayoutParams(lp);
		mLayout.addView(startGameView);

		initPieceLayout();

		btnRetract = (Button) mLayout.findViewById(R.id.btn_vs_retract);
		btnRetract.setOnClickListener(new OnClickListener() {
			public void onClick(View btn) {
				ChessApplication.playSound(0);

				// PHASE_THINKING means the opponent is to move, so a take-back is refused with a
				// notice. Above it, up to three take-backs are allowed per game, and retractTimes is
				// reset only in setGameReady.
				if (mBoardView.phase >= VSChessboadView.PHASE_THINKING) {
					if (mBoardView.phase == VSChessboadView.PHASE_THINKING) {
						mHandler.sendMessage(Message.obtain(mHandler,
								1, getResources().getString(
										R.string.opp_thinking)));
					} else if (retractTimes < 3) {
						// Without ads a take-back is free. With ads it costs 10 from the credit
						// balance, charged only when mBoardView.retract() succeeds, and message 4
						// then refreshes the shown balance. Example: totalAmount 30 and
						// spendAmount 20 allow one more, which leaves spendAmount at 30; on the
						// next press 30 > 30 fails and the score dialog opens.
						if(!ChessApplication.showAD){
							if (mBoardView.retract()) {
								requestRetract();
							}
						} else if (ChessApplication.totalAmount > ChessApplication.spendAmount) {
							if (mBoardView.retract()) {
								requestRetract();
								ChessApplication.spendAmount += 10;
								mHandler.sendEmptyMessage(4);
							}
						} else {
							// Removing the dialog first forces onCreateDialog to build it again,
							// so the message shows the current balance.
							removeDialog(SHOW_WAPS_SCORE);
							showDialog(SHOW_WAPS_SCORE);
						}
					} else {
						mHandler.sendMessage(Message.obtain(mHandler,
								1, getResources().getString(
										R.string.retract_notification)));
					}
				}
			}
		});

		btnDraw = (Button) mLayout.findViewById(R.id.btn_vs_draw);
		btnDraw.setOnClickListener(new OnClickListener() {
			public void onClick(View btn) {
				ChessApplication.playSound(0);

				// A draw offer goes out only once a game is under way (phase at or above
				// PHASE_THINKING). The request is an object keyed by this player's id; it is
				// stored under drawRequest in the shared room object and broadcast with the Draw
				// state.
				if (mBoardView.phase >= VSChessboadView.PHASE_THINKING) {
					WPObject obj = new WPObject();
					obj.putBool(String.valueOf(mBoardView.myId), true);
					mBoardView.room_obj.putWPObject("drawRequest", obj);
					mBoardView.updateRoomVars(StateMsg.Draw.toString(),
							mBoardView.room_obj);
				}
			}
		});

		btnGiveup = (Button) mLayout.findViewById(R.id.btn_vs_giveup);
		btnGiveup.setOnClickListener(new OnClickListener() {
			public void onClick(View btn) {
				ChessApplication.playSound(0);
				
				// Giving up publishes giveupRequest in the same way, then leaves the room and
				// closes the screen at once without waiting for any reply.
				if (mBoardView.phase >= VSChessboadView.PHASE_THINKING) { 
					WPObject obj = new WPObject();
					obj.putBool(String.valueOf(mBoardView.myId), true);
					mBoardView.room_obj.putWPObject("giveupRequest", obj);
					mBoardView.updateRoomVars(StateMsg.Giveup.toString(),
							mBoardView.room_obj);
					
					if (ChessApplication.torsariaClient != null) {
						ChessApplication.torsariaClient.send(new LeaveRoomRequest());
					}
					finish();
				}
			}
		});

		Button btnExit = (Button) mLayout.findViewById(R.id.btn_vs_exit);
		btnExit.setOnClickListener(new OnClickListener() {
			public void onClick(View btn) {
				ChessApplication.playSound(0);
				
				showDialog(PROGRAM_EXIT);
			}
		});

		Button btnStart = (Button) mLayout.findViewById(R.id.btn_vs_start);
		// The panel stays hidden only briefly, because setGameReady at the end of onCreate makes
		// it visible again.
		startGameView.setVisibility(View.GONE);
		btnStart.setOnClickListener(new OnClickListener() {
			public void onClick(View btn) {
				ChessApplication.playSound(0);

				// Readiness is reported only once both player ids are known, meaning both are
				// greater than zero.
				if (mBoardView.myId > 0 && mBoardView.oppId > 0) {
					IWPArray listArray;
					// The player list is read from the room object, or started empty when absent.
					// The entry already keyed by this player's id is removed before a new one is
					// appended.
					if (mBoardView.room_obj.containsKey("playerList")) {
						listArray = mBoardView.room_obj.getWPArray("playerList");
					} else {
						listArray = new WPArray();
					}
					for (int i = 0; i < listArray.size(); i++) {
						IWPObject listObj = (IWPObject) listArray.getElementAt(i);
						if (listObj.containsKey(String.valueOf(mBoardView.myId))) {
							listArray.removeElementAt(i);
						}
					}

					// The entry's value is the number of milliseconds since setGameReady recorded
					// startTime. Example: pressing Start 12,000 ms after the room was entered
					// stores 12000 under this player's id.
					WPObject obj = new WPObject();
					obj.putLong(String.valueOf(mBoardView.myId), new Date()
							.getTime()
							- startTime);
					listArray.addWPObject(obj);

					mBoardView.room_obj.putWPArray("playerList", listArray);
					mBoardView.updateRoomVars(
							StateMsg.ReadyList.toString(),
							mBoardView.room_obj);
				}
			}
		});

		Button change = (Button) mLayout.findViewById(R.id.btn_vs_change);
		change.setOnClickListener(new OnClickListener() {
			public void onClick(View btn) {
				ChessApplication.playSound(0);

				// Handler message 14 later removes the EXCHANGE_ROOM_DIALOG progress dialog.
				mBoardView.exchangeRoom();
			}
		});
		
		
		tvMyName = (TextView) mLayout.findViewById(R.id.my_user_name);
		tvMyLevel = (TextView) mLayout.findViewById(R.id.my_user_level);
		tvMyTime = (TextView) mLayout.findViewById(R.id.my_user_time);
		imgMyPic = (ImageView) mLayout.findViewById(R.id.my_pic);
		tvOppName = (TextView) mLayout.findViewById(R.id.opp_user_name);
		tvOppLevel = (TextView) mLayout.findViewById(R.id.opp_user_level);
		tvOppTime = (TextView) mLayout.findViewById(R.id.opp_user_time);
		imgOppPic = (ImageView) mLayout.findViewById(R.id.opp_pic);
		
		ad_pic = (ImageView) mLayout.findViewById(R.id.ad_pic);
		
		imgMyPic.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				ChessApplication.playSound(0);
				
				ChessApplication.torsariaCenter.showWebpage("userinfo");
			}
		});
		
		// Called last, after every button, label and the start panel that it touches have been
		// looked up.
		setGameReady();
	}

	/**
	 * Order matters: the shared Data is reset, the saved config bytes are applied again, and only
	 * then is the board view reinitialized, reloaded and repainted.
	 */
	private void rePlay() {
		Data.reInit();

		loadConfigData();

		mBoardView.init();
		mBoardView.load();
		mBoardView.paint();
	}
	
	/**
	 * Fills this player's panel from the signed-in user held by torsariaClient. The picture is
	 * replaced only when the icon URL yields a bitmap; otherwise the previous image stays.
	 */
	private void setMyInfo() {
		tvMyName.setText(ChessApplication.torsariaClient.getMySelf().getUserInfo().getName());
		tvMyLevel.setText(getString(R.string.level_name) + "\uff1a" 
				+ ChessApplication.getLevel(ChessApplication.torsariaClient.getMySelf().getUserInfo().getLevel(), this));
		Bitmap userPic = ChessApplication.getBitmapFromUrl(ChessApplication.torsariaClient.getMySelf().getUserInfo().getIcon());
		if (userPic != null) {
			imgMyPic.setImageBitmap(userPic);
		}
	}
	
	/**
	 * A non-null user fills the opponent panel, and the picture is made visible only when a bitmap
	 * was fetched. Null clears the name and level and hides the clock and picture, which is how
	 * handler messages 6 and 7 show an empty seat.
	 */
	private void setOppInfo(UserInfo userInfo) {		
		if (userInfo != null) {
			tvOppName.setText(userInfo.getName());
			tvOppLevel.setText(getString(R.string.level_name) + "\uff1a" + ChessApplication.getLevel(userInfo.getLevel(), this));
			Bitmap userPic = ChessApplication.getBitmapFromUrl(userInfo.getIcon());
			if (userPic != null) {
				imgOppPic.setVisibility(View.VISIBLE);
				imgOppPic.setImageBitmap(userPic);
			}
		} else {
			tvOppName.setText("");
			tvOppLevel.setText("");			
			tvOppTime.setVisibility(View.INVISIBLE);
			imgOppPic.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Publishes a take-back request under retractRequest, carrying this player's id flag and the
	 * current Data.rsData bytes. It then counts toward the limit of three that the retract button
	 * checks.
	 */
	void requestRetract() {
		WPObject obj = new WPObject();
		obj.putBool(String.valueOf(mBoardView.myId), true);
		obj.putByteArray("rsData", Data.rsData);
		mBoardView.room_obj.putWPObject("retractRequest", obj);
		mBoardView.updateRoomVars(StateMsg.Retract.toString(), mBoardView.room_obj);

		retractTimes++;
	}

	/**
	 * Returns the screen to the pre-game state. A fresh room object drops any earlier requests and
	 * player list, EnterRoom is announced with no payload, the start panel is shown, the in-game
	 * buttons are disabled and both clocks are hidden. Resetting retractTimes and startTime here
	 * makes the take-back limit and the ready timing count from this point.
	 */
	void setGameReady() {
		mBoardView.room_obj = new WPObject();
		mBoardView.updateRoomVars(StateMsg.EnterRoom.toString(), null);
		startGameView.setVisibility(View.VISIBLE);

		btnRetract.setEnabled(false);
		btnDraw.setEnabled(false);
		btnGiveup.setEnabled(false);

		tvOppTime.setVisibility(View.INVISIBLE);
		tvMyTime.setVisibility(View.INVISIBLE);
		
		retractTimes = 0;
		startTime = new Date().getTime();
	}

	/**
	 * Counterpart of setGameReady, used for handler phase 8: it hides the start panel, enables the
	 * in-game buttons and shows both clocks.
	 */
	void setGameStart() {
		startGameView.setVisibility(View.GONE);

		btnRetract.setEnabled(true);
		btnDraw.setEnabled(true);
		btnGiveup.setEnabled(true);
		
		tvOppTime.setVisibility(View.VISIBLE);
		tvMyTime.setVisibility(View.VISIBLE);
	}

	/**
	 * Every update restarts the body_in animation, even when the text is unchanged.
	 */
	void setInfoText(String txt) {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.body_in);
		mInfoTextView.startAnimation(animation);
		mInfoTextView.setText(txt);
	}

	/**
	 * Screens narrower than 240 px get the CHECK_SCREEN dialog, whose only button leaves the room
	 * and finishes. Screens 240 px and wider pass silently.
	 */
	private void checkScreen(int width) {
		if (width < 240) {
			showDialog(CHECK_SCREEN);
		}
	}

	private void initPieceLayout() {
		// Only the width feeds the screen check; the height is just logged alongside it.
		Display display = this.getWindowManager().getDefaultDisplay();
		int sw = display.getWidth();
		int sh = display.getHeight();
		Debug.i("Screen size: " + sw + "x" + sh);

		checkScreen(sw);
	}

	/**
	 * Replaces Data.rsData with the blob from the first tabledata row. With no rows the array is
	 * left as it was, and the cursor is closed in both cases.
	 */
	void loadSavedGameData() {
		Cursor cursor = ChessApplication.getDb(this).query("tabledata", null, null,
				null, null, null, null);
		if (cursor.moveToFirst()) {
			int data = cursor.getColumnIndex("data");
			Data.rsData = cursor.getBlob(data);
		}
		cursor.close();
	}

	/**
	 * Missing preferences default to 0. Each value is narrowed to a byte and written into slots
	 * 16, 17 and 18 of Data.rsData, the same slots that the exit dialog fills from Data.flipped,
	 * Data.handicap and Data.level before saving.
	 */
	void loadConfigData() {
		SharedPreferences share = getSharedPreferences("data", Context.MODE_PRIVATE);
		int flipped = share.getInt("who", 0);
		int handicap = share.getInt("handicap", 0);
		int level = share.getInt("level", 0);

		Data.rsData[16] = (byte) flipped;
		Data.rsData[17] = (byte) handicap;
		Data.rsData[18] = (byte) level;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back opens the exit confirmation instead of closing the screen. Home is consumed by
		// returning true without any action, and every other key goes to the base class.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showDialog(PROGRAM_EXIT);
			break;
		case KeyEvent.KEYCODE_HOME:
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every case reuses the shared dialog, dialogView, txtMessage, imgIcon and button fields,
		// so after each call they point at the widgets of the dialog built last. onPrepareDialog
		// therefore looks up its text view again from the dialog it is handed.
		switch (id) {
		case SHOW_WAPS_SCORE:// no retract credit left, offer to earn more
			dialog = new Dialog(this,R.style.dialog);
			dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);	
			
			txtMessage = (TextView) dialogView.findViewById(R.id.txt_message);
			imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
			btnDialogOK = (Button) dialogView.findViewById(R.id.btn_dialog_ok);
			btnDialogCancel = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);	
			
			// Shows the remaining credit, totalAmount minus spendAmount. Example: 30 and 20 format
			// the message with 10.
			txtMessage.setText(String.format(getResources().getString(
					R.string.text_open_retract, ChessApplication.totalAmount - ChessApplication.spendAmount)));
			
			btnDialogOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					
					// This dialog is dismissed before the AppConnect offers screen opens.
					dismissDialog(SHOW_WAPS_SCORE);
					AppConnect.getInstance(VSChessboardActivity.this).showOffers(VSChessboardActivity.this);
				}
			});
			btnDialogCancel.setVisibility(View.GONE);
			
			dialog.setContentView(dialogView);
			return dialog;

		case PROGRAM_EXIT:// exit confirmation dialog
			dialog = new Dialog(this,R.style.dialog);
			dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);	
			
			txtMessage = (TextView) dialogView.findViewById(R.id.txt_message);
			imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
			btnDialogOK = (Button) dialogView.findViewById(R.id.btn_dialog_ok);
			btnDialogCancel = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);	
			
			txtMessage.setText(R.string.info_exit);
			
			btnDialogOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					
					// On a confirmed exit the credit counters are first saved to the data
					// preferences. Slots 16 to 18 are then refreshed from Data, so the stored blob
					// carries the live side, handicap and level.
					SharedPreferences share = getSharedPreferences("data", Context.MODE_PRIVATE);
					Editor edit = share.edit();
					edit.putInt("totalAmount", ChessApplication.totalAmount);
					edit.putInt("spendAmount", ChessApplication.spendAmount);
					edit.commit();

					Cursor cursor = ChessApplication.getDb(VSChessboardActivity.this).query("tabledata",
							null, null, null, null, null, null);

					Data.rsData[16] = (byte) (Data.flipped ? 1 : 0);
					Data.rsData[17] = (byte) Data.handicap;
					Data.rsData[18] = (byte) Data.level;

					ContentValues values = new ContentValues();
					values.put("data", Data.rsData);

					// If any row exists, the update runs with no where clause, so every tabledata
					// row gets the new blob; if none exists, a single row is inserted. Either way
					// the table ends with the current bytes in the first row, which
					// loadSavedGameData reads.
					if (cursor.moveToFirst()) {
						ChessApplication.getDb(VSChessboardActivity.this).update("tabledata", values, null,
								null);
					} else {
						ChessApplication.getDb(VSChessboardActivity.this).insert("tabledata", null,
								values);
					}
					cursor.close();
					
					if (ChessApplication.torsariaClient != null) {
						ChessApplication.torsariaClient.send(new LeaveRoomRequest());
					}
					finish();	
				}
			});
			btnDialogCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					
					dismissDialog(PROGRAM_EXIT);
				}
			});
			
			dialog.setContentView(dialogView);
			return dialog;

		case FINISH_GAME_DIALOG:// game end dialog
			dialog = new Dialog(this,R.style.dialog);
			dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);	
			
			txtMessage = (TextView) dialogView.findViewById(R.id.txt_message);
			imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
			btnDialogOK = (Button) dialogView.findViewById(R.id.btn_dialog_ok);
			btnDialogCancel = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);	
			// strMessage is set by handler case 3 just before showDialog and is read when this
			// dialog is built.
			txtMessage.setText(strMessage);	
			
			btnDialogOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					
					if (ChessApplication.torsariaClient != null) {
						ChessApplication.torsariaClient.send(new LeaveRoomRequest());
					}
					finish();
				}
				
			});
			btnDialogCancel.setVisibility(View.GONE);
			
			dialog.setContentView(dialogView);
			return dialog;

		case CHECK_SCREEN:// unsupported screen size dialog
			dialog = new Dialog(this,R.style.dialog);
			dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);	
			
			txtMessage = (TextView) dialogView.findViewById(R.id.txt_message);
			imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
			btnDialogOK = (Button) dialogView.findViewById(R.id.btn_dialog_ok);
			btnDialogCancel = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);
			txtMessage.setText(R.string.info_not_support);
			
			btnDialogOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					
					if (ChessApplication.torsariaClient != null) {
						ChessApplication.torsariaClient.send(new LeaveRoomRequest());
					}
					finish();
				}
				
			});
			btnDialogCancel.setVisibility(View.GONE);
			
			dialog.setContentView(dialogView);
			return dialog;

		case CONTINUE_GAME_DIALOG:// opponent left: quit or play on against the computer
			dialog = new Dialog(this,R.style.dialog);
			dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);	
			
			txtMessage = (TextView) dialogView.findViewById(R.id.txt_message);
			imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
			btnDialogOK = (Button) dialogView.findViewById(R.id.btn_dialog_ok);
			btnDialogCancel = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);
			
			txtMessage.setText(strMessage);
			
			btnDialogOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					
					if (ChessApplication.torsariaClient != null) {
						ChessApplication.torsariaClient.send(new LeaveRoomRequest());
					}
					finish();
				}
			});
			
			btnDialogCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					
					// Cancel keeps the screen open: the dialog is dismissed, the room is left and
					// the board view is switched over through computerExchange.
					dismissDialog(CONTINUE_GAME_DIALOG);
					ChessApplication.torsariaClient.send(new LeaveRoomRequest());
					mBoardView.computerExchange();
				}
			});
			
			dialog.setContentView(dialogView);
			return dialog;

		case RETRACT_CONFIRM_DIALOG:
			dialog = new Dialog(this,R.style.dialog);
			dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);	
			
			txtMessage = (TextView) dialogView.findViewById(R.id.txt_message);
			imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
			btnDialogOK = (Button) dialogView.findViewById(R.id.btn_dialog_ok);
			btnDialogCancel = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);
			
			// Handler case 9 has already applied the opponent's take-back before this dialog
			// appears, so the dialog is only a notice and OK just dismisses it.
			txtMessage.setText(R.string.retract_request);
			
			btnDialogOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					
					dismissDialog(RETRACT_CONFIRM_DIALOG);
				}
				
			});
			btnDialogCancel.setVisibility(View.GONE);
			
			dialog.setContentView(dialogView);
			return dialog;

		case ACCEPT_DRAW_DIALOG:
			dialog = new Dialog(this,R.style.dialog);
			dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);	
			
			txtMessage = (TextView) dialogView.findViewById(R.id.txt_message);
			imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
			btnDialogOK = (Button) dialogView.findViewById(R.id.btn_dialog_ok);
			btnDialogCancel = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);
			
			txtMessage.setText(R.string.accept_message);
			
			btnDialogOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					if (ChessApplication.torsariaClient != null) {
						ChessApplication.torsariaClient.send(new LeaveRoomRequest());
					}
					finish();
				}
				
			});
			btnDialogCancel.setVisibility(View.GONE);
			
			dialog.setContentView(dialogView);
			return dialog;
			
		case REQUEST_DRAW_DIALOG:
			dialog = new Dialog(this,R.style.dialog);
			dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);	
			
			txtMessage = (TextView) dialogView.findViewById(R.id.txt_message);
			imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
			btnDialogOK = (Button) dialogView.findViewById(R.id.btn_dialog_ok);
			btnDialogCancel = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);
			
			txtMessage.setText(R.string.draw_request);
			((ImageTextButton) btnDialogOK).setText(getString(R.string.accept));
			// Accepting publishes acceptDrawRequest keyed by this player's id, then leaves the
			// room and finishes without waiting for an answer to the broadcast.
			btnDialogOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					
					WPObject obj = new WPObject();
					obj.putBool(String.valueOf(mBoardView.myId), true);
					mBoardView.room_obj.putWPObject("acceptDrawRequest", obj);
					mBoardView.updateRoomVars(StateMsg.AcceptDraw.toString(), mBoardView.room_obj);
					
					if (ChessApplication.torsariaClient != null) {
						ChessApplication.torsariaClient.send(new LeaveRoomRequest());
					}
					finish();			
				}
			});
			((ImageTextButton) btnDialogCancel).setText(getString(R.string.deny));
			// Denying publishes denyDrawRequest and posts the deny notice to the status line
			// through message 1. The game continues, because the dialog is only dismissed.
			btnDialogCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					
					WPObject obj = new WPObject();
					obj.putBool(String.valueOf(mBoardView.myId), true);
					mBoardView.room_obj.putWPObject("denyDrawRequest", obj);
					mBoardView.updateRoomVars(StateMsg.DenyDraw.toString(), mBoardView.room_obj);
					mHandler.sendMessage(Message.obtain(mHandler,
							1, getResources().getString(
									R.string.deny_message)));
					dismissDialog(REQUEST_DRAW_DIALOG);
				}
			});
			
			dialog.setContentView(dialogView);
			return dialog;
			
		case GIVEUP_REQUEST_DIALOG:
			dialog = new Dialog(this,R.style.dialog);
			dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);	
			
			txtMessage = (TextView) dialogView.findViewById(R.id.txt_message);
			imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
			btnDialogOK = (Button) dialogView.findViewById(R.id.btn_dialog_ok);
			btnDialogCancel = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);
			
			// Reached through handler message 12 when the opponent gives up, so the text
			// congratulates this player; OK leaves the room.
			txtMessage.setText(R.string.text_congraduation);
			
			btnDialogOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ChessApplication.playSound(0);
					
					if (ChessApplication.torsariaClient != null) {
						ChessApplication.torsariaClient.send(new LeaveRoomRequest());
					}
					finish();
				}
				
			});
			btnDialogCancel.setVisibility(View.GONE);
			
			dialog.setContentView(dialogView);
			return dialog;
			
		case EXCHANGE_ROOM_DIALOG:
			// Unlike the other cases, this dialog is shown from inside onCreateDialog and is held
			// in a local variable rather than in the shared dialog field.
			Dialog progressDialog = new Dialog(this,R.style.dialog);	
    		progressDialog.requestWindowFeature(Window.FEATURE_PROGRESS);
    		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		
    		LayoutInflater inflater = LayoutInflater.from(this);
    		progressView = (LinearLayout) inflater.inflate(R.layout.progress_dialog_layout, null);
    		
    		final ImageView imgLoadingAnim = (ImageView) progressView
					.findViewById(R.id.imgLoadingAnim);
    		imgLoadingAnim.setBackgroundResource(R.anim.loading_anim);
    		
    		// Backing out of the wait leaves the room and closes the whole screen, not just the
    		// dialog.
    		progressDialog.setCancelable(true);
    		progressDialog.setOnCancelListener(new OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				if (ChessApplication.torsariaClient != null) {
    					ChessApplication.torsariaClient.send(new LeaveRoomRequest());
    				}
    				finish();
    			}
    		});
    		progressDialog.show();
    		
    		progressDialog.setContentView(progressView);
    		
    		// start the loading animation once the view is attached
    		mHandler.postDelayed(new Runnable() {
    			public void run() { 
    				AnimationDrawable animationDrawable = (AnimationDrawable)imgLoadingAnim.getBackground(); 
    		    	animationDrawable.start();
    			} 
    		}, 400);
    		
    		return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case SHOW_WAPS_SCORE:
			txtMessage = (TextView) dialog.findViewById(R.id.txt_message);
			txtMessage.setText(String.format(getResources().getString(
					R.string.text_open_retract, ChessApplication.totalAmount - ChessApplication.spendAmount)));
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Reads the signed-in user from torsariaClient, which must already hold a user before this
		// screen resumes.
		setMyInfo();
		super.onResume();
	}

	public class VSBoardHandler extends ChessHandler {
		/**
		 * The base ChessHandler handling runs first for every message; the switch below then adds
		 * this screen's reactions, keyed by msg.what.
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:// computer is thinking
				setInfoText(getResources().getString(R.string.info_thinking));
				break;
			// Message 2 plays the sound in arg1 and then falls into case 1, so the text is set
			// twice. A null obj skips only the first set.
			case 2:
				ChessApplication.playSound(msg.arg1);
				if (msg.obj != null) {
					setInfoText((String) msg.obj);
				}
				// falls through
			case 1:// plain info text
				setInfoText((String) msg.obj);
				break;
			// The text defaults to text_gameover unless obj carries a String. It must be stored in
			// strMessage before showDialog, because onCreateDialog reads it from there.
			case 3:// game over
				ChessApplication.playSound(msg.arg1);
				strMessage = getString(R.string.text_gameover);
				if(msg.obj != null){
					strMessage = (String) msg.obj;
				}
				showDialog(FINISH_GAME_DIALOG);
				break;
			// Chooses the message the same way as case 3, then clears the opponent panel before
			// offering to quit or to continue.
			case 6:// opponent gone
				ChessApplication.playSound(msg.arg1);
				strMessage = getString(R.string.text_gameover);
				if(msg.obj != null){
					strMessage = (String) msg.obj;
				}
				setOppInfo(null);
				showDialog(CONTINUE_GAME_DIALOG);
				break;
			// Refreshed only once txtAmount has been set; the text shows totalAmount minus
			// spendAmount.
			case 4:// refresh the remaining score
				if (txtAmount != null) {
					txtAmount.setText(String.format(
						getResources().getString(R.string.text_nodescription, ChessApplication.totalAmount - ChessApplication.spendAmount)));
				}
				break;
			case 5:// rotate the ad picture every 30 seconds
				// obj holds an Integer index that grows by one each round and is wrapped by the
				// list size. Example: with 3 ads, indexes 0, 1, 2, 3, 4 show ads 0, 1, 2, 0, 1.
				// The list is fetched again each round until a non-null one comes back, and with
				// an empty list the previous adInfo stays in use.
				int adIndex = (Integer) msg.obj;
				if(adInfoList == null){
					adInfoList = AppConnect.getInstance(VSChessboardActivity.this).getAdInfoList();
				}
				if (adInfoList != null && adInfoList.size() > 0) {
					adInfo = adInfoList.get(adIndex%adInfoList.size());
				}
				if(adInfo != null){
					adId = adInfo.getAdId();
					Bitmap adBitmap = adInfo.getAdIcon();
					ad_pic.setImageBitmap(adBitmap);
					// A new click listener is attached each round. It reads the adId field when
					// tapped, so it acts on the ad shown at that moment.
					ad_pic.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							ChessApplication.playSound(0);
							
							AppConnect.getInstance(VSChessboardActivity.this).clickAd(adId);
							AppConnect.getInstance(VSChessboardActivity.this).downloadAd(adId);
							Toast.makeText(VSChessboardActivity.this, R.string.downloading, Toast.LENGTH_LONG).show();
						}
					});
				}

				// Reposted in every case, even when no ad is available, so the rotation keeps
				// trying every 30,000 ms.
				mHandler.sendMessageDelayed(Message.obtain(mHandler, 5, adIndex+1), 30000L);
				break;
			// Only phase 0 (ready) and phase 8 (started) change the controls; any other phase
			// value is ignored, and so is a null obj.
			case 8:// game phase changed
				if (msg.obj != null) {
					int phase = (Integer) msg.obj;
					switch (phase) {
					case 0:
						setGameReady();
						break;
					case 8:
						setGameStart();
						break;
					default:
						break;
					}
				}
				break;

			case 7:// opponent info
				if (msg.obj != null) {
					setOppInfo((UserInfo) msg.obj);
				} else {
					setOppInfo(null);
				}
				break;

			case 10:// opponent asks for a draw
				showDialog(REQUEST_DRAW_DIALOG);
				break;

			case 11:// opponent accepted the draw
				showDialog(ACCEPT_DRAW_DIALOG);
				break;

			case 12:// opponent gave up
				showDialog(GIVEUP_REQUEST_DIALOG);
				break;

			// obj is the byte array from the opponent's request and is passed to
			// mBoardView.acceptRetract before the notice appears. The notice is shown even when
			// obj is null.
			case 9:// opponent retracted a move
				if(msg.obj != null){
					mBoardView.acceptRetract((byte[]) msg.obj);
				}

				showDialog(RETRACT_CONFIRM_DIALOG);
				break;

			// arg1 and arg2 are the elapsed milliseconds for this player and for the opponent,
			// each subtracted from a 600,000 ms (10 minute) allowance. Example: arg1 = 90,000
			// leaves 510,000 ms, which is then formatted with the time_format pattern.
			case 13:// remaining time of both players
				SimpleDateFormat simple = new SimpleDateFormat(getString(R.string.time_format));
				tvMyTime.setText(simple.format(new Date(600000 - msg.arg1)));
				
				tvOppTime.setText(simple.format(new Date(600000 - msg.arg2)));
				break;
			// Closes the room-change progress dialog. removeDialog also discards it, so the next
			// request builds a new one.
			case 14:
				removeDialog(EXCHANGE_ROOM_DIALOG);
				break;			
			}
		}
	}

	/**
	 * The ad currently displayed, its id and the list it came from, all filled in by handler case
	 * 5.
	 */
	String adId;
	AdInfo adInfo;
	List<AdInfo> adInfoList;

	FrameLayout mLayout;
	TextView mInfoTextView;
	VSChessboadView mBoardView;

	TextView tvMyLevel;
	TextView tvMyName;
	TextView tvMyTime;
	ImageView imgMyPic;
	TextView tvOppLevel;
	TextView tvOppName;
	TextView tvOppTime;
	ImageView imgOppPic;
	
	Button btnRetract;
	Button btnDraw;
	Button btnGiveup;
	ImageView ad_pic;

	View startGameView;
	LinearLayout progressView;
	TextView txtProgressMessage;
	String strMessage;

	/**
	 * Shared by every case of onCreateDialog; each dialog creation overwrites them.
	 */
	Dialog dialog;
	LinearLayout dialogView;
	TextView txtMessage;
	ImageView imgIcon;
	Button btnDialogOK;
	Button btnDialogCancel;

	/**
	 * Ids passed to showDialog, dismissDialog and removeDialog; each case in onCreateDialog builds
	 * the dialog for the id it matches.
	 */
	final public int SHOW_WAPS_SCORE = 1;
	final public int PROGRAM_EXIT = 2;
	final public int SYSTEM_SETTING = 3;
	final public int CHECK_SCREEN = 4;
	final public int CONTINUE_GAME_DIALOG = 5;
	final public int FINISH_GAME_DIALOG = 6;
	final public int REQUEST_DRAW_DIALOG = 7;
	final public int RETRACT_CONFIRM_DIALOG = 8;
	final public int ACCEPT_DRAW_DIALOG = 9;
	final public int GIVEUP_REQUEST_DIALOG = 10;
	final public int EXCHANGE_ROOM_DIALOG = 11;

	/**
	 * Take-backs used in the current game, capped at three by the retract button and reset to zero
	 * by setGameReady.
	 */
	int retractTimes = 0;
	/**
	 * Epoch milliseconds at the last setGameReady; the Start button reports the time elapsed since
	 * then.
	 */
	Long startTime = 0L;
}
