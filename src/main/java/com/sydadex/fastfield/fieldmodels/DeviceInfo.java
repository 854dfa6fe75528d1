/*
 * A mutable holder for app and device details, with a no-argument constructor and setters that
 * callers use to fill it in before it is sent. Setters store values exactly as given, without
 * checking or converting them, and getters return them unchanged.
 */
package com.sydadex.fastfield.fieldmodels;

/**
 * App and device details sent with a submission as "deviceMetaData". Sizes are in whole MB.
 */
public class DeviceInfo {

    /**
     * Each String field stays null until its setter is called, so an unset value reads back as
     * null, not "".
     */
    private String appName;
    private String appVersion;
    private String device;
    /**
     * An int that stays 0 until it is set.
     */
    private int sdkInt;
    private String release;
    private String incremental;
    private String brand;
    private String manufacturer;
    private String model;
    private String product;
    /**
     * The four size fields are longs holding whole megabytes, so a caller that has bytes must
     * divide by 1,048,576 first; 2 GB is stored as 2048.
     */
    private long totalMemoryMb;
    private long freeMemoryMb;
    /**
     * The disk pair uses the same unit as the memory pair, so free and total can be compared
     * directly; nothing checks that free is no larger than total.
     */
    private long totalDiskMb;
    private long freeDiskMb;

    /**
     * Leaves every field at its default, null or 0, until the setters fill the object in.
     */
    public DeviceInfo() {
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getSdkInt() {
        return sdkInt;
    }

    public void setSdkInt(int sdkInt) {
        this.sdkInt = sdkInt;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public void setIncremental(String incremental) {
        this.incremental = incremental;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public long getTotalMemoryMb() {
        return totalMemoryMb;
    }

    public void setTotalMemoryMb(long totalMemoryMb) {
        this.totalMemoryMb = totalMemoryMb;
    }

    public long getFreeMemoryMb() {
        return freeMemoryMb;
    }

    public void setFreeMemoryMb(long freeMemoryMb) {
        this.freeMemoryMb = freeMemoryMb;
    }

    public long getTotalDiskMb() {
        return totalDiskMb;
    }

    public void setTotalDiskMb(long totalDiskMb) {
        this.totalDiskMb = totalDiskMb;
    }

    public long getFreeDiskMb() {
        return freeDiskMb;
    }

    public void setFreeDiskMb(long freeDiskMb) {
        this.freeDiskMb = freeDiskMb;
    }
}
