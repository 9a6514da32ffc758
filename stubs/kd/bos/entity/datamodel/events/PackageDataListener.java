// Stand-in of the platform type: a listener for cell formatting of a list.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
