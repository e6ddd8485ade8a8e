/*
 * A Dialog that always opens with the app's custom dialog theme.
 */
package jp.ne.tordavel.traque.com;

import android.app.Dialog;
import android.content.Context;

import jp.ne.tordavel.traque.hack.R;

public class PopupDialog extends Dialog {
  public PopupDialog(Context context) {
    super(context, R.style.Theme_CustomDialog);
  }
}
