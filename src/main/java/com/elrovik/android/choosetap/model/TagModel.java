/*
 * Maps one tag entry from API JSON to an id and a name through the setters, ignoring other JSON
 * fields; StationModel keeps a list of these alongside its integer tags.
 */
package com.elrovik.android.choosetap.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A facility a tap can have, e.g. id 2 for a bottle refill.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class TagModel {

	private int mId;
	private String mName;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}
}
