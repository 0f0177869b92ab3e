/*
 * Holds nineteen text fields, each with a plain getter and setter that neither parse nor check, so
 * temperatures, coordinates and dates stay strings until a caller converts them. Every field
 * starts as the empty string, so an unset value reads back as "" rather than null. One class
 * serves several kinds of record; the search suggestion built in CommonTest sets only its name and
 * leaves the rest empty.
 */
package com.sytarix.weather.weatherforecast;

/**
 * One row of weather or place data, as text: a city row, a forecast entry or a search suggestion.
 */
public class information {
    private String sHumidity = "";
    /**
     * The tests parse getDate with Long.parseLong and format it as epoch seconds, so forecast
     * entries keep a count of seconds here.
     */
    private String sDate = "";
    private String sTemp = "";
    private String sWeatherCondition = "";
    private String sWeatherIcon = "";
    private String sClouds = "";
    private String sWind = "";
    private String sShortDescription = "";
    private String sTimeZone = "";
    private String sMaxTemp = "";
    private String sMinTemp = "";
    private String sCity = "";
    private String sCityId = "";
    private String sResponse = "";
    /**
     * Coordinates start empty, so parsing an unset one with Double.parseDouble throws
     * NumberFormatException.
     */
    private String sLat = "";
    private String sLng = "";
    /**
     * The suggestion filter matches typed text against the start of sName, as CommonTest's prefix
     * check shows.
     */
    private String sName = "";
    private String sAdminName1 = "";
    private String sCountryName = "";

    public String getHumidity() {
        return sHumidity;
    }

    /**
     * Setters store the string as given; passing null replaces the empty default, and the getter
     * then returns null.
     */
    public void setHumidity(String sHumidity) {
        this.sHumidity = sHumidity;
    }

    public String getDate() {
        return sDate;
    }

    public void setDate(String sDate) {
        this.sDate = sDate;
    }

    public String getTemp() {
        return sTemp;
    }

    public void setTemp(String sTemp) {
        this.sTemp = sTemp;
    }

    public String getWeatherCondition() {
        return sWeatherCondition;
    }

    public void setWeatherCondition(String sWeatherCondition) {
        this.sWeatherCondition = sWeatherCondition;
    }

    public String getWeatherIcon() {
        return sWeatherIcon;
    }

    public void setWeatherIcon(String sWeatherIcon) {
        this.sWeatherIcon = sWeatherIcon;
    }

    public String getClouds() {
        return sClouds;
    }

    public void setClouds(String sClouds) {
        this.sClouds = sClouds;
    }

    public String getWind() {
        return sWind;
    }

    public void setWind(String sWind) {
        this.sWind = sWind;
    }

    public String getShortDescription() {
        return sShortDescription;
    }

    public void setShortDescription(String sShortDescription) {
        this.sShortDescription = sShortDescription;
    }

    public String getTimeZone() {
        return sTimeZone;
    }

    public void setTimeZone(String sTimeZone) {
        this.sTimeZone = sTimeZone;
    }

    public String getMaxTemp() {
        return sMaxTemp;
    }

    public void setMaxTemp(String sMaxTemp) {
        this.sMaxTemp = sMaxTemp;
    }

    public String getMinTemp() {
        return sMinTemp;
    }

    public void setMinTemp(String sMinTemp) {
        this.sMinTemp = sMinTemp;
    }

    public String getCity() {
        return sCity;
    }

    public void setCity(String sCity) {
        this.sCity = sCity;
    }

    public String getCityId() {
        return sCityId;
    }

    public void setCityId(String sCityId) {
        this.sCityId = sCityId;
    }

    public String getResponse() {
        return sResponse;
    }

    public void setResponse(String sResponse) {
        this.sResponse = sResponse;
    }

    public String getLat() {
        return sLat;
    }

    public void setLat(String sLat) {
        this.sLat = sLat;
    }

    public String getLng() {
        return sLng;
    }

    public void setLng(String sLng) {
        this.sLng = sLng;
    }

    public String getName() {
        return sName;
    }

    public void setName(String sName) {
        this.sName = sName;
    }

    public String getAdminName1() {
        return sAdminName1;
    }

    public void setAdminName1(String sAdminName1) {
        this.sAdminName1 = sAdminName1;
    }

    public String getCountryName() {
        return sCountryName;
    }

    public void setCountryName(String sCountryName) {
        this.sCountryName = sCountryName;
    }
}
