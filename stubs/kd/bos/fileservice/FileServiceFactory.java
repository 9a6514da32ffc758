// Stand-in of the platform type: file services; the attachment service reads files from the directory of system property swc.upload.dir (default examples).
package kd.bos.fileservice;

import java.io.File;

public final class FileServiceFactory {
    public static final String UPLOAD_DIR = "swc.upload.dir";

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return new FileService(new File(System.getProperty(UPLOAD_DIR, "examples")));
    }
}
