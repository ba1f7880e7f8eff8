/*
 * Runs PatchForReport against an H2 database built from stubs/repository.sql and checks the tables
 * afterwards with plain JDBC queries. The templates test installs an archive holding a template
 * list and its files. It then checks the categories, the renumbered RPFILE rows and the ids
 * rewritten inside the files; an archive whose chart names an unknown id must leave RPFILE empty.
 * The SQL test runs an upgrade script for each db type and checks which lines took effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/**
 * Templates (-t) and the SQL upgrade (-sql) on a stand-in repository made from
 * stubs/repository.sql, for server/dbtype oracle and ODBC.
 */
public class RepositoryTest extends ProgramTest {

    /**
     * JDBC URL of the database made by the last repositoryHome call; query and id connect to it.
     */
    String url;

    /** An INFOHOME whose server/infopw and server/dbtype point at a new stand-in repository. */
    File repositoryHome(String dbtype) throws Exception {
        File home = home();
        String path = new File(home, "repo").getAbsolutePath();
        // The database files sit inside the new home, so each call starts from a fresh database.
        url = "jdbc:h2:" + path;
        try (Connection conn = DriverManager.getConnection(url, "rep", "pw")) {
            conn.createStatement().execute("RUNSCRIPT FROM '" + new File("stubs/repository.sql").getAbsolutePath() + "'");
        }
        // infopw holds user, password and database path joined by "|~", Base64 encoded, which
        // Utility.debugStr turns back into text.
        write(new File(home, "server/infopw"), Base64.getEncoder().encodeToString(("rep|~pw|~" + path).getBytes()) + "\n");
        write(new File(home, "server/dbtype"), dbtype + "\n");
        return home;
    }

    List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(url, "rep", "pw")) {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Columns are joined by "|", so a row with ID 1 and NAME netcool reads
                    // "1|netcool".
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    String id(String name) throws Exception {
        // get(0) throws when no file has the name, so the name must be registered.
        return query("SELECT ID FROM RPFILE WHERE NAME = '" + name + "'").get(0);
    }

    @Test
    public void templatesAreRegisteredAndRenumbered() throws Exception {
        // Both db types run the same install, each on its own new home and database.
        for (String dbtype : new String[] {"oracle", "ODBC"}) {
            File home = repositoryHome(dbtype);
            // The list gives ids 12, 13 and 14; the chart refers to 12 and the freeform file to 12
            // and 13, so the test can see those references follow the new ids.
            File archive = zip(dbtype + ".zip",
                    "websqlbr/tmp/file.xml", "<Archive><Entries>"
                    + "<File id=\"12\"><Name>Sales</Name><Type>rpt</Type><LastModfied>1000</LastModfied>"
                    + "<PhysicalFiles><File>websqlbr/templates/report_12.rpt</File></PhysicalFiles></File>"
                    + "<File id=\"13\"><Name>Chart</Name><Type>lcht</Type>"
                    + "<PhysicalFiles><File>websqlbr/templates/chart_13.lcht</File></PhysicalFiles></File>"
                    + "<File id=\"14\"><Name>Free</Name><Type>xml</Type>"
                    + "<PhysicalFiles><File>websqlbr/freeform/free.xml</File></PhysicalFiles></File>"
                    + "</Entries></Archive>",
                    "websqlbr/templates/report_12.rpt", "report",
                    "websqlbr/templates/chart_13.lcht", "title=x\njinfo=format_file=12\n",
                    "websqlbr/freeform/free.xml", "<freeform><tabular DATA=\"12\"/><DrillAcross ID=\"13\"/></freeform>");

            run("", "-DINFOHOME=" + home, "PatchForReport", "-t", archive.getPath(), "-n", "1");

            assertEquals(out, 0, exit);
            assertTrue(out.contains("Templates installed successful !"));
            // The top category 'Reporter 2.1' must hold the four sample categories, and each file
            // is linked by type: rpt to tabular, lcht to charts, xml to freeform.
            String top = query("SELECT ID FROM CATEGORY WHERE NAME = 'Reporter 2.1' AND CATEGORY_ = 1").get(0);
            assertEquals(List.of("Sample Charts", "Sample Freeform Reports", "Sample Tabular Reports", "Supporting Files"),
                    query("SELECT NAME FROM CATEGORY WHERE CATEGORY_ = " + top + " ORDER BY NAME"));
            // The three files get ids 101 to 103 whatever ids the list gave them.
            assertEquals(List.of("101", "102", "103"), query("SELECT ID FROM RPFILE ORDER BY ID"));
            assertEquals(List.of("Chart|Sample Charts", "Free|Sample Freeform Reports", "Sales|Sample Tabular Reports"),
                    query("SELECT F.NAME, C.NAME FROM CATEGORYRPFILE L JOIN RPFILE F ON F.ID = L.CID"
                            + " JOIN CATEGORY C ON C.ID = L.PID ORDER BY F.NAME"));
            String sales = id("Sales");
            // report_12.rpt is renamed to the Sales id; its content holds no id and stays the
            // same.
            assertEquals("report", read(new File(home, "websqlbr/templates/report_" + sales + ".rpt")));
            // renamed to its new id, with the content rewritten
            assertEquals("title=x\njinfo=format_file=" + sales + "\n", read(new File(home, "websqlbr/templates/chart_" + id("Chart") + ".lcht")));
            assertTrue(read(new File(home, "websqlbr/freeform/free.xml"))
                    .contains("<tabular DATA=\"" + sales + "\" /><DrillAcross ID=\"" + id("Chart") + "\" />"));
        }

        // a chart naming an id the list doesn't hold fails the step, and the repository is rolled back
        File home = repositoryHome("oracle");
        // Id 99 is not in the list, so the step must fail with exit 255.
        File archive = zip("bad.zip", "websqlbr/tmp/file.xml", "<Archive><Entries><File id=\"13\"><Name>Chart</Name><Type>lcht</Type>"
                + "<PhysicalFiles><File>websqlbr/templates/chart.lcht</File></PhysicalFiles></File></Entries></Archive>",
                "websqlbr/templates/chart.lcht", "jinfo=format_file=99\n");
        run("", "-DINFOHOME=" + home, "PatchForReport", "-t", archive.getPath(), "-n", "1");
        assertEquals(255, exit);
        assertTrue(out.contains("The setup process is not completed."));
        // No file stays registered once the step fails.
        assertEquals(List.of(), query("SELECT ID FROM RPFILE"));
    }

    @Test
    public void sqlUpgradeRunsTheInsertLinesSkippingFailingOnes() throws Exception {
        // Each db type reads its own upgrade file: oracle the oracle one, ODBC the mssql one.
        String[][] cases = {{"oracle", "sql/oracle.repository_upgrade.sql"}, {"ODBC", "sql/mssql.repository_upgrade.sql"}};
        for (String[] c : cases) {
            File home = repositoryHome(c[0]);
            write(new File(home, c[1]), "INSERT INTO RPUSER VALUES (2, 'alice');\n"
                    + "INSERT INTO RPUSER VALUES (1, 'duplicate');\n"
                    + "UPDATE RPUSER SET NAME = 'nobody';\n"
                    + "  insert into RPUSER values (3, 'carol'); -- comment\n");
            File zip = zip("p.zip", "bin/a.txt", "new");

            // The SQL step rides along with a -v patch; the file it reads is the one for the
            // home's dbtype.
            run("", "-DINFOHOME=" + home, "PatchForReport", "-v", zip.getPath(), "-n", "1", "-sql", "NOFILE");

            assertEquals(out, 0, exit);
            assertTrue(out.contains("SQL file installation completed"));
            // Row 1 keeps its name, so neither the duplicate insert nor the UPDATE took effect.
            assertEquals(List.of("1|netcool", "2|alice", "3|carol"), query("SELECT ID, NAME FROM RPUSER ORDER BY ID"));
        }
    }
}
