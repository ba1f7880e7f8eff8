/*
 * Builds an array of file records from an XML document. The root's "Entries" element holds one
 * child per record, and that child's "id" attribute and child elements fill the fields of one
 * FileEntry. All parsing happens in the static factory, which writes the package-visible fields
 * directly; the getters then only read them. Fields start as empty strings, so an absent tag reads
 * back as "", except the dependency list, which stays null.
 */
import java.io.File;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/*
Defines a file entry
*/
public class FileEntry {



    /**
     * Tag names, compared ignoring case against each record's child elements.
     */
    private static   String ARCH_NAME = "Name";
    private static   String ARCH_KEYWORDS = "Keywords";
    private static   String ARCH_DS = "DS";
    private static   String ARCH_TYPE = "Type";
    private static   String ARCH_OWNER  = "Owner";


    /**
     * Set from the record's "id" attribute. It becomes null when that attribute is absent, because
     * JDOM returns null for a missing attribute.
     */
    String fileId = "";
    String newFileId = "";
    String name = "";
    String description = "";
    String location = "";
    String type = "";
    String owner = ""; 
    String keywords = "";
    String datasource = "";
    /**
     * Stays null unless the record has a Dependencies element; then it holds one slot per child
     * element.
     */
    String[] dependencies;
    String lastModified = "";
    String physicalFile = "";

    public FileEntry() {

    }

    public String getFileId() {
        return this.fileId;
    }
    public String getNewFileId() {
        return this.newFileId;
    }
    public String getName() {
        return this.name;
    }
    public String getDescription() {
        return this.description;
    }
    public String getLocation() {
        return this.location;
    }
    public String getType() {
        return this.type;
    }
    public String getKeywords() {
        return this.keywords;
    }
    public String getDatasource() {
        return this.datasource;
    }
    /**
     * Returns the stored array itself, so changes made by the caller show up in this entry.
     */
    public String[] getDependencies() {
        return this.dependencies;
    }
    public String getLastModified() {
        return this.lastModified;
    }
    public String getPhysicalFile() {
        return this.physicalFile;
    }




    /**
     * Returns one FileEntry per child of Entries, in document order. Any exception ends parsing
     * and is printed, for example a root with no Entries child or a PhysicalFiles element with no
     * File child. The result is then null if the failure came before the array was created, or an
     * array whose later slots are still null.
     */
    public static FileEntry[] createFileEntry(File input) {
        FileEntry[] entrys = null;
        try {
            SAXBuilder sb = new SAXBuilder();
            // do not resolve external entities of the parsed document
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = sb.build(input);
            Element root = doc.getRootElement();
            Element entry = root.getChild("Entries");
            List children = entry.getChildren();
            entrys = new FileEntry[children.size()];

            for (int j = 0; j < children.size(); j++) {
                Element fileElem = (Element) children.get(j);
                entrys[j] = new FileEntry();
                entrys[j].fileId = fileElem.getAttributeValue("id");
                List elements = fileElem.getChildren();
                int k = elements.size();
                // Children are visited from last to first, so when a tag repeats, the first
                // occurrence is written last and wins: Name elements "a" then "b" leave name as
                // "a".
                while (k-- > 0) {
                    Element elem = (Element) elements.get(k);
                    String elemName = elem.getName();
                    // Description, keywords and the last-modified text keep their whitespace;
                    // Name, Type, Owner and DS are trimmed.
                    if (elemName.equalsIgnoreCase("Description")) {
                        entrys[j].description = elem.getText();
                        continue;
                    }
                    if (elemName.equalsIgnoreCase(ARCH_NAME)) {
                        entrys[j].name = elem.getText().trim();
                        continue;
                    }
                    if (elemName.equalsIgnoreCase(ARCH_TYPE)) {
                        entrys[j].type = elem.getText().trim();
                        continue;
                    }
                    if (elemName.equalsIgnoreCase(ARCH_OWNER)) {
                        entrys[j].owner = elem.getText().trim();
                        continue;
                    }
                    if (elemName.equalsIgnoreCase("LastModfied")) {
                        entrys[j].lastModified = elem.getText();
                        continue;
                    }
                    if (elemName.equalsIgnoreCase(ARCH_KEYWORDS)) {
                        entrys[j].keywords = elem.getText();
                        continue;
                    }
                    if (elemName.equalsIgnoreCase(ARCH_DS)) {
                        entrys[j].datasource = elem.getText().trim();
                        continue;
                    }
                    // Unlike the other tags, this match is case-sensitive, and only the text of
                    // the first File child is kept.
                    if(elemName.equals("PhysicalFiles")) { 
                        Element phyFile = elem.getChild("File"); 
                        entrys[j].physicalFile = phyFile.getText();
                        continue; 
                    }
                    if (elemName.equalsIgnoreCase("Dependencies")) {
                        List templateElem = elem.getChildren();
                        entrys[j].dependencies = 
                            new String[templateElem.size()];
                        // The loop fills from the back, but index d always receives child d, so
                        // the order matches the document.
                        int d = templateElem.size();
                        while (d-- > 0) {
                            entrys[j].dependencies[d] = 
                                ((Element) templateElem.get(d)).getText();
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Templates Extraction Error: " + e.getMessage());
        }
        return entrys;
    }




    /**
     * Expects the XML path as the first argument. The parsed entries are discarded, so this only
     * runs the parser and its error output.
     */
    public static void main(String[] args) {
        FileEntry.createFileEntry(new File(args[0]));
    }


}
