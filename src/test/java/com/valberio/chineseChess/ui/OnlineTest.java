/*
 * Drives the app's online screens against a game server restarted for each test, with bob as a
 * second client in the same process and alice as the app's own user. Bob's listeners record each
 * private message, public message, room-variable update and room exit into heard. The helpers then
 * poll with until, which idles the main looper between checks, so a test can wait on what bob
 * hears or on what a screen shows. Alice acts by clicking views and touching the board. Bob
 * answers by setting the room variables "type" and "roomVars", the same pair the app's own
 * messages are read back from. game and bothReady chain the lobby, quick start and ready steps
 * into a running game, which most tests start from.
 */
package com.valberio.chineseChess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaria.client.GameServer;
import com.torsaria.client.TorsariaClient;
import com.torsaria.client.entities.Room;
import com.torsaria.client.entities.User;
import com.torsaria.client.entities.variables.RoomVariable;
import com.torsaria.client.entities.variables.WPRoomVariable;
import com.torsaria.client.requests.CreateRoomRequest;
import com.torsaria.client.requests.JoinRoomRequest;
import com.torsaria.client.requests.LeaveRoomRequest;
import com.torsaria.client.requests.LoginRequest;
import com.torsaria.client.requests.PrivateMessageRequest;
import com.torsaria.client.requests.PublicMessageRequest;
import com.torsaria.client.requests.RoomSettings;
import com.torsaria.client.requests.SetRoomVariablesRequest;
import com.torsaria.client.util.WPSessionUtils;
import com.torsaria.core.v2.entities.data.IWPArray;
import com.torsaria.core.v2.entities.data.IWPObject;
import com.torsaria.core.v2.entities.data.WPArray;
import com.torsaria.core.v2.entities.data.WPObject;
import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.data.Data;
import com.valberio.chineseChess.utils.Position;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Online play through the app; the opponent, bob, is a second client in the test. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	/**
	 * The address comes from the system properties torsaria.server.host and torsaria.server.port,
	 * defaulting to the local host on 9933. setUp starts GameServer there, and both clients
	 * connect to it.
	 */
	static final String HOST = System.getProperty("torsaria.server.host", "127.0.0.1");
	static final int PORT = Integer.getInteger("torsaria.server.port", 9933);

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test method, so each test gets a fresh bob and an empty
	 * heard.
	 */
	TorsariaClient bob = new TorsariaClient(true);
	/** What bob has heard: [event type, sender name or room variable "type", data or roomVars]. */
	List<Object[]> heard = new CopyOnWriteArrayList<Object[]>();
	/**
	 * Set by open; text and bobsState read their views from it.
	 */
	GameLobbyActivity lobby;
	/** Bob's number when ready: above alice's, so she plays red; below it, black. */
	long bobsNumber = 1000000000L;
	/**
	 * Kept so a test can drive the lobby's lifecycle, as the return from a closed board does.
	 */
	ActivityController<GameLobbyActivity> lobbyShown;

	@Before
	public void setUp() {
		// Data's static fields outlive a test, so they are reset before any screen reads them.
		Data.reInit();
		if (ChessApplication.torsariaClient != null) {
			ChessApplication.torsariaClient.removeAllEventListeners(); // the last test's screens
		}
		// Dropping the reference means no client from the last test is reused.
		ChessApplication.torsariaClient = null;
		// Stopping before starting gives each test a server with no rooms or users left over from
		// the last.
		GameServer.stop();
		GameServer.start(HOST, PORT);
		// The listeners go on before bob connects, so events that follow the connection are not
		// missed.
		for (String type : new String[] { "privateMessage", "publicMessage", "roomVariablesUpdate", "userExitRoom" }) {
			bob.addEventListener(type, e -> {
				Map<String, Object> a = e.getArguments();
				Room room = (Room) a.get("room");
				// A room may lack roomVars; the record then holds null in its third slot.
				RoomVariable vars = room == null ? null : room.getVariable("roomVars");
				// For roomVariablesUpdate, the second slot is the room's "type" string, which last
				// and heard match on. For the other events it is the sender's name, or null when
				// the event has no sender. The third slot is data when present, otherwise message.
				heard.add(type.equals("roomVariablesUpdate")
						? new Object[] { type, room.getVariable("type").getStringValue(), vars == null ? null : vars.getWPObjectValue() }
						: new Object[] { type, a.containsKey("sender") ? ((User) a.get("sender")).getName() : null,
								a.containsKey("data") ? a.get("data") : a.get("message") });
			});
		}
		bob.connect(HOST, PORT);
		// Waits for the connection before logging in, failing the test if it never comes.
		until(bob::isConnected);
		// LoginRequest is given the app while bob's session is the one saved in it. Alice's
		// session replaces it only once bob's login has given him a user, and the app's own login
		// then finds hers.
		WPSessionUtils.saveSession(app, "2;bob;s;");
		bob.send(new LoginRequest(app));
		until(() -> bob.getMySelf() != null);
		WPSessionUtils.saveSession(app, "1;alice;s;");
	}

	/**
	 * Polls up to 1000 rounds, each idling the main looper and then sleeping 5 ms. That is at
	 * least about 5 s before the final assert fails the test, and it returns as soon as the
	 * condition holds.
	 */
	static void until(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			pause(5);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Interruption becomes an AssertionError, so the helpers need no throws clause.
	 */
	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The last thing bob heard of this type (and room variable type or sender), once heard. */
	Object heard(String type, String what) {
		// The wait and the return use the same scan; a later event may replace the match between
		// the two calls, and the newer value is returned.
		until(() -> last(type, what) != null);
		return last(type, what)[2];
	}

	/**
	 * Scans the whole list and keeps the latest match, or returns null when nothing matches. A
	 * null what matches any second slot, so heard("userExitRoom", null) takes any exit. heard is a
	 * CopyOnWriteArrayList, so the loop reads a snapshot while the listeners add to it.
	 */
	Object[] last(String type, String what) {
		Object[] found = null;
		for (Object[] h : heard) {
			found = h[0].equals(type) && (what == null || what.equals(h[1])) ? h : found;
		}
		return found;
	}

	/** Waits until bob hears a request of alice's (keyed by her id) under key, sent with type. */
	IWPObject aliceSent(VSChessboardActivity vs, String type, String key) {
		until(() -> {
			Object[] h = last("roomVariablesUpdate", type);
			// The object under key counts only once it holds alice's id, so an earlier request of
			// the same type keyed by bob's id is passed over.
			IWPObject request = h == null ? null : ((IWPObject) h[2]).getWPObject(key);
			return request != null && request.containsKey(String.valueOf(vs.mBoardView.myId));
		});
		return ((IWPObject) last("roomVariablesUpdate", type)[2]).getWPObject(key);
	}

	Dialog dialog(int text) {
		// Resolves the string resource, then waits for the dialog showing exactly that text.
		return dialog(app.getString(text));
	}

	static Dialog dialog(String text) {
		until(() -> shown(text) != null);
		return shown(text);
	}

	static Dialog shown(String text) {
		// Only dialogs that are still showing and have a txt_message view whose text equals text
		// count; the first such dialog in ShadowDialog's list wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = d.findViewById(R.id.txt_message);
			if (d.isShowing() && message != null && text.contentEquals(message.getText())) {
				return d;
			}
		}
		return null;
	}

	/** The room alice is in. */
	static String room() {
		// Read from alice's client; null before she has joined any room.
		Room room = ChessApplication.torsariaClient.getLastJoinedRoom();
		return room == null ? null : room.getName();
	}

	String text(int id) {
		return ((TextView) lobby.findViewById(id)).getText().toString();
	}

	/** Opens the lobby from the main menu's online button. */
	void open() {
		// Clicking the menu's online button yields the intent the lobby is then built from; setup
		// runs it through create, start and resume.
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		menu.findViewById(R.id.btnPeople).performClick();
		lobbyShown = Robolectric.buildActivity(GameLobbyActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		lobby = lobbyShown.get();
	}

	/** Opens the lobby; alice is logged in and in the lobby room. */
	void lobby() {
		open();
		until(() -> lobby.findViewById(R.id.button_send).isEnabled());
	}

	void bobCreatesRoom(String name) {
		// A game room for at most two users.
		RoomSettings settings = new RoomSettings(name);
		settings.setGame(true);
		settings.setMaxUsers(2);
		bob.send(new CreateRoomRequest(settings, true, bob.getLastJoinedRoom()));
	}

	/** The lobby has opened the board. */
	Intent started() {
		// peek waits without consuming; getNextStartedActivity then takes the intent, so a second
		// call waits for a new start.
		until(() -> shadowOf(lobby).peekNextStartedActivity() != null);
		Intent intent = shadowOf(lobby).getNextStartedActivity();
		assertEquals(VSChessboardActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Quick start into bob's room, both ready: the game runs, alice plays red. */
	VSChessboardActivity game() {
		lobby();
		bobCreatesRoom("bob的房间");
		// Quick start is pressed only once alice's client knows bob's room. Without a game room,
		// she waits in her own (see changeRoomIntoBobsRoom).
		until(() -> ChessApplication.torsariaClient.getRoomByName("bob的房间") != null);
		lobby.findViewById(R.id.button_start).performClick();
		VSChessboardActivity vs = Robolectric.buildActivity(VSChessboardActivity.class, started()).setup().get();
		pause(5);
		bothReady(vs);
		return vs;
	}

	/** Alice presses 准备, then bob: the game starts. */
	void bothReady(VSChessboardActivity vs) {
		// Alice's ready click publishes a ReadyList. Bob adds his entry to its playerList and
		// sends the whole object back, so the list then holds both players' numbers.
		vs.findViewById(R.id.btn_vs_start).performClick();
		IWPObject vars = (IWPObject) heard("roomVariablesUpdate", "ReadyList");
		vars.getWPArray("playerList").addWPObject(bobs(bobsNumber));
		bobSends("ReadyList", vars);
		// An enabled retract button is taken as the sign that the game has begun.
		until(() -> vs.btnRetract.isEnabled());
	}

	/** An entry keyed by bob's id, as the app writes its own. */
	WPObject bobs(Object value) {
		// The entry's form follows the value's type. A Long is a ready number, as bothReady uses.
		// An Integer is a move, with time 0 beside it. Anything else becomes the flag true that
		// requests carry.
		WPObject entry = new WPObject();
		// Keys are the user id as a string, the same form aliceSent and aliceMoves look up for
		// alice.
		String id = String.valueOf(bob.getMySelf().getId());
		if (value instanceof Long) {
			entry.putLong(id, (Long) value);
		} else if (value instanceof Integer) {
			entry.putInt(id, (Integer) value);
			entry.putLong("time", 0);
		} else {
			entry.putBool(id, true);
		}
		return entry;
	}

	void bobSends(String type, IWPObject vars) {
		// type names the kind of message and roomVars holds its content; the app's own messages,
		// as the listener records them, carry the same two.
		bob.send(new SetRoomVariablesRequest(Arrays.asList(new WPRoomVariable("type", type),
				new WPRoomVariable("roomVars", vars))));
	}

	/** Bob puts a request keyed by his id under key and sends it with type. */
	void bobRequests(String type, String key) {
		IWPObject vars = new WPObject();
		vars.putWPObject(key, bobs(true));
		bobSends(type, vars);
	}

	static int sq(int x, int y) {
		// Maps board column x, row y onto Position's coordinates, which start 3 in from each edge:
		// sq(7, 7) is COORD_XY(10, 10).
		return Position.COORD_XY(x + 3, y + 3);
	}

	/** Alice touches the square at column x, row y of the board. */
	static void touch(VSChessboardActivity vs, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Aims at x * 28 + 14, the middle of a 28-pixel cell, so column 4 gives 126. The event
		// goes straight to the board view's onTouchEvent.
		vs.mBoardView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * 28 + 14, y * 28 + 14, 0));
		// The pause and idle let the board run what the touch started before the next touch.
		pause(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Alice moves; bob then hears the step keyed by her id. */
	void aliceMoves(VSChessboardActivity vs, int x0, int y0, int x1, int y1) {
		touch(vs, x0, y0);
		touch(vs, x1, y1);
		// Alice's step is found by her id in the last element of stepList. It must encode exactly
		// this from and to, for 炮二平五 Position.MOVE(sq(7, 7), sq(4, 7)).
		String me = String.valueOf(vs.mBoardView.myId);
		until(() -> {
			Object[] h = last("roomVariablesUpdate", "Step");
			IWPArray steps = h == null ? null : ((IWPObject) h[2]).getWPArray("stepList");
			IWPObject step = steps == null ? null : (IWPObject) steps.getElementAt(steps.size() - 1);
			return step != null && step.containsKey(me) && step.getInt(me) == Position.MOVE(sq(x0, y0), sq(x1, y1));
		});
	}

	void bobMoves(VSChessboardActivity vs, int x0, int y0, int x1, int y1) {
		WPArray steps = new WPArray(); // the app reads the last step alone
		steps.addWPObject(bobs(Position.MOVE(sq(x0, y0), sq(x1, y1))));
		IWPObject vars = new WPObject();
		vars.putWPArray("stepList", steps);
		bobSends("Step", vars);
		// Done when alice's board, Data.rsData with squares from offset 256, has bob's target
		// square filled and his start square empty.
		until(() -> Data.rsData[256 + sq(x1, y1)] != 0 && Data.rsData[256 + sq(x0, y0)] == 0);
	}

	@Test
	public void lobbyConnectsLogsInListsUsersAndChats() {
		lobby();
		ListView users = lobby.findViewById(R.id.list_users);
		// Two rows: alice and bob, both logged in.
		until(() -> users.getAdapter().getCount() == 2);
		assertTrue(text(R.id.text_chat).contains("进入了象棋大厅"));
		// Bob joins the lobby room first, so his public message reaches its chat.
		bob.send(new JoinRoomRequest("象棋大厅"));
		bob.send(new PublicMessageRequest("你好"));
		until(() -> text(R.id.text_chat).contains("[bob]: 你好"));
		((TextView) lobby.findViewById(R.id.text_message)).setText("一起下棋");
		lobby.findViewById(R.id.button_send).performClick();
		// heard matches on the sender, so this is alice's chat line as bob received it.
		assertEquals("一起下棋", heard("publicMessage", "alice"));
		// The lobby's computer button opens the offline board.
		lobby.findViewById(R.id.btnReturnComputer).performClick();
		assertEquals(SimpleChessboardActivity.class.getName(),
				shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void takenNameAsksForAnother() {
		// Saving bob's name while bob is logged in makes the app's login collide with his. The
		// error dialog leads on to the name dialog, where carol logs in instead.
		WPSessionUtils.saveSession(app, "2;bob;s;");
		open();
		dialog("用户名已被使用").findViewById(R.id.btn_dialog_ok).performClick();
		Dialog login = dialog(R.string.login_dialog_user_name);
		((TextView) login.findViewById(R.id.text_username)).setText("carol");
		login.findViewById(R.id.btn_dialog_ok).performClick();
		until(() -> lobby.findViewById(R.id.button_send).isEnabled());
		assertEquals("carol", ChessApplication.torsariaClient.getMySelf().getName());
	}

	@Test
	public void noServerShowsConnectionError() {
		// With the server down, opening the lobby ends in the connection error dialog.
		GameServer.stop();
		open();
		dialog(R.string.connection_error_dialog_connection_error);
	}

	@Test
	public void invitesBothWays() {
		lobby();
		ListView users = lobby.findViewById(R.id.list_users);
		// Clicking bob's row sends him an invite naming alice's room, and the lobby then starts
		// the board.
		int row = bobsRow(users);
		users.performItemClick(null, row, row);
		IWPObject invite = (IWPObject) heard("privateMessage", "alice");
		assertEquals("invite", invite.getUtfString("cmd"));
		// Waited on, since alice's client may report its joined room after bob has the invite.
		until(() -> invite.getUtfString("room").equals(room()));
		started();

		bobCreatesRoom("bob的房间");
		WPObject data = new WPObject();
		data.putUtfString("cmd", "invite");
		data.putUtfString("room", "bob的房间");
		// Bob's invite goes to alice's user id with cmd and room in its data. The dialog shows
		// sender and message joined by " : ", and OK takes her into bob's room.
		bob.send(new PrivateMessageRequest("一起来玩一局吧", ChessApplication.torsariaClient.getMySelf().getId(), data));
		dialog("bob : 一起来玩一局吧").findViewById(R.id.btn_dialog_ok).performClick();
		until(() -> "bob的房间".equals(room()));
		started();
	}

	@Test
	public void quickStartJoinsTheOthersRoomAndBothReadyStartTheGame() {
		VSChessboardActivity vs = game();
		assertEquals("bob", vs.tvOppName.getText().toString());
		until(() -> app.getString(R.string.wait_my_step).contentEquals(vs.mInfoTextView.getText()));
	}

	/** 炮二平五 马８进７ 马二进三 车９平８ */
	void twoMovesEach(VSChessboardActivity vs) {
		aliceMoves(vs, 7, 7, 4, 7);
		bobMoves(vs, 7, 0, 6, 2);
		aliceMoves(vs, 7, 9, 6, 7);
		bobMoves(vs, 8, 0, 7, 0);
	}

	@Test
	public void movesGoBothWaysAndARetract() {
		// Retracting spends points, so alice is given enough first.
		ChessApplication.totalAmount = 100;
		VSChessboardActivity vs = game();
		twoMovesEach(vs);
		vs.btnRetract.performClick();
		// The snapshot alice sends still has a piece on her knight's start (7, 9) and bob's knight
		// on (6, 2), so it is the board after the first pair of moves.
		byte[] board = aliceSent(vs, "Retract", "retractRequest").getByteArray("rsData");
		assertEquals(13, board[256 + sq(4, 7)]);
		assertEquals(11, board[256 + sq(7, 9)]);
		assertEquals(19, board[256 + sq(6, 2)]);

		// Bob's answer is that snapshot with his knight moved back from (6, 2) to (7, 0), and
		// alice's board must take it.
		byte[] bobs = board.clone();
		bobs[256 + sq(6, 2)] = 0;
		bobs[256 + sq(7, 0)] = 19;
		bobRetractsTo(bobs);
		assertEquals(19, Data.rsData[256 + sq(7, 0)]);
	}

	void bobRetractsTo(byte[] board) {
		IWPObject vars = new WPObject();
		WPObject request = bobs(true);
		request.putByteArray("rsData", board);
		vars.putWPObject("retractRequest", request);
		bobSends("Retract", vars);
		dialog(R.string.retract_request);
	}

	@Test
	public void bobRetractsToTheStartAndHisNextMoveShows() {
		// Alice's board must also accept a move from bob as red.
		bobsNumber = 1; // alice plays black
		VSChessboardActivity vs = game();
		bobMoves(vs, 7, 7, 4, 7);
		bobRetractsTo(new byte[512]); // his first snapshot: no saved board, red to move
		// Bob's next move must land on the board the retract left.
		bobMoves(vs, 2, 6, 2, 5);
	}

	/** Bob's row in the lobby's user list, once both are listed. */
	int bobsRow(ListView users) {
		// Bob is row 0 or row 1; the name decides which.
		until(() -> users.getAdapter().getCount() == 2);
		return ((User) users.getItemAtPosition(0)).getName().equals("bob") ? 0 : 1;
	}

	/** The state on bob's row, as drawn now. */
	String bobsState() {
		ListView users = lobby.findViewById(R.id.list_users);
		// Draws the row afresh through the adapter, so the state shown is what the adapter gives
		// now.
		View view = users.getAdapter().getView(bobsRow(users), null, users);
		return ((TextView) view.findViewById(R.id.txt_user_list_state)).getText().toString();
	}

	@Test
	public void theUserListTellsTheLobbyFromAGameRoom() {
		lobby();
		bob.send(new JoinRoomRequest(GameServer.LOBBY));
		// In the lobby room bob's row offers click_join; after he creates a game room it shows
		// already_play.
		until(() -> app.getString(R.string.click_join).equals(bobsState()));
		bobCreatesRoom("bob的房间");
		until(() -> app.getString(R.string.already_play).equals(bobsState()));
	}

	@Test
	public void backInTheLobbyAfterAGameTheLobbyHearsAgain() {
		game().btnGiveup.performClick();
		// Bob hearing an exit shows alice has left the game room.
		heard("userExitRoom", null);
		// Restarting the lobby stands for coming back to it from the board; alice must then be
		// back in the lobby room before its chat works again.
		lobbyShown.pause().stop().restart().resume(); // the board has closed
		until(() -> GameServer.LOBBY.equals(room()));
		bob.send(new JoinRoomRequest(GameServer.LOBBY));
		bob.send(new PublicMessageRequest("再来一局"));
		until(() -> text(R.id.text_chat).contains("[bob]: 再来一局"));
		lobby.findViewById(R.id.button_start).performClick();
		started();
	}

	@Test
	public void changeRoomIntoBobsRoomAndBothReadyStartTheGame() {
		lobby();
		lobby.findViewById(R.id.button_start).performClick(); // no game room yet: alice waits in her own
		VSChessboardActivity vs = Robolectric.buildActivity(VSChessboardActivity.class, started()).setup().get();
		bobCreatesRoom("bob的房间");
		until(() -> ChessApplication.torsariaClient.getRoomByName("bob的房间") != null);
		// The change button moves alice into the game room bob just made; bob's name on the board
		// shows she has arrived.
		vs.findViewById(R.id.btn_vs_change).performClick();
		until(() -> "bob".contentEquals(vs.tvOppName.getText()));
		bothReady(vs);
	}

	@Test
	public void twoRetractsInASecondGameLeaveBothBoardsAtTheStart() {
		ChessApplication.totalAmount = 100;
		VSChessboardActivity first = game();
		aliceMoves(first, 1, 7, 4, 7);
		bobMoves(first, 1, 0, 2, 2);
		first.btnGiveup.performClick();
		heard("userExitRoom", null);
		bob.send(new JoinRoomRequest(GameServer.LOBBY));
		// Cleared so the second game's waits can't be met by the first game's ReadyList, Step or
		// exit records.
		heard.clear();
		VSChessboardActivity vs = game();
		twoMovesEach(vs);
		vs.btnRetract.performClick();
		aliceSent(vs, "Retract", "retractRequest");
		// Cleared again so the next aliceSent waits for the second retract request, not the first.
		heard.clear();
		vs.btnRetract.performClick();
		// bob loads the start position (no saved board); alice's board is there too
		assertEquals(0, aliceSent(vs, "Retract", "retractRequest").getByteArray("rsData")[0]);
		// After two retracts, alice's first move from the start position must still go through.
		aliceMoves(vs, 7, 7, 4, 7);
	}

	@Test
	public void drawDeniedThenAccepted() {
		VSChessboardActivity vs = game();
		// Bob's draw offer is declined; alice's client answers with DenyDraw and shows
		// deny_message.
		bobRequests("Draw", "drawRequest");
		dialog(R.string.draw_request).findViewById(R.id.btn_dialog_cancel).performClick();
		heard("roomVariablesUpdate", "DenyDraw");
		until(() -> app.getString(R.string.deny_message).contentEquals(vs.mInfoTextView.getText()));

		vs.btnDraw.performClick();
		aliceSent(vs, "Draw", "drawRequest");
		// Bob accepts alice's offer; confirming the result closes the board, and alice leaves the
		// room.
		bobRequests("AcceptDraw", "acceptDrawRequest");
		dialog(R.string.accept_message).findViewById(R.id.btn_dialog_ok).performClick();
		assertTrue(vs.isFinishing());
		heard("userExitRoom", null);
	}

	@Test
	public void opponentGivesUp() {
		VSChessboardActivity vs = game();
		// Bob's give-up request ends the game as alice's win.
		bobRequests("Giveup", "giveupRequest");
		dialog(R.string.text_congraduation).findViewById(R.id.btn_dialog_ok).performClick();
		assertTrue(vs.isFinishing());
	}

	@Test
	public void aliceGivesUp() {
		VSChessboardActivity vs = game();
		vs.btnGiveup.performClick();
		// Alice's give-up reaches bob, she leaves the room, and her board closes.
		aliceSent(vs, "Giveup", "giveupRequest");
		heard("userExitRoom", null);
		assertTrue(vs.isFinishing());
	}

	@Test
	public void opponentLeavesAndTheComputerPlaysOn() {
		VSChessboardActivity vs = game();
		aliceMoves(vs, 7, 7, 4, 7);
		// Bob leaving the room brings up the opponent-exit dialog.
		bob.send(new LeaveRoomRequest());
		// play on: the computer answers at once, and again after alice's next move
		dialog(R.string.opp_exit_game).findViewById(R.id.btn_dialog_cancel).performClick();
		// The board still holds alice's cannon on (4, 7), with 1 in its first byte.
		assertTrue(Data.rsData[0] == 1 && Data.rsData[256 + sq(4, 7)] == 13);
		byte[] before = Data.rsData.clone();
		// Alice moves the piece on (1, 7) to (2, 7). The board changing afterwards means the
		// computer has replied, and the moved piece keeps the value 13.
		touch(vs, 1, 7);
		touch(vs, 2, 7);
		until(() -> !Arrays.equals(before, Data.rsData));
		assertEquals(13, Data.rsData[256 + sq(2, 7)]);
	}

	@Test
	public void aClosedBoardsClockNoLongerGivesUp() {
		lobby();
		bobCreatesRoom("bob的房间");
		until(() -> ChessApplication.torsariaClient.getRoomByName("bob的房间") != null);
		lobby.findViewById(R.id.button_start).performClick();
		// The controller is kept so the board can be closed while alice's clock would still run.
		ActivityController<VSChessboardActivity> shown = Robolectric.buildActivity(VSChessboardActivity.class, started()).setup();
		bothReady(shown.get()); // alice's turn: her clock runs
		shown.pause().stop().destroy();
		shown.get().mBoardView.myTotalRecord = 600000; // her ten minutes are up
		// Two seconds give a clock that still ran the chance to send Giveup; none must arrive.
		pause(2000);
		assertTrue(last("roomVariablesUpdate", "Giveup") == null);
	}

	@Test
	public void theExitDialogCancelsAfterADrawOffer() {
		VSChessboardActivity vs = game();
		vs.findViewById(R.id.btn_vs_exit).performClick();
		dialog(R.string.info_exit).findViewById(R.id.btn_dialog_cancel).performClick();
		bobRequests("Draw", "drawRequest");
		dialog(R.string.draw_request).findViewById(R.id.btn_dialog_cancel).performClick();
		vs.findViewById(R.id.btn_vs_exit).performClick();
		Dialog exit = dialog(R.string.info_exit);
		// Cancelling the exit dialog must still close it after a draw offer has been handled.
		exit.findViewById(R.id.btn_dialog_cancel).performClick();
		assertTrue(!exit.isShowing());
	}

	@Test
	public void aPhaseMessageWithNoPhaseIsIgnored() {
		VSChessboardActivity vs = game();
		// Message 8 sent with no data must leave the game as it was, with retract still enabled.
		vs.mHandler.sendEmptyMessage(8);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(vs.btnRetract.isEnabled());
	}
}
