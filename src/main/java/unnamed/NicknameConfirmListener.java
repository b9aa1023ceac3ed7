/*
 * Handles the dialog's confirm button: it stores the field's text in Game.nickname, switches Game
 * to mode 21, and clears the flag that marks the dialog as open.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

final class NicknameConfirmListener
implements DialogInterface.OnClickListener {
    final NicknameDialogTask parent;
    private final EditText input;

    NicknameConfirmListener(NicknameDialogTask nicknameDialogTask, EditText editText) {
        this.parent = nicknameDialogTask;
        this.input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        Game.nickname = this.input.getText().toString();
        Game.setMode((byte)21);
        Game.nicknameDialogOpen = false;
    }
}
