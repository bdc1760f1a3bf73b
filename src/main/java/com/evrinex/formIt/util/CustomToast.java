package com.evrinex.formIt.util;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.FormitApp;
import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;

/**
 * A Class to display a custom Toast with round corners, not included
 * in default android toast.
 */
public class CustomToast
{
	/**
	 * The static show methods read this field directly, so getInstance() must have been called
	 * before any of them.
	 */
	private static CustomToast instance = null;
	private View layout;
	private TextView tooltipText;
	private Toast mTooltipToast = null;
	/**
	 * With aText, these hold the text and position of the last positioned toast, used to suppress
	 * repeats.
	 */
	int eventX;
	int eventY;
	private String aText;
	/**
	 * This is the pixel distance below which a repeat of the same text counts as the same
	 * position.
	 */
	private static final int TOOLTIP_STEP = 3;

	private static final int PRO_TRIAL_TOAST = 0;
	private static final int PRO_PURCHASED_TOAST = 1;

	private CustomToast()
	{

	}

	public static CustomToast getInstance()
	{
		if( instance == null )
		{
			instance = new CustomToast();
		}
		return instance;
	}

	/**
	 * Performs common setup required for any custom toast.
	 *
	 * @return true if the toast has not been setup - this should be used in subsequent calls to ensure
	 *         redundant code is not executed
	 */
	private static boolean preShowToast()
	{
		// A false result means a toast is still on screen, and every caller then skips, so the new
		// message is dropped.
		boolean firstOccurance = false;

		// Create the toast layout if the current toast view is NULL or hidden
		if( (instance.mTooltipToast == null) ||
			(instance.mTooltipToast.getView() == null) ||
			(instance.mTooltipToast.getView().getWindowVisibility() != View.VISIBLE) )
		{
			firstOccurance = true;

			// A fresh Toast and layout are built each time instead of reusing the old ones.
			instance.mTooltipToast = new Toast(FormitApp.getAppContext());
			instance.layout = View.inflate(FormitApp.getAppContext(), R.layout.rounded_corner_toast, null);
			instance.tooltipText = (TextView) instance.layout.findViewById(R.id.custom_toast_textview);
		}

		return firstOccurance;
	}

	/**
	 * Shows a toast indicating PRO functionality information.
	 *
	 * @param remainingDays Number of days that the FormIt PRO trial has left - is ignored if the trialStatus is
	 *            not
	 *            PRO_TRIAL_TOAST
	 * @param trialStatus Trial status of PRO usage
	 */
	private static synchronized void showProToast(int remainingDays, int trialStatus, View.OnClickListener buyProButtonListener)
	{
		// Pro toasts use their own Toast object and never touch the shared singleton state.
		Toast proToast = new Toast(FormitApp.getAppContext());
		View proLayout = View.inflate(FormitApp.getAppContext(), R.layout.pro_toast, null);
		proToast.setView(proLayout);

		if (trialStatus == PRO_TRIAL_TOAST)
		{
			((TextView) proLayout.findViewById(R.id.custom_toast_textview1)).setText(FormitApp.getAppContext().getResources().
				getString(R.string.pro_trial_toast_remaining_begin));

			((TextView) proLayout.findViewById(R.id.custom_toast_textview2)).setText(FormitApp.getAppContext().getResources().
				getString(R.string.pro_trial_toast_remaining_end));

			((TextView) proLayout.findViewById(R.id.toast_pro_days_remaining)).setText(Integer.toString(remainingDays));

			// Only the trial toast wires a click listener, while the purchased branch sets button
			// text only.
			Button buyPro = (Button) proLayout.findViewById(R.id.pro_toast_buypro_button);
			buyPro.setText(FormitApp.getAppContext().getResources().getString(R.string.pro_trial_toast_buy));
			buyPro.setOnClickListener(buyProButtonListener);
		}
		else
		{
			((TextView) proLayout.findViewById(R.id.custom_toast_textview1)).setText(FormitApp.getAppContext().getResources().
				getString(R.string.pro_purchased_toast_begin));

			((Button) proLayout.findViewById(R.id.pro_toast_buypro_button)).setText(FormitApp.getAppContext().getResources().
				getString(R.string.pro_purchased_toast_check_out));
		}

		proToast.setDuration(Toast.LENGTH_LONG);
		proToast.show();
	}

	/**
	 * Shows a Pro Trial toast.
	 *
	 * @param remainingDays Number of days that the FormIt PRO trial has left
	 * @param buyProButtonListener Listener to hear when the "Buy PRO" button is pressed
	 */
	public static synchronized void showProTrialToast(int remainingDays, View.OnClickListener buyProButtonListener)
	{
		showProToast(remainingDays, PRO_TRIAL_TOAST, buyProButtonListener);
	}

	/**
	 * Shows a Pro Purchased toast.
	 */
	public static synchronized void showProPurchasedToast()
	{
		// remainingDays is ignored for the purchased toast, so -1 is never shown.
		showProToast(-1, PRO_PURCHASED_TOAST, null);
	}

	/**
	 * Shows a Toast at the specified position next to the text the user is editing.
	 *
	 * @param aText Text to be displayed on the Toast.
	 * @param aType Type of toast that is being displayed
	 * @param editorView view where the selected text is being displayed
	 * @param tooltipX horizontal position of the tooltip as a fraction of the editor view width
	 * @param tooltipY vertical position of the tooltip as a fraction of the editor view height
	 */
	public static synchronized void showToast(String aText, int aType, View editorView, float tooltipX, float tooltipY)
	{
		boolean firstOccurance = preShowToast();

		if( firstOccurance )
		{
			int w = editorView.getWidth();
			int h = editorView.getHeight();

			// Calculate the position and adjust it to be slightly above the current input mark.
			int eventX = (int) (w * tooltipX) - (int) (instance.tooltipText.getPaint().measureText(aText) / 2); // Center the Toast horizontally on the tooltip point.
			int shiftToastY = (int) (FormitApp.getAppContext().getResources().getDisplayMetrics().ydpi * 0.5);	// Shift the Toast half an inch up.
			// For example, h=1600, tooltipY=0.5 and ydpi=320 give 800 - 160 = 640. With w=1000,
			// tooltipX=0.5 and a text 120 px wide, eventX is 500 - 60 = 440.
			int eventY = (int) (h * tooltipY) - shiftToastY;

			// Skip if a toast with the same text has been shown at nearly the same position.
			if( !aText.equals(instance.aText) || (Math.abs(instance.eventX - eventX) >= TOOLTIP_STEP) ||
					(Math.abs(instance.eventY - eventY) >= TOOLTIP_STEP) )
			{

				// The locals shadow the fields, and storing them here makes this toast the
				// reference for the next repeat check.
				instance.eventX = eventX;
				instance.eventY = eventY;
				instance.aText = aText;

				instance.mTooltipToast.setView(instance.layout);
				// With TOP|LEFT gravity the offsets are measured from the top-left corner.
				instance.mTooltipToast.setGravity(Gravity.TOP | Gravity.LEFT, eventX, eventY);
				commonPartOfToast(aText, aType);
			}
		}
	}

	/**
	 * Shows a Rounded Error notification and will be centered in the screen of the device.
	 *
	 * @param aText Error message text to be displayed on the Toast.
	 */
	public static synchronized void showAlertToast(String aText)
	{
		showAlertToast(aText, true);
	}

	/**
	 * Shows a Rounded Error notification that can be centered on the screen or anywhere on the device screen.
	 *
	 * @param aText Error message text to be displayed on the Toast.
	 * @param isCentered boolean indicating if this Toast will be shown in the center of the screen
	 */
	public static synchronized void showAlertToast(String aText, boolean isCentered)
	{
		boolean firstOccurance = preShowToast();

		if( firstOccurance )
		{
			instance.mTooltipToast.setView(instance.layout);
			// The red background goes on the current layout only. preShowToast inflates a new
			// layout for the next toast, so later toasts do not inherit it.
			instance.mTooltipToast.getView().setBackgroundResource(R.drawable.rounded_corner_toast_red_bg);
			// When not centered, no gravity is set, so the Toast's default placement applies.
			if( isCentered )
			{
				instance.mTooltipToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0); // Center the Toast vertically and horizontally to the screen.
			}

			// NONE is not SNAP, so alerts get the long duration.
			commonPartOfToast(aText, FormItCore.TooltipType.toInt(FormItCore.TooltipType.NONE));
		}
	}

	public static synchronized void showToast(String aText, int aType)
	{
		showToast(aText, aType, true);
	}

	/*
	 * Methods for showing long toasts.
	 */
	public static synchronized void showLongToast(String aText)
	{
		// This is not centered, and NONE yields LENGTH_LONG.
		showToast(aText, FormItCore.TooltipType.toInt(FormItCore.TooltipType.NONE), false);
	}

	/**
	 * Shows a Toast, optionally centered on the screen.
	 *
	 * @param aText Text to be displayed on the Toast.
	 * @param aType Type of toast that is being displayed
	 * @param isCentered boolean indicating if this Toast will be shown in the center of the screen
	 */
	public static synchronized void showToast(String aText, int aType, boolean isCentered)
	{
		boolean firstOccurance = preShowToast();

		if( firstOccurance )
		{
			instance.mTooltipToast.setView(instance.layout);
			if( isCentered )
			{
				instance.mTooltipToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0); // Center the Toast vertically and horizontally to the screen.
			}
			commonPartOfToast(aText, aType);
		}
	}

	private static void commonPartOfToast(String aText, int aType)
	{
		// This undoes the INVISIBLE set by cancelCustomToast.
		instance.mTooltipToast.getView().setVisibility(View.VISIBLE);
		instance.tooltipText.setText(aText);

		// Snap tooltips are short, all others long.
		instance.mTooltipToast.setDuration(Toast.LENGTH_SHORT);
		// Every type except SNAP, including NONE, ends up long.
		if( FormItCore.TooltipType.fromInt(aType) != FormItCore.TooltipType.SNAP )
		{
			instance.mTooltipToast.setDuration(Toast.LENGTH_LONG);
		}

		// A toast whose view is already on screen is not shown again.
		if( !instance.mTooltipToast.getView().isShown() )
		{
			if( FormItCore.TooltipType.fromInt(aType) == FormItCore.TooltipType.STATUS )
			{
				// Status tooltips are only shown while their remaining counter is nonzero.
				if( FormItCore.inst().nativeGetTooltipCounter(aText) != 0 )
				{
					instance.mTooltipToast.show();

					// Each display consumes one count, so a status text stops appearing once its
					// counter reaches zero.
					FormItCore.inst().nativeSetTooltipCounter(aText, FormItCore.inst().nativeGetTooltipCounter(aText) - 1);
				}
			}
			else
			{
				instance.mTooltipToast.show();
			}
		}

	}

	/**
	 * This does nothing if no toast was ever created.
	 */
	public static synchronized void cancelCustomToast()
	{
		if( instance != null )
		{
			if( (instance.mTooltipToast != null) &&	(instance.mTooltipToast.getView() != null) )
			{
				// The view is hidden at once, and commonPartOfToast makes it visible again on the
				// next show.
				instance.mTooltipToast.getView().setVisibility(View.INVISIBLE);
				instance.mTooltipToast.cancel();
			}
		}
	}

}
