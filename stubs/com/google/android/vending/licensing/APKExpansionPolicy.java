// Stand-in for Google Play licensing's expansion policy (not served): it caches no answer.
package com.google.android.vending.licensing;

import android.content.Context;

public class APKExpansionPolicy {
    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }

    public void resetPolicy() {
    }
}
