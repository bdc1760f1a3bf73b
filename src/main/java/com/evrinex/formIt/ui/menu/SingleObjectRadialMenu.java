/*
 * Builds the radial context menu for a single tapped object. It creates nine action buttons, each
 * holding this menu as its parent, switches some of them off from the tap's capability flags, and
 * hands the list to the base class's generate. The presenter and the normalized tap position go
 * only to the buttons whose clicks need them.
 */
package com.evrinex.formIt.ui.menu;

import android.content.Context;

import com.evrinex.formIt.core.nativeStructs.TapData;
import com.evrinex.formIt.ui.IPanelPresenter;
import com.evrinex.formIt.ui.menu.buttons.AppearanceMenuButton;
import com.evrinex.formIt.ui.menu.buttons.ArrayMenuButton;
import com.evrinex.formIt.ui.menu.buttons.BaseMenuButton;
import com.evrinex.formIt.ui.menu.buttons.CopyMenuButton;
import com.evrinex.formIt.ui.menu.buttons.CutMenuButton;
import com.evrinex.formIt.ui.menu.buttons.DeleteMenuButton;
import com.evrinex.formIt.ui.menu.buttons.JoinMenuButton;
import com.evrinex.formIt.ui.menu.buttons.MoveMenuButton;
import com.evrinex.formIt.ui.menu.buttons.PasteMenuButton;
import com.evrinex.formIt.ui.menu.buttons.RotateMenuButton;
import com.evrinex.formIt.util.FireflyEventQueuer;

import java.util.ArrayList;

public class SingleObjectRadialMenu extends BaseRadialMenu {
	/**
	 * Menu radius in density-independent pixels, passed to the base constructor.
	 */
	private static final int radiusInDps = 110;
	
	public SingleObjectRadialMenu(Context context, TapData tapData,
			FireflyEventQueuer eventQueuer, 
			final IPanelPresenter aPresenter, 
			final double aNormPosX, final double aNormPosY,
			IButtonPressedHandler aButtonPressedHandler) {
		
		// Each button below gets this menu as parent, so its click listener can later fetch the
		// event queuer and press handler given to the base constructor here.
		super(context, radiusInDps, eventQueuer, aButtonPressedHandler);
		ArrayList<BaseMenuButton> menuButtons = new ArrayList<BaseMenuButton>();
		
		// Create buttons

		final DeleteMenuButton removeButton = new DeleteMenuButton(context, this);
		final JoinMenuButton joinButton = new JoinMenuButton(context, this);
		final CutMenuButton cutButton = new CutMenuButton(context, this);
		final ArrayMenuButton arrayButton = new ArrayMenuButton(context, this, aPresenter, aNormPosX, aNormPosY);
		final PasteMenuButton pasteButton = new PasteMenuButton(context, this, aNormPosX, aNormPosY);
		final CopyMenuButton copyButton = new CopyMenuButton(context, this);
		final AppearanceMenuButton appearanceButton = new AppearanceMenuButton(context, this, aPresenter);
		final MoveMenuButton moveButton = new MoveMenuButton(context, this);
		final RotateMenuButton rotateButton = new RotateMenuButton(context, this);
		
		// The order of these add calls, not the construction order, is the order the list reaches
		// generate.
		menuButtons.add(removeButton);
		menuButtons.add(joinButton);
		menuButtons.add(cutButton);
		menuButtons.add(arrayButton);
		menuButtons.add(pasteButton);
		menuButtons.add(copyButton);
		
		menuButtons.add(appearanceButton);
		menuButtons.add(moveButton);
		menuButtons.add(rotateButton);
		
		// With null tap data every button keeps its default enabled state; delete and array are
		// never switched off here, whatever the flags say.
		if(tapData != null){
			moveButton.setEnabled(tapData.canBeMoved);
			rotateButton.setEnabled(tapData.canRotate);
			joinButton.setEnabled(tapData.canBeJoined);
			cutButton.setEnabled(tapData.canBeCut);
			pasteButton.setEnabled(tapData.canPaste);
			copyButton.setEnabled(tapData.canBeCopied);
			appearanceButton.setEnabled(tapData.canChangeMaterial);
		}
		
		// Runs last, so the list is complete and every enabled state is set before the buttons are
		// handed over.
		generate(menuButtons);
	}
}
