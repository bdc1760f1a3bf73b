/*
 * Reads display metrics of the default display through the given context: the density scale
 * factor, and a phone or tablet label from the diagonal size.
 */
package com.evrinex.firefly;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceConfig {

	protected Context m_context = null;
	
	public DeviceConfig(Context context)
	{
		m_context = context;
	}
	
	public float GetLogicalDisplayDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}
	
	public String GetUserInterfaceIdiom()
	{
	    DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);

	    // Compute screen size
	    double x = metrics.widthPixels / metrics.xdpi;
	    double y = metrics.heightPixels / metrics.ydpi;
	    // Diagonal in inches from pixels over dots per inch: 1080x1920 at 480 dpi gives 2.25 and
	    // 4, about 4.6 inches, so phone.
	    double screenInches = Math.sqrt((x * x) + (y * y));
	    String idiom = "phone";

	    // If greater than 6.5 inches it is a tablet
	    if (screenInches > 6.5) 
	    {
	    	idiom = "tablet";
	    }
	    
	    return idiom;
	}

}
