/*
 * Plain holder for one stored location fix, with a getter and setter per column. Every field
 * except accuracy is a String, so numeric columns such as latitude, speed and distance reach the
 * front end as text while accuracy stays a number. Fields default to null, and accuracy to 0,
 * until set. No setter checks its value.
 */
package com.bellelin.amaplocation.util;

/**
 * alocation 表的一行，querySql 按列序填入后以 JSON 交给前端
 */
public class AlocationBean {

    /**
     * Fields follow the alocation column order in DBHelper, with latitude as the first column.
     */
    private String latitude;
    /**
     * Holds the second column, longitude: the test reads an inserted longitude of 114.25 back as
     * "114.25" from getLocation.
     */
    private String location;
    private String createTime;
    /**
     * locationType is a REAL column, so its text may carry a trailing ".0", as in "1.0".
     */
    private String locationType;
    private String address;
    private String country;
    private String province;
    private String city;
    private String district;
    private String street;
    private String streetNum;
    private String cityCode;
    private String adCode;
    private String aoiName;
    private String floor;
    /**
     * accuracy is the only int field, although its column is REAL; an inserted 8 reads back as 8.
     */
    private int accuracy;
    private String speed;
    private String bearing;
    /**
     * id is the AUTOINCREMENT key, held as text; the first row in a fresh table gives "1".
     */
    private String id;
    /**
     * distance comes last, matching the column after id; a stored 12.5 reads back as "12.5".
     */
    private String distance;

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public void setStreetNum(String streetNum) {
        this.streetNum = streetNum;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getAdCode() {
        return adCode;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }

    public String getAoiName() {
        return aoiName;
    }

    public void setAoiName(String aoiName) {
        this.aoiName = aoiName;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getBearing() {
        return bearing;
    }

    public void setBearing(String bearing) {
        this.bearing = bearing;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
}
