/*
 * Models one app's configuration record and keeps a process-wide cache of all apps, keyed by _id,
 * in the static _apps map. getApps fills that cache on first use from KryoBase storage under
 * "apps", or with an empty map, and get, getOne and update call it first, so the cache is non-null
 * whenever they touch it. clearCache drops the cache so the next call reloads it. update merges
 * incoming apps and requests footer-button images, and changes reach storage only when save runs
 * afterwards. Style lookups go through a two-level domain/key table, with correctedNames supplying
 * a fallback domain name.
 */
package com.lanreno.universal.template.models.raw;

import android.content.Context;

import com.lanreno.universal.template.data.SynchronizerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class App {
  /**
   * Shared cache for every App, keyed by _id; null means not loaded yet or cleared, and only
   * getApps refills it.
   */
  private static HashMap<String, App> _apps;
  private HashMap<String, HashMap<String, Object>> _map;
  public String _id;
  public String ad;
  public String ad_item;
  public String ad_url;
  public String name;
  public String searchStyle;
  public String slug;
  public String style;
  /**
   * Two-level style table: the outer key is a domain, the inner map holds that domain's settings;
   * getStyles and hasStylesForDomain read this field.
   */
  public HashMap<String, HashMap<String, Object>> styles;
  public HashMap<String, HashMap<String, Object>> stylesMap;
  public String type;
  public String main_topic_sns_arn;
  public Double updated;

  public String aboutCategory;

  public String initial_screen;

  public List<String> searchCategories;

  public String getMain_topic_sns_arn() {
    return main_topic_sns_arn;
  }

  public void setMain_topic_sns_arn(String main_topic_sns_arn) {
    this.main_topic_sns_arn = main_topic_sns_arn;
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

  public String getSlug() {
    return slug;
  }

  public void setSlug(String slug) {
    this.slug = slug;
  }

  public String getStyle() {
    return style;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public Map getStyles() {
    return styles;
  }

  public void setStyles(HashMap<String, HashMap<String, Object>> styles) {
    this.styles = styles;
  }
  public void setStylesMap(HashMap<String, HashMap<String, Object>> styleMap) {
    this.stylesMap = styleMap;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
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

  public String getSearchStyle() {
    return searchStyle;
  }

  public void setSearchStyle(String searchStyle) {
    this.searchStyle = searchStyle;
  }

  public Double getUpdated() {
    return updated;
  }

  public void setUpdated(Double updated) {
    this.updated = updated;
  }

  public String getAboutCategory() {
    return aboutCategory;
  }

  public void setAboutCategory(String aboutCategory) {
    this.aboutCategory = aboutCategory;
  }

  public String getInitial_screen() {
    return initial_screen;
  }

  public void setInitial_screen(String initial_screen) {
    this.initial_screen = initial_screen;
  }

  public List<String> getSearchCategories() {
    return searchCategories;
  }

  public void setSearchCategories(List<String> searchCategories) {
    this.searchCategories = searchCategories;
  }

  public App() {
  }

  public App(String id) {
    this._id = id;
  }

  // Returns the styles field, not stylesMap
  public HashMap<String, HashMap<String, Object>> getStylesMap() {
    return this.styles;
  }

  /**
   * True when the domain, or its corrected name if the domain itself is absent, has an entry; e.g.
   * "UTCell" missing but "Table Cell" present gives true, and a null table gives false.
   */
  public boolean hasStylesForDomain(String key) {
    HashMap<String, HashMap<String, Object>> map = this.getStylesMap();
    if (map == null) {
      return false;
    }

    if (!map.containsKey(key) && correctedNames.containsKey(key)) {
      key = correctedNames.get(key);
    }

    if (map.containsKey(key)) {
      return true;
    }

    return false;
  }

  /**
   * Treats a missing table, domain or key, a null value and the literal string "null" alike,
   * returning null, so callers test only for null.
   */
  public Object getStyles(String domain, String key) {

    HashMap<String, HashMap<String, Object>> map = this.getStylesMap();
    if (map == null) {
      return null;
    }

    // The alias is used only when the raw name is absent, so a table that already has
    // "UTFooterBar" keeps its own entry.
    if (!map.containsKey(domain) && correctedNames.containsKey(domain)) {
      domain = correctedNames.get(domain);
    }

    if (map.containsKey(domain)) {
      HashMap<String,Object> currentStyle = map.get(domain);
      if (currentStyle.containsKey(key)) {
        if ((currentStyle.get(key) == null) || "null".equals(currentStyle.get(key))) {
          return null;
        } else {
          return currentStyle.get(key);
        }
      }
    }
    return null;
  }

  /**
   * Loads the cache if needed; an unknown id yields null.
   */
  public static App get(String id, Context context) {
    App.getApps(context);
    return _apps.get(id);
  }

  // Return the first object in the app list
  public static App getOne(Context context) {
    App.getApps(context);
    if (_apps != null && _apps.size() > 0) {
      // HashMap iteration order is unspecified, so which app comes back is not tied to insertion
      // or id order.
      return _apps.values().toArray( new App[] {} )[0];
    }
    return null;
  }

  public static void clearCache() {
    // Updates not yet saved are lost, since the next getApps reloads from storage.
    _apps = null;
  }

  public static HashMap<String, App> getApps(Context context) {
    if (_apps == null) {
      _apps = (HashMap) KryoBase.load(KryoBase.getKryo(), "apps", HashMap.class,
          context);

      // A null load result becomes an empty map so callers can always put into it.
      if (_apps == null) {
        _apps = new HashMap<String, App>();
      }
    }
    return _apps;
  }

  /**
   * Maps identifier-style domain names to the table keys tried when the identifier is missing;
   * several share one target, e.g. UTCell and UTEventCell both give "Table Cell". Filled once in
   * the static block, then made unmodifiable.
   */
  private final static Map<String, String> correctedNames;
  static
  {
    Map<String, String> corrected = new HashMap<String, String>();
    corrected.put("UTAppDelegate", "Application");
    corrected.put("UTRootViewController", "Application");
    corrected.put("UTHomeAppIconViewController", "Home Screen");
    corrected.put("UTHomeViewController", "Home Screen");
    corrected.put("UTNavigationBar", "Navigation Bar");
    corrected.put("UTFooterBar", "Footer Bar");
    corrected.put("UTFooterLinkButton", "Footer Link Button");
    corrected.put("UTHeaderCell", "Table Header");
    corrected.put("UTCell", "Table Cell");
    corrected.put("UTEventCell", "Table Cell");
    corrected.put("UTMapViewController", "Map View");
    corrected.put("UTSearchViewController", "Search View");
    corrected.put("UTSplitListViewController", "List View");
    corrected.put("UTItemDetailViewController", "Item Screen");
    corrected.put("UTFieldView", "Field View");
    corrected.put("UTRelationshipButton", "Button - Relationship");
    corrected.put("UTButton-Bookmark", "Button - Bookmark");
    corrected.put("UTButton-addToCalendar", "Button - Add to Calendar");
    correctedNames = Collections.unmodifiableMap(corrected);
  }

  public static void update(Collection<App> apps, Context c) {

    c.getResources();

    // Ensures _apps is non-null before the put below; an app with an existing _id replaces the
    // cached one.
    App.getApps(c);

    for (App a : apps) {
      // Write the updates.
      _apps.put(a._id, a);

      // Download the images.
      if (a.getStyles("UTFooterBar", "buttons") != null) {
        // The footer bar's "buttons" value is cast to a list of maps, one per button.
        ArrayList<?> tempStyle = (ArrayList<Map>) a.getStyles("UTFooterBar", "buttons");
        for (Map<String, Object> button : (ArrayList<Map>) tempStyle) {
          // Only a present, non-null, non-empty image starts a download, and that needs c to be a
          // SynchronizerService or the cast throws.
          if (button.containsKey("image") && (button.get("image") != null) && (!button.get("image").equals(""))) {
            ((SynchronizerService) c).downloadDrawable(button.get("image").toString());
          }
        }
      }

      // Make sure the login background image is downloaded for this app.
      if (c.getPackageName().equals("com.lanreno.fidtern")) {
        ((SynchronizerService) c).downloadDrawable("https://cdn.example/assets/LoginBackground-Android-Long.png");
      }
    }
  }

  /**
   * Writes the whole cache under "apps"; if it was never loaded or was cleared, nothing is
   * written.
   */
  public static void save(Context c) {
    if (_apps != null) {
      // Save the apps.
      KryoBase.save(KryoBase.getKryo(), "apps", _apps, c);
    }
  }

}
