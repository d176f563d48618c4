/*
 * Reads a whole text stream into one string, decoding with the platform default charset and
 * appending "\n" after each line, so "a\r\nb" becomes "a\nb\n".
 */
package com.fl.saas.config.utils.net.utils;

import com.fl.saas.config.utils.LogcatUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {
    public static String toString(InputStream inputStream) {
        try {
            // A null stream makes the reader constructor throw; the outer catch logs it and
            // returns null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line = "";
            // A read error keeps the lines read so far and returns them, and the stream is closed
            // in either case.
            try {
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
                LogcatUtil.d("YdSDK_NET_RESP", e.toString());
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    LogcatUtil.d("YdSDK_NET_RESP", e.toString());
                }
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            LogcatUtil.d("YdSDK_NET_RESP", e.toString());
        }
        return null;
    }

}
