/*
 * Runs the game lobby screen: a swipeable ViewFlow of pages from LobbySwitchAdapter with a title
 * indicator, plus managed dialogs keyed by the DIALOG_* ids that drive connecting, logging in,
 * error recovery and room invitations. Dialog buttons chain to one another through showDialog and
 * removeDialog. Connect leads to the progress dialog and ChessApplication.connectToServer,
 * connection errors return to connect, and login errors return to login. The adapter gets the
 * activity's handler and supplies the texts and room name that the error and invite dialogs show,
 * so it must hold them before those dialogs are built. Each builder overwrites the shared view
 * fields, which therefore point at the most recently built dialog.
 */
package com.valberio.chineseChess.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valberio.chineseChess.ChessActivity;
import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.adapter.LobbySwitchAdapter;
import com.valberio.chineseChess.widget.TitleFlowIndicator;
import com.valberio.chineseChess.widget.ViewFlow;
import com.torsaria.client.requests.JoinRoomRequest;
import com.torsaria.client.requests.LoginRequest;
import com.torsaria.client.util.WPSessionUtils;

public class GameLobbyActivity extends ChessActivity {
	public static final int DIALOG_CONNECT_ID = 0;
	public static final int DIALOG_CONNECTING_ID = 1;
	public static final int DIALOG_CONNECTION_ERROR_ID = 2;
	public static final int DIALOG_LOGIN_ID = 3;
	public static final int DIALOG_LOGIN_ERROR_ID = 4;
	public static final int DIALOG_CONNECTION_LOST_ID = 5;
	public static final int DIALOG_NO_RESPONSE = 6;
	public static final int DIALOG_FORCE_CLOSE = 7;
	public static final int DIALOG_ENTER_ROOM_ID = 8;
	public static final int DIALOG_ROOM_ERROR = 9;
	public static final int DIALOG_INVITE_GAME = 10;
	
	/**
	 * Name typed in the login dialog, written into the saved session before the login request is
	 * sent.
	 */
	String userName;
	
	String mLoginError;
	
	/**
	 * These view fields are reassigned by every dialog builder, so after any build they refer only
	 * to that dialog's views.
	 */
	TextView txtMessage;
	ImageView imgIcon;
	Button btnDialogOK;
	Button btnDialogCancel;
	TextView txtProgressMessage;

	LinearLayout dialogView;
	
	private ViewFlow viewFlow;
	private LobbySwitchAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate and before the adapter is built, since the adapter is
		// handed this handler and the connecting dialog posts to it.
		mHandler = new ChessHandler();
		super.onCreate(savedInstanceState);
		// Keeps the screen awake while the lobby is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_lobby);
		viewFlow = (ViewFlow) findViewById(R.id.viewflow_lobby);
		adapter = new LobbySwitchAdapter(this, mHandler);
		viewFlow.setAdapter(adapter);
		viewFlow.setGesture(true);
		TitleFlowIndicator indicator = (TitleFlowIndicator) findViewById(R.id.viewflowindic_lobby);
		// The adapter serves as both the title and the content source for the indicator, so page
		// titles follow the same data as the pages.
		indicator.setTitleProvider(adapter);
		indicator.setContentProvider(adapter);
		viewFlow.setFlowIndicator(indicator);
	}
	
	/**
	 * Called once per id by the managed-dialog mechanism. The result is cached and reused by later
	 * showDialog calls until removeDialog drops it, which is why several buttons remove their own
	 * id before moving on.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
        case DIALOG_CONNECT_ID:
        	dialog = getConnectDialog();
            break;
        case DIALOG_CONNECTING_ID:
        	dialog = getConnectingDialog();
            break;
        case DIALOG_CONNECTION_ERROR_ID:
        	dialog = getConnectionErrorDialog();
            break;
        case DIALOG_CONNECTION_LOST_ID:
            dialog = getConnectionLostDialog();
        	break;
        case DIALOG_LOGIN_ID:
        	dialog = getLoginDialog();
            break;
        case DIALOG_LOGIN_ERROR_ID:
        	dialog = getLoginErrorDialog();
            break;
        // Entering a room reuses the same spinner dialog as connecting, including its
        // cancel-to-finish behaviour.
        case DIALOG_ENTER_ROOM_ID:
        	dialog = getConnectingDialog();
            break;
        case DIALOG_ROOM_ERROR:
        	dialog = getRoomErrorDialog();
            break;
        case DIALOG_INVITE_GAME:
        	dialog = getInviteGameDialog();
            break;
        // Ids without a builder here, such as DIALOG_NO_RESPONSE and DIALOG_FORCE_CLOSE, go to the
        // parent class.
        default:
        	dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
	}
	
	/**
	 * Builds the first prompt: OK starts the connection, and Cancel leaves the lobby by finishing
	 * the activity.
	 */
	private Dialog getConnectDialog(){
		final Dialog dialogConnect = new Dialog(this, R.style.dialog);
		dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);
		txtMessage = (TextView)dialogView.findViewById(R.id.txt_message);
		imgIcon = (ImageView)dialogView.findViewById(R.id.img_icon);
		btnDialogOK = (Button)dialogView.findViewById(R.id.btn_dialog_ok);
		btnDialogCancel = (Button)dialogView.findViewById(R.id.btn_dialog_cancel);
		txtMessage.setText(R.string.connect_dialog);
		btnDialogOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChessApplication.playSound(0);
				dialogConnect.dismiss();
				// Avoids showing a dialog on an activity that is already closing; the connect call
				// still runs either way.
				if (!isFinishing()) {
					showDialog(DIALOG_CONNECTING_ID);
				}
				ChessApplication.connectToServer();
			}
		});
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChessApplication.playSound(0);
				finish();
			}
		});
		dialogConnect.setContentView(dialogView);
		return dialogConnect;
	}
	
	/**
	 * Builds a spinner dialog whose cancel finishes the activity. The dialog is shown here during
	 * creation, and its frame animation is started later.
	 */
	private Dialog getConnectingDialog(){
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_PROGRESS);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout dialogProgressView = (LinearLayout) LayoutInflater.from(
				this).inflate(R.layout.progress_dialog_layout, null);
		final ImageView imgLoadingAnim = (ImageView) dialogProgressView
				.findViewById(R.id.imgLoadingAnim);
		// The frame animation is set as the background so that it can be fetched back as an
		// AnimationDrawable below.
		imgLoadingAnim.setBackgroundResource(R.anim.loading_anim);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				finish();
			}
		});
		dialog.show();
		dialog.setContentView(dialogProgressView);
		
		// Starting the animation is deferred 400 ms through the handler, so it runs after the
		// dialog has been shown rather than during creation.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AnimationDrawable loading_anim = (AnimationDrawable) imgLoadingAnim
						.getBackground();
				loading_anim.start();
			}
		}, 400);
		return dialog;
	}

	/**
	 * OK drops this dialog from the cache and reopens the connect prompt, giving a retry loop; the
	 * Cancel button is hidden.
	 */
	private Dialog getConnectionErrorDialog(){
		final Dialog dialogConnectError = new Dialog(this, R.style.dialog);
		dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);
		txtMessage = (TextView)dialogView.findViewById(R.id.txt_message);
		imgIcon = (ImageView)dialogView.findViewById(R.id.img_icon);
		btnDialogOK = (Button)dialogView.findViewById(R.id.btn_dialog_ok);
		btnDialogCancel = (Button)dialogView.findViewById(R.id.btn_dialog_cancel);
		txtMessage.setText(R.string.connection_error_dialog_connection_error);
		btnDialogOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChessApplication.playSound(0);
				dialogConnectError.dismiss();
				removeDialog(DIALOG_CONNECTION_ERROR_ID);
				showDialog(DIALOG_CONNECT_ID);
			}
		});
		btnDialogCancel.setVisibility(View.GONE);
		dialogConnectError.setContentView(dialogView);
		return dialogConnectError;
	}
	
	/**
	 * Follows the same retry path as the connection error dialog, with the lost-connection
	 * message.
	 */
	private Dialog getConnectionLostDialog(){
		final Dialog dialogConnectLost = new Dialog(this, R.style.dialog);
		dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);
		txtMessage = (TextView)dialogView.findViewById(R.id.txt_message);
		imgIcon = (ImageView)dialogView.findViewById(R.id.img_icon);
		btnDialogOK = (Button)dialogView.findViewById(R.id.btn_dialog_ok);
		btnDialogCancel = (Button)dialogView.findViewById(R.id.btn_dialog_cancel);
		txtMessage.setText(R.string.connection_lost_dialog_connection_lost);
		btnDialogOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChessApplication.playSound(0);
				dialogConnectLost.dismiss();
				removeDialog(DIALOG_CONNECTION_LOST_ID);
				showDialog(DIALOG_CONNECT_ID);
			}
		});
		btnDialogCancel.setVisibility(View.GONE);
		dialogConnectLost.setContentView(dialogView);
		return dialogConnectLost;
	}
	
	/**
	 * Shows the name prompt from login_dialog: OK stores the name and sends LoginRequest, and
	 * Cancel finishes the activity.
	 */
	private Dialog getLoginDialog(){
		final Dialog dialogLogin = new Dialog(this, R.style.dialog);
		dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.login_dialog, null);
		txtMessage = (TextView)dialogView.findViewById(R.id.txt_message);
		imgIcon = (ImageView)dialogView.findViewById(R.id.img_icon);
		btnDialogOK = (Button)dialogView.findViewById(R.id.btn_dialog_ok);
		btnDialogCancel = (Button)dialogView.findViewById(R.id.btn_dialog_cancel);
		txtMessage.setText(R.string.login_dialog_user_name);
		btnDialogOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChessApplication.playSound(0);
				dialogLogin.dismiss();
				EditText text = (EditText) dialogLogin.findViewById(R.id.text_username);
				userName = text.getText().toString();
				// LoginRequest logs in as the user of the saved session: the name typed here. The
				// game center's user id and sid stay in it.
				String session = WPSessionUtils.loadSession(GameLobbyActivity.this);
				// The -1 limit keeps trailing empty fields. A stored "42;old;s1;" splits into four
				// parts and becomes "42;alice;s1;" for the name alice. A missing session, or one
				// with fewer than three fields, is replaced by "alice;alice;;".
				String[] parts = session == null ? new String[0] : session.split(";", -1);
				WPSessionUtils.saveSession(GameLobbyActivity.this, parts.length > 2
						? parts[0] + ";" + userName + ";" + parts[2] + ";" : userName + ";" + userName + ";;");
				// Removed so that the next login prompt is rebuilt with an empty name field.
				removeDialog(DIALOG_LOGIN_ID);
				ChessApplication.torsariaClient.send(new LoginRequest(GameLobbyActivity.this));				
			}
		});
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChessApplication.playSound(0);
				finish();
			}
		});
		dialogLogin.setContentView(dialogView);
		return dialogLogin;
	}
	
	private Dialog getLoginErrorDialog(){
		final Dialog dialogLoginError = new Dialog(this, R.style.dialog);
		dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);
		txtMessage = (TextView)dialogView.findViewById(R.id.txt_message);
		imgIcon = (ImageView)dialogView.findViewById(R.id.img_icon);
		btnDialogOK = (Button)dialogView.findViewById(R.id.btn_dialog_ok);
		btnDialogCancel = (Button)dialogView.findViewById(R.id.btn_dialog_cancel);
		// The adapter's message must be set before the first showDialog for this id. Because OK
		// removes the dialog, each later showing reads the current value.
		txtMessage.setText(adapter.getStrMessage());
		btnDialogOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChessApplication.playSound(0);
				dialogLoginError.dismiss();
				removeDialog(DIALOG_LOGIN_ERROR_ID);
				showDialog(DIALOG_LOGIN_ID);
			}
		});
		btnDialogCancel.setVisibility(View.GONE);
		dialogLoginError.setContentView(dialogView);
		return dialogLoginError;
	}
	
	/**
	 * Shows the adapter's current message with a single OK that only dismisses. The dialog is not
	 * removed, so the next showDialog for this id reuses this instance.
	 */
	private Dialog getRoomErrorDialog(){
		final Dialog dialogRoomError = new Dialog(this, R.style.dialog);
		dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);
		txtMessage = (TextView)dialogView.findViewById(R.id.txt_message);
		imgIcon = (ImageView)dialogView.findViewById(R.id.img_icon);
		btnDialogOK = (Button)dialogView.findViewById(R.id.btn_dialog_ok);
		btnDialogCancel = (Button)dialogView.findViewById(R.id.btn_dialog_cancel);
		txtMessage.setText(adapter.getStrMessage());
		btnDialogOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChessApplication.playSound(0);
				dialogRoomError.dismiss();
			}
		});
		btnDialogCancel.setVisibility(View.GONE);
		dialogRoomError.setContentView(dialogView);
		return dialogRoomError;
	}
	/**
	 * Offers to join the room whose name the adapter holds. The casts require dialog_alert_layout
	 * to use ImageTextButton for both buttons.
	 */
	private Dialog getInviteGameDialog(){
		final Dialog dialogInvite = new Dialog(this, R.style.dialog);
		dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_alert_layout, null);
		txtMessage = (TextView)dialogView.findViewById(R.id.txt_message);
		imgIcon = (ImageView)dialogView.findViewById(R.id.img_icon);
		btnDialogOK = (Button)dialogView.findViewById(R.id.btn_dialog_ok);
		btnDialogCancel = (Button)dialogView.findViewById(R.id.btn_dialog_cancel);
		txtMessage.setText(adapter.getStrMessage());
		((ImageTextButton)btnDialogOK).setText(getString(R.string.play_now));
		btnDialogOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChessApplication.playSound(0);
				dialogInvite.dismiss();
				// The room is looked up by name when OK is pressed, so the adapter's room name is
				// read at click time, not when the dialog is built.
				ChessApplication.torsariaClient.send(new JoinRoomRequest(ChessApplication.torsariaClient.getRoomByName(adapter.getStrGameRoom())));
			}
		});
		((ImageTextButton)btnDialogCancel).setText(getString(R.string.not_play_now));
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChessApplication.playSound(0);
				dialogInvite.dismiss();
			}
		});
		dialogInvite.setContentView(dialogView);
		return dialogInvite;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consumes the home key so that it is not passed to the parent handler; all other keys go
		// to the parent.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 从棋盘回到大厅: 棋盘移除了大厅的侦听, 重新侦听并回到大厅房间
		adapter.initTorsariaClient();
	}
}
