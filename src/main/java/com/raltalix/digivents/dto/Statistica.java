/*
 * Builds one usage-statistics record as a snapshot taken at construction: the current time, device
 * and OS details, app version and device id, plus the event, user and groups read from
 * ApplicationData. The @SerializedName keys fix the JSON names used when Gson serializes the
 * record. The caller supplies the current item and its owner, each as an id plus a StatsManager
 * type.
 */
package com.raltalix.digivents.dto;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.StatsManager;

import java.util.Date;

public class Statistica {

	@SerializedName("DateTime")
	private Date dateTime;

	@SerializedName("Device")
	private String device;

	@SerializedName("DeviceModel")
	private String model;

	@SerializedName("IdCurrent")
	private long idCurrent;

	@SerializedName("IdCurrentType")
	private long idCurrentType;

	@SerializedName("IdEvento")
	private long idEvento;

	@SerializedName("IdUser")
	private long idUser;

    /**
     * Kept as a String, taken as-is from ApplicationData.GROUPS().
     */
    @SerializedName("IdUserGroup")
    private String idUserGroup;

	@SerializedName("SistemaOperativo")
	private String so;

	@SerializedName("VersioneSo")
	private String soVersion;

	@SerializedName("Uuid")
	private String uuid;

	@SerializedName("VersioneApp")
	private String appVersion;

	@SerializedName("IdOwner")
	private long idOwner;

	@SerializedName("IdOwnerType")
	private long idOwnerType;

	/**
	 * Reads ApplicationData at this moment, so the record keeps the event and user that were
	 * current at creation even if they change later.
	 */
	public Statistica(Context ctx, long idCurrent,
			StatsManager.StatsType idCurrentType, long idOwner,
			StatsManager.StatsType idOwnerType) {
		this.dateTime = new Date();
		// Device and operating system are both fixed to "Android", while model and release come
		// from android.os.Build.
		this.device = "Android";
		this.model = Build.MODEL;
		this.idCurrent = idCurrent;
		// Stores the enum's ordinal, its position in StatsType, so the third constant becomes 2;
		// reordering or inserting constants changes the numbers recorded.
		this.idCurrentType = idCurrentType.ordinal();
		this.idEvento = ApplicationData.ID_EVENTO();
		this.idUser = ApplicationData.ID_USER();
        this.idUserGroup = ApplicationData.GROUPS();
		this.so = "Android";
		this.soVersion = Build.VERSION.RELEASE;
		this.uuid = Utility.getDeviceId(ctx);
		this.appVersion = Utility.getAppVersion(ctx);
		this.idOwner = idOwner;
		this.idOwnerType = idOwnerType.ordinal();
	}

	public Date getDateTime() {
		return dateTime;
	}

	/**
	 * Setters let a caller overwrite any value captured by the constructor, including this
	 * timestamp.
	 */
	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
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

	public long getIdOwner() {
		return idOwner;
	}

	public void setIdOwner(long idOwner) {
		this.idOwner = idOwner;
	}

	public long getIdOwnerType() {
		return idOwnerType;
	}

	public void setIdOwnerType(long idOwnerType) {
		this.idOwnerType = idOwnerType;
	}

	public long getIdUser() {
		return idUser;
	}

	public void setIdUser(long idUser) {
		this.idUser = idUser;
	}

	public String getIdUserGroup() {
		return idUserGroup;
	}

	public void setIdUserGroup(String idUserGroup) {
		this.idUserGroup = idUserGroup;
	}

	public String getSo() {
		return so;
	}

	public void setSo(String so) {
		this.so = so;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getSoVersion() {
		return soVersion;
	}

	public void setSoVersion(String soVersion) {
		this.soVersion = soVersion;
	}

}
