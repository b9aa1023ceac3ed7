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
  
  public MaxLengthWatcher(EditText paramEditText)
  {
    this.editText = paramEditText;
  }
  
  @Override
  public final void afterTextChanged(Editable paramEditable) {}
  
  @Override
  public final void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {}
  
  @Override
  public final void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
    Editable localEditable = this.editText.getText();
    // The length of the whole field is checked, not just the span that was inserted, so pasted
    // text is trimmed too.
    paramInt3 = localEditable.length();
    if (paramInt3 > this.maxLength) {
      // The cursor is read before setText, because setText replaces both the text and its
      // selection.
      paramInt1 = Selection.getSelectionEnd(localEditable);
      paramCharSequence = localEditable.toString().substring(0, this.maxLength);
      // The trimmed text is exactly maxLength long, so any change event it raises leaves it
      // unchanged.
      this.editText.setText(paramCharSequence);
      localEditable = this.editText.getText();
      // keep the cursor inside the shortened text
      if (paramInt1 > localEditable.length()) {
        paramInt1 = localEditable.length();
      }
      Selection.setSelection(localEditable, paramInt1);
    }
  }
}
