package pl.ralvorio.JaTrac;

/**
 * Objects retrievable by name through getName.
 */
interface Indexable { 

    /**
     * Gets name used for indexing.
     * @return name of this object
     */
    public String getName();
}
