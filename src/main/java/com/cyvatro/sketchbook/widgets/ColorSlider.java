/*
 * A SeekBar that edits one channel (red, green, blue, hue, saturation or lightness) of a color and
 * paints its track with a gradient across that channel's range. The current color is held in
 * m_color. Each setter rebuilds the gradient's end stops in m_colors from that color, maps the
 * color to a track fraction to place the thumb, and repaints the track shader. Touches run the
 * other way: the touch x becomes a fraction, the fraction becomes a color between the end stops,
 * and setColor stores that color. The track is a three-layer progress drawable whose middle layer
 * carries the gradient, and that gradient is rebuilt on every layout so it spans the real width.
 */
package com.cyvatro.sketchbook.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.cyvatro.sketchbook.coloreditor.ColorUtil;
import com.evrinex.formIt.R;
import com.evrinex.formIt.util.MeasureHelper;

import java.util.ArrayList;

public class ColorSlider extends SeekBar {
    /**
     * Each value picks the channel the slider edits, and through resetMax the progress maximum:
     * 255 for RGB channels, 360 for hue, and 100 for saturation and lightness.
     */
    public enum ColorSliderType {
        kRGB_R, kRGB_G, kRGB_B, kHSL_H, kHSL_S, kHSL_L, kRGB_A,
    }
    
    /**
     * eStart and eEnd are the normalized positions of the first and last gradient stops, and every
     * fraction used here (touch position, colorPosition, interpolation ratio) lies between them.
     */
    private final double    eStart = 0.0;
    private final double    eEnd = 1.0;
    private ColorSliderType m_componentType = ColorSliderType.kRGB_R;
    /**
     * Gradient stops ordered by position. setColorRange creates exactly two, at 0.0 and 1.0, and
     * updateColorRange rewrites the colors of the first and last. The list must exist before any
     * setter runs, because they all index into it.
     */
    private ArrayList<ColorInfo> m_colors;
    /**
     * Starts at 0, so the setColor(black) call in initialize is not skipped by setColor's equality
     * check.
     */
    private int             m_color = 0;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP, so move events only change the color during a
     * press this view received.
     */
    private boolean         m_isPressed = false;
    
    /**
     * Top of the hue scale, in degrees, used to wrap hue progress and to turn a 0..1 ratio into a
     * hue.
     */
    private final float     kHueMaxValue = 360.0f;

    /**
     * The type is set first so that resetMax fixes getMax before initialize calls setColor, which
     * scales progress by getMax.
     */
    public ColorSlider(Context context, ColorSliderType type) {
        super(context);
        setColorSliderType(type);
        initialize();
    }
    
    /**
     * Places the thumb directly at offset without deriving it from the color, then rebuilds the
     * end stops and the track from the new color.
     */
    public void setColorAt(int offset, int color) {
        this.setProgress(offset);
        m_color = color;
        updateColorRange();
        updateBackground();
        this.invalidate();
    }
    
    /**
     * Stores the color built from h, s, l and puts the thumb at the hue itself, with negatives
     * clamped to 0.
     */
    public void setH(int h, int s, int l) {
        int color = 0;
        float[] hsl = new float[3];
        hsl[0] = h;//H
        hsl[1] = s;//S
        hsl[2] = l;//L
        color = ColorUtil.HSLToColor(hsl);
        
        m_color = color;
        updateColorRange();
        int progress = h;
        if(progress < 0)
        {
            progress = 0;
        }
        // Hues above 360 wrap, so 400 gives progress 40, while exactly 360 is kept as 360, which
        // equals the hue maximum.
        if(progress > kHueMaxValue)
        {
            progress = (int) (progress % kHueMaxValue);
        }
        setProgress(progress); 
        updateBackground();
        this.invalidate();
    }
    
    /**
     * Like setH, but the thumb follows the saturation, clamped to the 0..100 progress range (for
     * example, 130 becomes 100).
     */
    public void setS(int h, int s, int l) {
        int color = 0;
        float[] hsl = new float[3];
        hsl[0] = h;//H
        hsl[1] = s;//S
        hsl[2] = l;//L
        color = ColorUtil.HSLToColor(hsl);
        
        m_color = color;
        updateColorRange();
        int progress = s;
        if(progress < 0)
        {
            progress = 0;
        }
        if(progress > 100)
        {
            progress = 100;
        }
        setProgress(progress); 
        updateBackground();
        this.invalidate();
    }
    
    /**
     * Like setS, but the thumb follows the lightness, clamped to 0..100.
     */
    public void setL(int h, int s, int l) {
        int color = 0;
        float[] hsl = new float[3];
        hsl[0] = h;//H
        hsl[1] = s;//S
        hsl[2] = l;//L
        color = ColorUtil.HSLToColor(hsl);
        
        m_color = color;
        updateColorRange();
        int progress = l;
        if(progress < 0)
        {
            progress = 0;
        }
        if(progress > 100)
        {
            progress = 100;
        }
        setProgress(progress); 
        updateBackground();
        this.invalidate();
    }
    
    /**
     * Stores the color, rebuilds the end stops, then converts the color's track fraction into
     * progress. Touch handling and initialize both route through here.
     */
    public void setColor(int color) {
        // An unchanged color leaves the thumb where it is, so repeated touch events that map to
        // the same color do no work.
        if(color == m_color)
            return ;
        m_color = color;
        updateColorRange();
        double pos = colorPosition(m_color);
        double start = 0.0;
        double end = 0.0;
        // The start and end positions come from the first and last stops (0.0 and 1.0 as built by
        // setColorRange). With fewer than two stops both stay 0.0, and the branch below sets
        // progress to 0.
        if(m_colors.size() > 1)
        {
            start = m_colors.get(0).m_position;
            end = m_colors.get(m_colors.size() - 1).m_position;
        }
        
        if(Double.compare(start, end) == 0)
        {
            this.setProgress(0); 
        }
        else
        {
            // For example, on a green slider with green 51 and end stops 0 and 255, pos is 0.2 and
            // the max is 255, so progress is round(0.2 * 255) = 51.
            this.setProgress((int)Math.round((pos - start) / (end - start) * this.getMax()));
        }
        updateBackground();
        this.invalidate();
    }
    
    public int getColor() {
        return m_color;
    }
    
    public ColorSliderType colorSliderType() {
        return m_componentType;
    }
    
    private void setColorSliderType(ColorSliderType type) {
        m_componentType = type;
        resetMax();
    }
    
    /**
     * Sets the SeekBar maximum so that progress is measured in the channel's own units: 255 for
     * RGB, 360 degrees for hue, 100 for saturation and lightness.
     */
    private void resetMax() {
        switch (m_componentType) {
        case kRGB_R:
        case kRGB_G:
        case kRGB_B:
            this.setMax(255);
            break;
        case kHSL_H:
            this.setMax(360);
            break;
        case kHSL_S:
            this.setMax(100);
            break;
        case kHSL_L:
            this.setMax(100);
            break;
        case kRGB_A:
            this.setMax(100);
        default:
            assert(false);
            break;
        }
    }
    
    // calculate value position of given color, so can set 
    // current thumb position.
    private double colorPosition (int color) {
        // For each type, finds the adjacent pair of stops whose channel values bracket the color's
        // channel and interpolates linearly between their positions. If no pair matches, or the
        // pair's values are equal in the HSL cases, it breaks out to the fallback at the end.
        switch (m_componentType) {
        case kRGB_R:
        {
            int r = Color.red(color);
            int r1 = 0;
            int r2 = 0;
            double p1 = 0.0;
            double p2 = 0.0;
            boolean bFound = false;
            // The loop runs over adjacent pairs, so a list with fewer than two stops finds nothing
            // and goes straight to the fallback.
            for (int i = 0; i < m_colors.size() - 1; ++i) {
                r1 = Color.red(m_colors.get(i).m_color);
                r2 = Color.red(m_colors.get(i + 1).m_color);
                // 2 colors pairs. r is in this range.
                if ((r >= r1 && r <= r2) || (r >= r2 && r <= r1)) {
                    p1 = m_colors.get(i).m_position;
                    p2 = m_colors.get(i + 1).m_position;
                    bFound = true;
                    break;
                }
            }
            // When no stop pair brackets the red value, the code falls through to the
            // progress-based fallback below.
            if (bFound) {
                if(r1 == r2) {
                    return p1;
                } else {
                    // For example, stops with red 0 at position 0.0 and red 255 at position 1.0,
                    // and red 51, give 0 + 51/255 * 1.0 = 0.2.
                    return p1 + (1.0 * (r - r1) / (r2 - r1) * (p2 - p1));
                }
            }
        }
            break;
        case kRGB_G:
        {
            int g = Color.green(color);
            int g1 = 0;
            int g2 = 0;
            double p1 = 0.0;
            double p2 = 0.0;
            boolean bFound = false;
            for (int i = 0; i < m_colors.size() - 1; ++i) {
                g1 = Color.green(m_colors.get(i).m_color);
                g2 = Color.green(m_colors.get(i + 1).m_color);
                // 2 colors pairs. g is in this range.
                if ((g >= g1 && g <= g2) || (g >= g2 && g <= g1)) {
                    p1 = m_colors.get(i).m_position;
                    p2 = m_colors.get(i + 1).m_position;
                    bFound = true;
                    break;
                }
            }
            if (bFound) {
                if(g1 == g2) {
                    return p1;
                } else {
                    return p1 + (1.0 * (g - g1) / (g2 - g1) * (p2 - p1));
                }
            }
        }
            break;
        case kRGB_B:
        {
            int b = Color.blue(color);
            int b1 = 0;
            int b2 = 0;
            double p1 = 0.0;
            double p2 = 0.0;
            boolean bFound = false;
            for (int i = 0; i < m_colors.size() - 1; ++i) {
                b1 = Color.blue(m_colors.get(i).m_color);
                b2 = Color.blue(m_colors.get(i + 1).m_color);
                // 2 colors pairs. b is in this range.
                if ((b >= b1 && b <= b2) || (b >= b2 && b <= b1)) {
                    p1 = m_colors.get(i).m_position;
                    p2 = m_colors.get(i + 1).m_position;
                    bFound = true;
                    break;
                }
            }
            if (bFound) {
                if(b1 == b2) {
                    return p1;
                } else {
                    return p1 + (1.0 * (b - b1) / (b2 - b1) * (p2 - p1));
                }
            }
        }
            break;
        case kHSL_H:
        {
            float[] hsl = new float[3];
            hsl[0] = 0.0f;//H
            hsl[1] = 0.0f;//S
            hsl[2] = 0.0f;//L
            ColorUtil.RGBToHSL(Color.red(color),
                                Color.green(color),
                                Color.blue(color), 
                                hsl);
            // Hues exactly at either end of the scale map straight to the track ends, before any
            // stop is consulted.
            if (Float.compare(hsl[0], 0.0f) == 0) {
                return 0.0;
            }
            if (Float.compare(hsl[0], kHueMaxValue) == 0) {
                return 1.0;
            }
            // The end stops are built with hues 0 and 359 by updateColorRange, so a hue h found
            // between them maps to h/359 of the track.
            for (int i = 0; i < m_colors.size() - 1; ++i) {
                
                float[] hsl1 = new float[3];
                hsl1[0] = 0.0f;//H
                hsl1[1] = 0.0f;//S
                hsl1[2] = 0.0f;//L
                int color1 = m_colors.get(i).m_color;
                ColorUtil.RGBToHSL(Color.red(color1),
                                    Color.green(color1),
                                    Color.blue(color1), 
                                    hsl1);
                // A negative hue from the first stop is raised to 0, so it cannot push the bracket
                // below the start of the scale.
                if (hsl1[0] < 0.0f) {
                    hsl1[0] = 0.0f;
                }
                float[] hsl2 = new float[3];
                hsl2[0] = 0.0f;//H
                hsl2[1] = 0.0f;//S
                hsl2[2] = 0.0f;//L
                int color2 = m_colors.get(i + 1).m_color;
                ColorUtil.RGBToHSL(Color.red(color2),
                                    Color.green(color2),
                                    Color.blue(color2), 
                                    hsl2);
                
                // only deal with increasing or decreasing case, and h is in this range
                
                if ((hsl[0] >= hsl1[0] && hsl[0] <= hsl2[0]) || 
                        (hsl[0] >= hsl2[0] && hsl[0] <= hsl1[0])) {
                    double p1 = m_colors.get(i).m_position;
                    double p2 = m_colors.get(i + 1).m_position;
                    // Stops with equal hue give no interpolation, and the loop moves on to the
                    // next pair or to the fallback.
                    if (Float.compare(hsl1[0], hsl2[0]) != 0) {
                        return p1 + ((hsl[0] - hsl1[0]) / (hsl2[0] - hsl1[0]) * (p2 - p1));
                    }
                }
                
            }
            break;
        }
        case kHSL_S:
        {
            float[] hsl = new float[3];
            hsl[0] = 0.0f;//H
            hsl[1] = 0.0f;//S
            hsl[2] = 0.0f;//L

            ColorUtil.RGBToHSL(Color.red(color),
                                Color.green(color),
                                Color.blue(color), 
                                hsl);
            
            // Full saturation maps directly to the end of the track.
            if (Float.compare(hsl[1], 100.0f) == 0) {
                return 1.0;
            }

            for (int i = 0; i < m_colors.size() - 1; ++i) {
                float[] hsl1 = new float[3];
                hsl1[0] = 0.0f;//H
                hsl1[1] = 0.0f;//S
                hsl1[2] = 0.0f;//L
                int color1 = m_colors.get(i).m_color;
                ColorUtil.RGBToHSL(Color.red(color1),
                                    Color.green(color1),
                                    Color.blue(color1), 
                                    hsl1);
                
                float[] hsl2 = new float[3];
                hsl2[0] = 0.0f;//H
                hsl2[1] = 0.0f;//S
                hsl2[2] = 0.0f;//L
                int color2 = m_colors.get(i + 1).m_color;
                ColorUtil.RGBToHSL(Color.red(color2),
                                    Color.green(color2),
                                    Color.blue(color2), 
                                    hsl2);
                
                // only deal with increasing or decreasing case, and s is in this range
                
                if ((hsl[1] >= hsl1[1] && hsl[1] <= hsl2[1]) || 
                    (hsl[1] >= hsl2[1] && hsl[1] <= hsl1[1])) {
                    double p1 = m_colors.get(i).m_position;
                    double p2 = m_colors.get(i + 1).m_position;
                    if (Float.compare(hsl1[1], hsl2[1]) != 0) {
                        return p1 + ((hsl[1] - hsl1[1]) / (hsl2[1] - hsl1[1]) * (p2 - p1));
                    }
                }
            }
        }
            break;
        case kHSL_L:
        {
            float[] hsl = new float[3];
            hsl[0] = 0.0f;//H
            hsl[1] = 0.0f;//S
            hsl[2] = 0.0f;//L

            ColorUtil.RGBToHSL(Color.red(color),
                                Color.green(color),
                                Color.blue(color), 
                                hsl);

            // Lightness gets no shortcut for the ends. It relies only on the bracketing scan, with
            // stops at lightness 0 and 100.
            for (int i = 0; i < m_colors.size() - 1; ++i) {
                float[] hsl1 = new float[3];
                hsl1[0] = 0.0f;//H
                hsl1[1] = 0.0f;//S
                hsl1[2] = 0.0f;//L
                int color1 = m_colors.get(i).m_color;
                ColorUtil.RGBToHSL(Color.red(color1),
                                    Color.green(color1),
                                    Color.blue(color1), 
                                    hsl1);
                
                float[] hsl2 = new float[3];
                hsl2[0] = 0.0f;//H
                hsl2[1] = 0.0f;//S
                hsl2[2] = 0.0f;//L
                int color2 = m_colors.get(i + 1).m_color;
                ColorUtil.RGBToHSL(Color.red(color2),
                                    Color.green(color2),
                                    Color.blue(color2), 
                                    hsl2);
                
                // only deal with increasing or decreasing case, and l is in this range
                
                if ((hsl[2] >= hsl1[2] && hsl[2] <= hsl2[2]) || 
                    (hsl[2] >= hsl2[2] && hsl[2] <= hsl1[2])) {
                    double p1 = m_colors.get(i).m_position;
                    double p2 = m_colors.get(i + 1).m_position;
                    if (Float.compare(hsl1[2], hsl2[2]) != 0) {
                        return p1 + ((hsl[2] - hsl1[2]) / (hsl2[2] - hsl1[2]) * (p2 - p1));
                    }
                }
            }

        }
            break;
        default:
            assert (false);
            break;
        }
        // fall back to the current thumb position as a fraction of the range
        double pp = (this.getProgress() / (1.0 * this.getMax()));
        // For example, progress 128 with max 255 gives about 0.502. The clamping keeps the
        // fallback inside the 0..1 track range.
        if (pp < 0.0) {
            pp = 0.0;
        }
        if (pp > 1.0) {
            pp = 1.0;
        }
        return pp;
    }
    
    /**
     * Rebuilds the two end stops from m_color: each keeps the color's other channels and sets the
     * edited channel to its minimum and maximum. The track gradient, colorPosition and
     * interpolateColor all read these stops, so every setter calls this before using them.
     */
    private void updateColorRange() {
        int r = ColorUtil.red(m_color);
        int g = ColorUtil.green(m_color);
        int b = ColorUtil.blue(m_color);
        float h, s, l;
        float[] hsl = new float[3];
        hsl[0] = 0.0f;//H
        hsl[1] = 0.0f;//S
        hsl[2] = 0.0f;//L
        
        ColorUtil.RGBToHSL(r, g, b, hsl);
        h = hsl[0];
        s = hsl[1];
        l = hsl[2];
        
        int startColor = 0, endColor = 0;
        switch (colorSliderType()) {
        // For example, m_color rgb(10, 200, 30) on a red slider gives start rgb(0, 200, 30) and
        // end rgb(255, 200, 30).
        case kRGB_R:
            startColor = ColorUtil.rgb(0, g, b);
            endColor = ColorUtil.rgb(255, g, b);
            break;
        case kRGB_G:            
            startColor = ColorUtil.rgb(r, 0, b);
            endColor = ColorUtil.rgb(r, 255, b);
            break;
        case kRGB_B:
            startColor = ColorUtil.rgb(r, g, 0);
            endColor = ColorUtil.rgb(r, g, 255);
            break;
        // The hue end stop is 359 rather than 360, keeping the same saturation and lightness as
        // the current color.
        case kHSL_H:
            float[] hsl1 = new float[3];
            hsl1[0] = 0.0f;//H
            hsl1[1] = s;//S
            hsl1[2] = l;//L
            float[] hsl2 = new float[3];
            hsl2[0] = 359.0f;//H
            hsl2[1] = s;//S
            hsl2[2] = l;//L
            startColor = ColorUtil.HSLToColor(hsl1);
            endColor = ColorUtil.HSLToColor(hsl2);
            break;
        case kHSL_S:
            float[] hsl3 = new float[3];
            hsl3[0] = h;//H
            hsl3[1] = 0.0f;//S
            hsl3[2] = l;//L
            float[] hsl4 = new float[3];
            hsl4[0] = h;//H
            hsl4[1] = 100.0f;//S
            hsl4[2] = l;//L
            startColor = ColorUtil.HSLToColor(hsl3);
            endColor = ColorUtil.HSLToColor(hsl4);
            break;
        case kHSL_L:
            float[] hsl5 = new float[3];
            hsl5[0] = h;//H
            hsl5[1] = s;//S
            hsl5[2] = 0.0f;//L
            float[] hsl6 = new float[3];
            hsl6[0] = h;//H
            hsl6[1] = s;//S
            hsl6[2] = 100.0f;//L
            startColor = ColorUtil.HSLToColor(hsl5);
            endColor = ColorUtil.HSLToColor(hsl6);
            break;
        default:
            break;
        }
        // Only the first and last stops are rewritten. Their positions, set in setColorRange, are
        // left unchanged.
        m_colors.get(0).m_color = startColor;
        m_colors.get(m_colors.size() - 1).m_color = endColor;
    }
    
    /**
     * Maps the touch to a color first, then lets the SeekBar handle the event as usual (thumb
     * drag, listener callbacks). It returns true so this view keeps receiving the rest of the
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: 
            touch_start(event);
            break;
        case MotionEvent.ACTION_MOVE:
            touch_move(event);
            break;
        case MotionEvent.ACTION_UP:
            touch_up(event);
            break;
        }
        super.onTouchEvent(event);
        return true;
    }
    
    /**
     * Starts a press and jumps the color to the one under the finger. setColor then moves the
     * thumb to match that color.
     */
    private void touch_start(MotionEvent event) {
        m_isPressed = true;
        double pos =  getPositionFromEvent(event);
        int c =  getColorAtPosition(pos);
        if (c != this.getColor()) {
            this.setColor(c);
        }
    }
       
    /**
     * Updates the color only while a press started by ACTION_DOWN is active.
     */
    private void touch_move(MotionEvent event) {
        if (m_isPressed) {
            double pos =  getPositionFromEvent(event);
            int c = getColorAtPosition(pos);
            if (c != this.getColor()) {
                this.setColor(c);
            }
        }
    }
       
    /**
     * Ends the press, so later move events are ignored until the next ACTION_DOWN.
     */
    private void touch_up(MotionEvent event) {
        m_isPressed = false;
    }
    
    /**
     * Turns the touch x into a fraction of the view width, clamped to 0..1. For example, x = 150
     * on a 300-pixel view gives 0.5, and x = -20 gives 0.0.
     */
    private double getPositionFromEvent(MotionEvent event) {
        double mp = event.getX();
        double pos = (mp / this.getWidth());
        if (pos < 0.0) {
            pos = 0.0;
        }
        if (pos > 1.0) {
            pos = 1.0;
        }
        return pos;
    }
    
    /**
     * Clamps v to the stop range. Exact ends return the stored end stop colors, and interior
     * values are interpolated.
     */
    private int getColorAtPosition(double v)
    {
        int ret = 0;
        if(v < eStart) v = eStart;
        if(v > eEnd) v = eEnd;
        // Comparing after clamping means any touch at or beyond either edge returns that end
        // stop's color exactly.
        if(Double.compare(eStart, v) == 0)
        {
            ret = getStartColor();
        }
        else if(Double.compare(eEnd, v) == 0)
        {
            ret = getEndColor();
        }
        else if(v < m_colors.get(1).m_position)
        {
            // With the two stops from setColorRange, the second position is 1.0, so every interior
            // v reaches this branch.
            ret = interpolateColor(v);
        }
        
        return ret;
        
    }
    
    // Gets the start color of the range
    private int  getStartColor()
    {
        return m_colors.get(0).m_color;
    }
    
    //Gets the color at the end of the range
    private int  getEndColor()
    {
        return m_colors.get(m_colors.size()-1).m_color;
    }
    
    /**
     * Builds the color at fraction p. RGB types blend the two end stops channel by channel. HSL
     * types keep m_color's other two HSL values and replace the edited one with p scaled to its
     * full range.
     */
    private int  interpolateColor(double p)
    {
        int c1 = m_colors.get(0).m_color;
        int c2 = m_colors.get(m_colors.size()-1).m_color;
        
        double ratio = (p-eStart)/(eEnd-eStart);
        int retColor = 0;
        switch (m_componentType) {
        case kRGB_R:
        case kRGB_G:
        case kRGB_B:
        {
                int r1 = Color.red(c1);
                int g1 = Color.green(c1);
                int b1 = Color.blue(c1);
                int r2 = Color.red(c2);
                int g2 = Color.green(c2);
                int b2 = Color.blue(c2);
    
                // Blending truncates toward zero. For example, red end stops 0 and 255 at ratio
                // 0.5 give (int) 127.5 + 0 = 127.
                int red = (int) ((r2-r1)*ratio) + r1;
                int green = (int) ((g2-g1)*ratio) + g1;
                int blue = (int) ((b2-b1)*ratio) + b1;
                
                retColor = Color.rgb(red, green, blue);
        }
            break;
        case kHSL_H:
        {
            float[] hsl = new float[3];
            hsl[0] = 0.0f;//H
            hsl[1] = 0.0f;//S
            hsl[2] = 0.0f;//L
            ColorUtil.RGBToHSL(Color.red(m_color),
                                Color.green(m_color),
                                Color.blue(m_color), 
                                hsl);
            // For example, ratio 0.25 gives a hue of 90 degrees, with saturation and lightness
            // taken from the current color.
            float h = (float) (kHueMaxValue*ratio);
            hsl[0] = h;
            retColor= ColorUtil.HSLToColor(hsl);
        }
            break;
        case kHSL_S:
        {
            float[] hsl = new float[3];
            hsl[0] = 0.0f;//H
            hsl[1] = 0.0f;//S
            hsl[2] = 0.0f;//L
            ColorUtil.RGBToHSL(Color.red(m_color),
                                Color.green(m_color),
                                Color.blue(m_color), 
                                hsl);
            // Saturation is on the 0..100 scale, so ratio 0.3 gives 30.
            float s =  (float) (100.0 * ratio);
            hsl[1] = s;
            retColor= ColorUtil.HSLToColor(hsl);
        }
            break;
        case kHSL_L:
        {
            float[] hsl = new float[3];
            hsl[0] = 0.0f;//H
            hsl[1] = 0.0f;//S
            hsl[2] = 0.0f;//L
            ColorUtil.RGBToHSL(Color.red(m_color),
                                Color.green(m_color),
                                Color.blue(m_color), 
                                hsl);
            float l = (float) (100.0 * ratio);
            hsl[2] = l;
            retColor= ColorUtil.HSLToColor(hsl);
        }
            break;
        default:
            assert(false);
            break;
        }
        
        return retColor;
    }
    
    /**
     * Replaces the stop list with exactly two stops, at eStart and eEnd, holding the given colors.
     */
    private void setColorRange(int startColor, int endColor)
    {
        ColorInfo sColor = new ColorInfo();
        sColor.m_position = eStart;
        sColor.m_color = startColor;
        
        ColorInfo eColor = new ColorInfo();
        eColor.m_position = eEnd;
        eColor.m_color = endColor;
        
        m_colors = new ArrayList<ColorSlider.ColorInfo>();
        m_colors.add(sColor);
        m_colors.add(eColor);
    }
    
    /**
     * The order matters here. The stops must exist before the drawables read their colors, and
     * mBackground must exist before setColor calls updateBackground, which casts and repaints it.
     */
    private void initialize() {
        int startColor = 0xff000000;
        int endColor = 0xffffffff;
        setColorRange(startColor, endColor);
        
        initializeDrawable();
        setColor(0xff000000);
    }
    
    /**
     * One gradient stop: a color and its normalized position along the track.
     */
    private class ColorInfo {
        int m_color;
        double m_position;
    }
    
    /**
     * Track width in pixels, used as the gradient's end x. It stays 0 until the first onLayout.
     */
    private int mSliderWidth = 0;
    private Drawable mBackground;
    private Drawable mForeground;
    private Drawable mWidgetBackground;
    
    /**
     * Stacks the drawables bottom to top: a transparent base, the gradient track, and a
     * transparent clipped overlay. The stack is installed as the SeekBar's progress drawable.
     */
    private void initializeDrawable()
    {
        initializewidgetbackground();
        initializebackground();
        initializeforeground();
        initializeThumb();
        
        Drawable[] ld = new Drawable[3];
        ld[0] = mWidgetBackground;
        ld[1] = mBackground;
        ld[2] = mForeground;

        LayerDrawable  progressdrawable = new LayerDrawable(ld); 
        setProgressDrawable(progressdrawable);
    }
    
    private void initializebackground()
    {
        // RoundRectShape takes eight radii as x/y pairs for the top-left, top-right, bottom-right
        // and bottom-left corners. Here all four corners are rounded by 5.
        float[] backgroundradius = {5,5,5,5,5,5,5,5};
        ShapeDrawable background = generateShape(backgroundradius);

        int[] backgroundcolors = new int[2];
        backgroundcolors[0] = m_colors.get(0).m_color;
        backgroundcolors[1] = m_colors.get(m_colors.size()-1).m_color;
        
        float[] positions = new float[2];
        positions[0] = (float) eStart;
        positions[1] = (float) eEnd;
      
        // Uses a fixed 200-pixel span until updateBackground, called from setColor and onLayout,
        // replaces the shader with one sized to the track.
        Shader lg = new LinearGradient(0, 0 ,200 , 0, backgroundcolors, positions, Shader.TileMode.MIRROR);
        
        Paint p = background.getPaint();
        p.setShader(lg);
        mBackground = background; 
    }
    
    private void initializeforeground()
    {
        // Only the left corners are rounded, matching the left edge the ClipDrawable keeps.
        float[] foregroundradius = {5,5,0,0,0,0,5,5};
        ShapeDrawable background = generateShape(foregroundradius);
        
        Paint p = background.getPaint();
        // Fully transparent paint, so the clipped overlay does not cover the gradient beneath it.
        p.setARGB(0, 0, 0, 0);

        // A ClipDrawable shows a horizontal share of its child that grows from the left with its
        // drawable level.
        ClipDrawable foreground = 
                new ClipDrawable(background, Gravity.LEFT,ClipDrawable.HORIZONTAL);
        
        mForeground = foreground;
    }
    
    private void initializewidgetbackground()
    {
        // All radii are zero, giving square corners on the base layer.
        float[] widgetbackgroundradius = {0,0,0,0,0,0,0,0};
        ShapeDrawable background = generateShape(widgetbackgroundradius);
        
        Paint p = background.getPaint();
        
        //write any color you want here
        p.setARGB(0, 0, 0, 0);
        
        mWidgetBackground = background;
    }
    
    private void initializeThumb()
    {
        setThumb(this.getContext()
                .getResources().getDrawable(R.drawable.seek_thumb_normal));
        // The thumb offset is 10 dp converted to pixels through MeasureHelper.
        setThumbOffset((int)MeasureHelper.dpToPixel(10));
    }
    
    /**
     * Rebuilds the track shader from the current stops or color across mSliderWidth, and installs
     * it on the gradient layer's paint.
     */
    private void updateBackground()
    {
        int [] backgroundcolors;
        float [] positions;
        Shader  lg;
        
        if(this.m_componentType == ColorSliderType.kHSL_H)
        {
            // hue sampled every 4 degrees, plus a closing stop
            int domain = 91;
            // 90 sampled hues at 4-degree steps cover 0..356. The final slot holds the closing
            // stop, for 91 entries in total.
            backgroundcolors = new int[domain];
            float[] hsl = new float[3];
            hsl[0] = 0.0f;//H
            hsl[1] = 0.0f;//S
            hsl[2] = 0.0f;//L
            int color = m_color;
            ColorUtil.RGBToHSL(Color.red(color),
                                Color.green(color),
                                Color.blue(color),
                                hsl);
            
            for(int i=0;i<domain-1;++i)
            {
                // Only the hue changes between samples. Saturation and lightness stay those of
                // m_color, so the strip previews hues at the current shade.
                hsl[0] = i * 4;
                color = ColorUtil.HSLToColor(hsl);
                backgroundcolors[i] = Color.argb(255,
                                                Color.red(color),
                                                Color.green(color),
                                                Color.blue(color));
            }
            
            // the last one color during displaying is hsl(0.0f, s, l)
            hsl[0] = 0.0f;
            color = ColorUtil.HSLToColor(hsl);
            backgroundcolors[domain-1] = Color.argb(255, Color.red(color), 
                                                         Color.green(color),
                                                         Color.blue(color));
            
            positions = new float[domain];
            for (int i=0;i<domain;++i) {
                // Stops are evenly spaced at i/90. For example, stop 45 sits at 0.5 and carries
                // hue 180.
                positions[i] = (float)i * 1.0f/(float)(domain-1);
            }
            
            lg = new LinearGradient(0, 0 ,
                    mSliderWidth , 0,
                    backgroundcolors, positions, Shader.TileMode.MIRROR);
        }
        else
        {
            // For the other types, the track is a plain two-stop gradient between the end stops
            // built by updateColorRange.
            backgroundcolors = new int[2];
            backgroundcolors[0] = m_colors.get(0).m_color;
            backgroundcolors[1] = m_colors.get(m_colors.size()-1).m_color;
            
            positions = new float[2];
            positions[0] = (float) eStart;
            positions[1] = (float) eEnd;
            
            lg = new LinearGradient(0, 0 ,
                    mSliderWidth , 0,
                    backgroundcolors, positions, Shader.TileMode.MIRROR);
        }
        
                
        // The cast relies on initializebackground having stored a ShapeDrawable in mBackground.
        Paint p = ((ShapeDrawable)mBackground).getPaint();
        p.setShader(lg);
    }
    
    /**
     * Records the new width and rebuilds the gradient before the SeekBar lays out, so the colors
     * span the actual track instead of the earlier placeholder width.
     */
    @Override
    protected void onLayout(boolean changed, 
            int left, int top, int 
            right, int bottom)
    {
        mSliderWidth = right - left;
        updateBackground();
        
        super.onLayout(changed, left, top, right, bottom);
    }
    
    /**
     * Wraps a RoundRectShape with the given eight corner radii and no inner cutout in a
     * ShapeDrawable, whose paint callers then set.
     */
    private ShapeDrawable generateShape(float[] radius)
    {
        float[] backgroundradius = radius;
        RoundRectShape backgroundshape = new RoundRectShape(backgroundradius, null, null);
        
        ShapeDrawable background = new ShapeDrawable(backgroundshape);
        return background;
    }
    
}
