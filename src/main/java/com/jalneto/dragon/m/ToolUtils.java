/*
 * Static helpers used across the game: gzip decompression, MD5 and hex digests, Base64 text,
 * client id generation, dp/px conversion, and reading and writing small data files under the app's
 * external files directory. The device.dat and info.dat helpers come in sets: an existence check,
 * a save that runs on a new thread and returns at once, and a read that runs on the caller's
 * thread. A read made just after a save can therefore still see the old file or none. Every stored
 * path is built from getExternalStorageDirectory, so GameApplication.instance must be set before
 * any file helper runs.
 */
package com.jalneto.dragon.m;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Random;

public class ToolUtils {
    /**
     * 使用gzip进行解压缩
     *
     * @param gzipFilePath
     * @param newFilePath
     */
    public static boolean doUncompressFile(String gzipFilePath,
                                           String newFilePath) {
        // Returns true only when the whole stream was copied to newFilePath, which is created or
        // overwritten. Any IOException while reading, writing or closing prints its stack trace
        // and returns false.
        try {
            // getExtension returns "" for names with no dot, a leading dot only or a trailing dot,
            // so those names take this branch and fail like any other bad input.
            if (!getExtension(gzipFilePath).equalsIgnoreCase("gz")) {
                System.err.println("File name must have extension of \".gz\"");
                return false;
            }
            System.out.println("Opening the compressed file.");
            // The input is opened first, so a missing .gz file returns false before any output
            // file is created.
            MultiMemberGZIPInputStream in = null;
            try {
                in = new MultiMemberGZIPInputStream(new FileInputStream(gzipFilePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            FileOutputStream out = null;
            // If the output cannot be opened, the input stream is closed before returning, so no
            // file handle is left open.
            try {
                out = new FileOutputStream(newFilePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                in.close();
                return false;
            }
            byte[] buf = new byte[1024];
            int len;
            try {
                // read returns -1 at end of stream, which ends the loop. The finally block closes
                // both streams even when a write throws, and the exception then reaches the outer
                // catch.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Takes the text after the last dot only when that dot is neither first nor last. For example,
     * "a.tar.gz" gives "gz", while ".gz" and "file." both give "".
     */
    private static String getExtension(String filename) {
        String ext = "";
        int i = filename.lastIndexOf('.');

        if (i > 0 && i < filename.length() - 1) {
            ext = filename.substring(i + 1);
        }
        return ext;
    }

    /**
     * Each byte becomes two chars, high nibble first, so the output is twice the input length. For
     * example, byte 0xA7 (-89): 0xF0 & -89 is 0xA0, and 0xA0 >>> 4 is 10, giving 'a'; 0xF & -89 is
     * 7, giving '7'.
     */
    public static char[] encodeHex(byte[] data) {
        int l = data.length;
        char[] out = new char[l << 1];
        int i = 0;
        int j = 0;
        while (i < l) {
            out[(j++)] = DIGITS[((0xF0 & data[i]) >>> 4)];
            out[(j++)] = DIGITS[(0xF & data[i])];

            i++;
        }
        return out;
    }

    /**
     * Indexed by a nibble value from 0 to 15, so the hex output is always lowercase.
     */
    private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Reads the file in chunks of up to 1024 bytes, so large files are never held in memory. It
     * returns the 16-byte MD5 as 32 hex chars, or null if the file is missing, unreadable or MD5
     * is unavailable.
     */
    public static String getFileMD5(File file) {
        byte[] buffer = new byte[1024];
        MessageDigest digest = null;
        try (InputStream inputStream = new FileInputStream(file)) {
            digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while(true){
                numRead = inputStream.read(buffer, 0, 1024);
                if( numRead == -1 ){
                    break;
                }
                digest.update(buffer, 0, numRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return new String(encodeHex(digest.digest())).toLowerCase();
    }
    /**
     * Calendar.MONTH is zero-based and no field is zero-padded, so the id length varies with the
     * current local time. nextInt(900000) gives 0 to 899999, and adding 100000 makes the suffix
     * always six digits.
     */
    public static String getGenarateClientId(){
        // client id = "A" + year + month + day + hour + miniute
        // + second + number in 100000 ~ 999999
        Calendar c = Calendar.getInstance();
        Random r = new Random();

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int miniute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        int number = r.nextInt(900000) + 100000;
        StringBuffer buffer = new StringBuffer();
        buffer.append("A");
        buffer.append(year);
        buffer.append(month);
        buffer.append(day);
        buffer.append(hour);
        buffer.append(miniute);
        buffer.append(second);
        buffer.append(number);
        return buffer.toString();
    }
    /**
     * A null input returns "". NO_WRAP keeps the output on one line with no newline; for example,
     * "hi" encodes to "aGk=".
     */
    public static String getBase64(String str){
        String result="";
        if (str!=null) {
            try {
                result = new String(Base64.encode(str.getBytes("utf-8"),Base64.NO_WRAP),"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * A null val throws NullPointerException at getBytes, since only the two checked exceptions
     * are caught. If MD5 or UTF-8 is unavailable, the method returns "".
     */
    public static String getMD5(String val)  {
        String result="";
        try{
            MessageDigest md5=MessageDigest.getInstance("MD5");
            md5.update(val.getBytes("UTF-8"));
            byte[] byteDigest=md5.digest();
            result=bytesToHex(byteDigest);
        }catch(NoSuchAlgorithmException e){
        }catch(UnsupportedEncodingException e){

        }
        return result;
    }
    /**
     * Java bytes are signed, so negative values are shifted into 0 to 255 first. For example, -89
     * becomes 167, giving "a7". Values below 16 get a leading "0", so 5 gives "05" and the result
     * is always two chars per byte.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder md5str = new StringBuilder();
        //把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];

            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }
    /**
     * Checks the same path that saveDeviceFile writes and readDeviceFile reads.
     */
    public static boolean isDeviceFileExit(){
        File file;
        String deviceDir = getExternalStorageDirectory() + "/tchgamedevice/device.dat" ;
        file = new File(deviceDir);
        if(file.exists()){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Returns before the write happens, so callers cannot learn whether it succeeded; failures
     * only print a stack trace on the worker thread.
     */
    public static void saveDeviceFile(final byte[] data){
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file;
                String deviceDir = getExternalStorageDirectory() + "/tchgamedevice/device.dat" ;
                file = new File(deviceDir);
                if(file.exists()){
                    file.delete();
                }else{
                    // The parent directories are created only when the file is absent. An existing
                    // file is deleted and then recreated by FileOutputStream below.
                    file.getParentFile().mkdirs();
                }
                try (FileOutputStream out = new FileOutputStream(deviceDir)) {
                    InputStream in = new ByteArrayInputStream(data);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    System.gc();
                }catch(FileNotFoundException e){
                    e.printStackTrace();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
    /**
     * Lines are appended with their line breaks dropped, using the platform's default charset. A
     * missing or unreadable file returns "" or whatever was read before the error, never null.
     */
    public static String readDeviceFile(){
        StringBuilder builder = new StringBuilder();
        try {
            File file = new File(getExternalStorageDirectory() + "/tchgamedevice/device.dat");
            FileInputStream ins = new FileInputStream(file);
            String line;
            BufferedReader in = new BufferedReader(new InputStreamReader(ins));
            while ((line = in.readLine()) != null) {
                builder.append(line);
            }
            in.close();
        } catch (IOException e) {
        }
        return builder.toString();
    }
    /**
     * Deletes depth-first, children before their directory, because File.delete removes only empty
     * directories. A null listFiles result, as for an unreadable directory, goes straight to
     * deleting the directory itself. A path that is neither a file nor a directory is left alone.
     */
    public static void RecursionDeleteFile(File file){
        if(file.isFile()){
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            if(childFile == null || childFile.length == 0){
                file.delete();
                return;
            }
            for(File f : childFile){
                RecursionDeleteFile(f);
            }
            file.delete();
        }
    }
    /**
     * Creates the gamelog directory and any missing parents only if it does not exist yet.
     */
    public static void createGameLog() {
        File file;
        String logDir = getExternalStorageDirectory() + "/gamelog/" ;
        file = new File(logDir);
        if(!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Same check as isDeviceFileExit, for info.dat, with the result also logged.
     */
    public static boolean isInfoFileExit() {
        File file;
        String deviceDir = getExternalStorageDirectory() + "/tchgamedevice/info.dat" ;
        file = new File(deviceDir);
        Log.i("dragonsdk", " isInfoFileExit = "+ file.exists());
        if(file.exists()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Works like saveDeviceFile for info.dat, but also logs each failure under the dragonsdk tag.
     */
    public static void saveInfoFile(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file;
                String deviceDir = getExternalStorageDirectory() + "/tchgamedevice/info.dat" ;
                file = new File(deviceDir);
                if(file.exists()){
                    file.delete();
                }else{
                    file.getParentFile().mkdirs();
                }
                try (FileOutputStream out = new FileOutputStream(deviceDir)) {
                    InputStream in = new ByteArrayInputStream(data);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    System.gc();
                }catch(FileNotFoundException e){
                    Log.i("dragonsdk", "saveInfoFile 1 ex ="+ e.toString());
                    e.printStackTrace();
                }catch (IOException e) {
                    Log.i("dragonsdk", "saveInfoFile 2 ex ="+ e.toString());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Unlike readDeviceFile, this returns null when the file is missing or a read fails, so
     * callers must handle null.
     */
    public static String readInfoFile() {
        StringBuilder builder = new StringBuilder();
        try {
            File file = new File(getExternalStorageDirectory() + "/tchgamedevice/info.dat");
            FileInputStream ins = new FileInputStream(file);
            String line;
            BufferedReader in = new BufferedReader(new InputStreamReader(ins));
            while ((line = in.readLine()) != null) {
                builder.append(line);
            }
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i("dragonsdk", "readInfoFile1 e = " + e.toString());
            return null;
        }catch (IOException e) {
            e.printStackTrace();
            Log.i("dragonsdk", "readInfoFile2 e = " + e.toString());
            return null;
        }
        return builder.toString();
    }
    /**
     * Rounds to the nearest pixel for positive values. For example, at density 2.625, 10 dip gives
     * 26.25 + 0.5 = 26.75, truncated to 26.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * This is the inverse of dip2px with the same rounding. At density 2.625, 27 px gives 10.29 +
     * 0.5, which truncates to 10.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    /**
     * Returns the app-specific external files directory of GameApplication.instance, which is the
     * base of every data path in this class.
     */
    public static File getExternalStorageDirectory(){
        return GameApplication.instance.getExternalFilesDir(null);
    }
}
