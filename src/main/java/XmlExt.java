/*
 * Sets ssl="true" on the root element of <INFOHOME>/server/server.xml and writes the document back
 * over the same file. Any failure, such as a missing file, only prints "Unable to enable SSL: "
 * with the message, so the caller carries on.
 */
import java.io.File;
import java.io.FileOutputStream;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Turns SSL on in the server's XML configuration, <INFOHOME>/server/server.xml.
 */
public class XmlExt {

    /**
     * Read as a JVM system property (-DINFOHOME=...) by System.getProperty.
     */
    private static final String INFOHOME_ENV = "INFOHOME";

    public void invokeXml() {
        try {
            File xmlFile = new File(System.getProperty(INFOHOME_ENV) + "/server/server.xml");
            SAXBuilder sb = new SAXBuilder();
            // do not resolve external entities of the parsed document
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = sb.build(xmlFile);
            doc.getRootElement().setAttribute("ssl", "true");
            FileOutputStream fout = new FileOutputStream(xmlFile);
            new XMLOutputter().output(doc, fout);
            fout.close();
        } catch (Exception e) {
            System.out.println("Unable to enable SSL: " + e.getMessage());
        }
    }
}
