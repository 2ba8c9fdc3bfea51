package com.renrimex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrimex.models.PuzzleGame;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The puzzle solved screen, sharing and saving the picture, continue, leaderboard. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleSolvedActivityTest {

	/**
	 * The app's package; it is the authority of the content URIs checked below and follows
	 * details?id= in the shared text.
	 */
	static final String PACKAGE = "com.RenriMexUnicorn.PuzzleGames.for.kids";

	PuzzleSolvedActivity activity;

	@Before
	public void setUp() throws Exception {
		AppHarness.startServer();
		// the provider keeps the paths of the first test's data dir; each test has its own
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// sCache is private and static, so it is reached by reflection and emptied through the map
		// itself.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		UIApplication.targetSize = new ImageSize(400, 400);
		// The title reappears in the saved picture's name: the crop output's last segment starts
		// with "Rainbow Unicorn_".
		UIApplication.currentSelectedPuzzle = new PuzzleGame("unicorns", 0, "Rainbow Unicorn", null,
				"http://puzzles-backend.example/content/images/unicorn_1.png", Constants.PUZZLE_STATE_NONE);
		// The solved screen must show this very bitmap, which assertSame checks by identity rather
		// than by pixels.
		UIApplication.currentPuzzleImage = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
		// as the games start it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleSolvedActivity.class);
		// Read back as the text of txtPuzzleSolvedTime, so the first test expects "01:23".
		intent.putExtra("elapsedChrono", "01:23");
		activity = Robolectric.buildActivity(PuzzleSolvedActivity.class, intent).setup().get();
	}

	static void installApp(String pkg, String cls, String action) throws Exception {
		ComponentName name = new ComponentName(pkg, cls);
		IntentFilter filter = new IntentFilter(action);
		filter.addDataType("image/*");
		// The activity is added first because filters can only be attached to an activity the
		// package manager already knows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(name);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(name, filter);
	}

	/** Clicks the button once the picture is loaded; answers the toast shown or the intent started. */
	Object click(int id) throws Exception {
		AppHarness.waitFor("the picture to share", () -> activity.sharableImage != null);
		// Clears earlier toasts, so a toast from a previous click is not taken as this click's
		// answer.
		ShadowToast.reset();
		activity.findViewById(id).performClick();
		AppHarness.waitFor("an answer to the click",
				() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
		// A toast wins over an intent; getNextStartedActivity also removes the intent, so the next
		// click waits for one of its own.
		return ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast() : shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Expects a chooser and returns the intent it wraps; passing in a toast text fails with
	 * ClassCastException.
	 */
	static Intent chosen(Object started) {
		assertEquals(Intent.ACTION_CHOOSER, ((Intent) started).getAction());
		return ((Intent) started).getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void showsTimeAndPictureAndSharesThroughTheChooser() throws Exception {
		// Without this handler the native share only toasts "Could not share the picture.", as the
		// second test shows.
		installApp("com.example.chat", "com.example.chat.ShareActivity", Intent.ACTION_SEND);
		assertEquals("01:23", ((TextView) activity.findViewById(R.id.txtPuzzleSolvedTime)).getText().toString());
		assertSame(UIApplication.currentPuzzleImage,
				((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgSolvedPuzzle)).getDrawable()).getBitmap());

		Intent send = chosen(click(R.id.btnNativeShare));
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals("com.example.chat", send.getComponent().getPackageName());
		// The picture goes out as a content URI under the package authority, backed by a non-empty
		// file in the cache dir.
		assertEquals(Uri.parse("content://" + PACKAGE + "/puzzle_images/sharable_puzzle.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(activity.getCacheDir(), "sharable_puzzle.png").length() > 0);
	}

	@Test
	public void socialButtonsAnswerNotInstalledOrStartTheirShare() throws Exception {
		// With no handlers installed each button answers with its own toast and starts nothing.
		assertEquals("Facebook is not installed.", click(R.id.btnFbShare));
		assertEquals("Twitter is not installed.", click(R.id.btnTwitterShare));
		assertEquals("Instagram is not installed.", click(R.id.btnInstagramShare));
		assertEquals("Google+ is not installed.", click(R.id.btnGooglePlusShare));
		assertEquals("Could not share the picture.", click(R.id.btnNativeShare));

		installApp("com.facebook.katana", "com.facebook.composer.ShareActivity", Intent.ACTION_SEND);
		installApp("com.twitter.android", "com.twitter.composer.ComposerActivity", Intent.ACTION_SEND);
		installApp("com.instagram.android", "com.instagram.share.ShareHandlerActivity", Intent.ACTION_SEND);
		installApp("com.google.android.apps.plus", "com.google.android.apps.plus.ShareActivity", Intent.ACTION_SEND);
		// Each social share is a chooser wrapping a send intent limited to that app's package.
		Intent facebook = chosen(click(R.id.btnFbShare));
		assertEquals("com.facebook.katana", facebook.getPackage());
		assertNotNull(facebook.getParcelableExtra(Intent.EXTRA_STREAM));
		// This share carries only the picture; the next one also carries text with the store link.
		assertNull(facebook.getStringExtra(Intent.EXTRA_TEXT));
		Intent twitter = chosen(click(R.id.btnTwitterShare));
		assertEquals("com.twitter.android", twitter.getPackage());
		assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + PACKAGE));
		assertEquals("com.instagram.android", chosen(click(R.id.btnInstagramShare)).getPackage());
		// This button starts its send intent directly, without a chooser, so the answer is cast
		// rather than unwrapped.
		Intent googlePlus = (Intent) click(R.id.btnGooglePlusShare);
		assertEquals(Intent.ACTION_SEND, googlePlus.getAction());
		assertEquals("com.google.android.apps.plus", googlePlus.getPackage());
		assertNotNull(googlePlus.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void saveToGalleryStartsTheCropChooserOrSaysNoCropper() throws Exception {
		assertEquals("No app found to save the picture.", click(R.id.btnSaveToGallery));

		installApp("com.example.gallery", "com.example.gallery.CropActivity", "com.android.camera.action.CROP");
		Intent chooser = (Intent) click(R.id.btnSaveToGallery);
		Intent crop = chosen(chooser);
		assertEquals("com.example.gallery", crop.getPackage());
		// The crop reads from saved_puzzle.png under the app's authority and writes to the
		// "output" URI named after the puzzle title.
		assertEquals(Uri.parse("content://" + PACKAGE + "/puzzle_images/saved_puzzle.png"), crop.getData());
		Uri output = crop.getParcelableExtra("output");
		assertTrue(output.getLastPathSegment().startsWith("Rainbow Unicorn_"));

		shadowOf(activity).receiveResult(chooser, RESULT_OK, new Intent());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Picture saved."));
		shadowOf(activity).receiveResult(chooser, RESULT_CANCELED, new Intent());
		assertEquals("Saving the picture was cancelled.", ShadowToast.getTextOfLatestToast());
		// the result comes to a restarted app, which no longer knows the file
		PuzzleSolvedActivity.file = null;
		// Reset so the cancelled toast above is not mistaken for an answer to this result.
		ShadowToast.reset();
		shadowOf(activity).receiveResult(chooser, RESULT_OK, new Intent());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leaderboardOpensWhenOnlineAndContinueCloses() throws Exception {
		activity.findViewById(R.id.btnLeaderBoard).performClick();
		AppHarness.idle(200);
		assertEquals(LeaderboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is treated as offline: no activity starts and noInternetError is
		// toasted.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.findViewById(R.id.btnLeaderBoard).performClick();
		AppHarness.idle(200);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.noInternetError), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.btnContinue).performClick();
		assertTrue(activity.isFinishing());
	}
}
