package com.evrinex.formIt.util;

import com.squareup.otto.Bus;

/**
 * Class in charge of providing an Static implementation of the Bus class from Square's otto.
 */
public final class BusProvider
{
    /**
     * This is one shared Bus, and posters and subscribers must use this instance to reach each
     * other.
     */
    private static final Bus bus = new Bus();

    public static Bus getInstance()
    {
        return bus;
    }
}
