// Stand-in of the platform type: the file service; files live in a local directory (see FileServiceFactory).
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileService {
    private final File root;

    FileService(File root) {
        this.root = root;
    }

    /**
     * 文件的输入流：地址为上传的临时地址 tempfile/文件名 或文件服务中的相对路径，文件在文件服务目录下。
     */
    public InputStream getInputStream(String url) throws IOException {
        String path = url.startsWith("tempfile/") ? url.substring("tempfile/".length()) : url;
        return new FileInputStream(new File(root, path));
    }
}
