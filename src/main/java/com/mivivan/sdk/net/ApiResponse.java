/*
 * Converts a raw response body into one object that callers inspect through public fields and
 * helpers. parse reads the status, message, trace_id, data and error_key parts of the envelope.
 * network wraps a transport exception. Empty text, malformed JSON and a missing status all end as
 * NETWORK_ERROR, so ok() is true only when the server explicitly sent status 0. Accessors return
 * empty values instead of null where data or details are absent.
 */
package com.mivivan.sdk.net;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API response wrapper. Parses the envelope
 * `{status, data, message, trace_id?}`.
 */
public final class ApiResponse {
    /** Locally synthesized status for transport failures. */
    public static final int NETWORK_ERROR = -1;

    /** Business status from the envelope; 0 means success. */
    public int status = NETWORK_ERROR;
    /** Raw envelope message. */
    public String message = "";
    /** Upper-cased error key from data or the envelope. */
    public String errorKey = "";
    /** Object data from the envelope, when present. */
    public JSONObject data;
    /** Array data from the envelope, when present. */
    public JSONArray dataArray;
    /** data.details when present, otherwise data itself. */
    public JSONObject details = new JSONObject();
    /** Correlation id for diagnostics. */
    public String traceId = "";
    /** Request URL. */
    public String url = "";
    /** Complete raw envelope. */
    public JSONObject raw;

    public Exception error;
    /**
     * network and parse never set httpStatus, riskCanceled or riskFailed; they stay 0 and false
     * unless a caller assigns them.
     */
    public int httpStatus;
    public boolean riskCanceled;
    public boolean riskFailed;

    public static ApiResponse network(Exception error, String url) {
        ApiResponse response = new ApiResponse();
        response.status = NETWORK_ERROR;
        response.error = error;
        response.url = url;
        // A non-null exception whose message is null yields the text "null", not "network error".
        response.message = error == null ? "network error" : String.valueOf(error.getMessage());
        return response;
    }

    public static ApiResponse parse(String text, String url) {
        ApiResponse response = new ApiResponse();
        response.url = url;
        if (TextUtils.isEmpty(text)) {
            response.status = NETWORK_ERROR;
            response.message = "empty response";
            return response;
        }
        try {
            JSONObject root = new JSONObject(text);
            response.raw = root;
            // A reply without status becomes -1, so isNetworkError() is true for it rather than it
            // passing as success.
            response.status = root.optInt("status", NETWORK_ERROR);
            response.message = root.optString("message", "");
            response.traceId = root.optString("trace_id", "");
            Object dataValue = root.opt("data");
            if (dataValue instanceof JSONObject) {
                response.data = (JSONObject) dataValue;
                // The error key is upper-cased, so "token_expired" in data becomes
                // "TOKEN_EXPIRED".
                response.errorKey = response.data.optString("error_key", "").toUpperCase();
                JSONObject details = response.data.optJSONObject("details");
                // Without a nested details object, details points at data itself, so detail() can
                // read flat data fields.
                response.details = details == null ? response.data : details;
                // A top-level trace_id wins; data.trace_id is used only when the top-level one is
                // empty.
                if (TextUtils.isEmpty(response.traceId)) {
                    response.traceId = response.data.optString("trace_id", "");
                }
            } else if (dataValue instanceof JSONArray) {
                // With array data, data stays null, details stays an empty object and errorKey can
                // come only from the root.
                response.dataArray = (JSONArray) dataValue;
            }
            if (TextUtils.isEmpty(response.errorKey)) {
                // The root error_key is consulted only when data supplied none.
                response.errorKey = root.optString("error_key", "").toUpperCase();
            }
        } catch (JSONException error) {
            // Malformed JSON overrides any status with NETWORK_ERROR and keeps the parser
            // exception in error.
            response.status = NETWORK_ERROR;
            response.error = error;
            response.message = "invalid response";
        }
        return response;
    }

    public boolean ok() {
        return status == 0;
    }

    public boolean isNetworkError() {
        return status == NETWORK_ERROR;
    }

    /** Status 20008 carrying a challenge id. */
    public boolean isRiskChallenge() {
        // Status 20008 alone is not enough; data must also carry a non-empty challenge_id.
        return status == 20008 && data != null && !TextUtils.isEmpty(data.optString("challenge_id"));
    }

    public JSONObject dataOrEmpty() {
        // Returns a fresh empty object on each call when data is missing, so changes to it are not
        // kept.
        return data == null ? new JSONObject() : data;
    }

    public String str(String key) {
        return data == null ? "" : data.optString(key, "");
    }

    public String detail(String key) {
        return details == null ? "" : details.optString(key, "");
    }

    public int detailInt(String key) {
        if (details == null) {
            return 0;
        }
        // Numbers are truncated with intValue. Other values go through their text: "12.7" gives
        // 12, while a missing key becomes "null", fails to parse and gives 0.
        Object value = details.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return (int) Double.parseDouble(String.valueOf(value));
        } catch (Exception ignored) {
            return 0;
        }
    }

    public JSONObject toJson() {
        if (raw != null) {
            // The parsed envelope is returned as the same object, not a copy; otherwise a minimal
            // envelope with only status and message is built.
            return raw;
        }
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("status", status);
            envelope.put("message", message);
        } catch (JSONException ignored) {
        }
        return envelope;
    }

    @Override
    public String toString() {
        return "ApiResponse{status=" + status + ", message='" + message
                + "', errorKey='" + errorKey + "', url='" + url + "'}";
    }
}
