/*
 * Robolectric tests for the screens before a game and for the parsers beneath them. The start
 * screen opens the settings category, or in master mode lists the categories. The puzzle list
 * shows saved states and locks and opens level setup. Level setup changes size and starts either
 * game. Other tests cover settings parsing and saved-state persistence. Each test uses the server
 * that AppHarness starts. Tests change the static settings, so restore parses the shipped settings
 * again and turns master mode off after each one.
 */
package com.renrimex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.Xml;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrimex.adapters.GridSpacingItemDecoration;
import com.renrimex.models.Item;
import com.renrimex.models.PuzzleGame;
import com.renrimex.parsers.PuzzlesParser;
import com.renrimex.parsers.SettingsParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the category list, the puzzle list, the level setup; and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleListsTest {

	@Before
	public void setUp() {
		AppHarness.startServer();
	}

	@After
	public void restore() {
		// re-read the shipped settings over what a test changed
		new SettingsParser().parseXMLFromServer(RuntimeEnvironment.getApplication());
		UIApplication.MASTER_APP_MODE = false;
	}

	@Test
	public void startOpensTheSettingsCategory() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PuzzlesActivity.class.getName(), next.getComponent().getClassName());
		// The category comes from the shipped settings.
		assertEquals("unicorns", next.getStringExtra("selectedCategory"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void categoryListOpensTheTappedCategory() throws Exception {
		// With no category set and master mode on, the start screen shows the category list
		// instead of moving on.
		SettingsParser.category = "";
		UIApplication.MASTER_APP_MODE = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView list = main.findViewById(R.id.rvContent);
		AppHarness.waitFor("the bundled categories", () -> list.getChildCount() == 2);
		assertEquals("Unicorns", text(list.getChildAt(0), R.id.txtCategoryTitle));
		assertEquals("Ponies", text(list.getChildAt(1), R.id.txtCategoryTitle));
		list.getChildAt(1).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PuzzlesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("ponies", next.getStringExtra("selectedCategory"));
	}

	@Test
	public void puzzleListShowsSavedStatesLocksAndOpensLevelSetup() throws Exception {
		// an earlier game paused the second puzzle at 5x5
		new PuzzlesParser().parseXML("unicorns");
		// Index 2 is the 5x5 size (index = dimension - 3).
		UIApplication.listOfPuzzles.get(1).savePuzzleState(2, Constants.PUZZLE_STATE_PAUSED, 30000);
		PuzzlesActivity puzzles = openPuzzleList();
		RecyclerView list = puzzles.findViewById(R.id.rvContent);
		StringBuilder shown = new StringBuilder();
		for (Item item : UIApplication.listOfItems)
			shown.append(item.indexInOriginList);
		// The list items, in order, refer to puzzles 0 to 5, each once.
		assertEquals("each puzzle once", "012345", shown.toString());
		// Waits until the icons are bound: puzzles 3 and 5 show the lock, and puzzle 1 shows its
		// status.
		AppHarness.waitFor("the icons", () -> list.getChildAt(5).findViewById(R.id.imgLocked).getVisibility() == View.VISIBLE
				&& list.getChildAt(3).findViewById(R.id.imgLocked).getVisibility() == View.VISIBLE
				&& list.getChildAt(1).findViewById(R.id.rlPuzzleStatusHolder).getVisibility() == View.VISIBLE);
		assertEquals("5x5", text(list.getChildAt(1), R.id.txtLastPlayedDimension));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.rlPuzzleStatusHolder).getVisibility());
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.imgLocked).getVisibility());
		// spacing with edges: one gap between rows, none above the first row unless asked for
		Rect first = new Rect(), second = new Rect();
		// One item in the first row and the item below it in the same column of a 3-column grid
		// with spacing 12. The first has no top offset, and their facing offsets add up to exactly
		// one gap of 12.
		GridSpacingItemDecoration edges = new GridSpacingItemDecoration(3, 12, true, false);
		edges.getItemOffsets(first, list.getChildAt(0), list, null);
		edges.getItemOffsets(second, list.getChildAt(3), list, null);
		assertEquals(0, first.top);
		assertEquals(12, first.bottom + second.top);

		list.getChildAt(3).performClick();
		assertEquals("This puzzle is locked.", ShadowToast.getTextOfLatestToast());
		// A locked puzzle only shows a toast and starts nothing.
		assertNull(shadowOf(puzzles).getNextStartedActivity());
		list.getChildAt(0).performClick();
		Intent next = shadowOf(puzzles).getNextStartedActivity();
		assertEquals(LevelSetupActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Rainbow Unicorn", next.getStringExtra("puzzleName"));
	}

	@Test
	public void unservedCategoryWithoutSavedListAsksToRetry() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzlesActivity.class)
				.putExtra("selectedCategory", "none" + System.nanoTime());
		PuzzlesActivity puzzles = Robolectric.buildActivity(PuzzlesActivity.class, intent).setup().get();
		// Waits past the list's wait for native ads; a ProgressDialog showing meanwhile does not
		// count as the retry dialog.
		AppHarness.idle(8000);
		AppHarness.waitFor("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(puzzles.getString(R.string.noInternetError), shadowOf(dialog).getMessage().toString());
		// The negative button closes the puzzle list.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHarness.idle(100);
		assertTrue(puzzles.isFinishing());
	}

	@Test
	public void levelSetupMovesTheSizeAndPlays() throws Exception {
		// the first puzzle: solved at 5x5 in 65 s, then paused at 4x4 after 30 s
		new PuzzlesParser().parseXML("unicorns");
		UIApplication.listOfPuzzles.get(0).savePuzzleState(2, Constants.PUZZLE_STATE_SOLVED, 65000);
		// Saved last, the paused 4x4 game is what level setup opens on.
		UIApplication.listOfPuzzles.get(0).savePuzzleState(1, Constants.PUZZLE_STATE_PAUSED, 30000);
		LevelSetupActivity setup = openLevelSetup();
		View screen = setup.getWindow().getDecorView();
		assertEquals("4 x 4", text(screen, R.id.txtLastPlayedDimension));
		assertEquals("00:30", text(screen, R.id.txtBestTime));
		// A paused size offers resume or restart in place of play.
		assertEquals(View.VISIBLE, setup.findViewById(R.id.llResumeRestart).getVisibility());
		assertEquals(View.GONE, setup.findViewById(R.id.rlPlay).getVisibility());

		((SeekBar) setup.findViewById(R.id.seekBar)).setProgress(2);
		assertEquals("5 x 5", text(screen, R.id.txtLastPlayedDimension));
		assertEquals("01:05", text(screen, R.id.txtBestTime));
		assertEquals(View.GONE, setup.findViewById(R.id.llResumeRestart).getVisibility());
		setup.findViewById(R.id.btnPlay).performClick();
		Intent game = shadowOf(setup).getNextStartedActivity();
		assertEquals(PlayPuzzleActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(5, game.getIntExtra("puzzleDimension", 0));
		// Play starts a fresh game at the chosen size.
		assertEquals(Constants.RESTART_PUZZLE_MODE, game.getIntExtra("puzzleGameMode", 0));
	}

	@Test
	public void levelSetupInSlideModePlaysTheSlidePuzzle() throws Exception {
		SettingsParser.slideMode = "YES";
		LevelSetupActivity setup = openLevelSetup();
		setup.findViewById(R.id.btnPlay).performClick();
		Intent game = shadowOf(setup).getNextStartedActivity();
		assertEquals(PlaySlideActivity.class.getName(), game.getComponent().getClassName());
		// The slide game starts at the size level setup opened on, 4.
		assertEquals(4, game.getIntExtra("puzzleDimension", 0));
	}

	@Test
	public void settingsWithAValueMissingOrMalformedGiveZero() throws Exception {
		String shipped = new String(Files.readAllBytes(Paths.get("src/main/res/xml/settings.xml")), "UTF-8");
		// The shipped file parses to 1. Dropping startHints, emptying bonusHints or giving a
		// non-hex color each give 0.
		assertEquals(1, parseSettings(shipped));
		assertEquals(0, parseSettings(shipped.replace("<startHints>5</startHints>", "")));
		assertEquals(0, parseSettings(shipped.replace("<bonusHints>3</bonusHints>", "<bonusHints></bonusHints>")));
		assertEquals(0, parseSettings(shipped.replace("<timeTextColor>FFFFFF", "<timeTextColor>white")));
	}

	@Test
	public void savedStateKeepsTheBestTimeAndSurvivesANewParse() {
		new PuzzlesParser().parseXML("unicorns");
		PuzzleGame game = UIApplication.listOfPuzzles.get(4);
		game.savePuzzleState(2, Constants.PUZZLE_STATE_SOLVED, 90000);
		// Of the three solves, the best time kept is the smallest, 60000 ms. The later pause
		// records its own time and state for that size without touching the best.
		game.savePuzzleState(2, Constants.PUZZLE_STATE_SOLVED, 60000);
		game.savePuzzleState(2, Constants.PUZZLE_STATE_SOLVED, 120000);
		game.savePuzzleState(2, Constants.PUZZLE_STATE_PAUSED, 7000);
		// A new parse rebuilds the list, so the values below are read back from storage.
		new PuzzlesParser().parseXML("unicorns");
		PuzzleGame again = UIApplication.listOfPuzzles.get(4);
		assertEquals(60000, again.arrayOfBestPuzzlePlayedTimesInMillisec[2]);
		assertEquals(7000, again.arrayOfPuzzlePlayedTimesInMillisec[2]);
		assertEquals(Constants.PUZZLE_STATE_PAUSED, again.arrayOfPuzzleStates[2]);
		assertEquals(2, again.lastPlayedDimension);
		assertEquals(Constants.PUZZLE_STATE_PAUSED, again.lastPlayedPuzzleGameState);
		// The saved states leave this puzzle's initial state locked.
		assertEquals(Constants.PUZZLE_STATE_LOCKED, again.initialPuzzleState);
	}

	/** MainActivity's intent followed to the puzzle list, waited for past the code's wait for native ads. */
	private PuzzlesActivity openPuzzleList() throws Exception {
		Intent next = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
		PuzzlesActivity puzzles = Robolectric.buildActivity(PuzzlesActivity.class, next).setup().get();
		AppHarness.idle(8000);
		RecyclerView list = puzzles.findViewById(R.id.rvContent);
		AppHarness.waitFor("the puzzle list", () -> list.getChildCount() > 0);
		return puzzles;
	}

	/** The first puzzle tapped in the list, its level setup waited for until the picture has loaded. */
	private LevelSetupActivity openLevelSetup() throws Exception {
		PuzzlesActivity puzzles = openPuzzleList();
		((RecyclerView) puzzles.findViewById(R.id.rvContent)).getChildAt(0).performClick();
		LevelSetupActivity setup = Robolectric.buildActivity(LevelSetupActivity.class,
				shadowOf(puzzles).getNextStartedActivity()).setup().get();
		AppHarness.waitFor("the picture", () -> setup.findViewById(R.id.rlPuzzlePreview).getVisibility() == View.VISIBLE);
		return setup;
	}

	/** SettingsParser on a settings file given as text (XmlResourceParser over a plain pull parser). */
	private int parseSettings(String xml) throws Exception {
		XmlPullParser pull = Xml.newPullParser();
		pull.setInput(new StringReader(xml));
		// The proxy acts as an XmlResourceParser by forwarding each call to the plain pull parser.
		// close is answered with null, because the pull parser is not an XmlResourceParser and has
		// no close to forward to.
		XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {XmlResourceParser.class},
				(proxy, method, args) -> method.getName().equals("close") ? null : method.invoke(pull, args));
		Context app = RuntimeEnvironment.getApplication();
		Resources real = app.getResources();
		// Any XML resource asked for, whatever its id, comes back as the parser over the given
		// text.
		Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public XmlResourceParser getXml(int id) {
				return parser;
			}
		};
		// The wrapper hands SettingsParser these resources in place of the application's own.
		return new SettingsParser().parseXMLFromServer(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return res;
			}
		});
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
