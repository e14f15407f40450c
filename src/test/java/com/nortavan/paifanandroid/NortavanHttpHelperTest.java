/*
 * Checks three static helpers of NortavanHttpHelper against fixed inputs: pulling the item id out
 * of a URL query, building a signed request URL from a parameter list, and turning a JSON envelope
 * into a DefaultResponse. Each test calls the helper directly. The expected signature is
 * recomputed independently with md5, so the test does not depend on how the helper hashes.
 */
package com.nortavan.paifanandroid;

import android.util.Pair;

import com.nortavan.paifanandroid.interfaces.NortavanHttpHelper;
import com.nortavan.paifanandroid.interfaces.NortavanHttpHelper.DefaultResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Item id from a buy link, the signed request url and the service's answer envelope. */
@RunWith(RobolectricTestRunner.class)
public class NortavanHttpHelperTest {

    @Test
    public void itemIdIsTheFirstNumericIdParameterOfTheQuery() {
        // The plain case is a single id parameter, parsed as a long.
        assertEquals(5200011L, NortavanHttpHelper.getAliItemIdFromUrl("http://service.example/terminal/item/buy.html?id=5200011"));
        // The key matches whatever its case, and non-numeric values are passed over: ID=x is
        // skipped, Id=42 is taken, and the later id=43 is never reached.
        assertEquals(42L, NortavanHttpHelper.getAliItemIdFromUrl("http://h/p?shop=1&ID=x&Id=42&id=43"));
        // Each of these yields -1: a null URL, no query, a bare query without a host, an empty
        // query, no id key, an empty or non-numeric value, and a key that only ends in id.
        for (String url : new String[] {null, "http://h/p", "?id=1", "http://h/p?", "http://h/p?shop=1", "http://h/p?id=",
                "http://h/p?id=abc", "http://h/p?pid=5"}) {
            // The URL is the assertion message, so a failure names the input that broke.
            assertEquals(url, -1L, NortavanHttpHelper.getAliItemIdFromUrl(url));
        }
    }

    @Test
    public void urlHasSortedEncodedParametersAndTheSignOverTheRawValues() throws Exception {
        // The parameters are deliberately unsorted and include a CJK character, a space and an
        // ampersand, to expose both the ordering and the encoding.
        List<Pair<String, Object>> parameters = new ArrayList<>(Arrays.asList(Pair.create("userId", (Object) 7),
                Pair.create("content", (Object) "好 a&b"), Pair.create("contact", (Object) "0")));
        // Keys come out alphabetically, with values form-encoded (space to +, & to %26, the CJK
        // character to its UTF-8 percent bytes). The sign is the MD5 of the same sorted pairs with
        // raw values, joined by & and followed directly by the key text.
        assertEquals("http://service.example/x.html?contact=0&content=%E5%A5%BD+a%26b&userId=7&sign="
                + md5("contact=0&content=好 a&b&userId=7YOUR_SIGN_KEY"),
                NortavanHttpHelper.getFormattedUrl("http://service.example/x.html", parameters));
        // With a null list the query holds only sign, computed over the key text alone.
        assertEquals("http://h/p?sign=" + md5("YOUR_SIGN_KEY"), NortavanHttpHelper.getFormattedUrl("http://h/p", null));
    }

    @Test
    public void defaultResponseSucceedsOnlyOnStatus200AndFallsBackTo400() throws Exception {
        // A null JSON object gives a null response rather than a failure envelope.
        assertNull(NortavanHttpHelper.parseDefaultResponse(null));
        DefaultResponse ok = parse("{'status':200,'message':'成功','data':{'a':1}}");
        // An integer status is reported as the string "200", and data comes back as a JSONObject.
        assertEquals(Arrays.asList(true, "200", "成功", 1), Arrays.asList(ok.isSucceed(), ok.getStatusCode(), ok.getMessage(), ok.getData().getInt("a")));
        // A status given as the string '403' is read the same way; any status other than 200 is
        // not a success, and the message passes through.
        assertResponse(parse("{'status':'403','message':'签名错误','data':{}}"), false, "403", "签名错误");
        // A null message becomes a single space, and null data still counts as success.
        assertResponse(parse("{'status':200,'message':null,'data':null}"), true, "200", " ");
        assertNull(parse("{'status':200}").getData());
        // No status, or data that is not an object: not understood.
        assertResponse(parse("{'message':'x'}"), false, "400", "从服务器接收到了不能识别的回应。");
        // Data that is a string instead of an object turns the whole answer into status 400 with
        // the fixed message, even though the status was 200.
        assertResponse(parse("{'status':200,'message':'成功','data':'text'}"), false, "400", "从服务器接收到了不能识别的回应。");
    }

    /**
     * Android's JSONObject accepts single-quoted strings, which lets the fixtures avoid escaping.
     */
    private static DefaultResponse parse(String json) throws Exception {
        return NortavanHttpHelper.parseDefaultResponse(new JSONObject(json));
    }

    private static void assertResponse(DefaultResponse response, boolean succeed, String status, String message) {
        // The three fields are compared as one list, so a failure shows all of them together.
        assertEquals(Arrays.asList(succeed, status, message), Arrays.asList(response.isSucceed(), response.getStatusCode(), response.getMessage()));
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the digest non-negative, and %032x left-pads to 32 hex digits so leading
        // zero bytes are not lost.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
