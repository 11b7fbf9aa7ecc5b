/*
 * Supplies Retrofit converters. Every response body, whatever its declared type, is read as text
 * and parsed by fastjson into that type, and only File request parameters get a request converter.
 */
package com.renrevex.app.http;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads response bodies with fastjson, into a JSONObject or any other declared type. A File part
 * is sent as the file's bytes.
 */
public class JSONConverterFactory extends Converter.Factory {
    public static JSONConverterFactory create() {
        return new JSONConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                try {
                    // The body is read fully as a string first and is closed in finally, even if
                    // parsing throws.
                    return JSON.parseObject(value.string(), type);
                } finally {
                    value.close();
                }
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Returning null tells Retrofit to try the next factory for any type other than File.
        if (type != File.class) return null;
        return new Converter<File, RequestBody>() {
            @Override
            public RequestBody convert(File value) {
                // Sent with the generic binary media type, whatever the file holds.
                return RequestBody.create(MediaType.parse("application/octet-stream"), value);
            }
        };
    }
}
