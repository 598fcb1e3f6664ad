/*
 * Contract for a router connection that connects, sends one command and returns its reply, and
 * closes; sendCommand declares no checked exceptions.
 */
package com.selvomex.readyapp.sync.transport;

import com.selvomex.readyapp.error.StatusCodeException;
import com.selvomex.readyapp.sync.SyncSession;
import com.selvomex.readyapp.sync.router.command.Command;

public interface RouterClient
{
  void close();

  Command sendCommand(Command command, SyncSession.SyncTask task);

  void connect(SyncSession.SyncTask task) throws StatusCodeException, InterruptedException;
}
