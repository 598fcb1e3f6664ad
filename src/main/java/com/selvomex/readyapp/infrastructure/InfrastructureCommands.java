package com.selvomex.readyapp.infrastructure;

import java.util.ArrayList;

/**
 * Parallel lists: arguments entry i belongs to commands entry i, and a null entry means no
 * argument.
 */
public class InfrastructureCommands
{
	/// <summary>
	/// The string resource specifying the type of operation the commands are executing
	/// </summary>
	public int operation;

	/// <summary>
	/// The command strings to execute
	/// </summary>
	public ArrayList<String> commands;

	/// <summary>
	/// Arguments for the commands
	/// </summary>
	public ArrayList<String> arguments;
}
