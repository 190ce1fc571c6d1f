/*
 * Holds one car-rental order as a plain bean on top of Entity: its status code, rating and review,
 * booking, boarding and drop-off times and places, trip figures, and car and driver details. The
 * status constants are the values RentOrderDao binds into its orderStatus filters, and the field
 * names here match the column names used in those queries. Times and locations are kept as
 * strings, and no setter checks its input.
 */
package com.obtano.customer.report.database.entity;

import ac.mm.android.database.entity.Entity;

public class RentOrder extends Entity{
	
	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 9039582082730372306L;
	
	/**
	 * Status codes as RentOrderDao matches them: 0 and 1 form the waiting list, 5 the in-service
	 * list, 3 the finished list, and 2 and 4 the canceled list. A new code would show up only in
	 * the unfiltered list.
	 */
	public static final int BOOKED_CAR = 0;//已预约用车
	public static final int SENT_CAR = 1;//已派车
	public static final int UNSUBSCRIBED_CAR = 2;//退订
	public static final int FINISHED_ORDER = 3;//正常完成
	public static final int CANCELED_ORDER = 4;//取消
	public static final int IN_SERVICE = 5;//服务中
	
	/**
	 * Holds one of the status constants above, but setOrderStatus accepts any int.
	 */
	private int orderStatus;
	private int grade;
	private String review;
	/**
	 * Text fields that RentOrderDao sorts on: orderCarTime for all and canceled orders,
	 * getOnCarTime for waiting and in-service ones, and getOffCarTime for finished ones.
	 */
	private String orderCarTime;
	private String getOnCarTime;
	private String getOffCarTime;
	private String getOnCarLocation;
	private String getOffCarLocation;
	/**
	 * Pickup coordinates are stored as ints exactly as given to the setters, and no conversion
	 * happens in this class.
	 */
	private int getOnCarLatitudeE6;
	private int getOnCarLongitudeE6;
	private int mileage;
	private float cost;
	private String carLicense;
	private String carType;
	private String driverLicense;
	private String driverName;
	private int expectedConsumeTime;
	
	
	public int getGrade() {
		return grade;
	}
	public void setGrade(int grade) {
		this.grade = grade;
	}
	public String getReview() {
		return review;
	}
	public void setReview(String review) {
		this.review = review;
	}
	public String getOrderCarTime() {
		return orderCarTime;
	}
	public void setOrderCarTime(String orderCarTime) {
		this.orderCarTime = orderCarTime;
	}
	public String getGetOnCarTime() {
		return getOnCarTime;
	}
	public void setGetOnCarTime(String getOnCarTime) {
		this.getOnCarTime = getOnCarTime;
	}
	public String getGetOffCarTime() {
		return getOffCarTime;
	}
	public void setGetOffCarTime(String getOffCarTime) {
		this.getOffCarTime = getOffCarTime;
	}
	public String getGetOnCarLocation() {
		return getOnCarLocation;
	}
	public void setGetOnCarLocation(String getOnCarLocation) {
		this.getOnCarLocation = getOnCarLocation;
	}
	public String getGetOffCarLocation() {
		return getOffCarLocation;
	}
	public void setGetOffCarLocation(String getOffCarLocation) {
		this.getOffCarLocation = getOffCarLocation;
	}
	public int getMileage() {
		return mileage;
	}
	public void setMileage(int mileage) {
		this.mileage = mileage;
	}
	public float getCost() {
		return cost;
	}
	public void setCost(float cost) {
		this.cost = cost;
	}
	public String getCarLicense() {
		return carLicense;
	}
	public void setCarLicense(String carLicense) {
		this.carLicense = carLicense;
	}
	public String getDriverLicense() {
		return driverLicense;
	}
	public void setDriverLicense(String driverLicense) {
		this.driverLicense = driverLicense;
	}
	public int getExpectedConsumeTime() {
		return expectedConsumeTime;
	}
	public void setExpectedConsumeTime(int expectedConsumeTime) {
		this.expectedConsumeTime = expectedConsumeTime;
	}
	public int getGetOnCarLatitudeE6() {
		return getOnCarLatitudeE6;
	}
	public void setGetOnCarLatitudeE6(int getOnCarLatitudeE6) {
		this.getOnCarLatitudeE6 = getOnCarLatitudeE6;
	}
	public int getGetOnCarLongitudeE6() {
		return getOnCarLongitudeE6;
	}
	public void setGetOnCarLongitudeE6(int getOnCarLongitudeE6) {
		this.getOnCarLongitudeE6 = getOnCarLongitudeE6;
	}
	
	public String getCarType() {
		return carType;
	}
	public void setCarType(String carType) {
		this.carType = carType;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	public int getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}
	/**
	 * Builds a one-line dump prefixed "Order [" with every field in declaration order, and null
	 * strings print as "null".
	 */
	@Override
	public String toString() {
		return "Order [orderStatus=" + orderStatus + ", grade=" + grade
				+ ", review=" + review + ", orderCarTime=" + orderCarTime
				+ ", getOnCarTime=" + getOnCarTime + ", getOffCarTime="
				+ getOffCarTime + ", getOnCarLocation=" + getOnCarLocation
				+ ", getOffCarLocation=" + getOffCarLocation
				+ ", getOnCarLatitudeE6=" + getOnCarLatitudeE6
				+ ", getOnCarLongitudeE6=" + getOnCarLongitudeE6 + ", mileage="
				+ mileage + ", cost=" + cost + ", carLicense=" + carLicense
				+ ", carType=" + carType + ", driverLicense=" + driverLicense
				+ ", driverName=" + driverName + ", expectedConsumeTime="
				+ expectedConsumeTime + "]";
	}

	
	
}
