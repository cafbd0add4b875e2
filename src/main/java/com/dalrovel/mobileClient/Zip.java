package com.dalrovel.mobileClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds one zip file: makeZip opens it, addZipFile adds files under their own names, closeZip ends it.
 */
public class Zip
{
    // Raised by the caller for each file added.
    public static int ZipCount = 0;

    private ZipOutputStream m_kOut = null;

    public void makeZip(String path) throws IOException
    {
        m_kOut = new ZipOutputStream(new FileOutputStream(path));
    }

    public void addZipFile(String file) throws IOException
    {
        File f = new File(file);
        FileInputStream in = new FileInputStream(f);
        try
        {
            m_kOut.putNextEntry(new ZipEntry(f.getName()));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                m_kOut.write(buf, 0, n);
            }
            m_kOut.closeEntry();
        }
        finally
        {
            in.close();
        }
    }

    public void closeZip() throws IOException
    {
        m_kOut.close();
    }
}
