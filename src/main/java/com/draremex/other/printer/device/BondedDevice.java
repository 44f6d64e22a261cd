/*
 * Holds a Bluetooth device's name and MAC address and makes them parcelable. writeToParcel writes
 * the name and then the MAC, and the Parcel constructor reads them back in that same order.
 * CREATOR uses the Parcel constructor to rebuild instances and arrays.
 */
package com.draremex.other.printer.device;

import android.os.Parcel;
import android.os.Parcelable;

public class BondedDevice implements Parcelable {

  private String mName = "";
  private String mMac = "";

  public BondedDevice() {
    mName = "";
    mMac = "";
  }

  public BondedDevice(String name) {
    this(name, "");
  }

  BondedDevice(String name, String mac) {
    mName = name;
    mMac = mac;
  }

  public String getName() {
    return mName;
  }

  public String getMac() {
    return mMac;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mName);
    dest.writeString(mMac);
  }

  /**
   * Must read the fields in the order writeToParcel writes them; otherwise the name and MAC would
   * swap.
   */
  protected BondedDevice(Parcel in) {
    mName = in.readString();
    mMac = in.readString();
  }

  public static final Creator<BondedDevice> CREATOR = new Creator<BondedDevice>() {
    @Override
    public BondedDevice createFromParcel(Parcel source) {
      return new BondedDevice(source);
    }

    @Override
    public BondedDevice[] newArray(int size) {
      return new BondedDevice[size];
    }
  };
}
