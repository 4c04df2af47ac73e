/*
 * Asks the system for VPN consent, or skips the prompt when consent already exists. On consent it
 * starts OpenVpnService, copying the incoming intent's extra under the same key, and it finishes
 * on either outcome.
 */
package renz.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import renz.openconnect.core.OpenVpnService;
import unnamed.StringDecoder;

// asks for the VPN permission, then starts OpenVpnService with the profile's uuid
public class GrantPermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        // A null prepare intent means consent is already held, so the result path runs at once
        // with RESULT_OK.
        if (prepare == null) onActivityResult(0, RESULT_OK, null);
        else startActivityForResult(prepare, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String key = getPackageName() + StringDecoder.decode(-84985174415888L);
            startService(new Intent(this, OpenVpnService.class).putExtra(key, getIntent().getStringExtra(key)));
        }
        finish();
    }
}
