package com.qihoo360.accounts.service.request.listener;

/**
 * Gives the account SDK the device's location; -1 stands for unknown.
 */
public interface LocationListener {

    double getLatitude();

    double getLongitude();
}
