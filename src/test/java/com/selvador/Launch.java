package com.selvador;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does: the manifest's Application, then its launcher activity, with the
 * link in -Dlink as a VIEW intent. Left out of the test run; README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GPActivity.class);
        String link = System.getProperty("link");
        if (link == null) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        ActivityController<GPActivity> game = Robolectric.buildActivity(GPActivity.class, intent)
                .create().start().resume();
        // What the game does once loaded: it names the object that takes the links.
        UnityDeepLinkHandler.setDeepLinkReceiver("DeepLinkReceiver", "OnDeepLink");
        game.pause().stop();
    }
}
