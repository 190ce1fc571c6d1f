/*
 * Holds an address and a pair of coordinate values, built either from a key-value map or from
 * explicit arguments, with a getter and setter for each field.
 */
package com.obtano.customer.ui.adapter;

import java.util.Map;

public class Airport {
    private String address;
    private Double longX;
    private Double latY;

    /**
     * Each map value is cast directly, so a value of another type, such as an Integer under
     * "longX", throws ClassCastException, while a missing key leaves that field null.
     */
    public Airport(Map<String, Object> airportPlaceSnapShot) {
        this.address = (String) airportPlaceSnapShot.get("address");
        this.longX = (Double) airportPlaceSnapShot.get("longX");
        this.latY = (Double) airportPlaceSnapShot.get("latY");
    }

    public Airport(String address, Double longX, Double latY) {
        this.address = address;
        this.longX = longX;
        this.latY = latY;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Double getLongX() {
        return longX;
    }

    public void setLongX(Double longX) {
        this.longX = longX;
    }

    public Double getLatY() {
        return latY;
    }

    public void setLatY(Double latY) {
        this.latY = latY;
    }
}
