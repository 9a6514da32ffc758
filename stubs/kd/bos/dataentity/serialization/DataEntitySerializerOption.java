// Stand-in of the platform type: options of the data entity serializer.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    private boolean includeComplexProperty;

    public boolean isIncludeComplexProperty() {
        return includeComplexProperty;
    }

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }
}
