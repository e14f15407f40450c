/*
 * Builds the user's profile page: a header with avatar, editable nickname and two tabs (liked and
 * published) above a two-column article grid, with pull-to-refresh and loading more pages on
 * scroll. onCreateView builds the views once. refreshMyInformation then fetches the profile and
 * one page of one tab through the host activity's request queue. Page 1 rebuilds the grid through
 * refreshGrid, and later pages are appended to folderItems. The scroll listener, tab clicks and
 * response callbacks all read and write selectedTab, pageId, isRefreshing and finishLoading.
 * Changing the avatar runs a storage permission check, a source menu, the camera or gallery, a
 * crop into imageUri and then an upload; imageUri is saved across recreation so the results can
 * find the file.
 */
package com.nortavan.paifanandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortavan.paifanandroid.data.repositories.UserDataRepository;
import com.nortavan.paifanandroid.entities.ArticleFolderItem;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.interfaces.EmptyResponse;
import com.nortavan.paifanandroid.interfaces.UserServiceInterface;
import com.nortavan.paifanandroid.states.ApplicationStates;
import com.nortavan.paifanandroid.tools.RecyclerViewWithIconBaseAdapter;
import com.nortavan.paifanandroid.tools.RefreshableCallback;
import com.nortavan.paifanandroid.tools.RequestQueueCallback;
import com.nortavan.paifanandroid.tools.RoundImageWithBorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.csource.common.MyException;
import org.csource.upload.UploadFileUtil;

public class MineFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private View header;
    private RoundImageWithBorder avatarView;
    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell which flow returned;
     * the settings screen also uses LOGIN_REQUEST_CODE, so coming back from it reloads the page
     * too.
     */
    private final int PICTURE_REQUEST_CODE = 1;
    private final int LOGIN_REQUEST_CODE = 2;
    private final int GALLERY_REQUEST_CODE = 3;
    private final int CROP_REQUEST_CODE = 4;
    private final int PERMISSION_CAMERA_REQUEST_CODE = 5;
    /**
     * File that the camera or crop activity writes to and that the crop result is read from; it is
     * set by getOutputFileUri and is null when the picture directory cannot be created.
     */
    private Uri imageUri;
    private EditText nameEdit;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Both callbacks are the host activity cast in onCreateView, so the host must implement both
     * interfaces.
     */
    private RequestQueueCallback requestQueueCallback;
    private RefreshableCallback refreshableCallback;
    /**
     * Items behind the adapter; refreshGrid replaces the list and later pages append to it.
     * Adapter position is list index plus one, because position 0 is the header.
     */
    private List<ArticleFolderItem> folderItems;
    private View emptyPublishedView;
    private View emptyLikedView;
    private View emptyNotLoginView;
    /**
     * True while a profile request is out; onRefresh and scroll paging check it so that a second
     * request does not start.
     */
    private boolean isRefreshing = false;
    /**
     * 1 is the liked tab and 2 the published tab; it is 0 only until onCreateView sets 1.
     */
    private int selectedTab = 0;
    private int pageId = 1;
    /**
     * Set when a later page comes back empty, and cleared when page 1 is loaded again.
     */
    private boolean finishLoading = false;
    /**
     * Kept as a field so the permission result can open the avatar menu on it.
     */
    View cameraImageView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // These casts throw ClassCastException if the host activity lacks either interface.
        requestQueueCallback = (RequestQueueCallback) getActivity();
        refreshableCallback = (RefreshableCallback) getActivity();
        // Inflate the layout for this fragment
        View mineView = inflater.inflate(R.layout.fragment_mine, container, false);

        recyclerView = (RecyclerView) mineView.findViewById(R.id.fragment_mine_recycle);
        // A change duration of zero means items that are rebound are redrawn at once, with no
        // change animation.
        recyclerView.getItemAnimator().setChangeDuration(0);
        final GridLayoutManager manager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);

        // Every position spans both columns until refreshGrid installs its own layout manager.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 2;
            }
        });
        recyclerView.setLayoutManager(manager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0){
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

                    // Loads when the visible children plus the last visible position reach the
                    // item count. For example, 6 children, last visible position 14 and 20 items
                    // gives 20 >= 20. The flags stop a second request while one is running, and
                    // stop requests after an empty page. pageId is the last page loaded.
                    if (!isRefreshing && !finishLoading && (layoutManager.getChildCount() + layoutManager.findLastVisibleItemPosition()) >= layoutManager.getItemCount()) {
                        refreshMyInformation(selectedTab, pageId + 1);
                    }
                }
            }
        });
        // The empty views and the header are inflated once. The recycler is passed only for layout
        // params and they are not attached; each refreshGrid hands them to a new adapter.
        emptyLikedView = inflater.inflate(R.layout.view_fragment_mine_liked_empty, recyclerView, false);
        emptyPublishedView = inflater.inflate(R.layout.view_fragment_mine_published_empty, recyclerView, false);
        emptyNotLoginView = inflater.inflate(R.layout.view_fragment_mine_not_login, recyclerView, false);
        header = inflater.inflate(R.layout.view_fragment_mine_header, recyclerView, false);
        avatarView = (RoundImageWithBorder) header.findViewById(R.id.fragment_mine_avatar);
        cameraImageView = header.findViewById(R.id.fragment_mine_camera);
        cameraImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCameraClicked(v);
            }
        });
        // Registering lets openContextMenu show the avatar source menu for this view, and a long
        // press opens it too.
        registerForContextMenu(cameraImageView);

        nameEdit = (EditText) header.findViewById(R.id.fragment_mine_name);

        header.findViewById(R.id.fragment_mine_edit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditButtonClicked(v);
            }
        });
        
        // On an editor action, empty input puts back the stored nickname (or the default when
        // signed out) without a request; any other input is sent as the new name. The field is
        // disabled in both cases. Returning false lets the framework also run its default handling
        // of the action.
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                final String inputNickName = v.getText().toString().trim();
                v.setSelected(false);
                if(v.getText().toString().trim().isEmpty()){
                    UserData currentUser = ApplicationStates.getCurrentUser();
                    if(currentUser != null){
                        v.setText(currentUser.getNickName());
                    }else{
                        v.setText(getResources().getString(R.string.default_nick_name));
                    }
                    nameEdit.setEnabled(false);
                }else{
                    changeNickName(inputNickName);
                    nameEdit.setEnabled(false);
                }

                return false;
            }
        });
        nameEdit.setEnabled(false);
        refreshLayout = (SwipeRefreshLayout) mineView.findViewById(R.id.fragment_mine_swipe_container);
        refreshLayout.setOnRefreshListener(this);

        // After recreation the pending photo path comes back from onSaveInstanceState; an empty
        // string means no file was pending.
        if (savedInstanceState != null){
            String imagePath = savedInstanceState.getString("imageFileName", "");
            // The camera or crop activity may still be writing to this file.
            if (!imagePath.isEmpty()) {
                imageUri = Uri.fromFile(new File(imagePath));
            }
        }

        mineView.findViewById(R.id.fragment_mine_settings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(getActivity(), SettingActivity.class);
                // Whatever the settings result is, onActivityResult reloads page 1 of the open tab
                // when it returns.
                startActivityForResult(settingsIntent, LOGIN_REQUEST_CODE);
            }
        });

        // Null items give an empty list with no empty view, so only the header shows before data
        // arrives.
        refreshGrid(null, null);
        // The liked tab is the default.
        selectedTab = 1;
        openTab(selectedTab);

        // Starts the first load; when signed out, refreshMyInformation resets the header to
        // defaults instead of sending a request.
        onRefresh();

        return mineView;
    }

    /**
     * Colours the chosen tab and puts a click listener on the other one, which sets selectedTab
     * and loads page 1 of that tab. A listener set on the now-chosen tab by an earlier call stays
     * in place.
     */
    public void openTab(int tabPosition){
        // The header exists from onCreateView on, before getView() returns the page.
        if (header != null) {
            TextView likeTabTextView = (TextView) header.findViewById(R.id.fragment_mine_liked);
            TextView publishedTabTextView = (TextView) header.findViewById(R.id.fragment_mine_published);
            selectedTab = tabPosition;
            if (tabPosition == 1){
                //opened liked tab
                likeTabTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                publishedTabTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.textGray));
                publishedTabTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // selectedTab changes before the request, so onSuccess accepts pages of
                        // this tab and drops any late page of the old one.
                        selectedTab = 2;
                        refreshMyInformation(2, 1);
                    }
                });
            }else{
                //opened published tab
                publishedTabTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                likeTabTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.textGray));
                likeTabTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedTab = 1;
                        refreshMyInformation(1, 1);
                    }
                });
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The host cancels this page's requests when it stops, and a cancelled request calls back
        // neither way, so the flag and spinner are cleared here.
        isRefreshing = false;
        refreshLayout.setRefreshing(false);
    }

    /**
     * Asks the system crop activity for a 400x400 square of the source and has it write into the
     * field imageUri, not into the argument. The camera path crops its photo file in place. The
     * gallery path crops the picked content URI into a new file.
     */
    private void cropImage(Uri imageUri){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 400);
        // With return-data false the bitmap is not put in the result extras; onActivityResult
        // reads the file at imageUri instead.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageUri);
        startActivityForResult(intent, CROP_REQUEST_CODE);
    }

    /**
     * When signed out nothing happens. Otherwise the bitmap is encoded as JPEG at quality 100 and
     * the bytes are sent with the user id.
     */
    private void uploadAvatar(Bitmap imageBitmap){
        final UserData currentUser = ApplicationStates.getCurrentUser();
        if (currentUser != null){
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bo);
            byte[] imageBytes = bo.toByteArray();

            UserServiceInterface.sendAvatarRequest(requestQueueCallback.getRequestQueue(), null, currentUser.getUserId(), imageBytes, new EmptyResponse() {
                @Override
                public void onSuccess() {
                    ApplicationStates.writeLog("Avatar upload success.");
                }

                @Override
                public void onError(String message) {
                    ApplicationStates.writeLog("Avatar upload failed: " + message);
                    // The avatar the server keeps is shown again.
                    ApplicationStates.getImageLoader(getActivity()).displayImage(currentUser.getAvatar(), avatarView);
                }
            });
        }
    }

    /**
     * Results arrive in this order: the camera result crops its file in place; the login or
     * settings result reloads page 1 whatever the result code; the gallery result gets a new
     * output file and then crops the picked image into it; the crop result reads imageUri, shows
     * it and uploads it. Cancelled camera, gallery or crop results do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PICTURE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            cropImage(imageUri);
        }
        else if (requestCode == LOGIN_REQUEST_CODE){
            refreshMyInformation(selectedTab, 1);
        } else if (requestCode == GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null){
            Uri selectedImage = data.getData();
            // imageUri is set before cropImage because the crop activity writes to it; if the
            // directory cannot be made it is null.
            imageUri = getOutputFileUri();
            cropImage(selectedImage);
        } else if (requestCode == CROP_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null){
            Bitmap avatarBitmap = null;
            try {
                // An IOException while reading the cropped file shows the storage dialog and
                // returns before the preview and the upload.
                avatarBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
            } catch (IOException e) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.no_permission_storage)
                        .setTitle(R.string.app_name)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                e.printStackTrace();
                return;
            }
            avatarView.setImageBitmap(avatarBitmap);
            uploadAvatar(avatarBitmap);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (imageUri != null) {
            // Only the path is stored; onCreateView rebuilds a file URI from it.
            bundle.putString("imageFileName", imageUri.getPath());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids 0 (camera) and 1 (gallery) are the ones onContextItemSelected switches on.
        menu.setHeaderTitle(R.string.avatar_menu);
        menu.add(0, 0, 0, R.string.avatar_camera);
        menu.add(0, 1, 1, R.string.avatar_gallery);
    }

    /**
     * Builds a file URI in a Nortavan folder under the public Pictures directory, named with the
     * current millisecond count plus .jpg, so each call gives a new name. It creates the folder if
     * it is missing; if that fails it shows the storage dialog and returns null. The file itself
     * is not created here; the camera or crop activity writes it.
     */
    private Uri getOutputFileUri(){
        Uri photoURI = null;
        File mediaStoreDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Nortavan");

        if (!mediaStoreDir.exists()){
            if (!mediaStoreDir.mkdirs()){
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.no_permission_storage)
                        .setTitle(R.string.app_name)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return null;
            }
        }
        File mediaFile = new File(mediaStoreDir.getPath() + File.separator + System.currentTimeMillis() + ".jpg");
        photoURI = Uri.fromFile(mediaFile);
        return photoURI;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The output file is chosen before launch so that onActivityResult knows where the
                // photo is. If no camera app can handle the intent, nothing starts.
                imageUri = getOutputFileUri();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, PICTURE_REQUEST_CODE);
                }
                break;
            case 1:
                Intent fromGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                fromGalleryIntent.setType("image/*");
                startActivityForResult(fromGalleryIntent, GALLERY_REQUEST_CODE);
                break;
        }
        // Returns true for every item, so the selection counts as consumed.
        return true;
    }

    private void launchLoginActivity(){
        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
    }

    /**
     * When signed out, it resets the header to the default name and placeholder avatar, shows the
     * not-logged-in empty view, updates the tab colours and sends no request. When signed in, it
     * shows the spinner, sets isRefreshing and requests the profile with page pageIndex of the
     * tab's list.
     */
    private synchronized void refreshMyInformation(final int searchType, final int pageIndex){
        UserData currentUser = ApplicationStates.getCurrentUser();
        if (currentUser == null){
            if (refreshLayout != null){
                refreshLayout.setRefreshing(false);
            }

            nameEdit.setText(R.string.default_nick_name);
            nameEdit.setEnabled(false);
            //Avatar set to default
            avatarView.setImageResource(R.drawable.placeholder);
            //empty the list
            refreshGrid(new ArrayList<ArticleItem>(), null);
            openTab(searchType);
            return;

        }else {
            refreshLayout.setRefreshing(true);
            // Moves the spinner's start and end offsets to 0 and 100 so that it shows while
            // loading.
            refreshLayout.setProgressViewOffset(false, 0, 100);
            isRefreshing = true;
        }
        // Any searchType other than 1 asks for type 2.
        final int type = searchType == 1 ? 1 : 2;

        UserServiceInterface.sendMyInformationRequest(requestQueueCallback.getRequestQueue(), requestQueueCallback.getTag(), currentUser.getUserId(), type, pageIndex, new UserServiceInterface.UserInformationResponse() {
            @Override
            public void onSuccess(UserData userData, List<ArticleItem> articleItemList) {
                // A page of the tab left meanwhile is dropped; the open tab's request is running.
                if (searchType != selectedTab) {
                    return;
                }
                // Recorded only for the open tab, so the scroll listener asks for pageIndex + 1
                // next.
                pageId = pageIndex;
                // The stored user takes the server's nickname and avatar and is written back
                // through UserDataRepository.
                UserData user = ApplicationStates.getCurrentUser();
                if (user != null){
                    //set the user then
                    user.setNickName(userData.getNickName());
                    user.setAvatar(userData.getAvatar());
                    UserDataRepository.update(ApplicationStates.getWritableDatabase(), user);
                }

                String nickName = userData.getNickName();
                // A null or blank nickname from the server shows the default name string.
                if (nickName == null || nickName.trim().isEmpty()) nickName = getString(R.string.default_nick_name);
                nameEdit.setText(nickName);
                ApplicationStates.getImageLoader(getActivity()).displayImage(userData.getAvatar(), avatarView);
                //generate a grid
                if (pageIndex == 1){
                    finishLoading = false;
                    try {
                        refreshGrid(articleItemList, userData);
                    }catch (Exception e){
                        ApplicationStates.writeLog(e.getMessage());
                        e.printStackTrace();
                    }
                }else{
                    //now append the articles
                    if (articleItemList.size() == 0){
                        finishLoading = true;
                    }else{
                        int originalCount = folderItems.size();
                        for (ArticleItem item : articleItemList){
                            ArticleFolderItem folderItem = ArticleFolderItem.fromArticleItem(item);
                            folderItems.add(folderItem);
                        }
                        // The +1 skips the header at position 0. For example, with 10 items
                        // already shown (positions 1 to 10), 5 new items are inserted at positions
                        // 11 to 15.
                        recyclerView.getAdapter().notifyItemRangeInserted(originalCount + 1, articleItemList.size());
                    }
                }

                // Called again after the data so the tab colours and the other tab's listener
                // match searchType.
                openTab(searchType);
                isRefreshing = false;
                if (refreshLayout != null){
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(String message) {
                // Clearing the flag lets a pull or a scroll try again. pageId is unchanged, so the
                // next scroll asks for the same page.
                isRefreshing = false;
                if (refreshLayout != null){
                    refreshLayout.setRefreshing(false);
                }
                Toast.makeText(getActivity(), R.string.mine_refresh_error, Toast.LENGTH_SHORT).show();
                ApplicationStates.writeLog(message);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {

            // grantResults[0] belongs to the first permission requested, which is
            // READ_EXTERNAL_STORAGE in onCameraClicked.
            case PERMISSION_CAMERA_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //opens the avatar source menu
                    getActivity().openContextMenu(cameraImageView);
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.no_permission_storage)
                            .setTitle(R.string.app_name)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    return;
                }
                return;
            }
        }
    }



    /**
     * Uploads the first stream on a background thread through UploadFileUtil with extension png.
     * It returns the util's string, or null after an IOException or MyException. onPostExecute
     * shows a non-null result in a dialog on the main thread.
     */
    class UploadTask extends AsyncTask<InputStream, Integer, String>{

        @Override
        protected String doInBackground(InputStream... params) {
            try {
                return UploadFileUtil.uploadFile(params[0], "png", null);
            } catch (IOException | MyException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s != null){
                new AlertDialog.Builder(getActivity())
                        .setMessage(s)
                        .show();
            }
        }
    }

    /**
     * Signed-out users go to login. Otherwise storage permission is needed before the avatar
     * source menu opens. When the system says a rationale should be shown, the explanation dialog
     * comes first and its OK button makes the request.
     */
    public void onCameraClicked(View v){
        if (ApplicationStates.getCurrentUser() == null){
            launchLoginActivity();
            return;
        }
        // Only the write permission is checked here, but both read and write are requested below.
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED){
            // Should we show an explanation?
            if (FragmentCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.no_permission_storage)
                        .setTitle(R.string.app_name)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FragmentCompat.requestPermissions(MineFragment.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSION_CAMERA_REQUEST_CODE);
                            }
                        })
                        .show();
            } else {

                // No explanation needed, we can request the permission.

                FragmentCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_CAMERA_REQUEST_CODE);
            }
        }else {
            // Permission is already granted, so the menu opens on the clicked view.
            getActivity().openContextMenu(v);
        }
    }

    /**
     * When signed out it opens login. Otherwise it enables the name field, focuses it, selects its
     * text and shows the keyboard. The editor-action listener in onCreateView ends the edit and
     * disables the field again. An exception while showing the keyboard is only printed.
     */
    public void onEditButtonClicked(View v){
        if (ApplicationStates.getCurrentUser() == null){
            launchLoginActivity();
            return;
        }
        nameEdit.setEnabled(true);
        nameEdit.requestFocus();
        nameEdit.selectAll();
        try{
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Replaces the layout manager and the adapter with new ones built from items. The empty view
     * is chosen like this: null items give none; with no current user, the not-logged-in view; on
     * tab 1, the liked view; otherwise the published view. Its texts say the list is empty when
     * userData.canPost() is true, and say the account may not post when it is false or userData is
     * null.
     */
    private void refreshGrid(List<ArticleItem> items, UserData userData){
        View emptyView = null;
        if (items == null){
            items = new ArrayList<>();
        }else if (ApplicationStates.getCurrentUser() == null){
            //then we don't have current user
            emptyView = emptyNotLoginView;
        }
        else{
            emptyView = selectedTab == 1 ? emptyLikedView : emptyPublishedView;
            if (selectedTab == 2){
                //check if this account has permission
                if (userData != null && userData.canPost()){
                    ((TextView) emptyView.findViewById(R.id.fragment_mine_empty_published_title)).setText(R.string.mine_published_empty);
                    ((TextView) emptyView.findViewById(R.id.fragment_mine_empty_published_notice)).setText(R.string.mine_published_empty_notice);
                    ((TextView) emptyView.findViewById(R.id.fragment_mine_empty_published_description)).setText(R.string.mine_published_empty_content);
                }else{
                    ((TextView) emptyView.findViewById(R.id.fragment_mine_empty_published_title)).setText(R.string.mine_published_no_permission);
                    ((TextView) emptyView.findViewById(R.id.fragment_mine_empty_published_notice)).setText(R.string.mine_published_no_permission_notice);
                    ((TextView) emptyView.findViewById(R.id.fragment_mine_empty_published_description)).setText(R.string.mine_published_no_permission_content);
                }

            }
        }
        // Each ArticleItem is wrapped in an ArticleFolderItem; later pages in refreshMyInformation
        // append to this list.
        folderItems = new ArrayList<>(items.size());
        for (ArticleItem item : items){
            folderItems.add(ArticleFolderItem.fromArticleItem(item));
        }

        final GridLayoutManager manager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);

        // With items, the header at position 0 takes both columns and each article takes one. For
        // example, 3 articles give a header row, positions 1 and 2 side by side, and position 3
        // alone. With no items, every position takes both columns so the header and the empty view
        // stack.
        if (items.size() > 0){
            // header spans the full width, articles take one column each
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 ? manager.getSpanCount() : 1;
                }
            });

        }else{
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 2;
                }
            });
        }

        recyclerView.setLayoutManager(manager);


        RecyclerViewWithIconBaseAdapter.MineClickListener listener = new RecyclerViewWithIconBaseAdapter.MineClickListener() {
            @Override
            public void onArticleClicked(int position) {
                //recycle view with header
                //so position - 1
                ArticleFolderItem item = folderItems.get(position - 1);

                Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
                intent.putExtra("articleServerReference", String.valueOf(item.getItem().getArticleId()));
                startActivity(intent);


            }

            @Override
            public void onEmptyButtonClicked() {
                UserData currentUser = ApplicationStates.getCurrentUser();
                if (currentUser != null){
                    // When signed in, the empty view's button asks the host to open its tab 0;
                    // when signed out, it opens login.
                    refreshableCallback.openTab(0);
                }else{
                    launchLoginActivity();
                }
            }
        };

        // The last argument is true only on the published tab.
        RecyclerViewWithIconBaseAdapter<ArticleFolderItem> adapter = new RecyclerViewWithIconBaseAdapter<>(getActivity(), folderItems, header, emptyView, selectedTab == 2, listener);

        recyclerView.setAdapter(adapter);

    }

    /**
     * There must be a current user, since its id is read with no null check; the editor listener
     * calls this only after the edit button has checked this. On success the stored user takes the
     * new name and is saved, while the field already shows it. On error the server message is
     * appended to the dialog text and the field goes back to the stored nickname.
     */
    private void changeNickName(final String nickName){
        UserServiceInterface.sendNickNameChangeRequest(requestQueueCallback.getRequestQueue(),
                requestQueueCallback.getTag(),
                ApplicationStates.getCurrentUser().getUserId(),
                nickName,
                new EmptyResponse() {
                    @Override
                    public void onSuccess() {
                        UserData user = ApplicationStates.getCurrentUser();
                        if(user!= null){
                            user.setNickName(nickName);
                            UserDataRepository.update(ApplicationStates.getWritableDatabase(), user);
                        }

                    }

                    @Override
                    public void onError(String message) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getResources().getString(R.string.change_nick_name_error) + message)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setPositiveButton(getResources().getString(R.string.ok), null)
                                .show();
                        UserData user = ApplicationStates.getCurrentUser();
                        if(user != null){
                            nameEdit.setText(user.getNickName());
                        }
                    }
                });
    }

    @Override
    public void onRefresh() {
        if (!isRefreshing){
            refreshMyInformation(selectedTab, 1);
        }

    }
}
