package com.ralnevan.unity.core.bridge;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A command that the game runs on one of its game objects, e.g. from C#:
 * new AndroidJavaObject("com.ralnevan.unity.core.bridge.impl.CmdWebView")
 *     .Call&lt;string&gt;("run", activity, "WebView", "create", "{\"url\":\"...\"}").
 * The game object's native counterpart (e.g. its web view) outlives the command instance.
 */
public abstract class Command
{
    protected static final CommandResult RESULT_OK = new CommandResult();
    protected static final CommandResult RESULT_ERROR = new CommandResult();
    static
    {
        RESULT_OK.retValue = "ok";
        RESULT_ERROR.retValue = "error";
    }

    private static final Map<String, Object> gameObjects = new HashMap<String, Object>();

    protected Activity activity;
    protected JSONObject params;
    protected String gameObjName;
    String action;

    public abstract CommandResult execute() throws Exception;

    /**
     * Runs the action on the UI thread, waits for it and returns its result.
     */
    public final String run(Activity activity, String gameObjName, String action, String json) throws Exception
    {
        this.activity = activity;
        this.gameObjName = gameObjName;
        this.action = action;
        this.params = new JSONObject(json);
        FutureTask<CommandResult> task = new FutureTask<CommandResult>(new Callable<CommandResult>() {
            @Override
            public CommandResult call() throws Exception
            {
                return execute();
            }
        });
        activity.runOnUiThread(task);
        try
        {
            return task.get().retValue;
        }
        catch (ExecutionException e)
        {
            throw (Exception) e.getCause();
        }
    }

    protected final boolean isCommand(String name)
    {
        return name.equals(action);
    }

    protected final boolean hasParam(String key)
    {
        return params.has(key);
    }

    protected final boolean getBoolean(String key)
    {
        return params.optBoolean(key, false);
    }

    protected final Object getGameObject()
    {
        return gameObjects.get(gameObjName);
    }

    protected final void setGameObject(Object obj)
    {
        gameObjects.put(gameObjName, obj);
    }

    protected final void removeGameObject()
    {
        gameObjects.remove(gameObjName);
    }

    /**
     * Calls the game object's method named by the event with the data as text (a map as JSON).
     */
    public void sendCallback(String event, Object data)
    {
        String msg = data instanceof Map ? new JSONObject((Map<?, ?>) data).toString() : String.valueOf(data);
        UnityPlayer.UnitySendMessage(gameObjName, event, msg);
    }
}
