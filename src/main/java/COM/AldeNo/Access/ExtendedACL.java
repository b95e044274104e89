package COM.AldeNo.Access;

import COM.AldeNo.Common.ftAppLogic;

import java.util.List;
import java.util.Map;

/**
 * The ACL manager named by cs.manageACL: an ftACL subclass with an (ftAppLogic) constructor, which
 * does the ACL operations. When that class can't be had, the standard manager does them.
 */
class ExtendedACL extends ftACL {
    private ftACL manager;

    ExtendedACL(ftAppLogic f, String className) {
        super(f);
        try {
            manager = (ftACL) Class.forName(className).getConstructor(ftAppLogic.class).newInstance(f);
        } catch (Exception e) {
            log.error("ACL manager " + className + " can't be used, the standard one works instead", e);
            manager = new StandardACL(f);
        }
    }

    boolean addACL(String name, int access) {
        return manager.addACL(name, access);
    }

    boolean updateACL(String name, int access) {
        return manager.updateACL(name, access);
    }

    void processStringList(Map aclMap, List aclList) {
        manager.processStringList(aclMap, aclList);
    }

    public boolean grab() {
        return manager.grab();
    }
}
