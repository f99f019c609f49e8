/*
 * Reads text lines from a stream and packs files and directory trees into a zip archive. readLines
 * decodes with a charset taken from the strings table and never throws, returning whatever it
 * collected. zipFiles opens the target archive and hands each top-level file to addToZip, which
 * recurses into directories and streams regular files into entries. Charset names and logging text
 * come from the strings table, which the static initializer fills before any method runs.
 */
package cn.jiguang.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import cn.jiguang.log.Logger;

public final class FileUtils {

    /**
     * Entry 0 is readLines' charset, entry 1 its logging argument, and entries 2 and 3 the
     * charsets that addToZip uses to re-encode entry names.
     */
    private static final String[] strings;

    /**
     * Returns trimmed, non-blank lines in order and never null. A read error or an unsupported
     * charset yields the lines read so far, possibly none, plus a log message.
     */
    public static ArrayList<String> readLines(InputStream inputStream) {
        ArrayList<String> result = new ArrayList<String>();
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, strings[0]);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 2048);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Trimming comes first, so "  a " is stored as "a" and a whitespace-only line is
                // dropped.
                line = line.trim();
                if (!"".equals(line)) result.add(line);
            }
            bufferedReader.close();
        } catch (Exception e) {
            Logger.info(strings[1], e.getMessage());
        } finally {
            // Runs on every path once the reader exists, which also closes inputStream. If the
            // charset name is rejected, the reader is never created and inputStream stays open for
            // the caller.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Creates or truncates zipFile and writes one entry for each regular file found under
     * resFiles. Directories add only their contents, so an empty directory leaves no entry. The
     * stream is closed even when a file fails, but the exception still propagates and the archive
     * may be incomplete.
     */
    public static void zipFiles(Collection<File> resFiles, File zipFile)
            throws IOException {
        ZipOutputStream zipout =
                new ZipOutputStream(
                        new BufferedOutputStream(new FileOutputStream(zipFile), 1024 * 1024));
        try {
            Iterator<File> iterator = resFiles.iterator();
            File file;
            while (iterator.hasNext()) {
                file = iterator.next();
                // An empty parent path makes each top-level file's entry name just its own name.
                addToZip(file, zipout, "");
            }
        } finally {
            zipout.close();
        }
    }

    /**
     * path is the parent entry name, and an empty or whitespace-only value means top level. For
     * example, directory logs holding a.txt gives entryName logs, then logs + File.separator +
     * a.txt for the file's entry.
     */
    private static void addToZip(File resFile, ZipOutputStream zipout, String path)
            throws IOException {
        path += (path.trim().length() == 0 ? "" : File.separator) + resFile.getName();
        // Re-encodes the name by converting it to bytes in one table charset and decoding them in
        // another; the nested calls pass this re-encoded name down as the parent path.
        String entryName = new String(path.getBytes(strings[2]), strings[3]);
        if (resFile.isDirectory()) {
            // listFiles returns null on an I/O error, in which case the directory is skipped
            // silently.
            File[] fileList = resFile.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    addToZip(file, zipout, entryName);
                }
            }
        } else {
            byte[] buffer = new byte[1024 * 1024];
            int len;
            BufferedInputStream in =
                    new BufferedInputStream(new FileInputStream(resFile), 1024 * 1024);
            try {
                ZipEntry ze = new ZipEntry(entryName);
                zipout.putNextEntry(ze);
                // Copies the file through a fresh 1 MiB buffer until read returns -1 at end of
                // file.
                while ((len = in.read(buffer)) != -1) {
                    zipout.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            // The entry is closed only after the whole file is copied; a read failure skips
            // closeEntry and propagates to zipFiles, whose finally closes the archive.
            zipout.flush();
            zipout.closeEntry();
        }
    }

    static {
        // Decodes the obfuscated string table
        String[] str = new String[4];
        int n = 0;
        String s2 = "";
        int i = -1;
        String[] strArray2 = str;
        // Same string-table decoder as ReflectUtils, with its own five-position XOR key, filling
        // four entries and assigning strings after the last.
        a: while (true) {
            int n2 = i;
            char[] c1 = s2.toCharArray();
            int n5 = c1.length;
            int n4 = 0;
            int n6;
            if (n5 == 1) n6 = 0;
            else n6 = 1;
            while (true) {
                if (n6 == 0) {
                    c1[n4] =
                            (char) (c1[n4] ^ (n4 % 5 == 0 ? 6 : (n4 % 5 == 1 ? 1 : (n4 % 5 == 2 ? 124 : (n4 % 5 == 3 ? 50 : 18)))));
                    n4++;
                    n6 = 1;
                    continue;
                }
                if (n5 <= n4) {
                    String s3 = new String(c1).intern();
                    switch (n2) {
                        default:
                            strArray2[n] = s3;
                            strArray2 = str;
                            n = 1;
                            s2 = "";
                            i = 0;
                            continue a;
                        case 0:
                            strArray2[n] = s3;
                            strArray2 = str;
                            n = 2;
                            s2 = "";
                            i = 1;
                            continue a;
                        case 1:
                            strArray2[n] = s3;
                            strArray2 = str;
                            n = 3;
                            s2 = "";
                            i = 2;
                            continue a;
                        case 2:
                            strArray2[n] = s3;
                            strings = str;
                            break a;
                    }
                }
                n6 = 0;
            }
        }
    }
}
