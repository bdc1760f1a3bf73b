package com.cyvatro.sketchbook.coloreditor;

/**
 * Color conversions for the color editor. HSL values are H in degrees 0..360, S and L in 0..100.
 * Colors are packed ARGB ints; the ones made here are opaque.
 */
public class ColorUtil {

    public static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    public static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int rgb(int r, int g, int b) {
        return 0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /**
     * Writes H, S and L of the RGB color (each channel 0..255) into hslOut.
     */
    public static void RGBToHSL(int r, int g, int b, float[] hslOut) {
        float rf = r / 255f;
        float gf = g / 255f;
        float bf = b / 255f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float delta = max - min;
        float l = (max + min) / 2f;
        float h;
        float s;
        if (delta == 0) {
            h = 0;
            s = 0;
        } else {
            s = delta / (1 - Math.abs(2 * l - 1));
            if (max == rf) {
                h = ((gf - bf) / delta) % 6;
            } else if (max == gf) {
                h = (bf - rf) / delta + 2;
            } else {
                h = (rf - gf) / delta + 4;
            }
            h *= 60;
            if (h < 0) {
                h += 360;
            }
        }
        hslOut[0] = h;
        hslOut[1] = Math.min(100f, s * 100f);
        hslOut[2] = Math.min(100f, l * 100f);
    }

    /**
     * The opaque color of H, S and L.
     */
    public static int HSLToColor(float[] hsl) {
        float h = ((hsl[0] % 360) + 360) % 360;
        float s = Math.max(0f, Math.min(100f, hsl[1])) / 100f;
        float l = Math.max(0f, Math.min(100f, hsl[2])) / 100f;
        float c = (1 - Math.abs(2 * l - 1)) * s;
        float x = c * (1 - Math.abs((h / 60f) % 2 - 1));
        float m = l - c / 2;
        float r;
        float g;
        float b;
        if (h < 60) {
            r = c; g = x; b = 0;
        } else if (h < 120) {
            r = x; g = c; b = 0;
        } else if (h < 180) {
            r = 0; g = c; b = x;
        } else if (h < 240) {
            r = 0; g = x; b = c;
        } else if (h < 300) {
            r = x; g = 0; b = c;
        } else {
            r = c; g = 0; b = x;
        }
        return rgb(Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255));
    }
}
