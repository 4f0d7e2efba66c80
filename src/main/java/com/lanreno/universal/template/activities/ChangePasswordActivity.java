/*
 * Lets the logged-in user set a new password through a form built entirely in code: a scroll view
 * holding two masked fields and a submit button. onCreateView builds the root view and calls
 * layoutExplicit, which creates the controls and routes taps to onClick. onClick checks the
 * entries locally, reads the stored credentials from the "user" preferences and posts the change
 * to a remote API on a worker thread. When the reply has no "error" key, it stores the new
 * password and switches to the home screen. User-facing failures go through three Handler fields,
 * each of which builds and shows a one-message dialog.
 */
package com.lanreno.universal.template.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanreno.universal.template.R;
import com.lanreno.universal.template.data.SynchronizerService;
import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONObjectException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Only the submit button registers this fragment as its click listener, so onClick always means
 * "submit".
 */
public class ChangePasswordActivity extends UTFragment implements View.OnClickListener{

    /**
     * Created in layoutExplicit, so these are null until onCreateView has run.
     */
    private EditText newPwd, repPwd;
    private Button submitButton;
    /**
     * rl is the only child of sv and holds every control; sv is the view returned to the host.
     */
    private RelativeLayout rl;
    private ScrollView sv;


    /**
     * Returns a fragment with no arguments set; all views are built later in onCreateView.
     */
    public static ChangePasswordActivity newInstance(String layoutId) {

        ChangePasswordActivity fragment = new ChangePasswordActivity();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        sv = new ScrollView(getActivity());
        sv.setId(R.id.Root_View);

        rl = new RelativeLayout(getActivity());
        sv.addView(rl);

        // Adding rl to the ScrollView gives it default layout params, so getLayoutParams is
        // non-null here and both sizes can be set to match the parent.
        ViewGroup.LayoutParams lParams = rl.getLayoutParams();
        lParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        rl.setLayoutParams(lParams);

        // Some app packages get a custom background image.
        String bgURL = "";

        // Only one specific package gets a remote background image; for every other package bgURL
        // stays empty and the block below is skipped.
        if (getActivity().getPackageName().equals("com.lanreno.fidtern")) {

            bgURL = "https://assets.example/client-int/2018/assets/LoginBackground-Android-Long.png";
        }

        if (!"".equals(bgURL)) {

            // rl has had no layout pass yet, so rl.getWidth() passes 0 here; the result is cast to
            // BitmapDrawable so its gravity can be set.
            BitmapDrawable bgDrawable = (BitmapDrawable) SynchronizerService.getDrawable(bgURL, rl.getWidth(), getActivity());
            if (bgDrawable != null) {

                // Draws the image at the top, centred horizontally, instead of stretching it over
                // the whole view.
                bgDrawable.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                rl.setBackgroundDrawable(bgDrawable);
            }
        }

        // Must run after rl exists, because every control is added to it.
        layoutExplicit();

        getActivity().getActionBar().hide();

        return sv;
    }

    /**
     * Checks run in order, equality first and then length, so the mismatch dialog wins even when
     * both entries are short: "abc"/"abd" gives the mismatch dialog, "abc"/"abc" gives the length
     * dialog, and "abcdef" twice goes on to the request.
     */
    @Override
    public void onClick(View v) {
        String newP = newPwd.getText().toString();
        String repP = repPwd.getText().toString();
        if (!newP.equals(repP)) {
            notmatchHandler.sendMessage(notmatchHandler.obtainMessage());
            return;
        }

        if (newP.length() < 6) {
            lengthHandler.sendMessage(lengthHandler.obtainMessage());
            return;
        }
        // Old password and user name come from the "user" preferences; when a value is missing it
        // defaults to an empty string and is still put in the URL.
        final SharedPreferences user = getActivity().getSharedPreferences(
                "user", Context.MODE_PRIVATE);
        String oldPwd = user.getString("user_logged_pwd", "");
        String username = user.getString("user_logged_name", "");

        Resources res = getResources();
        // Each id is 0 when that string resource is not defined in the package.
        int appSlug = res.getIdentifier("APP_SLUG", "string", getActivity().getPackageName());
        int apiClient = res.getIdentifier("API_CLIENT_ID", "string", getActivity().getPackageName());
        int apiPassword = res.getIdentifier("API_CLIENT_PW", "string", getActivity().getPackageName());

        // Name, old password and new password are URI-encoded path segments, so a space or '/'
        // cannot split the path; for example "a b/c" becomes "a%20b%2Fc".
        final String URL = "https://"+res.getString(appSlug) + ".app.example/api/1.2/changepasswordforname/"+Uri.encode(username)+
                "/oldpassword/"+Uri.encode(oldPwd)+"/newpassword/"+Uri.encode(newP);
        String UserName = res.getString(apiClient);
        String Password = res.getString(apiPassword);

        // The request is only sent when both API credential resources were found; otherwise the
        // click ends here with no dialog.
        if (apiClient > 0 && apiPassword > 0) {

            // Network I/O has to stay off the main thread on Android, so the request runs on this
            // thread and reports back through the Handlers or the host activity.
            new Thread() {

                public void run() {

                    StringBuilder builder = new StringBuilder();
                    HttpClient client = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(URL);
                    // http header
                    String basic = "Basic "+ Base64.encodeToString((res.getString(apiClient)+":"+res.getString(apiPassword)).getBytes(), Base64.NO_WRAP);

                    httpPost.setHeader("Authorization", basic);

                    try {

                        List nameValuePairs = new ArrayList(2);
                        // A single timestamp feeds both fields, so they agree: code is the epoch
                        // milliseconds as decimal text, and hash is the hex MD5 of that same
                        // number followed by a fixed suffix.
                        Date time = new Date();
                        nameValuePairs.add(new BasicNameValuePair("code", "" + time.getTime()));
                        nameValuePairs.add(new BasicNameValuePair("hash", new String(Hex.encodeHex(DigestUtils.md5(time.getTime() + "YOUR_SALT_HERE")))));
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        HttpResponse response = client.execute(httpPost);
                        StatusLine statusLine = response.getStatusLine();
                        int statusCode = statusLine.getStatusCode();

                        HttpEntity entity = response.getEntity();
                        Header contentHeader = response.getFirstHeader("Content-Type");

                        // Reads the whole body into builder line by line; line breaks are dropped,
                        // which does not affect JSON parsing.
                        InputStream inputStream = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                inputStream));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                    } catch (ClientProtocolException e) {
                        // On any transport or read failure, the thread logs the exception and ends
                        // without showing the user anything.
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // GET THE OUTPUT BACK
                    if (builder.length() > 0) {

                        Log.e("CPA", "Output? " + builder.toString());
                        // Success means the top-level object has no "error" key or maps it to
                        // null; any other value fails, so even "error": false shows the error
                        // dialog.
                        try {
                            Map<String, Object> nodeOut = JSON.std.mapFrom(builder.toString());
                            Object err = nodeOut.get("error");
                            if (err == null) {
                                Log.e("CPA", "Changed pwd OK! " + nodeOut);
                                //here we need to update user data
                                SharedPreferences.Editor edit = user.edit();
                                // Keeps the stored password in step with the server, so the next
                                // change sends the right old password; commit writes
                                // synchronously.
                                edit.putString("user_logged_pwd", newP);
                                edit.commit();
                                HomescreenAppIconActivity homescreen = new HomescreenAppIconActivity();
                                if (getActivity() != null) // the user may have left the screen meanwhile
                                    ((ParentActivity)getActivity()).switchToFragment(homescreen, true);
                            } else {
                                // Posting to errorHandler lets the dialog be built on that
                                // handler's thread rather than on this worker.
                                errorHandler.sendMessage(errorHandler.obtainMessage());
                            }
                        } catch (JSONObjectException e) {
                            // A body that is not a JSON object is only logged; the user sees no
                            // dialog.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Places the three controls only by top margin, each centred horizontally, with dp values
     * scaled by the adjusted density. At density 2 the fields sit 200 and 300 px from the top and
     * are 400 px wide, and the button sits at 400 px and is 200 px wide.
     */
    private void layoutExplicit() {

        float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

        newPwd = new EditText(getActivity());
        // Each view is added before its params are read, so getLayoutParams returns the
        // RelativeLayout.LayoutParams that addView supplied, and the casts below depend on that.
        rl.addView(newPwd);

        repPwd = new EditText(getActivity());
        rl.addView(repPwd);

        submitButton = new Button(getActivity());
        rl.addView(submitButton);


        rl.setPadding(0, 0, 0, 0);

        RelativeLayout.LayoutParams pwdParams = (RelativeLayout.LayoutParams)newPwd.getLayoutParams();
        pwdParams.topMargin = Math.round(100f*density);
        pwdParams.width = Math.round(200f*density);
        pwdParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        newPwd.setLayoutParams(pwdParams);
        newPwd.setHint("New password");
        // The text class combined with the password variation masks the typed characters.
        newPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        pwdParams = (RelativeLayout.LayoutParams)repPwd.getLayoutParams();
        pwdParams.topMargin = Math.round(150f*density);
        pwdParams.width = Math.round(200f*density);
        pwdParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        repPwd.setLayoutParams(pwdParams);
        repPwd.setHint("Re-enter new password");
        repPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        pwdParams = (RelativeLayout.LayoutParams)submitButton.getLayoutParams();
        pwdParams.topMargin = Math.round(200f*density);
        pwdParams.width = Math.round(100f*density);
        pwdParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        submitButton.setLayoutParams(pwdParams);
        submitButton.setText("Submit");
        submitButton.setOnClickListener(this);
    }


    /**
     * Shows the mismatch dialog. The no-argument Handler constructor binds it to the looper of the
     * thread that constructs the fragment, and the dialog is built there when a message arrives.
     */
    Handler notmatchHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Resources resRef = getResources();

            float density = SynchronizerService.getAdjustedDensity(resRef.getDisplayMetrics());

            // The dialog needs the host activity as its context, and this cast assumes the host is
            // a ParentActivity.
            ParentActivity pA = (ParentActivity) getActivity();
            AlertDialog.Builder b = new AlertDialog.Builder(pA);

            RelativeLayout rlRoot = new RelativeLayout(pA);

            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Puts 30 dp above the message, for example 60 px at density 2.
            rlParams.topMargin = Math.round(30.0f * density);

            TextView tv = new TextView(pA);
            tv.setText("The passwords do not match. Please re-enter.");
            tv.setTypeface(null, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);


            rlRoot.addView(tv, rlParams);

            b.setView(rlRoot);
            // Cancelable, so the back key also dismisses it; the OK button simply cancels it.
            b.setCancelable(true);
            b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();
                }
            });

            AlertDialog ad = b.create();
            ad.show();
        }

    };

    /**
     * Same dialog as notmatchHandler with the length message; it is reached only when the entries
     * match but are shorter than 6 characters.
     */
    Handler lengthHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Resources resRef = getResources();

            float density = SynchronizerService.getAdjustedDensity(resRef.getDisplayMetrics());

            ParentActivity pA = (ParentActivity) getActivity();
            AlertDialog.Builder b = new AlertDialog.Builder(pA);

            RelativeLayout rlRoot = new RelativeLayout(pA);

            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rlParams.topMargin = Math.round(30.0f * density);

            TextView tv = new TextView(pA);
            tv.setText("The password must contain at least 6 characters.");
            tv.setTypeface(null, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);


            rlRoot.addView(tv, rlParams);

            b.setView(rlRoot);
            b.setCancelable(true);
            b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();
                }
            });

            AlertDialog ad = b.create();
            ad.show();
        }

    };

    /**
     * Same dialog again, posted from the worker thread when the server's reply carries a non-null
     * "error" value.
     */
    Handler errorHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Resources resRef = getResources();

            float density = SynchronizerService.getAdjustedDensity(resRef.getDisplayMetrics());

            ParentActivity pA = (ParentActivity) getActivity();
            AlertDialog.Builder b = new AlertDialog.Builder(pA);

            RelativeLayout rlRoot = new RelativeLayout(pA);

            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rlParams.topMargin = Math.round(30.0f * density);

            TextView tv = new TextView(pA);
            tv.setText("Couldn't change the password. Please, choose another one.");
            tv.setTypeface(null, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);


            rlRoot.addView(tv, rlParams);

            b.setView(rlRoot);
            b.setCancelable(true);
            b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();
                }
            });

            AlertDialog ad = b.create();
            // No reference to the dialog is kept, so each message creates and shows a new dialog.
            ad.show();
        }

    };
}
