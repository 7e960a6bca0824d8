/*
 * Extends RequestConfig, passing the method name and result Type straight to its constructor, and
 * adds a setter for the inherited name field.
 */
package com.rensatro.tklive.http;

import androidx.annotation.NonNull;

import com.landalin.xlib.http.request.RequestConfig;

import java.lang.reflect.Type;

public class TypedRequestParam extends RequestConfig {

    public TypedRequestParam(@NonNull String method, @NonNull Type type) {
        super(method, type);
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

}
