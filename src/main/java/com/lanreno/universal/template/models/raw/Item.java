/*
 * Models a content item held in a process-wide cache that KryoBase loads lazily under the key
 * "items", and links it to categories, profiles, discussion posts and per-item user data.
 * Synchronization code hands batches to update, which turns embedded categories into id lists,
 * rebuilds the name-to-field map and may prefetch images; save then writes the cache back, since
 * update alone does not persist. Field lookups and flags such as isEvent read fieldMap, so they
 * only see items whose map has been built. Bookmarks, check-ins, notes, ratings and feedback live
 * in separate SharedPreferences files keyed by the item id, and each write sends a local broadcast
 * named after that id. addDiscussionPost sends a signed form POST on a background thread and
 * reloads discussion posts once the reply parses as JSON.
 */
package com.lanreno.universal.template.models.raw;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.comparators.DiscussionPostComparator;
import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONObjectException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and also exposed through bean accessors; the static members form a shared
 * cache keyed by _id.
 */
public class Item {
    /**
     * Default ordering: by order ascending, then startDate ascending, then name, with a missing
     * order or start date counted as 0. Example: orders 2 and 5 give 2 - 5 = -3, so the first
     * sorts earlier; a null order against 3 gives 0 - 3 = -3. Only the second argument is checked
     * for null, and a null second argument puts the first after it.
     */
    public static Comparator<Item> comparator = new Comparator<Item>() {
        @Override
        public int compare(Item p1, Item p2) {
            if (p2 == null) {
                return 1;
            }

            // The equality tests go through orZero, so null and 0 count as equal and fall through
            // to the next key.
            if (orZero(p1.order) == orZero(p2.order)) {
                if (orZero(p1.startDate) == orZero(p2.startDate)) {
                    // Name tie-break shared by all four comparators: each side uses its
                    // sortableName when set, otherwise its name, compared ignoring case; when both
                    // sortable names are exactly equal, the plain names decide.
                    if (p1.sortableName == null) {
                        if (p2.sortableName == null) {
                            return p1.name.compareToIgnoreCase(p2.name);
                        } else {
                            return p1.name.compareToIgnoreCase(p2.sortableName);
                        }
                    } else if (p2.sortableName == null) {
                        return p1.sortableName.compareToIgnoreCase(p2.name);
                    } else {
                        // equals is case-sensitive here, so sortable names that differ only in
                        // case skip the name comparison and compare as equal below.
                        if (p1.sortableName.equals(p2.sortableName)) {
                            return p1.name.compareToIgnoreCase(p2.name);
                        } else {
                            return p1.sortableName.compareToIgnoreCase(p2.sortableName);
                        }
                    }
                } else {
                    // Reached only when the start dates differ after orZero, so a null side counts
                    // as 0 in the subtraction.
                    if (p1.startDate == null) {
                        if (p2.startDate == null) {
                            return 0;
                        } else {
                            return 0 - p2.startDate.intValue();
                        }
                    } else if (p2.startDate == null) {
                        return p1.startDate.intValue() - 0;
                    } else {
                        return p1.startDate.intValue() - p2.startDate.intValue();
                    }
                }
            } else {
                // Orders differ after orZero, so a null side counts as 0; example: order 4 against
                // a null order returns 4, putting the first item later.
                if (p1.order == null) {
                    if (p2.order == null) {
                        return 0;
                    } else {
                        return 0 - p2.order.intValue();
                    }
                } else if (p2.order == null) {
                    return p1.order.intValue() - 0;
                } else {
                    return p1.order.intValue() - p2.order.intValue();
                }
            }
        }
    };

    /**
     * Name-only ordering with the same sortableName/name rule as the default comparator, ignoring
     * order and dates.
     */
    public static Comparator<Item> sortByNameOnly = new Comparator<Item>() {
        @Override
        public int compare(Item p1, Item p2) {
            if (p2 == null) {
                return 1;
            }

            if (p1.sortableName == null) {
                if (p2.sortableName == null) {
                    return p1.name.compareToIgnoreCase(p2.name);
                } else {
                    return p1.name.compareToIgnoreCase(p2.sortableName);
                }
            } else if (p2.sortableName == null) {
                return p1.sortableName.compareToIgnoreCase(p2.name);
            } else {
                if (p1.sortableName.equals(p2.sortableName)) {
                    return p1.name.compareToIgnoreCase(p2.name);
                } else {
                    return p1.sortableName.compareToIgnoreCase(p2.sortableName);
                }
            }
        }
    };

    /**
     * Orders by updated ascending, so older updates come first, then by name; updated is unboxed
     * for the comparison, so both items need a value.
     */
    public static Comparator<Item> sortByLastUpdatedAndName = new Comparator<Item>() {
        @Override
        public int compare(Item p1, Item p2) {
            if (p2 == null) {
                return 1;
            }

            if (p1.updated > p2.updated) {
                return 1;
            } else if (p1.updated < p2.updated) {
                return -1;
            } else {
                if (p1.sortableName == null) {
                    if (p2.sortableName == null) {
                        return p1.name.compareToIgnoreCase(p2.name);
                    } else {
                        return p1.name.compareToIgnoreCase(p2.sortableName);
                    }
                } else if (p2.sortableName == null) {
                    return p1.sortableName.compareToIgnoreCase(p2.name);
                } else {
                    if (p1.sortableName.equals(p2.sortableName)) {
                        return p1.name.compareToIgnoreCase(p2.name);
                    } else {
                        return p1.sortableName.compareToIgnoreCase(p2.sortableName);
                    }
                }
            }
        }
    };

    /**
     * Puts events (items whose fieldMap has an "Is Event" key) ahead of non-events, then orders by
     * start date ascending with null as 0, then by name. Example: an event starting at 500 sorts
     * before a non-event starting at 100.
     */
    public static Comparator<Item> sortByStartDateAndName = new Comparator<Item>() {
        @Override
        public int compare(Item p1, Item p2) {
            if (p2 == null) {
                return 1;
            }

            if (p1.isEvent() && !p2.isEvent()) {
                return -1;
            } else if (p2.isEvent() && !p1.isEvent()) {
                return 1;
            } else if (orZero(p1.startDate) > orZero(p2.startDate)) {
                return 1;
            } else if (orZero(p1.startDate) < orZero(p2.startDate)) {
                return -1;
            } else {
                if (p1.sortableName == null) {
                    if (p2.sortableName == null) {
                        return p1.name.compareToIgnoreCase(p2.name);
                    } else {
                        return p1.name.compareToIgnoreCase(p2.sortableName);
                    }
                } else if (p2.sortableName == null) {
                    return p1.sortableName.compareToIgnoreCase(p2.name);
                } else {
                    if (p1.sortableName.equals(p2.sortableName)) {
                        return p1.name.compareToIgnoreCase(p2.name);
                    } else {
                        return p1.sortableName.compareToIgnoreCase(p2.sortableName);
                    }
                }
            }
        }
    };

    /** An order or a start date, where a missing one counts as 0. */
    private static int orZero(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * Process-wide cache of all items keyed by _id; null means not yet loaded, and getItems fills
     * it on first use or after clearCache.
     */
    private static HashMap<String,Item> _items;

    @Override
    public String toString() {
        return this._id + ": " + this.name;
    }

    /**
     * _id keys the item in the cache, in every SharedPreferences store and in the broadcast action
     * names.
     */
    public String _id;
    public String name;
    public String sortableName;
    /**
     * updated is compared numerically by sortByLastUpdatedAndName.
     */
    public Double updated;
    /**
     * startDate and order may be null; the comparators read a missing value as 0.
     */
    public Integer startDate;
    public Integer order;
    public String ad;
    public String ad_item;
    public String ad_url;
    public String bookmark_button_text;
    public String bookmarked_button_text;
    public Integer limit;
    /**
     * When true, update removes the item from the cache and from its categories instead of storing
     * it.
     */
    public boolean deleted;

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

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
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

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public String getSortableName() {
        return sortableName;
    }

    public void setSortableName(String sortableName) {
        this.sortableName = sortableName;
    }

    public Integer getStartDate() {
        return startDate;
    }

    public void setStartDate(Integer startDate) {
        this.startDate = startDate;
    }

    public Double getUpdated() {
        return updated;
    }

    public void setUpdated(Double updated) {
        this.updated = updated;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public Map<String,Field> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String,Field> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public List<String> getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(List<String> categoryIds) {
        this.categoryIds = categoryIds;
    }

    /**
     * fields is the list as received; update rebuilds fieldMap from it keyed by field name, with a
     * later field overwriting an earlier one of the same name.
     */
    public List<Field> fields;
    public Map<String,Field> fieldMap;

    /**
     * categories holds embedded category objects only until update copies their ids into
     * categoryIds and sets it to null.
     */
    public List<Category> categories;

    /**
     * categoryIds drives the category lookups for button texts, search inclusion and relation
     * bookkeeping.
     */
    public List<String> categoryIds;

    public static Comparator<Item> getComparator() {
        return comparator;
    }

    /**
     * Replaces the shared default comparator for every caller that reads Item.comparator.
     */
    public static void setComparator(Comparator<Item> comparator) {
        Item.comparator = comparator;
    }

    public static Comparator<Item> getSortByNameOnly() {
        return sortByNameOnly;
    }

    public static void setSortByNameOnly(Comparator<Item> sortByNameOnly) {
        Item.sortByNameOnly = sortByNameOnly;
    }

    public Item() {
    }

    public Item(String id) {
        this._id = id;
    }

    /**
     * These flags test only whether fieldMap has the key, not the field's value, and return false
     * while fieldMap is unset.
     */
    public boolean isEvent() {
        return fieldMap != null && fieldMap.containsKey("Is Event");
    }

    public boolean isDiscussion() {
        return fieldMap != null && fieldMap.containsKey("Is Discussion");
    }

    public boolean isDiscussionWithImages() {
        return fieldMap != null && fieldMap.containsKey("Allow Images in Discussion");
    }

    public boolean feedbackEnabled() {
        return fieldMap != null && fieldMap.containsKey("Allow Feedback");
    }

    /**
     * The context argument is not read; lookup is by exact field name.
     */
    public Field getRawField(String fieldName, Context context) {
        if (fieldMap != null && fieldMap.containsKey(fieldName)) {
            return fieldMap.get(fieldName);
        } else {
            return null;
        }
    }

    /**
     * Returns the field's value() when the field exists. Otherwise, for "Table Subheading" in one
     * specific app package, builds a subheading from the item's "Companies" field.
     */
    public Object getField(String fieldName, Context context) {
        Field field = getRawField(fieldName, context);
        if (field != null) {
            return field.value();
        } else {

            // The recursive call asks for "Companies", which cannot reach this branch again, so
            // recursion ends after one level.
            if (fieldName.equals("Table Subheading") && context.getPackageName().equals("com.teltevex.btis-2010")) {
                // Treats the Companies value as a list of Items, and the result is a StringBuilder
                // rather than a String. Example: companies named A and B give "A, B".
                ArrayList<Item> companies = (ArrayList<Item>)getField("Companies", context);
                if (companies != null && companies.size() > 0) {
                    StringBuilder sb = new StringBuilder();

                    for (Item company : companies) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(company.name);
                    }
                    return sb;
                }
            }

            return null;
        }
    }

    /**
     * Exact, case-sensitive type match; returns an empty list rather than null when there are no
     * fields.
     */
    public List<Field> getAllFieldsOfType(String type, Context context) {
        List<Field> newFields = new ArrayList<>();

        if (this.fields != null && this.fields.size() > 0) {
            for (Field f : this.fields) {
                if (f.type.equals(type)) {
                    newFields.add(f);
                }
            }
        }

        return newFields;
    }

    /**
     * Keeps fields of the given type whose value is a JSON object with position "top" or "both" in
     * any case, then sorts them by their "order" string.
     */
    public List<Field> getTopFields(String type, Context context) {
        List<Field> newFields = new ArrayList<>();

        if (this.fields != null && this.fields.size() > 0) {
            for (Field f : this.fields) {
                if (f.type.equals(type)) {
                    if (f.value != null && f.value.length() > 0) {
                        // Values that are not JSON or lack a position key throw JSONException and
                        // are left out without notice.
                        try {
                            JSONObject o = new JSONObject(f.value);
                            String position = o.getString("position");
                            if (position != null) {
                                if (position.equalsIgnoreCase("top") || position.equalsIgnoreCase("both")) {
                                    newFields.add(f);
                                }
                            }
                        } catch (JSONException e) {

                        }
                    }
                }
            }
            // Order values are compared as strings, so "10" sorts before "9"; a pair where either
            // value fails to parse compares as equal.
            Collections.sort(newFields, new Comparator<Field> () {
                public int compare(Field lhs, Field rhs) {
                    try {
                        JSONObject o1 = new JSONObject(lhs.value);
                        JSONObject o2 = new JSONObject(rhs.value);

                        return o1.getString("order").compareTo(o2.getString("order"));
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
        }

        return newFields;
    }

    /**
     * Mirror of getTopFields for position "bottom" or "both", so a "both" field appears in both
     * lists.
     */
    public List<Field> getBottomFields(String type, Context context) {
        List<Field> newFields = new ArrayList<>();

        if (this.fields != null && this.fields.size() > 0) {
            for (Field f : this.fields) {
                if (f.type.equals(type)) {
                    if (f.value != null && f.value.length() > 0) {
                        try {
                            JSONObject o = new JSONObject(f.value);
                            String position = o.getString("position");
                            if (position != null) {
                                if (position.equalsIgnoreCase("bottom") || position.equalsIgnoreCase("both")) {
                                    newFields.add(f);
                                }
                            }
                        } catch (JSONException e) {

                        }
                    }
                }
            }
            // Same string ordering by "order" as in getTopFields.
            Collections.sort(newFields, new Comparator<Field> () {
                public int compare(Field lhs, Field rhs) {
                    try {
                        JSONObject o1 = new JSONObject(lhs.value);
                        JSONObject o2 = new JSONObject(rhs.value);

                        return o1.getString("order").compareTo(o2.getString("order"));
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
        }

        return newFields;
    }

    /**
     * Returns the fields not shown elsewhere: a field is dropped when its type is in typeSkipList
     * or its name matches a skipList entry, and the rest keep their order.
     */
    public List<Field> getExtraFields(Context context) {
        String[] skipList = new String[] { "Byline", "Subheading", "Summary", "Content", "Bio", "Sidebar", "Is Event", "Start Date", "End Date", "Duration", "Latitude", "Longitude", "Address", "Overview", "Region", "Business Unit", "Is Discussion", "Overview Sidebar", "Short Overview", "old_id", "Table Image", "Feature Image", "Extra Heading", "Extra Heading Image", "Notable", "Table Subheading", "Is Location", "Should Open Website", "Allow Feedback", "Contact Information" };
        String[] typeSkipList = new String[] { "contact", "registration-button", "accordion" };

        List<Field> newFields = new ArrayList<>();

        if (this.fields != null && this.fields.size() > 0) {
            for (Field f : this.fields) {
                boolean skip = false;

                for (String skipItem : typeSkipList) {
                    if (skipItem.equals(f.type)) {
                        skip = true;
                    }
                }

                for (String skipItem : skipList) {
                    // A name matches when it equals the entry exactly or the entry's all-lowercase
                    // form: "Start Date" and "start date" are skipped, while "START DATE" is kept.
                    if (f.name.equals(skipItem) || f.name.equals(skipItem.toLowerCase())) {
                        skip = true;
                    }
                }

                if (!skip) {
                    newFields.add(f);
                }
            }
        }

        return newFields;
    }

    /**
     * Uses the item's own non-empty text first, otherwise the first non-empty text among its
     * categories in the order Category.getAll yields them, else null.
     */
    public String bookmark_button_text(Context context) {
        if (bookmark_button_text != null && !"".equals(bookmark_button_text)) {
            return bookmark_button_text;
        }

        for (Category c : Category.getAll(categoryIds, context)) {
            if (c != null) {
                String text = c.bookmark_button_text(context);

                if (text != null && !"".equals(text)) {
                    return text;
                }
            }
        }

        return null;
    }

    /**
     * Same lookup as bookmark_button_text, for the already-bookmarked label.
     */
    public String bookmarked_button_text(Context context) {
        if (bookmarked_button_text != null && !"".equals(bookmarked_button_text)) {
            return bookmarked_button_text;
        }

        for (Category c : Category.getAll(categoryIds, context)) {
            if (c != null) {
                String text = c.bookmarked_button_text(context);

                if (text != null && !"".equals(text)) {
                    return text;
                }
            }
        }

        return null;
    }

    /**
     * The item is excluded as soon as any one of its categories is excluded from search; with no
     * categories it is included.
     */
    public boolean includeInSearch(Context context) {
        for (Category c : Category.getAll(categoryIds, context)) {
            if (c != null) {
                if (c.isExcludedFromSearch(context)) {
                    Log.e(this.getClass().getSimpleName(), name + " is excluded from search");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Ids never bookmarked read as false.
     */
    public boolean isBookmarked(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
        return preferences.getBoolean(this._id, false);
    }

    /**
     * commit writes synchronously before the broadcast, so listeners on "item-bookmark-<id>" read
     * the new value.
     */
    public void bookmark(boolean bookmarked, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(this._id, bookmarked);
        editor.commit();

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("item-bookmark-" + this._id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public boolean isCheckedin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("checkins", Context.MODE_PRIVATE);
        return preferences.getBoolean(this._id, false);
    }

    /**
     * Check-ins broadcast the general "item-updates-<id>" action, unlike bookmarks.
     */
    public void checkin(boolean checkedin, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("checkins", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(this._id, checkedin);
        editor.commit();

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("item-updates-" + this._id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public String getNotes(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("notes", Context.MODE_PRIVATE);
        return preferences.getString(this._id, null);
    }

    /**
     * Writes only on a real change: null is ignored, an empty string is ignored when nothing was
     * saved, and an unchanged value is ignored. An empty string over saved notes does overwrite
     * them.
     */
    public void setNotes(String notes, Context context) {
        Log.e("Item", "Save the notes! " + notes);
        String savedNotes = getNotes(context);

        if (notes == null) {
            return;
        }

        if (savedNotes == null && notes.equals("")) {
            return;
        }

        if (savedNotes != null && savedNotes.equals(notes)) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("notes", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(this._id, notes);
        editor.commit();

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("item-updates-" + this._id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns 0 when no rating has been stored.
     */
    public int getRating(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ratings", Context.MODE_PRIVATE);
        return preferences.getInt(this._id, 0);
    }

    /**
     * No range check: any int is stored and then broadcast.
     */
    public void setRating(int rating, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ratings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(this._id, rating);
        editor.commit();

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("item-updates-" + this._id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public String getFeedback(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
        return preferences.getString(this._id, null);
    }

    /**
     * Same change-only rules as setNotes, applied to the feedback store.
     */
    public void setFeedback(String feedback, Context context) {
        Log.e("Item", "Save the feedback! " + feedback);
        String previousFeedback = getFeedback(context);

        if (feedback == null) {
            return;
        }

        if (previousFeedback == null && feedback.equals("")) {
            return;
        }

        if (previousFeedback != null && previousFeedback.equals(feedback)) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(this._id, feedback);
        editor.commit();

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("item-updates-" + this._id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A rating of 0, the unrated default, means nothing is written even if the text changed.
     * Otherwise both stores are written when either the text or the rating differs, and one update
     * broadcast follows.
     */
    public void setFeedbackAndRating(String feedback, int rating, Context context) {
        Log.e("Item", "Save the feedback! " + feedback + " and rating " + rating);
        String previousFeedback = getFeedback(context);

        if (feedback == null) {
            return;
        }

        if (rating == 0) {
            return;
        }

        // Example: with no saved feedback, empty text and a rating of 4 matching the stored 4 is a
        // no-op, while a rating of 5 writes both.
        if (previousFeedback == null && feedback.equals("") && rating == getRating(context)) {
            return;
        }

        if (previousFeedback != null && previousFeedback.equals(feedback) && rating == getRating(context)) {
            return;
        }

        SharedPreferences feedbackPreferences = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);

        SharedPreferences.Editor feedbackEditor = feedbackPreferences.edit();
        feedbackEditor.putString(this._id, feedback);
        feedbackEditor.commit();

        SharedPreferences ratingPreferences = context.getSharedPreferences("ratings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = ratingPreferences.edit();
        editor.putInt(this._id, rating);
        editor.commit();

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("item-updates-" + this._id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns false without contacting the server when the item is not a discussion, there is
     * neither text nor image, no name is stored under "user_logged_name", or no profile has that
     * name. Otherwise it returns true at once, and the POST runs later on its own thread.
     */
    public boolean addDiscussionPost(String postText, final String img_url, final String p_parent, final Context context) {
        if (!isDiscussion()) {
            return false;
        }

        // A null text is sent as an empty string; an image alone is enough to post.
        String text = postText == null ? "" : postText;

        if (text.equals("") && img_url == null) {
            return false;
        }

        String loggedName = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_logged_name", "");

        if (loggedName.equals("")) {
            return false;
        }

        final Resources resources = context.getResources();
        // Resource ids are looked up by name at runtime, and getIdentifier returns 0 for a name
        // that is not defined.
        final int appSlugId = resources.getIdentifier("APP_SLUG", "string", context.getPackageName());
        final int apiClientIdId = resources.getIdentifier("API_CLIENT_ID", "string", context.getPackageName());
        final int apiClientPwId = resources.getIdentifier("API_CLIENT_PW", "string", context.getPackageName());

        String APP_SLUG = resources.getString(appSlugId);

        Profile profile = Profile.getOneByName(loggedName, context);

        if (profile == null) {

            return false;
        }

        // The author name is the profile's name unless the profile links to a cached Item, in
        // which case that item's name is used.
        String displayName = profile.name;
        if (profile.item != null) {
            Item item = Item.get(profile.item, context);
            if (item != null) {
                displayName = item.name;
            }
        }

        // Expand known short user names to full display names
        if (displayName.equals("alex")) {
            displayName = "Alex Sample";
        }

        if (displayName.equals("jordan")) {
            displayName = "Jordan Doe";
        }

        if (displayName.equals("sam")) {
            displayName = "Samantha Sample";
        }

        // The profile id goes in the URL path; the item id goes in the form body.
        final String URL = "https://" + APP_SLUG + ".events.example/api/1.2/post_create/" + profile.get_id();

        String API_CLIENT_ID = resources.getString(apiClientIdId);
        String API_CLIENT_PW = resources.getString(apiClientPwId);

        if (apiClientIdId > 0 && apiClientPwId > 0) {

            // Final copies let the background thread capture the resolved name and text.
            final String p_name = displayName;
            final String p_text = text;

            // Network I/O runs off the calling thread, and the caller gets no result or error from
            // it.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    StringBuilder builder = new StringBuilder();

                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(URL);

                    // Credentials are sent as HTTP Basic auth: client id and password joined by a
                    // colon, then Base64-encoded without line breaks.
                    String authString = resources.getString(apiClientIdId) + ":" + resources.getString(apiClientPwId);
                    String basicAuth = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);

                    httpPost.setHeader("Authorization", basicAuth);

                    try {
                        List<NameValuePair> postData = new ArrayList<>(2);

                        // code is the current time in milliseconds since the epoch, sent as
                        // decimal text.
                        long date = new Date().getTime();

                        postData.add(new BasicNameValuePair("code", date + ""));

                        String key = "SALT_PLACEHOLDER";

                        // Request signature: MD5 of the timestamp followed by the shared salt
                        String hash = new String(Hex.encodeHex(DigestUtils.md5(date + key)));
                        // Example: for code 1000 the hash is the 32-character lowercase hex MD5 of
                        // "1000" followed by the key.
                        postData.add(new BasicNameValuePair("hash", hash));
                        postData.add(new BasicNameValuePair("name", p_name));
                        postData.add(new BasicNameValuePair("text", p_text));
                        postData.add(new BasicNameValuePair("item", Item.this.get_id()));

                        // img_url and parent are optional form fields, sent only when non-null.
                        if (img_url != null) {
                            postData.add(new BasicNameValuePair("img_url", img_url));
                        }

                        if (p_parent != null) {
                            postData.add(new BasicNameValuePair("parent", p_parent));
                        }

                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData);
                        httpPost.setEntity(entity);

                        HttpResponse response = httpClient.execute(httpPost);
                        StatusLine statusLine = response.getStatusLine();
                        int statusCode = statusLine.getStatusCode();
                        Header contentType = response.getFirstHeader("Content-Type");

                        // The whole response body is read into builder whatever the status code or
                        // content type.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        String temp = null;
                        while ((temp = reader.readLine()) != null) {
                            builder.append(temp);
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Discussion posts are reloaded only when the body is non-empty and parses as
                    // a JSON object; the parsed map itself is not used.
                    if (builder != null && builder.length() > 0) {
                        try {
                            JSON.std.mapFrom(builder.toString());
                            SynchronizerService.reloadDiscussionPosts(context, true);

                        } catch (JSONObjectException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            };
            thread.start();
        }

        return true;
    }

    /**
     * Linear scan returning the first profile whose item equals this _id; with several matches,
     * the map's iteration order decides which one is returned.
     */
    public Profile getProfile(Context context) {
        Collection<Profile> profiles = Profile.getProfiles(context).values();

        for (Profile p : profiles) {
            if (this.get_id().equals(p.item)) {
                return p;
            }
        }

        return null;
    }

    /**
     * Filters all cached discussion posts down to those whose item is this _id and sorts them with
     * DiscussionPostComparator.
     */
    public List<DiscussionPost> getDiscussion(Context context) {
        HashMap<String,DiscussionPost> posts = DiscussionPost.getDiscussionPosts(context);

        List<DiscussionPost> itemPosts = new ArrayList<>();
        for(DiscussionPost p : posts.values()) {
            if (this.get_id().equals(p.item)) {
                itemPosts.add(p);
            }
        }

        Collections.sort(itemPosts, new DiscussionPostComparator(context));
        return itemPosts;
    }

    /**
     * Returns the live values view of the cache, so later changes to the cache show through it.
     */
    public static Collection<Item> getAll(Context context) {
        getItems(context);
        return _items.values();
    }

    /**
     * Unknown ids add null to the set, and because the result is a HashSet, order is lost and
     * repeats of an id collapse to the one cached instance.
     */
    public static Collection<Item> getAll(Collection<String> ids, Context context) {
        if (ids == null || ids.size() == 0) {
            return new HashSet<>();
        }

        HashSet<Item> items = new HashSet<>();

        for (String id : ids) {
            items.add(get(id, context));
        }

        return items;
    }

    /**
     * Loads the cache first if needed, and returns null for an unknown id.
     */
    public static Item get(String id, Context context) {
        getItems(context);
        return _items.get(id);
    }

    /**
     * The next getItems reloads from storage, dropping any changes made since the last save.
     */
    public static void clearCache() {
        _items = null;
    }

    /**
     * Lazy load: a failed or empty load leaves an empty map rather than null, so callers can use
     * _items directly after this call.
     */
    public static HashMap<String,Item> getItems(Context context) {

        if (_items == null) {
            _items = (HashMap<String,Item>)KryoBase.load(KryoBase.getKryo(), "items", HashMap.class, context);

            if (_items == null) {
                _items = new HashMap<>();
            }
        }
        return _items;
    }

    /**
     * Merges a batch into the cache: deleted items are removed, and the others replace any cached
     * item with the same _id. Changes stay in memory until save runs.
     */
    public static void update(Collection<Item> items, Context context) {
        getItems(context);

        boolean dirty = false;
        for (Item item : items) {
            // Deleted items are removed from each of their categories, and only those with
            // category ids mark the relations dirty; continue skips the image prefetch below.
            if (item.deleted) {
                Log.e("Item", "Is deleted?! " + item.name);
                if (_items.get(item._id) != null) {
                    _items.remove(item._id);
                }

                if (item.categoryIds != null && item.categoryIds.size() > 0) {
                    for (String categoryId : item.categoryIds) {
                        Category.deleteItemFromCategory(item._id, categoryId, context);
                    }

                    dirty = true;
                }
                continue;
            } else {
                // Embedded categories are turned into ids and linked through
                // Category.addItemToCategory, then dropped so the cached item carries ids only.
                if (item.categories != null && item.categories.size() > 0) {
                    if (item.categoryIds == null) {
                        item.categoryIds = new ArrayList<>();
                    }
                    for (Category category : item.categories) {
                        item.categoryIds.add(category._id);
                        Category.addItemToCategory(item._id, category._id, context);
                    }
                    item.categories = null;
                    dirty = true;
                }

                // fieldMap is rebuilt only when fields is non-empty; an item with no fields keeps
                // whatever fieldMap it arrived with.
                if (item.fields != null && item.fields.size() > 0) {
                    item.fieldMap = new HashMap<>();
                    for (Field f : item.fields) {
                        item.fieldMap.put(f.name, f);
                    }
                }

                _items.put(item._id, item);
            }

            // Image prefetch covers only url-type fields whose value contains "http" and ends in
            // png, jpg, jpeg or gif (case-sensitive), and only when called from
            // SynchronizerService.
            if (item != null && item.fields != null && item.fields.size() > 0) {
                for (Field f : item.fields) {
                    if ("url".equals(f.type)) {
                        if (f.value != null && f.value.contains("http") && context instanceof SynchronizerService) {
                            if (f.value.endsWith("png") || f.value.endsWith("jpg") || f.value.endsWith("jpeg") || f.value.endsWith("gif")) {
                                ((SynchronizerService) context).downloadDrawable(f.value);
                            }
                        }
                    }
                }
            }
        }

        // Category relations are saved once per batch, and only if some item changed them.
        if (dirty) {
            Category.saveItemCategoryRelations(context);
        }
    }

    /**
     * Does nothing when the cache was never loaded or has been cleared.
     */
    public static void save(Context context) {
        if (_items != null) {
            KryoBase.save(KryoBase.getKryo(), "items", _items, context);
        }
    }
}
