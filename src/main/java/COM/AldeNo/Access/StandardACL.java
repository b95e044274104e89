package COM.AldeNo.Access;

import COM.AldeNo.Common.ftAppLogic;
import COM.AldeNo.Interfaces.FTValList;
import COM.AldeNo.Interfaces.IDBResult;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The ACL manager on the SystemACL table: one row for each ACL, its name and access.
 */
public class StandardACL extends ftACL {

    public StandardACL(ftAppLogic f) {
        super(f);
    }

    public boolean addACL(String name, int access) {
        FTValList row = new FTValList();
        row.setValString(aclname(), name);
        row.setValString(access(), Integer.toString(access));
        return insertRow(row);
    }

    public boolean updateACL(String name, int access) {
        FTValList row = new FTValList();
        row.setValString(access(), Integer.toString(access));
        return updateRow(condition(aclname(), name, false), row, "updateacl");
    }

    // moves each name that the table holds into the map, with its access; the rest stay in the list
    void processStringList(Map aclMap, List aclList) {
        for (Iterator it = aclList.iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (aclMap.containsKey(name)) {
                continue;
            }
            IDBResult rs = selectTo(condition(aclname(), name, false), null, false, null, null, 1, null);
            if (rs != null && rs.HasData()) {
                aclMap.put(name, Integer.valueOf(rs.GetColumnValueString(access())));
                it.remove();
            }
        }
    }

    public boolean grab() {
        return dograb();
    }
}
