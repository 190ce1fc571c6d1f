/*
 * Plain data record for a saved place, stored through the Entity base class: a title and city, an
 * E6 coordinate pair, timestamps kept as strings, a frequency and three flag columns.
 */
package com.obtano.customer.trans.database.entity;

import ac.mm.android.database.entity.Entity;

/**
 * A place the user picked or may pick. Each get/set pair is a column of the same name; the three
 * *Type fields are 1/0 flags (common address, history address, undeletable).
 */
public class Address extends Entity {

	private static final long serialVersionUID = 1L;

	private String city;
	private String title;
	/**
	 * Timestamps are plain strings; nothing here parses or checks their format.
	 */
	private String createTime;
	private String updateTime;
	/**
	 * Coordinates are degrees times one million as integers, the same E6 form GeoPoint takes; 31.5
	 * degrees is stored as 31500000.
	 */
	private int latitudeE6;
	private int longitudeE6;
	private int frequency;
	private int historyAddressType;
	private int commonAddressType;
	private int undeletableType;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public void setLatitudeE6(int latitudeE6) {
		this.latitudeE6 = latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	public void setLongitudeE6(int longitudeE6) {
		this.longitudeE6 = longitudeE6;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getHistoryAddressType() {
		return historyAddressType;
	}

	public void setHistoryAddressType(int historyAddressType) {
		this.historyAddressType = historyAddressType;
	}

	public int getCommonAddressType() {
		return commonAddressType;
	}

	public void setCommonAddressType(int commonAddressType) {
		this.commonAddressType = commonAddressType;
	}

	public int getUndeletableType() {
		return undeletableType;
	}

	public void setUndeletableType(int undeletableType) {
		this.undeletableType = undeletableType;
	}
}
