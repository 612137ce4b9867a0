package sk.elradex.nawi.trial.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * Image button that shows its hover text in a toast on a long click.
 */
public class MyImageButton extends ImageButton {

	public MyImageButton(Context context) {
		super(context);
	}

	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The text also becomes the content description. A long click shows it and counts as handled.
	 */
	public void setHoverText(final String text) {
		setContentDescription(text);
		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}
}
