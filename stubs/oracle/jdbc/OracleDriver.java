/*
 * Stand-in for the Oracle JDBC driver (the Oracle client can't run here): it registers itself
 * when loaded and hands every jdbc:oracle:<kind>:@X URL on to the H2 database at path X, in
 * H2's Oracle mode.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private final String prefix;

    private final String mode;

    public OracleDriver() {
        this("jdbc:oracle:", "Oracle");
    }

    protected OracleDriver(String prefix, String mode) {
        this.prefix = prefix;
        this.mode = mode;
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // the database path follows the '@' of an Oracle URL, or the prefix of any other
        String path = url.substring(prefix.length());
        path = path.substring(path.indexOf('@') + 1);
        return DriverManager.getConnection("jdbc:h2:" + path + ";MODE=" + mode, info);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
