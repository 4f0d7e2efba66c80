/*
 * Models a custom screen, with its background settings and list of blocks, and keeps a
 * process-wide map of screens by id. That map is loaded lazily from the Kryo store under the
 * customScreens key. Sync code passes fetched screens to update, which stores them in memory and
 * asks the service to download the images they reference, and then calls save to write the map
 * back. get and getCustomScreens read the same cached map; clearCache drops it so the next read
 * reloads from storage.
 */
package com.lanreno.universal.template.models.raw;

import android.content.Context;
import android.util.Log;

import com.lanreno.universal.template.data.SynchronizerService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class CustomScreen {

    public                  String _id;
                            public String name;
                            public String size;
                            public String style;
                            public String layout;
                            public Double updated;
                            public String ad;
                            public String ad_item;
                            public String ad_url;
                            public String portrait_background_color;
                            public String portrait_background_image;
                            public String landscape_background_color;
                            public String landscape_background_image;
                            /**
                             * Blocks shown on the screen; update downloads each block's portrait
                             * image and ad.
                             */
                            public List<Block> blocks;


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

                            public String getSize() {
                                return size;
                            }

                            public void setSize(String size) {
                                this.size = size;
                            }

                            public String getStyle() {
                                return style;
                            }

                            public void setStyle(String style) {
                                this.style = style;
                            }

                            public String getLayout() {
                                return layout;
                            }

                            public void setLayout(String layout) {
                                this.layout = layout;
                            }

                            public Double getUpdated() {
                                return updated;
                            }

                            public void setUpdated(Double updated) {
                                this.updated = updated;
                            }

                            public String getPortrait_background_color() {
                                return portrait_background_color;
                            }

                            public void setPortrait_background_color(String portrait_background_color) {
                                this.portrait_background_color = portrait_background_color;
                            }

                            public String getPortrait_background_image() {
                                return portrait_background_image;
                            }

                            public void setPortrait_background_image(String portrait_background_image) {
                                this.portrait_background_image = portrait_background_image;
                            }

                            public String getLandscape_background_color() {
                                return landscape_background_color;
                            }

                            public void setLandscape_background_color(String landscape_background_color) {
                                this.landscape_background_color = landscape_background_color;
                            }

                            public String getLandscape_background_image() {
                                return landscape_background_image;
                            }

                            public void setLandscape_background_image(String landscape_background_image) {
                                this.landscape_background_image = landscape_background_image;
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

                            public List<Block> getBlocks() {
                                return blocks;
                            }

                            public void setBlocks(List<Block> blocks) {
                                this.blocks = blocks;
                            }

                            /**
                             * Logs at error level each time a screen is built without an id.
                             */
                            public CustomScreen() {
                                Log.e("CustomScreen", "Instantiating CustomScreen with NO ID");
                            }

    /**
     * Logs the id at error level, then sets it.
     */
    public CustomScreen(String _id) {
        super();
        Log.e("CustomScreen", "Instantiating CustomScreen with ID: " + _id);
        this._id = _id;
    }

    /* Static Methods */

    public static CustomScreen get(String id, Context context) {
        // Returns null for an id not in the cache; the first call may load the map from storage.
        HashMap<String, CustomScreen> screens = getCustomScreens( context );
        return screens.get(id);
    }

    /**
     * Drops the cache without saving it, so any in-memory changes not yet saved are lost on the
     * next load.
     */
    public static void clearCache(){
        _customScreens = null;
    }

    /* Central Cache */

    private static HashMap<String, CustomScreen> _customScreens;
    /**
     * Loads once per process, and a missing store yields an empty map. The returned map is the
     * live cache.
     */
    public static HashMap<String, CustomScreen> getCustomScreens(Context context) {
        if( _customScreens == null ){
            _customScreens = (HashMap) KryoBase.load(KryoBase.getKryo(), "customScreens", HashMap.class, context);
            if( _customScreens == null ){
                _customScreens = new HashMap<String, CustomScreen> () ;
            }
        }
        return _customScreens;
    }

    /**
     * Stores each screen by id, replacing any screen with the same id, and requests drawable
     * downloads for the images it names. The map is not saved here, so save must be called
     * afterwards.
     */
    public static void update(Collection<CustomScreen> customScreens, Context context) {

        HashMap<String, CustomScreen> storedScreens = getCustomScreens(context);
        Log.e("CustomScreen", "Got screens: " + customScreens.size());
        for (CustomScreen customScreen : customScreens) {
            storedScreens.put(customScreen.get_id(), customScreen);
            // The context must be a SynchronizerService whenever a screen or block names an image,
            // because it is cast to one for each download. Only the portrait background is fetched
            // here, not the landscape one.
            if( customScreen.portrait_background_image != null && customScreen.portrait_background_image.length() > 0) {
                ((SynchronizerService) context).downloadDrawable(customScreen.portrait_background_image);
            }
            Log.e("CustomScreen", "Got blocks? " + customScreen + " :: " + customScreen.blocks );
            // A screen with no blocks skips the block downloads.
            if( customScreen.blocks != null ){
                for (Block block : customScreen.blocks) {
                    // An empty string counts as no image.
                    if (block.image_portrait != null && block.image_portrait.length() > 0) {
                        ((SynchronizerService) context).downloadDrawable(block.image_portrait);
                    }
                    // The block's ad value is also fetched as a drawable.
                    if (block.ad != null && block.ad.length() > 0) {
                        ((SynchronizerService) context).downloadDrawable(block.ad);
                    }
                }
            }
        }
    }

    /**
     * Writes the map only if it has been loaded or created in this process.
     */
    public static void save(Context context) {
        if( _customScreens != null ){
            KryoBase.save(KryoBase.getKryo(), "customScreens", _customScreens, context);
        }
    }
}
