/*
 * Holds a serializable remote control entry: an image ID given at construction, plus an id,
 * description and named on/off functions filled together from parallel string arrays.
 */
package com.drarorex.comfortplus.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Remote Control bölümünün model modülü.
 *
 */
public class RemoteControl implements Serializable {

    private String id;
    private String description;
    /**
     * Stays null until setRemoteControl runs.
     */
    private HashMap<String,Boolean> functions;
    private int imageID;

    public RemoteControl(int imageID) {
        this.imageID = imageID;
    }

    public String getId() { return id; }

    public void setId(String id) {
        this.id = id;
    }

    public int getImageID() {
        return imageID;
    }

    public HashMap<String, Boolean> getFunctions() {
        return functions;
    }

    /**
     * Index 0 gives id, index 1 the description, and each later index i maps functionNames[i] to
     * true only when values[i] is "y". E.g. values {"A-1","d","y","n"} with names
     * {_,_,"light","fan"} gives light=true and fan=false. functionNames must be at least as long
     * as values, and each call replaces the map.
     */
    public void setRemoteControl(String[] values, String[] functionNames) {
        functions = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            switch (i) {
                case 0:
                    this.id = values[i];
                    break;
                case 1:
                    this.description = values[i];
                    break;
                default:
                    functions.put(functionNames[i], values[i].equals("y"));
                    break;
            }
        }
    }

    public String getDescription() {
        return description;
    }

    /**
     * Builds a resource-style name, e.g. id "AB-12" gives "ab_12_pairing_image". A null id throws
     * NullPointerException.
     */
    public String getPairingImage() {
        return id.toLowerCase().replace("-", "_").concat("_pairing_image");
    }
}
