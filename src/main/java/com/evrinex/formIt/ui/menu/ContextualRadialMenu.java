/*
 * Builds a radial menu whose buttons come from an array of option codes supplied by the caller,
 * one slot per code, and draws a ring behind them. The constructor first queues a native menu
 * cancel, then maps each code to a button and hands the ten-slot list to the base layout, which
 * spaces the slots evenly around the circle. onDraw sizes the ring from the measured width, so it
 * depends on the measurement the base class has already done.
 */
package com.evrinex.formIt.ui.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.IPanelPresenter;
import com.evrinex.formIt.ui.menu.buttons.AppearanceMenuButton;
import com.evrinex.formIt.ui.menu.buttons.AreaSelectMenuButton;
import com.evrinex.formIt.ui.menu.buttons.ArrayMenuButton;
import com.evrinex.formIt.ui.menu.buttons.BaseMenuButton;
import com.evrinex.formIt.ui.menu.buttons.BoolSubtractMenuButton;
import com.evrinex.formIt.ui.menu.buttons.BoolUnionMenuButton;
import com.evrinex.formIt.ui.menu.buttons.CopyMenuButton;
import com.evrinex.formIt.ui.menu.buttons.CreateGroupMenuButton;
import com.evrinex.formIt.ui.menu.buttons.DeleteMenuButton;
import com.evrinex.formIt.ui.menu.buttons.EditGroupMenuButton;
import com.evrinex.formIt.ui.menu.buttons.ExtrudeMenuButton;
import com.evrinex.formIt.ui.menu.buttons.MoveMenuButton;
import com.evrinex.formIt.ui.menu.buttons.OffsetFaceMenuButton;
import com.evrinex.formIt.ui.menu.buttons.PasteMenuButton;
import com.evrinex.formIt.ui.menu.buttons.ResetAxesMenuButton;
import com.evrinex.formIt.ui.menu.buttons.RotateMenuButton;
import com.evrinex.formIt.ui.menu.buttons.ScaleMenuButton;
import com.evrinex.formIt.ui.menu.buttons.SetAxesMenuButton;
import com.evrinex.formIt.ui.menu.buttons.TaperMenuButton;
import com.evrinex.formIt.ui.menu.buttons.UngroupMenuButton;
import com.evrinex.formIt.ui.menu.buttons.UniqueGroupMenuButton;
import com.evrinex.formIt.util.FireflyEventQueuer;

import java.util.ArrayList;

public class ContextualRadialMenu extends BaseRadialMenu {

	/**
	 * Passed to the base as the radius of the button circle; with 50 dp buttons the base asks for
	 * a 270 dp square (2 × 110 + 50).
	 */
	private static final int mRadiusInDps = 110;
	/**
	 * Kept as fields and reused by each onDraw call, so drawing allocates no new objects per
	 * frame.
	 */
	private final RectF mRect = new RectF();
	private final Paint mPaint = new Paint();

	/**
	 * Fixes the slot count at ten, so the base spaces slots 360 / 10 = 36 degrees apart whether or
	 * not a slot holds a button.
	 */
	private final int MAX_NUMBER_OF_BUTTONS = 10;      // The max number of buttons in the menu.

	/**
	 * options must hold at least MAX_NUMBER_OF_BUTTONS entries: a shorter array throws
	 * ArrayIndexOutOfBoundsException, and entries past the tenth are ignored. The position of each
	 * code in the array is its slot, so the caller's order decides where each button sits.
	 */
	public ContextualRadialMenu(Context context, FireflyEventQueuer eventQueuer,
								IPanelPresenter aPresenter,
								double aNormPosX, double aNormPosY,
								BaseRadialMenu.IButtonPressedHandler aButtonPressedHandler,
								int[] options) {

		super(context, mRadiusInDps, eventQueuer, aButtonPressedHandler);
		ArrayList<BaseMenuButton> menuButtons = new ArrayList<BaseMenuButton>();

		// Cancel all pending behaviors before beginning.
		if(eventQueuer != null) {
			// Queued through the same queuer that show() and cancel() use, so this cancel is
			// ordered ahead of the native show event that a later show() queues.
			eventQueuer.queueEvent(new Runnable() {
				public void run() {
					FormItCore.inst().nativeOnMenuCancel();
				}
			});
		}

		FormItCore.ContextMenuOptionType type;
		// This always creates MAX_NUMBER_OF_BUTTONS slots, one per option; options without
		// a matching button leave an empty slot.
		// Make sure the order of the options passed in matches the way this method processes them.
		for (int idx = 0; idx < MAX_NUMBER_OF_BUTTONS; idx++) {
			BaseMenuButton button = null;

			type = FormItCore.ContextMenuOptionType.fromInteger(options[idx]);
			// An unknown code leaves an empty slot, like a type without a button.
			switch (type == null ? FormItCore.ContextMenuOptionType.None : type) {
				case Appearance:
					button = new AppearanceMenuButton(context, this, aPresenter);
					break;
				case Taper:
					button = new TaperMenuButton(context, this);
					break;
				case Array:
					button = new ArrayMenuButton(context, this, aPresenter, aNormPosX, aNormPosY);
					break;
				case BoolSubtract:
					button = new BoolSubtractMenuButton(context, this);
					break;
				case BoolUnion:
					button = new BoolUnionMenuButton(context, this);
					break;
				case Copy:
					button = new CopyMenuButton(context, this);
					break;
				case Delete:
					button = new DeleteMenuButton(context, this);
					break;
				case Extrude:
					button = new ExtrudeMenuButton(context, this);
					break;
				case Lasso:
					button = new AreaSelectMenuButton(context, this, aNormPosX, aNormPosY);
					break;
				case Move:
					button = new MoveMenuButton(context, this);
					break;
				case OffsetFace:
					button = new OffsetFaceMenuButton(context, this);
					break;
				case Paste:
					button = new PasteMenuButton(context, this, aNormPosX, aNormPosY);
					break;
				case Rotate:
					button = new RotateMenuButton(context, this);
					break;
				case SetAxes:
					button = new SetAxesMenuButton(context, this);
					break;
				case ResetAxes:
					button = new ResetAxesMenuButton(context, this);
					break;
				case Scale:
					button = new ScaleMenuButton(context, this);
					break;
				case GroupCreate:
					button = new CreateGroupMenuButton(context, this);
					break;
				case GroupUngroup:
					button = new UngroupMenuButton(context, this);
					break;
				case GroupMakeUnique:
					button = new UniqueGroupMenuButton(context, this);
					break;
				case GroupEditInContext:
					button = new EditGroupMenuButton(context, this);
					break;
				default:
					break;
			}
			// Null is added as well, which keeps list index x equal to slot x; the base skips null
			// slots but still counts them when spacing.
			menuButtons.add(button);
		}

		// Slot 0 is placed at offset (0, -radius) from the center, the top of the circle, and each
		// later slot is rotated a further 36 degrees, so slot 5 lands at 180 degrees, opposite
		// slot 0.
		generate(menuButtons);
	}

	@Override
	protected void onDraw (Canvas canvas) {
		// For a measured width of 300 px the stroke is 60 px and the radius is 150 - 30 = 120 px,
		// so the outer edge of the stroke lies 150 px from the center, exactly at the half-width.
		final int strokeWidth = this.getMeasuredWidth() / 5;
		final int radius = this.getMeasuredWidth() / 2 - strokeWidth / 2;

		// The rectangle is centered in the view but sized from the width alone, so a view that is
		// not square still gets a circle.
		mRect.set(this.getMeasuredWidth() / 2 - radius, this.getMeasuredHeight() / 2 - radius,
					this.getMeasuredWidth() / 2 + radius, this.getMeasuredHeight() / 2 + radius);

		// Paint settings are reapplied on every draw; stroking a full 360-degree arc without the
		// center gives a closed ring.
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeCap(Paint.Cap.BUTT);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.parseColor("#BFFFFFFF"));

		canvas.drawArc (mRect, 0.0f, 360.0f, false, mPaint);
	}
}
