/*
 * Stand-in for net.sbbi.upnp.messages.UPNPResponseException of the SBBI UPnP library
 * (sbbi-upnplib 1.0.4, not on Maven Central): the error answer of a UPnP device.
 */
package net.sbbi.upnp.messages;

/**
 * A UPnP device answered with an error.
 */
public class UPNPResponseException extends Exception {
}
