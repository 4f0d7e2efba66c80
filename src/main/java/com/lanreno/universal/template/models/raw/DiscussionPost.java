/*
 * Models one discussion post, sends like and unlike requests for the logged-in user, and keeps a
 * static map of posts keyed by _id that KryoBase persists. postLike and postUnlike read the
 * logged-in name from the "user" preferences, resolve its Profile, build the endpoint from the
 * APP_SLUG string resource, and send a Basic-auth form POST on a new thread. A non-empty reply
 * that parses as a JSON object triggers SynchronizerService.reloadDiscussionPosts. get, addOne,
 * update and remove each call getDiscussionPosts first so the map is loaded lazily. Their changes
 * stay in memory until save writes the map back, and clearCache makes the next access reload it.
 */
package com.lanreno.universal.template.models.raw;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Base64;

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
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DiscussionPost {
	public String _id;
	/**
	 * Compared numerically by sortByDate to order posts newest first.
	 */
	public Double created;
	public String img_url;
	public List<Profile> likes;
	public String name;
	public String profile;
	public String parent;
	public String text;
	public Double updated;
	public String item;
	
	@Override
	public String toString() {
		return _id + ": " + name + " created at: " + created;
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
	public Double getCreated() {
		return created;
	}
	public void setCreated(Double created) {
		this.created = created;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getImg_url() {
		return img_url;
	}
	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}
	public String getParent() {
		return parent;
	}
	public void setParent(String parent) {
		this.parent = parent;
	}
	public String getProfile() {
		return profile;
	}
	public void setProfile(String profile) {
		this.profile = profile;
	}
	public List<Profile> getLikes() {
		return likes;
	}
	public void setLikes(List<Profile> likes) {
		this.likes = likes;
	}
	public String getItem() {
		return item;
	}
	public void setItem(String item) {
		this.item = item;
	}
	
	public DiscussionPost() {
	}
	public DiscussionPost(String _id) {
		this._id = _id;
	}
	
	/**
	 * Returns false without sending when no user name is stored or no Profile matches it;
	 * otherwise returns true at once, before the background request has run, so true only means
	 * the request was started or skipped.
	 */
	public boolean postLike(final Context context) {
		SharedPreferences p = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		final String userLoggedName = p.getString("user_logged_name", "");
		// An empty default stands for "no user logged in", so an absent key and an empty name are
		// treated alike.
		if (userLoggedName.equals("")) return false;
		//api/<api_version>/postlike/<postId>/profile/<profileId>
		final Resources resources = context.getResources();
		int stringResourceID;
		int apiClientIdID;
		int apiClientPWID;
		// getIdentifier returns 0 for an unknown name, and getString throws for 0, so APP_SLUG
		// must exist while the two credential resources may be absent.
		stringResourceID = resources.getIdentifier("APP_SLUG", "string", context.getPackageName());
		apiClientIdID = resources.getIdentifier("API_CLIENT_ID", "string", context.getPackageName());
		apiClientPWID = resources.getIdentifier("API_CLIENT_PW", "string", context.getPackageName());
		final String appSlug = resources.getString(stringResourceID);
		final Profile profile = Profile.getOneByName(userLoggedName, context);
		if(profile==null) return false;
		final String URL = "https://"+appSlug+".e.apphost.example/api/1.2/postlike/" + this.get_id() + "/profile/"+ profile.get_id();
		
		// Without both credential resources nothing is sent, yet the method still returns true.
		if(apiClientIdID > 0 && apiClientPWID > 0) {
			Thread t = new Thread() {
				@Override
				public void run() {
					StringBuilder builder = new StringBuilder();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(URL);
					// Id and password are joined as "id:password" and Base64-encoded with NO_WRAP
					// so the Authorization header stays on one line.
					String userpass = resources.getString(apiClientIdID)+":"+resources.getString(apiClientPWID);
					String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
					httpPost.setHeader("Authorization", basicAuth);
					try {
						List<NameValuePair> pairs=new ArrayList<NameValuePair>(2);
						Date now = new Date();
						long timestamp = now.getTime();
						// The code is the current time in milliseconds; the hash is the lowercase
						// hex MD5 of that number followed by the salt text, e.g. 1000 hashes
						// "1000YOUR_HASH_SALT", so the server can recompute it from the code.
						pairs.add(new BasicNameValuePair("code", "" + timestamp));
						String hash = new String(Hex.encodeHex(DigestUtils.md5(timestamp+"YOUR_HASH_SALT")));
						pairs.add(new BasicNameValuePair("hash", hash ));
						httpPost.setEntity(new UrlEncodedFormEntity(pairs));
						
						HttpResponse response = httpClient.execute(httpPost);
						int statusCode = response.getStatusLine().getStatusCode();
						response.getFirstHeader("Content-Type");
						HttpEntity content = response.getEntity();
						InputStream in = content.getContent();
						BufferedReader bin = new BufferedReader(new InputStreamReader(in));
						String s;
						// Lines are appended without their separators, so the body is read as one
						// string.
						while ((s = bin.readLine()) != null) {
							builder.append(s);
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						return;
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
					// mapFrom throws unless the body is a JSON object, so the reload only runs
					// after a non-empty reply that parses as one.
					if(builder.length() > 0) {
						try {
							com.fasterxml.jackson.jr.ob.JSON.std.mapFrom(builder.toString());
							SynchronizerService.reloadDiscussionPosts(context, true);
						} catch (JSONObjectException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			};
			t.start();
		}
		return true;
	}
	
	/**
	 * Same flow and return rules as postLike, but the request goes to the postunlike path for this
	 * post and the user's profile.
	 */
	public boolean postUnlike(final Context context) {
		SharedPreferences p = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		final String userLoggedName = p.getString("user_logged_name", "");
		if (userLoggedName.equals("")) return false;
		//api/<api_version>/postunlike/<postId>/profile/<profileId>
		final Resources resources = context.getResources();
		int stringResourceID;
		int apiClientIdID;
		int apiClientPWID;
		stringResourceID = resources.getIdentifier("APP_SLUG", "string", context.getPackageName());
		apiClientIdID = resources.getIdentifier("API_CLIENT_ID", "string", context.getPackageName());
		apiClientPWID = resources.getIdentifier("API_CLIENT_PW", "string", context.getPackageName());
		final String appSlug = resources.getString(stringResourceID);
		final Profile profile = Profile.getOneByName(userLoggedName, context);
		if(profile==null) return false;
		final String URL = "https://"+appSlug+".e.apphost.example/api/1.2/postunlike/" + this.get_id() + "/profile/"+ profile.get_id();
		
		if(apiClientIdID > 0 && apiClientPWID > 0) {
			Thread t = new Thread() {
				@Override
				public void run() {
					StringBuilder builder = new StringBuilder();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(URL);
					String userpass = resources.getString(apiClientIdID)+":"+resources.getString(apiClientPWID);
					String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
					httpPost.setHeader("Authorization", basicAuth);
					try {
						List<NameValuePair> pairs=new ArrayList<NameValuePair>(2);
						Date now = new Date();
						long timestamp = now.getTime();
						pairs.add(new BasicNameValuePair("code", "" + timestamp));
						String hash = new String(Hex.encodeHex(DigestUtils.md5(timestamp+"YOUR_HASH_SALT")));
						pairs.add(new BasicNameValuePair("hash", hash ));
						httpPost.setEntity(new UrlEncodedFormEntity(pairs));
						
						HttpResponse response = httpClient.execute(httpPost);
						int statusCode = response.getStatusLine().getStatusCode();
						response.getFirstHeader("Content-Type");
						HttpEntity content = response.getEntity();
						InputStream in = content.getContent();
						BufferedReader bin = new BufferedReader(new InputStreamReader(in));
						String s;
						while ((s = bin.readLine()) != null) {
							builder.append(s);
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						return;
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
					if(builder.length() > 0) {
						try {
							com.fasterxml.jackson.jr.ob.JSON.std.mapFrom(builder.toString());
							SynchronizerService.reloadDiscussionPosts(context, true);
						} catch (JSONObjectException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			};
			t.start();
		}
		return true;
	}

	/**
	 * Orders posts newest first by created; posts without one go last.
	 */
	public static Comparator<DiscussionPost> sortByDate = new Comparator<DiscussionPost>() {
		@Override
		public int compare(DiscussionPost lhs, DiscussionPost rhs) {
			// A null post or null created sorts after one with a created time.
			if(rhs == null || lhs == null || lhs.getCreated() == null || rhs.getCreated() == null) {
				// Maps "missing" to 1 and "present" to 0 and subtracts, e.g. lhs missing and rhs
				// present gives 1 - 0 = 1, so lhs goes after; both missing gives 0.
				return (lhs == null || lhs.getCreated() == null ? 1 : 0) - (rhs == null || rhs.getCreated() == null ? 1 : 0);
			}
			// Larger created comes first, e.g. 200 against 100 returns -1.
			if(lhs.getCreated() > rhs.getCreated() )
				return -1;
			
			//Posts created at the same time are equal.
			return lhs.getCreated() < rhs.getCreated() ? 1 : 0;
		}
	};
	
	/**
	 * Returns one entry per ID in the given order, with null for IDs not in the cache and repeats
	 * for duplicate IDs; a null or empty list yields an immutable empty list.
	 */
	public static List<DiscussionPost> getAll(List<String> discussionpostIDs, Context context) {
		if(discussionpostIDs == null || discussionpostIDs.size() == 0)
			return Collections.emptyList();
		List<DiscussionPost> all = new ArrayList<DiscussionPost>();
		for(String oneID : discussionpostIDs) {
			all.add(get(oneID, context));
		}
		return all;
	}
	/**
	 * The lookup key is the post's _id. The cache is loaded first if needed.
	 */
	public static DiscussionPost get(String id, Context context) {
		getDiscussionPosts(context);
		return _discussionposts.get(id);
	}
	
	/**
	 * Null means not loaded yet; every static method below shares this one map.
	 */
	private static HashMap<String, DiscussionPost> _discussionposts = null;
	public static void clearCache() {
		 _discussionposts = null;
	}
	public static HashMap<String, DiscussionPost> getDiscussionPosts(Context context) {
		if(_discussionposts == null) {
			// load returns null when nothing is stored under "discussionposts", so an empty map is
			// put in its place and callers never get null.
			_discussionposts = (HashMap<String, DiscussionPost>) KryoBase.load(KryoBase.getKryo(), "discussionposts", HashMap.class, context);
			
			if(_discussionposts == null) {
				_discussionposts = new HashMap<String, DiscussionPost>();
			}
		}
		return _discussionposts;
	}
	/**
	 * Replaces any post with the same _id; nothing is persisted until save.
	 */
	public static void addOne(DiscussionPost newOne, Context context) {
		getDiscussionPosts(context);
		_discussionposts.put(newOne._id, newOne);
	}
	/**
	 * Inserts new posts and overwrites existing ones with the same _id.
	 */
	public static void update(Collection<DiscussionPost> updateOnes, Context context) {
		getDiscussionPosts(context);
		for(DiscussionPost i : updateOnes) {
			_discussionposts.put(i._id, i);
		}
	}
	/**
	 * Removes by _id alone, so any instance carrying that id removes the cached post.
	 */
	public static void remove(Collection<DiscussionPost> removeOnes, Context context) {
		getDiscussionPosts(context);
		for(DiscussionPost i : removeOnes) {
			_discussionposts.remove(i._id);
		}
	}
	/**
	 * Writes nothing when the map was never loaded or clearCache ran since, so unsaved changes are
	 * lost after clearCache.
	 */
	public static void save(Context context) {
		if(_discussionposts != null)
			KryoBase.save(KryoBase.getKryo(), "discussionposts", _discussionposts, context);
	}
}
