/*
 * Static file helpers for creating directories, copying a stream into a file, calling the
 * platform's hidden setPermissions by reflection, and checking storage. Errors are swallowed and
 * come back as -1 or false.
 */
package com.renrivik.plugin.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public final class FileUtils
{
    private static final Class[] setPermissionsTypes = new Class[] { String.class, int.class,
            int.class, int.class };

    /**
     * Returns 0 if the path is already a directory; a plain file there is deleted so mkdirs can
     * replace it, and -1 means mkdirs failed.
     */
    private static int ensureDirectory(final File file)
    {
        int rc = 0;
        if (file.exists())
        {
            if (file.isDirectory())
            {
                return rc;
            }
            else
            {
                file.delete();
            }
        }
        if (!file.mkdirs())
        {
            rc = -1;
        }
        return rc;
    }

    /**
     * Overwrites file with the rest of stream using a 32 KB buffer, after creating its parent;
     * returns 0, or -1 on any exception.
     */
    public static int writeStreamToFile(File file, InputStream stream, boolean createTemp)
    {
        int rc = 0;
        FileUtils.ensureParentDirectory(file);
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(file, false);
            byte[] b = new byte[32768];
            int len = 0;
            while ((len = stream.read(b)) != -1)
            {
                fos.write(b, 0, len);
            }
            fos.flush();
        }
        catch (final Exception e)
        {
            rc = -1;
        }
        finally
        {
            try
            {
                fos.close();
            } catch (Exception e)
            {}
        }

        return rc;
    }

    public static int ensureDirectory(final String path)
    {
        return ensureDirectory(new File(path));
    }

    public static int setPermissions(final String file, final int mode)
    {
        return setPermissionsReflectively(file, mode, -1, -1);
    }

    /**
     * Calls android.os.FileUtils.setPermissions(String, int, int, int) by reflection and returns
     * its result, or -1 if that fails.
     */
    private static int setPermissionsReflectively(final String file, final int mode, final int uid,
            final int gid)
    {
        int result = -1;
        try
        {
            final Class cl = Class.forName("android.os.FileUtils");

            final Method setPermissions = cl.getDeclaredMethod("setPermissions",
                    FileUtils.setPermissionsTypes);

            setPermissions.setAccessible(true);
            result = (Integer) setPermissions.invoke(null, file, mode, -1, -1);
        }
        catch (final Exception e)
        {
        }
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * When storage is not mounted, availableSpace stays 0, so the result is true only for
     * requiredSpace of 0 or less. When it is mounted, the root must be readable and writable
     * before free bytes are compared.
     */
    public static boolean hasEnoughStorage(final int requiredSpace)
    {
        boolean result = false;
        boolean storageAccessible = !isExternalStorageMounted();
        if (!storageAccessible)
        {
            final File rootdir = Environment.getExternalStorageDirectory();
            storageAccessible = rootdir.canRead() && rootdir.canWrite();
        }
        if (storageAccessible)
        {

            long availableSpace = 0L;
            if (isExternalStorageMounted())
            {
                final StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                        + File.separator);
                // Widening before multiplying avoids int overflow: 1,000,000 blocks of 4096 bytes
                // is 4,096,000,000, past the int maximum.
                availableSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            }
            result = availableSpace >= requiredSpace;
        }
        return result;
    }

    public static boolean hasFileOfLength(final File file, final long length)
    {
        return file.exists() && file.isFile() && (file.length() == length);
    }

    /**
     * A bare file name has no parent and is left alone.
     */
    private static void ensureParentDirectory(final File file)
    {
        final File parentFile = file.getParentFile();
        if (null != parentFile)
        {
            if (!parentFile.isDirectory())
            {
                FileUtils.ensureDirectory(parentFile);
            }
        }
    }

    public static void ensureParentDirectory(final String fileLocation)
    {
        FileUtils.ensureParentDirectory(new File(fileLocation));
    }
}
