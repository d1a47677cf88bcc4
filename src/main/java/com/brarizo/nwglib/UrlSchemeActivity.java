/*
 * Receives a custom URL scheme launch and saves the URI's scheme-specific part under
 * CUSTOM_URL_SCHEME in private preferences named after the package. It then hands over to
 * RalnevanAdActivity and closes itself.
 */
package com.brarizo.nwglib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralnevan.unity.core.RalnevanAdActivity;

public class UrlSchemeActivity extends Activity {
	
	public static String UrlSchemeArg;
	private static Activity mThisActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = this.getApplicationContext();
	    SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("CUSTOM_URL_SCHEME", getIntent().getData().getSchemeSpecificPart());//ここにパラメータを入れる
	    editor.commit();

		mThisActivity = this;
		mMoveActivityHandler.sendEmptyMessageDelayed(0, 5);
	}

	  @Override
	  public void onBackPressed() {
		  //戻るボタン無効化
	  }
	  
	  
	  /**
	   * Works through the static mThisActivity, and clearing it after the first switch makes any
	   * further message a no-op.
	   */
	  private static Handler mMoveActivityHandler = new Handler(){
		    
		  @Override
		    public void handleMessage(Message msg) {                
		        if(null != mThisActivity){
		        	Intent intent = new Intent(mThisActivity.getApplication(), RalnevanAdActivity.class);
		        	mThisActivity.startActivity(intent);
		        	mThisActivity.finish();
		        	mThisActivity = null;
		        }
	     }
	  };

}
