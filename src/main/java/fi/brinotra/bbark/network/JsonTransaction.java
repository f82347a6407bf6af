package fi.brinotra.bbark.network;

import com.google.gson.Gson;

import fi.brinotra.bbark.util.Util;

import java.lang.reflect.Type;

public class JsonTransaction<TRequest, TResponse> extends JsonResultTransaction<TResponse> {
    public JsonTransaction(String url, TRequest request, Type clazz) {
        super(url, clazz);
        setMethod(METHOD_POST);
        Gson gson = Util.getGson();
        String s = gson.toJson(request);
        setBody("application/json", s.getBytes(Util.UTF_8));
    }
}
