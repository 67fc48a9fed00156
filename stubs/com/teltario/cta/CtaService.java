// Stand-in for the device's CTA service: refuses the action types in its own record and allows
// the rest. Callers hand it to CtaChecker through CtaChecker.sService.
package com.teltario.cta;

import java.util.HashSet;
import java.util.Set;

public class CtaService extends ICtaService.Stub {
    public final Set<Integer> refused = new HashSet<Integer>();

    @Override
    public boolean checkPermission(int dataType, String value) {
        return !refused.contains(dataType);
    }
}
