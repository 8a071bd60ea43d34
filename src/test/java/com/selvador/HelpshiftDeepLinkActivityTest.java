/*
 * Checks that HelpshiftDeepLinkActivity finishes for every link. An "faq/<id>" link starts
 * Helpshift's ParentActivity with questionPublishId set, and a "section/<id>" link, in any case,
 * starts it with sectionPublishId set. A link without an id, or of another kind, starts nothing.
 * Helpshift is installed before any link is opened. open() launches the activity, drains
 * Helpshift's worker thread and then the main looper, and returns the started intent or null.
 */
package com.selvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import com.helpshift.Core;
import com.helpshift.support.Support;
import com.helpshift.support.activities.ParentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpshiftDeepLinkActivityTest {
    @Test
    public void faqAndSectionLinksOpenHelpshiftAndTheActivityAlwaysFinishes() throws Exception {
        // The game's part: it installs Helpshift before any link comes. Placeholder keys; no server is asked.
        Core.init(Support.getInstance());
        // Install must come before any link, since the activity hands its work to Helpshift.
        Core.install(RuntimeEnvironment.getApplication(), "placeholder-api-key", "placeholder.helpshift.com",
                "placeholder_platform_20261217000000000-0123456789abcde");
        Intent faq = open("com.selvador://helpshift/faq/12");
        assertEquals(ParentActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("12", faq.getStringExtra("questionPublishId"));
        // Opening the FAQ screen shows the toolbar; with no FAQ data it shows the invalid-id error
        // in a snackbar.
        Activity screen = Robolectric.buildActivity(ParentActivity.class, faq).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.findViewById(com.helpshift.R.id.toolbar));
        // No Helpshift server serves FAQs here, so the screen says it found none with that id.
        TextView message = screen.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(screen.getString(com.helpshift.R.string.hs__invalid_faq_publish_id_error), message.getText());
        // "SECTION" in upper case is accepted, and segments after the id are ignored.
        assertEquals("3", open("com.selvador://helpshift/SECTION/3/extra").getStringExtra("sectionPublishId"));
        // null means no activity was started: a link without an id, or of an unknown kind, opens
        // nothing.
        assertNull(open("com.selvador://helpshift/faq"));
        assertNull(open("com.selvador://helpshift/other/12"));
    }

    private static Intent open(String link) {
        HelpshiftDeepLinkActivity activity = Robolectric.buildActivity(HelpshiftDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // Helpshift hands each call to its own thread, which then posts to the main thread
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("com.helpshift.api.runner")) {
                // The worker thread must be drained before the main looper, because its work posts
                // to the main thread.
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing is checked for every link, including those that start nothing.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }
}
