/*
 * Drives the record selector screen through all its pages: the server list with filter and paging,
 * the file chooser, the web page download, and the pasted text. Each test reaches the screen from
 * the main menu with AsyncTasks run inline, and a sample PGN is copied into external storage.
 * Results are read from the adapter's fields and from the intents the screen starts.
 */
package com.valberio.chineseChess.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.entity.Qipu;
import com.valberio.chineseChess.ui.MainMenuActivity;
import com.valberio.chineseChess.ui.QipuSelectorActivity;
import com.valberio.chineseChess.widget.ViewFlow;
import com.valberio.standin.StandIns;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QipuSelectorTest {
	/**
	 * A new instance for each test, opened by open().
	 */
	QipuSelectorActivity activity;
	QipuSwitchAdapter adapter;
	File file;

	@BeforeClass
	public static void startSite() throws Exception {
		StandIns.start();
	}

	@Before
	public void open() throws Exception {
		// Runs every AsyncTask on the calling thread, so its work is done when execute returns and
		// only posted callbacks need idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The file page reads external storage only if it reports as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		file = new File(Environment.getExternalStorageDirectory(), "r.pgn");
		// Copies the sample record into the storage root as r.pgn, where the file page lists it.
		Files.write(file.toPath(), Files.readAllBytes(Paths.get("stubs/records/1.pgn")));
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		menu.findViewById(R.id.btnShowQipu).performClick();
		// Builds the selector from the intent the menu really started, so any extras it adds are
		// present.
		activity = Robolectric.buildActivity(QipuSelectorActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		adapter = (QipuSwitchAdapter) ((ViewFlow) activity.findViewById(R.id.viewflow_selector)).getAdapter();
		// Lets the first server list finish loading before any test reads listQipu.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void serverListFilterNextPageAndRow() {
		assertTrue(adapter.listQipu.size() >= 3);
		String shown = adapter.listQipu.get(0).getDownurl();
		// The existing comment names spinner item 1 as class A.
		adapter.spnECCO.setSelection(1); // A 类
		idle();
		activity.findViewById(R.id.img_qipu_search_button).performClick();
		// tapped while the search loads: the loading row opens nothing, a row the game it shows
		adapter.lvQipuSelector.performItemClick(null, adapter.lvQipuSelector.getCount() - 1, 0);
		assertNull(started());
		// The list still holds the old results, so row 0 opens the record that was first before
		// the filter.
		adapter.lvQipuSelector.performItemClick(null, 0, 0);
		assertEquals(shown, started().getStringExtra("urlDownload"));
		idle();
		assertEquals("飞相局", adapter.listQipu.get(0).getOpening());
		// After the load, every record must have an ECCO code starting with A.
		for (Qipu qipu : adapter.listQipu)
			assertTrue(qipu.getEcco().startsWith("A"));

		adapter.spnECCO.setSelection(0);
		// Two records per page, so that the first search fills exactly one page.
		adapter.step = 2;
		idle();
		activity.findViewById(R.id.img_qipu_search_button).performClick();
		idle();
		assertEquals(2, adapter.listQipu.size());
		AbsListView.OnScrollListener scroll = shadowOf(adapter.lvQipuSelector).getOnScrollListener();
		// The first visible row 1 plus 2 visible rows reaches the total of 3, so the last row is
		// in view. Going idle then loads the next page, which puts E40 at index 2.
		scroll.onScroll(adapter.lvQipuSelector, 1, 2, 3);
		scroll.onScrollStateChanged(adapter.lvQipuSelector, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle();
		assertEquals("E40", adapter.listQipu.get(2).getEcco());

		// Row 1 opens the second record, whose download URL ends with /df/2.pgn.
		adapter.lvQipuSelector.performItemClick(null, 1, 1);
		assertTrue(started().getStringExtra("urlDownload").endsWith("/df/2.pgn"));
	}

	@Test
	public void filePageWebPageAndPastedText() throws Exception {
		ListView files = activity.findViewById(R.id.lst_file_chooser_dir);
		// Finds the row of r.pgn by name, since the order of the listing is not fixed here.
		int row = ((ArrayAdapter<String>) files.getAdapter()).getPosition("r.pgn");
		files.performItemClick(null, row, row);
		activity.findViewById(R.id.btn_file_chooser_ok).performClick();
		// Choosing a file passes its absolute path, not its content.
		assertEquals(file.getAbsolutePath(), started().getStringExtra("filePath"));
		ViewGroup pages = activity.findViewById(R.id.viewflowindic_selector);
		// Tapping the second title of the indicator switches the flow to page 1.
		pages.getChildAt(1).performClick();
		idle();
		activity.findViewById(R.id.btn_file_chooser_home).performClick();
		// Waits for an empty task on ChessApplication.pool, then idles the main looper, so that
		// results posted back are handled before the first row is read.
		ChessApplication.pool.submit(() -> {}).get();
		idle();
		assertEquals(files.getItemAtPosition(0), ((TextView) files.getChildAt(0)).getText().toString());

		WebView web = activity.findViewById(R.id.web_url);
		// Acts as if the web page started a PGN download; the screen fetches it and passes its
		// text as the content extra.
		shadowOf(web).getDownloadListener().onDownloadStart(ChessApplication.URL_CHESS_BASE + "/df/1.pgn", "", "",
				"application/x-chess-pgn", 0);
		idle();
		assertEquals("中炮对屏风马", ChessApplication.loadChessByContent(started().getStringExtra("content")).getOpening());

		ViewFlow flow = activity.findViewById(R.id.viewflow_selector);
		pages.getChildAt(3).performClick();
		// Tapping the fourth title shows page 3, the pasted text page.
		assertEquals(3, flow.getSelectedItemPosition());
		EditText edit = activity.findViewById(R.id.edit_content);
		edit.setText("你好");
		activity.findViewById(R.id.btn_content_input).performClick();
		// Text that does not parse as a record starts nothing.
		assertNull(started());
		String record = activity.getString(R.string.qipu_content);
		edit.setText(record);
		activity.findViewById(R.id.btn_content_input).performClick();
		// A valid record is passed on unchanged as content.
		assertEquals(record, started().getStringExtra("content"));
	}

	@Test
	public void recycledRowShowsEventAndDate() {
		// A record with every text empty and every number zero, used to make the row hide its
		// event and date.
		Qipu bare = new Qipu("", "", "", "", "", 0, 0, 0, "", "", "", "", "", "", "", "", "", "");
		QipuListAdapter rows = new QipuListAdapter(activity, Arrays.asList(bare, adapter.listQipu.get(0)));
		// Passes the row built for the bare record back in as convertView for position 1, so the
		// row is reused. Its event and date views must become visible again.
		View row = rows.getView(1, rows.getView(0, null, null), null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.txt_qipu_list_event).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.txt_qipu_list_date).getVisibility());
	}
}
