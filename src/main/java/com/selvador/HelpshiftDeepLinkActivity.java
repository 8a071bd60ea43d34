/*
 * Opens an FAQ screen from a deep link and then closes itself. The first path segment picks the
 * screen and the second is passed to it as its id.
 */
package com.selvador;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.helpshift.support.Support;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.List;

public class HelpshiftDeepLinkActivity extends Activity
{
    static final String TAG = "Next/HelpshiftDeepLinkActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent  intent = getIntent();
        Uri data = safedk_Intent_getData_2ebe776b675128f3fe522db50182bab5(intent);
        List<String> params = data.getPathSegments();
        // Fewer than two segments, or a first segment other than faq or section (case ignored),
        // shows nothing. Example: the path /FAQ/42 gives segments [FAQ, 42], so showSingleFAQ is
        // called with 42.
        if(params.size()>=2)
        {
            if(params.get(0).compareToIgnoreCase("faq")==0)
            {
                Support.showSingleFAQ(this, params.get(1));
            }
            else if(params.get(0).compareToIgnoreCase("section")==0)
            {
                Support.showFAQSection(this, params.get(1));
            }
        }
        // finish runs after every branch, so this activity shows no screen of its own.
        this.finish();
    }

    /**
     * For a null intent, returns an empty Uri object from DexBridge instead of throwing.
     */
    public static Uri safedk_Intent_getData_2ebe776b675128f3fe522db50182bab5(Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->getData()Landroid/net/Uri;");
        if (intent == null) {
            return (Uri) DexBridge.generateEmptyObject("Landroid/net/Uri;");
        }
        return intent.getData();
    }
}
