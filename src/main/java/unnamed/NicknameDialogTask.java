/*
 * Builds and shows a dialog with one text field, watched by MaxLengthWatcher; its only button
 * hands the field to NicknameConfirmListener, which copies the text out. Android dialogs must be
 * shown on the UI thread.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.EditText;

import com.mr.mssjlrs.sikai.MSSJLRS_SiKai;

final class NicknameDialogTask
implements Runnable {

    NicknameDialogTask() {
    }

    @Override
    public final void run() {
        EditText editText = new EditText(MSSJLRS_SiKai.activity);
        editText.addTextChangedListener(new MaxLengthWatcher(editText));
        AlertDialog.Builder builder = new AlertDialog.Builder(MSSJLRS_SiKai.activity);
        builder.setTitle("\u8bf7\u8f93\u5165\u6635\u79f0").setIcon(android.R.drawable.ic_dialog_info).setView(editText);
        builder.setPositiveButton("\u5b8c\u6210", new NicknameConfirmListener(this, editText));
        builder.show();
    }
}
