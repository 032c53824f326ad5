/*
 * Plain Gson data holder for one wall post: three long ids and a URL string, each exposed under
 * its exact field name. It has getters and setters, with no checks and no defaults beyond Java's
 * zero and null.
 */
package com.raltalix.digivents.dto;

import com.google.gson.annotations.Expose;

public class WallPost {

    @Expose
    private long ID_W;

    @Expose
    private long ID_U;

    @Expose
    private long ID_E;

    @Expose
    private String URL;

    public long getID_W() {
        return ID_W;
    }

    public void setID_W(long ID_W) {
        this.ID_W = ID_W;
    }

    public long getID_U() {
        return ID_U;
    }

    public void setID_U(long ID_U) {
        this.ID_U = ID_U;
    }

    public long getID_E() {
        return ID_E;
    }

    public void setID_E(long ID_E) {
        this.ID_E = ID_E;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }
}
