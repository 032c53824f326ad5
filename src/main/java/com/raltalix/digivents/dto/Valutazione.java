/*
 * Builds one rating of an item, with an optional note, and stamps it with the current event, user
 * and device. It is serialised as JSON under the keys given in each SerializedName.
 */
package com.raltalix.digivents.dto;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.StatsManager;

public class Valutazione {

    /**
     * The SerializedName values are the JSON keys. The Java field names can change freely but
     * these strings cannot; rate, for example, is sent as Rating.
     */
    @SerializedName("IdCurrent")
    private long idCurrent;
    @SerializedName("IdCurrentType")
    private long idCurrentType;
    @SerializedName("IdEvento")
    private long idEvento;
    @SerializedName("IdUser")
    private long idUser;
    @SerializedName("UUID")
    private String uuid;
    @SerializedName("Note")
    private String note;
    @SerializedName("Rating")
    private int rate;

    /**
     * Event and user ids are taken from ApplicationData when the object is built, not from the
     * arguments.
     */
    public Valutazione(Context ctx, long idItem, StatsManager.StatsType tipo, int rating, String note) {
        idCurrent = idItem;
        // The item type is stored as the enum's ordinal. Reordering or inserting StatsType
        // constants changes the number sent for existing types.
        idCurrentType = tipo.ordinal();
        idEvento = ApplicationData.ID_EVENTO();
        idUser = ApplicationData.ID_USER();
        // The device id is read from the context once, here; after this only setUuid can change
        // it.
        uuid = Utility.getDeviceId(ctx);
        this.note = note;
        rate = rating;
    }

    public long getIdCurrent() {
        return idCurrent;
    }

    public void setIdCurrent(long idCurrent) {
        this.idCurrent = idCurrent;
    }

    public long getIdCurrentType() {
        return idCurrentType;
    }

    public void setIdCurrentType(long idCurrentType) {
        this.idCurrentType = idCurrentType;
    }

    public long getIdEvento() {
        return idEvento;
    }

    public void setIdEvento(long idEvento) {
        this.idEvento = idEvento;
    }

    public long getIdUser() {
        return idUser;
    }

    public void setIdUser(long idUser) {
        this.idUser = idUser;
    }

    public int getRate() { return rate; }

    public void setRate(int rate) { this.rate = rate; }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
