// Stand-in for the weather service (Config.GBS_BASE_URL) that the map screen calls for a signed-in
// user: the nearest weather stations, worked out by distance over the small station list in
// weather-stations.csv beside this file; the weather dashboard with its six widgets; the widgets'
// chart data for a station; and the weather data for a place. Values come from the station's
// latitude, as no weather records are kept here.
package com.evrinex.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GbsServer extends HttpsStandIn {
    public static final String[] WIDGETS = {
        "Monthly Temperature", "Windrose Annual", "Windrose Speed Dec-Feb", "Windrose Speed Mar-May",
        "Windrose Speed Jun-Aug", "Windrose Speed Sep-Nov"
    };

    private final OxygenServer accounts;
    private final List<double[]> stations = new ArrayList<double[]>();
    private final List<String> types = new ArrayList<String>();

    public GbsServer(OxygenServer accounts) throws Exception {
        this.accounts = accounts;
        for (String line : Files.readAllLines(Paths.get("stubs/test/com/evrinex/server/weather-stations.csv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                String[] f = line.split(",");
                stations.add(new double[] {Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2])});
                types.add(f[3]);
            }
        }
    }

    /** Great-circle distance in kilometres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private double[] station(String id) {
        for (double[] station : stations) {
            if (String.valueOf((long) station[0]).equals(id)) {
                return station;
            }
        }
        return null;
    }

    /** The stations' indexes, nearest to the point first. */
    private List<Integer> nearest(final double lat, final double lon) {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < stations.size(); i++) {
            order.add(i);
        }
        order.sort(Comparator.comparingDouble(i -> distance(lat, lon, stations.get(i)[1], stations.get(i)[2])));
        return order;
    }

    /** Mean temperature of each month at the station, from its latitude. */
    private static JSONArray monthlyTemperatures(double[] station) {
        JSONArray values = new JSONArray();
        for (int month = 0; month < 12; month++) {
            values.put(Math.round(30 - Math.abs(station[1]) / 3 - 10 * Math.cos(month * Math.PI / 6)));
        }
        return values;
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (!accounts.isSignedIn(query.get("oauth_token"))) {
            send(exchange, 401, "application/json", "{}");
        } else if (path.startsWith("/gbs/api/v1/weather/getNearestStations/")) {
            String[] p = path.substring("/gbs/api/v1/weather/getNearestStations/".length()).split("/");
            List<Integer> order = nearest(Double.parseDouble(p[0]), Double.parseDouble(p[1]));
            JSONArray nearest = new JSONArray();
            for (int i : order.subList(0, Math.min(Integer.parseInt(p[2]), order.size()))) {
                double[] s = stations.get(i);
                nearest.put(new JSONObject().put("stationId", (long) s[0]).put("latitude", s[1])
                        .put("longitude", s[2]).put("stationType", types.get(i)));
            }
            send(exchange, 200, "application/json", nearest.toString());
        } else if (path.equals("/Dashboard/OpenApi/v1/dashboard/")) {
            JSONArray widgets = new JSONArray();
            for (int i = 0; i < WIDGETS.length; i++) {
                widgets.put(new JSONObject().put("widget", new JSONObject().put("key",
                        new JSONObject().put("id", 100 + i).put("version", 1))));
            }
            send(exchange, 200, "application/json", new JSONObject()
                    .put("renderer", new JSONObject().put("url", url() + "/Dashboard/OpenApi/v1/render/"))
                    .put("dashboards", new JSONArray().put(new JSONObject().put("dashboardWidgets", widgets))).toString());
        } else if (path.equals("/Dashboard/OpenAPI/v1/widget/generate/")) {
            double[] station = station(query.get("stationId"));
            if (station == null) {
                send(exchange, 404, "application/json", "{}");
                return;
            }
            JSONArray widgets = new JSONArray();
            for (String id : query.get("widgetsToRenderIds").split(",")) {
                int index = Integer.parseInt(id) - 100;
                widgets.put(new JSONObject().put("data", new JSONObject().put("stationId", (long) station[0])
                        .put("values", monthlyTemperatures(station)).put("widgetMetaData", new JSONObject().put("name", WIDGETS[index]))));
            }
            send(exchange, 200, "application/json", new JSONObject().put("widgets", widgets).toString());
        } else if (path.startsWith("/gbs/api/v1/weather/data/nearest/")) {
            String[] p = path.substring("/gbs/api/v1/weather/data/nearest/".length()).split("/");
            double[] station = stations.get(nearest(Double.parseDouble(p[0]), Double.parseDouble(p[1])).get(0));
            send(exchange, 200, "application/json", new JSONObject().put("stationId", (long) station[0])
                    .put("latitude", station[1]).put("longitude", station[2])
                    .put("monthlyTemperatures", monthlyTemperatures(station)).toString());
        } else {
            send(exchange, 404, "text/plain", "");
        }
    }
}
