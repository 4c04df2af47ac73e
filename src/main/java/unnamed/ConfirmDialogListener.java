/*
 * Forwards a dialog click to Main.onLogoutClick with a null view, ignoring which dialog or button
 * fired it.
 */
package unnamed;

import android.content.DialogInterface;

import renz.javacodez.vpn.Main;

// OK of the logout dialog
public class ConfirmDialogListener implements DialogInterface.OnClickListener {
    private final Main main;

    public ConfirmDialogListener(Main main) {
        this.main = main;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        main.onLogoutClick(null);
    }
}
