/*
 * Robolectric tests of the user calls of UserServiceInterface and of how UserTranslator reads
 * JSON. The first test sends requests through a Volley queue. Because answers arrive on callbacks,
 * it polls with TestSupport.waitFor until a callback fills its one-element array. It checks the
 * error text returned for a refused information request, and the defaults a third-party login gets
 * when no nickname or avatar is given. The second test passes hand-built JSON to the translator to
 * pin down which key spelling wins and to check that JSON nulls are skipped.
 */
package com.nortavan.paifanandroid;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.interfaces.UserServiceInterface;
import com.nortavan.paifanandroid.interfaces.translators.UserTranslator;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UserServiceInterfaceTest {

    @Test
    public void refusedInformationGivesTheServiceMessageAndEmptyProfileFieldsAreNotSent() throws Exception {
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        // The callbacks can only write into a final holder, and a null slot means no answer has
        // arrived yet.
        final String[] message = new String[1];
        // onSuccess stores a marker, so an unexpected success fails the equality check below
        // instead of leaving the slot null.
        UserServiceInterface.sendMyInformationRequest(queue, null, 99997, 1, 1, new UserServiceInterface.UserInformationResponse() {
            @Override
            public void onSuccess(UserData userData, List<ArticleItem> articleItems) {
                message[0] = "answered";
            }

            @Override
            public void onError(String error) {
                message[0] = error;
            }
        });
        TestSupport.waitFor(() -> message[0] != null);
        assertEquals("用户不存在", message[0]);

        // a third-party user without nickname and avatar gets the service's defaults
        final UserData[] user = new UserData[1];
        UserServiceInterface.sendThirdPartyLoginRequest(queue, null, 3, "t3-no-profile", null, null, new UserServiceInterface.LoginResponse() {
            @Override
            public void onSuccess(UserData userData) {
                user[0] = userData;
            }

            @Override
            public void onError(String error) {
                fail(error);
            }
        });
        TestSupport.waitFor(() -> user[0] != null);
        assertNull(user[0].getNickName());
        assertEquals("http://service.example/images/user/" + user[0].getUserId() + ".png", user[0].getAvatar());
        // The login is stored under the platform and the id joined by a colon, here 3 and
        // t3-no-profile.
        assertEquals("3:t3-no-profile", TestSupport.serverUser(user[0].getUserId()).getString("unionId"));
    }

    @Test
    public void userTranslatorTakesTheFirstPresentSpellingAndSkipsNulls() throws Exception {
        // userid beats id, the JSON-null nickName is skipped in favour of nickname, and avatar
        // beats authorAvatar.
        UserData user = UserTranslator.parseUserJsonObject(new JSONObject().put("userid", 7).put("id", 8)
                .put("nickName", JSONObject.NULL).put("nickname", "小林").put("authorName", "作者")
                .put("avatar", "a.png").put("authorAvatar", "b.png").put("authorRole", "搭配师")
                .put("summary", "简介").put("creationTime", 1000L).put("canPost", true));
        assertEquals(7, user.getUserId());
        assertEquals("小林", user.getNickName());
        assertEquals("a.png", user.getAvatar());
        assertEquals("搭配师", user.getRole());
        assertEquals("简介", user.getDescription());
        assertEquals(new Date(1000), user.getCreationTime());
        assertTrue(user.canPost());

        // With userid null, id 9 is used; authorname supplies the nickname and authoravatar beats
        // avatar, the reverse of the order above.
        user = UserTranslator.parseLoginJsonObject(new JSONObject().put("userid", JSONObject.NULL).put("id", 9)
                .put("authorname", "作者2").put("authoravatar", "c.png").put("avatar", "d.png"));
        assertEquals(9, user.getUserId());
        assertEquals("作者2", user.getNickName());
        assertEquals("c.png", user.getAvatar());
        // When role, creation time and canPost are absent, they come back as null, null and false.
        assertNull(user.getRole());
        assertNull(user.getCreationTime());
        assertFalse(user.canPost());

        // the information answer needs its article list
        try {
            // A mySuitBean without mySuitList must throw JSONException; if execution reaches fail,
            // the JSON parsed without error.
            UserTranslator.parseUserInformationResponse(new JSONObject().put("mySuitBean", new JSONObject().put("userid", 1)));
            fail("no mySuitList");
        } catch (JSONException expected) {
        }
    }
}
