/*
 * Backs a two-page lobby: page 0 lists online users and has buttons to play the computer or start
 * an online match, and page 1 is a chat room. The adapter also listens to the shared game-server
 * client held in ChessApplication. dispatch reposts each event through the given Handler, and
 * there the events drive the dialogs, the chat text and the user list. The usual path is
 * connection, then login, then joining the lobby room; joining a game room opens
 * VSChessboardActivity. The chat views and the user list are only created in getView, so the
 * events that update them rely on both pages having been built.
 */
package com.valberio.chineseChess.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberio.AdView;
import com.valberio.chineseChess.ChessActivity;
import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.ui.GameLobbyActivity;
import com.valberio.chineseChess.ui.SimpleChessboardActivity;
import com.valberio.chineseChess.ui.VSChessboardActivity;
import com.valberio.chineseChess.widget.ContentProvider;
import com.valberio.chineseChess.widget.TitleProvider;
import com.torsaria.client.TorsariaClient;
import com.torsaria.client.core.BaseEvent;
import com.torsaria.client.core.IEventListener;
import com.torsaria.client.entities.Room;
import com.torsaria.client.entities.User;
import com.torsaria.client.requests.CreateRoomRequest;
import com.torsaria.client.requests.JoinRoomRequest;
import com.torsaria.client.requests.LoginRequest;
import com.torsaria.client.requests.PrivateMessageRequest;
import com.torsaria.client.requests.PublicMessageRequest;
import com.torsaria.client.requests.RoomSettings;
import com.torsaria.core.v2.entities.data.IWPObject;
import com.torsaria.core.v2.entities.data.WPObject;
import com.torsaria.core.v2.exceptions.WPException;

import java.util.List;
import java.util.Random;

public class LobbySwitchAdapter extends BaseAdapter implements TitleProvider, ContentProvider, View.OnClickListener, IEventListener{
	
	/**
	 * Holds one title per page, and its length sets both getCount and getViewTypeCount.
	 */
	private String mNames[];
	/**
	 * Indexed by page position, in the same order as mNames.
	 */
	private int mIcons[];
	private int mActive_icons[];
	private LayoutInflater mInflater;
	private ChessActivity mContext = null;
	private Button mButtonStart;
	private Button mButtonComputer;
	
	//聊天信息
	private Button mButtonSend;
	private ScrollView mScrollChat;
	private TextView mTextChat;
	private EditText mTextMessage;
	
	//提示框
	TextView txtProgressMessage,  txtMessage;
	Button btnDialogOK, btnDialogCancel;
	
	private Handler mHandler;
	/**
	 * Set only by an accepted invite in dispatch or through setStrGameRoom.
	 */
	String strGameRoom;
	/**
	 * Set by loginError, roomJoinError and invite events, and through setStrMessage.
	 */
	String strMessage;
	
	/**
	 * The UserListAdapter shows this same list object, so updateUserList refills it in place and
	 * then notifies that adapter.
	 */
	List<User> listUser;
	private UserListAdapter userListAdapter;
	
	/**
	 * 初始化
	 * @param context
	 * @param handler
	 */
	public LobbySwitchAdapter(ChessActivity context, Handler handler){
		mContext = context;
		mHandler = handler;
        mNames = new String[] { 
        		mContext.getString(R.string.online_user),
        		mContext.getString(R.string.chat_lobby)};
        		
        
        mIcons = new int[] { 
        		R.drawable.icon, 
        		R.drawable.icon};
        
        // Icons bound to the rows.
        mActive_icons = new int[] { 
        		R.drawable.peoplelist,
        		android.R.drawable.stat_notify_chat};
        
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		
		// The listeners and the connection are only set up when ChessApplication.networkStatus is
		// true; otherwise this adapter receives no server events.
		if (ChessApplication.networkStatus)
			initTorsariaClient();
	}
	
	/**
	 * 添加聊天记录
	 * @param text
	 */
	private void appendChatMessage(CharSequence text) {
		mTextChat.append(text);
		// Scrolling to the bottom after each append keeps the newest line in view.
		mScrollChat.fullScroll(ScrollView.FOCUS_DOWN);			
	}	

	/**
	 * 设置可以编辑聊天框
	 */
	private void enableChatUI() {
		mTextMessage.setEnabled(true);
		mButtonSend.setEnabled(true);
	}

	/**
	 * 初始化猜拳游戏
	 */
	private void initMoraGame() {
		// Runs once the player is in a game room. It opens the two-player board and then drops the
		// waiting dialog that the start button showed.
		Intent intent = new Intent(mContext, VSChessboardActivity.class);
		mContext.startActivity(intent);	
		mContext.removeDialog(GameLobbyActivity.DIALOG_ENTER_ROOM_ID);
	}

	/**
	 * 初始化玩谱
	 */
	public void initTorsariaClient(){
    	// The client is created once and kept in ChessApplication, so later adapters reuse the
    	// same connection.
    	if(ChessApplication.torsariaClient == null)
    	{
    		ChessApplication.torsariaClient = new TorsariaClient(true);
    	}
    	
    	// Clearing all listeners first leaves this adapter as the only receiver, and calling this
    	// method again does not register it twice.
    	ChessApplication.torsariaClient.removeAllEventListeners();
    	
		// 侦听连接成功事件
    	ChessApplication.torsariaClient.addEventListener("connection", this);
		// 侦听连接断开事件
    	ChessApplication.torsariaClient.addEventListener("connectionLost", this);		
		
		// 侦听用户登录事件
    	ChessApplication.torsariaClient.addEventListener("login", this);
    	ChessApplication.torsariaClient.addEventListener("loginError", this);
    	// 侦听用户加入房间事件
    	ChessApplication.torsariaClient.addEventListener("roomJoin", this);
    	//侦听用户无法加入房间事件
    	ChessApplication.torsariaClient.addEventListener("roomJoinError", this);
    	
    	// 侦听用户进入房间事件
    	ChessApplication.torsariaClient.addEventListener("userEnterRoom", this);
    	
    	// 侦听用户退出房间事件
    	ChessApplication.torsariaClient.addEventListener("userExitRoom", this);
    	
    	// 侦听创建房间事件
    	ChessApplication.torsariaClient.addEventListener("roomAdd", this);
    	// 侦听房间销毁事件
    	ChessApplication.torsariaClient.addEventListener("roomRemove", this);
    	
    	// 侦听公共消息和私信事件
    	ChessApplication.torsariaClient.addEventListener("publicMessage", this);
    	ChessApplication.torsariaClient.addEventListener("privateMessage", this);
    	
    	// If not connected, it shows the connecting dialog and connects, and dispatch carries on
    	// at the connection event. If connected and logged in, it joins the lobby room unless
    	// already inside. If connected but getMySelf is null, nothing is sent.
    	if (!ChessApplication.torsariaClient.isConnected()) {
    		if (!mContext.isFinishing())
    			mContext.showDialog(GameLobbyActivity.DIALOG_CONNECTING_ID);    		
    		ChessApplication.connectToServer();
			
		}// 如果成功连接，判断是否加入房间
		else if(ChessApplication.torsariaClient.getMySelf() != null)
		{
			// 如果没有进入房间就加入聊天房间
    		if (!ChessApplication.torsariaClient.getMySelf()
				.isJoinedInRoom(ChessApplication.torsariaClient.getRoomByName(mContext.getString(R.string.lobbyRoom)))) {
				ChessApplication.torsariaClient.send(new JoinRoomRequest(mContext.getString(R.string.lobbyRoom)));
			} 
		}
	}
	
	/**
	 * 重置用户界面
	 */
	private void resetUI() {
		// 设置聊天框不可用
		mButtonSend.setEnabled(false);
		mTextMessage.setEnabled(false);

		// 删除聊天内容
		mTextChat.setText("");

		//退出相应的活动窗口
		mContext.removeDialog(GameLobbyActivity.DIALOG_CONNECTING_ID);
		// Closing every connection and login dialog here means none stays open after a reconnect
		// or a completed login.
		mContext.removeDialog(GameLobbyActivity.DIALOG_CONNECTION_ERROR_ID);
		mContext.removeDialog(GameLobbyActivity.DIALOG_CONNECTION_LOST_ID);
		mContext.removeDialog(GameLobbyActivity.DIALOG_LOGIN_ID);
	}	

	/**
	 * 发送信息
	 */
	private void sendChatMessage() {
		// Only a zero-length field is skipped. The text is not trimmed, so a message of spaces is
		// still sent.
		String text = mTextMessage.getText().toString();

		// 如果内容不为空
		if (text.length() > 0) {
			// 发送内容
			ChessApplication.torsariaClient.send(new PublicMessageRequest(text));
			//清空输入框
			mTextMessage.setText("");
		}
	}	
	
	/**
	 * 创建游戏房间
	 * @return 房间名
	 */
	public String createGameRoom(){
    	// The name is the game_room_no string, then the current room count, then "1". With 3 rooms
    	// listed, the name ends in "31".
    	String roomName = mContext.getString(R.string.game_room_no) + ChessApplication.torsariaClient.getRoomList().size() + "1";
		if (roomName.length() > 0) {
			// 创建
			RoomSettings settings = new RoomSettings(roomName);
			settings.setGroupId("games");
			settings.setGame(true);
			settings.setMaxUsers(2);
			ChessApplication.torsariaClient.send(new CreateRoomRequest(settings, true, ChessApplication.torsariaClient.getLastJoinedRoom()));
		}	
		
		return roomName;
	}    
	
	/**
	 * 玩谱事件侦听处理器
	 * @param event
	 */
	public void dispatch(final BaseEvent event) throws WPException {
		// Every branch touches views or dialogs, so the whole handling is posted to mHandler
		// rather than run on the thread that called dispatch. event is final so the Runnable can
		// read it.
		mHandler.post(new Runnable() { // 这里重写Runnable()，为了更新UI
			public void run() {
				// 建立连接事件监听
				if (event.getType().equals("connection")) {
					// 移除连接中对话框
					mContext.removeDialog(GameLobbyActivity.DIALOG_CONNECTING_ID);
					// 如果连接成功
					if (event.getArguments().get("success").equals(true)) {
						// 连接成功，登录
						ChessApplication.torsariaClient.send(new LoginRequest(mContext));
					} else {						
						// 提示无法连接
						mContext.showDialog(GameLobbyActivity.DIALOG_CONNECTION_ERROR_ID);
					}
				} // 连接失败事件监听
				else if (event.getType().equals("connectionLost")) {

					// After a lost connection, the UI is cleared and a new attempt starts at once,
					// which leads back through the connection and login events.
					resetUI();
					// 显示正在连接对话框，重新连接
					if (!mContext.isFinishing())
						mContext.showDialog(GameLobbyActivity.DIALOG_CONNECTING_ID);
					ChessApplication.connectToServer();
				} // 登录成功事件监听
				else if (event.getType().equals("login")) {

					// 登录成功后进入聊天房间
					ChessApplication.torsariaClient.send(new JoinRoomRequest(mContext
							.getString(R.string.lobbyRoom)));
					// resetUI after login clears the chat text and closes the connecting and login
					// dialogs. Chat input stays disabled until a roomJoin of a non-game room or a
					// roomAdd or roomRemove enables it.
					resetUI();
				} // 登录失败事件监听
				else if (event.getType().equals("loginError")) {
					// The login error dialog reads this text back through getStrMessage.
					strMessage = event.getArguments().get("error").toString();
					mContext.showDialog(GameLobbyActivity.DIALOG_LOGIN_ERROR_ID);
				} // 房间加入事件监听
				else if (event.getType().equals("roomJoin")) {

					Room room = (Room) event.getArguments().get("room");
					// Joining a game room opens the board and closes the waiting dialog. Any other
					// room is treated as the lobby chat.
					if (room.isGame()) {
						// 如果用户已经在游戏房间中，则开始初始化游戏
						initMoraGame();
					} else {
						// 否则显示供玩家聊天的界面
						appendChatMessage(String.format(mContext.getString(R.string.enter_room_message),  room.getName()));
						enableChatUI();
					}
					// The user list refreshes after every join, whether of a game room or the
					// lobby.
					updateUserList();
				}else if (event.getType().equals("roomJoinError")) {
					
					// The room error dialog reads this text back through getStrMessage, so it is stored
					// before the dialog is shown.
					strMessage = (String) event.getArguments().get("errorMessage");
					mContext.showDialog(GameLobbyActivity.DIALOG_ROOM_ERROR);
					mContext.removeDialog(GameLobbyActivity.DIALOG_ENTER_ROOM_ID);
				} // 房间创建，或者房间销毁
				else if (event.getType().equals("roomAdd")
						|| event.getType().equals("roomRemove")) {
					String text = event.getType();
					Room room = (Room) event.getArguments().get("room");

					// For example, a roomAdd for room A appends the line "roomAdd: [A] " followed
					// by a newline.
					text = text + ": [" + room.getName() + "] \n";
					appendChatMessage(text);

					// 聊天应用里，使得聊天框可以编辑，发送按钮可用
					enableChatUI();
					updateUserList();
				} // 有用户进入房间，和用户离开房间
				else if (event.getType().equals("userEnterRoom")
						|| event.getType().equals("userExitRoom")) {
					// Users entering or leaving only refresh the list; nothing is written to the
					// chat.
					updateUserList();
				} else if (event.getType().equals("publicMessage")) {
					User user = (User) event.getArguments().get("sender");
					String text = event.getArguments().get("message").toString();

					// 显示聊天信息
					appendChatMessage("[" + user.getName() + "]: " + text + "\n");
				}
				// 监听私信
				else if (event.getType().equals("privateMessage")) {
					IWPObject data = (IWPObject) event.getArguments().get("data");
					User sender = (User) event.getArguments().get("sender");

					// Private messages are handled only when their cmd equals "invite", ignoring
					// case; all others are dropped.
					if ("invite".equalsIgnoreCase(data.getUtfString("cmd"))) {
						
						// The invite dialog reads the room and the message back through getStrGameRoom and
						// getStrMessage.
						strGameRoom = data.getUtfString("room");
						if(strGameRoom!= null)
						{
							Room room = ChessApplication.torsariaClient.getRoomByName(strGameRoom);
							
							// The invite dialog only opens when the named room is known to the
							// client and the sender is not this user.
							if(room != null && sender.getId() != ChessApplication.torsariaClient.getMySelf().getId()){	
								//接收到邀请消息
								Toast.makeText(mContext, sender.getName() + mContext.getString(R.string.invite_you_enter) + strGameRoom, Toast.LENGTH_SHORT).show();
								strMessage = sender.getName() + " : 一起来玩一局吧";
								if (!mContext.isFinishing())
									mContext.showDialog(GameLobbyActivity.DIALOG_INVITE_GAME);	
							}
						}							
					}					
				}
			}
		});			
    }	
	
	/**
	 * 获取选中对象的图标
	 */
	public int getActiveIcon(int pos) {
		// pos must be 0 or 1, matching the two pages; any other value throws an
		// ArrayIndexOutOfBoundsException.
		return mActive_icons[pos];
	}

	/**
	 * 获取所有的对象数目
	 */
	public int getCount() {
		return mNames.length;
	}

	/**
	 * 获取相应对象的图标
	 */
	public int getIcon(int pos) {
		return mIcons[pos];
	}

	/**
	 * 获取相应的对象
	 */
	public Object getItem(int position) {
		// Each item is just its own position, because getView builds the page content.
		return position;
	}

	/**
	 * 获取相应对象的id
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 获取相应位置的对象类型
	 */
	public int getItemViewType(int pos) {
		// Each page has its own view type, equal to its position. getView switches on this value,
		// and it is why getViewTypeCount equals the page count.
		return pos;
	}

	public String getStrGameRoom() {
		return strGameRoom;
	}	
	
	public String getStrMessage() {
		return strMessage;
	}

	/**
	 * 获取相应位置的对象标题
	 */
	public String getTitle(int pos) {
		return mNames[pos];
	}	

	/**
	 * 获取用户界面类型
	 */
	public int getViewTypeCount() {
		return mNames.length;
	}	
	
	public void inviteUser(User invitedUser){
		// A new game room is created first, and its name travels in the private message data under
		// cmd "invite" and room, which the receiver's dispatch reads.
		String roomName = createGameRoom();
		
		IWPObject data = new WPObject();
		data.putUtfString("cmd", "invite");
		data.putUtfString("room", roomName);
		ChessApplication.torsariaClient.send(new PrivateMessageRequest("一起来玩一局吧", invitedUser.getId(), data));
		Toast.makeText(mContext, String.format(mContext.getString(R.string.invite_user_game), invitedUser.getName()), Toast.LENGTH_LONG).show();
	}
	
	public void notifyChange(int pos) {

	}

	public void onClick(View view) {

	}
	
	/**
	 * 从随机位置开始寻找未满且不含自己的游戏房间
	 */
	public Room findGameRoom(){
		Room gameRoom = null;		
		List<Room> roomList = ChessApplication.torsariaClient.getRoomManager().getRoomList();

		// With no rooms the loop is skipped and null is returned.
		int size = roomList.size();
		if (size > 0) {
			Random random = new Random();
			int start = random.nextInt(size);
			// The search starts at a random index and wraps with modulo, so it visits every room
			// once. For example, with size 4 and start 2 it checks 2, 3, 0, 1. The first game room
			// with a free seat that does not contain this user is returned.
			for (int i = start; i < start + size; i++) {
				Room room = roomList.get(i % size);
				if (room.isGame() && room.getMaxUsers() > room.getUserCount()
						&& !room.containsUser(ChessApplication.torsariaClient.getMySelf())) {
					gameRoom = room;
					break;
				}
			}
		}
		
		return gameRoom;
	}
	
	public void executeChange(int pos){
		
	}
	
	 /**
     * 给相应的view赋值
     */
	public View getView(int pos, View view, ViewGroup parent) {

        // Each call inflates a fresh page and ignores the view passed in. The button, chat and
        // user-list fields are replaced with the views of the new page.
        switch (getItemViewType(pos)) {
        // 第一页，在线用户列表
        case 0: {
            view = mInflater.inflate(R.layout.lobby_game_list, null);
            mButtonStart = (Button) view.findViewById(R.id.button_start);
            mButtonComputer = (Button) view.findViewById(R.id.btnReturnComputer);
            // listUser keeps whatever list the user manager returns here, and the new
            // UserListAdapter shows that same list.
            listUser = ChessApplication.torsariaClient.getUserManager().getUserList();
            userListAdapter = new UserListAdapter(mContext, listUser);
            ListView list = (ListView) view.findViewById(R.id.list_users);

            list.setAdapter(userListAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> l, View v,
						int position, long id) {
					User user = (User) l.getItemAtPosition(position);
					// Tapping your own entry does nothing; tapping any other user sends that user
					// an invite.
					if(user.getId() != ChessApplication.torsariaClient.getMySelf().getId())
						inviteUser(user);
				}
			});
            
          //对战电脑
            mButtonComputer.setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View v) {
    				ChessApplication.playSound(0);
    				Intent intent = new Intent(mContext, SimpleChessboardActivity.class);
        			mContext.startActivity(intent);    		
    			}            
    		});
            
    		// 开始游戏
    		mButtonStart.setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View v) {
    				ChessApplication.playSound(0);    				
    				// When not connected, a tap only starts reconnecting, and the player has to
    				// tap again once connected.
    				if (!ChessApplication.torsariaClient.isConnected()) {
                		if (!mContext.isFinishing())
                			mContext.showDialog(GameLobbyActivity.DIALOG_CONNECTING_ID); 
    					ChessApplication.connectToServer();
    				}
    				else
    				{
    					// The waiting dialog stays open until roomJoin opens the board or roomJoinError
    					// closes it.
    					mContext.showDialog(GameLobbyActivity.DIALOG_ENTER_ROOM_ID);
    					
    					// A free room found by findGameRoom is joined, or the board opens at once
    					// if this user is already in it. With no free room, a new game room is
    					// created instead.
    					Room gameRoom = findGameRoom();
    					if(gameRoom != null)
    					{
    						Toast.makeText(mContext, mContext.getString(R.string.find_room_message) + gameRoom.getName(), Toast.LENGTH_LONG).show();
    						
    						if(gameRoom.containsUser(ChessApplication.torsariaClient.getMySelf()))
    							initMoraGame();
    						else
    							ChessApplication.torsariaClient.send(new JoinRoomRequest(gameRoom));
    					}
    					else    						
    						createGameRoom();    						
    				}    				
    			}            
    		});    		
    		
    		LinearLayout AdLinearLayout = (LinearLayout)view.findViewById(R.id.AdLinearLayout);
    		// Both pages show an ad in AdLinearLayout when ChessApplication.showAD is set, and
    		// hide the container otherwise.
    		if (ChessApplication.showAD) {
	    		AdView adView = new AdView(mContext, AdLinearLayout);
	    		adView.DisplayAd();	
    		}
    		else{
    			AdLinearLayout.setVisibility(View.GONE);
    		}               
            break;
        }
        
        case 1: {
        	// 第二页，聊天界面
            view = mInflater.inflate(R.layout.lobby_chat, null);
            // 获取存储聊天内容的文本框
    		mTextChat = (TextView)view.findViewById(R.id.text_chat);
    		// These chat fields are replaced each time page 1 is built, so text appended earlier
    		// is not carried into the new page.
    		mScrollChat = (ScrollView)view.findViewById(R.id.scroll_chat);
    		// 获取聊天消息输入框
    		mTextMessage = (EditText)view.findViewById(R.id.text_message);
    		// 获取发送按钮
    		mButtonSend = (Button)view.findViewById(R.id.button_send);

    		// 点击发送按钮时发送消息
    		mButtonSend.setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View v) {
    				ChessApplication.playSound(0);    				
    				sendChatMessage();
    			}            
    		});
    		
    		LinearLayout AdLinearLayout = (LinearLayout)view.findViewById(R.id.AdLinearLayout);
    		if (ChessApplication.showAD) {
	    		AdView adView = new AdView(mContext, AdLinearLayout);
	    		adView.DisplayAd();	
    		}
    		else{
    			AdLinearLayout.setVisibility(View.GONE);
    		}            
            break;
        }
        }
        return view;
    }

	public void setStrGameRoom(String strGameRoom) {
		this.strGameRoom = strGameRoom;
	}

	public void setStrMessage(String strMessage) {
		this.strMessage = strMessage;
	}
	
	/**
	 * 更新在线用户列表
	 */
	public void updateUserList(){
		// The list is refilled in place rather than replaced, because userListAdapter holds it.
		// The notify runs only after page 0 has created that adapter.
		listUser.clear();
		List<User> users= ChessApplication.torsariaClient.getUserManager().getUserList();
		for(User u:users)
		{
			listUser.add(u);
		}
		if(userListAdapter != null)
			userListAdapter.notifyDataSetChanged();
	}
}
