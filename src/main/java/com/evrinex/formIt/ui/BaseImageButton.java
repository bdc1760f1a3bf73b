/*
 * ImageButton subclass whose only addition is a constructor taking a context.
 */
package com.evrinex.formIt.ui;

import android.content.Context;
import android.widget.ImageButton;

public class BaseImageButton extends ImageButton
{
    public BaseImageButton( Context context )
    {
        super( context );

    }

}
