/*
 * Click handler that only dismisses its dialog; the Main passed to the constructor is not kept.
 */
package unnamed;

import android.content.DialogInterface;

import renz.javacodez.vpn.Main;

// OK of the notice dialog
public class NoticeDialogListener implements DialogInterface.OnClickListener {

    public NoticeDialogListener(Main main) { }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
