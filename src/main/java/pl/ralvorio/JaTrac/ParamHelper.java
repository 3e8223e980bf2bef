/*
 * Turns text attribute values into typed fields and links objects together by reflection, driven
 * by string arrays that XmlSettable objects supply in groups of three entries. set either converts
 * a value to the named field's type or hands it to a named String method, and attach calls the
 * method registered for the attached object's class. Both search the object's class first and then
 * its superclasses. The extract helpers do the number parsing, and mergeParams concatenates
 * parameter arrays.
 */
package pl.ralvorio.JaTrac;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ParamHelper {

  //+----------------------------------------
  // NAME   : 	extract3Doubles
  // PURPOSE:	Converts string of 3 comma-separated
  //			numbers to double[3] vector
  //+----------------------------------------
  public static double[] extract3Doubles(String input) {
    double[] result = new double[3];

    int start, end, end2;
    start = 0;
    end = input.indexOf(",");
    // Splits on the first two commas, so "1,2,3" gives 1, 2 and 3; Double.valueOf trims
    // surrounding spaces, and a missing comma makes substring throw.
    result[0] = Double.valueOf(input.substring(start, end)).doubleValue();
    start = end + 1;
    end = input.indexOf(",", start);
    result[1] = Double.valueOf(input.substring(start, end)).doubleValue();
    result[2] = Double.valueOf(input.substring(end + 1)).doubleValue();

    return result;
  }

  //+----------------------------------------
  // NAME   : 	extractDouble
  // PURPOSE:	Converts string with single double
  //			value to object
  //+----------------------------------------
  public static double extractDouble(String input) {
    return Double.valueOf(input).doubleValue();
  }

  //+----------------------------------------
  // NAME   : 	extractInteger
  // PURPOSE:	Converts string with single integer
  //			value to object
  //+----------------------------------------
  public static int extractInteger(String input) {
    // Integer.valueOf does not trim, so surrounding spaces cause a NumberFormatException.
    return Integer.valueOf(input).intValue();
  }

  //+----------------------------------------
  // NAME   : 	extractDoubleArray
  // PURPOSE:	Converts string with comma separated 
  //			doubles to arr[] parameter (must be declared)
  //+----------------------------------------
  public static void extractDoubleArray(double arr[], String str) {
    // start begins at -1 so the first value starts at index 0; the array length fixes how many
    // values are read, and the last one takes the rest of the string, so a length 3 array with
    // "4,5,6" gets 4, 5 and 6.
    int start = -1;
    int end;

    for (int a = 0; a < arr.length; a++) {
      if (a < arr.length - 1) {
        end = str.indexOf(",", start + 1);
        arr[a] = Double.valueOf(str.substring(start + 1, end)).doubleValue();
        start = end;
      } else {
        arr[a] = Double.valueOf(str.substring(start + 1)).doubleValue();
      }
    }
  }

  //+----------------------------------------
  // NAME   : 	attach
  // PURPOSE:	Searches valid method in obj 
  //			and attaches OBJ to it. This
  //			is where the "magic" lies
  //+----------------------------------------
  @SuppressWarnings("unused")
  public static void attach(Object obj, Object attach) {

    Class attachedClass = attach.getClass();
    Method m;
    String objClassName;
    String objName;
    String[] attArr = ((XmlSettable) obj).getAttachArray();

    while (true) {

      try {

        objClassName = attachedClass.getName();
        // Compares the simple class name, without its package, against the first entry of each
        // triple.
        objName = objClassName.substring(objClassName.lastIndexOf('.') + 1);


        // The first triple whose class name matches and whose method name is not empty decides;
        // that method must take exactly this class as its parameter, and any reflection failure
        // prints a trace and stops.
        for (int a = 0; a < attArr.length / 3; a++) {

          if (objName.equals(attArr[a * 3]) && !attArr[a * 3 + 1].equals("")) {

            Class[] p = {attachedClass};
            m = obj.getClass().getMethod(attArr[a * 3 + 1], p);
            m.invoke(obj, attach);
            return;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }

      // With no match the search moves to the superclass, so an object can be attached through a
      // method declared for one of its parent classes.
      attachedClass = attachedClass.getSuperclass();
      if (attachedClass.getName().equals("pl.ralvorio.JaTrac")) return;
      if (attachedClass.getName().equals("java.lang.Object")) return;
    }

  }


  //+----------------------------------------
  // NAME   : 	set
  // PURPOSE:	Searches valid attribute in obj 
  //			and sets it. "Smart" magic again
  //+----------------------------------------
  @SuppressWarnings("unused")
  public static void set(Object obj, String objName, String value) {

    Method m;
    Class c = obj.getClass();
    int a;
    Field f;
    String tmpClassName;
    String objType;
    Object tmpObj = null;
    String[] paramArr = ((XmlSettable) obj).getParamArray();

    // Checks every triple whose first entry equals the attribute name; a non-empty second entry
    // names a field to set, otherwise the third entry names a String method to call.
    for (int b = 0; b < paramArr.length / 3; b++) {

      if (paramArr[b * 3].equals(objName)) {
        if (!paramArr[b * 3 + 1].equals("")) {

          while (true) {
            try {

              // getDeclaredField sees only the current class, so a missing field falls through to
              // the superclass step below.
              f = c.getDeclaredField(paramArr[b * 3 + 1]);
              objType = f.getType().getName();


              // The field's type name picks the parser; reference types such as Spectrum or Shader
              // are looked up by name in their static index, and if no test matches, tmpObj stays
              // null.
              if (objType.endsWith(".Point")) tmpObj = new Point(extract3Doubles(value));
              if (objType.endsWith(".Vec")) tmpObj = new Vec(extract3Doubles(value));
              if (objType.equals("double")) tmpObj = new Double(extractDouble(value));
              if (objType.equals("int")) tmpObj = new Integer(extractInteger(value));
              if (objType.endsWith("boolean")) tmpObj = new Boolean(value);
              if (objType.endsWith("String")) tmpObj = new String(value);
              if (objType.endsWith("Spectrum")) tmpObj = ObjectIndex.find(value, Spectrum.index);
              if (objType.endsWith("Surface")) tmpObj = ObjectIndex.find(value, Surface.index);
              if (objType.endsWith("Mapping")) tmpObj = ObjectIndex.find(value, Mapping.index);
              if (objType.endsWith("Texture")) tmpObj = ObjectIndex.find(value, Texture.index);
              if (objType.endsWith("Shader")) tmpObj = ObjectIndex.find(value, Shader.index);
              if (objType.endsWith("Gradient")) tmpObj = ObjectIndex.find(value, ColorGradient.index);

              f.set(obj, tmpObj);
              return;
            } catch (NoSuchFieldException e) {
            } catch (Exception e) {
              e.printStackTrace();
              return;
            }

            c = c.getSuperclass();
            if (c.getName().equals("pl.ralvorio.JaTrac")) break;
            if (c.getName().equals("java.lang.Object")) break;
          }
        } else {

          Class[] p = {String.class};


          while (true) {
            try {

              // The method must take one String and may be declared in any class up the hierarchy.
              m = c.getDeclaredMethod(paramArr[b * 3 + 2], p);
              m.invoke(obj, value);
              return;
            } catch (NoSuchMethodException e) {
            } catch (Exception e) {
              e.printStackTrace();
              return;
            }

            c = c.getSuperclass();
            if (c.getName().equals("pl.ralvorio.JaTrac")) break;
            if (c.getName().equals("java.lang.Object")) break;
          }
        }
      }
    }

    // Reached only when no matching triple led to a field or method being set.
    System.out.println("Trying to set non-existing attribute: " + objName);
  }

  //+----------------------------------------
  // NAME   : 	mergeParams
  // PURPOSE:	Merges two parameter arrays
  //+----------------------------------------
  public static String[] mergeParams(String[] a1, String[] a2) {
    // Entries of a1 come first; both arrays should hold whole triples so the merged array keeps
    // the three-entry layout.
    String[] merged = new String[a1.length + a2.length];
    System.arraycopy(a1, 0, merged, 0, a1.length);
    System.arraycopy(a2, 0, merged, a1.length, a2.length);
    return merged;
  }

  //+----------------------------------------
  // NAME   : 	dumpAttrs
  // PURPOSE:	A debug method - returns list
  //			of all attributes with values
  //+----------------------------------------
  public static String dumpAttrs(Object ob) {
    Class c = ob.getClass();
    String out = "Dumping attributes of: ";

    String[] paramArr = ((XmlSettable) ob).getParamArray();

    out += ob.getClass() + "\n";
    Field f;

    for (int a = 0; a < paramArr.length / 3; a++) {

      try {
        // Only field-backed entries are printed; a missing field logs a message and moves the
        // lookup class to the superclass for the entries that follow.
        f = c.getDeclaredField(paramArr[a * 3 + 1]);
        out += paramArr[a * 3 + 1] + ":\t";
        if (f.get(ob) != null) out += f.get(ob).toString();
        else out += "null";
        out += "\n";
      } catch (NoSuchFieldException e) {
        System.out.println("dumpAttrs(): class not found");
        c = c.getSuperclass();
      } catch (IllegalAccessException e) {
      }
    }
    return out;
  }
}
