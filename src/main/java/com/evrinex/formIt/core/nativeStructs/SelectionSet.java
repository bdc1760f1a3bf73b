/*
 * Image-selection state that starts with no image selected and an id of -1.
 */
package com.evrinex.formIt.core.nativeStructs;

public class SelectionSet
{
    public boolean mIsImageSelected = false;
    public int mSelectedImageId = -1;

}
