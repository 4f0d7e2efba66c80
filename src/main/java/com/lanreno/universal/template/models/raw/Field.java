/*
 * Models one field of an item: a name, an order, a type and a raw string value. compareTo sorts
 * fields by order and then by name. value() converts the raw string by type: "relationship" gives
 * Items via getRelated, "datetime" gives a Date, "Latitude"/"Longitude" give a Double, and other
 * types give the string itself.
 */
package com.lanreno.universal.template.models.raw;

import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONObjectException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Field implements Comparable<Field> {
	public String _id;
	public String name;
	public Integer order;
	public String relationshipIDs;
	public String type;
	public String value;
	public Double updated;
	public String itemID;
	public List<String> included_apps;
	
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
	public Integer getOrder() {
		return order;
	}
	public void setOrder(Integer order) {
		this.order = order;
	}
	public String getRelationshipIDs() {
		return relationshipIDs;
	}
	public void setRelationshipIDs(String relationshipIDs) {
		this.relationshipIDs = relationshipIDs;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public Double getUpdated() {
		return updated;
	}
	public void setUpdated(Double updated) {
		this.updated = updated;
	}
	public String getItemID() {
		return itemID;
	}
	public void setItemID(String itemID) {
		this.itemID = itemID;
	}
	public List<String> getIncluded_apps() {
		return included_apps;
	}
	public void setIncluded_apps(List<String> included_apps) {
		this.included_apps = included_apps;
	}
	public Field() {
		
	}
	public Field(String id) {
		this._id = id;
	}
	@Override
	public int compareTo(Field another) {
		// Equal orders, including both null, fall back to comparing names, so name must be
		// non-null here.
		if(Objects.equals(order, another.order))
			return (name.compareTo(another.name)); 
		if(order == null || another.order == null)
			return order == null ? 1 : -1; //fields without an order sort last
		// Subtraction gives ascending order, e.g. orders 2 and 5 give -3, so 2 comes first.
		return order-another.order; //sorts ascending by order
	}
	/**
	 * value must be a JSON array of item ID strings; unparsable text gives an empty list, and IDs
	 * with no matching Item are skipped.
	 */
	public List<Item> getRelated() {
		List<Item> related = new ArrayList<Item>();
		List<String> ids;
		try {
			ids = JSON.std.listOfFrom(String.class, value);
		} catch (JSONObjectException e) {
			e.printStackTrace();
			ids = null;
		} catch (IOException e) {
			e.printStackTrace();
			ids = null;
		}
		if(ids != null) {
			for(String id : ids) {
				Item item = Item.get(id, null);
				if(item != null) related.add(item);
			}
		}
		
		return related;
	}
	public Object value() {
		// Null or empty values return null before type is read.
		if(value == null || "".equals(value)) return null;
		if(type.equals("relationship")) {
			return getRelated();
		}
		if(type.equals("datetime")) {
			// The value is seconds since the epoch; it becomes milliseconds and the device zone's
			// offset at that instant is subtracted, e.g. 3600 in UTC+2 gives 3,600,000 - 7,200,000
			// = -3,600,000 ms.
			long longdate = Long.parseLong(value)*1000L; //seconds to milliseconds
			long correctedtime = longdate - Calendar.getInstance().getTimeZone().getOffset(longdate);
			return new Date(correctedtime);
		}
		if(type.equals("Latitude") || type.equals("Longitude")) {
			return Double.parseDouble(value);
		}
		return value;
	}
}
