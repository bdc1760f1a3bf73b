/*
 * Checks the what's-new screen: its two links start ACTION_VIEW intents for their pages, and the
 * close row finishes the activity.
 */
package com.evrinex.formIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {

    @Test
    public void buttonOpensWhatsNewPageAndCloseFinishes() {
        WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();

        // Robolectric records each started intent, so getNextStartedActivity returns the pages in
        // the order the clicks asked to view them.
        activity.findViewById(R.id.whats_new_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://product.example/?loc=freeorpaid#section2", intent.getDataString());

        activity.findViewById(R.id.txt_deskbr1).performClick();
        assertEquals("http://product.example/blog/pro_update/", shadowOf(activity).getNextStartedActivity().getDataString());

        // Clicking the close row is enough to finish the activity.
        activity.findViewById(R.id.closecheck_layout).performClick();
        assertTrue(activity.isFinishing());
    }
}
