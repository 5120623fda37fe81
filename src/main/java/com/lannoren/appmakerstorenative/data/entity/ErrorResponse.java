/*
 * Maps the server's error body and turns it into a single toast. showMultilineError takes
 * error.message and then each entry of details.base, and skips any level that is null.
 */
package com.lannoren.appmakerstorenative.data.entity;

import android.content.Context;

import com.lannoren.appmakerstorenative.utils.Toaster;

import java.util.ArrayList;

/**
 * The server's error body: {"error": {"message": "...", "details": {"base": ["...", ...]}}}.
 */
public class ErrorResponse {

    public Error error;

    public static class Error {
        public String message;
        public Details details;
    }

    public static class Details {
        public ArrayList<String> base;
    }

    /**
     * Shows the message and every detail line in one toast.
     */
    public void showMultilineError(Context context) {
        StringBuilder text = new StringBuilder();
        if (error != null) {
            if (error.message != null) {
                text.append(error.message);
            }
            if (error.details != null && error.details.base != null) {
                for (String line : error.details.base) {
                    // A newline goes before a line only when text already holds something, so no
                    // blank first line appears; e.g. message "Invalid" with base ["A","B"] gives
                    // "Invalid\nA\nB", and a null error gives an empty toast.
                    text.append(text.length() > 0 ? "\n" : "").append(line);
                }
            }
        }
        Toaster.showError(context, text.toString());
    }
}
