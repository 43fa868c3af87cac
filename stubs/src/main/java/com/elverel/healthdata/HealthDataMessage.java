// Stand-in for the maker's health data library, which no registry serves.
package com.elverel.healthdata;

import com.elverel.hostedutils.JsonHelper;

/**
 * The base of the health data messages, which travel as JSON of their bean properties.
 */
public abstract class HealthDataMessage {

    public String toJsonString() {
        return JsonHelper.objectToJsonString(this);
    }
}
