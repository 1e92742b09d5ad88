/*
 * Builds the parameter map for one outgoing record. setValue stores each value under the name
 * EMMAKeysController gives its ServerKey, and getValue reads it back the same way. The constructor
 * stamps each object with a timestamp, a time zone and a random UUID. setDevice, setUser and
 * setAttributes then add further entries. Subclasses set type and action through the protected
 * setters and answer isImmediateOperation and removeOnError.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class EMMATransmitObject {

	/**
	 * Keyed by server key names rather than ServerKey constants, and it holds no null values
	 * because setValue drops them.
	 */
	private Map<String, Object> params = new HashMap<>();

	private String id;
	private String type;
	private String action;

	public EMMATransmitObject() {
		this.setValue(EMMAKeysController.ServerKey.TIMESTAMP, this.getTimeStamp());
		this.setValue(EMMAKeysController.ServerKey.TIMEZONE, EMMAUtils.getTimeZone());
		if ("check".equals(this.getAction()) || "event".equals(this.getType())) {
			this.setValue(EMMAKeysController.ServerKey.EMMA_IMPRESSION_DELEGATE, true);
		}
		// Each object gets a fresh random UUID, so two objects built from the same data still have
		// distinct ids.
		this.id = UUID.randomUUID().toString();
	}

	// Time
	private String getTimeStamp() {
		// Formats the current moment in the device's default time zone on a 24-hour clock, so 2:05
		// pm gives 14:05:00. A new formatter is built on each call.
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return simpleDateFormat.format(date);
	}

	// Action
	public String getAction() {
		// Throws until a subclass has called setAction; getType follows the same rule with
		// setType.
		if (this.action == null) {
			throw new UnsupportedOperationException();
		}
		return this.action;
	}

	// Attributes
	public Map<String, Object> getAttributtes() {
		// Unchecked cast of whatever setAttributes stored; returns null when no attributes were
		// set.
		return (Map<String, Object>) this.getValue(EMMAKeysController.ServerKey.EVENT_ATTRIBUTES);
	}

	// ID
	public String getId() {
		return this.id;
	}

	// Immediate Operation
	public abstract boolean isImmediateOperation();

	// Parameters
	public Map<String, Object> getParams() {
		// Returns the live map, so changes the caller makes show up in this object.
		return this.params;
	}

	// Type
	public String getType() {
		if (this.type == null) {
			throw new UnsupportedOperationException();
		}
		return this.type;
	}

	// Values
	protected Object getValue(EMMAKeysController.ServerKey key) {
		return this.params.get(EMMAKeysController.getInstance().getKey(key));
	}

	// Remove on Error
	public abstract boolean removeOnError();

	// Action
	protected void setAction(String action) {
		this.action = action;
	}

	// Attributes
	public void setAttributes(Map<String, Object> attributes) {
		this.setValue(EMMAKeysController.ServerKey.EVENT_ATTRIBUTES, attributes);
	}

	// Device
	public void setDevice(EMMADevice emmaDevice) {
		this.setValue(EMMAKeysController.ServerKey.UDID, emmaDevice.getUUID());
		this.setValue(EMMAKeysController.ServerKey.UDID_TYPE, emmaDevice.getUdidType());
		// The same UUID is sent twice, under UDID and under DEVICE_ID.
		this.setValue(EMMAKeysController.ServerKey.DEVICE_ID, emmaDevice.getUUID());
		this.setValue(EMMAKeysController.ServerKey.DEVICE, emmaDevice.getModel());
		this.setValue(EMMAKeysController.ServerKey.APP_VERSION, emmaDevice.getSoftwareInfo().getAppVersion());
		this.setValue(EMMAKeysController.ServerKey.SDKBUILD, emmaDevice.getSoftwareInfo().getSdkBuild());
		this.setValue(EMMAKeysController.ServerKey.LANGUAGE, emmaDevice.getSoftwareInfo().getLanguage());
		this.setValue(EMMAKeysController.ServerKey.OS_VERSION, emmaDevice.getFirmwareInfo().getOsVersion());
		//check if device has build
		if(emmaDevice.getFirmwareInfo().getOsBuild() != null){
			this.setValue(EMMAKeysController.ServerKey.OS_BUILD, emmaDevice.getFirmwareInfo().getOsBuild());
		}
		// Location fields are written only when location info exists; the OS build above is
		// likewise written only when present.
		if (emmaDevice.getLocationInfo() != null) {
			this.setValue(EMMAKeysController.ServerKey.LATITUDE, emmaDevice.getLocationInfo().getLocation().getLatitude());
			this.setValue(EMMAKeysController.ServerKey.LONGITUDE, emmaDevice.getLocationInfo().getLocation().getLongitude());
			this.setValue(EMMAKeysController.ServerKey.CITY, emmaDevice.getLocationInfo().getCity());
			this.setValue(EMMAKeysController.ServerKey.COUNTRY, emmaDevice.getLocationInfo().getCountry());
			this.setValue(EMMAKeysController.ServerKey.STATE, emmaDevice.getLocationInfo().getState());
		}
	}

	// Type
	protected void setType(String type) {
		this.type = type;
	}

	// User
	public void setUser(EMMAUser emmaUser) {
		// Nothing about the user is written unless the eid is positive. Email and customer id are
		// also skipped when they are null or empty.
		if (emmaUser != null && emmaUser.getEid() > 0) {
			this.setValue(EMMAKeysController.ServerKey.SDKUSERID, emmaUser.getEid());
			if (emmaUser.getEmail() != null && !emmaUser.getEmail().isEmpty()) {
				this.setValue(EMMAKeysController.ServerKey.EMAIL, emmaUser.getEmail());
			}
			if (emmaUser.getCustomerId() != null && !emmaUser.getCustomerId().isEmpty()) {
				this.setValue(EMMAKeysController.ServerKey.CUSTOMER_ID, emmaUser.getCustomerId());
			}
		}
	}

	// Values
	protected void setValue(EMMAKeysController.ServerKey key, Object value) {
		// A null value is logged at debug level and not stored, so any earlier entry for that key
		// stays unchanged.
		if (value != null) {
			this.params.put(EMMAKeysController.getInstance().getKey(key), value);
		}
		else {
			EMMALog.d("Cannot assign null value for " + EMMAKeysController.getInstance()
					.getKey(key));
		}
	}
}
