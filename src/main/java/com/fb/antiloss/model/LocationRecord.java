/*
 * Carries one row of either location_tb or lost_tb as DeviceDao reads it: the key, coordinates,
 * place address, time text, device name and device address. It implements Serializable, so a
 * record can be written with Java serialization.
 */
package com.fb.antiloss.model;

import java.io.Serializable;

public class LocationRecord implements Serializable {

    private int id;
    /**
     * Latitude and longitude stay as text exactly as they are stored, for example "22.5", so
     * callers must parse them before doing any arithmetic.
     */
    private String latitude;
    private String longitude;
    private String address;
    private String time;
    private String name;
    private String deviceAddress;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
