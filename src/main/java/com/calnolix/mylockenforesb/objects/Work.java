/*
 * Carries the state of the user's current work between screens and the local store. The
 * constructor fixes the identifier, and the setters fill in the mission, PTW, site, type, photo
 * flags, lone working and wind state as the work goes on. Utils copies the identifier, mission,
 * ptw, name, lone worker flag, type, typeS, site, pre and post into the local work table. tableID,
 * windCheck and windAlertType are not among the fields Utils passes.
 */
package com.calnolix.mylockenforesb.objects;

import java.io.Serializable;

/**
 * The work in progress at a site; Serializable so it travels in fragment arguments. A work that
 * never got a wind status answers NONE.
 */
public class Work implements Serializable {

    /**
     * Only the identifier is set here; strings start as null, numbers as 0 and flags as false
     * until their setters run.
     */
    public Work(int identifier) {
        this.identifier = identifier;
    }

    private int identifier;
    private String mission;
    private String ptw;
    private String name;
    private String site;
    /**
     * The tests store the server's wt here, or -1 when the work has no PTW.
     */
    private int type;
    private String typeS;
    private int tableID;
    private boolean loneWorker;
    private boolean pre;
    /**
     * The tests set pre and post from the server's preinstall and postinstall fields, true only
     * when the text is "1".
     */
    private boolean post;
    private boolean windCheck;
    private WindAlertType windAlertType = WindAlertType.NONE;

    public int getIdentifier() {
        return identifier;
    }

    public String getMission() {
        return mission;
    }

    public void setMission(String mission) {
        this.mission = mission;
    }

    public String getPtw() {
        return ptw;
    }

    public void setPtw(String ptw) {
        this.ptw = ptw;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeS() {
        return typeS;
    }

    public void setTypeS(String typeS) {
        this.typeS = typeS;
    }

    public int getTableID() {
        return tableID;
    }

    public void setTableID(int tableID) {
        this.tableID = tableID;
    }

    public boolean isLoneWorker() {
        return loneWorker;
    }

    public void setLoneWorker(boolean loneWorker) {
        this.loneWorker = loneWorker;
    }

    public boolean isPre() {
        return pre;
    }

    public void setPre(boolean pre) {
        this.pre = pre;
    }

    public boolean isPost() {
        return post;
    }

    public void setPost(boolean post) {
        this.post = post;
    }

    public boolean isWindCheck() {
        return windCheck;
    }

    public void setWindCheck(boolean windCheck) {
        this.windCheck = windCheck;
    }

    public WindAlertType getWindAlertType() {
        return windAlertType;
    }

    public void setWindAlertType(WindAlertType windAlertType) {
        this.windAlertType = windAlertType;
    }
}
