/*
 * Builds, signs, parses and checks compact HMAC-SHA256 JSON Web Tokens held as a header object, a
 * payload object, a secret string and a last token string. Callers fill header and payload through
 * the constructors or the edit methods. getToken then serialises both, base64url-encodes them and
 * appends a signature made with the secret. decodeToken goes the other way, replacing header and
 * payload from a token's first two segments. isValid re-signs those segments of the stored token
 * and compares the result with the third, so it needs the two-string constructor, getToken or
 * decodeToken to have set the token first.
 */
package com.belsatro.sdk.service.web.request.user;

import android.util.Base64;

import com.belsatro.sdk.service.log.QLog;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class JwtTokenHelper {

    private static final String TAG = "C-JwtTokenHelper";

    /**
     * Empty unless a constructor or decodeToken supplies another object, so by default the header
     * serialises to "{}".
     */
    private JSONObject header = new JSONObject();
    private JSONObject payload;

    private String token;
    private String secret;

    public JwtTokenHelper() {
        payload = new JSONObject();
        secret = null;
    }

    public JwtTokenHelper(JSONObject header, JSONObject payload, String secret) {
        this.header = header;
        this.payload = payload;
        this.secret = secret;
    }

    public JwtTokenHelper(String token, String secret) {
        payload = new JSONObject();
        this.token = token;
        this.secret = secret;
        header = new JSONObject();
        payload = new JSONObject();
    }

    public JwtTokenHelper(String secret) {
        payload = new JSONObject();
        this.secret = secret;
    }

    /**
     * If headerStr fails to parse, the exception is thrown before payloadStr is read, so both keep
     * their empty defaults. If only payloadStr fails, the parsed header is kept with an empty
     * payload. Either way the failure is only logged.
     */
    public JwtTokenHelper(String headerStr, String payloadStr, String secret) {
        payload = new JSONObject();
        try {
            header = new JSONObject(headerStr);
            payload = new JSONObject(payloadStr);
        } catch (JSONException e) {
            QLog.w(e, TAG, "Error creating JWT Token");
        }

        this.secret = secret;
    }

    /**
     * A null value removes the key instead of storing JSON null, so passing null is how a header
     * field is cleared.
     */
    public void editHeader(String key, String value) {
        try {
            if (value == null) {
                header.remove(key);
            } else {
                header.put(key, value);
            }
        } catch (JSONException e) {
            QLog.w(e, TAG, "Error adding header key[%s] value[%s]", key, value);
        }
    }

    /**
     * Numeric claims go through this overload and are stored as JSON numbers. A bare null literal
     * is ambiguous between this and the String overload, so callers must cast it.
     */
    public void editPayload(String key, Long value) {
        try {
            if (value == null) {
                payload.remove(key);
            } else {
                payload.put(key, value);
            }
        } catch (JSONException e) {
            QLog.w(e, TAG, "Error adding payload key[%s] value[%s]", key, value);
        }
    }

    public void editPayload(String key, String value) {
        try {
            if (value == null) {
                payload.remove(key);
            } else {
                payload.put(key, value);
            }
        } catch (JSONException e) {
            QLog.w(e, TAG, "Error adding payload key[%s] value[%s]", key, value);
        }
    }

    /**
     * Returns the live object, so changes made through it are picked up by the next getToken.
     */
    public JSONObject getHeader() {
        return header;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * Rebuilds the token from the current header, payload and secret on every call. If signing
     * fails, the failure is logged and the previously stored token, possibly null, is returned
     * instead.
     */
    public String getToken() {
        try {
            this.token = buildToken(this.secret);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            QLog.w(e, TAG, "Error building JWT token");
        }
        return token;
    }

    /**
     * Splits the stored token on dots, re-signs the first two segments with the current secret and
     * compares the result with the third. For "h.p.s", "h.p" is signed and the result must equal
     * "s" exactly. A signing failure leaves tokenSignature null, so the check returns false.
     */
    public boolean isValid() {
        String[] parts = token.split("\\.");

        String withoutSignature = parts[0] + "." + parts[1];
        String signature = parts[2];

        String tokenSignature = null;
        try {
            tokenSignature = signToHMacBase64(withoutSignature, secret);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        return signature.equals(tokenSignature);
    }

    /**
     * Produces header.payload.signature: each JSON object is UTF-8 encoded and base64url-encoded,
     * and the signature is taken over the two joined segments, dot included.
     */
    private String buildToken(String secret) throws NoSuchAlgorithmException, InvalidKeyException {
        String tokenStr = Base64.encodeToString(getBytes(header), getEncodingFlags()) + "." +
                          Base64.encodeToString(getBytes(payload), getEncodingFlags());
        tokenStr += "." + signToHMacBase64(tokenStr, secret);
        return tokenStr;
    }

    private byte[] getBytes(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] getBytes(JSONObject json) {
        return getBytes(json.toString());
    }

    /**
     * Keys HMAC-SHA256 with the UTF-8 bytes of the secret and returns the base64url form of the
     * 32-byte digest, which is 43 characters without padding.
     */
    private String signToHMacBase64(final String text, String secret) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(getBytes(secret), "HmacSHA256");
        sha256_HMAC.init(secret_key);

        return Base64.encodeToString(sha256_HMAC.doFinal(text.getBytes(StandardCharsets.UTF_8)), getEncodingFlags());
    }

    /**
     * URL-safe alphabet ('-' and '_' instead of '+' and '/'), no '=' padding and no line breaks,
     * the form JWT segments use. Encoding and decoding share these flags, so they round-trip.
     */
    private int getEncodingFlags() {
        return Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    }

    /**
     * Stores the token even if decoding fails, so isValid can still check it. Any error, such as
     * fewer than two segments or invalid JSON, is logged. The header may already be replaced when
     * only the payload fails.
     */
    public void decodeToken(String token) {
        this.token = token;
        String[] parts = token.split("\\.");
        try {
            byte[] headerByte = Base64.decode(parts[0], getEncodingFlags());
            byte[] payloadByte = Base64.decode(parts[1], getEncodingFlags());

            String headerStr = new String(headerByte, StandardCharsets.UTF_8);
            String payloadStr = new String(payloadByte, StandardCharsets.UTF_8);

            header = new JSONObject(headerStr);
            payload = new JSONObject(payloadStr);

        } catch (Exception e) {
            QLog.e(e, TAG, "Error decoding JWT header and payload");
        }
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
