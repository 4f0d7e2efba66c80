/*
 * Part of the device stand-in: broadcast receivers as a phone calls them. Robolectric hands a
 * receiver that an activity registered the activity's inner context; a phone hands it the activity
 * itself.
 */
package device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class Receivers extends ShadowContextImpl {
    @RealObject
    private Context context;
    private final Map<BroadcastReceiver, BroadcastReceiver> registered = new HashMap<BroadcastReceiver, BroadcastReceiver>();

    @Implementation
    @Override
    protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter) {
        BroadcastReceiver toOuter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context inner, Intent intent) {
                receiver.onReceive(Device.activityOf(context), intent);
            }
        };
        registered.put(receiver, toOuter);
        return super.registerReceiver(toOuter, filter);
    }

    @Implementation
    @Override
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastReceiver toOuter = registered.remove(receiver);
        super.unregisterReceiver(toOuter != null ? toOuter : receiver);
    }
}
