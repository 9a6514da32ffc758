// Stand-in of the platform type: a image control.
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String value) {
        state("url", value);
    }

    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    /** 用户点图片上传文件：文件到了服务器（临时地址 tempfile/文件名）后通知 upload。 */
    public void upload(java.util.List<String> fileNames) {
        Object[] urls = new Object[fileNames.size()];
        for (int i = 0; i < fileNames.size(); i++) {
            urls[i] = "tempfile/" + fileNames.get(i);
        }
        kd.bos.form.control.events.UploadEvent done = new kd.bos.form.control.events.UploadEvent(this, urls, key);
        for (kd.bos.form.control.events.UploadListener l : new java.util.ArrayList<>(uploadListeners)) {
            l.upload(done);
        }
    }
}
