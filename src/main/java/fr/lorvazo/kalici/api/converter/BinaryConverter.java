/*
 * Turns a Retrofit response body into a file. fromBody copies the body stream in 1 KB chunks into
 * a file, named in the constructor, inside the app's cache directory, and returns that File. Each
 * call writes to the same path and truncates it, so earlier content is replaced.
 */
package fr.lorvazo.kalici.api.converter;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Converter class which receive an inputstream, write it to disk and return the new {@link java.io.File}
 */
public class BinaryConverter implements Converter {

    private File mCacheDest;
    private String mFileName;

    public BinaryConverter(Context context, String outputFileName) {
        // Only the cache directory File is kept, not the context.
        mCacheDest = context.getApplicationContext().getCacheDir();
        mFileName = outputFileName;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        InputStream is;
        FileOutputStream fos = null;
        try {
            is = body.in();
            File dest = new File(mCacheDest, mFileName);
            fos = new FileOutputStream(dest);
            int read;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream. Only the bytes actually read are written, so a
            // last chunk of 300 bytes writes 300, not 1024.
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            return dest;
        } catch (IOException e) {
            // The partial file is removed, and the caller gets the error instead of a file.
            new File(mCacheDest, mFileName).delete();
            throw new ConversionException(e);
        } finally {
            // The output stream is closed on both success and failure.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        return null;
    }
}
