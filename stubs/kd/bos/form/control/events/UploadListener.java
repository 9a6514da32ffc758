// Stand-in of the platform type: receives the events of a toolbar's upload button.
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(BeforeUploadEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
