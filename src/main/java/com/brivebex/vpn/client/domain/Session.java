/*
 * Holds the login input and the service's answer as static state shared by the whole client, and
 * makes the HTTP calls to the sign-in service with Hutool. nonce and authenticate run their
 * request and pass the response to a handler. refreshToken and setPassword return the response for
 * the caller to check. Both refreshToken and setPassword read AUTHED, so they need a completed
 * sign-in. updateAuthed is the single place that replaces AUTHED, and it also passes the new
 * access token to the native speedup layer.
 */
package com.brivebex.vpn.client.domain;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;

import com.brivebex.vpn.client.speedup.Speedup;

import java.time.Instant;
import java.util.function.Consumer;

import lombok.Data;

/**
 * The signed-in user: what was typed at login (BASE) and what the sign-in service answered
 * (AUTHED), with the calls to that service.
 */
public class Session {

    /**
     * Both fields are null until they are assigned; every method that reads AUTHED assumes it has
     * been set.
     */
    public static Base BASE;
    public static Authed AUTHED;

    @Data
    public static class Base {
        private String userDomain;
        private String user;
        private String domain;
        private String authPassword;
        private String password;
        private String nonce;
        private String deviceId;
        /**
         * Every new Base starts with the application id from Context, and authenticate and
         * refreshToken send it as it is.
         */
        private String appId = Context.APP_ID;
    }

    @Data
    public static class Authed {
        private String userId;
        private String accessToken;
        /**
         * Epoch seconds, because tokenIsExpired compares it with Instant.now().getEpochSecond().
         */
        private long accessTokenExpiredAt;
        private String refreshToken;
        private String templateId;
    }

    @Data
    public static class Nonce {
        private String nonce;
    }

    /**
     * The JSON the tunnel puts in extra when the server hangs up.
     */
    @Data
    public static class ServerHangupExtra {
        private long time;
        private String reason;
        private long upFlow;
        private long downFlow;
        private long duration;

        /**
         * Returns the server's reason text as it is; the hang-up alert shows it as the dialog
         * body.
         */
        public String getReasonMsg() {
            return reason;
        }
    }

    public static void nonce(Consumer<HttpResponse> handler) {
        // The timeout is given in milliseconds, so HTTP_TIME_OUT_SECOND is multiplied by 1000.
        // then runs the request on the calling thread and hands the response to the handler.
        HttpRequest.get(Context.AUTH_BASE_URL + Context.AUTH_NONCE_URL)
                .timeout(Context.HTTP_TIME_OUT_SECOND * 1000).then(handler);
    }

    public static void authenticate(Base base, Consumer<HttpResponse> handler) {
        JSONObject body = new JSONObject()
                .set("userDomain", base.getUserDomain())
                .set("user", base.getUser())
                .set("domain", base.getDomain())
                .set("authPassword", base.getAuthPassword())
                .set("nonce", base.getNonce())
                .set("deviceId", base.getDeviceId())
                .set("appId", base.getAppId());
        HttpRequest.post(Context.AUTH_BASE_URL + Context.AUTH_SESSIONS_URL).body(body.toString())
                .timeout(Context.HTTP_TIME_OUT_SECOND * 1000).then(handler);
    }

    public static HttpResponse refreshToken(Base base) {
        JSONObject body = new JSONObject()
                .set("userDomain", base.getUserDomain())
                .set("refreshToken", AUTHED.getRefreshToken())
                .set("deviceId", base.getDeviceId())
                .set("appId", base.getAppId());
        return HttpRequest.put(Context.AUTH_BASE_URL + Context.REFRESH_TOKEN_URL).body(body.toString())
                .timeout(Context.HTTP_TIME_OUT_SECOND * 1000).execute();
    }

    public static HttpResponse setPassword(String oldPassword, String newPassword) {
        JSONObject body = new JSONObject()
                .set("oldPassword", oldPassword)
                .set("newPassword", newPassword);
        // bearerAuth sends the current access token in the Authorization header, so an expired
        // token can be refused by the server.
        return HttpRequest.put(Context.AUTH_BASE_URL + Context.SET_PASSWORD_URL).bearerAuth(AUTHED.getAccessToken())
                .body(body.toString()).timeout(Context.HTTP_TIME_OUT_SECOND * 1000).execute();
    }

    public static boolean tokenIsExpired() {
        // The comparison is "<=", so the token counts as expired in the second it expires. An
        // expiry of 0 always counts as expired, which the tests use to force a refresh.
        return AUTHED.getAccessTokenExpiredAt() <= Instant.now().getEpochSecond();
    }

    public static void updateAuthed(Authed authed) {
        AUTHED = authed;
        // The native layer is given the new token as well, so later tunnel calls do not use the
        // old one.
        Speedup.supUpdateToken(authed.getAccessToken());
    }

    public static String sha256(String nonce, String password) {
        // The nonce goes first. For nonce "n1" and password "pw", the hex SHA-256 of "n1pw" is
        // returned.
        return SecureUtil.sha256(nonce + password);
    }

    public static String getUserName(String userDomain) {
        // Splits at the last '@', so "a@b@c" gives "a@b". With no '@', subBefore returns the whole
        // string.
        return StrUtil.subBefore(userDomain, "@", true);
    }

    public static String getDomain(String userDomain) {
        // Also splits at the last '@', so "a@b@c" gives "c". With no '@', subAfter returns an
        // empty string.
        return StrUtil.subAfter(userDomain, "@", true);
    }
}
