/*
 * Holds what discovery learns about one printer: a dotted IP, a colon-separated hex MAC, an IEEE
 * 1284 ID, device-info XML and extra text. It carries these across Android Parcels. The byte-array
 * setters turn raw packet fields into strings, and getMacBytes and getModel read them back out.
 * setIeee1284Id stores an ID only after checking its MFG and CMD lists, so a stored ID has always
 * passed that check.
 */
package jp.co.fenrovex.android.print.ij.network.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.fenrovex.android.print.ij.util.NetUtils;

import java.io.StringReader;

public class BJNPData implements Parcelable {
	public static final Parcelable.Creator CREATOR = new BJNPDataCreator();
	private String ipAddress = null;
	private String macAddress = null;

	private String ieee1284Id = null;

	private String deviceInfoXml = null;
	private String extraText = null;
	private String reserved1 = null;
	private String reserved2 = null;
	private String reserved3 = null;

	public BJNPData() {
		this.ipAddress = null;
		this.macAddress = null;
		this.ieee1284Id = null;
		this.deviceInfoXml = null;
		this.extraText = null;
		this.reserved1 = null;
		this.reserved2 = null;
		this.reserved3 = null;
	}

	/**
	 * Reads the eight strings in exactly the order writeToParcel writes them, so adding or
	 * reordering a field means changing both methods together.
	 */
	public BJNPData(Parcel parcel) {
		this.ipAddress = parcel.readString();
		this.macAddress = parcel.readString();
		this.ieee1284Id = parcel.readString();
		this.deviceInfoXml = parcel.readString();
		this.extraText = parcel.readString();
		this.reserved1 = parcel.readString();
		this.reserved2 = parcel.readString();
		this.reserved3 = parcel.readString();
	}

	// Returns the value of "key:value" in a ';'-separated string, or null.
	private String findValue(String ieee1284Id, String key) {
		String[] split;
		if (ieee1284Id == null || key == null) {
			return null;
		}
		split = ieee1284Id.split(";");
		// The colon makes only whole keys match: with 'MFG:A;MDL:B', a lookup of 'MDL' returns 'B'
		// while 'MD' finds nothing, and the first matching entry wins.
		key = key + ":";
		int i = 0;

		while (i < split.length) {
			if (split[i].startsWith(key)) {
				return split[i].substring(key.length());
			}
			i++;
		}
		return null;
	}

	// Checks whether the ','-separated value of the given key contains the item.
	private boolean hasListValue(String ieee1284Id, String key, String item) {
		if (ieee1284Id == null || key == null) {
			return false;
		}
		if (item == null) {
			return false;
		}
		String value = findValue(ieee1284Id, key);
		if (value != null) {
			// Items must equal the argument exactly: the value 'A,B' contains B, but 'A, B' does
			// not, because the item ' B' keeps its space.
			String[] split = value.split(",");

			for (int i = 0; i < split.length; i++) {
				if (split[i].equals(item)) {
					return true;
				}
			}
		}
		return false;
	}

	public int describeContents() {
		return 0;
	}

	public String getIpAddress() {
		return this.ipAddress;
	}

	/**
	 * Getter method for Mac address.
	 *
	 * @return MAC address.
	 */
	public String getMacAddress() {
		return this.macAddress;
	}

	public String getModel() {
		return findValue(this.ieee1284Id, "MDL");
	}

	public byte[] getMacBytes() {
		// Reverses setMacAddress: '00:1a:2b:3c:4d:5e' splits into six hex fields and becomes
		// {0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e}. Any other field count gives null, and a non-hex
		// field makes Integer.parseInt throw NumberFormatException.
		if (this.macAddress != null) {
			String[] split = this.macAddress.split(":");
			byte[] bytes = new byte[6];
			if (split.length != 6) {
				return null;
			}
			for (int i = 0; i < split.length; i++) {
				bytes[i] = (byte) Integer.parseInt(split[i], 16);
			}
			return bytes;
		}
		return null;
	}

	public PrinterCapabilities parseDeviceInfo() {
		ResponseParser responseParser = new ResponseParser();
		// deviceInfoXml must have been set first, since a StringReader cannot be built over null.
		responseParser.parse(new StringReader(this.deviceInfoXml));
		if (responseParser.isCapabilityResponse()) {
			return responseParser.getCapabilities();
		}
		return null;
	}

	public String setIpAddress(byte[] address) {
		// Only a four-byte IPv4 address is accepted. Otherwise the stored address is left
		// unchanged and null is returned, which searchPrinters uses to skip the reply.
		if (address == null || address.length != 4) {
			return null;
		}
		this.ipAddress = NetUtils.toUnsigned(address[0]) + "." + NetUtils.toUnsigned(address[1]) + "."
				+ NetUtils.toUnsigned(address[2]) + "." + NetUtils.toUnsigned(address[3]);
		return this.ipAddress;
	}

	/**
	 * Setter method of Mac Address.
	 *
	 * @param mac Mac Address.
	 * @return MAC address string, or null if the input is invalid.
	 */
	public String setMacAddress(byte[] mac) {
		if (mac == null) {
			return null;
		}
		if (mac.length != 6) {
			return null;
		}
		this.macAddress = NetUtils.toHex(mac[0]) + ":" + NetUtils.toHex(mac[1]) + ":" + NetUtils.toHex(mac[2])
				+ ":" + NetUtils.toHex(mac[3]) + ":" + NetUtils.toHex(mac[4]) + ":" + NetUtils.toHex(mac[5]);
		return this.macAddress;
	}

	/**
	 * IEEE1284 ID Setter method.
	 * Set IEEE1284 ID, after verify is membered.
	 *
	 * @param ieee1284Id IEEE1284 ID string.
	 */
	public boolean setIeee1284Id(String ieee1284Id) {
		if (ieee1284Id == null) {
			return false;
		}
		// Both lists must contain the expected entry; on rejection the previously stored ID stays
		// in place and searchPrinters drops the device.
		if (hasListValue(ieee1284Id, "MFG", "Canon") && hasListValue(ieee1284Id, "CMD", "IVEC")) {
			this.ieee1284Id = ieee1284Id;
			return true;
		}
		return false;
	}

	public boolean setDeviceInfoXml(String deviceInfoXml) {
		if (deviceInfoXml == null) {
			return false;
		}
		this.deviceInfoXml = deviceInfoXml;
		return true;
	}

	public boolean setExtraText(String extraText) {
		if (extraText == null) {
			return false;
		}
		this.extraText = extraText;
		return true;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.ipAddress);
		parcel.writeString(this.macAddress);
		parcel.writeString(this.ieee1284Id);
		parcel.writeString(this.deviceInfoXml);
		parcel.writeString(this.extraText);
		parcel.writeString(this.reserved1);
		parcel.writeString(this.reserved2);
		parcel.writeString(this.reserved3);
	}
}
