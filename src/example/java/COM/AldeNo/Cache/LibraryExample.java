/*
 * Drives an ACL table, the satellite table, the settings as rows and a multipart body in turn,
 * printing what each yields; each table gets createTable with an empty list before it is used.
 */
package COM.AldeNo.Cache;

import COM.AldeNo.Access.StandardACL;
import COM.AldeNo.Access.ftACL;
import COM.AldeNo.Common.ftAppLogic;
import COM.AldeNo.Util.MIMEEncoder;
import COM.AldeNo.Util.MapList;
import COM.AldeNo.Util.ftUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * The library's example: both tables in the in-memory database of aldeno.ini, an ACL list's
 * privileges, the satellites migrated from the settings, the settings as a MapList and a
 * multipart body.
 */
public class LibraryExample
{
	public static void main(String[] args) throws Exception
	{
		Properties props = ftUtil.getResourceAsProperties("aldeno.ini");
		// Each of the three settings lists two comma-separated entries in the same order, and the
		// second host names no port.
		props.setProperty("cs.satellitehosts", "http://sat1.example:8080,https://sat2.example");
		props.setProperty("cs.satelliteusers", "sat1user,sat2user");
		props.setProperty("cs.satellitepassword", "sat1pass,sat2pass");
		ftAppLogic app = new ftAppLogic(props);

		StandardACL acl = new StandardACL(app);
		acl.createTable(new ArrayList());
		acl.addACL("Browser", ftACL.read);
		// The access value is the bitwise OR of three ftACL constants.
		acl.addACL("Editor", ftACL.read | ftACL.write | ftACL.create);
		System.out.println("Privileges of Browser,Editor,Nobody: " + acl.validateACL("Browser,Editor,Nobody"));

		SystemSatellite satellites = new SystemSatellite(app);
		satellites.createTable(new ArrayList());
		for (Iterator it = satellites.get().iterator(); it.hasNext();)
			System.out.println("Satellite " + it.next());

		MapList settings = new MapList("settings", props);
		// Rows count from 1, and the loop ends at the first row that moveTo can't reach.
		for (int row = 1; settings.moveTo(row); row++)
			System.out.println("Setting " + settings.getValue("key") + " = " + settings.getValue("value"));

		MIMEEncoder body = new MIMEEncoder();
		body.addParam("acl", "Browser");
		body.addFile("notes", "notes.txt", "Some notes".getBytes("UTF-8"));
		// Parts are numbered from 0 and written with print, so they run on with no added line
		// breaks.
		for (int part = 0; part < body.bodyPartCount(); part++)
			System.out.print(body.bodyPart(part));
	}
}
