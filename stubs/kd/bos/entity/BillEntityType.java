// Stand-in of the platform type: the entity type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }
}
