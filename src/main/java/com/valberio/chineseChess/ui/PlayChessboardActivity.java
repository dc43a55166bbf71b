/*
 * Replays a recorded game one step at a time. A loader picks the source from the intent: an extra
 * for a download URL, a file path or raw content, or else a data URI by scheme, or else the
 * bundled record. Each loader parses the text into the shared pgn field, sets currentStep and
 * totalStep, and queues message 15. Case 15 resets the step list, seek bar and board on the UI
 * thread, then queues 17 to upload the raw text. The seek bar, the buttons and the autoRun timer
 * all change currentStep and redraw through stepTo.
 */
package com.valberio.chineseChess.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.adapter.ChessStepListAdapter;
import com.valberio.chineseChess.data.Data;
import com.valberio.chineseChess.utils.LineInputStream;
import com.valberio.chineseChess.utils.PgnFile;
import com.valberio.chineseChess.utils.Position;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 游戏布局
 */

public class PlayChessboardActivity extends ChessboardActivity implements View.OnClickListener {

	/**
	 * Move count from pgn.getMaxMoves(); shown steps run from 0 to totalStep - 1, so 40 moves give
	 * steps 0..39.
	 */
	int totalStep;
	/**
	 * Index of the position on the board, shared by the seek bar, the buttons and autoRun.
	 */
	int currentStep;

	Button btnFf;
	Button btnNext;
	Button btnPause;
	Button btnPlay;
	Button btnPrevious;
	Button btnRew;

	public class PlayBoardHandler extends BoardHandler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// record loaded (a download after onCreate): list its steps, reset the replay controls
			// to the first step
			case 15:
				lstChessStep = pgn.getLstChin();
				chessStepAdapter = new ChessStepListAdapter(PlayChessboardActivity.this, lstChessStep);
				lvChessStep.setAdapter(chessStepAdapter);
				if (pgn.getFenContent().length() > 0) {
					mBoardView.mFenContent = pgn.getFenContent();
				}
				currentStep = 0;
				// Line breaks in the move comment become spaces so it shows on one info line.
				setInfoText(pgn.comment(currentStep).replaceAll("[\n\r\f]", " "));
				skbStep.setProgress(currentStep);
				// The seek bar's top value is the last step, e.g. 40 moves give max 39 and the
				// label "0/39".
				skbStep.setMax(totalStep - 1);
				txtSeekProcess.setText(String.format("%d/%d", currentStep, totalStep - 1));
				txtSeekTotal.setText(String.valueOf(totalStep - 1));
				skbStep.setVisibility(View.VISIBLE);
				txtSeekProcess.setVisibility(View.VISIBLE);
				txtSeekTotal.setVisibility(View.VISIBLE);
				stepTo(pgn, currentStep);

				// Passes the raw record text on, so the upload runs only after the replay controls
				// are reset.
				mHandler.sendMessage(Message.obtain(mHandler, 17, msg.obj));
				break;
			// loading failed: hide the seek controls
			case 16:
				skbStep.setVisibility(View.GONE);
				txtSeekProcess.setVisibility(View.GONE);
				txtSeekTotal.setVisibility(View.GONE);
				break;
			// upload the loaded record content
			case 17:
				String content = (String) msg.obj;
				// Uploads only texts over 200 characters whose parsed record has at least one
				// move.
				if (null != content && content.length() > 200) {
					if (null != pgn && pgn.getMaxMoves() > 0) {
						ChessApplication.postContentQipu(content, pgn, ChessApplication.URL_USER_UPLOAD_QIPU);
					}
				}
				break;
			}
		}
	}

	private void loadChess() {
		loadChessByContent(getString(R.string.qipu_content));
	}

	private void loadChessByContent(String content) {
		try {
			// The shared handicap is set to 0 before every parse, in each of the three loaders.
			Data.handicap = 0;

			pgn = ChessApplication.loadChessByContent(content);

			currentStep = 0;
			totalStep = pgn.getMaxMoves();

			// sendMessage only queues, so during onCreate case 15 runs after onCreate returns,
			// once skbStep and the other views it uses have been looked up.
			mHandler.sendMessage(Message.obtain(mHandler, 15, content));

		} catch (Exception e) {
			// On failure the bundled record is loaded and queues its own 15, then 16 follows. The
			// board shows the bundled game with the seek controls hidden.
			loadChess();
			mHandler.sendEmptyMessage(16);
		}
	}

	private void loadChessByPath(String filePath) {
		try {
			File chessFile = new File(filePath);
			// A missing file leaves pgn as it was and sends no message.
			if (chessFile.exists()) {
				InputStream is = new FileInputStream(chessFile);
				try {
					Data.handicap = 0;
					LineInputStream lis = new LineInputStream(is);
					pgn = new PgnFile(lis);
				} finally {
					// The stream is closed even when parsing throws; the exception still reaches
					// the outer catch.
					is.close();
				}

				currentStep = 0;
				totalStep = pgn.getMaxMoves();

				// The file is read a second time as plain text, for the upload in case 17.
				mHandler.sendMessage(Message.obtain(mHandler, 15, ChessApplication.readFileContent(filePath)));
			}
		} catch (Exception e) {
			loadChess();
			mHandler.sendEmptyMessage(16);
		}
	}

	private void loadChessByUrl(String urlDownload) {
		// an empty record until the download's thread sends the loaded one with message 15
		pgn = new PgnFile();
		// The download runs off the UI thread, because Android rejects network access on the main
		// thread. The fields are written here, and message 15 hands the screen work back to the UI
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(urlDownload);
					URLConnection conn = url.openConnection();
					conn.getContentLength();
					InputStream is = conn.getInputStream();
					try {
						Data.handicap = 0;
						LineInputStream lis = new LineInputStream(is);
						pgn = new PgnFile(lis);
					} finally {
						is.close();
					}

					currentStep = 0;
					totalStep = pgn.getMaxMoves();

					// readUrlContent fetches the URL again to get the raw text for case 17.
					mHandler.sendMessage(Message.obtain(mHandler, 15, ChessApplication.readUrlContent(urlDownload)));
				} catch (Exception e) {
					// The fallback runs on this worker thread too; its screen updates still go
					// through the handler.
					loadChess();
					mHandler.sendEmptyMessage(16);
				}
			}
		}).start();
	}

	/**
	 * Advances one step per second until the last step. It reposts itself even at the end, until
	 * pause or back removes it.
	 */
	Runnable autoRun = new Runnable() {
		@Override
		public void run() {
			if (currentStep < (totalStep - 1)) {
				currentStep++;
				setInfoText(pgn.comment(currentStep).replaceAll("[\n\r\f]", " "));
				txtSeekProcess.setText(String.format("%d/%d", currentStep, totalStep - 1));
				skbStep.setProgress(currentStep);

				stepTo(pgn, currentStep);
			}
			mHandler.postDelayed(autoRun, 1 * 1000);
		}
	};

	SeekBar skbStep;
	TextView txtSeekProcess;
	TextView txtSeekTotal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.game_board_layout_replay, null);
		setContentView(mLayout);
		mHandler = new PlayBoardHandler();

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent.hasExtra("urlDownload")) {
			loadChessByUrl(getIntent().getStringExtra("urlDownload"));
		} else if (intent.hasExtra("filePath")) {
			loadChessByPath(getIntent().getStringExtra("filePath"));
		} else if (intent.hasExtra("content")) {
			loadChessByContent(getIntent().getStringExtra("content"));
		} else if (intent.getData() != null) {
			Uri uri = intent.getData();
			// Schemes are compared in lower case. A scheme other than http, https, file or pgn
			// loads nothing here.
			if (uri.getScheme().toLowerCase().equals("http") || uri.getScheme().toLowerCase().equals("https")) {
				loadChessByUrl(uri.toString());
			} else if (uri.getScheme().toLowerCase().equals("file")) {
				loadChessByPath(uri.getPath());
			} else if (uri.getScheme().toLowerCase().equals("pgn")) {
				String id = uri.getQueryParameter("id");
				// The id query parameter is placed into the URL_USER_QIPU_DOWN pattern and
				// downloaded.
				loadChessByUrl(String.format(ChessApplication.URL_USER_QIPU_DOWN, id));
			}
		} else {
			loadChess();
		}

		// For a download, pgn is the empty record set in loadChessByUrl, so this branch builds an
		// empty list that case 15 later replaces.
		if (null == pgn) {
			finish();
		} else {
			lstChessStep = pgn.getLstChin();

			lvChessStep = (ListView) findViewById(R.id.lvDyncQipu);
			chessStepAdapter = new ChessStepListAdapter(this, lstChessStep);
			lvChessStep.setAdapter(chessStepAdapter);

			layShowStep.setVisibility(View.VISIBLE);

			if (null != pgn.getFenContent() && pgn.getFenContent().length() > 0) {
				mBoardView.mFenContent = pgn.getFenContent();
			}
		}

		mBoardView.setHandler(mHandler);
		// replay phase
		mBoardView.phase = ChessboardView.PHASE_REPLAY;

		btnFf = (Button) findViewById(R.id.btn_ff);
		btnNext = (Button) findViewById(R.id.btn_next);
		btnPause = (Button) findViewById(R.id.btn_pause);
		btnPlay = (Button) findViewById(R.id.btn_play);
		btnPrevious = (Button) findViewById(R.id.btn_previous);
		btnRew = (Button) findViewById(R.id.btn_rew);

		skbStep = (SeekBar) findViewById(R.id.skbStep);
		txtSeekProcess = (TextView) findViewById(R.id.txtSeekProcess);
		txtSeekTotal = (TextView) findViewById(R.id.txtSeekTotal);
		skbStep.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This also fires for setProgress calls from onClick, autoRun and case 15
				// (fromUser false), so every progress change redraws the board here as well.
				currentStep = progress;
				txtSeekProcess.setText(String.format("%d/%d", currentStep, totalStep - 1));
				setInfoText(pgn.comment(currentStep).replaceAll("[\n\r\f]", " "));
				stepTo(pgn, currentStep);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		btnFf.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnPause.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		btnPrevious.setOnClickListener(this);
		btnRew.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// btn_ff steps forward one, btn_next jumps to the last step, btn_previous to step 0 and
		// btn_rew steps back one. Play and pause swap their visibility and start or stop autoRun,
		// and every case falls through to the redraw below.
		switch (v.getId()) {
		case R.id.btn_ff:
			currentStep++;
			break;
		case R.id.btn_next:
			currentStep = totalStep - 1;
			break;
		case R.id.btn_pause:
			btnPlay.setVisibility(View.VISIBLE);
			btnPause.setVisibility(View.GONE);
			mHandler.removeCallbacks(autoRun);
			break;
		case R.id.btn_play:
			btnPlay.setVisibility(View.GONE);
			btnPause.setVisibility(View.VISIBLE);
			mHandler.postDelayed(autoRun, 500);
			break;
		case R.id.btn_previous:
			currentStep = 0;
			break;
		case R.id.btn_rew:
			currentStep--;
			break;
		}

		// Keeps the step in range, e.g. with totalStep 40, pressing btn_ff at step 39 gives 40,
		// which is set back to 39.
		if (currentStep < 0) {
			currentStep = 0;
		}
		if (currentStep >= totalStep) {
			currentStep = totalStep - 1;
		}

		setInfoText(pgn.comment(currentStep).replaceAll("[\n\r\f]", " "));
		skbStep.setProgress(currentStep);
		txtSeekProcess.setText(String.format("%d/%d", currentStep, totalStep - 1));
		stepTo(pgn, currentStep);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back stops autoplay before showing dialog 2. Home is consumed without further action.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mHandler.removeCallbacks(autoRun);
			handled = true;
			showDialog(2);
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void stepTo(PgnFile pgn, int step) {
		// List row step - 1 is the move that led to this position. Step 0 is the start position
		// with no move, so the list is hidden there.
		if (step > 0) {
			lvChessStep.setSelection(step - 1);
			lvChessStep.setVisibility(View.VISIBLE);
		} else {
			lvChessStep.setSelection(0);
			lvChessStep.setVisibility(View.GONE);
		}
		mBoardView.stepTo(pgn, step);
		// At the final step, an image is saved only for a record with a starting FEN other than
		// STARTUP_FEN[0]. Dialog 6 opens either way.
		if (step == pgn.getMaxMoves() - 1) {

			if (null != pgn.getFenContent() && pgn.getFenContent().length() > 0 && !pgn.getFenContent().equals(Position.STARTUP_FEN[0])) {
				jpegFile = mBoardView.saveImage(pgn.getEvent());
			}

			showDialog(6);
		}
	}

	@Override
	protected String getPublicContent() {
		// Share text made of the title, event and opening, plus the move list.
		return String.format(getString(R.string.share_qipu_content), getTitle() + "-" + pgn.getEvent() + " " + pgn.getOpening(), lstChessStep
				.toString());
	}

	@Override
	protected String getShareContent() {
		// The full PGN text of the loaded record.
		return pgn.getBufferPgn().toString();
	}

	@Override
	protected void onBoardFinish() {
		// Ending the board opens the record selector.
		Intent intent = new Intent(this, QipuSelectorActivity.class);
		startActivity(intent);
	}
}
