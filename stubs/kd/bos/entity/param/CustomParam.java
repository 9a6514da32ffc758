// Stand-in of the platform type: a query of custom system parameters by key.
package kd.bos.entity.param;

import java.util.LinkedHashSet;
import java.util.Set;

public class CustomParam {
    private final Set<String> searchKeySet = new LinkedHashSet<>();

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
