/*
 * ACL manager for tests: addACL and updateACL always refuse, grab always succeeds, and
 * processStringList grants read to every listed name and then empties the list.
 */
package COM.AldeNo.Access;

import COM.AldeNo.Common.ftAppLogic;

import java.util.List;
import java.util.Map;

/** An ACL manager for cs.manageACL that grants read on every ACL named. */
public class ReadAllACL extends ftACL {
    public ReadAllACL(ftAppLogic f) {
        super(f);
    }

    boolean addACL(String name, int access) {
        return false;
    }

    boolean updateACL(String name, int access) {
        return false;
    }

    void processStringList(Map aclMap, List aclList) {
        for (Object name : aclList)
            aclMap.put(name, Integer.valueOf(read));
        aclList.clear();
    }

    public boolean grab() {
        return true;
    }
}
