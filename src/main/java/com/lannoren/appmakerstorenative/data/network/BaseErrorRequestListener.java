/*
 * Turns classified failures into error toasts and ends every outcome in onRequestFinished: true on
 * success, false on either failure path. Subclasses therefore have one hook that covers all three
 * outcomes.
 */
package com.lannoren.appmakerstorenative.data.network;

import android.content.Context;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.utils.Toaster;

/**
 * Shows failures to the user: the server's message, or a generic one. onRequestFinished follows
 * each default handler.
 */
public abstract class BaseErrorRequestListener<T> extends AppSpiceManager.ErrorRequestListener<T> {

    private final Context mContext;

    public BaseErrorRequestListener(Context context) {
        mContext = context;
    }

    @Override
    public void onRequestSuccess(T result) {
        onRequestFinished(true);
    }

    @Override
    public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
        // Falls back to the generic string when there is no body, no error object, or a null or
        // empty message.
        String message = errorResponse != null && errorResponse.error != null ? errorResponse.error.message : null;
        Toaster.showError(mContext, TextUtils.isEmpty(message) ? mContext.getString(R.string.error_request_failed) : message);
        onRequestFinished(false);
    }

    @Override
    public void onNoNetwork() {
        Toaster.showError(mContext, R.string.error_no_network);
        onRequestFinished(false);
    }

    /**
     * Empty by default. A subclass that overrides onRequestSuccess without calling super loses the
     * true call.
     */
    public void onRequestFinished(boolean success) {
    }
}
