/*
 * Creates map fragments; createMapFragment returns a new DefaultMeterReadingMapFragment on each
 * call.
 */
package com.selvomex.readyapp.ui;

public class ViewModelFactory {

    public MeterReadingMapFragment createMapFragment(){
        return new DefaultMeterReadingMapFragment();
    }
}
