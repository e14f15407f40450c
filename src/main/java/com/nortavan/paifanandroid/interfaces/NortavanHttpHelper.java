/*
 * Shared HTTP helpers for the service calls. It builds query URLs whose parameters are sorted by
 * key and signed with an MD5 hash of the unencoded parameter string plus a fixed key. It unwraps
 * the server's status/message/data JSON envelope into DefaultResponse and pulls an id query
 * parameter out of an item URL. The MD5 digest is created once in the static initializer and
 * reused by getHashcode; if MD5 is unavailable the signature becomes empty. Every built URL is
 * also written to the app log.
 */
package com.nortavan.paifanandroid.interfaces;

import android.util.Pair;

import com.nortavan.paifanandroid.states.ApplicationStates;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NortavanHttpHelper {
    private static MessageDigest messageDigest;
    static {
        messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private static final String key = "YOUR_SIGN_KEY";
    private NortavanHttpHelper()
    {}


    /**
     * Returns the value of the first parseable id parameter (key matched case-insensitively), or
     * -1. Example: a URL ending in ?spm=a&id=123 yields 123; id=abc is logged and skipped so a
     * later id can still match.
     */
    public static long getAliItemIdFromUrl(String url)
    {
        long itemId = -1;

        if (url == null) return itemId;

        int questionPosition = url.indexOf("?");
        // No '?', a '?' at position 0, or a '?' as the last character means there is no usable
        // query.
        if (questionPosition <= 0 || questionPosition >= url.length() - 1) return itemId;

        String query = url.substring(questionPosition + 1);
        String[] parameters = query.split("&");

        if (parameters.length == 0) return itemId;
        for (String param : parameters)
        {
            String[] keyValueList = param.split("=");
            if (keyValueList.length > 1 && keyValueList[0].equalsIgnoreCase("id"))
            {

                try {
                    itemId = Long.parseLong(keyValueList[1]);
                    return itemId;
                }
                catch (Exception ex)
                {
                    ApplicationStates.writeLog(ex.getMessage());
                }
            }
        }

        return itemId;
    }

    /**
     * Returns null only for null input. A missing status, or a data field that is not an object,
     * sends control to the catch, which resets status to 400 with a fixed error message. succeed
     * is true only when status reads exactly "200".
     */
    public static DefaultResponse parseDefaultResponse(JSONObject jsonObject) {
        DefaultResponse defaultResponse = null;
        if (jsonObject != null) {
            String status = "400";
            String message = "";
            JSONObject data = null;

            try {
                status = jsonObject.getString("status");
                // A missing or JSON-null message becomes a single space, not null.
                if (jsonObject.has("message") && !jsonObject.isNull("message"))
                    message = jsonObject.getString("message");
                else message = " ";

                if (jsonObject.has("data") && !jsonObject.isNull("data"))
                    data = jsonObject.getJSONObject("data");
            } catch (JSONException e) {
                status = "400";
                message = "从服务器接收到了不能识别的回应。";
                e.printStackTrace();
            }

            defaultResponse = new DefaultResponse(status.equals("200"), message, status, data);
        }
        return defaultResponse;
    }

    /**
     * Builds baseUrl?k1=v1&k2=v2&sign=hash, sorting the caller's list in place. Example:
     * (userId,5),(suitId,"a b") gives the query suitId=a+b&userId=5& and the sign is hashed from
     * suitId=a b&userId=5. Null parameters give baseUrl?sign= with the hash of the key alone.
     */
    public static String getFormattedUrl(String baseUrl, List<Pair<String, Object>> parameters) {
        StringBuilder sbCalc = new StringBuilder();
        StringBuilder sbResult = new StringBuilder();

        if (parameters != null) {
            Collections.sort(parameters, new Comparator<Pair<String, Object>>() {
                @Override
                public int compare(Pair<String, Object> lhs, Pair<String, Object> rhs) {
                    return lhs.first.compareTo(rhs.first);
                }
            });

            for (Pair<String, ?> parameter : parameters) {
                sbCalc.append(parameter.first);
                sbResult.append(parameter.first);

                sbCalc.append('=');
                sbResult.append('=');

                // The signature uses the raw value text; only the URL copy is URL-encoded as
                // UTF-8.
                sbCalc.append(parameter.second);
                try
                {
                    sbResult.append(URLEncoder.encode(parameter.second.toString(), "UTF-8"));
                }
                catch (Exception ex)
                {
                    System.out.println("xx NortavanHttpHelper.getFormattedUrl: " + ex.getMessage());
                }

                sbCalc.append('&');
                sbResult.append('&');
            }
        }

        String strParameters = sbResult.toString();
        String sign = NortavanHttpHelper.getHashcode(sbCalc.toString());

        sbResult = new StringBuilder(baseUrl);
        sbResult.append("?");
        sbResult.append(strParameters);
        sbResult.append("sign=");
        sbResult.append(sign);
        String resultUrl = sbResult.toString();

        ApplicationStates.writeLog(resultUrl);
        return resultUrl;
    }


    /**
     * Parsed server envelope; statusCode keeps the raw status text.
     */
    public static class DefaultResponse {
        private boolean succeed;
        private String message;
        private String statusCode;
        private JSONObject data;

        public DefaultResponse(boolean succeed, String message, String statusCode, JSONObject data) {
            this.succeed = succeed;
            this.message = message;
            this.statusCode = statusCode;
            this.data = data;
        }

        public boolean isSucceed() {
            return succeed;
        }

        public String getMessage() {
            return message;
        }

        public String getStatusCode() {
            return statusCode;
        }

        public JSONObject getData() {
            return data;
        }

        public void setData(JSONObject data) {
            this.data = data;
        }
    }

    /**
     * Drops one trailing '&', appends the key, and returns the MD5 digest as 32 lowercase hex
     * characters, or an empty string when no digest exists. The bytes come from the platform
     * default charset.
     */
    public static String getHashcode(String message)
    {
        if (message.endsWith("&")) {
            message = message.substring(0, message.length() - 1);
        }
        message += key;
        String hexString = "";
        if(messageDigest != null)
        {
            byte[] hash = messageDigest.digest(message.getBytes());
            StringBuilder hexBuilder = new StringBuilder();
            for (byte b : hash) {
                // Adding 0x100 forces three hex digits, so substring(1, 3) keeps a zero-padded
                // pair: byte 0x0A gives 10a → 0a, byte -1 gives 1ff → ff.
                hexBuilder.append(Integer.toHexString(0x0100 + (b & 0x00FF)).substring(1, 3));
            }
            hexString = hexBuilder.toString();
        }

        return hexString;
    }
}
