// Stand-in of the platform type: a list export file has been written.
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;

public class ExportFileEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fileName;
    private final File file;

    public ExportFileEvent(Object source, String fileName, File file) {
        super(source);
        this.fileName = fileName;
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }
}
