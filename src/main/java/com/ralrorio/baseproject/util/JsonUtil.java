/*
 * Reads values from org.json objects by dotted paths such as "a.b.c", and converts between flat
 * Maps and JSON text. Every method catches its own exceptions, prints the stack trace, and falls
 * back to null, the given default, or an empty or partial result.
 */
package com.ralrorio.baseproject.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsonUtil {

    /**
     * Descends one key per segment while the value is a JSONObject and returns the first
     * non-object value even if segments remain: with {"a":{"b":5}}, "a.b" gives 5 and "a" gives
     * the inner object; a missing key makes get throw, so the result is null.
     */
    public static Object get(JSONObject json, String path){
        try {
            String[] composed = path.split("\\.");
            for (String s : composed) {
                Object o = json.get(s);
                if (o instanceof JSONObject) {
                    json = (JSONObject) o;
                } else {
                    return o;
                }
            }
            return json;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static Double optDouble(JSONObject json, String path,Double defValue){
        try{
            String[] composed = path.split("\\.");
            // All segments except the last must be JSONObjects; a missing key or a failed cast
            // lands in the catch and yields defValue.
            for (int i = 0; i < composed.length -1; i++) {
               json = (JSONObject) json.get(composed[i]);
            }
            return json.optDouble(composed[composed.length -1],defValue);
        }catch (Exception e){
            e.printStackTrace();
        }
        return defValue;
    }

    public static String optString(JSONObject json, String path,String defValue){
        try {
            String[] composed = path.split("\\.");
            for (int i = 0; i < composed.length - 1; i++) {
                json = (JSONObject) json.get(composed[i]);
            }
            // If the last key is absent, defValue is returned instead of an exception being
            // thrown.
            if(json.has(composed[composed.length - 1]))
                return json.getString(composed[composed.length - 1]);
        }catch (final Exception e){
            e.printStackTrace();
        }
        return defValue;
    }

    public static String getAsJson(Map<String,Object> map){
        JSONObject json = new JSONObject();
        try {
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                System.out.println(pair.getKey() + " = " + pair.getValue());
                Object val = pair.getValue();
                // Only String, Boolean and Number values are copied; nested maps, lists and null
                // values are left out of the JSON.
                if(val instanceof String || val instanceof Boolean || val instanceof Number){
                    json.put((String) pair.getKey(),val);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return json.toString();
    }

    public static Map<String,Object> getAsMap(String json){
       Map<String,Object> map =  new HashMap<>();
       try{
           // Only the top level is copied; nested objects and arrays stay as JSONObject and
           // JSONArray values, and unparsable text gives an empty map.
           JSONObject j = new JSONObject(json);
           Iterator<String> it = j.keys();
           while(it.hasNext()){
               String k = it.next();
               map.put(k,j.get(k));
           }
       }catch (Exception e){
           e.printStackTrace();
       }
       return map;
    }
}
