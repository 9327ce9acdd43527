/*
 * Tests the GL view's gestures and the jellyfish counts through the activity: a tap closes the
 * store panel or toggles the controls, which hide on a timer; the count buttons move jellyfish
 * between kinds; sharing saves one frame to the gallery; and double taps play and stop music,
 * which follows the activity's pause and resume.
 */
package dordatia.jellyfishheaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class JellyfishViewTest extends AppTestBase {

	/** Starts with these counts (moon, giyaman, tako, aka, hana) and every kind unlocked. */
	static FullscreenActivity startWith(int... counts) {
		String[] keys = {FullscreenActivity.PREF_MIZU_NUM, FullscreenActivity.PREF_GIYA_NUM,
				FullscreenActivity.PREF_TAKO_NUM, FullscreenActivity.PREF_AKA_NUM, FullscreenActivity.PREF_HANA_NUM};
		SharedPreferences.Editor editor = prefs().edit();
		// counts needs at least five entries, one for each key.
		for (int i = 0; i < keys.length; i++) {
			editor.putInt(keys[i], counts[i]);
		}
		// Marks every kind as bought, so no count button opens a purchase dialog.
		editor.putBoolean(FullscreenActivity.PREF_PURCHASED_GIYA, true).putBoolean(FullscreenActivity.PREF_PURCHASED_TAKO, true)
				.putBoolean(FullscreenActivity.PREF_PURCHASED_AKA, true).putBoolean(FullscreenActivity.PREF_PURCHASED_HANA, true)
				.commit();
		return start();
	}

	/**
	 * Returns the index of the first playing player in the static array, or -1 when none plays.
	 */
	static int playingTrack() {
		for (int i = 0; i < FullscreenActivity.NUM_SOUND; i++) {
			MediaPlayer player = FullscreenActivity.mediaPlayer[i];
			if (player != null && player.isPlaying()) {
				return i;
			}
		}
		return -1;
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 100 rounds of 50 ms of real time, running the looper each round, because
		// the screenshot work happens off the main thread; the final assert fails when the
		// condition never holds.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void tapsCloseTheStoreElseToggleTheControlsWhichHideAfter15s() {
		FullscreenActivity a = start();
		View glview = a.findViewById(R.id.glview);
		View controls = a.findViewById(R.id.fullscreen_content_controls);
		a.findViewById(R.id.plusButton).performClick();
		// A tap while the store panel is open only closes the panel, so the controls stay visible.
		singleTap(glview);
		assertEquals(View.INVISIBLE, a.storeScrollView.getVisibility());
		assertEquals(View.VISIBLE, controls.getVisibility());

		singleTap(glview);
		assertEquals(View.GONE, controls.getVisibility());
		singleTap(glview);
		assertEquals(View.VISIBLE, controls.getVisibility());
		idleFor(10000);
		// The touch at 10 s restarts the 15 s hide timer: at 20 s the controls still show, and at
		// 25 s, 15 s after the touch, they are gone.
		touch(a.findViewById(R.id.dummy_button), 0);
		idleFor(10000);
		assertEquals(View.VISIBLE, controls.getVisibility());
		idleFor(5000);
		assertEquals(View.GONE, controls.getVisibility());
	}

	@Test
	public void moonCountCyclesAndTakesFromTheLargestOtherKind() {
		FullscreenActivity a = startWith(4, 1, 3, 0, 0);
		a.findViewById(R.id.mizuButton).performClick();
		// Starting from 4 1 3 0 0, mizu gains one and the largest other kind, tako at 3, gives one
		// up; the new count is saved.
		assertEquals("5 1 2 0 0", FullscreenActivityTest.numbers(a));
		assertEquals(2, prefs().getInt(FullscreenActivity.PREF_TAKO_NUM, -1));
		for (int i = 0; i < 3; i++) {
			a.findViewById(R.id.mizuNumButton).performClick();
		}
		// Each click takes from the largest other kind: 5 1 2 → 6 1 1 → 7 0 1 → 8 0 0 0 0, so the
		// total stays 8.
		assertEquals("8 0 0 0 0", FullscreenActivityTest.numbers(a));
		a.findViewById(R.id.mizuButton).performClick();
		// At 8 the mizu count wraps round to 1.
		assertEquals("1 0 0 0 0", FullscreenActivityTest.numbers(a));
		assertEquals(1, prefs().getInt(FullscreenActivity.PREF_MIZU_NUM, -1));
	}

	@Test
	public void unlockedKindsCountUpAndTakeFromTheMoonJellyfish() {
		FullscreenActivity a = startWith(8, 0, 0, 0, 0);
		a.findViewById(R.id.giyamanButton).performClick();
		a.findViewById(R.id.takoNumButton).performClick();
		a.findViewById(R.id.akaButton).performClick();
		a.findViewById(R.id.hanaNumButton).performClick();
		// Each of the four clicks, on a kind or on its count button, moves one jellyfish from
		// mizu, so 8 drops to 4.
		assertEquals("4 1 1 1 1", FullscreenActivityTest.numbers(a));
	}

	@Test
	public void shareSavesTheNextFrameToTheGallery() throws InterruptedException {
		FullscreenActivity a = start();
		a.findViewById(R.id.shareButton).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());

		MyGLSurfaceView view = a.findViewById(R.id.glview);
		// The test drives the renderer itself: a 32x24 surface and one frame carry out the pending
		// save.
		view.mRenderer.onSurfaceChanged(null, 32, 24);
		view.mRenderer.onDrawFrame(null);
		waitFor(() -> "Saved screenshot to the gallery.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
		// Once the save finishes, the progress dialog is dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void doubleTapsPlayAndStopTheMusicWhichPausesWithTheActivity() {
		// Started without the helper's idle; the gestures below run the looper themselves.
		ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
		View glview = controller.get().findViewById(R.id.glview);
		doubleTap(glview);
		int track = playingTrack();
		assertTrue(track >= 0);
		// Pausing stops all playback, and resuming plays the same track again.
		controller.pause();
		assertEquals(-1, playingTrack());
		controller.resume();
		assertEquals(track, playingTrack());

		doubleTap(glview);
		assertEquals(-1, playingTrack());
		assertEquals("Music stopped. Double tap to play.", ShadowToast.getTextOfLatestToast());

		doubleTap(glview);
		int next = playingTrack();
		// Playing again picks a different track from the one stopped before.
		assertTrue(next >= 0 && next != track);
		idleFor(3000);
		// Each track lasts 2000 ms, so after 3000 ms nothing plays; no next track starts on its
		// own.
		assertEquals(-1, playingTrack());
		doubleTap(glview);
		assertTrue(playingTrack() >= 0);
		// Only the stop message was shown as a toast; starting the music shows none.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
