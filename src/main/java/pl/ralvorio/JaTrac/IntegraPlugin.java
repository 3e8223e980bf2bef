package pl.ralvorio.JaTrac;

import java.io.FileInputStream;

/**
 * Plugin for Integra scene files.
 */
class IntegraPlugin implements XmlSettable {
    String filePath;
    /** Default constructor */
    public IntegraPlugin() {}
    /**
     * Returns parameter array as required by Loader.
     * @return parameter array
     */
    public String[] getParamArray() {
        // Triplet naming the setting, the target field and its default value.
        return new String[] {
            "filepath", "filePath","" };
    }
    /**
     * Returns cataloged object list, it is always empty.
     * @return empty array
     */
    public String[] getAttachArray() {
        return new String[] { };
    }
    /**
     * Processes file paths for .cam (camera file),
     *  .shp (shape file),
     *  .atr (attribute file).
     * Prints parsing progress.
     */
    public Object initialize() {
        try {
            System.out.println("Attempting parsing of camera file");
            // The camera and attribute files use a fixed name under filePath, while the shape file
            // is filePath plus ".shp".
            IntegraLexer il = new IntegraLexer(new FileInputStream(filePath+"/atrium.cam"));
            
            // Lexing runs to end of input; parsing happens as side effects of yylex.
            while(il.yylex() != -1)
                /*empty*/;

            
            System.out.println("Attempting parsing of shape file");
            il = new IntegraLexer(new FileInputStream(filePath+".shp"));
            
            while(il.yylex() != -1)
                /*empty*/;
            
            
            System.out.println("Attempting parsing of attribute file");    
            il = new IntegraLexer(new FileInputStream(filePath+"/atrium.atr"));
            
            while(il.yylex() != -1)
                /*empty*/;

        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
        return this;
    }
}
