/*
 * Models a content category and keeps three lazily loaded, process-wide maps: categories by id,
 * parent id to child category ids, and category id to item ids. Each map is read from and written
 * to the Kryo store under its own key. Sync code feeds categories through update and the relation
 * add and delete methods, then must call the matching save method, because those methods only
 * change memory. Instance methods read these maps to walk the tree: inherited settings climb the
 * parent chain, while item and subcategory lookups descend through the relation maps.
 * createNewDiscussionTopic posts a new topic for the logged-in user on a background thread and
 * reloads items when the reply is JSON.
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Ordered by Comparators.DEFAULT, so sorting a list of categories uses order first and then name.
 */
public class Category implements Comparable<Category> {

                                public String _id;
                                public String ad;
                                public String ad_item;
                                public String ad_url;
                                /**
                                 * Raw stored value; null or empty means the label is inherited
                                 * from the parent through bookmark_button_text(Context).
                                 */
                                public String bookmark_button_text;
                                public String bookmarked_button_text;
                                /**
                                 * Only this category's own flag; isExcludedFromSearch also checks
                                 * the ancestors.
                                 */
                                public boolean excludeFromSearch;
                                public String name;
                                /**
                                 * Nullable; in the default comparator categories without an order
                                 * sort after all the ordered ones.
                                 */
                                public Integer order;
                                /**
                                 * Id of the parent category, or null for a top-level one. update
                                 * turns it into an entry in the parent-to-children map, and the
                                 * inherited-setting methods climb through it.
                                 */
                                public String parent;
                                public boolean reverseSortOrder;
                                public String slug;
                                public boolean sortByNameOnly;
                                public Double updated;
                                public Boolean should_have_index;

    @Override
    public String toString() {
        return (_id + ": " + name);
    }

                                public String get_id() {
                                    return _id;
                                }

                                public void set_id(String _id) {
                                    this._id = _id;
                                }

                                public String getAd() {
                                    return ad;
                                }

                                public void setAd(String ad) {
                                    this.ad = ad;
                                }

                                public String getAd_item() {
                                    return ad_item;
                                }

                                public void setAd_item(String ad_item) {
                                    this.ad_item = ad_item;
                                }

                                public String getAd_url() {
                                    return ad_url;
                                }

                                public void setAd_url(String ad_url) {
                                    this.ad_url = ad_url;
                                }

                                public String getBookmark_button_text() {
                                    return bookmark_button_text;
                                }

                                public void setBookmark_button_text(String bookmark_button_text) {
                                    this.bookmark_button_text = bookmark_button_text;
                                }

                                public String getBookmarked_button_text() {
                                    return bookmarked_button_text;
                                }

                                public void setBookmarked_button_text(String bookmarked_button_text) {
                                    this.bookmarked_button_text = bookmarked_button_text;
                                }

                                public boolean isExcludeFromSearch() {
                                    return excludeFromSearch;
                                }

                                public void setExcludeFromSearch(boolean excludeFromSearch) {
                                    this.excludeFromSearch = excludeFromSearch;
                                }

                                public String getName() {
                                    return name;
                                }

                                public void setName(String name) {
                                    this.name = name;
                                }

                                public Integer getOrder() {
                                    return order;
                                }

                                public void setOrder(Integer order) {
                                    this.order = order;
                                }

                                public String getParent() {
                                    return parent;
                                }

                                public void setParent(String parent) {
                                    this.parent = parent;
                                }

                                public boolean isReverseSortOrder() {
                                    return reverseSortOrder;
                                }

                                public void setReverseSortOrder(boolean reverseSortOrder) {
                                    this.reverseSortOrder = reverseSortOrder;
                                }

                                public String getSlug() {
                                    return slug;
                                }

                                public void setSlug(String slug) {
                                    this.slug = slug;
                                }

                                public boolean isSortByNameOnly() {
                                    return sortByNameOnly;
                                }

                                public void setSortByNameOnly(boolean sortByNameOnly) {
                                    this.sortByNameOnly = sortByNameOnly;
                                }

                                public Double getUpdated() {
                                    return updated;
                                }

                                public void setUpdated(Double updated) {
                                    this.updated = updated;
                                }

                                public Boolean getShould_have_index() {
                                    return should_have_index;
                                }

                                public void setShould_have_index(Boolean should_have_index) {
                                    this.should_have_index = should_have_index;
                                }

    public Category() {
    }

    public Category(String _id) {
        this._id = _id;
    }

    @Override
    public int compareTo(Category another) {
        // Delegates to DEFAULT, so Collections.sort in getSubCategories orders by order, then
        // name.
        return Comparators.DEFAULT.compare(this, another);
    }

    /**
     * Returns this category's own label, or, when that is null or empty, the first non-empty label
     * found walking up the parent chain. Returns null when no ancestor has a label or a parent id
     * is not in the cache.
     */
    public String bookmark_button_text(Context context){
        String blank = null;
        if( this.bookmark_button_text != null && !"".equals(this.bookmark_button_text) ){
            return this.bookmark_button_text;
        }
        if(this.parent != null) {
            // The parent is looked up in the cached category map, so a parent id that has not been
            // synced ends the walk with null.
            Category category = Category.get(this.parent, context);
            if (category != null) {
                return category.bookmark_button_text(context);
            }
        }
        return blank;
    }

    /**
     * Same inheritance walk as bookmark_button_text, but for the label shown once an item is
     * bookmarked.
     */
    public String bookmarked_button_text(Context context){
        String blank = null;
        if( this.bookmarked_button_text != null && !"".equals(this.bookmarked_button_text) ){
            return this.bookmarked_button_text;
        }
        if(this.parent != null) {
            Category category = Category.get(this.parent, context);
            if (category != null) {
                return category.bookmarked_button_text(context);
            }
        }
        return blank;
    }

    /**
     * True if this category or any ancestor reachable through cached parents has excludeFromSearch
     * set, otherwise false. A false flag on a child does not override a true flag higher up.
     */
    public boolean isExcludedFromSearch(Context context){
        if(this.excludeFromSearch){
            return this.excludeFromSearch;
        }
        if(this.parent != null) {
            Category category = Category.get(this.parent, context);
            if (category != null) {
                return category.isExcludedFromSearch(context);
            }
        }
        return false;
    }

    /* Relationships */

    public Collection<Item> getImmediateItems(Context context) {
        // Only items linked directly to this category are used; subcategory items are not
        // included. For a logged-in user whose profile has a region, event lists are then filtered
        // by each item's Region and Business Unit fields.
        HashMap<String, HashSet<String>> categoryToItems = getCategoryItems(context);
        Collection<Item> items = Item.getAll(categoryToItems.get(_id), context);

        // A missing or empty user_logged_name means nobody is logged in, and the items are
        // returned unfiltered.
        SharedPreferences sharedPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String name = sharedPrefs.getString("user_logged_name", "");
        if( name.length() > 0 && items.size() > 0 ){
            Profile profile = Profile.getOneByName(name, context);
            if( profile == null || profile.getRegion() == null ){
                return items;
            }

            // Only the first item is checked. If it is not an event, the whole collection is
            // returned unfiltered, so a list is filtered as all events or not at all.
            Item item = items.iterator().next();
            if( !item.isEvent() ){
                return items;
            }
            // An explicit iterator is used so that non-matching items can be removed from the
            // collection in place during the loop.
            for (Iterator<Item> iterator = items.iterator(); iterator.hasNext(); ) {
                Item currentItem = iterator.next();
                // Items with no Region field are kept untouched, and Business Unit is checked only
                // when Region is present.
                Object region = currentItem.getField("Region", context);
                if( region != null ){
                    String regionString = region.toString();
                    // "All" matches every region; any other value must equal the profile's region
                    // exactly. An item for a different region is removed and skips the business
                    // unit test.
                    if( !regionString.equals("All") ){
                        if( !profile.getRegion().equals(regionString) ){
                            iterator.remove();
                            continue;
                        }
                    }
                    Object businessUnit = currentItem.getField("Business Unit", context);
                    if( businessUnit != null ){
                        String businessUnitString = businessUnit.toString();
                        // Same rule for business unit: "All" passes, and any other value must
                        // equal the profile's business unit.
                        if( !businessUnitString.equals("All") ){
                            if( !profile.getBunit().equals(businessUnitString) ){
                                iterator.remove();
                            }
                        }
                    }
                }
            }
            return items;
        }
        return items;
    }

    /**
     * Validates the input, then starts the post on a new thread and returns true at once. Returns
     * false only for a null or empty topic, no logged-in user, or no profile with that name. The
     * outcome of the request is never passed back to the caller.
     */
    public boolean createNewDiscussionTopic(String topic, String description, Context context){
        // A null topic or description becomes an empty string so it can be sent as a form value;
        // an empty topic then fails the check below.
        if( topic == null ){
            topic = "";
        }
        if( description == null ){
            description = "";
        }
        // Final copies so that the anonymous thread can capture them.
        final String topicText = topic;
        final String descriptionText = description;

        if( topicText.equals("") ){
            return false;
        }

        SharedPreferences sharedPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String name = sharedPrefs.getString("user_logged_name", "");
        if( name.equals("") ){
            return false;
        }
        Resources resources = context.getResources();
        // String resources are looked up by name at runtime; getIdentifier returns 0 when that
        // name does not exist in the app's package.
        int slugStringId = resources.getIdentifier("APP_SLUG", "string", context.getPackageName());
        int client_idStringId = resources.getIdentifier("API_CLIENT_ID", "string", context.getPackageName());
        int client_pwStringId = resources.getIdentifier("API_CLIENT_PW", "string", context.getPackageName());

        String slug = resources.getString(slugStringId);
        Profile profile = Profile.getOneByName(name, context);
        if( profile == null ){
            return false;
        }
        String profileName = profile.name;
        // If the profile points to an item, that item's name is sent instead of the profile's own
        // name.
        if( profile.item != null ){
            Item item = Item.get(profile.item, context);
            if( item != null ){
                profileName = item.name;
            }
        }

        // The endpoint host is built from the APP_SLUG string resource.
        final String URL     = "https://" + slug + ".e.platform.example/api/1.2/create_discussion_topic";
        String client_id = resources.getString(client_idStringId);
        String client_pw = resources.getString(client_pwStringId);

        // The post is started only when both credential resources were found.
        if( client_idStringId > 0 && client_pwStringId > 0 ){
            final String profile_name = profileName;
            new Thread(){
                @Override
                public void run() {
                    StringBuilder builder = new StringBuilder();
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(URL);
                    // HTTP Basic credentials: the client id and password are joined with a colon
                    // and Base64 encoded without line breaks.
                    String userpw = resources.getString(client_idStringId) + ":" + resources.getString(client_pwStringId);
                    userpw = Base64.encodeToString(userpw.getBytes(), Base64.NO_WRAP);
                    httpPost.setHeader("Authorization", "Basic " + userpw);

                    try {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                        // code is the current time in milliseconds, and hash is the hex MD5 of
                        // that number followed by a fixed suffix. Each request therefore carries a
                        // fresh code together with its matching hash.
                        Date date = new Date();
                        Long timeMS = date.getTime() ;
                        nameValuePairs.add(new BasicNameValuePair("code", "" + timeMS));

                        String md5Hash = new String(Hex.encodeHex(DigestUtils.md5(timeMS + "SALT_PLACEHOLDER")));
                        nameValuePairs.add(new BasicNameValuePair("hash", md5Hash));

                        nameValuePairs.add(new BasicNameValuePair("profile_name", profile_name));

                        nameValuePairs.add(new BasicNameValuePair("topic", topicText));

                        nameValuePairs.add(new BasicNameValuePair("description", descriptionText));

                        // in_category ties the new topic to this category's id.
                        nameValuePairs.add(new BasicNameValuePair("in_category", _id));
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        HttpResponse response = httpClient.execute(httpPost);

                        int statusCode = response.getStatusLine().getStatusCode();
                        response.getFirstHeader("Content-Type");

                        // The whole response body is collected into builder, with line breaks
                        // dropped.
                        InputStream is = response.getEntity().getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line;
                        while ((line = reader.readLine()) != null)
                        {
                            builder.append(line);
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        // On a protocol or I/O failure the error is printed and the thread ends
                        // without a reload.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // An empty body skips the reload.
                    if (builder.length() > 0) {

                        try {
                            // The body must parse as a JSON object. Only then are items reloaded
                            // with the true flag; a parse failure is just printed.
                            JSON.std.mapFrom(builder.toString());
                            SynchronizerService.reloadItems(context, true);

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
     * Collects this category's own items, then adds the items of each subcategory, found
     * recursively through the parent-to-children map.
     */
    public Collection<Item> getItems(Context context){
        HashMap<String, HashSet<String>> categoryToItems = getCategoryItems(context);
        Collection<Item> items = Item.getAll(categoryToItems.get(_id), context);
        // A category with no direct items still gets an empty set, so that subcategory items can
        // be added to it.
        if( items == null ){
            items = new HashSet<Item>();
        }

        List<Category> subCategories = getSubCategories(context);
        if( subCategories != null ){
            for (Category category : subCategories) {
                Collection<Item> categoryItems = category.getItems(context);
                if( categoryItems != null && categoryItems.size() > 0 ){
                    items.addAll( categoryItems );
                }
            }
        }

        return items;
    }

    /**
     * Children come from the parent-to-children map. Ids with no cached category are dropped, and
     * the rest are sorted by order, then name. Returns an immutable empty list when the category
     * has no children.
     */
    public List<Category> getSubCategories(Context context) {
        HashMap<String, HashSet<String>> categoryToCategories = getCategoryCategories(context);

        Collection<String> categoryCategories = categoryToCategories.get(_id);
        if( categoryCategories != null ) {
            List<Category> result = Category.getAll(new ArrayList<String>(categoryCategories), context);
            // getAll puts null for ids missing from the cache; removing them keeps nulls out of
            // the sort and out of the result.
            result.removeAll(Collections.singleton(null));
            Collections.sort(result);
            return result;
        }else{
            return Collections.emptyList();
        }
    }

    /**
     * Same lookup as getSubCategories, but sorted by the month and year parsed from each name,
     * newest first.
     */
    public List<Category> getSortedSubCategoriesByNameDate(Context context) {
        HashMap<String, HashSet<String>> categoryToCategories = getCategoryCategories(context);

        Collection<String> categoryCategories = categoryToCategories.get(_id);
        if( categoryCategories != null ) {
            List<Category> result = Category.getAll(new ArrayList<String>(categoryCategories), context);
            result.removeAll(Collections.singleton(null));
            Collections.sort(result, Comparators.DATE_IN_NAME );
            return result;
        }else{
            return Collections.emptyList();
        }
    }

    /* Static Methods */

    public static List<Category> getAll(List<String> ids, Context context) {
        // Null or empty input yields an immutable empty list.
        if( ids == null || ids.size() == 0 ){
            return Collections. emptyList();
        }
        // The result keeps the order of ids and holds null for any id not in the cache.
        ArrayList<Category> categories = new ArrayList<Category>();
        for (String id : ids) {
            categories.add(Category.get(id, context));
        }
        return categories;
    }

    public static Category get(String id, Context context) {
        // Reads from the lazily loaded cache, so the first call may load it from storage. Returns
        // null for an unknown id.
        HashMap<String, Category> categories = getCategories( context );
        return categories.get(id);
    }

    /**
     * Drops all three cached maps without saving them. The next getter call reloads each map from
     * storage, so unsaved changes are lost.
     */
    public static void clearCache(){

        _categories = null;
        _categoryCategories = null;
        _categoryItems = null;
    }

    /* Central Cache */

    private static HashMap<String, Category> _categories;
    /**
     * Loads the id-to-category map from the Kryo store on first use and keeps it for the process;
     * if nothing is stored, it starts as an empty map. The returned map is the live cache, so
     * changes made to it stay in memory until save.
     */
    public static HashMap<String, Category> getCategories(Context context) {
        if( _categories == null ){
            _categories = (HashMap) KryoBase.load(KryoBase.getKryo(), "categories", HashMap.class, context);
            if( _categories == null ){
                _categories = new HashMap<String, Category>() ;
            }
        }
        return _categories;
    }

    /**
     * Stores each category by id, replacing any earlier one with the same id, and registers it
     * under its parent. Relation changes are saved here, but the category map itself is written
     * only by save.
     */
    public static void update(Collection<Category> categories, Context context) {

        HashMap<String, Category> storedCategories = getCategories( context );
        boolean relationshipsChanged = false;
        for (Category category : categories) {
            storedCategories.put(category.get_id(), category);
            if( category.parent != null ) {
                // Every category with a parent marks relations as changed, even when the entry
                // already existed; that only causes the relations to be written again.
                Category.addCategoryToCategory(category.get_id(), category.parent, context);
                relationshipsChanged = true;
            }
        }

        if( relationshipsChanged ){
            Category.saveCategoryCategoryRelations(context);
        }
    }

    /**
     * Writes the category map only if it was loaded or created in this process; otherwise there is
     * nothing in memory to save.
     */
    public static void save(Context context) {
        if( _categories != null ){
            KryoBase.save(KryoBase.getKryo(), "categories", _categories, context);
        }
    }

    /**
     * Maps a parent category id to the ids of its direct children.
     */
    private static HashMap<String, HashSet<String>> _categoryCategories;
    /**
     * Same lazy load as getCategories, under the category-categories key.
     */
    public static HashMap<String, HashSet<String>> getCategoryCategories(Context context) {
        if( _categoryCategories == null ){
            _categoryCategories = (HashMap) KryoBase.load(KryoBase.getKryo(), "category-categories", HashMap.class, context);
            if( _categoryCategories == null ){
                _categoryCategories = new HashMap<String, HashSet<String>>() ;
            }
        }
        return _categoryCategories;
    }

    /**
     * Adds categoryID to the child set of parentID, creating the set if needed; a duplicate is
     * ignored. Only memory changes until saveCategoryCategoryRelations is called.
     */
    public static void addCategoryToCategory(String categoryID, String parentID, Context context) {
        HashMap<String, HashSet<String>> categoryCategories = getCategoryCategories( context );
        HashSet<String> ids = categoryCategories.get(parentID);
        if( ids == null ){
            ids = new HashSet<String>();
        }
        if( !ids.contains(categoryID) ){
            ids.add(categoryID);
            // The put is what stores a newly created set; for an existing set it only puts the
            // same object back.
            categoryCategories.put( parentID, ids );
        }
    }

    public static void saveCategoryCategoryRelations(Context context) {
        if( _categoryCategories != null ){
            KryoBase.save(KryoBase.getKryo(), "category-categories", _categoryCategories, context);
        }
    }

    /**
     * Maps a category id to the ids of items placed directly in it.
     */
    private static HashMap<String, HashSet<String>> _categoryItems;
    /**
     * Lazy load under the category-items key, as in getCategories.
     */
    public static HashMap<String, HashSet<String>> getCategoryItems(Context context) {
        if( _categoryItems == null ){
            _categoryItems = (HashMap) KryoBase.load(KryoBase.getKryo(), "category-items", HashMap.class, context);
            if( _categoryItems == null ){
                _categoryItems = new HashMap<String, HashSet<String>>() ;
            }
        }
        return _categoryItems;
    }

    /**
     * Same add-if-absent rule as addCategoryToCategory, but for item ids; persist the result with
     * saveItemCategoryRelations.
     */
    public static void addItemToCategory(String itemId, String categoryId, Context context) {

        HashMap<String, HashSet<String>> categoryItems = getCategoryItems( context );
        HashSet<String> ids = categoryItems.get(categoryId);
        if( ids == null ){
            ids = new HashSet<String>();
        }
        if( !ids.contains(itemId) ){
            ids.add(itemId);
            categoryItems.put( categoryId, ids );
        }
    }

    /**
     * Removes itemId from the category's set if it is there; an unknown category or item does
     * nothing. A set emptied this way stays in the map.
     */
    public static void deleteItemFromCategory(String itemId, String categoryId, Context context) {

        HashMap<String, HashSet<String>> categoryItems = getCategoryItems( context );
        HashSet<String> ids = categoryItems.get(categoryId);
        if( ids == null ){
            return;
        }
        if( ids.contains(itemId) ){
            ids.remove(itemId);
            categoryItems.put( categoryId, ids );
        }
    }

    /**
     * Writes the item relation map only if it has been loaded.
     */
    public static void saveItemCategoryRelations(Context context) {
        if( _categoryItems != null ){
            KryoBase.save(KryoBase.getKryo(), "category-items", _categoryItems, context);
        }
    }

    /* Comparators */

    /**
     * Comparators class with instances of Category comparators that we provide.
     */
    public static class Comparators {

        /**
         * Comparator that compares Categories by their order, then by name.
         */
        public static Comparator<Category> DEFAULT = new Comparator<Category>() {
            @Override
            public int compare(Category c1, Category c2) {
                // Equal orders, including both null, fall back to comparing names. For example,
                // two categories with order 3 are sorted by name.
                if( c1.order == null ? c2.order == null : c1.order.equals(c2.order) ){
                    return c1.name.compareTo(c2.name);
                }else if( c1.order == null || c2.order == null ){
                    // A missing order sorts last: when c1 has none the result is 1, which puts c1
                    // after c2.
                    return c1.order == null ? 1 : -1;
                }else {
                    // Ascending by order. For example, orders 2 and 5 give -3, so order 2 comes
                    // first.
                    return c1.order - c2.order;
                }
            }
        };

        /**
         * Comparator that compares Categories by the month and year in their names, newest first.
         */
        public static Comparator<Category> DATE_IN_NAME = new Comparator<Category>() {
            @Override
            public int compare(Category c1, Category c2) {
                // A new format is created for each comparison; names must read as an English month
                // name followed by a four-digit year.
                DateFormat format = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
                try {
                    Date d1 = format.parse(c1.name);
                    // Comparing c2 to c1 reverses the natural order, so later months come first.
                    return format.parse(c2.name).compareTo(d1);

                } catch (ParseException e) {
                    // If either name fails to parse, the pair counts as equal.
                    return 0;
                }
            }
        };
    }

}
