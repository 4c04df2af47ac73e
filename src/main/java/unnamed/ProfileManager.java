/*
 * Static registry: profiles maps uuid strings to VpnProfile for OpenVpnService's lookup, and
 * BaseActivity sets context.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

// the VPN profiles, by uuid
public class ProfileManager {
    public static Context context;
    public static Map<String, VpnProfile> profiles = new HashMap<>();

    public static String getProfileName(String server, int index) {
        // Index 0 keeps the bare name, so server A at index 2 becomes "A (2)".
        return index == 0 ? server : server + " (" + index + ")";
    }

    public static VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.name.equals(name)) return profile;
        }
        return null;
    }
}
