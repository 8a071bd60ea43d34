// Stand-in for Google Play licensing's obfuscator (not served): nothing is stored to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
