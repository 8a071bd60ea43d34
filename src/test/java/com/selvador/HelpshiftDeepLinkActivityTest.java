package com.selvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.helpshift.support.SupportInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpshiftDeepLinkActivityTest {
    @Test
    public void faqAndSectionLinksOpenHelpshiftAndTheActivityAlwaysFinishes() {
        // The host's part: the game installs Helpshift before any link comes. Its install takes only a
        // Helpshift server's domain, so just the local set-up that the FAQ screens read is done here.
        ReflectionHelpers.callStaticMethod(SupportInternal.class, "initialize",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
        assertEquals("12", open("com.selvador://helpshift/faq/12").getStringExtra("questionPublishId"));
        assertEquals("3", open("com.selvador://helpshift/SECTION/3/extra").getStringExtra("sectionPublishId"));
        assertNull(open("com.selvador://helpshift/faq"));
        assertNull(open("com.selvador://helpshift/other/12"));
    }

    private static Intent open(String link) {
        HelpshiftDeepLinkActivity activity = Robolectric.buildActivity(HelpshiftDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }
}
