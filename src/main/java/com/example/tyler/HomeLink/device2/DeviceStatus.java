/*
 * Jackson-mapped status record. JSON "time" binds to timestamp and "status" to status; every other
 * property, "id" included since no field maps it, goes into additionalProperties through the
 * any-setter. Null fields are left out on output.
 */
package com.example.tyler.HomeLink.device2;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(value = {"id", "time", "status"})
public final class DeviceStatus {
    @JsonProperty(value = "time") public String timestamp;
    @JsonProperty(value = "status") public String status;
    @JsonIgnore private Map<String, Object> additionalProperties = new HashMap<>();

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }
}
