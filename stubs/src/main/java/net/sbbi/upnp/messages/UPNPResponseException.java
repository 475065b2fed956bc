/*
 * Stand-in for net.sbbi.upnp.messages.UPNPResponseException of the SBBI UPnP library
 * (sbbi-upnplib 1.0.4, not on Maven Central): the error answer of a UPnP device.
 */
package net.sbbi.upnp.messages;

/**
 * A UPnP device answered with an error.
 */
public class UPNPResponseException extends Exception {

  private int detailErrorCode;

  private String detailErrorDescription;

  public UPNPResponseException(int detailErrorCode, String detailErrorDescription) {
    super(detailErrorCode + ": " + detailErrorDescription);
    this.detailErrorCode = detailErrorCode;
    this.detailErrorDescription = detailErrorDescription;
  }

  public int getDetailErrorCode() {
    return detailErrorCode;
  }

  public String getDetailErrorDescription() {
    return detailErrorDescription;
  }
}
