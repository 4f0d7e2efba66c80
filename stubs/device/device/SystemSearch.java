/*
 * Part of the device stand-in: the system's search box. When an activity asks for a search, the
 * device shows a box for the query; "Go" sends it, as ACTION_SEARCH with the query, to the activity
 * that the asking activity names as its default searchable.
 */
package device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.EditText;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SearchManager.class)
public class SystemSearch {

    @Implementation
    protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
            Bundle appSearchData, boolean globalSearch) throws PackageManager.NameNotFoundException {
        final Activity activity = Device.top();
        ActivityInfo info = activity.getPackageManager().getActivityInfo(launchActivity, PackageManager.GET_META_DATA);
        final ComponentName searchable = new ComponentName(activity, info.metaData.getString("android.app.default_searchable"));
        final EditText query = new EditText(activity);
        query.setHint("Search");
        query.setText(initialQuery);
        new AlertDialog.Builder(activity)
                .setView(query)
                .setPositiveButton("Go", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_SEARCH).setComponent(searchable)
                                .putExtra(SearchManager.QUERY, query.getText().toString()));
                    }
                })
                .show();
    }
}
