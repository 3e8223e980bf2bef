package pl.ralvorio.JaTrac;

/**
 * Fields or setters named by getParamArray are filled from XML settings; addObject receives nested
 * elements.
 */
interface XmlSettable {
    public String[] getParamArray();
    public void addObject(Object o);
}
