/*
 * Builds a scene from an XML file with SAX. Each element name is taken as a class in this package,
 * created with its no-argument constructor, and given its attributes through ParamHelper.set. When
 * the element ends, its initialize() result is attached to the enclosing object through
 * ParamHelper.attach. objectStack holds the enclosing objects, and the Scene met while parsing is
 * kept in the static field that load returns.
 */
package pl.ralvorio.JaTrac;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Loader
        extends DefaultHandler
{

        Stack objectStack = new Stack();
        Class thisclass = null;
        Object current=null;
        /**
         * Static, so it outlives one load: after a failed parse, load returns whatever is held
         * here, possibly null or a scene from an earlier call.
         */
        static Scene scene;

        public static Scene load(String pathXML)
        {
                Loader loader = new Loader();

                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                // Do not resolve external entities
                try {
                        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ex) {
                        // feature not supported by this parser
                }

                SAXParser sp = null;
                try {
                        sp = spf.newSAXParser();
                        // A parse error is printed and not rethrown.
                        sp.parse(makeAbsoluteURL(pathXML).toString(),loader);
                } catch (Exception ex){ ex.printStackTrace();   }

                return scene;
        }


        public Loader() {
        }

        public void startElement(String namespaceURI,
                                 String localName,
                                 String qName,
                                 Attributes attr) throws SAXException {
                String eName = qName; // element name

                try {
                // The enclosing object is saved so endElement can restore it after this element
                // closes.
                objectStack.push(current);
                thisclass = Class.forName("pl.ralvorio.JaTrac."+eName);

                Object parent = current;
                current = thisclass.newInstance();

                // Keep a reference to the scene root
                if(current instanceof Scene) {
                        scene = (Scene)current;
                }

                // Link tree nodes to their enclosing Level
                else if(current instanceof TreeNode) {
                        // Only a Level encloser becomes the parent; any other enclosing object
                        // leaves the node with a null parent.
                        if(parent instanceof Level)
                              ((TreeNode) current).setParent((Level)parent);
                        else ((TreeNode) current).setParent((Level)null);
                }

                if (attr != null) {
                    for (int i = 0; i < attr.getLength(); i++) {
                        // Attributes are applied in document order, before any child element is
                        // created.
                        ParamHelper.set(current,attr.getQName(i), attr.getValue(i));
                    }
                }


                } catch (ClassNotFoundException ex) {
                        // An element with no matching class ends the program.
                        System.out.println("Class "+eName+" not found.");
                        System.exit(0);
                } catch (Exception ex) {
                        ex.printStackTrace();
                        System.exit(0);
                }
        }

        public void endElement(String namespaceURI,
                               String localName,
                               String qName) throws SAXException {

                // When this method is called, we should initialize topmost object
                // and then attach it to current parent (if present)

                Object o = ((XmlSettable)this.current).initialize();
                this.current = objectStack.pop();

                // What is attached is initialize's return value, which need not be the element's
                // own object; the outermost element pops null and is attached to nothing.
                if(current!=null) ParamHelper.attach(this.current,o);


        }

        public static URL makeAbsoluteURL(String url)
                throws MalformedURLException {

            String cwd  = System.getProperty("user.dir");
            String fSep = System.getProperty("file.separator");

            // Separators become '/' and a trailing '/' makes cwd a directory base; a leading '/'
            // is added for paths such as C:/work, giving /C:/work/.
            cwd = cwd.replace(fSep.charAt(0),'/');
            cwd = cwd + '/';

            if (cwd.charAt(0) != '/')
                cwd = "/" + cwd;


            URL url1 = new URL("file",null,cwd);
            // Relative paths resolve against the working directory, e.g. scene.xml in /home/u
            // gives file:/home/u/scene.xml; an absolute URL string replaces the base.
            URL url2 = new URL(url1,url);

            return url2;
        }


}
