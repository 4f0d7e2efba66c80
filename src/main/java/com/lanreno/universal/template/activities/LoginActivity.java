/*
 * Shows a login form inside a scrolling container, posts the typed credentials to a web service,
 * and moves to the next screen on success. onResume registers a receiver for the "app.data.loaded"
 * broadcast and calls setupApp, which rebuilds the form only once SynchronizerService returns an
 * App; onPause unregisters it, so rebuilds happen only while the screen is resumed. The login
 * button calls onClick, which sends a POST from a background thread using Basic auth built from
 * string resources. A JSON reply without an "error" key stores the name and password in the "user"
 * preferences and switches the host ParentActivity to the terms screen or the app icon screen,
 * depending on password length. A reply with an "error" key goes to errorHandler, which shows the
 * message dialog.
 */
package com.lanreno.universal.template.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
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
import com.lanreno.universal.template.models.raw.App;
import com.lanreno.universal.template.models.raw.Profile;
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
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the click listener for the login button that layoutExplicit creates.
 */
public class LoginActivity extends UTFragment implements View.OnClickListener {

    /**
     * Container inside the scroll view; setupApp clears and refills it on each call.
     */
    private RelativeLayout rl;
    private ScrollView sv;
    private TextView waitingLabel;
    /**
     * The name field, password field and button are recreated on every layoutExplicit call, so
     * onClick always reads the ones currently shown.
     */
    private EditText nameEdit;
    private EditText pwdEdit;
    private Button loginButton;
    IntentFilter configFilter;

    /**
     * The background login thread cannot build dialogs itself, so it posts an empty message here
     * and handleMessage runs on the thread that created the handler; the message contents are
     * ignored.
     */
    Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            // Scales the 30-unit top margin of the message so it keeps its size across screen
            // densities.
            float density = SynchronizerService.getAdjustedDensity(LoginActivity.this.getResources().getDisplayMetrics());

            // The cast requires the fragment to be hosted by a ParentActivity.
            final ParentActivity act = (ParentActivity) LoginActivity.this.getActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(act);

            RelativeLayout dialogLayout = new RelativeLayout(act);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.topMargin = Math.round(30f * density);
            TextView titleText = new TextView(act);
            titleText.setText("Wrong user name or password!");
            titleText.setTypeface(null, Typeface.BOLD);
            titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            dialogLayout.addView(titleText, params);

            builder.setView(dialogLayout);

            builder.setCancelable(true);

            // The single button only closes the dialog; the form keeps what the user typed.
            builder.setNeutralButton("OK",  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int id) {
                    di.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    /**
     * Runs only between onResume and onPause. setupApp clears the container, so anything typed
     * before the broadcast is lost.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent){
            // app data is available now, rebuild the views
            Log.e(LoginActivity.this.getClass().getSimpleName(), "==== got data.loaded!");
            setupApp();
        }
    };

    public static LoginActivity newInstance(String content) {
        LoginActivity f = new LoginActivity();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        sv = new ScrollView(getActivity());
        sv.setId(R.id.Root_View);

        rl = new RelativeLayout(getActivity());

        sv.addView(rl);

        // The default layout params exist only because of the addView call above; ScrollView
        // supplies them when the child is added.
        ViewGroup.LayoutParams lp = rl.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        rl.setLayoutParams(lp);

        getActivity().getActionBar().hide();

        return sv;

    }

    @Override
    public void onClick(View view) {
        // Only the name is lowercased; the password is sent exactly as typed.
        String name_txt = nameEdit.getText().toString().toLowerCase(); // to match checks in Synchronizer
        final String pwd_txt = pwdEdit.getText().toString();

        // A blank name or password makes the tap do nothing, with no message.
        if (name_txt.length() < 1 || pwd_txt.length() < 1)
            return;

        final Resources r = this.getResources();

        // start a background thread to try to log in
        SharedPreferences feeds_sp = getActivity().getSharedPreferences("app_tokens", Context.MODE_PRIVATE);
        // On API level 10 and above, the preferences are reopened in multi-process mode so values
        // written by another process are read again.
        if (Build.VERSION.SDK_INT > 9)
            feeds_sp = getActivity().getSharedPreferences("app_tokens", Context.MODE_MULTI_PROCESS);

        // If no token has been stored, the string concatenation below puts the text "null" in the
        // path.
        final String registration_id = feeds_sp.getString("registration_token", null); // we need this on the server-side to update the subscription list

        String slug_name = "APP_SLUG";
        // getIdentifier looks up the resource by name at runtime and returns 0 when it does not
        // exist.
        final int resIdSlug = r.getIdentifier(slug_name, "string", getActivity().getPackageName());

        String client_id_name = "API_CLIENT_ID";
        final int resIdCID = r.getIdentifier(client_id_name, "string", getActivity().getPackageName());

        String client_pw_name = "API_CLIENT_PW";
        final int resIdPW = r.getIdentifier(client_pw_name, "string", getActivity().getPackageName());

        // Uri.encode percent-escapes the name and password so they fit as path segments; for
        // example, a name of "a b" becomes "a%20b".
        final String URL = "https://"+r.getString(resIdSlug)+".service.example/api/1.2/name/"+Uri.encode(name_txt)+"/password/"+Uri.encode(pwd_txt)+"/user/"+registration_id;

        r.getString(resIdCID);
        r.getString(resIdPW);

        // The anonymous thread can only capture final locals, so the non-final name gets a final
        // copy.
        final String name_txtFin = name_txt;
        // The request is sent only when both credential resources exist; otherwise the tap has no
        // effect.
        if (resIdCID > 0 && resIdPW > 0) {
            // Network calls are not allowed on the main thread, so the request and the parsing run
            // here.
            Thread t = new Thread() {

                public void run() {
                    StringBuilder builder = new StringBuilder();
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(URL);
                    String basic_auth = r.getString(resIdCID)+":"+r.getString(resIdPW);
                    // NO_WRAP keeps the Base64 text on one line; a line break would corrupt the
                    // header value.
                    httpPost.setHeader("Authorization", "Basic "+Base64.encodeToString(basic_auth.getBytes(), Base64.NO_WRAP));
                    try {
                        List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
                        // The form body carries the current time in milliseconds and the lowercase
                        // hex MD5 of that decimal value followed by a fixed string.
                        long new_code = new Date().getTime();
                        pairs.add(new BasicNameValuePair("code", new_code + ""));
                        pairs.add(new BasicNameValuePair("hash", new String(Hex.encodeHex(DigestUtils.md5(new_code + "SALT_PLACEHOLDER")))));
                        // Encodes the two pairs as an application/x-www-form-urlencoded body of
                        // the form code=...&hash=....
                        httpPost.setEntity(new UrlEncodedFormEntity(pairs));

                        HttpResponse response = client.execute(httpPost);
                        StatusLine statusLine = response.getStatusLine();
                        int statusCode = statusLine.getStatusCode();
                        Header ct = response.getFirstHeader("Content-Type");
                        HttpEntity entity = response.getEntity();
                        InputStream content = entity.getContent();
                        // The body is read whatever the status code is, and its lines are joined
                        // without separators.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    // getActivity returns null once the fragment is detached, and everything below
                    // needs the activity.
                    if (getActivity() == null)
                        return; // the user left the screen meanwhile
                    // An empty body ends the attempt without any feedback.
                    if (builder.length() > 0) {
                        Log.e("LA", "Output? " + builder.toString());
                        try {
                            // Parses the body as a JSON object into a map; invalid JSON or a
                            // top-level array ends up in the catch blocks below.
                            Map<String, Object> map = JSON.std.mapFrom(builder.toString());

                            // Any reply that lacks an "error" key, or has it set to null, counts
                            // as a successful login.
                            if (map.get("error") == null) {
                                Log.e("LA", "Login OK! " + map);

                                Profile.subscribeToAll(name_txtFin, getActivity());

                                SharedPreferences us = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
                                String last_pwd = us.getString("user_logged_pwd", "");

                                // The threshold is six characters: "abc12" leads to the terms
                                // screen and "abc123" to the icon screen. Both branches store the
                                // same two values.
                                if (pwd_txt.length() < 6) {
                                    // short password: show the terms screen next
                                    SharedPreferences.Editor editor = us.edit();
                                    editor.putString("user_logged_name", name_txtFin.toLowerCase());
                                    editor.putString("user_logged_pwd", pwd_txt);
                                    // commit writes synchronously, so the stored name and password
                                    // are in place before the next fragment reads them.
                                    editor.commit();

                                    TandCActivity fragment = new TandCActivity();
                                    ((ParentActivity) getActivity()).switchToFragment(fragment, true); // actually switch to the next fragment
                                } else { // go on to the app icons page

                                    SharedPreferences.Editor editor = us.edit();
                                    editor.putString("user_logged_name", name_txtFin.toLowerCase()); // set even if they had one, in case they logged out
                                    editor.putString("user_logged_pwd", pwd_txt);
                                    editor.commit();

                                    HomescreenAppIconActivity fragment = new HomescreenAppIconActivity();
                                    ((ParentActivity) getActivity()).switchToFragment(fragment, true); // actually switch to the next fragment
                                }

                            } else { // error! show the error dialog
                                // Hands off to errorHandler, because a dialog cannot be shown from
                                // this thread.
                                errorHandler.sendMessage(errorHandler.obtainMessage());
                            }

                        } catch (JSONObjectException e1) { // exception when turning the response into a map with jackson
                            // A reply that cannot be parsed is only logged; no dialog appears.
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            };
            t.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new filter is built on every resume. It is paired with the unregister in onPause, so
        // the receiver is never registered twice.
        configFilter = new IntentFilter();
        configFilter.addAction("app.data.loaded");
        getActivity().registerReceiver(configReceiver, configFilter);

        // Builds the form right away in case the data was already loaded before the receiver was
        // registered.
        setupApp();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(configReceiver);

    }

    private void setupApp() { // configure the views

        // Returns null until the app data is available; the container then stays empty until the
        // broadcast triggers another call.
        App current_app = SynchronizerService.getApp(getActivity());

        // Clearing first stops repeated calls (each resume and each broadcast) from stacking
        // duplicate fields.
        rl.removeAllViews();

        if (current_app != null) {

            String login_bg_url = "";

            String pack_name = getActivity().getPackageName();

            // Only one package name gets a background image; for any other, the empty string skips
            // the block below.
            if (pack_name.equals("com.example.clientapp"))
                login_bg_url = "https://s3.amazonaws.com/static.example/client/2018/assets/LoginBackground-Android-Long.png";


            if (!"".equals(login_bg_url)) { // background image
                // rl.getWidth() is 0 before the first layout pass, which is the case on the first
                // resume.
                BitmapDrawable mBitmap = (BitmapDrawable) SynchronizerService.getDrawable(login_bg_url, rl.getWidth(), getActivity());
                if (mBitmap != null) {
                    // With a non-fill gravity, the bitmap is drawn at its own size, pinned to the
                    // top and centred, instead of being stretched over the layout.
                    mBitmap.setGravity(Gravity.TOP | Gravity.CENTER);
                    rl.setBackgroundDrawable(mBitmap);
                }
            }


            layoutExplicit();
        }
    }

    private void layoutExplicit() {
        // Density multiplier for all sizes below; at 2.0, the name field sits 200 px from the top
        // and is 400 px wide.
        float adp = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

        // username
        nameEdit = new EditText(getActivity());
        // Each view is added before its params are read, so RelativeLayout supplies
        // RelativeLayout.LayoutParams and the casts below succeed.
        rl.addView(nameEdit);
        // password
        pwdEdit = new EditText(getActivity());
        rl.addView(pwdEdit);
        // add button
        loginButton = new Button(getActivity());
        rl.addView(loginButton);

        rl.setPadding(0, 0, 0, 0);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nameEdit.getLayoutParams();

        // The fields are stacked by top margins of 100, 150 and 200 units, not by layout rules
        // relative to one another.
        lp.topMargin = Math.round(100f * adp);
        lp.width = Math.round(200f * adp);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL); // adds horizontal centering

        nameEdit.setLayoutParams(lp);

        nameEdit.setHint("Email");
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        lp = (RelativeLayout.LayoutParams) pwdEdit.getLayoutParams();

        lp.topMargin = Math.round(150f * adp);
        lp.width = Math.round(200f * adp);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL); // adds horizontal centering

        pwdEdit.setLayoutParams(lp);

        pwdEdit.setHint("Password");
        pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        lp = (RelativeLayout.LayoutParams) loginButton.getLayoutParams();

        lp.topMargin = Math.round(200f * adp);
        lp.width = Math.round(100f * adp);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL); // adds horizontal centering

        loginButton.setLayoutParams(lp);

        loginButton.setText("Login");
        // Taps go to this fragment's onClick, which reads the two fields created above.
        loginButton.setOnClickListener(this);

    }

}
