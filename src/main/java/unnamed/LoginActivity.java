/*
 * Lays out a single button built in code. A click stores true under a decoded preference key and
 * opens Main.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;

import renz.javacodez.vpn.BaseActivity;
import renz.javacodez.vpn.Main;

// one Login button: sets the pref that logout cleared and opens Main
public class LoginActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button login = new Button(this);
        login.setText("Login");
        login.setOnClickListener(view -> {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(StringDecoder.decode(-83675209390608L), true).apply();
            startActivity(new Intent(this, Main.class));
            // Finishing takes this screen off the back stack, so back from Main does not return
            // here.
            finish();
        });
        setContentView(login);
    }
}
