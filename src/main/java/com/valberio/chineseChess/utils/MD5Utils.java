/*
 * Computes MD5 hashes as lowercase hexadecimal text for files, strings and arbitrary streams; file
 * and string hashing both feed into getStreamHash. The MessageDigest lives in a static field
 * shared by every instance, and getInstance replaces it on each call. getInstance must therefore
 * run before any hash method.
 */
package com.valberio.chineseChess.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Utils {
    private static MD5Utils instance = null;
    private static MessageDigest md5 = null;
    private char hexChar[] = {'0','1','2','3','4','5','6','7','8','9',
                              'a','b','c','d','e','f'};

    private MD5Utils(){

    }

    public static MD5Utils getInstance(){
        try{
            instance = new MD5Utils();
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e){
            return null;
        }
        return instance;
    }

    /**
     * Writes two hex digits per byte, high nibble first: byte 0xAB gives indexes 10 then 11, so
     * "ab". Masking with 0xF0 before the shift discards the sign extension of negative bytes.
     */
    private String toHexString(byte[] b){
        // String: immutable, StringBuilder:mutable
        StringBuilder sb = new StringBuilder(b.length * 2);
        for(int i = 0; i < b.length; i++){
            sb.append(hexChar[(b[i] & 0xF0) >>> 4]);
            sb.append(hexChar[b[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Returns null when the file cannot be opened or read.
     */
    public String getFileHash(String path){
        String hashMd5 = null;
        try{
            FileInputStream is = new FileInputStream(path);
            hashMd5 = getStreamHash(is);
            is.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return hashMd5;
    }

    /**
     * Closes the given stream. digest() resets md5 for the next hash, and so does a read error,
     * which returns null.
     */
    public String getStreamHash(InputStream is){
        byte[] buffer = new byte[1024];
        BufferedInputStream bis = null;
        try{
            int numRead = 0;
            bis = new BufferedInputStream(is);
            // Reads in 1024-byte chunks until read returns -1 at end of stream.
            while((numRead = bis.read(buffer)) > 0){
                md5.update(buffer,0,numRead);
            }
            bis.close();
            return toHexString(md5.digest());
        } catch (Exception e){
            md5.reset();
            if(bis != null){
                try{
                    bis.close();
                } catch (Exception e1){
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        }
        return null;
    }

    public String getStringHash(String strText){
        String hashMd5 = null;
        try{
            // getBytes uses the platform default charset, so the same text can hash differently
            // where that charset differs.
            ByteArrayInputStream bais = new ByteArrayInputStream(strText.getBytes());
            hashMd5 = getStreamHash(bais);
            bais.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return hashMd5;
    }
}
