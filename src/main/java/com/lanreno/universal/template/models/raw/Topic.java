/*
 * Keeps an in-memory cache of topics keyed by id, loaded lazily from a KryoBase store under
 * "topics". Lookups, merges and removals work on that map, and save writes it back.
 */
package com.lanreno.universal.template.models.raw;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Topic {
    /**
     * Null until first access or after clearCache; every static method loads it through getTopics
     * before use.
     */
    private static HashMap<String, Topic> _topics;

    public String _id;
    public String name;
    public Double updated;
    public String topicDescription;
    public String sns_arn;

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
    public String getTopicDescription() {
        return topicDescription;
    }
    public void setTopicDescription(String topicDescription) {
        this.topicDescription = topicDescription;
    }
    public String getSns_arn() {
        return sns_arn;
    }
    public void setSns_arn(String sns_arn) {
        this.sns_arn = sns_arn;
    }

    public Topic() {
    }
    public Topic(String inId) {
        _id = inId;
    }

    /**
     * One result per id in order, with null for ids not cached; null or empty input gives an
     * immutable empty list.
     */
    public static List<Topic> getAll(List<String> ids, Context c){
        if (ids == null || ids.size() == 0){
            return Collections.<Topic>emptyList();
        }
        ArrayList<Topic> rtn = new ArrayList<Topic>();
        for (String id_ : ids){
            rtn.add(get(id_, c));
        }
        return rtn;
    }

    /**
     * Loads on first use; an unknown id yields null.
     */
    public static Topic get(String id, Context c){
        getTopics(c);
        return _topics.get(id);
    }

    public static void clearCache(){
        _topics = null;
    }

    /**
     * If loading yields null, an empty map is used, so the cache is never null after this call.
     */
    public static HashMap<String, Topic> getTopics(Context c){
        if (_topics == null){
            _topics = (HashMap) KryoBase.load(KryoBase.getKryo(), "topics", HashMap.class, c);
            if (_topics == null){
                _topics = new HashMap<String, Topic>();
            }
        }
        return _topics;
    }
    /**
     * Replaces topics with a matching _id and adds new ones, changing no fields; persisted only by
     * save.
     */
    public static void update(Collection<Topic> all, Context c){
        getTopics(c);
        for(Topic object : all){
            _topics.put(object._id, object);
        }
    }
    public static void remove(Collection<Topic> all, Context c){
        getTopics(c);
        for(Topic object : all){
            _topics.remove(object._id);
        }
    }
    /**
     * Skips writing when the cache isn't loaded, so stored topics stay as they were.
     */
    public static void save(Context c){
        if (_topics != null){
            KryoBase.save(KryoBase.getKryo(), "topics", _topics, c);
        }
    }

}
