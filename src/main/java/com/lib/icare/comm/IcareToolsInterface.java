/*
 * A single callback that receives one survey result as a string.
 */
package com.lib.icare.comm;

public interface IcareToolsInterface {
    void onSurvey(String result);
}
