/*
 * Converts Retrofit bodies in two directions. fromBody decodes a response stream as JSON into the
 * requested type. toBody turns a params object into JSON, reads that back as a string map, and
 * emits a UTF-8 form body. Both directions share the single Gson given at construction.
 */
package com.oblelio.android.api;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Map;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Reads responses as JSON but writes request bodies as a form: URL-encoded key=value pairs joined
 * by &. For example, a params object whose JSON is {"a":"1","b":"x y"} is sent as a=1&b=x%20y.
 */
public class KeyValuePairConverter implements Converter {
    private final Gson gson;

    public KeyValuePairConverter(Gson gson) {
        this.gson = gson;
    }

    @Override public Object fromBody(TypedInput body, Type type) throws ConversionException {
        // Uses the charset named in the response's MIME type so the reader decodes the bytes as
        // the server encoded them.
        String charset = MimeUtil.parseCharset(body.mimeType());
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(body.in(), charset);
            return gson.fromJson(isr, type);
        } catch (IOException e) {
            // Both read failures and malformed JSON are rethrown as ConversionException, so
            // callers handle one failure type.
            throw new ConversionException(e);
        } catch (JsonParseException e) {
            throw new ConversionException(e);
        } finally {
            // The reader stays null if its construction throws. Close failures are ignored so they
            // cannot replace the result or the original error.
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override public TypedOutput toBody(Object object) {
        String json = gson.toJson(object);
        // The JSON round trip turns the object's fields into string entries, so it suits flat
        // params objects.
        Type mapType = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> params = gson.fromJson(json, mapType);
        StringBuffer stringBuffer = new StringBuffer();
        String data = "";
        // Guards substring(1), which would throw on an empty buffer; a null or empty map yields an
        // empty body.
        if (params != null && params.size() > 0) {
            for (String param : params.keySet()) {
                // Every pair gets a leading &, and the first one is cut afterwards: "&a=1&b=2"
                // becomes "a=1&b=2".
                stringBuffer.append("&").append(Uri.encode(param)).append("=").append(Uri.encode(params.get(param)));
            }
            data = stringBuffer.substring(1);
        }
        return new TypedByteArray("application/x-www-form-urlencoded; charset=UTF-8", data.getBytes(Charset.forName("UTF-8")));
    }
}
