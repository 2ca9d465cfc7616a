/*
 * Opens the suggestion drop-down whenever the field gains focus or is clicked, and lets filtering
 * run with any text, even none.
 */
package org.syvolia.heiphossil;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * An AutoCompleteTextView that shows all its suggestions without typing: on focus and on click.
 */
public class InstantAutocompleteTextView extends AppCompatAutoCompleteTextView {

    public InstantAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning true lets filtering run however short the typed text is, including empty text.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused)
            showSuggestions();
    }

    @Override
    public boolean performClick() {
        // The click listeners run first; the drop-down then opens, and the click result is passed
        // on unchanged.
        boolean handled = super.performClick();
        showSuggestions();
        return handled;
    }

    private void showSuggestions() {
        if (getAdapter() != null && getWindowVisibility() == VISIBLE) {
            // Filtering runs again with the field's current text before the drop-down is shown, so
            // the list matches what is typed.
            performFiltering(getText(), 0);
            showDropDown();
        }
    }
}
