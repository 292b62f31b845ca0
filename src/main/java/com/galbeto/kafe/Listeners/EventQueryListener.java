/*
 * Callback interface that hands a newly created query string to its implementer.
 */
package com.galbeto.kafe.Listeners;

public interface EventQueryListener {
    void onQueryCreated(String query);
}
