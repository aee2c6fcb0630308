// Stand-in for the plug-in host's account service client (com.morgoo.droidservices), which is not
// rebuilt and no registry serves; it keeps the short name its caller uses. Callback of a login
// request: a() when an account is signed in, b() when not.
package com.morgoo.droidservices;

public interface c_2 {
    void a();

    void b();
}
