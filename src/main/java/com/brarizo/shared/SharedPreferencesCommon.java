/*
 * Stores strings for Unity in the default SharedPreferences, with both key and value
 * AES-encrypted, Base64-encoded and URL-encoded. Each call runs its work on the UI thread and
 * returns at once. Load and LoadKeys deliver results by sending a Unity message to the object set
 * in Init, so Init must run before them. Lookups work because EncodeValue gives the same output
 * for the same input each time, so Load rebuilds the stored key from the plain one.
 */
package com.brarizo.shared;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import net.iharder.Base64;

public class SharedPreferencesCommon {
	
	private static UnityObject mUnityObject;
	
	public static void Init(String objectName){
		mUnityObject = new UnityObject(objectName);
	}
	
	private static final String CONVERT_KEY = "ASiQ7aT6kEMPCfdmWx2Kqg==";
	
	public static void Save(String key, String value) {
		
		final Activity activity = UnityPlayer.currentActivity;
		final Runnable runnable = new Runnable() {
            public void run() {
        		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        		SharedPreferences.Editor editor = pref.edit();
        		String encodeKey = EncodeValue(key);
        		String encodeValue = EncodeValue(value);
        		
        		editor.putString(encodeKey, encodeValue);
        		editor.commit();
	        }
		};
		activity.runOnUiThread(runnable);
	}
	
	
	public static void Load(final String methodName, final String key) {

		final Activity activity = UnityPlayer.currentActivity;
		final Runnable runnable = new Runnable() {
            public void run() {
        		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        		String encodeKey = EncodeValue(key);
        		String value = pref.getString(encodeKey, "");
        		
        		// A missing key yields the default "", which is sent to Unity as is, without
        		// decrypting.
        		if(value == null || value.length() == 0)
        		{
        			mUnityObject.Call(methodName, value);
        			return;
        		}
        		else
        		{
        			value = DecodeValue(value);
        			mUnityObject.Call(methodName, value);
        		}
	        }
		};
		activity.runOnUiThread(runnable);

	}
	

	public static void LoadKeys(final String methodName) {
		final Activity activity = UnityPlayer.currentActivity;
		final Runnable runnable = new Runnable() {
            public void run() {
        		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        		Map<String,?> data = pref.getAll();
        		// Keys follow the map's own order, and with no entries the output is an empty
        		// string.
        		String[] key = data.keySet().toArray(new String[data.size()]);
        		
        		String output = "";
        		
        		for(int i = 0 ; i < key.length ; ++i){
        			if(output.length() != 0){
        				output += ",";
        			}
        			// Each stored key is decrypted back to plain text, and one that fails to
        			// decrypt adds an empty item; for example, keys a and b give "a,b".
        			output += DecodeValue(key[i]);
        		}
        		
        		mUnityObject.Call(methodName, output);
	        }
		};
		activity.runOnUiThread(runnable);
	}
	
	private static String EncodeValue(String data) {
		
		String ret = "";
		  
		try {
			
			java.security.Key sKey;  
            
            sKey = CryptAes.converKey(CONVERT_KEY);   //base64Key文字列保存してるとき
            
			byte[] aesData = CryptAes.encode(data.getBytes(), sKey);
			String base64Data = Base64.encodeBytes(aesData);
			
			// URL encoding turns Base64 characters such as +, / and = into %2B, %2F and %3D.
			ret = URLEncoder.encode(base64Data);
		} catch (Exception e) {
			// Any failure is printed and leaves the result as an empty string.
			e.printStackTrace();
		}
        
        return ret;
	}
	
	private static String DecodeValue(String data) {
		String ret = "";
		  
		try {
			data = URLDecoder.decode(data);
			
			byte[] base64Data = Base64.decode(data);
			java.security.Key skey;  
            
            skey = CryptAes.converKey(CONVERT_KEY);   //base64Key文字列保存してるとき
			// The explicit transformation must match the one the plain "AES" cipher in
			// CryptAes.encode uses, or decryption throws and "" is returned.
			byte[] decodeData = CryptAes.decode(base64Data, skey, "AES/ECB/PKCS5Padding");//暗号化を解除
			ret = new String(decodeData);
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
        
        return ret;
	}
  
}
