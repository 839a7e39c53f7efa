/*
 * The software block of every request. Each element is read from the properties file under its
 * name in lower case, e.g. softwareId from softwareid.
 */
package com.renvidor.navonline;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class SoftwareData {
    /**
     * In the order the service's schema wants them.
     */
    private static final String[] ELEMENTS = {"softwareId", "softwareName", "softwareOperation", "softwareMainVersion",
            "softwareDevName", "softwareDevContact", "softwareDevCountryCode", "softwareDevTaxNumber"};

    private final Map<String, String> elements = new LinkedHashMap<>();

    public SoftwareData(Properties props) {
        for (String element : ELEMENTS) {
            elements.put(element, props.getProperty(element.toLowerCase()));
        }
    }

    /**
     * Element name to value, in schema order.
     */
    public Map<String, String> getElements() {
        return elements;
    }
}
