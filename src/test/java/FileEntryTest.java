/*
 * Runs the FileEntry program on two template lists. A list with Entries whose File holds a Name
 * and PhysicalFiles must give exit 0 and print nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class FileEntryTest extends ProgramTest {

    @Test
    public void aTemplateListIsParsedAndOneWithoutEntriesIsReported() throws Exception {
        File list = write(new File(tmp.getRoot(), "file.xml"), "<Archive><Entries><File id=\"1\"><Name>a</Name>"
                + "<PhysicalFiles><File>websqlbr/a_1.rpt</File></PhysicalFiles></File></Entries></Archive>");
        run("", "FileEntry", list.getPath());
        assertEquals(0, exit);
        assertEquals("", out);

        // A list without Entries must print text starting with "Templates Extraction Error: ".
        File bad = write(new File(tmp.getRoot(), "bad.xml"), "<Archive><Files/></Archive>");
        run("", "FileEntry", bad.getPath());
        assertTrue(out, out.startsWith("Templates Extraction Error: "));
    }
}
