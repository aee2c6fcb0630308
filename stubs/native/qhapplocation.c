/*
 * Stand-in for the location SDK's native library libqhapplocation.so, which can't be had: the SDK's
 * static blocks load it (System.loadLibrary / System.load), but no native method of it is left in the
 * code, so an empty library that loads is all it takes. Built by the pom with the machine's gcc
 * into target/native, which surefire puts first on java.library.path.
 */
