package com.qihoo.haosou.channel;

import com.qihoo.haosou.msearchpublic.util.Logger;

import java.util.zip.ZipFile;

/** Reads the channel that a channel build writes into the apk's zip comment. */
public class ChannelDecoder {

    public static String decode(String apkPath) {
        try {
            ZipFile zip = new ZipFile(apkPath);
            try {
                String comment = zip.getComment();
                return comment == null ? "" : comment;
            } finally {
                zip.close();
            }
        } catch (Exception e) {
            Logger.printException(e);
            return "";
        }
    }
}
