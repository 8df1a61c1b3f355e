/*
 * Delivers a country code string together with the caller's transactionFrom int.
 */
package com.brivora.shoto.interfaces;

public interface CountrySelectedCallback {
    void onCountrySelected(String countryCode, int transactionFrom);
}
