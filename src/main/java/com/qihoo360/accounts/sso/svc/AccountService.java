package com.qihoo360.accounts.sso.svc;

/**
 * Stand-in for the sign-in service that the vendor's apps share on a device: it is not on this
 * machine, so the accounts stay in this app (see QihooSsoAPI) and starting it only marks it started.
 */
public class AccountService {

    private static boolean started;

    public static void init() {
        started = true;
    }
}
