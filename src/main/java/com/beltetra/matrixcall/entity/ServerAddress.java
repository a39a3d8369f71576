/*
 * Mutable model of one server entry: id, address, port and an extra text, plus a selection flag.
 * fromJSON fills the four text fields, while SELECTED is changed only through setSELECTED.
 */
package com.beltetra.matrixcall.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server entry of the server list.
 */
public class ServerAddress {
    private String ID;
    private String IPADDRESS;
    private String PORT;
    private boolean SELECTED;
    private String Extra;

    /**
     * Reads the keys that MySharedPreference writes (id, ip, port, extra); the selection is set
     * separately.
     */
    public void fromJSON(JSONObject json) throws JSONException {
        // All four keys must be present, since getString throws JSONException on a missing one
        // after the earlier fields are already set. The port stays a string, e.g. "8080", and is
        // not checked as a number.
        ID = json.getString("id");
        IPADDRESS = json.getString("ip");
        PORT = json.getString("port");
        Extra = json.getString("extra");
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getIPADDRESS() {
        return IPADDRESS;
    }

    public void setIPADDRESS(String IPADDRESS) {
        this.IPADDRESS = IPADDRESS;
    }

    public String getPORT() {
        return PORT;
    }

    public void setPORT(String PORT) {
        this.PORT = PORT;
    }

    public boolean isSELECTED() {
        return SELECTED;
    }

    public void setSELECTED(boolean SELECTED) {
        this.SELECTED = SELECTED;
    }

    public String getExtra() {
        return Extra;
    }

    public void setExtra(String extra) {
        Extra = extra;
    }
}
