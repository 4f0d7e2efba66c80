/*
 * Stand-in for the platform's push messaging (a device service, with its topics named by ARN). It
 * hands the registering service a token, keeps each token's topic subscriptions, and delivers a
 * message by starting the service that registered, with the message's data as extras.
 */
package push;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PushMessaging {
    private static String token;
    private static ComponentName receiver;
    private static final Map<String, Set<String>> topics = new HashMap<String, Set<String>>();

    public static synchronized String register(Service service) {
        receiver = new ComponentName(service, service.getClass());
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public static synchronized void subscribe(String token, String topicArn) {
        subscriptions(token).add(topicArn);
    }

    public static synchronized void unsubscribe(String token, String topicArn) {
        subscriptions(token).remove(topicArn);
    }

    public static synchronized Set<String> subscriptions(String token) {
        if (!topics.containsKey(token)) {
            topics.put(token, new HashSet<String>());
        }
        return topics.get(token);
    }

    public static synchronized void deliver(Context context, Bundle data) {
        context.startService(new Intent().setComponent(receiver).putExtras(data));
    }
}
