package com.draremex.pojo.classes;

/**
 * One address point of an order row in JSON layout, e.g. {"main":"Lenina 5","secondary":"Centre"}.
 * secondary may be missing, "" or "null".
 */
public class NewJsonOrder {

    private String main;
    private String secondary;

    public String getMain() {
        return main;
    }

    public String getSecondary() {
        return secondary;
    }
}
