package com.evrinex.formIt.adapter;

/**
 * Holds what the weather chart list shares: the URL of the renderer that the dashboard names.
 */
public class GraphListAdapter {

    /**
     * Set by GetWeatherDashboardWidgetTask from the dashboard's "renderer" entry.
     */
    public static String renderUrl;
}
