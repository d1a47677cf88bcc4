/*
 * Holds a Unity GameObject name so messages can be sent to it by method name.
 */
package com.brarizo.shared;

import com.unity3d.player.UnityPlayer;

class UnityObject {
	
	private String mGameObject;
	
	public UnityObject(String objectName){
		mGameObject = objectName;
	}
	
	public void Call(String methodName, String msg){
		UnityPlayer.UnitySendMessage(mGameObject, methodName, msg);
	}
}
