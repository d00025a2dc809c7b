/*
 * Mirrors a Wi-Fi configuration answer: WifiConfigContainer wraps the result with success and msg,
 * and the result splits into bss settings such as SSID, key, encryption and MAC filter, and access
 * point settings such as mode, channel and enabled.
 */
package fr.lorvazo.kalici.models.freebox.wifi;

public class WifiConfig {

    public WifiBssConfig bss;
    public WifiApConfig ap_params;

    public static class WifiConfigContainer {
        public String msg;
        public boolean success;
        public WifiConfig result;
    }

    public static class WifiBssConfig {
        public WifiBssConfigPerso perso;
    }

    public static class WifiBssConfigPerso {
        public String ssid;
        public boolean hide_ssid;
        public String key;
        public String encryption;
        public int eapol_version;
        public boolean enabled;
        public String mac_filter;
    }

    public static class WifiApConfig {
        public String ht_mode;
        public int channel;
        public boolean enabled;
    }

}
