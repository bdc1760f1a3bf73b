package com.cyvatro.sketchbook.coloreditor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.cyvatro.sketchbook.colormanager.ColorManager;
import com.cyvatro.sketchbook.widgets.ColorSlider;
import com.cyvatro.sketchbook.widgets.ColorSlider.ColorSliderType;

import java.util.ArrayList;
import java.util.List;

/**
 * The color editor: a swatch of the current color above one of two panels of sliders, HSL (panel
 * 0) or RGB (panel 1). It shows ColorManager's color; moving a slider changes that color, keeping
 * its alpha, and every change is reported to the listeners. There is one editor per process.
 */
public class ColorEditor extends LinearLayout implements ColorManager.OnColorUpdatedListener {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static ColorEditor sInstance;

    private final List<OnColorChangedListener> mListeners = new ArrayList<OnColorChangedListener>();
    private final View mSwatch;
    private final LinearLayout[] mPanels = new LinearLayout[2];
    private final ColorSlider mH;
    private final ColorSlider mS;
    private final ColorSlider mL;
    private final ColorSlider mR;
    private final ColorSlider mG;
    private final ColorSlider mB;
    private boolean mShowingColor;

    public static ColorEditor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ColorEditor(context);
        }
        if (sInstance.getParent() != null) {
            ((ViewGroup) sInstance.getParent()).removeView(sInstance);
        }
        return sInstance;
    }

    private ColorEditor(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        mSwatch = new View(context);
        addView(mSwatch, new LayoutParams(LayoutParams.MATCH_PARENT, padding * 4));
        mH = new ColorSlider(context, ColorSliderType.kHSL_H);
        mS = new ColorSlider(context, ColorSliderType.kHSL_S);
        mL = new ColorSlider(context, ColorSliderType.kHSL_L);
        mR = new ColorSlider(context, ColorSliderType.kRGB_R);
        mG = new ColorSlider(context, ColorSliderType.kRGB_G);
        mB = new ColorSlider(context, ColorSliderType.kRGB_B);
        mPanels[0] = addPanel(context, mH, mS, mL);
        mPanels[1] = addPanel(context, mR, mG, mB);
        ColorManager manager = ColorManager.getColorManager();
        manager.addOnColorUpdatedListener(this);
        showColor(manager.getColor());
        switchPanel(1);
    }

    private LinearLayout addPanel(Context context, ColorSlider... sliders) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        for (final ColorSlider slider : sliders) {
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A slider moved by the person, not by showColor: its colour becomes current.
                    if (!mShowingColor) {
                        int alpha = ColorManager.getColorManager().getColor() & 0xFF000000;
                        ColorManager.getColorManager().updateColor(alpha | (slider.getColor() & 0x00FFFFFF));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            panel.addView(slider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return panel;
    }

    /**
     * Shows panel 0 (HSL) or panel 1 (RGB).
     */
    public void switchPanel(int panel) {
        mPanels[0].setVisibility(panel == 0 ? VISIBLE : GONE);
        mPanels[1].setVisibility(panel == 1 ? VISIBLE : GONE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListeners.add(listener);
    }

    public void removeOnColorChangedListener(OnColorChangedListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onColorUpdated(int color) {
        showColor(color);
        for (OnColorChangedListener listener : new ArrayList<OnColorChangedListener>(mListeners)) {
            listener.onColorChanged(color);
        }
    }

    private void showColor(int color) {
        mShowingColor = true;
        mSwatch.setBackgroundColor(color);
        int opaque = color | 0xFF000000;
        mR.setColor(opaque);
        mG.setColor(opaque);
        mB.setColor(opaque);
        float[] hsl = new float[3];
        ColorUtil.RGBToHSL(ColorUtil.red(color), ColorUtil.green(color), ColorUtil.blue(color), hsl);
        int h = Math.round(hsl[0]);
        int s = Math.round(hsl[1]);
        int l = Math.round(hsl[2]);
        mH.setH(h, s, l);
        mS.setS(h, s, l);
        mL.setL(h, s, l);
        mShowingColor = false;
    }
}
