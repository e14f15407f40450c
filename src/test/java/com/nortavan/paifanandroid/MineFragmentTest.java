/*
 * Exercises the mine tab against the service from end to end. It covers the header loaded for a
 * user id, the liked and published grids with pull-to-refresh and scroll paging, and the nickname
 * edit. It also covers the avatar flow from the permission through the gallery pick and the crop
 * to the upload, along with tab colours, empty views and the messages shown when the service does
 * not know the user. The static helpers openMine and shownEmptyText are shared with
 * LoginActivityTest. Views are read only after idle, which advances the main looper by 100 ms so
 * short delayed posts run as well.
 */
package com.nortavan.paifanandroid;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.interfaces.ArticleServiceInterface;
import com.nortavan.paifanandroid.interfaces.EmptyResponse;
import com.nortavan.paifanandroid.states.ApplicationStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    static void idle() {
        // Unlike a plain idle, idleFor also runs tasks scheduled up to 100 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Opens the mine tab of a freshly launched app and returns the fragment. */
    static MineFragment openMine(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.bottomLayout)).getChildAt(2).performClick();
        // Commits the tab switch before looking the fragment up.
        idle();
        // Matches by type among all fragments, hidden or shown, and throws if none exists.
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof MineFragment) return (MineFragment) fragment;
        }
        throw new AssertionError("no mine fragment");
    }

    /** The article titles the grid shows. */
    private static List<String> titles(MainActivity main) {
        RecyclerView grid = main.findViewById(R.id.fragment_mine_recycle);
        idle();
        List<String> titles = new ArrayList<>();
        // Only rows the RecyclerView has laid out are read, so the list holds the visible titles,
        // not the whole adapter; rows without a title view are skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.grid_item_text);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The text of the empty view the grid shows, or null. */
    static String shownEmptyText(MainActivity main) {
        idle();
        View button = main.findViewById(R.id.view_fragment_mine_liked_empty_button);
        // Null when no empty view is attached; otherwise the prompt is taken as the first child of
        // the button's parent layout.
        return button == null ? null : ((TextView) ((ViewGroup) button.getParent()).getChildAt(0)).getText().toString();
    }

    private static int articleCount(MainActivity main) {
        // The adapter holds one item besides the articles, which is subtracted here.
        return ((RecyclerView) main.findViewById(R.id.fragment_mine_recycle)).getAdapter().getItemCount() - 1;
    }

    private static void like(int userId, String articleId, boolean like) {
        final boolean[] done = new boolean[1];
        // Uses a queue of its own, so the change does not depend on any activity; onError fails
        // the test with the service's message.
        ArticleServiceInterface.sendLikeArticleRequest(Volley.newRequestQueue(RuntimeEnvironment.getApplication()), null,
                userId, articleId, like, new EmptyResponse() {
                    @Override
                    public void onSuccess() {
                        done[0] = true;
                    }

                    @Override
                    public void onError(String message) {
                        throw new AssertionError(message);
                    }
                });
        // Polls until the service has confirmed.
        TestSupport.waitFor(() -> done[0]);
    }

    @Test
    public void minePageShowsTheUserAndPagesTheLikedAndPublishedGrids() {
        // Only the id is set, so the page must fill in the rest from the service.
        UserData user = new UserData();
        user.setUserId(1);
        ApplicationStates.setCurrentUser(user);
        MainActivity main = TestSupport.launchMain();
        MineFragment mine = openMine(main);
        EditText name = main.findViewById(R.id.fragment_mine_name);
        TestSupport.waitFor(() -> name.getText().toString().equals("林小搭"));
        // The avatar URL is written into the same UserData object that was made current.
        assertEquals("http://service.example/images/user/1.png", user.getAvatar());
        ImageView avatar = main.findViewById(R.id.fragment_mine_avatar);
        // Waits until the avatar image is no longer the placeholder resource.
        TestSupport.waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.placeholder);
        assertEquals("还没有喜欢的文章", shownEmptyText(main));

        // Article 2 is liked for this test and unliked in the finally block, so user 1's liked
        // grid starts empty on each run.
        like(1, "2", true);
        try {
            // pull to refresh
            mine.onRefresh();
            // After the pull, the liked grid shows exactly that one article.
            TestSupport.waitFor(() -> titles(main).toString().equals("[商务出差三件套]"));

            main.findViewById(R.id.fragment_mine_published).performClick();
            // The first page of published articles holds six; scrolling far down asks for page 2,
            // which adds one more.
            TestSupport.waitFor(() -> articleCount(main) == 6 && titles(main).get(0).equals("白衬衫的约会日"));
            RecyclerView grid = main.findViewById(R.id.fragment_mine_recycle);
            grid.scrollBy(0, 5000);
            TestSupport.waitFor(() -> articleCount(main) == 7);
            // a pull starts the paging over: the next scroll asks for page 2 again
            mine.onRefresh();
            // After the pull the grid is back to six, and the next scroll must bring seven again
            // rather than ask for a later page.
            TestSupport.waitFor(() -> articleCount(main) == 6);
            idle();
            grid.scrollBy(0, 5000);
            TestSupport.waitFor(() -> articleCount(main) == 7);
            grid.scrollBy(0, 5000);
            // A further scroll brings the last title into view.
            TestSupport.waitFor(() -> titles(main).contains("瑜伽课前后"));

            // Scrolls back to the top so the liked grid's first item is laid out for the click
            // below.
            grid.scrollToPosition(0);
            idle();
            main.findViewById(R.id.fragment_mine_liked).performClick();
            TestSupport.waitFor(() -> titles(main).toString().equals("[商务出差三件套]"));
            // findViewById takes the first image in the grid, which is the one liked article; its
            // detail intent carries the article's server reference.
            grid.findViewById(R.id.grid_item_image).performClick();
            Intent detail = shadowOf(main).getNextStartedActivity();
            assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("2", detail.getStringExtra("articleServerReference"));
        } finally {
            like(1, "2", false);
        }
    }

    @Test
    public void nickNameAndCroppedAvatarReachTheServer() throws Exception {
        // A new user is signed in by phone, so the default nickname ends with the phone's last
        // four digits.
        UserData user = TestSupport.signIn("13900000032");
        MainActivity main = TestSupport.launchMain();
        MineFragment mine = openMine(main);
        EditText name = main.findViewById(R.id.fragment_mine_name);
        TestSupport.waitFor(() -> name.getText().toString().equals("用户0032"));

        main.findViewById(R.id.fragment_mine_edit).performClick();
        assertTrue(name.isEnabled());
        name.setText("晴天32");
        // Done on the keyboard saves the name and locks the field; the UserData object and the
        // service record both get the new name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(name.isEnabled());
        TestSupport.waitFor(() -> "晴天32".equals(user.getNickName()));
        assertEquals("晴天32", TestSupport.serverUser(user.getUserId()).getString("nickName"));

        // avatar: permission (explained first once refused), gallery pick, crop, upload
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With a rationale due, the tap shows an explanation whose positive button leads to a
        // permission request, seen as an activity start with ACTION_REQUEST_PERMISSIONS.
        main.findViewById(R.id.fragment_mine_camera).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both storage permissions granted, this tap shows a two-item menu, and item 1 starts
        // a gallery pick.
        main.findViewById(R.id.fragment_mine_camera).performClick();
        idle();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, menu.getListView().getCount());
        menu.getListView().performItemClick(null, 1, 1);
        idle();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(main.getCacheDir(), "picked.jpg");
        // A 640-pixel JPEG plays the picked picture.
        writeJpeg(picture, 640);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop starts on the picked file itself.
        assertEquals(Uri.fromFile(picture), crop.getData());
        // the crop activity writes its result where it was told to
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a 400-pixel JPEG where the crop was told to put its output, doing the
        // crop activity's part.
        writeJpeg(new File(cropped.getPath()), 400);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The path of the uploaded avatar holds the user id followed by a dash.
        TestSupport.waitFor(() -> serverAvatar(user).contains("/images/avatar/" + user.getUserId() + "-"));
        String avatar = serverAvatar(user);
        try (InputStream in = new URL(avatar.replace("service.example", "127.0.0.1")).openStream()) {
            byte[] uploaded = in.readAllBytes();
            // A JPEG starts with the bytes FF D8; read low byte first, they combine to 0xFF | 0xD8
            // << 8 = 0xD8FF.
            assertEquals(0xd8ff, (uploaded[0] & 0xff) | (uploaded[1] & 0xff) << 8);
        }
        // After a refresh, the local user picks up the uploaded avatar URL.
        mine.onRefresh();
        TestSupport.waitFor(() -> avatar.equals(user.getAvatar()));

        // a page rebuilt while the crop runs still finds the crop's file
        Fragment.SavedState saved = main.getFragmentManager().saveFragmentInstanceState(mine);
        // A new fragment is built from the old one's saved state and gets the crop result
        // directly; the avatar changing again on the service shows it still found the file the
        // crop wrote.
        MineFragment rebuilt = new MineFragment();
        rebuilt.setInitialSavedState(saved);
        main.getFragmentManager().beginTransaction().add(R.id.content, rebuilt).commitNow();
        rebuilt.onActivityResult(4, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor(() -> !avatar.equals(serverAvatar(user)));
    }

    private static String serverAvatar(UserData user) {
        try {
            return TestSupport.serverUser(user.getUserId()).getString("avatar");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void tabsSwitchEmptyViewsAndRefusedAnswersAreShown() throws Exception {
        // This user may not post, as the published tab's prompt shows below.
        TestSupport.signIn("13900000034");
        MainActivity main = TestSupport.launchMain();
        MineFragment mine = openMine(main);
        TextView liked = main.findViewById(R.id.fragment_mine_liked);
        TextView published = main.findViewById(R.id.fragment_mine_published);
        int dark = ContextCompat.getColor(main, R.color.colorPrimaryDark);
        int gray = ContextCompat.getColor(main, R.color.textGray);
        TestSupport.waitFor(() -> "还没有喜欢的文章".equals(shownEmptyText(main)));
        // The selected tab is drawn dark and the other gray.
        assertEquals(dark, liked.getCurrentTextColor());
        assertEquals(gray, published.getCurrentTextColor());
        // a user who may not post sees why the published tab is empty
        published.performClick();
        TestSupport.waitFor(() -> "暂无发布权限".equals(shownEmptyText(main)));
        assertEquals(gray, liked.getCurrentTextColor());
        assertEquals(dark, published.getCurrentTextColor());
        liked.performClick();
        TestSupport.waitFor(() -> "还没有喜欢的文章".equals(shownEmptyText(main)));
        assertEquals(dark, liked.getCurrentTextColor());
        // the empty view's button leads to the find tab
        main.findViewById(R.id.view_fragment_mine_liked_empty_button).performClick();
        idle();
        // The button switches to the find tab, which hides the mine fragment.
        assertTrue(mine.isHidden());

        // a user the service does not know: the refresh fails, the nickname change is refused
        UserData stranger = new UserData();
        // Id 99999 has no record on the service.
        stranger.setUserId(99999);
        stranger.setNickName("陌生人");
        ApplicationStates.setCurrentUser(stranger);
        openMine(main);
        ShadowToast.reset();
        // The refresh fails and shows a toast asking for another pull.
        mine.onRefresh();
        TestSupport.waitFor(() -> "加载失败，请下拉重试".equals(ShadowToast.getTextOfLatestToast()));
        EditText name = main.findViewById(R.id.fragment_mine_name);
        main.findViewById(R.id.fragment_mine_edit).performClick();
        name.setText("新名字");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The nickname change is refused with the service's reason, and both the field and the
        // UserData object keep the old name.
        TestSupport.waitFor(() -> TestSupport.dialogMessage().equals("修改昵称失败：用户不存在"));
        assertEquals("陌生人", name.getText().toString());
        assertEquals("陌生人", stranger.getNickName());
    }

    private static void writeJpeg(File file, int size) throws Exception {
        // Creates the parent directory first, so a path under a directory not yet made still
        // works.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap, size pixels on each side, is compressed to JPEG at quality 90.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
