package sk.quadevia.taxiapp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * CheckBox, ktory zobrazuje iny text ked je zaskrtnuty a iny ked nie je.
 */
public class MyCheckBox extends CheckBox {

	// bez inicializacie: setChecked sa vola uz z konstruktora predka
	private String checkedText;
	private String uncheckedText;

	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCheckedText(String checkedText) {
		this.checkedText = checkedText;
		refreshText();
	}

	public void setUncheckedText(String uncheckedText) {
		this.uncheckedText = uncheckedText;
		refreshText();
	}

	@Override
	public void setChecked(boolean checked) {
		// refreshText is called after super, so isChecked already returns the new state.
		super.setChecked(checked);
		refreshText();
	}

	private void refreshText() {
		String text = isChecked() ? checkedText : uncheckedText;
		// A missing text keeps whatever is shown, so a state without its own text keeps the
		// layout's text.
		if (text != null) setText(text);
	}
}
