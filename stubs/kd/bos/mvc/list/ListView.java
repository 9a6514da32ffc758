// Stand-in of the platform type: the host's view of a bill list.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Meta;
import kd.bos.mvc.form.FormView;

public class ListView extends AbstractListView {

    public ListView(Meta meta, FormShowParameter param, FormView parent) {
        super(meta, param, parent);
    }
}
