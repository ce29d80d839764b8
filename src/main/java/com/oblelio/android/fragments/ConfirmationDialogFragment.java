/*
 * Shows a yes/no dialog and reports the user's choice on the app-wide event bus. The newInstance
 * factories pack a title, a message, a caller id and an event code into the arguments bundle.
 * onCreateView inflates the layout, injects the views, and fills and configures them from those
 * arguments and the display fields. OK, cancel and dialog cancellation all end in
 * postConfirmationEvent, which posts a ConfirmationDialogEvent carrying the confirmed flag, id and
 * event code, then dismisses. The public show and button-text setters store their value and apply
 * it at once if a view exists; otherwise onCreateView applies it later.
 */
package com.oblelio.android.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.events.ConfirmationDialogEvent;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.views.CustomTextView;

public class ConfirmationDialogFragment extends BaseDialogFragment {
	/**
	 * Codes that callers may pass as eventCode; the dialog only echoes the chosen code back in its
	 * event, so receivers can tell dialogs apart.
	 */
	public static final int DELETION_EVENT = 100;
	public static final int SHIPPING_EXCLUSIONS_EVENT = 101;
	public static final int ORDER_CONFIRMATION_EVENT = 102;
	public static final int SUCCESSFUL_PURCHASE_EVENT = 103;
	public static final int GOOGLE_PLAY_SERVICES_ERROR_EVENT = 104;
	public static final int FACEBOOK_ERROR_EVENT = 105;
	public static final int ITEM_ADDED_TO_CART_EVENT = 106;

	/**
	 * Argument bundle keys; postConfirmationEvent reads the event code through a key name, and
	 * EVENT_CODE is the default key.
	 */
	protected static final String TITLE = "title";
	protected static final String MESSAGE = "message";
	protected static final String ID = "id";
	protected static final String EVENT_CODE = "eventCode";

	static final String TAG = ConfirmationDialogFragment.class.getSimpleName();

	@InjectView(R.id.text_view_dialog_confirmation_title)
	CustomTextView textDialogConfirmationTitle;

	@Optional
	@InjectView(R.id.text_view_dialog_confirmation_message)
	CustomTextView textDialogConfirmationMessage;

	/**
	 * Display settings kept in fields rather than in the arguments; the setters below may change
	 * them before or after the view exists.
	 */
	boolean showTitle = true;
	boolean showNegativeButton = true;

	/**
	 * Button label string resource ids, applied to the OK and cancel buttons when the view is
	 * built.
	 */
	int positiveButtonTextResId = R.string.dialog_button_ok;
	int negativeButtonTextResId = R.string.dialog_button_cancel;

	/**
	 * Builds the dialog like the four-argument String factory, then overrides both button label
	 * ids, for example with R.string.dialog_button_call and R.string.dialog_button_cancel.
	 */
	public static ConfirmationDialogFragment newInstance(
			String title,
			String message,
			int id,
			int eventCode,
			int confirmButtonResId,
			int cancelButtonResId) {
		ConfirmationDialogFragment dialogFragment = newInstance(title, message, id, eventCode);
		dialogFragment.positiveButtonTextResId = confirmButtonResId;
		dialogFragment.negativeButtonTextResId = cancelButtonResId;
		return dialogFragment;
	}

	/**
	 * Resolves the title and message string resources through the application instance, since no
	 * fragment exists yet to resolve them.
	 */
	public static ConfirmationDialogFragment newInstance(int title, int message, int id, int eventCode) {
		Resources res = JTApp.getInstance().getResources();
		return newInstance(res.getString(title), res.getString(message), id, eventCode);
	}

	public static ConfirmationDialogFragment newInstance(String title, String message, int id, int eventCode) {
		ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString(TITLE, title);
		bundle.putString(MESSAGE, message);
		// The int id is widened and stored as a long, matching the getLong read in
		// postConfirmationEvent.
		bundle.putLong(ID, id);
		bundle.putInt(EVENT_CODE, eventCode);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dialog_confirmation, container, false);
		ButterKnife.inject(this, v);

		// Tapping outside the dialog cancels it, which in turn reports an unconfirmed choice.
		getDialog().setCanceledOnTouchOutside(true);

		textDialogConfirmationTitle.setText(getArguments().getString(TITLE));
		textDialogConfirmationMessage.setText(getArguments().getString(MESSAGE));

		// Applies settings that the setters may have stored while no view existed.
		showTitle(v);
		showNegativeButton(v);
		setPositiveButtonTextResId(v);
		setNegativeButtonTextResId(v);

		// Cancellation through the dialog reports the choice as not confirmed.
		getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				postConfirmationEvent(false);
			}
		});

		return v;
	}

	/**
	 * Cancelling the dialog also reports not confirmed, after the base class has handled the
	 * cancel.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		postConfirmationEvent(false);
	}

	@OnClick(R.id.button_dialog_ok)
	void onButtonDialogOkClick() {
		postConfirmationEvent(true);
	}

	@OnClick(R.id.button_dialog_cancel)
	void onButtonDialogCancelClick() {
		postConfirmationEvent(false);
	}

	/**
	 * Uses the default EVENT_CODE argument key.
	 */
	protected void postConfirmationEvent(boolean confirmed) {
		postConfirmationEvent(confirmed, EVENT_CODE);
	}

	/**
	 * Reads the id and the code under the given key from the arguments and posts them with the
	 * flag; a key that was never put yields 0 from getInt. Dismissing right after posting means
	 * every path that reports a choice also closes the dialog.
	 */
	protected void postConfirmationEvent(boolean confirmed, String eventCodeName) {
		BusProvider.getInstance().post(new ConfirmationDialogEvent(
				confirmed,
				getArguments().getLong(ID),
				getArguments().getInt(eventCodeName)));
		dismiss();
	}

	public void showTitle(boolean show) {
		this.showTitle = show;
		showTitle(getView());
	}

	/**
	 * With a null view only the flag is kept; onCreateView calls this again once the view exists.
	 */
	protected void showTitle(View v) {
		if (v != null) {
			int visibility = showTitle ? View.VISIBLE : View.GONE;
			textDialogConfirmationTitle.setVisibility(visibility);
		}
	}

	public void showNegativeButton(boolean show) {
		this.showNegativeButton = show;
		showNegativeButton(getView());
	}

	/**
	 * The divider shares the cancel button's visibility, so both appear or disappear together.
	 */
	protected void showNegativeButton(View v) {
		if (v != null) {
			int visibility = showNegativeButton ? View.VISIBLE : View.GONE;
			v.findViewById(R.id.button_dialog_cancel).setVisibility(visibility);
			v.findViewById(R.id.button_divider).setVisibility(visibility);
		}
	}

	public void setPositiveButtonTextResId(int positiveButtonTextResId) {
		this.positiveButtonTextResId = positiveButtonTextResId;
		setPositiveButtonTextResId(getView());
	}
	
	/**
	 * Both the view and the button are null-checked, so the call does nothing before inflation.
	 */
	private void setPositiveButtonTextResId(View v) {
		if(null != v) {
			TextView tv = (TextView) v.findViewById(R.id.button_dialog_ok);
			if(null != tv) {
				tv.setText(positiveButtonTextResId);
			}
		}
	}

	public void setNegativeButtonTextResId(int negativeButtonTextResId) {
		this.negativeButtonTextResId = negativeButtonTextResId;
		setNegativeButtonTextResId(getView());
	}

	protected void setNegativeButtonTextResId(View v) {
		if(null != v) {
			TextView tv = (TextView) v.findViewById(R.id.button_dialog_cancel);
			if(null != tv) {
				tv.setText(negativeButtonTextResId);
			}
		}
	}
}
