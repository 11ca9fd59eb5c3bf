package com.allalin.singleissuelibrary;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileLocator {

    /**
     * The classic OBB folder, &lt;external storage&gt;/Android/obb/&lt;package&gt;.
     */
    public static File getObbDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
    }

    /**
     * The folder the publication is unpacked into, made if absent.
     */
    public static File getRootPathForSaving(Context context) {
        File dir = new File(context.getFilesDir(), "publication");
        dir.mkdirs();
        return dir;
    }

    public static File getPublicationpath(Context context) {
        return getRootPathForSaving(context);
    }

    /**
     * The named file in the publication folder.
     */
    public static File getPathForUrl(String url, Context context, int articleIdx, int pageIdx, int type,
                                     boolean preview) {
        return new File(getPublicationpath(context), url);
    }
}
