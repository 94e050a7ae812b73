/*
 * Loads a type-code table from the typecode.txt asset with a SAX parser and TypeCodeHandler, and
 * turns content-type strings into integer codes. The parse runs once per constructed instance, and
 * getInstance keeps one instance. Any parse or read failure is logged and leaves the map empty,
 * and then every lookup returns 0.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.content.Context;

import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.TypeCodeHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class TypeCodeManager {
    private String tag = "TypeCodeJson";
    private static TypeCodeManager instance = null;
    private HashMap<String, Object> typeCodeMap = new HashMap<>();
    /**
     * The constructor is public, so direct construction parses the asset again, separate from the
     * shared instance.
     */
    public TypeCodeManager(Context context) {
            /*
            * 1.创建SAXParserFactory
            * 2.创建SAXParser
            * 3.准备好xml文档的流
            * 4.编写DefaultHandler的子类
            * */
        SAXParserFactory factory = SAXParserFactory.newInstance();   //创建工厂
        try {
            SAXParser parser = factory.newSAXParser();    //创建解析器
            //创建解析的助手类；
            TypeCodeHandler handler = new TypeCodeHandler();
            parser.parse(context.getAssets().open("typecode.txt"), handler);
           // The field initializer's empty map stays in place if parsing throws before this
           // assignment.
           typeCodeMap = handler.getTypeCodeMap();
            Logger.logError(tag, "typeCodeMap " +  typeCodeMap.size());
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            Logger.logError(tag, "ParserConfigurationException " +  e.getMessage());
        } catch (SAXException e) {
            e.printStackTrace();
            Logger.logError(tag, "SAXException " +  e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError(tag, "IOException " +  e.getMessage());
        }

    }

    public static TypeCodeManager getInstance(Context context) {
        if (instance == null){
            instance = new TypeCodeManager(context);
        }
        return instance;
    }



    /**
     * A null or empty input and the exact input "0" return 0. One leading zero is stripped, so
     * "0123" looks up "123" while "00123" looks up "0123". A key with no match returns 0. A
     * matched value that is not numeric makes Integer.valueOf throw NumberFormatException to the
     * caller.
     */
    public int getTypeCode(String contentType) {
        int typeCode = 0;
        Logger.logError(tag, "getTypeCode " +  contentType);
        if(CommonUtils2.isNullOrEmpty(contentType)){
            return  typeCode;
        }
        if("0".equals(contentType)) return 0;
        if(contentType.startsWith("0")){
            contentType = contentType.substring(1);
        }
        Logger.logError(tag, "getTypeCode1 " +  contentType);
        if(typeCodeMap.size() > 0){
            // The loop is a linear scan that returns on the first exact key match, the same result
            // as a direct get on the key.
            for (Map.Entry<String, Object> entry : typeCodeMap.entrySet()) {
                if (contentType.equals(entry.getKey())) {
                    Logger.logError(tag, "getTypeCode2 " +  entry.getValue());
                    typeCode = Integer.valueOf(entry.getValue().toString());
                    return typeCode;
                }
            }
        }
        return 0;
    }


}
