/*
 * Stand-in for the JDBC-ODBC bridge (removed in Java 8): it registers itself when loaded and
 * hands every jdbc:odbc:X URL on to the H2 database at path X, in H2's MS SQL Server mode.
 */
package sun.jdbc.odbc;

import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleDriver;

public class JdbcOdbcDriver extends OracleDriver {

    static {
        try {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public JdbcOdbcDriver() {
        super("jdbc:odbc:", "MSSQLServer");
    }
}
