/*
 * Startup screen that fills the shared ApplicationStates and, after a fixed delay, hands over to
 * MainActivity. Initialisation runs in order: asynchronous Alibaba SDK setup if not yet loaded,
 * the database helper, the classify types with their items, any cached login user, then the image
 * loader. The database helper must be set before the type and user lookups, since both read
 * databases through ApplicationStates. When the database has no types, they are seeded from
 * string-array resources and their new database ids are used.
 */
package com.nortavan.paifanandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.nortavan.paifanandroid.data.NortaVanDbHelper;
import com.nortavan.paifanandroid.data.repositories.ClassifyItemRepository;
import com.nortavan.paifanandroid.data.repositories.ClassifyTypeRepository;
import com.nortavan.paifanandroid.data.repositories.UserDataRepository;
import com.nortavan.paifanandroid.entities.ClassifyItem;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.states.ApplicationStates;

import java.util.ArrayList;
import java.util.HashMap;

public class SplashActivity extends Activity{
	private final int MINIMUM_SPLASH_INTERVAL = 1000;

	private void loadTypes(){
		// A null or empty result means the tables are unseeded, so the resource data is inserted
		// and published instead.
		ArrayList<ClassifyType> types = ClassifyTypeRepository.getAllTypes(ApplicationStates.getReadableDatabase());
		if(types == null || types.size() == 0){
			readDataFromXml();
			return;
		}
		else{
			for(ClassifyType type : types){
				// Attaches each type's items by querying with its database id.
				type.setItems(ClassifyItemRepository.getByTypeId(ApplicationStates.getReadableDatabase(), type.getId()));
			}
		}
		ApplicationStates.setClassifyTypes(types);
	}
	private void initializeApplication(){
		if(!ApplicationStates.isAliLoaded()){
			try{
				TradeConfigs.defaultItemDetailWebViewType = "taobaoNative"; // use taobao local detail page
				TradeConfigs.defaultTaokePid = ApplicationStates.ALI_TAOKE_PID;
				// Initialisation finishes in the background; the loaded flag is set only on
				// success, so a failure lets a later launch retry.
				AlibabaSDK.asyncInit(this, new InitResultCallback() {
					@Override
					public void onSuccess() {
						ApplicationStates.setAliLoaded(true);
					}
					@Override
					public void onFailure(int code, String msg) {
						ApplicationStates.setAliLoaded(false);
						Toast.makeText(SplashActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}catch(Exception e){
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		// Must precede loadTypes and the user lookup, which both use the databases it provides.
		ApplicationStates.setDBHelper(new NortaVanDbHelper(this));
		loadTypes();
		
		// get cached user
		UserData user = UserDataRepository.getLoginUser(ApplicationStates.getReadableDatabase());
		if(user != null){
			ApplicationStates.setCurrentUser(user);
		}
		
		// image loader
		ApplicationStates.getImageLoader(this);
	}
	private void readDataFromXml(){
		// Maps each type's id from the resource string to the id the database assigns, so items
		// can point at stored types.
		HashMap<Integer, Integer> idMapping = new HashMap<Integer, Integer>();
		String[] typesString = getResources().getStringArray(R.array.classifyTypes);
		ArrayList<ClassifyType> types = new ArrayList<ClassifyType>();
		for(String s : typesString){
			String[] splitStrings = s.split(",");
			// Fields split on commas: 0 is the resource id, 1 an integer passed last to the
			// constructor, 2 to 4 strings, so each line needs at least five fields.
			ClassifyType type = new ClassifyType(Integer.parseInt(splitStrings[0]), splitStrings[2], splitStrings[3],splitStrings[4], Integer.parseInt(splitStrings[1]));
			int dbId = ClassifyTypeRepository.insert(ApplicationStates.getWritableDatabase(), type);
			idMapping.put(type.getId(), dbId);
			type.setId(dbId);
			type.setItems(new ArrayList<ClassifyItem>());
			types.add(type);
		}
		String[] itemsString = getResources().getStringArray(R.array.classifyItems);
		for(String s : itemsString){
			String[] splitStrings = s.split(",");
			// Field 0 is a resource type id translated through idMapping; field 1 is an integer,
			// field 2 a string, and the empty string fills the third argument.
			ClassifyItem item = new ClassifyItem(idMapping.get(Integer.parseInt(splitStrings[0])), splitStrings[2], "", Integer.parseInt(splitStrings[1]));
			item.setId((int)ClassifyItemRepository.insert(ApplicationStates.getWritableDatabase(), item));
			// Linear search attaching the item to the type whose new id matches; an item with no
			// match is stored but not attached.
			for(ClassifyType type : types){
				if(type.getId() == item.getTypeId()){
					type.getItems().add(item);
					break;
				}
			}
		}
		
		// set to application states
		ApplicationStates.setClassifyTypes(types);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_splash);
		
		// initialize application;
		this.initializeApplication();
		
		// start main activity
		long sleepPeriod = 1500;
		// After 1.5 seconds main starts and the splash finishes, so back does not return to it.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
				SplashActivity.this.startActivity(mainIntent);
				SplashActivity.this.finish();
			}
		}, sleepPeriod);
	}
}
