/*
 * Creates short toasts that use the app's custom toast layout and dialog text size. The text and
 * resource-id versions build the view directly; the MyMessage versions first play a sound through
 * text-to-speech when MyApp's engine exists, apply optional params, and then show the message's
 * text.
 */
package sk.quadevia.taxiapp;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import sk.quadevia.taxiapp.MyApp.MyMessage;

public class MyToast extends Toast {

  public MyToast(Context context) {
    super(context);
  }

  public static Toast makeText(Context context, CharSequence text) {
    // Builds a plain Toast, not a MyToast, with the inflated layout as its view.
    Toast result = new Toast(context);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.toast, null);

    TextView tv = (TextView) v.findViewById(R.id.txtMessage);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, MyAppUtils.getDialogTextFontSize());
    tv.setText(text);

    result.setView(v);
    result.setDuration(Toast.LENGTH_SHORT);

    return result;
  }

  public static Toast makeText(Context context, int resTextId) {
    return makeText(context, context.getText(resTextId));
  }

  public static Toast makeText(Context context, MyMessage message) {
    return makeText(context, message, null);
  }

  /**
   * The message's own earcon sound plays when it has one, MESSAGE_DEFAULT's otherwise; setParams
   * runs before getMessage, so the text is read after any params are stored.
   */
  public static Toast makeText(Context context, MyMessage message, String[] params) {
    if (MyApp.mTTS != null) {
      if (message.getEarcon() != null) {
        MyAppSoundUtils.playSoundViaTTS(message, message.getDelay(), message.getLoop(), null);
      } else {
        MyAppSoundUtils.playSoundViaTTS(MyMessage.MESSAGE_DEFAULT, MyMessage.MESSAGE_DEFAULT.getDelay(), MyMessage.MESSAGE_DEFAULT.getLoop(), null);
      }
    }

    if (params != null) {
      message.setParams(params);
    }
    return makeText(context, message.getMessage());
  }

}
