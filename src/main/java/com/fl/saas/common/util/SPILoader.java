/*
 * Collects implementation class names from every META-INF/services file for a type that a class
 * loader can see. The result keeps first-seen order, has no duplicates and never is null. The
 * names are only returned, not loaded as classes.
 */
package com.fl.saas.common.util;

import com.fl.saas.config.utils.LogcatUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Reads the class names registered for a type in META-INF/services/&lt;type name&gt;.
 */
public class SPILoader {

    /**
     * The names from every such resource the loader sees, in order, without duplicates; '#'
     * starts a comment.
     */
    public static List<String> loadSPINames(ClassLoader classLoader, Class<?> type) {
        List<String> names = new ArrayList<>();
        // A null argument falls back to the loader that loaded SPILoader.
        ClassLoader loader = classLoader != null ? classLoader : SPILoader.class.getClassLoader();
        try {
            // For a type com.x.Foo, this looks up every "META-INF/services/com.x.Foo" visible to
            // the loader.
            Enumeration<URL> resources = loader.getResources("META-INF/services/" + type.getName());
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                try (InputStream in = url.openStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Everything from '#' on is dropped before trimming, so "com.a.Impl #
                        // note" gives "com.a.Impl" and a comment-only line gives nothing.
                        int comment = line.indexOf('#');
                        if (comment >= 0) {
                            line = line.substring(0, comment);
                        }
                        line = line.trim();
                        // The first occurrence wins, so a name listed again in a later resource
                        // keeps its earlier position.
                        if (!line.isEmpty() && !names.contains(line)) {
                            names.add(line);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An I/O error stops reading the remaining resources, but the names collected so far
            // are still returned.
            LogcatUtil.d("YdSDK-SPI", "load " + type.getName() + ": " + e);
        }
        return names;
    }
}
