/*
 * Robolectric test of SplashActivity's start-up over two launches in one test. The first launch
 * fills the in-memory types and hot items from the database it seeds, then starts MainActivity
 * after the splash delay. The second launch reads the same rows back without adding any and
 * restores the signed-in user stored in the database.
 */
package com.nortavan.paifanandroid;

import android.os.Looper;

import com.nortavan.paifanandroid.data.repositories.ClassifyTypeRepository;
import com.nortavan.paifanandroid.data.repositories.UserDataRepository;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.states.ApplicationStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstLaunchSeedsTypesThenSecondLaunchReadsThemAndTheCachedUser() {
        // Emptying the in-memory types means the non-empty lists asserted below were filled by
        // this launch.
        ApplicationStates.setClassifyTypes(new java.util.ArrayList<ClassifyType>());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(ApplicationStates.getClassifyTypes().isEmpty());
        assertFalse(ApplicationStates.getHotTypeItems().isEmpty());
        // The row count is kept so that the second launch can be shown to add no rows.
        int seeded = ClassifyTypeRepository.getAllTypes(ApplicationStates.getReadableDatabase()).size();
        assertTrue(ApplicationStates.isAliLoaded());

        // Nothing is started until the main looper advances by the 1500 ms splash delay.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestSupport.startNext(splash, MainActivity.class);
        assertTrue(splash.isFinishing());

        UserData user = new UserData();
        user.setUserId(42);
        user.setNickName("缓存用户");
        // Stores the user and token as the logged-in user in the database, the source the next
        // launch restores from.
        UserDataRepository.updateLoginUser(ApplicationStates.getWritableDatabase(), ApplicationStates.getReadableDatabase(), user, "token");
        // Clearing the current user means the user id asserted at the end can only come from the
        // database.
        ApplicationStates.setCurrentUser(null);
        ApplicationStates.setClassifyTypes(new java.util.ArrayList<ClassifyType>());
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(seeded, ClassifyTypeRepository.getAllTypes(ApplicationStates.getReadableDatabase()).size());
        // The second launch loads two fewer types into memory than the database holds.
        assertEquals(seeded - 2, ApplicationStates.getClassifyTypes().size());
        assertEquals(42, ApplicationStates.getCurrentUser().getUserId());
    }
}
