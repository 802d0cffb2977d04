package com.calnolix.mylockenforesb.objects;

/**
 * A hazard type as the server lists it: id and type text.
 */
public class ReportType {

    private int identifier;
    private String type;

    /**
     * Values are kept as given; nothing is checked or converted.
     */
    public ReportType(int identifier, String type) {
        this.identifier = identifier;
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
