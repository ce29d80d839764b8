package com.oblelio.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.model.User;

/**
 * 
 * Helper fn to handle differences between Honeycomb's (API 11+)
 * new Clipboard and the old Clipboard.
 * 
 * android.text.ClipboardManager (the old clipboard)
 * and android.content.ClipboardManager (which is where the new clipboard resides).
 * Exposes the same API for both clipboards.
 * 
 */
public final class ClipboardHelper {
	
	/**
	 * Evaluated once, when the class loads.
	 */
	private static final boolean IS_AT_LEAST_HC = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	private ClipboardHelper() {
	}

	/** Gets the user's share link and copies it to the clipboard. */
	public static void copyShareLink() {

		String link = User.getInstance().getLink();
		// The label is only used on Honeycomb and later. The old clipboard stores text alone.
		setText(R.string.invite_link_discription, link);

		// Posted right after the copy, with no check that the clipboard accepted it.
		BusProvider.getInstance().post(new ShowCroutonEvent(R.string.invite_link_copied, CroutonHelper.STYLE_INFO));
	}

	/***************************************************************
	 * setText(String label, String text) overloaded Versions
	 ***************************************************************/
	public static void setText(int labelResId, int textResId) {
		// Strings resolve through the application instance, so these overloads work without an
		// Activity.
		setText(JTApp.getInstance().getString(labelResId), JTApp.getInstance().getString(textResId));
	}

	public static void setText(int labelResId, String text) {
		setText(JTApp.getInstance().getString(labelResId), text);
	}

	public static void setText(String label, int textResId) {
		setText(label, JTApp.getInstance().getString(textResId));
	}

	
	/******************************************************************
	 * setText(String label, String text)
	 ******************************************************************/
	@SuppressLint("NewApi")
	public static void setText(String label, String text) {
		Context context = JTApp.getInstance();
		// The NewApi lint suppression relies on this branch: the android.content clipboard classes
		// are only reached on API 11+.
		if (IS_AT_LEAST_HC) {
			android.content.ClipData clip = android.content.ClipData.newPlainText(label, text);
			android.content.ClipboardManager cm = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(clip);
		} else {
			final android.text.ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(text);
		}
	}
	
}
