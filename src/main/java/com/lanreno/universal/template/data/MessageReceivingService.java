package com.lanreno.universal.template.data;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.lanreno.universal.template.activities.ParentActivity;

import java.util.HashSet;
import java.util.Set;

import push.PushMessaging;

/**
 * Keeps this device registered for push messages, with its token as "registration_token" in the
 * "app_tokens" preferences (savedValues). Started with "doSubscribe", it subscribes the topics in
 * "subscriptions" and unsubscribes those in "unsubscriptions", both sets of topic ARNs. A delivered
 * message ("message", and "item_id" when it is about an item) opens ParentActivity, which shows it.
 */
public class MessageReceivingService extends Service {

	public static SharedPreferences savedValues;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		savedValues = getSharedPreferences("app_tokens", MODE_PRIVATE);
		String token = PushMessaging.register(this);
		savedValues.edit().putString("registration_token", token).commit();

		if (intent != null && intent.getBooleanExtra("doSubscribe", false)) {
			Set<String> none = new HashSet<String>();
			for (String arn : savedValues.getStringSet("subscriptions", none)) {
				PushMessaging.subscribe(token, arn);
			}
			for (String arn : savedValues.getStringSet("unsubscriptions", none)) {
				PushMessaging.unsubscribe(token, arn);
			}
		}

		if (intent != null && intent.getStringExtra("message") != null) {
			Intent open = new Intent(this, ParentActivity.class);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			open.putExtras(intent.getExtras());
			startActivity(open);
		}
		return START_NOT_STICKY;
	}
}
