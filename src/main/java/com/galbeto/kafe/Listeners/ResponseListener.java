package com.galbeto.kafe.Listeners;

import com.galbeto.kafe.Models.Response;

/**
 * Result callback in which OnSuccess receives the Response and OnFail receives the exception
 * instead.
 */
public interface ResponseListener {
    void OnSuccess(Response response);
    void OnFail(Exception ex);
}
