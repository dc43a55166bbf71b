/*
 * Shows the main menu and turns each of its four buttons into a screen change. Every click first
 * plays sound 0 through ChessApplication, then starts the activity that matches the clicked
 * button's id; a view with any other id only plays the sound.
 */
package com.valberio.chineseChess.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valberio.chineseChess.ChessActivity;
import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;

/**
 * 主菜单: 每个画面一个按钮
 */
public class MainMenuActivity extends ChessActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
		// Registering this activity as the listener for all four buttons sends every tap to
		// onClick, which tells the buttons apart by view id.
		findViewById(R.id.btnComputer).setOnClickListener(this);
		findViewById(R.id.btnFunnyGame).setOnClickListener(this);
		findViewById(R.id.btnShowQipu).setOnClickListener(this);
		findViewById(R.id.btnPeople).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		ChessApplication.playSound(0);
		switch (v.getId()) {
		case R.id.btnComputer:
			startActivity(new Intent(this, SimpleChessboardActivity.class));
			break;
		case R.id.btnFunnyGame:
			startActivity(new Intent(this, FenChessboardActivity.class));
			break;
		case R.id.btnShowQipu:
			startActivity(new Intent(this, QipuSelectorActivity.class));
			break;
		case R.id.btnPeople:
			startActivity(new Intent(this, GameLobbyActivity.class));
			break;
		}
	}
}
