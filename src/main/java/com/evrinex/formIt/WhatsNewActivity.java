/*
 * Shows a full-screen page of recent changes whose button opens an external web page and whose
 * close area ends the activity. onCreate registers this activity as click listener on both views,
 * and onClick routes each tap by view id.
 */
package com.evrinex.formIt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Full-screen dialog activity which displays what the new changes are
 * and can be closed by the user.
 */

public class WhatsNewActivity extends Activity implements View.OnClickListener {
	
	private Button whatsNewBtn ;
    RelativeLayout checkCloseLayout;
	final String whatsNewURL = "http://product.example/?loc=freeorpaid#section2";
	final String latestFeaturesURL = "http://product.example/blog/pro_update/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_new);
		whatsNewBtn = (Button)findViewById(R.id.whats_new_button);
		checkCloseLayout = (RelativeLayout)findViewById(R.id.closecheck_layout);
		
		// Both views share one listener, so onClick must tell them apart by id rather than by
		// object.
		whatsNewBtn.setOnClickListener(this);
		checkCloseLayout.setOnClickListener(this);
}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.whats_new_button : 
			// ACTION_VIEW hands the parsed URL to whatever installed app can view it;
			// startActivity throws ActivityNotFoundException when none can.
			Uri openInWebURIWhatsNew = Uri.parse(whatsNewURL);
			Intent intentForWhatsNew = new Intent(Intent.ACTION_VIEW,
					openInWebURIWhatsNew);
			startActivity(intentForWhatsNew);
			break;
		case R.id.closecheck_layout : 
			finish();
			break;
			
		case R.id.txt_deskbr1 : 
			Uri openInWebURI = Uri.parse(latestFeaturesURL);
			Intent intentForWeb = new Intent(Intent.ACTION_VIEW,
					openInWebURI);
			startActivity(intentForWeb);
			break;
		}
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        finish();
	}
}
