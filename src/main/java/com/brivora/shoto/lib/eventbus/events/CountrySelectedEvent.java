/*
 * Event pairing an integer country code with a country name, both fixed by the constructor and
 * exposed through getters only.
 */
package com.brivora.shoto.lib.eventbus.events;

public class CountrySelectedEvent extends Event {
    private int countryCode;
    private String countryName;

    public int getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public CountrySelectedEvent(int countryCode, String countryName) {
        this.countryCode = countryCode;
        this.countryName = countryName;
    }

}
