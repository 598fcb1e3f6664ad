/*
 * Turns an arbitrary object into an Apache HttpEntity using the Gson instance the caller passes
 * in.
 */
package com.selvomex.readyapp.mapper;

import com.google.gson.Gson;

import java.io.IOException;

import org.apache.http.HttpEntity;

public interface EntityConverter {
    public HttpEntity toHttpEntity(Gson gson, Object content) throws IOException;
}
