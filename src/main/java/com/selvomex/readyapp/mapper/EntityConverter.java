package com.selvomex.readyapp.mapper;

import f.a.c.f_2;

import org.apache.http.HttpEntity;

public interface EntityConverter {
    /**
     * The gson instance is passed in, so the caller decides the serialization settings.
     */
    public HttpEntity toHttpEntity(f_2 gson, Object content);
}
