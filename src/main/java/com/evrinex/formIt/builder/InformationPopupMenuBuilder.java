/*
 * Builds the information popup menu on an anchor view and wires each entry: help and what's-new
 * open in-app activities, support and blog open their addresses through ACTION_VIEW, and about
 * shows a dialog. Before wiring, it uses reflection on the PopupMenu's private helper so item
 * icons are drawn.
 */
package com.evrinex.formIt.builder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.evrinex.formIt.R;
import com.evrinex.formIt.WhatsNewActivity;
import com.evrinex.formIt.ui.dialog.AboutDialog;
import com.evrinex.formIt.ui.help.HelpActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class InformationPopupMenuBuilder
{
	private static final String blogURL = "http://blog.example/blog/";
	private static final String supportURL = "http://forums.example/support/";
	
	public static PopupMenu createInformationPopupMenu (final Context context,
			View anchor)
	{
		PopupMenu popup = new PopupMenu(context, anchor);

		popup.inflate(R.menu.information_menu);
		// Finds the private mPopup field and calls setForceShowIcon(true) on it by reflection. If
		// any step throws, the stack trace is printed and the menu is still returned, just without
		// forced icons.
		try {
			Field[] fields = popup.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popup);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper
							.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod(
							"setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId()){
				case R.id.informationmenu_help:
					Intent intent = new Intent(context, HelpActivity.class);
					context.startActivity(intent);
					break;
				case R.id.informationmenu_support:
					Uri uri = Uri.parse(supportURL);	
					// Reuses the intent variable declared in the help case; switch cases share one
					// scope.
					intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
					break;
				case R.id.informationmenu_formitblog:
					uri = Uri.parse(blogURL);
					intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
					break;
				case R.id.informationmenu_whatsnew:
					intent = new Intent(context, WhatsNewActivity.class);
					context.startActivity(intent);
					break;
				case R.id.informationmenu_about:
					AboutDialog aboutDialog = new AboutDialog(context);
					aboutDialog.show();
					break;
				}
				// false reports the click as not consumed, after the chosen action has already
				// started.
				return false;
			}
		});
		
		return popup;
	}
}
