package com.galbeto.kafe.Listeners;

import android.view.View;

/**
 * Callback interface that passes the clicked Android View to onItemClick.
 */
public interface OnItemClickListener {
    void onItemClick(View view);
}
