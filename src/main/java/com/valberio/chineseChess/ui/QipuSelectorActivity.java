/*
 * Lets the user choose a record through swipeable ViewFlow pages, with one adapter supplying both
 * the pages and the TitleFlowIndicator's titles and content. When ChessApplication.showAD is set,
 * message 5 starts a loop that shows an ad icon. The loop reposts itself every 30 seconds with the
 * next index. Back also opens the main menu.
 */
package com.valberio.chineseChess.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valberio.AdInfo;
import com.valberio.AppConnect;
import com.valberio.chineseChess.ChessActivity;
import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.adapter.QipuSwitchAdapter;
import com.valberio.chineseChess.widget.TitleFlowIndicator;
import com.valberio.chineseChess.widget.ViewFlow;

import java.util.List;

public class QipuSelectorActivity extends ChessActivity {
	public class QipuSelectorHandler extends ChessHandler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// show the next ad and schedule the following one in 30 seconds
			case 5:
				// Index of this round; taking it modulo the list size cycles the ads, e.g. with 3
				// ads index 4 shows ad 1.
				int index = (Integer) msg.obj;
				// The ad list is fetched on first use and fetched again each round while it is
				// still null.
				if (adInfoList == null) {
					adInfoList = AppConnect.getInstance(QipuSelectorActivity.this).getAdInfoList();
				}

				if (adInfoList != null && adInfoList.size() > 0) {
					adInfo = adInfoList.get(index % adInfoList.size());
				}

				// With an empty list, adInfo keeps the previous ad, which is then shown again.
				if (null != adInfo) {
					adId = adInfo.getAdId();
					adInfo.getAdName();
					adInfo.getAdText();
					Bitmap adIconBitmap = adInfo.getAdIcon();

					container = (LinearLayout) QipuSelectorActivity.this.findViewById(R.id.AdLinearLayout);
					// The listener reads the adId field when clicked, so it always acts on the ad
					// shown most recently.
					container.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ChessApplication.playSound(0);
							AppConnect.getInstance(QipuSelectorActivity.this).clickAd(adId);
							AppConnect.getInstance(QipuSelectorActivity.this).downloadAd(adId);
							Toast.makeText(QipuSelectorActivity.this, R.string.downloading, Toast.LENGTH_LONG).show();
						}
					});

					ImageView icon = (ImageView) container.findViewById(R.id.img_icon);
					icon.setImageBitmap(adIconBitmap);
				}
				// The next round is queued whether or not an ad was shown.
				mHandler.sendMessageDelayed(Message.obtain(this, 5, index + 1), 30000);
				break;
			}
		}
	}

	LinearLayout container;
	AdInfo adInfo;
	List<AdInfo> adInfoList;
	String adId;
	ImageView imgAD;

	private QipuSwitchAdapter adapter;
	private ViewFlow viewFlow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mHandler = new QipuSelectorHandler();
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_qipu_selector);

		viewFlow = (ViewFlow) findViewById(R.id.viewflow_selector);
		adapter = new QipuSwitchAdapter(this);
		viewFlow.setAdapter(adapter);
		viewFlow.setGesture(true);

		TitleFlowIndicator indicator = (TitleFlowIndicator) findViewById(R.id.viewflowindic_selector);
		indicator.setTitleProvider(adapter);
		indicator.setContentProvider(adapter);

		viewFlow.setFlowIndicator(indicator);

		imgAD = (ImageView) findViewById(R.id.img_icon);
		// With ads off, the icon is hidden and the loop is never started.
		if (!ChessApplication.showAD) {
			imgAD.setVisibility(View.GONE);
		} else {
			mHandler.sendMessage(Message.obtain(mHandler, 5, 0));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Home is consumed here.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			handled = true;
		} else {
			// Back opens the main menu, then the key still goes on to the parent's handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// 转向主界面
				startActivity(new Intent(QipuSelectorActivity.this, MainMenuActivity.class));
			}
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
