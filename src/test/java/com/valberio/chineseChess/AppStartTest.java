/*
 * Starts the app the way its launcher does and checks that each main menu button opens its screen.
 * It also prints the texts of the menu so that a run shows what the user would see. The screen
 * text is gathered by walking the view tree depth first from the window's decor view.
 */
package com.valberio.chineseChess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valberio.chineseChess.ui.FenChessboardActivity;
import com.valberio.chineseChess.ui.GameLobbyActivity;
import com.valberio.chineseChess.ui.MainMenuActivity;
import com.valberio.chineseChess.ui.QipuSelectorActivity;
import com.valberio.standin.StandIns;
import com.valberio.chineseChess.ui.SimpleChessboardActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher does and prints what the screen shows (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Starts the stand-ins on this machine at the ports that pom.xml's settings name. */
	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.start();
	}

	@Test
	public void menuLeadsToEachScreen() {
		// The application class comes from the manifest, so this checks that it is wired in.
		assertTrue(RuntimeEnvironment.getApplication() instanceof ChessApplication);
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		System.out.println("Main menu shows:" + screen(menu));

		// A parallel array: button i must open screens[i].
		int[] buttons = { R.id.btnComputer, R.id.btnFunnyGame, R.id.btnShowQipu, R.id.btnPeople };
		Class<?>[] screens = { SimpleChessboardActivity.class, FenChessboardActivity.class, QipuSelectorActivity.class,
				GameLobbyActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			// Each click queues one started activity; getNextStartedActivity takes it off the
			// queue, so the next pass checks only the next click.
			menu.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/**
	 * A view that is not VISIBLE is skipped together with all its children. A TextView with text
	 * adds " [text]"; buttons count too, being TextViews. Children are then visited in child
	 * order.
	 */
	static void print(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The texts that the screen shows, in order. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		// Starting from the decor view also takes in any title or bar texts outside the content
		// layout.
		print(activity.getWindow().getDecorView(), out);
		return out.toString();
	}
}
