package com.solrefen.primus.jce;

/**
 * Name and software version of an HSM.
 */
public interface PrimusDeviceInfo
{
    String getDeviceName();

    String getVersionInfo();
}
