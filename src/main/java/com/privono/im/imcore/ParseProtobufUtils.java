/*
 * Rewrites JSON keys in place from underscore style to camelCase, going into the elements of
 * arrays but not into the values of objects. It also renames "msgUUID" to "msgUuid" and
 * "remindUser" to "remindUserArray". convert parses the text as an object or an array, depending
 * on its first non-space character, runs the rewrite and serializes the result. Each object
 * reached gets an empty "remindUserArray" when it had no "remindUser" key.
 */
package com.privono.im.imcore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

/**
 * parse protobuf.
 */
public class ParseProtobufUtils {

    public static final  void _convert(Object obj) {

        if(obj instanceof JSONArray) {
            for(Object subObj : (JSONArray)obj) {
                _convert(subObj);
            }
        } else if(obj instanceof JSONObject) {
            String tokens[] = null;
            StringBuilder newKey = null;
            boolean remindUserArray = false;
            JSONObject jObj = (JSONObject) obj;
            Set<String> keySet = jObj.keySet();
            // The keys are copied into an array first, because the loop removes and adds keys and
            // would otherwise change the live key set while iterating it.
            String keys[] = new String[keySet.size()];
            keys = keySet.toArray(keys);
            for(String key : keys) {
                Object value = jObj.get(key);
                // "msg_type" splits into ["msg","type"] and becomes "msgType". "_id" splits into
                // ["","id"]: the empty first token is skipped and "id" becomes "Id". A trailing
                // underscore, as in "a_", yields one token, so the key is unchanged.
                tokens = key.split("_");
                if(tokens.length > 1) {
                    newKey = new StringBuilder();
                    for(int i = 0; i < tokens.length; i++) {
                        String token = tokens[i];
                        if("".equals(token)) {
                            continue;
                        }
                        if(i == 0) {
                            newKey.append(token);
                        } else {
                            char ch = token.charAt(0);
                            if(ch >= 'a' && ch <= 'z') {
                                // Subtracting 32 turns a lowercase ASCII letter into its uppercase
                                // form. Other first characters, such as digits, are kept, so
                                // "page_2" becomes "page2".
                                ch -= 'a' - 'A';

                                newKey.append(ch);
                                if(token.length() > 1) {
                                    newKey.append(token.substring(1));
                                }
                            } else {
                                newKey.append(token);
                            }
                        }
                    }

                    // If the camelCase key already exists, put overwrites its value with this one.
                    jObj.remove(key);
                    jObj.put(newKey.toString(), value);
                }

                // This check and the next one compare the original key, so they match only keys
                // that have no underscore.
                if(key.equals("msgUUID")) {
                    jObj.remove(key);
                    jObj.put("msgUuid", value);
                }

                if(key.equals("remindUser")) {
                    jObj.remove(key);
                    jObj.put("remindUserArray", value);
                    remindUserArray = true;
                }
            }

            if(!remindUserArray) {
                jObj.put("remindUserArray", new JSONArray());
            }
        }
    }

    public static String convert(String newContent) {

        JSON json;
        // Leading whitespace is ignored, and any text that does not start with "{" is parsed as an
        // array.
        if(newContent.trim().startsWith("{")) {
            json = JSONObject.parseObject(newContent);
        } else {
            json = JSONArray.parseArray(newContent);
        }

        _convert(json);
        return JSONObject.toJSONString(json);
    }

}
