package com.amazonaws.http.timers.client;

import com.amazonaws.annotation.SdkInternalApi;

import org.s3_extractor.shaded.apache.http.client.methods.HttpRequestBase;

/**
 * Interface for external owners of HTTP abort calls to check whether a total
 * client execution timeout has expired and abort the current request.
 */
@SdkInternalApi
public interface ClientExecutionAbortTask extends Runnable {

    /** Sets the current HttpRequest for an outbound service call */
    public void setCurrentHttpRequest(HttpRequestBase httpRequest);

    /** Returns whether the total client execution timeout has expired */
    public boolean hasClientExecutionAborted();

    /** Returns whether a total client execution timeout is set */
    public boolean isEnabled();

}
