package com.evrinex.formIt.util;

import android.content.Context;
import android.widget.Toast;

/**
 * An exception whose message we want to directly forward to the user as a Toast. Use a
 * user friendly {@link #getMessage()} when creating this exception, obviously
 */
public class SimpleMessageException extends Exception {

    public SimpleMessageException() {
        super();
    }

    public SimpleMessageException(final String detailMessage) {
        super(detailMessage);
    }

    public SimpleMessageException(final Throwable throwable) {
        super(throwable);
    }

    public SimpleMessageException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Must be called on a thread that can show a Toast. With the no-argument constructor the
     * message is null. With only a Throwable it is that throwable's toString().
     */
    public void showMessageAsToast(final Context aContext) {
        Toast.makeText(aContext, getMessage(), Toast.LENGTH_LONG).show();
    }

}
