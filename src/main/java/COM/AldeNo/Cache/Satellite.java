package COM.AldeNo.Cache;

import COM.AldeNo.Interfaces.IDBResult;
import COM.AldeNo.Util.ftCrypto;

import java.net.URL;

/**
 * A registered satellite server: where it is, the paths of its servlets and the login to it.
 */
public class Satellite
{
	public String id;
	public String protocol;
	public String host;
	public int port;
	public String username;
	public String password;
	public String satelliteservletpath;
	public String flushservletpath;
	public String inventoryservletpath;
	public String pastramiservletpath;

	/** The current row of a SystemSatellite result; its password is decrypted. */
	public Satellite(IDBResult rs)
	{
		id = rs.GetColumnValueString(SystemSatellite.id_field);
		protocol = rs.GetColumnValueString(SystemSatellite.protocol_field);
		host = rs.GetColumnValueString(SystemSatellite.host_field);
		port = Integer.parseInt(rs.GetColumnValueString(SystemSatellite.port_field));
		username = rs.GetColumnValueString(SystemSatellite.username_field);
		password = ftCrypto.decrypt(rs.GetColumnValueString(SystemSatellite.password_field));
		satelliteservletpath = rs.GetColumnValueString(SystemSatellite.satelliteservletpath_field);
		flushservletpath = rs.GetColumnValueString(SystemSatellite.flushservletpath_field);
		inventoryservletpath = rs.GetColumnValueString(SystemSatellite.inventoryservletpath_field);
		pastramiservletpath = rs.GetColumnValueString(SystemSatellite.pastramiservletpath_field);
	}

	/** A satellite at the URL (the protocol's port when it names none), its servlets under the URL's path. */
	public Satellite(String id, URL url, String username, String password)
	{
		this.id = id;
		protocol = url.getProtocol();
		host = url.getHost();
		port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
		this.username = username;
		this.password = password;
		String path = url.getPath();
		satelliteservletpath = path + "SatelliteServer";
		flushservletpath = path + "FlushServer";
		inventoryservletpath = path + "InventoryServer";
		pastramiservletpath = path + "PastramiServer";
	}

	public String toString()
	{
		return id + " " + protocol + "://" + host + ":" + port + satelliteservletpath + " as " + username;
	}
}
