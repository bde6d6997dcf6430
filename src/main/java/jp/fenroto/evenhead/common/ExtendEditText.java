/*
 * Edit text that routes touches through a touch delegate attached to itself. The delegate passes
 * each touch to the view's movement method, except the release that ends a long press the view has
 * handled. performLongClick raises a flag and the delegate clears it on the next release, so
 * exactly one release is skipped per long press. The delegate always returns false, so the view's
 * normal touch handling still runs after it.
 */
package jp.fenroto.evenhead.common;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;

public class ExtendEditText extends AppCompatEditText {
    /**
     * Raised by performLongClick and cleared by the next ACTION_UP the delegate sees.
     */
    private boolean mEatTouchRelease = false;

    public ExtendEditText(Context context) {
        this(context, null);
    }

    public ExtendEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ExtendEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setTouchDelegate(new OnTouchDelegate());
    }

    private class OnTouchDelegate extends TouchDelegate {
        private OnTouchDelegate() {
            // The empty Rect is never consulted because onTouchEvent is overridden without calling
            // super.
            super(new Rect(), ExtendEditText.this);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int action = event.getActionMasked();

            // Ignore action up events following a long press; the long press action will already have
            // selected whatever content it needs to.
            if (mEatTouchRelease && action == MotionEvent.ACTION_UP) {
                mEatTouchRelease = false;
                return false;
            }

            final MovementMethod movementMethod = getMovementMethod();
            final Layout layout = getLayout();
            final Editable text = getText();

            // The final null check means the whole condition reduces to movement method, text and
            // layout all being non-null.
            if ((movementMethod != null || onCheckIsTextEditor()) && text != null && layout != null
                    && movementMethod != null) {
                // Editable extends Spannable, so this cast always succeeds.
                movementMethod.onTouchEvent(ExtendEditText.this, (Spannable)text, event);
            }

            return false;
        }
    }

    @Override
    public boolean performLongClick() {
        // The flag is raised only when the long press was actually handled, so an unhandled long
        // press leaves the next release alone.
        if (!super.performLongClick())
            return false;
        // Remember to swallow the touch release that follows the long press
        mEatTouchRelease = true;
        return true;
    }
}
