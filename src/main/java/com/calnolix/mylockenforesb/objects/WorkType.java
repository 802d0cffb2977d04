package com.calnolix.mylockenforesb.objects;

/**
 * A work type as the server lists it: id and description.
 */
public class WorkType {

    private int identifier;
    private String description;

    /**
     * Built by Utils.initWorktype from paired id and name resource arrays.
     */
    public WorkType(int identifier, String description) {
        this.identifier = identifier;
        this.description = description;
    }

    public int getIdentifier() {
        return identifier;
    }
}
