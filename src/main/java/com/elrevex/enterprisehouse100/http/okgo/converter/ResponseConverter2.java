/*
 * Turns an OkHttp response into a typed value, picking the parse path from the target type. That
 * type is a Class given to the constructor, a Type given to the constructor, or the first generic
 * argument of the subclass's direct superclass. convertResponse resolves the type once and caches
 * it in the type field, then sends the response to convertClass, convertParameterized or
 * convertType. The JSON-bound paths read the body through a Gson JsonReader with JsonUtils and
 * close the response in a finally block. For ResultResponse targets they then check the HTTP
 * status and the body's business code, and throw MyResponseException when either is not the
 * success value.
 */
package com.elrevex.enterprisehouse100.http.okgo.converter;

import com.google.gson.stream.JsonReader;
import com.elrevex.enterprisehouse100.app.ApiCodes;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.SimpleResponse;
import com.elrevex.enterprisehouse100.http.okgo.exception.MyResponseException;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseConverter2<T> implements Converter2<T> {


    /**
     * Set only by the Class constructor, and used in preference to type resolution while type is
     * still null.
     */
    private Class<T> clazz;
    /**
     * Target type; if null on the first convertResponse it is filled from the generic superclass,
     * and later calls reuse it.
     */
    private Type type;




    /**
     * With no argument, convertResponse casts the generic superclass to ParameterizedType, so this
     * constructor requires a subclass that names T, such as an anonymous new
     * ResponseConverter2<ResultResponse<Foo>>(){}.
     */
    public ResponseConverter2() {
    }

    public ResponseConverter2(Type type) {

        this.type = type;
    }

    public ResponseConverter2(Class<T> clazz) {

        this.clazz = clazz;
    }

    @Override
    public T convertResponse(Response response) throws Throwable {

        if (null == type) {
            if (null != clazz) { //如果当前clazz不为空就解析当前clazz
                return convertClass(response, clazz);
            }
            // Example: for new ResponseConverter2<ResultResponse<List<Foo>>>(){} the superclass is
            // ResponseConverter2<ResultResponse<List<Foo>>>, so type becomes
            // ResultResponse<List<Foo>> and the parameterized path runs.
            Type superClass = getClass().getGenericSuperclass();
            // 取直接超类的第一个泛型参数作为解析类型
            type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
        }


        if (type instanceof ParameterizedType) { //这个当前对象是个泛型
            return convertParameterized(response, (ParameterizedType) type);
        } else if (type instanceof Class) {
            return convertClass(response, (Class<?>) type);
        } else {
            // Type kinds that are neither Class nor ParameterizedType, such as generic array
            // types, go to convertType.
            return convertType(response, type);
        }

    }

    // 按 Class 解析响应体
    private T convertClass(Response response, Class<?> rawType) throws Exception {
        if (null == rawType) return null;

        T t = null;

        ResponseBody body = response.body();
        if (body == null) return null;


        JsonReader jsonReader = new JsonReader(body.charStream());
        // String, JSONObject and JSONArray targets take the whole body text through string() and
        // skip the business-code check.
        if (rawType == String.class) {  // 如果解析的是一个string
            t = (T) body.string();
        } else if (rawType == JSONObject.class) { //如果解析的是Json
            t = (T) new JSONObject(body.string());
        } else if (rawType == JSONArray.class) {
            t = (T) new JSONArray(body.string());
        } else {

            Object parse;
            try {
                // Any other class is bound by JsonUtils, and the response is closed even if
                // parsing throws.
                parse = JsonUtils.parse(jsonReader, rawType);
            } finally {
                response.close();   // 最后别忘了关闭流
            }
            t = (T) parse;

            // Only a ResultResponse result is checked; any other parsed object is returned
            // whatever the HTTP status.
            t = checkResult(response, t);


        }
        return t;
    }

    /**
     * Same as the JSON branch of convertClass, but for a Type that is not a Class.
     */
    private T convertType(Response response, Type rawType) throws Exception {
        if (null == rawType) return null;

        T t = null;

        ResponseBody body = response.body();
        if (body == null) return null;

        JsonReader jsonReader = new JsonReader(body.charStream());


        Object parse;
        try {
            parse = JsonUtils.parse(jsonReader, rawType);
        } finally {
            response.close();   // 最后别忘了关闭流
        }
        t = (T) parse;

        t = checkResult(response, t);


        return t;
    }

    /**
     * The HTTP status is tested first, so a non-200 reply throws with the HTTP code and the body's
     * message even when the business code is success. With status 200, any code other than
     * ApiCodes.SUCCESS throws with that code. Values that are not ResultResponse pass through
     * unchanged.
     */
    private T checkResult(Response response, T msg) throws Exception {
        if (msg instanceof ResultResponse) {
            if (response.code() != 200) {
                throw new MyResponseException(response.code(), ((ResultResponse) msg).message);
            }

            int code = ((ResultResponse) msg).code;
            if (code != ApiCodes.SUCCESS) {
                throw new MyResponseException(code, ((ResultResponse) msg).message);
            }
        }
        return msg;
    }

    /**
     * 解析参数化的type
     */
    private T convertParameterized(Response response, ParameterizedType type) throws Exception {
        if (null == type) return null;

        T t = null;


        ResponseBody body = response.body();
        if (null == body) return null;
        JsonReader jsonReader = new JsonReader(body.charStream());

        Type rawType = type.getRawType(); //原始类型
        // Only the first type argument is read; for ResultResponse<List<Foo>> it is List<Foo>, and
        // a Void argument selects the SimpleResponse branch.
        Type typeArgument = type.getActualTypeArguments()[0];   //参数类型

        if (ResultResponse.class == rawType) { //你请求返回的类型是ResultResponse
            // 你要解析的内容里面 不包含任何的实质性的数据 也就是说没有data
            if (typeArgument == Void.class) {
                SimpleResponse simpleResponse;
                try {
                    // A body with no data is read as SimpleResponse and only later turned into a
                    // ResultResponse.
                    simpleResponse = (SimpleResponse) JsonUtils.parse(jsonReader, SimpleResponse.class);
                } finally {
                    response.close();
                }

                // Parsing happens before this status check, so a non-200 reply whose body cannot
                // be parsed surfaces the parse exception instead.
                if (response.code() != 200) {
                    // For status failures the message comes from getErrorMessage for the HTTP
                    // code, not from the body.
                    throw new MyResponseException(response.code(), MyResponseException.getErrorMessage(response.code()));
                }

                int code = simpleResponse.code;
                if (code != ApiCodes.SUCCESS) {
                    throw new MyResponseException(code, simpleResponse.message);
                }


                t = (T) simpleResponse.toResultResponse();
            } else {
                ResultResponse<T> tResultResponse;
                try {
                    tResultResponse = (ResultResponse<T>) JsonUtils.parse(jsonReader, type); // 转换为resultResponse，里面的code等字段是有值的。
                } finally {
                    response.close();
                }
                // Assigned before the checks; a failing check throws, so t is returned only on
                // success.
                t = (T) tResultResponse;

                // 检查响应码是否是200
                if (response.code() != 200) {
                    throw new MyResponseException(response.code(), MyResponseException.getErrorMessage(response.code()));
                }
                int code = tResultResponse.code;


                // A non-empty error field wins over message; e.g. error "" and message "x" gives
                // "x".
                String message = StringUtils.isNotEmpty(tResultResponse.error) ? tResultResponse.error : tResultResponse.message;

                if (code != ApiCodes.SUCCESS) {
                    throw new MyResponseException(code, message);
                }
            }
        } else {  //如果你这个请求类型不是ResultResponse
            try {
                // Other parameterized types, such as List<Foo>, are parsed whole and checked only
                // for HTTP status 200.
                t = (T) JsonUtils.parse(jsonReader, type);
            } finally {
                response.close();
            }

            if (response.code() != 200) {
                throw new MyResponseException(response.code(), MyResponseException.getErrorMessage(response.code()));
            }
        }


        return t;
    }
}
