package dordatia.jellyfishheaven.util;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system bars through an anchor view, and tells a listener
 * whenever they change. Flag 2 asks for full screen, flag 4 hides the navigation.
 */
public class SystemUiHider {

	public interface OnVisibilityChangeListener {
		void onVisibilityChange(boolean visible);
	}

	private final View mAnchorView;
	private final int mHideFlags;
	private boolean mVisible = true;
	private OnVisibilityChangeListener mListener = new OnVisibilityChangeListener() {
		@Override
		public void onVisibilityChange(boolean visible) {
		}
	};

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(anchorView, flags);
	}

	private SystemUiHider(View anchorView, int flags) {
		mAnchorView = anchorView;
		mHideFlags = ((flags & 2) != 0 ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0)
				| ((flags & 4) != 0 ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0);
	}

	/** Follows the system when it shows the bars by itself. */
	public void setup() {
		mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int vis) {
				if (!mVisible && (vis & mHideFlags) == 0) {
					mVisible = true;
					mListener.onVisibilityChange(true);
				}
			}
		});
	}

	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		mListener = listener;
	}

	public void hide() {
		setVisible(false);
	}

	public void toggle() {
		setVisible(!mVisible);
	}

	private void setVisible(boolean visible) {
		mVisible = visible;
		mAnchorView.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : mHideFlags);
		mListener.onVisibilityChange(visible);
	}
}
