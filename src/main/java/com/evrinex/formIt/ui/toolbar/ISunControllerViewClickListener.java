/*
 * Callback through which the sun control view reports clicks on its views.
 */
package com.evrinex.formIt.ui.toolbar;

import android.view.View;

public interface ISunControllerViewClickListener {
	public void onSolarViewClick(View view);
}
