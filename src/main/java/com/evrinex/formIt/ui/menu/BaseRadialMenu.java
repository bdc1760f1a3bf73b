package com.evrinex.formIt.ui.menu;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.buttons.BaseMenuButton;
import com.evrinex.formIt.util.FireflyEventQueuer;
import com.evrinex.formIt.util.Logger;
import com.evrinex.formIt.util.MathHelper;
import com.evrinex.formIt.util.MeasureHelper;

import java.util.ArrayList;

public class BaseRadialMenu extends RelativeLayout {
	public interface IButtonPressedHandler {
		void onRadialMenuButtonPressed(ButtonActionType buttonType);
	}

	private IButtonPressedHandler buttonPressedHandler;

	public enum ButtonActionType {
		APPEARANCE_MENU,
		AREA_SELECT_MENU,
		ARRAY_MENU,
		COPY_MENU,
		CREATE_GROUP_MENU,
		EDIT_GROUP_MENU,
		UNGROUP_MENU,
		UNIQUE_GROUP_MENU,
		CUT_MENU,
		DELETE_MENU,
		JOIN_MENU,
		MOVE_FACE_MENU,
		MOVE_MENU,
		PASTE_MENU,
		ROTATE_MENU,
		BOOL_SUBTRACT_MENU,
		BOOL_UNION_MENU,
		EXTRUDE_MENU,
		OFFSET_FACE_MENU,
		ROTATE_GRID_MENU,
		SETAXES_MENU,
		SCALE_MENU,
		TAPER_MENU,
		UNSMOOTHEDGES_MENU,
		GROUPCREATE_MENU,
		GROUPUNGROUP_MENU,
		GROUPUNGROUPALL_MENU,
		GROUPMAKEUNIQUE_MENU,
		GROUPEDITINCONTEXT_MENU,
		GROUPENDEDITINCONTEXT_MENU,
		SMOOTHEDGES_MENU,
		EXTRUDEEDGES_MENU,
		OFFSETEDGES_MENU,
		RESETAXES_MENU,
	};

	private FireflyEventQueuer eventQueuer;

	private int circularMenuRadiusInPix;

	private int menuItemSizePix_X;
	private int menuItemSizePix_Y;
	private static final int menuItemSizeDp_X = 50;
	private static final int menuItemSizeDp_Y = 50;

	public FireflyEventQueuer getEventQueuer() {
		return eventQueuer;
	}

	public IButtonPressedHandler getButtonPressedHandler() {
		return buttonPressedHandler;
	}

	/**
	 * The base class for all radial menus. For now, it assumes that all menu buttons are equally
	 * spaced around the center of the radial menu.
	 * @param context The parent context of this menu.
	 * @param circularMenuRadiusInDPs The radius of the circle that the menu buttons should lie on.
	 * @param eventQueuer The queuer that ensures ordering of events coming from this menu handler.
	 * @param aButtonPressedHandler The event handler to use when a menu button is pressed.
	 */
	public BaseRadialMenu(Context context, int circularMenuRadiusInDPs,
							 FireflyEventQueuer eventQueuer, IButtonPressedHandler aButtonPressedHandler) {
		super(context);

		// ViewGroups skip onDraw by default; without this, a subclass's onDraw (such as the
		// ContextualRadialMenu ring) would never run.
		this.setWillNotDraw(false);

		this.eventQueuer = eventQueuer;
		buttonPressedHandler = aButtonPressedHandler;

		this.circularMenuRadiusInPix = (int) MeasureHelper.dpToPixel(circularMenuRadiusInDPs);
		this.menuItemSizePix_X = (int) MeasureHelper.dpToPixel(menuItemSizeDp_X);
		this.menuItemSizePix_Y = (int) MeasureHelper.dpToPixel(menuItemSizeDp_Y);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		this.setLayoutParams(params);

		// Measures right away with an unconstrained spec, so a measured size exists before the
		// menu is attached or shown.
		int infiniteSizeMeasure = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		this.measure(infiniteSizeMeasure, infiniteSizeMeasure);
	}

	/**
	 * Shows the menu instance at a particular location.
	 * @param x The left margin (in pixels) of the menu.
	 * @param y The top margin (in pixels) of the menu.
	 */
	public void show(int x, int y) {
		// Set the top-left margins, not the center margins.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();
		// show() casts to RelativeLayout.LayoutParams, so the params set here and in generate()
		// must stay that type.
		params.setMargins(x, y, 0, 0);
		this.setLayoutParams(params);

		this.setVisibility(View.VISIBLE); // Make this menu visible

		// The native show goes through the queuer, so it stays ordered after any cancel queued
		// earlier, such as the one from the ContextualRadialMenu constructor.
		eventQueuer.queueEvent(new Runnable() {
			@Override
			public void run() {
				FormItCore.inst().nativeOnMenuShow();
			}
		});
	}

	/** Hides the menu and cancels the running menu operation. */
	public void cancel() {
		// Hiding takes effect at once; the native cancel only runs when the queuer reaches it.
		hide();
		eventQueuer.queueEvent(new Runnable() {
			@Override
			public void run() {
				FormItCore.inst().nativeOnMenuCancel();
			}
		});
	}

	/** Hides the menu instance. */
	public void hide() {
		setVisibility(View.GONE); // Hide this menu
	}

	/**
	 * Places every non-null button on the circle. Null entries still use up a slot and its angle.
	 * Each button can be added only once, because addView throws if the view already has a parent.
	 */
	protected void generate(ArrayList<BaseMenuButton> menuButtons) {
		// Every slot, including empty (null) ones, takes an equal share of the circle.
		int menuItemCount = menuButtons.size();
		// Integer division: 8 slots give 45°, 10 give 36°, and 7 give 51°, leaving a 3° gap after
		// the last slot. An empty list throws ArithmeticException.
		int menuItemSeparation = 360 / menuItemCount;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		params.addRule(RelativeLayout.ALIGN_LEFT);
		params.addRule(RelativeLayout.ALIGN_TOP);
		// Replaces the params set in the constructor and resets the margins to 0 until show() sets
		// them.
		this.setLayoutParams(params);

		Logger.debug("********************");
		Logger.debug("Radius:" + circularMenuRadiusInPix + " Separation:" + menuItemSeparation);
		Logger.debug("Points:");
		Point relativeMenuItemPos = new Point();
		for (int x = 0; x < menuItemCount; x++) {
			BaseMenuButton currentMenuButton = menuButtons.get(x);

			// A null slot adds no view but keeps its angle, so the later buttons stay in fixed
			// positions.
			if (currentMenuButton != null) {
				// Set the position of the button relative to the origin
				relativeMenuItemPos.set(0, -circularMenuRadiusInPix);

				// Rotate the button by the correct position.
				MathHelper.rotatePoint(relativeMenuItemPos, menuItemSeparation * x);

				RelativeLayout.LayoutParams childLayoutParams = new RelativeLayout.LayoutParams(menuItemSizePix_X, menuItemSizePix_Y);
				// Shifting by the radius puts the circle's centre at (radius, radius), so margins
				// are never negative. Slot 0 lands at left = radius, top = 0.
				childLayoutParams.leftMargin = circularMenuRadiusInPix + relativeMenuItemPos.x;
				childLayoutParams.topMargin = circularMenuRadiusInPix + relativeMenuItemPos.y;

				Logger.debug("x:" + childLayoutParams.leftMargin + " y:" + childLayoutParams.topMargin);

				this.addView(currentMenuButton, childLayoutParams);
			}
		}

		Logger.debug("********************");
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each button's top-left corner sits on the circle, so one item size is added to fit the
		// buttons on the right and bottom. Example: 110dp radius and 50dp items give 270dp.
		int desiredWidth = circularMenuRadiusInPix * 2 + menuItemSizePix_X;
		int desiredHeight = circularMenuRadiusInPix * 2 + menuItemSizePix_Y;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int sizeX, sizeY;
		if (widthMode == MeasureSpec.EXACTLY)
			sizeX = widthSize;
		else
			sizeX = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);

		if (heightMode == MeasureSpec.EXACTLY)
			sizeY = heightSize;
		else
			sizeY = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);

		setMeasuredDimension(sizeX, sizeY);
	}
}
