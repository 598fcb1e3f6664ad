/*
 * Declares request execution against a path relative to the client, either with an entity body or
 * without one, and a close call.
 */
package com.selvomex.readyapp.mapper;

import com.selvomex.readyapp.sync.SyncSession.SyncTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Generic http client interface.
 */
public interface HttpClientInterface {

	/**
	 * Both execute variants take the SyncTask that the request runs under.
	 */
	HttpResponse execute(String relativePath, HttpEntity data, Header[] headers, SyncTask syncTask);

	HttpResponse executeWithoutBody(String relativePath, Header[] headers, SyncTask syncTask);

	void close();

}
