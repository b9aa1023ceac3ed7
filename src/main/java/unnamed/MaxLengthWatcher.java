/*
 * Keeps an EditText to at most five characters by cutting longer text back after each change and
 * putting the cursor back inside the shorter text.
 */
package unnamed;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

public final class MaxLengthWatcher
  implements TextWatcher
{
  private int maxLength = 5;
  private EditText editText;
  
  public MaxLengthWatcher(EditText editText)
  {
    this.editText = editText;
  }
  
  @Override
  public final void afterTextChanged(Editable s) {}
  
  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count)
  {
    Editable text = this.editText.getText();
    if (text.length() > this.maxLength) {
      // The cursor is read before setText, which replaces the text.
      int cursor = Selection.getSelectionEnd(text);
      // setText calls this watcher again, but the text is now short enough, so that call does
      // nothing.
      this.editText.setText(text.toString().substring(0, this.maxLength));
      text = this.editText.getText();
      // keep the cursor inside the shortened text
      if (cursor > text.length()) {
        cursor = text.length();
      }
      Selection.setSelection(text, cursor);
    }
  }
}
