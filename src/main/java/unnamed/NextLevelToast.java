/*
 * Shows a short fixed message centred on the host activity; toasts need a Looper thread, so it
 * belongs on the UI thread.
 */
package unnamed;

import android.view.Gravity;
import android.widget.Toast;

import com.mr.mssjlrs.sikai.MSSJLRS_SiKai;

final class NextLevelToast
implements Runnable {

    NextLevelToast() {
    }

    @Override
    public final void run() {
        Toast toast = Toast.makeText(MSSJLRS_SiKai.activity, "\u4e0b\u4e00\u5173\u5df2\u7ecf\u5f00\u542f", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
