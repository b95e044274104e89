/*
 * Tests the ACL manager on a table made through TestApps, running each test once per cache kind:
 * null selects the linked caches and "false" the timed hashtables. The tests cover validation of
 * ACL lists, privilege checks, refused and stripped rights, and updates. They also cover widening
 * the columns of an existing table and using a manager class named by cs.manageACL.
 */
package COM.AldeNo.Access;

import static org.junit.Assert.*;

import COM.AldeNo.Common.TestApps;
import COM.AldeNo.Common.ftAppLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

@RunWith(Parameterized.class)
public class ftACLTest {
    @Parameters(name = "rsCacheOverInCache={0}")
    public static List<Object[]> cacheKinds() {
        // Each array is one constructor argument, and the name pattern puts its value into the
        // test's name.
        return Arrays.asList(new Object[] { null }, new Object[] { "false" });
    }

    private final String cacheKind;

    public ftACLTest(String cacheKind) {
        this.cacheKind = cacheKind;
    }

    /**
     * The settings are passed to TestApps.app unchanged; the table has to exist before any ACL can
     * be added.
     */
    private ftACL table(String... settings) {
        ftACL acl = ftACL.getACLManager(TestApps.app(cacheKind, settings));
        assertTrue(acl.createTable(new ArrayList()));
        return acl;
    }

    @Test
    public void validatesAclListsAgainstTheTable() {
        ftACL acl = table();
        assertTrue(acl instanceof StandardACL);
        assertTrue(acl.addACL("A", ftACL.read | ftACL.write));
        assertTrue(acl.addACL("B", ftACL.read));
        // Unknown names are dropped from the result; A's value of 3 is read | write, so read is 1
        // and write is 2.
        Map user = acl.validateACL("A,B,unknown");
        assertEquals(2, user.size());
        assertEquals(Integer.valueOf(3), user.get("A"));
        assertEquals(Integer.valueOf(1), user.get("B"));
        assertNull(acl.validateACL(""));

        // The last argument asks for every requested bit when true and for any one of them when
        // false: B holds only read, so write | read passes with false and fails with true.
        assertTrue(acl.hasPrivs(acl.validateACL("A"), user, ftACL.write, true));
        assertFalse(acl.hasPrivs(acl.validateACL("B"), user, ftACL.write, false));
        assertTrue(acl.hasPrivs(acl.validateACL("B"), user, ftACL.write | ftACL.read, false));
        assertFalse(acl.hasPrivs(acl.validateACL("B"), user, ftACL.write | ftACL.read, true));
        // A null ACL map grants any privilege, while an empty user map matches nothing.
        assertTrue(acl.hasPrivs(null, user, ftACL.destroy, true));
        assertFalse(acl.hasPrivs(user, Collections.emptyMap(), ftACL.read, false));
        assertTrue(acl.hasMatch(acl.validateACL("B,unknown"), user));
        assertFalse(acl.hasMatch(user, Collections.singletonMap("C", 1)));
    }

    @Test
    public void accessWithoutRequiredPrivilegesIsRefusedAndUnknownBitsStripped() {
        ftACL acl = table();
        // The rights retrieve | rtadmin are refused; the bit 1 << 10 is stripped from S, a second
        // add of S is refused, and a name repeated in the list counts once.
        assertFalse(acl.addACL("R", ftACL.retrieve | ftACL.rtadmin));
        assertTrue(acl.addACL("S", ftACL.read | 1 << 10));
        assertFalse(acl.addACL("S", ftACL.write));
        assertEquals(Collections.singletonMap("S", ftACL.read), acl.validateACL("R,S,S"));
    }

    @Test
    public void nextValidationSeesAnUpdate() {
        ftACL acl = table();
        acl.addACL("A", ftACL.read);
        assertEquals(Integer.valueOf(ftACL.read), acl.validateACL("A").get("A"));
        assertTrue(acl.updateACL("A", ftACL.write));
        assertEquals(Integer.valueOf(ftACL.write), acl.validateACL("A").get("A"));
        // Rights of 0 and a name that is not in the table are both refused.
        assertFalse(acl.updateACL("A", 0));
        assertFalse(acl.updateACL("missing", ftACL.read));
    }

    @Test
    public void updateDBRebuildsSmallColumnsAndKeepsRows() throws Exception {
        ftAppLogic app = TestApps.app(cacheKind);
        // The table is made by hand with an 8-character name column and a 10-character
        // description, so updateDB has columns to widen and a row to keep.
        app.getConnection().createStatement().execute("CREATE TABLE SystemACL (aclname VARCHAR(8) PRIMARY KEY, cataccess INTEGER NOT NULL, description VARCHAR(10))");
        ftACL acl = ftACL.getACLManager(app);
        assertTrue(acl.addACL("Old", ftACL.read));
        assertTrue(acl.updateDB());
        assertEquals(32, acl.getColSize(ftACL.aclname()));
        assertEquals(128, acl.getColSize(ftACL.description()));
        assertEquals(Collections.singletonMap("Old", ftACL.read), acl.validateACL("Old"));
        // This 24-character name fits only because the name column was widened to 32.
        assertTrue(acl.addACL("A name longer than eight", ftACL.read));
    }

    @Test
    public void namedManagerClassDoesTheWork() {
        // ExtendedACL hands the work to ReadAllACL, which grants read to any name and refuses
        // adds.
        ftACL acl = table("cs.manageACL", ReadAllACL.class.getName());
        assertTrue(acl instanceof ExtendedACL);
        assertEquals(Integer.valueOf(ftACL.read), acl.validateACL("X,Y").get("Y"));
        assertFalse(acl.addACL("X", ftACL.write));

        // A class that cannot be loaded leaves the standard behaviour: the add succeeds and the
        // unknown Y is dropped.
        ftACL fallback = table("cs.manageACL", "no.such.Manager");
        assertTrue(fallback.addACL("X", ftACL.write));
        assertEquals(Collections.singletonMap("X", ftACL.write), fallback.validateACL("X,Y"));
    }
}
