/*
 * Stand-in for the Sensors Analytics SDK: properties added to every later event.
 */
package com.sensorsdata.analytics.javasdk.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class SuperPropertiesRecord {
    private final Map<String, Object> properties;

    private SuperPropertiesRecord(Map<String, Object> properties) {
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public static class Builder {
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder addProperty(String key, Object value) {
            properties.put(key, value);
            return this;
        }

        public SuperPropertiesRecord build() {
            return new SuperPropertiesRecord(properties);
        }
    }
}
