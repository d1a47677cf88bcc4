package com.ralnevan.unity.core.bridge;

/**
 * Thrown for an action that the command does not know.
 */
public class CommandException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CommandException(Command command)
    {
        super("Unknown action " + command.action + " for " + command.gameObjName);
    }
}
