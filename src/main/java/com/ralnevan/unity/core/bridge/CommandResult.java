package com.ralnevan.unity.core.bridge;

/**
 * What a command hands back to the game, as text.
 */
public class CommandResult
{
    public String retValue;
}
