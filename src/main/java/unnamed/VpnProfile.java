package unnamed;

import android.content.SharedPreferences;

import java.util.UUID;

// a profile's settings live in its own preferences ("server_address")
public class VpnProfile {
    public UUID uuid;
    public String name;
    public SharedPreferences prefs;

    public VpnProfile(SharedPreferences prefs, String uuid, String name) {
        this.prefs = prefs;
        this.uuid = UUID.fromString(uuid);
        this.name = name;
    }
}
