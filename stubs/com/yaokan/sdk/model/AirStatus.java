// Stand-in for the IR code cloud SDK: an air conditioner's settings, from one of its state keys.
package com.yaokan.sdk.model;

public class AirStatus {
    private final String[] values;

    AirStatus(String[] values) {
        this.values = values;
    }

    private AirKey key(AirConCatogery catogery) {
        return new AirKey(values[catogery.ordinal()]);
    }

    public AirKey getMode() {
        return key(AirConCatogery.Mode);
    }

    public AirKey getSpeed() {
        return key(AirConCatogery.Speed);
    }

    public AirKey getTemp() {
        return key(AirConCatogery.Temp);
    }

    public AirKey getWindUp() {
        return key(AirConCatogery.WindUp);
    }

    public AirKey getWindLeft() {
        return key(AirConCatogery.WindLeft);
    }
}
