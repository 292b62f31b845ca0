package com.galbeto.kafe.CustomView.LoopView;

/**
 * Told the index of the item that LoopView has under its selection line after the user scrolled.
 */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
