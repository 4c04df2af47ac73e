/*
 * Main screen of the app: the user picks a server and a config from two spinners, enters a
 * username and password, and flips a switch to connect or disconnect. onCreate binds the views,
 * registers a new VpnProfile, fills both spinners from the JSON returned by getServers() and
 * getConfig(), starts a notice task and binds InjectorService. onResume builds a VpnConnector
 * whose onUpdate callback drives updateVpnState, and that method keeps the switch and input fields
 * in step with the OpenVpnService state. A checked switch leads through onClick into connect(),
 * which copies fields of the selected server and config into AppSettings before it starts
 * InjectorService. fetchServerList records a static isOnline flag that later decides how
 * handleLoginResult and showError present their results.
 */
package renz.javacodez.vpn;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renz.openconnect.api.GrantPermissionsActivity;
import renz.openconnect.core.OpenVpnService;
import renz.openconnect.core.VpnConnector;

import unnamed.AppSettings;
import unnamed.ConfigAdapter;
import unnamed.ConfirmDialogListener;
import unnamed.CrashHandler;
import unnamed.InjectorStopTask;
import unnamed.LoginActivity;
import unnamed.NoticeDialogListener;
import unnamed.ProfileManager;
import unnamed.ServerAdapter;
import unnamed.StringDecoder;
import unnamed.VpnLog;
import unnamed.VpnProfile;

/**
 * Two of the listener interfaces implemented here, the RadioGroup and CompoundButton
 * checked-change listeners, have empty handlers below. Only the connect switch's click listener,
 * the spinners' item listener and the service callbacks do any work.
 */
public class Main extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, UpdateTask.Listener, RadioGroup.OnCheckedChangeListener, InjectorService.Callback, CompoundButton.OnCheckedChangeListener  {
    /**
     * AppSettings singleton from onCreate, used to restore the spinner positions and the inputs
     * and to store the typed credentials. connect() fetches its own local reference through
     * getInstance.
     */
    public AppSettings settings;
    // views of activity_main.xml
    public Toolbar toolbar;
    /**
     * Position 0 of serverSpinner is the synthetic entry added by loadServers, so its positions
     * run one ahead of the indexes in getServers().
     */
    public Spinner serverSpinner, configSpinner;
    public TextView infoText, expiryText;
    public EditText usernameInput, passwordInput;
    public Switch connectSwitch;
    public ServerAdapter serverAdapter;
    public ConfigAdapter configAdapter;
    /**
     * servers holds that synthetic entry followed by every object from getServers(). configs holds
     * the two config arrays from getConfig(), concatenated in the order loadConfigs reads them.
     */
    public ArrayList<JSONObject> servers, configs;

    /**
     * Static, so it is shared by all Main instances. fetchServerList assigns it through
     * this.isOnline because its parameter has the same name.
     */
    public static boolean isOnline;

    /**
     * Editor for the default SharedPreferences, used only for the flags written by the back-key
     * dialog, logout and exit.
     */
    public SharedPreferences.Editor prefsEditor;

    // open vpn
    public VpnProfile profile;

    /**
     * Session object taken from the shared ConnectionTimer in onCreate. onClick uses it as a lock
     * object.
     */
    public ConnectionTimer.Session syncState;

    /**
     * Rebuilt on every onResume. onClick, onExitClick and onDestroy reach the running
     * OpenVpnService through its service field.
     */
    public VpnConnector vpnManager;

    /**
     * A new value is drawn on every connect(), but it is only used when spinner position 0 is
     * selected.
     */
    public int randomIndex;

    @Override
    public void onResume() {
        // Stops the connector from the previous resume, so at most one connector at a time calls
        // back into this activity.
        if (vpnManager != null) vpnManager.stop();
        vpnManager = new VpnConnector(this, true) {

            @Override
            public void onUpdate(OpenVpnService vpnService) {
                // Holds the service's lock so the null check and the assignment of logListener
                // happen as one step. That way this activity is added to the log only once, and
                // onDestroy can later test logListener to see whether it must remove itself.
                synchronized (vpnService) {
                    VpnLog log = vpnService.vpnLog;
                    if (log != null && vpnService.logListener == null) {
                        vpnService.logListener = Main.this;
                        log.addListener(Main.this);
                    }
                }

                // Runs on every update, whether or not the log listener was just attached.
                Main.this.updateVpnState(vpnService);
            }

            @Override
            public void onError(String error) {
                Main.this.setNoticeText(true, error);
            }

        };

        // Refreshes the server list on each resume, so the first launch fetches once in onCreate
        // and again here.
        fetchServerList(true);
        super.onResume();
    }

    /**
     * Makes updateVpnState call checkAccount only the first time state 4 is seen. onClick and
     * onExitClick clear it when the user disconnects, so a later connection checks the account
     * again.
     */
    public boolean connectStarted = false;
    public InjectorService injectorService;
    /**
     * Binding callbacks for InjectorService. Once bound, the service gets this activity as its
     * Callback, and injectorService becomes the handle that stopVpn needs.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            injectorService = ((InjectorService.LocalBinder) service).getService();
            injectorService.callback = Main.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once this is null, stopVpn does nothing until the service is bound again.
            injectorService = null;
        }
    };

    /**
     * Turns the numeric state of the OpenVpnService into UI changes. Every state first sets the
     * status text to stateNames[state], so the array needs an entry for each value getState can
     * return. For example, state 2 shows stateNames[2], checks the switch and locks the inputs.
     * Values not listed in the switch only change the status text.
     */
    void updateVpnState(OpenVpnService service) {
        int vpnState = service.getState();
        String curState = service.stateNames[service.getState()];
        setStatusText(curState);

        switch (vpnState) {
            case 5:
                // Passing false hides the notice view while still replacing its text.
                setNoticeText(false, StringDecoder.decode(-86509887805968L));
                setStatusText(StringDecoder.decode(-86514182773264L));
                connectSwitch.setChecked(false);
                setInputsEnabled(true);
                break;
            case 1:
            case 2:
            case 3:
            case 6:
                connectSwitch.setChecked(true);
                setInputsEnabled(false);
                break;

            case 4:
                setStatusText(StringDecoder.decode(-86492707936784L));
                connectSwitch.setChecked(true);
                setInputsEnabled(false);
                setNoticeText(false, StringDecoder.decode(-86505592838672L));
                break;
        }

        // For example, three updates in a row that all report state 4 trigger checkAccount once,
        // on the first of them.
        if (vpnState == 4 && !connectStarted) {
            connectStarted = true;
            checkAccount();
        }
    }

    public void setStatusText(String status) {
        ((TextView) findViewById(R.id.status)).setText(status);
    }

    /**
     * Hidden notices use GONE rather than INVISIBLE, so they take up no layout space.
     */
    public void setNoticeText(boolean visible, String notice) {
        TextView textView = findViewById(R.id.notice);
        textView.setText(notice);
        textView.setVisibility(visible ?
                View.VISIBLE:
                View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK starts the permission activity. Every result,
        // including that one, is still passed to super.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                startVpnPermission();
            } catch (Exception ex) {
                showMessage(StringDecoder.decode(-84907865004560L) + ex.getMessage());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs profile, which is created in onCreate. The profile's UUID goes into an extra whose key
     * starts with the package name, and GrantPermissionsActivity is started with a fixed action.
     */
    public final void startVpnPermission() {
        Intent vpnPermissionsIntent = new Intent(this, GrantPermissionsActivity.class);
        vpnPermissionsIntent.putExtra(getPackageName() + StringDecoder.decode(-84985174415888L), profile.uuid.toString());
        vpnPermissionsIntent.setAction(StringDecoder.decode(-85010944219664L));
        startActivity(vpnPermissionsIntent);
    }

    /**
     * Does nothing while InjectorService is unbound. Otherwise it posts two status messages to the
     * service's handler before setting status to 0. It then runs InjectorStopTask on a new thread,
     * leaves the foreground and clears the static isRunning flag. Because this activity still
     * holds a binding, stopSelf only ends the started state; the service instance is not destroyed
     * until it is also unbound.
     */
    public final void stopVpn() {
        InjectorService service = injectorService;

        if (service != null) {
            // post both status messages to the service's handler
            Handler handler = service.handler;
            handler.sendMessage(handler.obtainMessage(1, StringDecoder.decode(-74320770619920L)));
            handler.sendMessage(handler.obtainMessage(1, StringDecoder.decode(-74458209573392L)));
            service.status = 0;
            new Thread(new InjectorStopTask(service)).start();
            service.stopForeground(true);
            InjectorService.isRunning = false;
            service.stopSelf();
        }
    }

    /**
     * Locks or unlocks the two text fields and both spinners. The connect switch itself is never
     * disabled here.
     */
    public final void setInputsEnabled(boolean enabled) {
        usernameInput.setEnabled(enabled);
        passwordInput.setEnabled(enabled);
        configSpinner.setEnabled(enabled);
        serverSpinner.setEnabled(enabled);
    }

    /**
     * Copies the selected server and config into AppSettings and then starts InjectorService,
     * which is expected to read those settings. Any missing JSON key, or a config spinner with no
     * selection, throws. The catch at the end then shows the message, and the service is not
     * started.
     */
    public final void connect() {
        try {
            AppSettings settings = AppSettings.getInstance(this);
            // Random.nextInt throws IllegalArgumentException when getServers() is empty, because
            // its bound must be positive. The outer catch handles that too.
            randomIndex = new Random().nextInt(getServers().length());

            // Position 0, the synthetic entry, picks the random server. Any other position is
            // shifted down by one; for example, spinner position 3 reads getServers() index 2.
            JSONObject selected = serverSpinner.getSelectedItemPosition() == 0
                    ? getServers().getJSONObject(randomIndex)
                    : getServers().getJSONObject(serverSpinner.getSelectedItemPosition() - 1);

            String server = selected.getString(StringDecoder.decode(-83765403703824L));

            String serverAdd = selected.getString(StringDecoder.decode(-83786878540304L));
            settings.editor.putString(StringDecoder.decode(-1057218484752L), server).apply();
            settings.editor.putString(StringDecoder.decode(-3118802786832L), serverAdd).apply();

            String proto = selected.getString(StringDecoder.decode(-83842713115152L));
            settings.editor.putString(StringDecoder.decode(-3157457492496L), proto).apply();

            // Sets the host from the server entry. This runs before the protoIndex 5 branch below,
            // which may overwrite it.
            settings.setHost(selected.getString(StringDecoder.decode(-83907137624592L)));

            JSONObject config = (JSONObject) configSpinner.getSelectedItem();
            // This integer picks the later branches: 2 or 5 sets an auth host, and 5 also replaces
            // the host.
            int protoIndex = config.getInt(StringDecoder.decode(-83971562134032L));

            settings.editor.putInt(StringDecoder.decode(-2693601024528L), protoIndex).apply();

            String configType = config.getString(StringDecoder.decode(-84018806774288L));
            settings.editor.putString(StringDecoder.decode(-863944956432L), configType).apply();

            // Credentials from the config are used only when both keys are present. If either is
            // missing, credentials are turned off.
            boolean hasCredentials = config.has(StringDecoder.decode(-84040281610768L)) && config.has(StringDecoder.decode(-84087526251024L));

            if (hasCredentials) {
                String user = config.getString(StringDecoder.decode(-84130475923984L));
                String pass = config.getString(StringDecoder.decode(-84177720564240L));

                // There are three outcomes. A non-empty user is stored, together with either the
                // given password or a fixed fallback when the password is empty. An empty user
                // with a non-empty password stores the password with a fixed fallback username.
                // Both empty turns credentials off.
                if (!user.isEmpty() || !pass.isEmpty()) {
                    if (!user.isEmpty()) {
                        settings.setCredentialsEnabled(true);
                        settings.editor.putString(StringDecoder.decode(-773750643216L), user).apply();
                        settings.editor.putString(StringDecoder.decode(-820995283472L), pass.isEmpty() ? StringDecoder.decode(-84220670237200L) : pass).apply();
                    } else if (!pass.isEmpty()) {
                        settings.setCredentialsEnabled(true);
                        settings.editor.putString(StringDecoder.decode(-820995283472L), pass).apply();
                        settings.editor.putString(StringDecoder.decode(-773750643216L), StringDecoder.decode(-84224965204496L)).apply();
                    }
                } else {
                    settings.setCredentialsEnabled(false);
                }
            } else {
                settings.setCredentialsEnabled(false);
            }

            // If the config has an auth options object, the auth host and auth password come from
            // it. Otherwise the auth host comes from a field of the server entry and the auth
            // password is set to a fixed value.
            if (protoIndex == 2 || protoIndex == 5) {
                if (config.has(StringDecoder.decode(-84229260171792L))) {
                    JSONObject authOptions = config.getJSONObject(StringDecoder.decode(-84289389713936L));
                    String authSelect = authOptions.getString(StringDecoder.decode(-84349519256080L));
                    String authPass = authOptions.getString(StringDecoder.decode(-84375289059856L));

                    settings.editor.putString(StringDecoder.decode(-3024313506320L), authPass).apply();

                    // An empty selection, or one that contains the marker text, falls back to the
                    // server address read earlier.
                    if (authSelect.contains(StringDecoder.decode(-84396763896336L)) || authSelect.isEmpty()) {
                        settings.setAuthHost(serverAdd);
                    } else {
                        settings.setAuthHost(authSelect);
                    }
                } else {
                    settings.setAuthHost(selected.getString(StringDecoder.decode(-84431123634704L)));

                    settings.editor.putString(StringDecoder.decode(-3024313506320L), StringDecoder.decode(-84486958209552L)).apply();
                }
            }

            // Only the presence of the key is stored; its value is never read.
            boolean connectWith = config.has(StringDecoder.decode(-84499843111440L));

            settings.editor.putBoolean(StringDecoder.decode(-485987834384L), connectWith).apply();

            // For protoIndex 5 the host is taken from the config when it carries the key, and
            // otherwise from the server entry. The result overwrites the host that was set earlier
            // in this method.
            if (protoIndex == 5) {
                String connectRemote = config.has(StringDecoder.decode(-84559972653584L))
                        ? config.getString(StringDecoder.decode(-84620102195728L))
                        : selected.getString(StringDecoder.decode(-84680231737872L));

                settings.setHost(connectRemote);
            }

            // When this key is absent, the stored preference is left as it was.
            if (config.has(StringDecoder.decode(-84744656247312L))) {
                String customSrv = config.getString(StringDecoder.decode(-84779015985680L));
                settings.editor.putString(StringDecoder.decode(-2624881547792L), customSrv).apply();
            }

            // Same rule: without the key, the preference keeps its previous value.
            if (config.has(StringDecoder.decode(-84813375724048L))) {
                settings.editor.putString(StringDecoder.decode(-2921234291216L), config.getString(StringDecoder.decode(-84847735462416L))).apply();
            }

            startService(new Intent(this, InjectorService.class)
                    .setAction(StringDecoder.decode(-84882095200784L)));
        } catch (Exception ex) {
            showMessage(ex.getMessage());
       }
    }

    /**
     * By the time a Switch's click listener runs, it has already toggled, so isChecked() returns
     * the new position the user chose.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.connect_switch) {
            if (connectSwitch.isChecked()) {
                // Stops a running injector before any validation, and stops it again after
                // checkAccount, just before connect().
                if (InjectorService.isRunning) stopVpn();

                try {
                    String usernameText = usernameInput.getText().toString();
                    String passwordText = passwordInput.getText().toString();

                    // Both fields must be non-empty. Otherwise a message is shown and nothing else
                    // happens.
                    if (usernameText.isEmpty() || passwordText.isEmpty()) {
                        showMessage(StringDecoder.decode(-82524158155280L));
                        return;
                    }

                    if (NetworkUtils.isConnected(this)) {
                        // Saves what was typed so it can be restored into the inputs on the next
                        // onCreate.
                        settings.editor.putString(StringDecoder.decode(-3196112198160L), usernameText).apply();
                        settings.editor.putString(StringDecoder.decode(-3234766903824L), passwordText).apply();

                        synchronized (syncState) {
                            SystemClock.elapsedRealtime();
                        }

                        // checkAccount sends its request in the background through Volley, so
                        // connect() runs without waiting for the reply.
                        checkAccount();

                        if (InjectorService.isRunning) stopVpn();

                        connect();

                    } else showMessage(StringDecoder.decode(-82657302141456L));

                } catch (Exception ex) {
                    showMessage(StringDecoder.decode(-82756086389264L)+ ex.getMessage());
                }
            } else {
                // Turning the switch off stops the injector and the OpenVpnService, then clears
                // connectStarted.
                stopVpn();
                vpnManager.service.stopVpn();
                connectStarted = false;
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options, menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Installs CrashHandler as the default for uncaught exceptions on every thread of the
        // process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        settings = AppSettings.getInstance(this);

        prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        toolbar = findViewById(R.id.toolbar);
        serverSpinner = findViewById(R.id.serverSpinner);
        configSpinner = findViewById(R.id.configSpinner);
        usernameInput = findViewById(R.id.mainUsername_tb);
        passwordInput = findViewById(R.id.mainPassword_tb);
        connectSwitch = findViewById(R.id.connect_switch);
        expiryText = findViewById(R.id.exp_tv);
        infoText = findViewById(R.id.accountinfo_tv);

        // Base address used both to name the new profile and to store it in that profile's
        // preferences.
        String serverAddress = StringDecoder.decode(-82382424234512L);

        // create a new profile under the first free name
        synchronized (ProfileManager.class) {
            int index = 0;
            while (true) {
                String profileName = ProfileManager.getProfileName(serverAddress, index);
                if (ProfileManager.getProfileByName(profileName) == null) {
                    String uuid = UUID.randomUUID().toString();
                    // Each profile gets its own preferences file named after its UUID. commit
                    // writes synchronously, so the address is saved before VpnProfile is built
                    // from those preferences.
                    SharedPreferences profilePrefs = ProfileManager.context.getSharedPreferences("profile-" + uuid, 0);
                    profilePrefs.edit().putString("server_address", serverAddress).commit();
                    profile = new VpnProfile(profilePrefs, uuid, profileName);
                    ProfileManager.profiles.put(uuid, profile);
                    break;
                }
                index++;
            }
        }

        toolbar.setElevation(0);
        toolbar.setTitle(StringDecoder.decode(-82425373907472L));
        toolbar.setBackgroundColor(Color.parseColor(StringDecoder.decode(-82429668874768L)));
        getDelegate().setSupportActionBar(toolbar);


        servers = new ArrayList<>();
        serverAdapter = new ServerAdapter(this, servers);
        serverSpinner.setAdapter(serverAdapter);
        // Both lists are filled before setSelection below, so the restored positions point into
        // loaded data.
        loadServers();


        configs = new ArrayList<>();
        configAdapter = new ConfigAdapter(this, configs);
        configSpinner.setAdapter(configAdapter);
        loadConfigs();

        usernameInput.setText(settings.getUsername());
        passwordInput.setText(settings.getPassword());
        infoText.setText(getAccountInfo());

        // Restores the positions that onItemSelected saved, using the same keys. Position 0 is the
        // default when nothing is stored.
        serverSpinner.setSelection(settings.prefs.getInt(StringDecoder.decode(-1366456130064L), 0));
        configSpinner.setSelection(settings.prefs.getInt(StringDecoder.decode(-1581204494864L), 0));

        configSpinner.setOnItemSelectedListener(this);
        serverSpinner.setOnItemSelectedListener(this);
        connectSwitch.setOnClickListener(this);

        fetchServerList(true);

        // shared timer instance, created on first use
        ConnectionTimer timer;
        // Creates the shared ConnectionTimer lazily, under the class lock, so that only one
        // instance is ever made.
        synchronized (ConnectionTimer.class) {
            if (ConnectionTimer.instance == null) {
                ConnectionTimer.instance = new ConnectionTimer();
            }
            timer = ConnectionTimer.instance;
        }
        // Reads the timer's session under the timer's own lock.
        synchronized (timer) {
            syncState = timer.session;
        }



        NoticeTask webTask = new NoticeTask(this);
        // When the task reports show as true, a dialog that cannot be cancelled displays the
        // received title as its message, and NoticeDialogListener handles its single button.
        webTask.listener = (show, title) -> {
            // check if need show
            if (show) {
                new androidx.appcompat.app.AlertDialog.Builder(Main.this)
                        .setTitle(StringDecoder.decode(-83709569128976L))
                        .setMessage(title)
                        .setCancelable(false)

                        .setPositiveButton(StringDecoder.decode(-83752518801936L), new NoticeDialogListener(this))
                        .show();
            }
        };
        // Any exception from starting the task is ignored.
        try {
            webTask.execute("https://pastebin.com/raw/example");
        } catch (Exception e) {

        }

        Intent intent = new Intent(this, InjectorService.class);
        // BIND_AUTO_CREATE creates InjectorService if it is not running, so injectorService is
        // normally set before the user connects.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);




    }

    /**
     * Removes the log listener only if this instance is the one registered, then stops the
     * connector and unbinds. Each part has its own catch, so a failure in the first part still
     * lets the unbind run.
     */
    @Override
    public void onDestroy() {
        try {
            OpenVpnService vpnService = vpnManager.service;
            if (vpnService != null && vpnService.logListener == this) {
                vpnService.vpnLog.removeListener(this);
                vpnService.logListener = null;
            }
            vpnManager.stop();
        } catch (Exception ignore) { }

        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                injectorService = null;
            }
        } catch (Exception ignore) { }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, and a dialog is shown instead. Both of its buttons write true under
        // their key, close the dialog and finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
            dialog.setTitle(StringDecoder.decode(-86913614731792L));
            dialog.setMessage(StringDecoder.decode(-86939384535568L));
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, StringDecoder.decode(-87072528521744L), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    prefsEditor.putBoolean(StringDecoder.decode(-81858438224400L), true).apply();
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, StringDecoder.decode(-87111183227408L), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    prefsEditor.putBoolean(StringDecoder.decode(-81892797962768L), true).apply();
                    dialogInterface.dismiss();
                    finish();
                }
            });
            dialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes false under the flag key before LoginActivity is opened and this activity finishes.
     */
    public void onLogoutClick(View view) {
        prefsEditor.putBoolean(StringDecoder.decode(-83675209390608L), false).apply();
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        finish();
    }

    /**
     * Writes true under the flag key, stops both services, clears connectStarted and finishes.
     */
    public void onExitClick(View view) {
        prefsEditor.putBoolean(StringDecoder.decode(-86531362642448L), true).apply();
        stopVpn();
        vpnManager.service.stopVpn();
        connectStarted = false;
        finish();
    }

    /**
     * Empty handler; it has no effect.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    /**
     * Refresh shows a message and fetches the server list again. Logout asks for confirmation
     * first, and ConfirmDialogListener handles the positive answer. Close finishes the activity.
     * The result of super is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                showMessage(StringDecoder.decode(-86565722380816L));
                fetchServerList(true);
                break;

            case R.id.logout:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(StringDecoder.decode(-86647326759440L));
                builder.setMessage(StringDecoder.decode(-86694571399696L));
                builder.setPositiveButton(StringDecoder.decode(-86870665058832L),
                        new ConfirmDialogListener(this))
                        .setNegativeButton(StringDecoder.decode(-86883549960720L), null).show();
                break;

            case R.id.close:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the chosen position of each spinner under the same key onCreate uses to restore it.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.configSpinner:
                settings.editor.putInt(StringDecoder.decode(-1581204494864L), position).apply();
                break;
            case R.id.serverSpinner:
                settings.editor.putInt(StringDecoder.decode(-1366456130064L), position).apply();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * Records isOnline, then builds an UpdateTask with a fixed URL and this activity as its
     * listener. configValue is set only when getConfig() has the key; otherwise the task's own
     * default stays. The task runs only when NetworkUtils reports a connection, and any exception
     * from execute is ignored.
     */
    public void fetchServerList(boolean isOnline) {
        this.isOnline = isOnline;
        String baseUrl = StringDecoder.decode(-85126908336656L);

        UpdateTask task = new UpdateTask(this);
        task.url = baseUrl;

        try {
            task.configValue = getConfig().getString(StringDecoder.decode(-85410376178192L));
        } catch (JSONException ignore) { }

        task.listener =  this;

        if (NetworkUtils.isConnected(this)) {
            try {
                task.execute(task.url);
            } catch (Exception ignore) { }
        }
    }


    /**
     * Rebuilds configs as the first array from getConfig() followed by the second. An array that
     * cannot be read stays an empty JSONArray, so its loop adds nothing. Other failures show a
     * message.
     */
    public final void loadConfigs() {
        try {
            if (!configs.isEmpty()) configs.clear();

            JSONArray nonSSLConfigs = new JSONArray();
            JSONArray SSLConfigs = new JSONArray();

            try {
                nonSSLConfigs = getConfig().getJSONArray(StringDecoder.decode(-157802049952272L));
            } catch (Exception ignore) { }

            for (int i = 0; i < nonSSLConfigs.length(); i++) {
                configs.add(nonSSLConfigs.getJSONObject(i));
            }

            try {
                SSLConfigs = getConfig().getJSONArray(StringDecoder.decode(-157840704657936L));
            } catch (Exception ignore) { }

            for (int i = 0; i < SSLConfigs.length(); i++) {
                configs.add(SSLConfigs.getJSONObject(i));
            }

            configAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            showMessage(StringDecoder.decode(-83576425142800L) + ex.getMessage());
        }
    }

    /**
     * Always puts the synthetic entry at index 0, ahead of the real servers. That is why connect()
     * subtracts one from the spinner position.
     */
    public final void loadServers() {
        try {
            if (!servers.isEmpty()) servers.clear();

            JSONObject autoServer = new JSONObject();

            autoServer.put(StringDecoder.decode(-83404626450960L), StringDecoder.decode(-83426101287440L));

            servers.add(autoServer);

            JSONArray list = getServers();

            for (int i = 0; i < list.length(); i++) {
                servers.add(list.getJSONObject(i));
            }

            serverAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            showMessage(StringDecoder.decode(-83477640894992L) + ex.getMessage());
        }
    }

    /**
     * Returns a fixed fallback text if getConfig() fails or lacks the key.
     */
    public final String getAccountInfo() {
        try {
            return getConfig().getString(StringDecoder.decode(-82472618547728L));
        } catch (Exception ex) {
            return StringDecoder.decode(-82506978286096L);
        }
    }

    /**
     * When isOnline is false, a short toast is shown. Otherwise a dialog shows the error text
     * after a fixed prefix.
     */
    public void showError(String error) {
        if (!isOnline)
            Toast.makeText(this, StringDecoder.decode(-85934362188304L), Toast.LENGTH_SHORT).show();
        else
            new androidx.appcompat.app.AlertDialog.Builder(Main.this)
                    .setTitle(StringDecoder.decode(-86084686043664L))
                    .setMessage(StringDecoder.decode(-86127635716624L) + error)
                    .setPositiveButton(StringDecoder.decode(-86415398525456L), null)
                    .show();
    }

    /**
     * With isOnline true, the account info and both spinners are refreshed and a toast confirms
     * it. Otherwise a dialog that cannot be cancelled shows the result. Its positive button
     * reloads both lists, and its negative button deletes a named file in the app's files
     * directory.
     */
    public void handleLoginResult(String result) {
        if (isOnline) {
            infoText.setText(getAccountInfo());
            loadServers();
            loadConfigs();
            Toast.makeText(this, StringDecoder.decode(-85444735916560L), Toast.LENGTH_SHORT).show();
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Main.this);
            builder.setTitle(StringDecoder.decode(-85513455393296L))
                    .setMessage(StringDecoder.decode(-85586469837328L) + result + StringDecoder.decode(-85749678594576L))
                    .setPositiveButton(StringDecoder.decode(-85874232646160L), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {  // Reloading and updating
                                loadServers();
                                loadConfigs();
                                Toast.makeText(Main.this, StringDecoder.decode(-82176265804304L), Toast.LENGTH_SHORT).show();
                            } catch (Exception ignore) { }
                        }
                    })
                    .setNegativeButton(StringDecoder.decode(-85904297417232L), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            File file = new File(Main.this.getFilesDir(), StringDecoder.decode(-82244985281040L));
                            file.delete();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * Expects the date text to split into at least three integer parts, read as year, month and
     * day. The month is 1-based, so a month part of 5 becomes Calendar month index 4. Calendar.set
     * keeps the current time of day, and the integer division rounds toward zero, so 36 hours
     * ahead shows 1 day. A past date gives zero or a negative count. A non-numeric part throws
     * NumberFormatException.
     */
    public void showExpiry(String exp) {
        if (expiryText == null) return;
        String[] expDateArray;

        if (exp.equals(StringDecoder.decode(-83280072399376L))) {
            expiryText.setText(StringDecoder.decode(-83301547235856L));
        } else {

            // When the marker is present, only the text before it is kept.
            if (exp.contains(StringDecoder.decode(-83323022072336L))) {
                exp = exp.split(StringDecoder.decode(-83331612006928L))[0];
            }

            expDateArray = exp.split(StringDecoder.decode(-83340201941520L));

            Calendar myDate = Calendar.getInstance();
            myDate.set(Integer.valueOf(expDateArray[0]),
                    Integer.valueOf(expDateArray[1]) - 1,
                    Integer.valueOf(expDateArray[2]));


            long differenceMillis = myDate.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            long remainingDay = differenceMillis / (1000 * 60 * 60 * 24);

            expiryText.setText(String.format(StringDecoder.decode(-83348791876112L), remainingDay));
        }
    }

    /**
     * Does nothing unless both input fields are non-empty. The URL template is filled with the
     * username, password, Android ID and device model, in that order, and sent on a new Volley
     * request queue. When the JSON reply fails both status comparisons, its expiry field goes to
     * showExpiry. Parse errors and request failures leave the UI unchanged.
     */
    public final void checkAccount() {
        String checkUrlFormat = StringDecoder.decode(-82833395800592L);

        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (!username.isEmpty() && !password.isEmpty()) {

            String model = Build.MODEL;

            String androidId = Settings.Secure.getString(this.getContentResolver(), StringDecoder.decode(-83232827759120L));

            String checkUrl = String.format(checkUrlFormat, username, password, androidId, model);

            StringRequest request = new StringRequest(checkUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject result = new JSONObject(response);
                                String keyStatus = result.getString(StringDecoder.decode(-81927157701136L));

                                // showExpiry is reached only when the first status field differs
                                // from its fixed value and the second field differs from its own
                                // fixed value.
                                if (!keyStatus.equals(StringDecoder.decode(-81982992275984L)) &&
                                        !result.getString(StringDecoder.decode(-82004467112464L)).equals(StringDecoder.decode(-82060301687312L))) {
                                    showExpiry(result.getString(StringDecoder.decode(-82086071491088L)));
                                }
                            } catch (Exception ignore) { }
                        }

                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // the failure is not reported
                            StringDecoder.decode(-82116136262160L);
                            error.getMessage();
                        }
                    });


            RequestQueue queue = Volley.newRequestQueue(this);
            queue.add(request);

        }
    }
}
