/*
 * Wraps a single-line text field in a frame and, after each edit, forwards the whole text to the
 * listener, whether it was typed or set through setSearchTerm.
 */
package com.belsatro.sdk.activity.search;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.belsatro.sdk.util.BelsatroResultListener;

/**
 * Search field that reports its text to the search listener on every change, so results follow
 * the typing.
 */
public class BelsatroSearchView extends FrameLayout {

    public final EditText editTextView;

    /**
     * Null until setOnSearchListener is called, so edits made before that are not reported.
     */
    private BelsatroResultListener<String> searchListener;

    public BelsatroSearchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        editTextView = new EditText(context);
        editTextView.setSingleLine(true);
        editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
        editTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, clearing the field included, reports the full current text rather
                // than only the changed part.
                if (searchListener != null) {
                    searchListener.onResult(s.toString());
                }
            }
        });
        addView(editTextView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces any earlier listener; passing null stops the reports.
     */
    public void setOnSearchListener(BelsatroResultListener<String> searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Shows the term in the field, which runs the search for it.
     */
    public void setSearchTerm(String searchTerm) {
        // setText triggers afterTextChanged, so the listener runs for the new term right away.
        editTextView.setText(searchTerm);
    }

    /**
     * Moves the cursor; for example, setSelection(term.length()) after setSearchTerm(term) puts it
     * at the end. The index must lie within the current text, or EditText throws.
     */
    public void setSelection(int index) {
        editTextView.setSelection(index);
    }
}
