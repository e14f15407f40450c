/*
 * Holds process-wide static state: an in-memory log buffer, the database helper and its two
 * handles, the classify types with separate gender and hot item lists, the current user, a login
 * code, an image loader and decrypted service credentials. setDBHelper marks the application as
 * loaded, and checkToReloadApplication relaunches the launcher activity whenever that flag is
 * still false, as after a process restart that reset these statics. setClassifyTypes must run
 * before updateClassifyTypesFromServer, which adds to the list the former creates. The private
 * constructor means all access goes through the static members.
 */
package com.nortavan.paifanandroid.states;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nortavan.paifanandroid.R;
import com.nortavan.paifanandroid.data.NortaVanDbHelper;
import com.nortavan.paifanandroid.entities.ClassifyItem;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.tools.EncryptProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class ApplicationStates {
    private static StringBuilder logStringBuilder;

    private static SQLiteDatabase mWritableDatabase;
    private static SQLiteDatabase mReadableDatabase;

    private static NortaVanDbHelper mDBHelper;

    private static List<ClassifyType> classifyTypes;
    private static List<ClassifyItem> genderItems;
    private static List<ClassifyItem> hotTypeItems;

    public static ClassifyItem selectedGender;
    private static UserData mCurrentUser;

    private static String weixinCode;
    private static ImageLoader imageLoader;
    private static boolean loaded;
    private static boolean logEnabled;

    public static boolean isLogEnabled(){
        return logEnabled;
    }

    public static void setLogEnabled(boolean enabled){
        logEnabled=enabled;
    }

    /**
     * Every non-empty message goes to logcat; only when logging is enabled is it also kept in the
     * buffer that readLog returns.
     */
    public static synchronized void writeLog(String log){
        if(log==null || log.isEmpty()){
            return;
        }
        Log.d("Nortavan auto: ",log);
        if(!isLogEnabled()){
            return;
        }
        if(logStringBuilder==null){
            logStringBuilder = new StringBuilder(2048);
        }
        logStringBuilder.append(log);
        logStringBuilder.append("\n");
        // Once the buffer passes 50000 characters its oldest 10000 are dropped, e.g. 50010
        // characters shrink to 40010.
        if(logStringBuilder.length()>50000){
            logStringBuilder.delete(0,10000);
        }
    }

    public static String readLog(){
        return logStringBuilder==null?"":logStringBuilder.toString();
    }

    public static String getWeixinCode(){
        return weixinCode;
    }

    public static void setWeixinCode(String weixinCode){
        ApplicationStates.weixinCode=weixinCode;
    }

    private static boolean aliLoaded=false;

    public static boolean isAliLoaded(){
        return aliLoaded;
    }

    public static void setAliLoaded(boolean loaded) {
        aliLoaded = loaded;
    }

    public static void checkToReloadApplication(Context context){
        if(!loaded){
            // Clearing the top of the task brings back the launcher activity, whose startup path
            // is expected to call setDBHelper again.
            Intent i = context.getPackageManager().getLaunchIntentForPackage( context.getApplicationContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }
    }

    public static NortaVanDbHelper getDBHelper(){
        return mDBHelper;
    }

    private ApplicationStates(){
    }

    public static ClassifyItem getSelectedGender() {
        return selectedGender;
    }

    public static void setSelectedGender(ClassifyItem selectedGender) {
        ApplicationStates.selectedGender = selectedGender;
    }

    public static synchronized void setDBHelper(NortaVanDbHelper helper){
        // Both database handles are opened once here and shared by every caller of the getters
        // below.
        loaded = true;
        mDBHelper = helper;
        mReadableDatabase= mDBHelper.getReadableDatabase();
        mWritableDatabase= mDBHelper.getWritableDatabase();
    }

    /**
     * Lazily configures and initializes the shared image loader on first call; later calls ignore
     * the context and return the same instance. Images are cached in memory and on disk, limited
     * to 100 files and 64 MiB (1024*1024*64 = 67108864 bytes), and the placeholder drawable is
     * shown while loading, on failure and for an empty URI.
     */
    public static ImageLoader getImageLoader(Context context){
        if(imageLoader==null){
            imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            DisplayImageOptions defaultOptions=new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .showImageOnLoading(R.drawable.placeholder)
                    .showImageOnFail(R.drawable.placeholder)
                    .showImageForEmptyUri(R.drawable.placeholder)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(defaultOptions)
                    .diskCacheFileCount(100)
                    .diskCacheSize(1024*1024*64)
                    .build();
            imageLoader.init(config);
        }
        return imageLoader;
    }

    public static String getRestServiceAddress(){
        return "http://service.example";
    }

    public static SQLiteDatabase getWritableDatabase(){
        return mWritableDatabase;
    }

    public static SQLiteDatabase getReadableDatabase(){
        return mReadableDatabase;
    }

    public static List<ClassifyType> getClassifyTypes(){
        return classifyTypes;
    }

    /**
     * The query name is trimmed but stored names are compared as stored; the name must be
     * non-null. Returns null when the list is not set yet or nothing matches.
     */
    public static ClassifyType findClassifyTypeByName(String name) {
        if (classifyTypes != null) {
            for (ClassifyType type : classifyTypes) {
                if (type.getName().equals(name.trim())) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Items are matched by server reference: a match gets picture, name, ordinal and typeId copied
     * from the incoming item, otherwise the incoming item itself is appended with the type's id.
     * Unlike setClassifyTypes, the list is not re-sorted after an ordinal changes, and every
     * existing item must have a non-null server reference.
     */
    public static void updateClassifyItem(ClassifyType type, ClassifyItem item){
        if(type==null || item==null){
            return;
        }
        if(type.getItems()!=null) {
            for(ClassifyItem localItem:type.getItems()){
                if(localItem.getServerReference().equals(item.getServerReference())){
                    localItem.setPicture(item.getPicture());
                    localItem.setName(item.getName());
                    localItem.setOrdinal(item.getOrdinal());
                    localItem.setTypeId(type.getId());
                    return;
                }
            }
        }
        item.setTypeId(type.getId());
        if(type.getItems()==null) {
            type.setItems(new ArrayList<ClassifyItem>());
        }
        type.getItems().add(item);
    }

    /**
     * Types are merged by name, so classifyTypes must already be set through setClassifyTypes. A
     * new type is added as the same object, and its items are then passed back through
     * updateClassifyItem, where each item matches itself and only gains its typeId. The gender and
     * hot types replace the items of their separate lists instead.
     */
    public static void updateClassifyTypesFromServer(List<ClassifyType> types){
        for(ClassifyType type:types){
            ClassifyType local = findClassifyTypeByName(type.getName());
            if(local==null){
                // The gender and hot types are never in classifyTypes, so they always reach this
                // branch and their lists are replaced wholesale.
                if(type.getName().equals("性别")){ genderItems = type.getItems(); continue; }
                if(type.getName().equals("热门")){ hotTypeItems = type.getItems(); continue; }
                classifyTypes.add(type);
            }
            else {
                // Only the server reference and ordinal are taken from the server copy; the local
                // name and items stay, and items are merged one by one below.
                local.setServerReference(type.getServerReference());
                local.setOrdinal(type.getOrdinal());
            }
            if(type.getItems()!=null){
                for(ClassifyItem item:type.getItems()){
                    updateClassifyItem(local!=null?local:type,item);
                }
            }
        }
    }

    /**
     * Sorts each type's items in place by ascending ordinal, e.g. ordinals 3, 1, 2 become 1, 2, 3.
     * The gender and hot types are moved out into their own lists, and the remaining types form a
     * new list that replaces the previous one, so earlier merges are discarded.
     */
    public static void setClassifyTypes(List<ClassifyType> classifyTypes){
        ArrayList<ClassifyType> newTypes=new ArrayList<>();
        for(ClassifyType type:classifyTypes){
            if(type.getItems()!=null){
                Collections.sort(type.getItems(), new Comparator<ClassifyItem>() {
                    @Override
                    public int compare(ClassifyItem lhs, ClassifyItem rhs) {
                        return (lhs.getOrdinal()<rhs.getOrdinal()?-1:(lhs.getOrdinal()==rhs.getOrdinal()?0:1));
                    }
                });
            }
            // A type with a null name makes this switch throw, so every type needs a name.
            switch (type.getName()) {
                case "性别":
                    genderItems = type.getItems();
                    continue;
                case "热门":
                    hotTypeItems = type.getItems();
                    continue;
            }
            newTypes.add(type);
        }
        ApplicationStates.classifyTypes=newTypes;
    }

    public static UserData getCurrentUser() {
        return mCurrentUser;
    }

    public static void setCurrentUser(UserData currentUser) {
        ApplicationStates.mCurrentUser = currentUser;
    }

    public static void setGenderItems(List<ClassifyItem> items){
        genderItems = items;
    }

    public static List<ClassifyItem> getGenderItems() {
        return genderItems;
    }

    public static List<ClassifyItem> getHotTypeItems(){
        return hotTypeItems;
    }

    /**
     * These credential values are ciphertext until the static block below replaces them.
     */
    public static String WEIBO_APP_KEY = "cSy4DiVRHJdBS/Rw5SFhoX==";
    public static String WEIBO_APP_SECRET = "";
    public static String WEIBO_CALLBACK_URL = "http://www.sina.com";
    public static String WEIBO_SCOPE = "";

    public static String QQ_APP_ID = "V1bGzUZyToPGL0z3L9A1IA==";
    public static String QQ_SCOPE="get_simple_userinfo";

    public static String WEIXIN_APP_ID="WtVnOdwxWiVVBHlFJI4CqIgoxElcJutz";
    public static String WEIXIN_APP_SECRET ="TjZWwhwUKLKzJ3IlZ1c8vVOM+0FCeG2gkqQJotELf3pEkYXDLgxkue==";

    public static String ALI_TAOKE_PID = "dnaQtjULfEAJm6JZFyGXKQ==";

    // The service credentials above are stored DES-encrypted and decrypted on class load.
    static {
        // One key decrypts each listed field in order; if any fails, the stack trace is printed
        // and that field and those after it keep their encrypted text, while earlier ones stay
        // decrypted. Fields not listed here are used as written.
        EncryptProvider encryptor = new EncryptProvider(new SecretKeySpec("YOUR_KEY".getBytes(), "DES"));
        try {
            WEIBO_APP_KEY = encryptor.decrypt(WEIBO_APP_KEY);
            QQ_APP_ID = encryptor.decrypt(QQ_APP_ID);
            WEIXIN_APP_ID = encryptor.decrypt(WEIXIN_APP_ID);
            WEIXIN_APP_SECRET = encryptor.decrypt(WEIXIN_APP_SECRET);
            ALI_TAOKE_PID = encryptor.decrypt(ALI_TAOKE_PID);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
    }
}
