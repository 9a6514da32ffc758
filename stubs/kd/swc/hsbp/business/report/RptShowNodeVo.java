// Stand-in of the maker's shared library: a field a report can show, with its name and group.
package kd.swc.hsbp.business.report;

import java.io.Serializable;

public class RptShowNodeVo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String name;
    private final String group;

    public RptShowNodeVo(String id, String name, String group) {
        this.id = id;
        this.name = name;
        this.group = group;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }
}
