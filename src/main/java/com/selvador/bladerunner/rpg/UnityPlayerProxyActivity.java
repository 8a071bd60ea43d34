/*
 * Forwards a launch to UnityPlayerActivity: onCreate builds an Intent for it, copies over any
 * extras from the launching intent, starts it and then finishes itself. Each Intent call goes
 * through a static wrapper that first writes a debug log line naming the wrapped call, then checks
 * for a null intent before delegating.
 */
package com.selvador.bladerunner.rpg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayerProxyActivity extends Activity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// The warning is logged on every creation, before super.onCreate, to flag the deprecated
		// manifest entry.
		Log.w("Unity", "UnityPlayerNativeActivity has been deprecated, please update your AndroidManifest to use UnityPlayerActivity instead");

		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, UnityPlayerActivity.class);
		// NO_ANIMATION suppresses the transition animation when the game activity opens.
		safeAddFlags(intent, Intent.FLAG_ACTIVITY_NO_ANIMATION);

		Bundle extras = safeGetExtras(getIntent());
		// getExtras returns null when the launching intent carries no extras, and in that case the
		// new intent is sent without any.
		if (extras != null)
		{
			safePutExtras(intent, extras);
		}

		// Starts UnityPlayerActivity and finishes, so back from the game leaves the app.
		safeStartActivity(this, intent);
		finish();
	}

	// Logged wrappers that tolerate a null intent instead of throwing.
	public static Intent safeAddFlags(Intent intent, int flags)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->addFlags(I)Landroid/content/Intent;");
		if (intent == null)
		{
			return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
		}
		return intent.addFlags(flags);
	}

	public static Bundle safeGetExtras(Intent intent)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->getExtras()Landroid/os/Bundle;");
		if (intent == null)
		{
			return (Bundle) DexBridge.generateEmptyObject("Landroid/os/Bundle;");
		}
		return intent.getExtras();
	}

	public static Intent safePutExtras(Intent intent, Bundle extras)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->putExtras(Landroid/os/Bundle;)Landroid/content/Intent;");
		if (intent == null)
		{
			return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
		}
		return intent.putExtras(extras);
	}

	public static void safeStartActivity(UnityPlayerProxyActivity activity, Intent intent)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/selvador/bladerunner/rpg/UnityPlayerProxyActivity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null)
		{
			// With a null intent nothing is started, but onCreate still calls finish afterwards.
			return;
		}
		activity.startActivity(intent);
	}
}
