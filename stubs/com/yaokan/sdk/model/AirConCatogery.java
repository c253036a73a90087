// Stand-in for the IR code cloud SDK: the settings of an air conditioner, in the order they stand
// in its state keys (mode_speed_temp_windUp_windLeft, e.g. "r_s0_26_u0_l0"), then power.
package com.yaokan.sdk.model;

public enum AirConCatogery {
    Mode, Speed, Temp, WindUp, WindLeft, Power
}
