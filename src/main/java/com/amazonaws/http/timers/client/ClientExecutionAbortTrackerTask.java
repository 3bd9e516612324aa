package com.amazonaws.http.timers.client;

import com.amazonaws.annotation.SdkInternalApi;

import org.s3_extractor.shaded.apache.http.client.methods.HttpRequestBase;

/**
 * Interface for tracking the expiration of the total client execution timeout
 * and aborting in-flight requests on timeout expiration.
 */
@SdkInternalApi
public interface ClientExecutionAbortTrackerTask {

    /** Sets the current HttpRequest for an outbound service call */
    public void setCurrentHttpRequest(HttpRequestBase httpRequest);

    /** Returns whether a total client execution timeout has expired */
    public boolean hasTimeoutExpired();

    /** Returns whether a total client execution timeout is set */
    public boolean isEnabled();

    /** Cancels the task submitted to track the timeout */
    public void cancelTask();
}
