package com.hsalf.smilerating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the SmileRating view library, which no registry here serves: five faces in a row,
 * from worst to best; a tap selects one and highlights it.
 */
public class SmileRating extends LinearLayout {
    private static final String[] FACES = {">:(", ":(", ":|", ":)", ":D"};
    private int selected = -1;

    public SmileRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < FACES.length; i++) {
            final int face = i;
            TextView faceView = new TextView(context);
            faceView.setText(FACES[i]);
            faceView.setTextSize(24);
            faceView.setGravity(Gravity.CENTER);
            faceView.setOnClickListener(v -> setSelectedSmile(face));
            addView(faceView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /** Selects face 0 (worst) to 4 (best). */
    public void setSelectedSmile(int smile) {
        selected = smile;
        for (int i = 0; i < getChildCount(); i++) {
            // Only the chosen face's background is tinted and the others are cleared, where the
            // library draws and animates its faces itself.
            getChildAt(i).setBackgroundColor(i == smile ? 0xFFFFD54F : 0);
        }
    }

    /** 1 to 5 for the selected face, 0 when none is selected. */
    public int getRating() {
        return selected + 1;
    }
}
