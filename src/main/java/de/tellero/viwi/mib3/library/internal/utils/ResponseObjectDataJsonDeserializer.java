/*
 * Jackson deserializer that always produces a String array: a JSON array gives one entry per
 * element, and any other value gives a one-element array. Each entry is the node's toString form,
 * which is JSON text, so strings keep their quotes; e.g. ["a",1] gives "\"a\"" and "1".
 */
package de.tellero.viwi.mib3.library.internal.utils;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

public class ResponseObjectDataJsonDeserializer extends JsonDeserializer<String[]> {

    @Override
    public String[] deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        ObjectCodec oc = p.getCodec();
        TreeNode root = oc.readTree(p);
        if (root.isArray()){
            String[] output = new String[root.size()];
            for (int i = 0; i< root.size();i++){
                output[i] = root.get(i).toString();
            }
            return output;
        }else {
            return new String[]{root.toString()};
        }
    }
}
