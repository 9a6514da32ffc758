// Stand-in of the platform type: the runtime configuration of a form.
package kd.bos.form;

public class FormConfig {
    private final String modelType;

    public FormConfig(String modelType) {
        this.modelType = modelType;
    }

    /** 模型类型：report、bill、base、list、dynamicform。 */
    public String getModelType() {
        return modelType;
    }
}
