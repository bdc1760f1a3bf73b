/*
 * Pairs a handle bitmap and an id with a position held in a Point that is stored by reference.
 * Coordinate reads and writes go straight to that object, and the size always comes from the
 * bitmap.
 */
package com.evrinex.formIt.ui.panel.material_palette.edit.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * One corner handle of the crop rectangle: its bitmap and the point where the bitmap's top-left
 * origin is drawn. The point is the one CropRectangleView keeps in its points array, so moving the
 * corner moves that point too.
 */
public class Corner {

    private final int id;
    private final Bitmap bitmap;
    private final Point point;

    public Corner(Context context, int id, Bitmap bitmap, Point point) {
        this.id = id;
        this.bitmap = bitmap;
        this.point = point;
    }

    public int getID() {
        return id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The bitmap is read on every call, so a null bitmap makes the size getters throw
     * NullPointerException.
     */
    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public int getX() {
        return point.x;
    }

    public int getY() {
        return point.y;
    }

    public void setX(int x) {
        point.x = x;
    }

    public void setY(int y) {
        point.y = y;
    }
}
