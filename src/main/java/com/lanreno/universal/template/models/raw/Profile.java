/*
 * Keeps an in-memory cache of profile records keyed by id. The cache is loaded lazily from a
 * KryoBase store under "profiles" and written back only by save. Lookups (get, getAll,
 * getOneByName) and changes (update, remove) all call getProfiles first, so the cache is filled
 * before use. update also turns embedded bookmarked and checked-in items into id lists.
 * subscribeToAll and updateProfile find a profile by user name in that cache, then post a signed
 * form to the app's API on a background thread; updateProfile also reloads profiles when the reply
 * is a JSON object.
 */
package com.lanreno.universal.template.models.raw;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Base64;
import android.util.Log;

import com.lanreno.universal.template.data.MessageReceivingService;
import com.lanreno.universal.template.data.SynchronizerService;
import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONObjectException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Profile  {
    /**
     * Shared by every static method and keyed by profile _id. Null means not loaded yet, and
     * clearCache resets it to that state so the next access reloads from storage.
     */
    private static HashMap<String, Profile> _profiles;

    public String _id;
    public String name;
    public Double updated;
    public String region;
    public String bunit;
    public String bunit_small;
    public String location;
    public String linkedin;
    public String bio;
    public String image_url;
    public String school;
    public String tag;
    public String item;
    /**
     * update copies the _id of each of these items into bookmarkedIds and then sets this list to
     * null, so profiles passed through update hold ids only.
     */
    public List<Item> bookmarked;
    public List<String> bookmarkedIds;
    /**
     * Handled like bookmarked: update moves item ids into checkedinIds and nulls this list.
     */
    public List<Item> checkedin;
    public List<String> checkedinIds;
    /**
     * update leaves waitlisted and waitlistedIds untouched.
     */
    public List<Item> waitlisted;
    public List<String> waitlistedIds;

    @Override
    public String toString(){
        return _id + ": " + name;
    }

    public String get_id() {
        return _id;
    }
    public void set_id(String _id) {
        this._id = _id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public Double getUpdated() {
        return updated;
    }
    public void setUpdated(Double updated) {
        this.updated = updated;
    }
    public String getRegion() {
        return region;
    }
    public void setRegion(String region) {
        this.region = region;
    }

    public String getBunit() {
        return bunit;
    }

    public void setBunit(String bunit) {
        this.bunit = bunit;
    }

    public String getBunit_small() {
        return bunit_small;
    }

    public void setBunit_small(String bunit_small) {
        this.bunit_small = bunit_small;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLinkedin() {
        return linkedin;
    }

    public void setLinkedin(String linkedin) {
        this.linkedin = linkedin;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public List<Item> getBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(List<Item> bookmarked) {
        this.bookmarked = bookmarked;
    }

    public List<String> getBookmarkedIds() {
        return bookmarkedIds;
    }

    public void setBookmarkedIds(List<String> bookmarkedIds) {
        this.bookmarkedIds = bookmarkedIds;
    }

    public List<Item> getCheckedin() {
        return checkedin;
    }

    public void setCheckedin(List<Item> checkedin) {
        this.checkedin = checkedin;
    }

    public List<String> getCheckedinIds() {
        return checkedinIds;
    }

    public void setCheckedinIds(List<String> checkedinIds) {
        this.checkedinIds = checkedinIds;
    }

    public List<Item> getWaitlisted() {
        return waitlisted;
    }

    public void setWaitlisted(List<Item> waitlisted) {
        this.waitlisted = waitlisted;
    }

    public List<String> getWaitlistedIds() {
        return waitlistedIds;
    }

    public void setWaitlistedIds(List<String> waitlistedIds) {
        this.waitlistedIds = waitlistedIds;
    }

    public Profile() {
    }
    /**
     * Sets only the id; every other field stays null.
     */
    public Profile(String inId) {
        _id = inId;
    }

    /**
     * Returns one entry per requested id in the same order, with null where the cache has no such
     * id. A null or empty ids list gives an immutable empty list rather than a new ArrayList.
     */
    public static List<Profile> getAll(List<String> ids, Context c){
        if (ids == null || ids.size() == 0){
            return Collections.<Profile>emptyList();
        }
        ArrayList<Profile> rtn = new ArrayList<Profile>();
        for (String id_ : ids){
            rtn.add(get(id_, c));
        }
        return rtn;
    }

    /**
     * Loads the cache on first use, then does a plain map lookup; an unknown id yields null.
     */
    public static Profile get(String id, Context c){
        getProfiles(c);
        return _profiles.get(id);
    }

    /**
     * Linear scan returning the first cached profile whose name equals the argument exactly
     * (case-sensitive). With duplicate names, which one wins depends on HashMap iteration order.
     * Returns null when nothing matches.
     */
    public static Profile getOneByName(String name, Context c){
        getProfiles(c);
        if (_profiles == null || _profiles.size() == 0){
            return null;
        }
        for (Profile v : _profiles.values()){
            if (v.name.equals(name)){
                return v;
            }
        }
        return null;
    }

    /**
     * Registers this device's push token for the profile named userName. Returns false without any
     * request when the stored token is empty, the name is empty, or no cached profile has that
     * name. Otherwise it returns true at once, before the server answers, so true says nothing
     * about the outcome.
     */
    public static boolean subscribeToAll(String userName, Context c) {
        String fcmTokenReg = "registration_token";
        // The "" default makes a missing token look empty, so it fails the length check below.
        String p_token = MessageReceivingService.savedValues.getString(fcmTokenReg, "");

        // Logs only whether a token exists, not its value.
        Log.e("P", "deviceToken set = " + (p_token.length() > 0));
        Log.e("P", "name = " + userName);

        if (p_token.length() == 0){
            return false;
        }
        if (userName.equals("")){
            return false;
        }

        final Resources resources           = c.getResources();
        // getIdentifier resolves the string resources by name at run time and yields 0 when a name
        // is absent.
        final int APP_SLUG_RES_ID           = resources.getIdentifier("APP_SLUG"        , "string", c.getPackageName());
        final int API_CLIENT_ID_RES_ID      = resources.getIdentifier("API_CLIENT_ID"   , "string", c.getPackageName());
        final int API_CLIENT_PW_RES_ID      = resources.getIdentifier("API_CLIENT_PW"   , "string", c.getPackageName());
        String APP_SLUG = resources.getString(APP_SLUG_RES_ID);


        int SNS_ARN_RES_ID      = resources.getIdentifier("SNS_ARN"   , "string", c.getPackageName());
        // Sent as applicationArn together with the device token.
        String p_arn = resources.getString(SNS_ARN_RES_ID);

        String p_name = userName;

        // The profile id comes from a name lookup in the local cache, so a profile not yet loaded
        // there cannot be subscribed.
        Profile pr = getOneByName(p_name, c);
        if (pr == null){
            return false;
        }
        String PROFILE_ID = pr.get_id();
        // The slug becomes the first label of the host name and the profile id the last path
        // segment.
        final String URL = "https://" + APP_SLUG + ".e.api-host.example/api/1.2/subscribe_profile/" + PROFILE_ID;

        String clientIdString = resources.getString(API_CLIENT_ID_RES_ID);
        String clientPwString = resources.getString(API_CLIENT_PW_RES_ID);

        // The request is sent only when both credential resources resolved to nonzero ids; if they
        // did not, the method still returns true.
        if (API_CLIENT_ID_RES_ID > 0 && API_CLIENT_PW_RES_ID > 0) {

            // The network call runs on a new thread so the caller isn't blocked; Android throws
            // NetworkOnMainThreadException for network I/O on the main thread.
            new Thread() {
                public void run() {

                    String clientIdString = resources.getString(API_CLIENT_ID_RES_ID);
                    String clientPwString = resources.getString(API_CLIENT_PW_RES_ID);

                    StringBuilder builder = new StringBuilder();

                    HttpClient client = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(URL);

                    String toEncode = clientIdString + ":" + clientPwString;
                    // The Basic auth value is Base64 of "id:password". NO_WRAP keeps line breaks
                    // out of the encoding, since they would corrupt the header.
                    String encoded = Base64.encodeToString(toEncode.getBytes(), Base64.NO_WRAP);
                    httpPost.setHeader("Authorization", "Basic " + encoded);

                    try {
                        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
                        // code is the current epoch time in milliseconds. hash is the lowercase
                        // hex MD5 of that number's decimal text followed by a fixed suffix, always
                        // 32 hex characters; e.g. ms 12345 hashes "12345" plus the suffix.
                        long ms = (new java.util.Date()).getTime();
                        nameValuePairs.add(new BasicNameValuePair( "code", "" + ms));
                        nameValuePairs.add(new BasicNameValuePair( "hash", new String(Hex.encodeHex(DigestUtils.md5(ms + "HASH_SALT_PLACEHOLDER")))));

                        nameValuePairs.add(new BasicNameValuePair( "deviceToken", p_token));
                        nameValuePairs.add(new BasicNameValuePair( "applicationArn", p_arn));

                        // UrlEncodedFormEntity sends the pairs as an
                        // application/x-www-form-urlencoded body.
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        HttpResponse response = client.execute(httpPost);
                        int statusCode = response.getStatusLine().getStatusCode();
                        response.getFirstHeader("Content-Type");
                        InputStream in = response.getEntity().getContent(); //Get the data in the entity
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line = "";
                        // Reads the whole body line by line. readLine drops line terminators, so
                        // the text is the lines joined with nothing between them.
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }

                    } catch (ClientProtocolException e) {
                        // Failures are only printed; the caller has already received true.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Shutting the connection manager down in finally releases its connections
                        // whether the request succeeded or threw.
                        client.getConnectionManager().shutdown();
                    }

                }
            }.start();
        }

        return true;
    }


    /**
     * Posts name, bio, password, linkedin and an optional image URL for the logged-in user. The
     * name comes from the private "user" preferences under "user_logged_name", not from this
     * instance, and the profile id from the cached entry with that name. A missing login or
     * profile gives false with no request; otherwise true is returned once the thread starts,
     * before any reply.
     */
    public boolean updateProfile(String linkedIn, String password, String bio, Item bookedItem, String imageUrl, Context c) {
        String p_linkedin = linkedIn;

        SharedPreferences userInfo   = c.getSharedPreferences("user", Context.MODE_PRIVATE);
        String USER_LOGGED_NAME = "user_logged_name";
        String p_name = userInfo.getString(USER_LOGGED_NAME, "");

        String p_bio = bio;
        String p_password = password;

        if (p_name.equals("")){
            return false;
        }

        final Resources resources           = c.getResources();
        final int APP_SLUG_RES_ID           = resources.getIdentifier("APP_SLUG"        , "string", c.getPackageName());
        final int API_CLIENT_ID_RES_ID      = resources.getIdentifier("API_CLIENT_ID"   , "string", c.getPackageName());
        final int API_CLIENT_PW_RES_ID      = resources.getIdentifier("API_CLIENT_PW"   , "string", c.getPackageName());
        String APP_SLUG = resources.getString(APP_SLUG_RES_ID);

        // Copied into a final local so the anonymous thread below can read it.
        final String userImageUrl = imageUrl;

        Profile pr = getOneByName(p_name, c);
        if (pr == null){
            return false;
        }
        String PROFILE_ID = pr.get_id();
        final String URL = "https://" + APP_SLUG + ".e.api-host.example/api/1.2/updateprofile/" + PROFILE_ID;

        String clientIdString = resources.getString(API_CLIENT_ID_RES_ID);
        String clientPwString = resources.getString(API_CLIENT_PW_RES_ID);

        // Same rule as in subscribeToAll: no request without both credential ids, yet the result
        // is still true.
        if (API_CLIENT_ID_RES_ID > 0 && API_CLIENT_PW_RES_ID > 0) {

            new Thread() {
                public void run() {

                    String clientIdString = resources.getString(API_CLIENT_ID_RES_ID);
                    String clientPwString = resources.getString(API_CLIENT_PW_RES_ID);

                    StringBuilder builder = new StringBuilder();

                    HttpClient client = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(URL);

                    String toEncode = clientIdString + ":" + clientPwString;
                    String encoded = Base64.encodeToString(toEncode.getBytes(), Base64.NO_WRAP);
                    httpPost.setHeader("Authorization", "Basic " + encoded);

                    try {
                        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
                        long ms = (new java.util.Date()).getTime();
                        nameValuePairs.add(new BasicNameValuePair( "code", "" + ms));
                        nameValuePairs.add(new BasicNameValuePair( "hash", new String(Hex.encodeHex(DigestUtils.md5(ms + "HASH_SALT_PLACEHOLDER")))));

                        nameValuePairs.add(new BasicNameValuePair( "name", p_name));
                        nameValuePairs.add(new BasicNameValuePair( "bio", p_bio));
                        nameValuePairs.add(new BasicNameValuePair( "password", p_password));
                        nameValuePairs.add(new BasicNameValuePair( "linkedin", p_linkedin));
                        // image_url is left out entirely when null rather than sent empty.
                        if (userImageUrl != null){
                            nameValuePairs.add(new BasicNameValuePair( "image_url", userImageUrl));
                        }

                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        HttpResponse response = client.execute(httpPost);
                        int statusCode = response.getStatusLine().getStatusCode();
                        response.getFirstHeader("Content-Type");
                        InputStream in = response.getEntity().getContent(); //Get the data in the entity
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }

                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        // Returns early after the finally block shuts the client down, so a
                        // transport failure never triggers a reload.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        client.getConnectionManager().shutdown();
                    }

                    // An empty reply skips the reload.
                    if (builder.length() > 0){
                        // reloads the profiles once the server answered with JSON
                        try {
                            String res = builder.toString();

                            // mapFrom parses the reply as a JSON object and throws if it isn't
                            // one, which skips the reload; the parsed map is not kept.
                            JSON.std.mapFrom(res);

                            // Runs on this background thread, after the server has answered.
                            SynchronizerService.reloadProfiles(c, true);

                        } catch (JSONObjectException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }.start();
        }

        return true;
    }

    /**
     * Drops the in-memory map without saving, so changes made by update or remove since the last
     * save are lost and the next access reloads from storage.
     */
    public static void clearCache(){
        _profiles = null;
    }

    /**
     * Lazily loads the map. If loading yields null, an empty map is used so callers can always put
     * and get. The raw HashMap cast is unchecked, so entries of another type would surface only
     * when used.
     */
    public static HashMap<String, Profile> getProfiles(Context c){
        if (_profiles == null){
            _profiles = (HashMap) KryoBase.load(KryoBase.getKryo(), "profiles", HashMap.class, c);
            if (_profiles == null){
                _profiles = new HashMap<String, Profile>();
            }
        }
        return _profiles;
    }
    /**
     * Merges the given profiles into the cache by _id, replacing any with the same id; changes
     * stay in memory until save. Each object is stored before it is changed, and because the map
     * holds that same reference it sees the conversion below.
     */
    public static void update(Collection<Profile> all, Context c){
        getProfiles(c);
        for(Profile object : all){
            _profiles.put(object._id, object);
            // E.g. bookmarked holding items a and b with bookmarkedIds null ends as bookmarkedIds
            // [a, b] and bookmarked null. Ids are appended, so existing entries are kept and
            // duplicates are not removed; a null or empty list is left as it is.
            if (object.bookmarked != null && object.bookmarked.size() > 0){
                if (object.bookmarkedIds == null){
                    object.bookmarkedIds = new ArrayList<String>();
                }
                for (Item v : object.bookmarked){
                    object.bookmarkedIds.add(v._id);
                }
                object.bookmarked = null;
            }
            if (object.checkedin != null && object.checkedin.size() > 0){
                if (object.checkedinIds == null){
                    object.checkedinIds = new ArrayList<String>();
                }
                for (Item v : object.checkedin){
                    object.checkedinIds.add(v._id);
                }
                object.checkedin = null;
            }
        }
    }
    /**
     * Removes by _id only, ignoring the other fields; unknown ids have no effect. Nothing is
     * persisted until save.
     */
    public static void remove(Collection<Profile> all, Context c){
        getProfiles(c);
        for(Profile object : all){
            _profiles.remove(object._id);
        }
    }
    /**
     * Writes the cache under "profiles" only if it is loaded. Before any access or after
     * clearCache nothing is written, so the stored data is kept.
     */
    public static void save(Context c){
        if (_profiles != null){
            KryoBase.save(KryoBase.getKryo(), "profiles", _profiles, c);
        }
    }


}
