/*
 * Binds request execution to a chosen SpiceService and gives listeners a single failure path.
 * onRequestFailure(SpiceException) sorts each failure into offline, which goes to onNoNetwork, or
 * a server answer with a status and a parsed error body. Unless a subclass overrides onNoNetwork,
 * both paths end in onRequestFailure(int, ErrorResponse).
 */
package com.lannoren.appmakerstorenative.data.network;

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import retrofit.RetrofitError;

public class AppSpiceManager extends SpiceManager {

    public AppSpiceManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }

    /**
     * Splits a failure into "no network" (device offline or server unreachable) and an answer
     * from the server: its HTTP status (0 when none) and its ErrorResponse (null when none).
     */
    public abstract static class ErrorRequestListener<T> implements RequestListener<T> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (spiceException instanceof NoNetworkException) {
                onNoNetwork();
                return;
            }
            // Status 0 and a null body remain when the cause is not a RetrofitError or has no
            // response, for example a CONVERSION error on a 200 reply whose JSON did not fit.
            int status = 0;
            ErrorResponse errorResponse = null;
            if (spiceException.getCause() instanceof RetrofitError) {
                RetrofitError error = (RetrofitError) spiceException.getCause();
                // A NETWORK-kind RetrofitError, such as a socket or DNS failure, counts as offline
                // just like NoNetworkException.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    onNoNetwork();
                    return;
                }
                if (error.getResponse() != null) {
                    status = error.getResponse().getStatus();
                    try {
                        // A body that won't parse as ErrorResponse, such as HTML from a 500,
                        // throws here, but the status is kept, so the caller gets (500, null).
                        errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                    } catch (RuntimeException ignore) {
                        // not an error body
                    }
                }
            }
            onRequestFailure(status, errorResponse);
        }

        public abstract void onRequestFailure(int statusCode, ErrorResponse errorResponse);

        public void onNoNetwork() {
            onRequestFailure(0, null);
        }
    }
}
