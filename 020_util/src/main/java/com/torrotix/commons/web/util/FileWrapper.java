/*
 * Holds one uploaded file after it is saved under a random name in a temporary directory. It keeps
 * the client file name without its path, the size and a MIME type.
 */
package com.torrotix.commons.web.util;

import java.io.File;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;

public class FileWrapper {
    final private String displayFileName;
    final private String mime;
    final private long size;
    final private File file;

    public FileWrapper(File tempDir, FileItem fileItem) throws Exception {
        this.displayFileName = Format.stripPath(fileItem.getName());
        this.size = fileItem.getSize();

        String fileItemMime = fileItem.getContentType();
        String helperMime = MimeHelper.getInstance().getMimeType(
            this.displayFileName);
        // getMimeType never returns null, so this branch runs whenever the upload reports
        // application/octet-stream. The type is then re-derived from the file's extension. A
        // missing content type falls back to octet-stream.
        if (MimeHelper.UNKNOWN_BINARY_MIME_TYPE.equals(fileItemMime)
            && helperMime != null) {
            this.mime = helperMime;
        }
        else {
            this.mime = fileItemMime !=null ? fileItemMime
                : MimeHelper.UNKNOWN_BINARY_MIME_TYPE;
        }
        
        // A random UUID names the stored file, so the display name never becomes part of the path
        // and two uploads with the same name do not collide.
        this.file = new File(tempDir.getCanonicalPath() + "/" 
                + UUID.randomUUID().toString());
        fileItem.write(file);
    }

    public String getDisplayFileName() {
        return displayFileName;
    }

    public String getMime() {
        return mime;
    }

    public long getSize() {
        return size;
    }

    public File getFile() {
        return file;
    }
}
