package fi.brinotra.bbark.network;

import com.google.gson.Gson;

import fi.brinotra.bbark.util.Util;

import java.lang.reflect.Type;

public class JsonResultTransaction<T> extends HttpTransaction<T> {
    private Type clazz;

    public JsonResultTransaction(String url, Type clazz) {
        super(url);
        this.clazz = clazz;
    }

    @Override
    protected T processResponse(byte[] data) {
        String s = new String(data, Util.UTF_8);
        Gson gson = Util.getGson();
        return gson.fromJson(s, clazz);
    }
}
