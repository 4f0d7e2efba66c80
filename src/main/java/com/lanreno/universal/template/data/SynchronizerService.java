package com.lanreno.universal.template.data;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import com.lanreno.universal.template.models.raw.App;
import com.lanreno.universal.template.models.raw.Category;
import com.lanreno.universal.template.models.raw.CustomScreen;
import com.lanreno.universal.template.models.raw.Deletion;
import com.lanreno.universal.template.models.raw.DiscussionPost;
import com.lanreno.universal.template.models.raw.Item;
import com.lanreno.universal.template.models.raw.Profile;
import com.lanreno.universal.template.models.raw.Topic;
import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONObjectException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs as an IntentService, so start intents are handled in order on one worker thread; the static
 * fields below are shared with callers of the static helpers and with the download tasks.
 */
public class SynchronizerService extends IntentService implements Observer {
	
	/**
	 * Null whenever no data load is running; ReadCategoriesTask installs a fresh map at its start
	 * and swaps it back to null in its finally block, both under the class lock. While it is
	 * non-null, downloadDrawable stores tasks here keyed by URL, so repeated requests for one
	 * image during a load collapse into one entry.
	 */
	private static HashMap<String, Runnable> toDownload;
	/**
	 * Set before a load starts and cleared at the end of ReadCategoriesTask.run; while it is true,
	 * onHandleIntent does not start another load.
	 */
	private static boolean isLoadingData;
	/**
	 * Records whether the current load came with the forceUpdate extra; when true,
	 * ReadCategoriesTask sends no closing app.data.loaded broadcast, and it resets the flag
	 * afterwards.
	 */
	private static boolean isForcedRefresh;
	private int numberOfRequests;
	
	public static boolean isLoadingData() {
		return SynchronizerService.isLoadingData;
	}
	/**
	 * Only sets the flag; clearing happens solely at the end of ReadCategoriesTask.run.
	 */
	public static void setIsLoadingData() {
		SynchronizerService.isLoadingData = true;
	}

	/**
	 * Name of the boolean intent extra that makes onHandleIntent load even when the last load is
	 * under 600 seconds old.
	 */
	public static final String FORCE_UPDATE = "forceUpdate";
	
	public SynchronizerService() {
		// IntentService uses this name for its worker thread.
		super("UT Data Synchronizer");
	}
	
	/**
	 * Tests whether a file exists in the APK assets by listing the asset's parent directory and
	 * matching the exact file name; a name with no parent, such as cache-12.zip, lists the asset
	 * root. An IOException from listing counts as absent.
	 */
	private static boolean assetExists(AssetManager aManager, String asset) {
		  String parent = "";
		  try {
		    File f = new File(asset);
		    parent = f.getParent();
		    if (parent == null) {
		      parent = "";
		    }
		    String fileName = f.getName();

		    String[] fileList = aManager.list(parent);
		    if (fileList != null && fileList.length > 0) {
		      for (String filePath : fileList) {
		        if (fileName.equals(filePath)) {
		          return true;
		        }
		      }
		    }
		  } catch (IOException x) {
		  }
		  return false;
		}

	
	/**
	 * Handles each start request on the worker thread in two stages: a once-per-version restore of
	 * the bundled cache, then a choice between running a network load now and only broadcasting
	 * that data is ready.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// on the first run of this version, unzip the cache that is bundled with the app and reload the preferences file
		  try {
			  // The parent of the files directory is the app's data directory, so archive entries
			  // land relative to it, for example under databases/ and shared_prefs/.
			  String path = getBaseContext().getFilesDir().getParentFile().getAbsolutePath();
				File dbFile = new File(path+"/databases/universal-template");
				SharedPreferences prefs = SynchronizerService.this.getSharedPreferences(SynchronizerService.this.getPackageName(), MODE_PRIVATE);
				
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				
				// The flag key includes the version code, so each new version code restores its
				// own bundled archive once; a version with no matching asset skips the restore.
				if(!prefs.getBoolean("app.unzipped.cache-" + pinfo.versionCode, false) && assetExists(getAssets(), "cache-" + pinfo.versionCode + ".zip")) {
					UnZipper uz = new UnZipper(getAssets().open("cache-" + pinfo.versionCode + ".zip"), path);
					uz.addObserver(this);
					// The existing database and its journal are removed before extraction so the
					// archive's database file is not paired with a journal left over from the old
					// file.
					if(dbFile.exists()) {
						boolean deleted = dbFile.delete();
			            if(deleted) {
							Log.e(getClass().getName(), "Did delete database!");
			            }
			        }
					dbFile = new File(path+"/databases/universal-template-journal");
					if(dbFile.exists()) {
						boolean deleted = dbFile.delete();
			            if(deleted) {
			            	Log.e(getClass().getName(), "Did delete database journal!");
			            }
			        }

					// Extraction errors are logged inside unzip and not rethrown, so the steps
					// below run even after a partial extraction.
					uz.unzip();
					Log.e("SS", "Unzipped: cache-" + pinfo.versionCode + ".zip");
			        
					Log.e("SS", "last loaded 1: " + Long.parseLong(getDataLoadingParameter("app.data.loaded", "0", SynchronizerService.this)));

			     // load the preferences file?
			        SharedPreferences prefs2 = SynchronizerService.this.getSharedPreferences(SynchronizerService.this.getPackageName(), MODE_PRIVATE);

					Log.e("SS", "last loaded 2: " + Long.parseLong(getDataLoadingParameter("app.data.loaded", "0", SynchronizerService.this)));
			        Log.e("SS", "prefs weren't loaded properly?");
			        
		  
			        // The unpacked preferences file has replaced the one on disk, but the
			        // SharedPreferences object already in memory may still hold the old values;
			        // reading the XML directly and writing its entries through an editor puts them
			        // into memory and back to disk.
			        File dir = new File(path+"/shared_prefs");
		        	File[] files = dir.listFiles();
		        	for(File file : files) {
		        		if(file.getName().equals(getPackageName() + ".xml")) {
		            		try {
		            			XmlPullParser parser = Xml.newPullParser();
		            		    parser.setInput(new FileInputStream(file), "UTF-8");
		            		    
		            			SharedPreferences.Editor inEditor = prefs2.edit();
		            		    
		            		    String name;
			        			String key;

		            		    parser.next();
		            		    
		            		    String rootElement = parser.getName();
		            		    // Only string entries are copied; other elements are stepped over.
		            		    // The app.data.loaded timestamp is stored as a string by
		            		    // writeDataLoadingParameter, so the archive's timestamp is among
		            		    // the copied values and the next network load asks only for
		            		    // changes since it.
		            		    if ("map".equals(rootElement)) {
									// Each pass that reaches the body starts on an element; the
									// extra next() at the bottom moves onto that element's end
									// tag, so the END_TAG that stops the loop is the closing map
									// tag.
									while (parser.next() != XmlPullParser.END_TAG) {
										if (parser.getEventType() != XmlPullParser.START_TAG) {
											continue;
										}
										name = parser.getName();
										if ("string".equals(name)) {
											key = parser.getAttributeValue(null, "name");
											if (parser.next() == XmlPullParser.TEXT) {
												inEditor.putString(key, parser.getText());
											}
										}
										
										parser.next();
									}
		            		    }
		            		    
		            		    
						        // commit writes synchronously, so the copied values are on disk
						        // before the unzipped flag is written.
						        inEditor.commit();
						        prefs2 = SynchronizerService.this.getSharedPreferences(SynchronizerService.this.getPackageName(), MODE_PRIVATE);
		            		} catch (XmlPullParserException e) {
								e.printStackTrace();
							}
		            	}
		            }
		            
		            // The flag is written after the copy so that it goes into the preferences the
		            // archive supplied; later runs of this version code then skip the restore.
		            SharedPreferences.Editor edit = prefs2.edit();
		            edit.putBoolean("app.unzipped." + "cache-" + pinfo.versionCode, true);
		        	edit.commit();
		            
					Log.e("SS", "versionCode:" + pinfo.versionCode);
					Log.e("SS", "last loaded: " + Long.parseLong(getDataLoadingParameter("app.data.loaded", "0", SynchronizerService.this)));
			        


					// Called after the database file has been replaced and before listeners are
					// told the data is ready.
					App.clearCache();
					Category.clearCache();
					CustomScreen.clearCache();
					Item.clearCache();
					Profile.clearCache();
					Topic.clearCache();
					DiscussionPost.clearCache();
					
					
					
					
					Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction("app.data.loaded");
		            sendBroadcast(broadcastIntent);
		            Log.e(this.getClass().getSimpleName(), "did app.data.loaded");
		        }
			} catch (IOException e1) {
		        e1.printStackTrace();
		    } catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		numberOfRequests = 0;
		
		// first, ask if the last time the app was checked for data is older than 10 minutes
		long timeSince = Long.parseLong(getDataLoadingParameter("app.data.loaded", "0", SynchronizerService.this));
		boolean forceUpdate = intent.getBooleanExtra(FORCE_UPDATE, false);
		
		Log.e("SS", "forceUpdate? " + (forceUpdate ? "YES" : "NO"));
		
		// timeSince is in seconds, as ReadCategoriesTask stores currentTimeMillis/1000, or 0 when
		// never loaded. Example: stored 1000 and now 1500 gives 500, not over 600, so without
		// forceUpdate no load starts and listeners get app.data.loaded at once; a stored 0 always
		// exceeds 600. When a load is marked as running, the else branch also runs.
		if(!isLoadingData() && 
				(forceUpdate ||
						((System.currentTimeMillis()/1000L) - timeSince > 600))) {
			setIsLoadingData();
			
			isForcedRefresh = forceUpdate;
			
			// check if any new data exists and download if necessary
			numberOfRequests++;
			// run() is called directly rather than start(), so the whole load executes on this
			// worker thread and onHandleIntent returns only after it finishes.
			Thread t = new Thread(new ReadCategoriesTask());
			t.run();
		} else {
			Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("app.data.loaded");
            sendBroadcast(broadcastIntent);
            Log.e(this.getClass().getSimpleName(), "did app.data.loaded");
		}
	}
	
	
	/**
	 * Downloads one image and its variants, then broadcasts app.data.download- followed by the
	 * exact URL string it was given, which is the action doFetch registers for. It runs through
	 * AsyncTask.execute when no load is active, or through run() when the queue is drained at the
	 * end of a load.
	 */
	protected class DownloadFileTask extends AsyncTask<Void, Void, Void> implements Runnable {

		private String URL;
		public DownloadFileTask(String URL) {
			Log.d("SS", "Downloading: " + URL);
			this.URL = URL;
		}
		
		
		public void run() {
			Log.d("SS", "running: " + URL);
			// downloadDrawableSync catches its own exceptions, so the broadcast below is always
			// reached, whether or not any file was stored; a listener has to look for the file
			// itself, as doFetch does by calling getDrawable again.
			downloadDrawableSync(this.URL);
			
			Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("app.data.download-" + URL);
            sendBroadcast(broadcastIntent);
            Log.e(this.getClass().getSimpleName(), "did app.data.download-" + URL);
		}
		
		/**
		 * Lets execute() run the same download on an AsyncTask background thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			run();
			return null;
		}
		
	}
	
	

	/**
	 * Streams a zip archive entry by entry into a destination directory, recreating its folder
	 * structure there.
	 */
	private class UnZipper extends Observable {

	    private String mDestinationPath;
	    private InputStream mIS;
	    private static final String TAG = "UnZip";

	    /**
	     * Create unzipper object
	     * @param zipStream input stream of the zip file
	     * @param destinationPath directory on phone where the content should be extracted
	     */
	    public UnZipper(InputStream zipStream, String destinationPath) {
	        mIS = zipStream;
	        mDestinationPath = destinationPath;
	    }

	    /**
	     * Unzip the content
	     */
	    public void unzip() {

	        Log.d(TAG, "unzipping  to " + mDestinationPath);

	        ZipInputStream zipInputStream;
			try {
				// The first failing entry ends the whole extraction through this catch, including
				// a RuntimeException from createDir; entries already written stay on disk.
				zipInputStream = new ZipInputStream(mIS);

				ZipEntry entry = null;
		        while ((entry = zipInputStream.getNextEntry()) != null) {
		            unzipEntry(zipInputStream, entry, mDestinationPath);
		        }   
	        } catch (Exception e) {
	            Log.e(TAG, "Error while extracting file ", e);
			}


	    }

	    /**
	     * Unzip entry to given directory
	     * @param zipInputStream input stream of zip file
	     * @param zipEntry entry to be extracted
	     * @param destinationPath path where file will be extracted
	     * @throws IOException
	     */
	    private void unzipEntry(ZipInputStream zipInputStream, ZipEntry zipEntry, String destinationPath) throws IOException {

	        // Entry names are resolved against destinationPath as they appear in the archive.
	        // Missing parent directories are created before writing a file, since an archive need
	        // not list its directories as entries.
	        if (zipEntry.isDirectory()) {
	            createDir(new File(destinationPath, zipEntry.getName()));
	            return;
	        } else {
	            File outputFile = new File(destinationPath,  zipEntry.getName());
	            if (!outputFile.getParentFile().exists()) {
	                createDir(outputFile.getParentFile());
	            }
	            Log.v(TAG, "Extracting: " + zipEntry);
	            // The buffered wrapper reads from the zip stream, which yields only the current
	            // entry's bytes until the next getNextEntry; it is left open because closing it
	            // would close the whole archive stream.
	            BufferedInputStream inputStream = new BufferedInputStream(zipInputStream);
	            BufferedOutputStream outputStream = new BufferedOutputStream(new
	                FileOutputStream(outputFile));
	            try {
	                IOUtils.copy(inputStream, outputStream);
	            } finally {
	                // closeEntry positions the archive for the next entry even if the copy failed.
	                outputStream.close();
	                zipInputStream.closeEntry();
	            }
	        }
	    }  

	    /**
	     * Create directory 
	     * @param dir director which should be created
	     */
	    private void createDir(File dir){
	        // An existing directory is accepted as is; mkdirs creates any missing parents, and a
	        // false result becomes a RuntimeException.
	        if (dir.exists()) {
	            return;
	        }
	        Log.v(TAG, "Creating dir " + dir.getName());
	        if (!dir.mkdirs())
	           {
	            throw new RuntimeException("Can not create dir " + dir);
			   }
	    }     
	}

	
	@Override
	public void update(Observable observable, Object data) {
	}
	
	/**
	 * Performs one incremental load: the endpoints are queried in a fixed order, each response
	 * updating and saving its model type before the next request is made.
	 */
	protected class ReadCategoriesTask implements Runnable {
		@Override

		public void run() {
			Resources resources = SynchronizerService.this.getResources();
			// APP_SLUG and APP_CONFIG are string resources looked up by name at run time; the slug
			// forms part of the host name and APP_CONFIG is a path segment for the items, apps and
			// custom-screen endpoints.
			String thisSlug = resources.getString(resources.getIdentifier("APP_SLUG", "string", getPackageName()));
			
			// have the most recent timestamp, so no need to grab everything
        	long lastLoaded = Long.parseLong(getDataLoadingParameter("app.data.loaded", "0", SynchronizerService.this));
			String APP_CONFIG = resources.getString(resources.getIdentifier("APP_CONFIG", "string", SynchronizerService.this.getPackageName()));
            
        	
        	try {
        		// Installing an empty map marks the load as active for downloadDrawable, which
        		// from now on queues image downloads instead of starting them.
        		synchronized(SynchronizerService.class) {
        			toDownload = new HashMap<String, Runnable>();
        		}
        		
        		String categoriesJSON;
        		// With no timestamp the category list is requested without a suffix; the other
        		// endpoints always append the timestamp, so on a first load they receive 0.
        		if(lastLoaded > 0) {
        			categoriesJSON = fetchJSON("http://" + thisSlug + ".content.example/categories/get/" + lastLoaded);
            	} else {
            		categoriesJSON = fetchJSON("http://" + thisSlug + ".content.example/categories/get");
            	}
        		// A null result means the request failed, returned no JSON or had an empty body;
        		// that model type is left unchanged and the next endpoint is still queried.
        		if(categoriesJSON != null) {
            		Collection<Category> categories = JSON.std.listOfFrom(Category.class, categoriesJSON);
            		Category.update(categories, SynchronizerService.this);	
            		Category.save(SynchronizerService.this);
            	}
            	
        		Log.e("SS", "Fetching: " + "http://" + thisSlug + ".content.example/items/get/" + APP_CONFIG + "/" + lastLoaded);
        		String itemsJSON = fetchJSON("http://" + thisSlug + ".content.example/items/get/" + APP_CONFIG + "/" + lastLoaded);
            	if(itemsJSON != null) {
            		// parse the JSON into objects

            		itemsJSON = itemsJSON.replace("\"excluded_apps\":[],", "");
            		// Together with the excluded_apps removal above, these rewrites run on the raw
            		// text before binding: null fields and categories values followed by a comma
            		// become empty arrays. They match only this exact spacing, so differently
            		// formatted JSON passes through unchanged.
            		itemsJSON = itemsJSON.replace("\"fields\":null,", "\"fields\": [],");
            		itemsJSON = itemsJSON.replace("\"categories\":null,", "\"categories\": [],");
            		
            		Log.e("SS", "Got item JSON: " + itemsJSON);
            		
            		// listOfFrom binds each array element to an Item; a mismatch throws
            		// JSONObjectException, which skips every remaining endpoint and the timestamp
            		// update and goes straight to the finally block.
            		Collection<Item> items = JSON.std.listOfFrom(Item.class, itemsJSON);
            		Item.update(items, SynchronizerService.this);
            		Item.save(SynchronizerService.this);
            	}
            	
        		Log.e("SS", "Fetching: " + "http://" + thisSlug + ".content.example/apps/get/" + APP_CONFIG + "/" + lastLoaded);
        		String appsJSON = fetchJSON("http://" + thisSlug + ".content.example/apps/get/" + APP_CONFIG + "/" + lastLoaded);
            	if(appsJSON != null) {
            		Log.e("SS", "Got App JSON: " + appsJSON);
            		Collection<App> apps = JSON.std.listOfFrom(App.class, appsJSON);
            		
            		Log.e("SS", "Got apps: " + apps);
            		for(App app : apps) {
            			Log.e("SS", "App? " + app.getStyles());
            		}
            		
            		App.update(apps, SynchronizerService.this);
            		App.save(SynchronizerService.this);
            	}
            	
            	// now fetch custom screens
        		Log.e("SS", "Fetching: " + "http://" + thisSlug + ".content.example/customScreens/get/" + APP_CONFIG + "/" + lastLoaded);
        		String screensJSON = fetchJSON("http://" + thisSlug + ".content.example/customScreens/get/" + APP_CONFIG + "/" + lastLoaded);
        		Log.e("SS", "Got Screens JSON? " + screensJSON);
            	if(screensJSON != null) {
            		// parse the JSON into objects
            		Collection<CustomScreen> screens = JSON.std.listOfFrom(CustomScreen.class, screensJSON);
            		CustomScreen.update(screens, SynchronizerService.this);
            		CustomScreen.save(SynchronizerService.this);
            	}
            	
            	// now fetch topics
        		Log.e("SS", "Fetching: " + "http://" + thisSlug + ".content.example/topics/get/" + lastLoaded);
        		String topicsJSON = fetchJSON("http://" + thisSlug + ".content.example/topics/get/" + lastLoaded);
        		Log.e("SS", "Got Topics JSON? " + topicsJSON);
            	if(topicsJSON != null) {
            		// parse the JSON into objects
            		Collection<Topic> topics = JSON.std.listOfFrom(Topic.class, topicsJSON);
            		Topic.update(topics, SynchronizerService.this);
            		Topic.save(SynchronizerService.this);
            	}
            	
            	// now fetch discussion posts
            	Log.e("SS", "Fetching: " + "http://" + thisSlug + ".content.example/discussionposts/get/" + lastLoaded);
        		String postsJSON = fetchJSON("http://" + thisSlug + ".content.example/discussionposts/get/" + lastLoaded);
        		Log.e("SS", "Got DiscussionPosts JSON? " + postsJSON);
            	if(postsJSON != null) {
            		// parse the JSON into objects
            		Collection<DiscussionPost> posts = JSON.std.listOfFrom(DiscussionPost.class, postsJSON);
            		
            		DiscussionPost.update(posts, SynchronizerService.this);
            		DiscussionPost.save(SynchronizerService.this);
            	}
            	
            	// now fetch profiles
        		Log.e("SS", "Fetching: " + "http://" + thisSlug + ".content.example/profiles/get/" + lastLoaded);
        		String profilesJSON = fetchJSON("http://" + thisSlug + ".content.example/profiles/get/" + lastLoaded);
        		Log.e("SS", "Got Profiles JSON? " + profilesJSON);
            	if(profilesJSON != null) {
            		// parse the JSON into objects
            		Collection<Profile> profiles = JSON.std.listOfFrom(Profile.class, profilesJSON);
            		Profile.update(profiles, SynchronizerService.this);
            		Profile.save(SynchronizerService.this);
            	}
            	
            	
            	// now fetch deletions
        		Log.e("SS", "Fetching: " + "http://" + thisSlug + ".content.example/deletions/get/" + lastLoaded);
        		String deletionsJSON = fetchJSON("http://" + thisSlug + ".content.example/deletions/get/" + lastLoaded);
        		Log.e("SS", "Got Deletions JSON? " + deletionsJSON);
            	if(deletionsJSON != null) {
            		// parse the JSON into objects
            		Collection<Deletion> deletions = JSON.std.listOfFrom(Deletion.class, deletionsJSON);
            		Deletion.update(deletions, SynchronizerService.this);
            		Deletion.save(SynchronizerService.this);
            	}
            	
            	Log.e("SS", "Writing app.data.loaded " + Long.toString(System.currentTimeMillis()/1000L));
		    	// The timestamp is stored in seconds, and only when every step above finished
		    	// without an exception; after a failure the next load asks again from the previous
		    	// timestamp.
		    	writeDataLoadingParameter("app.data.loaded", Long.toString(System.currentTimeMillis()/1000L), SynchronizerService.this);

        	} catch(JSONObjectException e) {
			    e.printStackTrace();
			}  catch(IOException e) {
				e.printStackTrace();
			} finally {
            	// run the image downloads queued while loading
            	HashMap<String, Runnable> queued;
            	// The map is detached under the lock and set to null before the queued tasks run,
            	// so downloads requested from now on start at once instead of being added to a map
            	// that is no longer drained.
            	synchronized(SynchronizerService.class) {
            		queued = toDownload;
            		toDownload = null;
            	}
            	if(queued != null && queued.size() > 0) {
            		// Each task runs through Thread.run, so the queued downloads execute one after
            		// another on this thread before the loading flag is cleared.
            		for(Runnable r: queued.values()) {
            			(new Thread(r)).run();
            		}
            		queued.clear();
            	}
			}
        	
        	
        	// Cleared only after the queued downloads have finished, so onHandleIntent cannot
        	// start a new load while they are still running.
        	isLoadingData = false;
        	Log.e("SS", "isForcedRefresh? " + (isForcedRefresh ? "YES" : "NO"));
			// The flag is read here and then reset, so the next load counts as forced only if its
			// own intent sets forceUpdate.
			if(!isForcedRefresh) {
				Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction("app.data.loaded");
	            sendBroadcast(broadcastIntent);
	            Log.e(this.getClass().getSimpleName(), "did app.data.loaded");
			}
        	isForcedRefresh = false;
        	
		}
	}
	
	/**
	 * Fetches on a background thread the discussion posts changed since the last load
	 * (app.data.loaded in SharedPreferences) and saves them.
	 * 
	 * @param context the context
	 * @param after_submit whether to broadcast "discussionposts.reloaded" when done
	 */
	public static void reloadDiscussionPosts(final Context context, final boolean after_submit) {
		Thread t = new Thread() {
    	    public void run() {
		
    	    	// Reads app.data.loaded straight from the package preferences, the same store
    	    	// getDataLoadingParameter uses; this method does not advance the timestamp.
    	    	long lastLoaded = Long.parseLong(
    	    				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
    	    				.getString("app.data.loaded", "0"));
    	    	
    	    	// now fetch discussion posts
            	
    	    	Resources resources = context.getResources();
				String thisSlug = resources.getString(resources.getIdentifier("APP_SLUG", "string", context.getPackageName()));
    	    	
    	    	Log.e("SS", "Fetching: " + "http://" + thisSlug + ".content.example/discussionposts/get/" + lastLoaded);
        		String postsJSON = fetchJSON("http://" + thisSlug + ".content.example/discussionposts/get/" + lastLoaded);
        		Log.e("SS", "Got DiscussionPosts JSON? " + postsJSON);
            	if(postsJSON != null) {
            		// Any exception from parsing or saving is swallowed, and then no broadcast is
            		// sent even when after_submit is true.
            		try {
            		// parse the JSON into objects
            		Collection<DiscussionPost> posts = JSON.std.listOfFrom(DiscussionPost.class, postsJSON);
            		DiscussionPost.update(posts, context);
            		
            		DiscussionPost.save(context);
            		
            		if(after_submit) {
            			Intent broadcastIntent = new Intent();
	            	    broadcastIntent.setAction("discussionposts.reloaded");
	            	    context.sendBroadcast(broadcastIntent);

            		}

            	} catch(Exception e) {
            		
            	}
            	
        	}}
    	};
    	
		t.start();
	}
	
	/**
	 * Same flow as reloadDiscussionPosts for profiles: on a new thread it fetches profiles changed
	 * since app.data.loaded, updates and saves them, and broadcasts profiles.reloaded when
	 * after_submit is set. Failures are swallowed without a broadcast, and the stored timestamp is
	 * left unchanged.
	 */
	public static void reloadProfiles(final Context context, final boolean after_submit) {
		Thread t = new Thread() {
		    public void run() {
	
		    	long lastLoaded = Long.parseLong(
		    				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
		    				.getString("app.data.loaded", "0"));
		    	
		    	// now fetch profiles
		    	
		    	Resources resources = context.getResources();
				String thisSlug = resources.getString(resources.getIdentifier("APP_SLUG", "string", context.getPackageName()));
		    	
		    	Log.e("SS", "Fetching: " + "http://" + thisSlug + ".content.example/profiles/get/" + lastLoaded);
		    	String profilesJSON = fetchJSON("http://" + thisSlug + ".content.example/profiles/get/" + lastLoaded);
		    	Log.e("SS", "Got Profiles JSON? " + profilesJSON);
		    	if(profilesJSON != null) {
		    		try {
		    		// parse the JSON into objects
		    		Collection<Profile> profiles = JSON.std.listOfFrom(Profile.class, profilesJSON);
		    		Profile.update(profiles, context);
		    		
		    		Profile.save(context);
		    		
		    		if(after_submit) {
		    			Intent broadcastIntent = new Intent();
		    		    broadcastIntent.setAction("profiles.reloaded");
		    		    context.sendBroadcast(broadcastIntent);
		    		}

		    	} catch(Exception e) {
		    		
		    	}
		    	
		}}
		};
		
		t.start();
	}
	
	/**
	 * Same flow for items, adding the APP_CONFIG path segment and broadcasting items.reloaded when
	 * after_submit is set; the stored timestamp is left unchanged.
	 */
	public static void reloadItems(final Context context, final boolean after_submit) {
		Thread t = new Thread() {
    	    public void run() {
		
    	    	long lastLoaded = Long.parseLong(
    	    				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
    	    				.getString("app.data.loaded", "0"));
    	    	
    	    	// now fetch items
            	
    	    	Resources resources = context.getResources();
				String thisSlug = resources.getString(resources.getIdentifier("APP_SLUG", "string", context.getPackageName()));
	    		String APP_CONFIG = resources.getString(resources.getIdentifier("APP_CONFIG", "string", context.getPackageName()));
	            
    	    	
    	    	Log.e("SS", "Fetching: " + "http://" + thisSlug + ".content.example/items/get/" + APP_CONFIG + "/" + lastLoaded);
        		String itemsJSON = fetchJSON("http://" + thisSlug + ".content.example/items/get/" + APP_CONFIG + "/" + lastLoaded);
        		Log.e("SS", "Got Items JSON? " + itemsJSON);
            	if(itemsJSON != null) {
            		try {
            		// parse the JSON into objects
            		Collection<Item> items = JSON.std.listOfFrom(Item.class, itemsJSON);
            		Item.update(items, context);
            		
            		Item.save(context);
            		
            		if(after_submit) {
            			Intent broadcastIntent = new Intent();
	            	    broadcastIntent.setAction("items.reloaded");
	            	    context.sendBroadcast(broadcastIntent);

            		}

            		} catch(Exception e) {
            		
            		}
            	
        	}}
    	};
    	
		t.start();
	}
	
	
	
	public static App getApp(Context context) {
		return App.getOne(context);
	}
	
	
	/**
	 * Issues a GET and returns the body only when the status is 200 and the Content-Type header
	 * contains json; any other status, a missing header, an I/O failure or an empty body yields
	 * null. Lines are joined without separators, which keeps the JSON meaning because line breaks
	 * only separate tokens.
	 */
	private static String fetchJSON(String url) {
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        try {
          HttpResponse response = client.execute(httpGet);
          StatusLine statusLine = response.getStatusLine();
          int statusCode = statusLine.getStatusCode();
          Header contentType = response.getFirstHeader("Content-Type");
          if (statusCode == 200 && contentType != null && contentType.getValue().contains("json")) {
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            String line;
            while((line = reader.readLine()) != null) {
              builder.append(line);
            }
          }
        } catch (ClientProtocolException e) {
          e.printStackTrace();
          return null;
        } catch (IOException e) {
          e.printStackTrace();
          return null;
        }
        if(builder.length() > 0) {
        	return builder.toString();
        }
        return null;
	}
	
	/**
	 * Reads a string from the package preferences; a null context gives null rather than the
	 * default.
	 */
	protected String getDataLoadingParameter(String parameter, String defaultValue, Context context) {
		if(context != null) {
	    	return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(parameter, defaultValue);
	    }
		return null;
    }
    
    /**
     * commit writes synchronously, so a reader started after this returns sees the value; a null
     * context writes nothing.
     */
    protected void writeDataLoadingParameter(String parameter, String value, Context context) {
    	if(context != null) {
	    	SharedPreferences loadingPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	        SharedPreferences.Editor loadingEdit = loadingPrefs.edit();
	    	loadingEdit.putString(parameter, value);
	        loadingEdit.commit();
    	}
    }
	
	/**
	 * Starts or queues a download unless the base file is already stored. The check uses the same
	 * name fetchFile writes: the URL is rebuilt through URI, which quotes characters such as
	 * spaces in the path, and the result is URLEncoder-encoded into a flat file name with no path
	 * separators. Only the unmodified file is checked, so a stored base image also skips its
	 * variants.
	 */
	public void downloadDrawable(String filename) {
		try {

	        URL url = new URL(filename);
	        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	        url = uri.toURL();
	        String file = URLEncoder.encode(url.toString(), "UTF-8");
        
			if(!this.getFileStreamPath(file).exists()) {
				// queue the download while a data load is running
				synchronized(SynchronizerService.class) {
					if(toDownload == null) {
						(new DownloadFileTask(filename)).execute();
					} else {
						toDownload.put(filename, new DownloadFileTask(filename));
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
	
	/**
     * Checks whether the screen is taller than 480dp.
     */
    public static boolean checkIfTall(Context context) {
    	Configuration config = new Configuration();
		config.setToDefaults();

    	// Example: a screenHeightDp of 640 counts as tall, while 480 does not.
    	return (context.getResources().getConfiguration().screenHeightDp > 480);
    }
    
    /**
     * Lists the suffixes fetched on emulators and debug builds: tall screens get each scale with
     * and without the -Long prefix, eight in all, other screens the four scales only.
     */
    public String[] getVariants() {
    	if(checkIfTall(this)) {
        	return new String[] {"@1.5x", "-Long@1.5x",  "@2x", "-Long@2x", "@3x", "-Long@3x", "@4x", "-Long@4x"};
        } else {
        	return new String[] {"@1.5x", "@2x", "@3x", "@4x"};
        }
    }
    
    // function is for running through all of the variants
    public void downloadDrawableSync(String filename) {
		try {
	        URL url = new URL(filename);
	        
	        // Only URLs whose host contains one of the two host names checked here are fetched;
	        // any other URL returns at once and stores nothing.
	        if(!url.getHost().contains("content.example") && !url.getHost().contains("s3.amazonaws.com")) {
	        	return;
	        }
	        
	        fetchFile(filename);
	        
	        // first, check to see if we are on an emulator or a debug build
	        X500Principal DEBUG_DN; // Signature of Android Debug Certificate
	        boolean isDebuggable = false;
	        
	        // The build counts as debuggable when the subject of its first signing certificate
	        // equals the standard Android debug certificate name; that or a generic build
	        // fingerprint selects the path that fetches every variant.
	        DEBUG_DN = new X500Principal(     "CN=Android Debug,O=Android,C=US" );
            // Get app's own certificate
            Signature signatures[] = getPackageManager().getPackageInfo( getPackageName(), PackageManager.GET_SIGNATURES ).signatures;

            // Get Certificate Factory
            CertificateFactory cf = CertificateFactory.getInstance(  "X.509" );
            InputStream input = new ByteArrayInputStream(signatures[0].toByteArray());
            // Read app's own certificate
            X509Certificate origCert = (X509Certificate) cf.generateCertificate(  input  );
            // Check if the certificate has the same DN (Distinguished Name)
            if( origCert.getSubjectX500Principal().equals( DEBUG_DN ) )
                isDebuggable = true;
	        
	        
	        
	        if(Build.FINGERPRINT.contains("generic") || isDebuggable) {
	        	// we're on an emulator or a debug build and fetch all variants
	            for(String variant : getVariants()) {
		        	int last = filename.lastIndexOf('.');
		        	if(variant != null && last > 0) {
		        		String f = filename.substring(0, last) + variant + filename.substring(last);
		        		fetchFile(f);
		        	}
		        }
	        } else {
	        	// only fetch the variant for the dpi we are on
		        String newurl = modifyURL(filename, SynchronizerService.this);
		        // If modifyURL returns the name unchanged, as for a medium or unlisted density on
		        // a short screen, no variant is fetched. Otherwise, when that variant was not
		        // stored and the density is above medium, the @2x variant is tried; fetchFile also
		        // returns false for a variant already on disk, so the @2x attempt happens in that
		        // case too.
		        if(!newurl.equals(filename)) {
		        	boolean success = fetchFile(newurl);
		        	
		        	DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		        	
		        	if(!success && metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
			        	if(!success) {
			        		// fetch the 2x modification
			        		String newurl2x = modifyURLWithModifier(filename, "@2x");
			        		if(!newurl2x.equals(filename)) {
			        			fetchFile(newurl2x);
			        		}
			        	}
		        	}
		        }
	        }
	        
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private static String modifyURL(String filename, Context context) {
        // add a modifier (@2x, @3x, @4x, etc.) based on the DPI of the device
        String modifier = "";
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        
        if(checkIfTall(context)) {
        	modifier += "-Long";
        }
        
        // Only exact bucket values match; densities between buckets, such as 400 or 560, fall to
        // default and get no scale suffix.
        switch(metrics.densityDpi) {
        	case DisplayMetrics.DENSITY_MEDIUM: 
        	default: 
        		break;
        	case DisplayMetrics.DENSITY_LOW:
        		modifier += "@.75x";
        		break;
        	case DisplayMetrics.DENSITY_HIGH: 
        		modifier += "@1.5x";
        		break;
        	case DisplayMetrics.DENSITY_XHIGH: 
        		modifier += "@2x";
        		break;
        	case DisplayMetrics.DENSITY_XXHIGH: 
        		modifier += "@3x";
        		break;
        	case DisplayMetrics.DENSITY_XXXHIGH: 
        		modifier += "@4x";
        		break;
        }
        return modifyURLWithModifier(filename, modifier);
    }
    
    private static String modifyURLWithModifier(String filename, String modifier) {
    	// insert the modifier before the file extension; without an extension or modifier the path stays unchanged
        int last = filename.lastIndexOf('.');
    	if(modifier != null && last > 0) {
        	filename = filename.substring(0, last) + modifier + filename.substring(last);
        }
        return filename;
    }
    
    /**
     * Stores one URL as a private file unless it already exists, returning true only when this
     * call wrote a file. A HEAD request first checks for status 200 and a Content-Type containing
     * image/, binary/ or application/; only then is the body read over a plain URL connection.
     */
    private boolean fetchFile(String filename) {
        try {
	        URL url = new URL(filename);
	        // Rebuilding through the multi-argument URI constructor quotes illegal characters in
	        // each component; downloadDrawable and getDrawable repeat the same steps, which keeps
	        // the stored file name and the looked-up name the same.
	        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	        url = uri.toURL();
	        String file = URLEncoder.encode(url.toString(), "UTF-8");
	        
	        if(!this.getFileStreamPath(file).exists()) {
		        HttpClient client = new DefaultHttpClient();
		        // HttpHead is built from the URI, so only headers are requested here; the body
		        // comes from a second request below.
		        HttpUriRequest request = new HttpHead(uri);

		        HttpResponse response = client.execute(request);
		
		        StatusLine statusLine = response.getStatusLine();
		        int statusCode = statusLine.getStatusCode();
		        Header contentType = response.getFirstHeader("Content-Type");
		        if (statusCode == 200 && contentType != null && (contentType.getValue().contains("image/") 
		        							|| contentType.getValue().contains("binary/")
		        							|| contentType.getValue().contains("application/"))) {
		        	InputStream input = url.openConnection().getInputStream();
		            BufferedInputStream in = new BufferedInputStream(input);
		            // The buffer starts at 50 bytes and grows as bytes are appended one read at a
		            // time; the whole image is held in memory before being written.
		            ByteArrayBuffer byteData = new ByteArrayBuffer(50);
		            int b = 0;
		            while ((b = in.read()) != -1) {
		                  byteData.append((byte) b);
		            }
		            
		            // The file name is the URL-encoded form of the rebuilt URL, the same name
		            // downloadDrawable checks and getDrawable looks up.
		            FileOutputStream fos = openFileOutput(file, Context.MODE_PRIVATE);
		            fos.write(byteData.toByteArray());
		            fos.close();
		            
		            return true;
		        }
	        }
        } catch (MalformedURLException e) {
        	e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			return true;
		}
        return false;
    }
    
    /**
     * Decodes a stored image, downsampling by a power of two when it is at least twice as wide as
     * maxWidth. A first pass with inJustDecodeBounds reads only the size; the stream is then
     * reopened because that pass consumed it. A missing file or read error gives null.
     */
    @SuppressWarnings("deprecation")
	private static BitmapDrawable getDrawableFromPath(String path, int maxWidth, Context context) {
    	if(maxWidth <= 0) {
    		return (BitmapDrawable) BitmapDrawable.createFromPath(path);
    	}
    	
    	BitmapDrawable d = null;
		try {
			FileInputStream fis = new FileInputStream(path);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, opts);

			// Get sampleSize, which will be a power of two,
			// based on the width of the image.
			int imageSide = opts.outWidth;
			// Worked example: width 1000 and maxWidth 300: 1000/1/2 = 500 is at least 300, so
			// sampleSize becomes 2; 1000/2/2 = 250 is below 300 and the loop stops, decoding at
			// 500 pixels wide. A width of 599 keeps sampleSize 1 and the full image is loaded.
			int sampleSize = 1;
			// Double the sample size while the halved width still reaches maxWidth.
			while(imageSide/sampleSize/2 >= maxWidth) {
				sampleSize *= 2;
			}
			
			
			if(sampleSize == 1) {
				return (BitmapDrawable) BitmapDrawable.createFromPath(path);
			}

			fis = new FileInputStream(path);

			opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inSampleSize = sampleSize;
			// we pass in context.getResources() because we want to scale the
			// drawable to account for differences in DPI

			d = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(fis, null, opts));
			fis.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return d;
    }
    
    /**
     * Returns 4 for any display exactly 1440 pixels wide and the reported density otherwise.
     */
    public static float getAdjustedDensity(DisplayMetrics metrics) {
    	if(metrics.widthPixels == 1440) {	
    		return 4;
    	}
    	
    	return metrics.density;
    }
    
    public static String getAdjustedURLModifier(DisplayMetrics metrics, String modifier) {
    	if(metrics.widthPixels == 1440 && metrics.density == 3.0f) {	
    		modifier = modifier.replace("3x", "4x");
    	}
    	if(metrics.widthPixels == 1080 && metrics.density == 2.5f) {	
    		modifier = modifier.replace("3x", "4x");
    	}
    	
    	return modifier;
    }
    
    /**
     * Looks up the downloaded density variants of the file that fit the screen density,
     * falling back to the unmodified file, and scales the result to the screen.
     * 
     * @param filename the file to fetch
     * @param maxWidth the maximum width of the image displayed on the screen. If <= 0, do not scale.
     * @param context the context
     * @return the drawable, or null if no downloaded version exists
     */
    public static Drawable getDrawable(String filename, int maxWidth, Context context) {
    	BitmapDrawable d = null;

		try {
	        URL url = new URL(filename);
	        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	        url = uri.toURL();
	        filename = url.toString();
	        
	        String newurl = SynchronizerService.modifyURL(filename, context);
	        
	        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	        boolean tall = SynchronizerService.checkIfTall(context);
	        
	        
	        
	        // try the @1.5x, @2x, @3x and @4x variants in turn depending on the dpi,
	        // a later match replacing an earlier one
	        if(metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
	        	// Thresholds use the platform buckets 160, 240, 320, 480 and 640. On a 480 dpi
	        	// screen the @1.5x, @2x and @3x lookups all run and the last file found wins, and
	        	// @4x runs only if none was found; on a 320 dpi screen @3x is tried only when
	        	// neither @1.5x nor @2x exists, and @4x never.
	        	String file = URLEncoder.encode(SynchronizerService.modifyURLWithModifier(filename, "@1.5x"), "UTF-8");
		    	File path = context.getFileStreamPath(file);
				if(path.exists()) {
					d = getDrawableFromPath(path.getAbsolutePath(), maxWidth, context);
					
					if(d != null) {
						// The target density is densityDpi squared over the variant's bucket, and
						// mod is that result over the bucket again, applied to the intrinsic size
						// read after setting the density. Worked example on a 320 dpi screen:
						// 102400/240 gives 426 by integer division, so the bounds are 426/240,
						// about 1.78 times the intrinsic size.
						float factor = metrics.densityDpi * metrics.densityDpi;
						float target = DisplayMetrics.DENSITY_HIGH;
						factor = (int)factor / (int)target;
						d.setTargetDensity((int)factor);
						float mod = factor/target;
						
						d.setBounds(0, 0, (int)(mod*d.getIntrinsicWidth()), (int)(mod*d.getIntrinsicHeight()));
					}
				}
				// On tall screens a -Long file at the same scale replaces the plain one when it
				// exists.
				if(tall) {
		        	file = URLEncoder.encode(SynchronizerService.modifyURLWithModifier(filename, "-Long@1.5x"), "UTF-8");
			    	path = context.getFileStreamPath(file);
					if(path.exists()) {
						d = getDrawableFromPath(path.getAbsolutePath(), maxWidth, context);
						if(d != null) {
							float factor = metrics.densityDpi * metrics.densityDpi;
							float target = DisplayMetrics.DENSITY_HIGH;
							factor = (int)factor / (int)target;
							d.setTargetDensity((int)factor);
							float mod = factor/target;
							
							d.setBounds(0, 0, (int)(mod*d.getIntrinsicWidth()), (int)(mod*d.getIntrinsicHeight()));
						}
					}
		        }
	        }
	        // Entered above 240 dpi, or above 160 dpi when no @1.5x file was found.
	        if(metrics.densityDpi > DisplayMetrics.DENSITY_HIGH || (d == null && metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM)) {
	        	String file = URLEncoder.encode(SynchronizerService.modifyURLWithModifier(filename, "@2x"), "UTF-8");
		    	File path = context.getFileStreamPath(file);
				if(path.exists()) {
					d = getDrawableFromPath(path.getAbsolutePath(), maxWidth, context);
					
					if(d != null) {
						// Same scaling against 320: on a 480 dpi screen 230400/320 gives a target
						// density of 720 and a bounds factor of 2.25.
						float factor = metrics.densityDpi * metrics.densityDpi;
						float target = DisplayMetrics.DENSITY_XHIGH;
						factor = (int)factor / (int)target;
						d.setTargetDensity((int)factor);
						float mod = factor/target;
						
						d.setBounds(0, 0, (int)(mod*d.getIntrinsicWidth()), (int)(mod*d.getIntrinsicHeight()));
					}
				}
				if(tall) {
		        	file = URLEncoder.encode(SynchronizerService.modifyURLWithModifier(filename, "-Long@2x"), "UTF-8");
			    	path = context.getFileStreamPath(file);
					if(path.exists()) {
						d = getDrawableFromPath(path.getAbsolutePath(), maxWidth, context);
						
						if(d != null) {
							float factor = metrics.densityDpi * metrics.densityDpi;
							float target = DisplayMetrics.DENSITY_XHIGH;
							factor = (int)factor / (int)target;
							d.setTargetDensity((int)factor);
							float mod = factor/target;
							
							d.setBounds(0, 0, (int)(mod*d.getIntrinsicWidth()), (int)(mod*d.getIntrinsicHeight()));
						}
					}
		        }
	        }
	        // Entered above 320 dpi, or above 240 dpi when nothing has been found yet. The suffix
	        // passes through getAdjustedURLModifier, so on the two screens it lists this lookup
	        // reads the @4x file instead.
	        if(metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH || (d == null && metrics.densityDpi > DisplayMetrics.DENSITY_HIGH)) {
	        	String file = URLEncoder.encode(SynchronizerService.modifyURLWithModifier(filename, SynchronizerService.getAdjustedURLModifier(metrics, "@3x")), "UTF-8");
		    	File path = context.getFileStreamPath(file);
				if(path.exists()) {
					d = getDrawableFromPath(path.getAbsolutePath(), maxWidth, context);
					
					if(d != null) {
						float factor = metrics.densityDpi * metrics.densityDpi;
						// Against 480 on a 480 dpi screen, 230400/480 gives 480 and a bounds
						// factor of 1.
						float target = DisplayMetrics.DENSITY_XXHIGH;
						factor = (int)factor / (int)target;
						d.setTargetDensity((int)factor);
						float mod = factor/target;
						
						d.setBounds(0, 0, (int)(mod*d.getIntrinsicWidth()), (int)(mod*d.getIntrinsicHeight()));
					}
				}
				if(tall) {
		        	file = URLEncoder.encode(SynchronizerService.modifyURLWithModifier(filename, SynchronizerService.getAdjustedURLModifier(metrics, "-Long@3x")), "UTF-8");
			    	path = context.getFileStreamPath(file);
					if(path.exists()) {
						d = getDrawableFromPath(path.getAbsolutePath(), maxWidth, context);
						
						if(d != null) {
							float factor = metrics.densityDpi * metrics.densityDpi;
							float target = DisplayMetrics.DENSITY_XXHIGH;
							factor = (int)factor / (int)target;
							d.setTargetDensity((int)factor);
							float mod = factor/target;
							
							d.setBounds(0, 0, (int)(mod*d.getIntrinsicWidth()), (int)(mod*d.getIntrinsicHeight()));
						}
					}
		        }
	        }
	        // Entered above 480 dpi, or above 320 dpi when nothing has been found yet.
	        if(metrics.densityDpi > DisplayMetrics.DENSITY_XXHIGH || (d == null && metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH)) {
	        	String file = URLEncoder.encode(SynchronizerService.modifyURLWithModifier(filename, "@4x"), "UTF-8");
		    	File path = context.getFileStreamPath(file);
				
	        	if(path.exists()) {
					d = getDrawableFromPath(path.getAbsolutePath(), maxWidth, context);
					
					if(d != null) {
						float factor = metrics.densityDpi * metrics.densityDpi;
						float target = DisplayMetrics.DENSITY_XXXHIGH;
						if(metrics.density == 3.5f) {
							// keep the device density and the natural size
							factor = metrics.densityDpi;
							d.setTargetDensity((int)factor);
							target = factor;
						} else {
							// Scaled against 640: on a 640 dpi screen 409600/640 gives 640 and a
							// bounds factor of 1.
							factor = (int)factor / (int)target;
							d.setTargetDensity((int)factor);
						}
						float mod = factor/target;
						
						d.setBounds(0, 0, (int)(mod*d.getIntrinsicWidth()), (int)(mod*d.getIntrinsicHeight()));
					}
				}
				if(tall) {
		        	file = URLEncoder.encode(SynchronizerService.modifyURLWithModifier(filename, "-Long@4x"), "UTF-8");
			    	path = context.getFileStreamPath(file);
					if(path.exists()) {
						d = getDrawableFromPath(path.getAbsolutePath(), maxWidth, context);
						
						if(d != null) {
							float factor = metrics.densityDpi * metrics.densityDpi;
							float target = DisplayMetrics.DENSITY_XXXHIGH;
							if(metrics.density == 3.5f) {
								factor = metrics.densityDpi;
								d.setTargetDensity((int)factor);
								target = factor;
							} else {
								factor = (int)factor / (int)target;
								d.setTargetDensity((int)factor);
							}
							float mod = factor/target;
							
							d.setBounds(0, 0, (int)(mod*d.getIntrinsicWidth()), (int)(mod*d.getIntrinsicHeight()));
						}
					}
		        }
	        }
	        
	        // The unmodified file is scaled against 160, so on a 480 dpi screen the target density
	        // is 230400/160 = 1440 and the bounds factor 9.
	        if(d == null) {
	        	// fall back to the unmodified file
	        	String file = URLEncoder.encode(filename, "UTF-8");
		    	File path = context.getFileStreamPath(file);
				if(path.exists()) {
					d = getDrawableFromPath(path.getAbsolutePath(), maxWidth, context);
					
					
					if(d != null) {
						float factor = metrics.densityDpi * metrics.densityDpi;
						float target = DisplayMetrics.DENSITY_MEDIUM;
						factor = (int)factor / (int)target;
						d.setTargetDensity((int)factor);
						float mod = factor/target;
						
			        	 
				        d.setBounds(0, 0, (int)(mod*d.getIntrinsicWidth()), (int)(mod*d.getIntrinsicHeight()));
					}
				}
				// On tall screens the -Long file without a scale replaces the plain one when it
				// exists.
				if(tall) {
		        	file = URLEncoder.encode(SynchronizerService.modifyURLWithModifier(filename, "-Long"), "UTF-8");
			    	path = context.getFileStreamPath(file);
					if(path.exists()) {
						d = getDrawableFromPath(path.getAbsolutePath(), maxWidth, context);
						if(d != null) {
							float factor = metrics.densityDpi * metrics.densityDpi;
							float target = DisplayMetrics.DENSITY_MEDIUM;
							factor = (int)factor / (int)target;
							d.setTargetDensity((int)factor);
							float mod = factor/target;
							
							d.setBounds(0, 0, (int)(mod*d.getIntrinsicWidth()), (int)(mod*d.getIntrinsicHeight()));
						}
					}
		        }
	        }
	        return d;
		} catch (UnsupportedEncodingException e) {
			// A malformed URL fails before any lookup, so these paths return null.
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return d;
	}
    
    /**
     * Callback for doFetch; on the broadcast path it can receive null when the download left no
     * readable file.
     */
    public interface Fetcher {
    	public void exec(Drawable d);
    }
    
    /**
     * Delivers a drawable for url to f, at once when a stored file is found, otherwise after a
     * download. In that case a one-shot receiver for app.data.download-<url> is registered before
     * the download is requested, so a fast download's broadcast still reaches it; on receipt it
     * rereads the file, calls f even with null, and unregisters itself. The action uses the same
     * url text that downloadDrawable passes to DownloadFileTask, so both sides must keep it
     * unchanged.
     */
    public void doFetch(final String url, final Context context, final int reqWidth, final Fetcher f) {
    	Drawable drawable = SynchronizerService.getDrawable(url, reqWidth, context);
		if(drawable != null) {
			if(f != null) {
				f.exec(drawable);
			}
		} else {
			IntentFilter filter = new IntentFilter();
    		filter.addAction("app.data.download-" + url);
    		context.registerReceiver(new BroadcastReceiver() {
      		  @Override
      		  public void onReceive(Context context2, Intent intent) {
      			Drawable drawable = SynchronizerService.getDrawable(url, reqWidth, context2);
      			if(f != null) {
	    			f.exec(drawable);
	    		}
      			context2.unregisterReceiver(this);
      		  }
    		}, filter);
    		
    		
    		this.downloadDrawable(url);
		}
    }
}
