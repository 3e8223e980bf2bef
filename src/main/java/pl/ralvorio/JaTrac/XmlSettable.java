package pl.ralvorio.JaTrac;

/**
 * Fields or setters named by getParamArray are filled from XML settings; nested elements are
 * attached through the methods getAttachArray names, and initialize gives the object to attach.
 */
interface XmlSettable {
    public String[] getParamArray();
    public String[] getAttachArray();
    public Object initialize();
}
