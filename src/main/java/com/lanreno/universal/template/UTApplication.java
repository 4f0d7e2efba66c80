/*
 * Runs once at app start to set up process-wide state: it gives MessageReceivingService its
 * private "app_tokens" preferences and starts Flurry analytics only when a FLURRY_KEY string
 * resource exists.
 */
package com.lanreno.universal.template;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import com.lanreno.universal.template.data.MessageReceivingService;
import com.flurry.android.FlurryAgent;

public class UTApplication extends Application {

	@Override
	public void onCreate() {

		super.onCreate();

		MessageReceivingService.savedValues = getSharedPreferences("app_tokens", MODE_PRIVATE);

		Resources res = getResources();
		int flurryKeyId = res.getIdentifier("FLURRY_KEY", "string", getPackageName());
		// getIdentifier returns 0 when the resource name is absent, so builds without a key skip
		// analytics.
		if (flurryKeyId > 0) {

			String key = res.getString(flurryKeyId);
			if (key != null) {
				Log.e("UTA", "Flurry Key found");
				new FlurryAgent.Builder().withLogEnabled(true).build(this, key);
			}
		}
	}
}
