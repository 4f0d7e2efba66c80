/*
 * Part of the device stand-in: the back key as a phone's framework handles it. Robolectric's own
 * activity shadow finishes the activity at once; here, as on a phone, the back stack of the
 * activity's fragments is popped first.
 */
package device;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class BackKey extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = activity.getFragmentManager();
        if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) {
            activity.finish();
        }
    }
}
