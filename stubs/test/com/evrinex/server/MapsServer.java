// Stand-in for the map services that the map screen and the satellite layer call: the static map
// image (a plain PNG of the requested size, its colour worked out from the requested centre and
// zoom, since no map is rendered here) and the places autocomplete, which answers from the small
// list of places in places.csv beside this file by prefix.
package com.evrinex.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class MapsServer extends HttpsStandIn {
    /** The places of places.csv: name, latitude and longitude. */
    public static List<String[]> places() throws java.io.IOException {
        List<String[]> places = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get("stubs/test/com/evrinex/server/places.csv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                places.add(line.split(";"));
            }
        }
        return places;
    }

    /** The query of the last static map asked for. */
    public volatile String lastMapQuery;

    /** The colour of the image for a centre and zoom. */
    public static Color colour(double latitude, double longitude, int zoom) {
        float hue = (float) ((longitude + 180) / 360);
        float brightness = (float) (0.3 + 0.5 * (latitude + 90) / 180);
        return Color.getHSBColor(hue, Math.min(1f, 0.3f + zoom / 30f), brightness);
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.equals("/maps/api/staticmap")) {
            lastMapQuery = exchange.getRequestURI().getQuery();
            String[] centre = query.get("center").split(",");
            String[] size = query.get("size").split("x");
            int scale = Integer.parseInt(query.getOrDefault("scale", "1"));
            BufferedImage image = new BufferedImage(Integer.parseInt(size[0]) * scale, Integer.parseInt(size[1]) * scale,
                    BufferedImage.TYPE_INT_RGB);
            int rgb = colour(Double.parseDouble(centre[0]), Double.parseDouble(centre[1]),
                    Integer.parseInt(query.get("zoom"))).getRGB();
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else if (path.equals("/maps/api/place/autocomplete/json")) {
            String input = query.getOrDefault("input", "").toLowerCase(Locale.ROOT);
            JSONArray predictions = new JSONArray();
            for (String[] place : places()) {
                if (!input.isEmpty() && place[0].toLowerCase(Locale.ROOT).startsWith(input)) {
                    predictions.put(new JSONObject().put("description", place[0]));
                }
            }
            send(exchange, 200, "application/json", new JSONObject().put("predictions", predictions)
                    .put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS").toString());
        } else {
            send(exchange, 404, "text/plain", "");
        }
    }
}
