/*
 * Records deletions received from sync and applies them to the other model caches. update groups
 * deletions by document type, flags deleted items, and removes topics, profiles and discussion
 * posts from their stores, saving each affected store at once. The deletions themselves are kept
 * in a lazily loaded map under the deletions key until save writes it. get and getAll read that
 * map, and clearCache drops it so the next read reloads from storage.
 */
package com.lanreno.universal.template.models.raw;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Deletion {

                                public String _id;
                                /**
                                 * Document type. Item, Topic, Profile and DiscussionPost are acted
                                 * on; any other value is only recorded.
                                 */
                                public String type;
                                public Double updated;
                                /**
                                 * Id of the deleted document in the store for its own type.
                                 */
                                public String document_id;

    @Override
    public String toString() {
        return (_id + ": " + type);
    }

                                public String get_id() {
                                    return _id;
                                }

                                public void set_id(String _id) {
                                    this._id = _id;
                                }

                                public String getType() {
                                    return type;
                                }

                                public void setType(String type) {
                                    this.type = type;
                                }

                                public Double getUpdated() {
                                    return updated;
                                }

                                public void setUpdated(Double updated) {
                                    this.updated = updated;
                                }

                                public String getDocument_id() {
                                    return document_id;
                                }

                                public void setDocument_id(String document_id) {
                                    this.document_id = document_id;
                                }

    public Deletion() {
    }

    public Deletion(String _id) {
        this._id = _id;
    }

    /* Static Methods */

    public static List<Deletion> getAll(List<String> ids, Context context) {
        // Null or empty ids give an immutable empty list. Otherwise there is one entry per id, in
        // order, with null where the id is not cached.
        if( ids == null || ids.size() == 0 ){
            return Collections. emptyList();
        }
        ArrayList<Deletion> deletions = new ArrayList<Deletion>();
        for (String id : ids) {
            deletions.add(Deletion.get(id, context));
        }
        return deletions;
    }

    public static Deletion get(String id, Context context) {
        HashMap<String, Deletion> deletions = getDeletions( context );
        return deletions.get(id);
    }

    public static void clearCache(){
        _deletions = null;
    }

    /* Central Cache */

    private static HashMap<String, Deletion> _deletions;
    /**
     * Loaded once per process from the deletions key; the map is empty if nothing is stored.
     */
    public static HashMap<String, Deletion> getDeletions(Context context) {
        if( _deletions == null ){
            _deletions = (HashMap) KryoBase.load(KryoBase.getKryo(), "deletions", HashMap.class, context);
            if( _deletions == null ){
                _deletions = new HashMap<String, Deletion> () ;
            }
        }
        return _deletions;
    }

    public static void update(Collection<Deletion> deletions, Context context) {

        // A document missing from its own cache is skipped, but its deletion is still stored by
        // the deletion's id.
        HashMap<String, Deletion> storedDeletions = getDeletions( context );
        List<Item> items = new ArrayList<Item>();
        List<Topic> topics = new ArrayList<Topic>();
        List<Profile> profiles = new ArrayList<Profile>();
        List<DiscussionPost> posts = new ArrayList<DiscussionPost>();
        for (Deletion deletion : deletions) {
            if( deletion.getType().equals("Item") ) {
                // Items are not removed. They are flagged as deleted and passed to Item.update, so
                // the stored copy carries the flag.
                Item item = Item.get(deletion.getDocument_id(), context);
                if (item != null) {
                    item.setDeleted(true);
                    items.add(item);
                }
            }
            if( deletion.getType().equals("Topic") ) {
                Topic topic = Topic.get(deletion.getDocument_id(), context);
                if (topic != null) {
                    topics.add(topic);
                }
            }
            if( deletion.getType().equals("Profile") ) {
                Profile profile = Profile.get(deletion.getDocument_id(), context);
                if (profile != null) {
                    profiles.add(profile);
                }
            }
            if( deletion.getType().equals("DiscussionPost") ) {
                DiscussionPost post = DiscussionPost.get(deletion.getDocument_id(), context);
                if (post != null) {
                    posts.add(post);
                }
            }
            storedDeletions.put(deletion.get_id(), deletion);
        }

        // Each affected store is updated and saved only when at least one document of that type
        // was found.
        if( deletions.size() > 0 && items.size() > 0 ){
            Item.update(items, context);
            Item.save(context);
        }
        if( deletions.size() > 0 && topics.size() > 0 ){
            Topic.remove(topics, context);
            Topic.save(context);
        }
        if( deletions.size() > 0 && profiles.size() > 0 ){
            Profile.remove(profiles, context);
            Profile.save(context);
        }
        if( deletions.size() > 0 && posts.size() > 0 ){
            DiscussionPost.remove(posts, context);
            DiscussionPost.save(context);
        }
    }

    /**
     * Writes the deletion map if it has been loaded; update alone does not persist it.
     */
    public static void save(Context context) {
        if( _deletions != null ){
            KryoBase.save(KryoBase.getKryo(), "deletions", _deletions, context);
        }
    }
}
