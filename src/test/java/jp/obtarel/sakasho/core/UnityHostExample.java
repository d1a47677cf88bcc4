package jp.obtarel.sakasho.core;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import gameserver.GameServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start. Unity is the host and is not available here, so this does Unity's part and no more
 * (Robolectric is the Android host): it starts the game server stand-in, sets the settings,
 * launches UnityPlayerActivity, initializes the SDK, makes the calls named in the calls file
 * (system property "calls", default calls.txt; one a line: class, method, JSON array of arguments,
 * as Unity's CallStatic, or Call on a new AndroidJavaObject, would), runs the main looper until
 * their answers come and prints every UnitySendMessage. Run it with ./start [calls file].
 *
 * Tests reuse the start path: start(settings), call(...), await(callbackId), server.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    static final String GAME_ID = "1";
    static final String GAME_KEY = "unity-host-example-key";

    /** The settings that have defaults; start resets them, and the start takes them from its command line. */
    private static final String[] SETTINGS = {"sakasho.debug", "sakasho.ralnevan", "sakasho.unity", "sakasho.buildId"};

    static GameServer server;

    @Test
    public void run() throws Exception {
        List<String> settings = new ArrayList<String>();
        for (String name : SETTINGS) {
            if (System.getProperty(name) != null) {
                settings.add(name + "=" + System.getProperty(name));
            }
        }
        start(settings.toArray(new String[0]));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] parts = line.trim().split("\\s+", 3);
            JSONArray json = new JSONArray(parts.length > 2 ? parts[2] : "[]");
            Object[] args = new Object[json.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = json.get(i);
            }
            Object result = call(parts[0], parts[1], args);
            System.out.println("> " + parts[1] + " " + json + " returned " + result);
            // An int entry with a positive callback id as its first argument answers that id.
            if (result instanceof Integer && args.length > 0 && args[0] instanceof Integer && (Integer) args[0] > 0) {
                await((Integer) args[0]);
            }
        }
    }

    /**
     * (Re)starts the game server stand-in, sets the settings (the defaults, then each "key=value"
     * given) and initializes the SDK in a new UnityPlayerActivity, as the Unity game does.
     */
    static void start(String... settings) {
        if (server != null) {
            server.stop();
        }
        try {
            server = GameServer.start(GAME_KEY);
        } catch (Exception e) {
            throw new IllegalStateException("game server stand-in", e);
        }
        for (String name : SETTINGS) {
            System.clearProperty(name);
        }
        System.setProperty("sakasho.apiBaseUrl", server.baseUrl());
        System.setProperty("sakasho.sssBaseUrl", server.baseUrl());
        System.setProperty("sakasho.trustStore", server.trustStorePath());
        for (String setting : settings) {
            String[] pair = setting.split("=", 2);
            System.setProperty(pair[0], pair[1]);
        }
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        DeviceStore.install(activity.getApplication());
        assertTrue("sakashoSystemInitialize", PlatformBridge.sakashoSystemInitialize(activity, "Unity", "2.1", 0, GAME_ID, GAME_KEY));
    }

    /**
     * Calls a method as Unity's CallStatic does: found by name and argument count in the class or
     * its superclasses, reached even when not public, with JSON numbers, strings and booleans
     * converted to its parameter types and the game's activity for an Activity parameter. A method
     * that is not static is called, as AndroidJavaObject's Call is, on a new object made with the
     * class's no-argument constructor.
     */
    static Object call(String className, String method, Object... args) {
        try {
            Class<?> target = Class.forName(className);
            for (Class<?> c = target; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                        Class<?>[] types = m.getParameterTypes();
                        Object[] values = new Object[args.length];
                        for (int i = 0; i < args.length; i++) {
                            values[i] = convert(args[i], types[i]);
                        }
                        m.setAccessible(true);
                        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target.getDeclaredConstructor().newInstance(), values);
                    }
                }
            }
            throw new NoSuchMethodException(className + "." + method + " with " + args.length + " arguments");
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (Activity.class.isAssignableFrom(type)) {
            return UnityPlayer.currentActivity;
        }
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        Number number = value instanceof Number ? (Number) value : new BigDecimal(value.toString());
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        return value;
    }

    /**
     * Runs the main looper until the answer for callbackId reaches UnityPlayer.UnitySendMessage,
     * and returns that message ("Sakasho OnSuccess id:..." or "Sakasho OnFailure id:..."), taking it
     * off UnityPlayer.messages. Fails after 20 s.
     */
    static String await(int callbackId) {
        String success = "Sakasho OnSuccess " + callbackId + ":";
        String failure = "Sakasho OnFailure " + callbackId + ":";
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages) {
                for (Iterator<String> it = UnityPlayer.messages.iterator(); it.hasNext(); ) {
                    String line = it.next();
                    if (line.startsWith(success) || line.startsWith(failure)) {
                        it.remove();
                        return line;
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("no answer for callback " + callbackId + " in 20 s");
        return null;
    }
}
