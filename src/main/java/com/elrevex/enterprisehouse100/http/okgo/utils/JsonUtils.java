/*
 * Thin wrappers over one shared Gson instance for reading and writing JSON, including lists of a
 * given class.
 */
package com.elrevex.enterprisehouse100.http.okgo.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gson 的 JSON 工具
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    /**
     * 空字符串返回 null
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object src) {
        return GSON.toJson(src);
    }

    /**
     * clazz 可以是元素类（ServiceItem.class）或数组类（Foo[].class），都返回元素的 List
     */
    public static <T> List<T> fromJsonList(String json, Class<?> clazz) {
        // For an array class, the result is copied into an ArrayList so callers get a resizable
        // list; a null JSON result stays null.
        if (clazz.isArray()) {
            T[] array = GSON.fromJson(json, (Type) clazz);
            return array == null ? null : new ArrayList<>(Arrays.asList(array));
        }
        // Otherwise the type List<clazz> is built at runtime, so Gson produces elements of clazz
        // instead of generic maps.
        return GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }

    /**
     * 从流中按 type 解析，流由调用方关闭
     */
    public static <T> T parse(JsonReader reader, Type type) {
        return GSON.fromJson(reader, type);
    }
}
