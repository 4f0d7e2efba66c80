/*
 * Decides how links clicked in a WebView are handled. "sebc-" URLs go to the hosting activity,
 * mailto and LinkedIn links go to other apps, and every other URL loads in the view itself.
 */
package com.lanreno.universal.template.views.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanreno.universal.template.activities.ParentActivity;

public class SebcWebViewClient extends WebViewClient { 

	/**
	 * Used both to start outside activities and, for "sebc-" links, cast to ParentActivity.
	 */
	private Context context;
	
	public SebcWebViewClient(Context con) {
		context = con;
	}
	
    @Override  
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    
    	Uri oURI = Uri.parse(url);
    	
    	// Matches URLs whose scheme starts with "sebc-". The context must be a ParentActivity or
    	// this cast throws.
    	if(url.startsWith("sebc-")) {
			((ParentActivity)context).openUri(oURI);
    	} else if (url.startsWith("mailto:")) {
			// Sends the whole mailto Uri through ACTION_SENDTO, shown in a chooser titled for
			// email apps.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, oURI);
	        context.startActivity(Intent.createChooser(emailIntent, "Send Email Using:"));
	        return true;
    	} else if (url.indexOf("linkedin.com") >= 0) {    		
    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, oURI);
    		context.startActivity(browserIntent);
    	} else {    		
    		// The default implementation returns false, so the WebView loads the URL itself.
    		return super.shouldOverrideUrlLoading(view, url);
    	} 
        // Returning true tells the WebView that the link was handled and it should not load the
        // URL.
        return true;  
    }  
    
}
