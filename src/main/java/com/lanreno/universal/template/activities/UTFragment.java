package com.lanreno.universal.template.activities;

import android.app.Fragment;
import android.content.Context;

/**
 * Base of every screen that ParentActivity switches to. Its title is what the action bar shows
 * while the screen is in front; screens without one of their own show none.
 */
public class UTFragment extends Fragment {

    public UTFragment() {
    }

    public String getTitle(Context context) {
        return null;
    }

    public String getTitle() {
        return getTitle(getActivity());
    }
}
