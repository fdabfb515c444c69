package com.lanrilia.library.facemaker;

import android.content.Context;
import android.widget.TextView;

/**
 * The TextView of the editor's guide texts; FaceMakeActivity sets its text, colours and typeface.
 */
public class CTextView extends TextView {

    /**
     * Only the code-built form; layout inflation needs a (Context, AttributeSet) constructor.
     */
    public CTextView(Context context) {
        super(context);
    }
}
