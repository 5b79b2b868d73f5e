package com.quarinor.speaker.player.helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads one key of a java.util.Properties file (key=value lines).
 */
public class PropertiesHelper {

    /**
     * Returns the key's value, or null when the file cannot be read or holds no such key.
     */
    public static String readValue(String filePath, String key) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(filePath)) {
            properties.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        return properties.getProperty(key);
    }
}
