/*
 * Wind alert levels, each carrying the text it is matched against.
 */
package com.calnolix.mylockenforesb.objects;

public enum WindAlertType {
    ERROR("ERROR"),
    AMBER("AMBER"),
    RED("RED"),
    NONE("NONE");

    private String name;

    WindAlertType(String name){
        this.name = name;
    }

    /**
     * Case-insensitive lookup by name, so "red" gives RED; unknown text, or null (equalsIgnoreCase
     * returns false for it), falls through to ERROR.
     */
    public static WindAlertType getWindAlertType(String alertType){
        WindAlertType type = ERROR;
        for (WindAlertType t: WindAlertType.values()) {
            if (t.getName().equalsIgnoreCase(alertType)){
                type = t;
                break;
            }
        }
        return type;
    }

    public String getName() {
        return name;
    }
}
