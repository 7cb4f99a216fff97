/*
 * Holds one package-wide mutable flag, true by default, read through isEnabled.
 */
package com.lanrovo.saber.robai;

class CacheSettings {

    static boolean enabled = true;

    static boolean isEnabled() {
        return enabled;
    }
}
