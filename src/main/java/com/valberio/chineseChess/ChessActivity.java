/*
 * Base activity that gives subclasses a shared Handler field and the remaining-points text view.
 */
package com.valberio.chineseChess;

import android.app.Activity;
import android.os.Handler;
import android.widget.TextView;

/**
 * 所有画面的基类
 */
public class ChessActivity extends Activity {
	public Handler mHandler;
	// 剩余积分
	public TextView txtAmount;

	public class ChessHandler extends Handler {
	}
}
