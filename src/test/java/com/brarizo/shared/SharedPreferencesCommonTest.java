/*
 * Runs SharedPreferencesCommon end to end. After Init names the game object, Load and LoadKeys
 * answer through UnityPlayer messages of the form object, method, value. The one entry stored in
 * the default preferences must show neither the key nor the value in plain form.
 */
package com.brarizo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesCommonTest {

	@Test
	public void saveThenLoadAndLoadKeysThroughTheGameObject() {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Clears any earlier messages so the list compared below holds only this test's answers.
		UnityPlayer.messages.clear();

		SharedPreferencesCommon.Init("Prefs");
		SharedPreferencesCommon.Save("name", "Alice");
		SharedPreferencesCommon.Load("OnLoad", "name");
		SharedPreferencesCommon.LoadKeys("OnKeys");

		assertEquals(Arrays.asList("Prefs OnLoad Alice", "Prefs OnKeys name"), UnityPlayer.messages);
		Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(activity).getAll();
		assertEquals(1, stored.size());
		Map.Entry<String, ?> entry = stored.entrySet().iterator().next();
		assertFalse(entry.getKey().isEmpty() || entry.getKey().contains("name"));
		assertFalse(entry.getValue().toString().isEmpty() || entry.getValue().toString().contains("Alice"));
	}
}
