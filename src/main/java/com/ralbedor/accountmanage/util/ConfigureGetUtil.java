/*
 * Reads single values from the classpath resource /assets/product_info.properties through one
 * lazily created shared instance; callers get it from getNetConfigProperties, then call
 * getProperty.
 */
package com.ralbedor.accountmanage.util;

import java.io.IOException;
import java.util.Properties;

/**
 * 获得product_info.properties文件中的配置信息
 */
public class ConfigureGetUtil {

    public static ConfigureGetUtil properties = null;

    private ConfigureGetUtil() {
    }

    /**
     * The file is reloaded on every call; a missing key or an IOException returns null.
     */
    public String getProperty(String keyname) {
        Properties pro = new Properties();
        String key = null;
        try {
            pro.load(ConfigureGetUtil.class
                    .getResourceAsStream("/assets/product_info.properties"));
            key = pro.getProperty(keyname);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return key;
    }


    public static ConfigureGetUtil getNetConfigProperties() {
        if (properties == null) {
            properties = new ConfigureGetUtil();
        }
        return properties;
    }

}
