/*
 * Holds a notification's title, description and display date as strings. Jackson binds them
 * through the public setters, so the keys title, description and displayDate fill the fields, and
 * ignoreUnknown skips any other keys without failing.
 */
package com.elrovik.android.choosetap.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NotificationModel {
	
	private String mTitle;
	private String mDescription;
	
	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}
	
	private String mDisplayDate;

	public String getDisplayDate() {
		return mDisplayDate;
	}
	
	public void setDescription(String text) {
		this.mDescription = text;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDisplayDate(String displayDate) {
		mDisplayDate = displayDate;
	}
}
