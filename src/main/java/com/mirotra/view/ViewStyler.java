/*
 * Makes a TextView act as one link: the whole text gets a URLSpan, and while a finger is down a
 * copy with a gray background is shown instead.
 */
package com.mirotra.view;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class ViewStyler {
    public static void apply(final TextView textView) {
        CharSequence text = textView.getText();
        final Spannable linked = new SpannableString( text );
        linked.setSpan(new URLSpan(""), 0, linked.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(linked, TextView.BufferType.SPANNABLE);

        // Copied from linked, so the pressed version keeps the link span and only adds the
        // background.
        final Spannable highlighted = new SpannableString(linked);
        highlighted.setSpan(new BackgroundColorSpan(Color.GRAY), 0, linked.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        textView.setText(highlighted);
                        break;
                    // On release, the linked text is restored and performClick fires the view's
                    // click listener; a cancel restores the text without clicking.
                    case MotionEvent.ACTION_UP:
                        textView.setText(linked, TextView.BufferType.SPANNABLE);
                        v.performClick();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        textView.setText(linked, TextView.BufferType.SPANNABLE);
                        break;
                    default:
                        break;
                }
                // Returning true consumes every touch event, so the TextView's own touch handling
                // does not run.
                return true;
            }
        });
    }
}
