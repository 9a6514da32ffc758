// Stand-in of the platform type: a list is about to write its export file; plug-ins may rename the file.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeExportFileEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String fileName;

    public BeforeExportFileEvent(Object source, String fileName) {
        super(source);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
